/*
 * Name paired with its values. getValues returns the stored array itself, so changes to its
 * elements show in this group.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

public final class ValueGroup {
    private final String name;
    private final String[] values;

    public ValueGroup(String name, String[] values) {
        this.name = name;
        this.values = values;
    }

    public String[] getValues() {
        return values;
    }

    public String getName() {
        return name;
    }
}
