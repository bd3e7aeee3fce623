/*
 * Contract for objects that expose a label string.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

public interface Labelled {
    String getLabel();
}
