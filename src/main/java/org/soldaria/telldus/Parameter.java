/*
 * Holds a name and a value, both private and with no accessors.
 */
package org.soldaria.telldus;

/**
 * One entry of a device's "parameter" list as read from the service (a setting such as house or
 * unit code). Only held by Device; nothing reads it yet.
 */
public class Parameter {
    private String name;
    private String value;
}
