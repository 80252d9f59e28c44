/*
 * Pairs a fixed int id with display text, as Methods.getSupportedMethods does with a method bit
 * and its name; toString shows only the text, while debug appends the id.
 */
package org.soldaria.telldus;

public class IdentifiableElement { 
    private final int id;
    private final String textual;

    public IdentifiableElement(int id, String textual) {
        this.id = id;
        this.textual = textual;
    }

    public int getId() {
        return this.id;
    }
    
    public String getTextual() {
        return this.textual;
    }
    
    @Override
    public String toString() {
        return this.textual;
    }
    
    /**
     * Returns a string with all the data on this element
     */
    public String debug() {
        return this.textual + "(" + id +")";
    }
}
