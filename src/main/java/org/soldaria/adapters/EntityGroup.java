/*
 * A mutable holder pairing an int id and a string with a growable list of child strings.
 */
package org.soldaria.adapters;

import java.util.ArrayList;
import java.util.List;

public class EntityGroup{
    public int id;
    public final List<String> children = new ArrayList<String>();
    public String string;
    public EntityGroup(int id, String idString) {
        super();
        this.id = id;
        this.string = idString;
    }

}
