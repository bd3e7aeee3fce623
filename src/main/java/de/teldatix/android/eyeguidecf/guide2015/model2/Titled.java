package de.teldatix.android.eyeguidecf.guide2015.model2;

/**
 * Implemented by objects that expose a display title.
 */
public interface Titled {
    String getTitle();
}
