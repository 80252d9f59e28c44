/*
 * Declares an empty class with no members or behavior.
 */
package org.soldaria.activities;

public class FlicActivity {}
