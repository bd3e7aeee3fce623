/*
 * Two load variants that are passed through repository lookups to entity creation.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

public enum LoadMode {
    LIST,
    DETAIL
}
