/*
 * Holds a section key, which the index bar draws, and an optional label that getDisplayText
 * returns instead when it is neither null nor empty.
 */
package de.teldatix.android.eyeguidecf.guide2015.view;

import android.text.TextUtils;

public final class ListCell {
    String key;
    String label;

    public ListCell(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public ListCell(String key) {
        this(key, null);
    }

    /**
     * Null input gives null; each string becomes a cell with that key and no label.
     */
    public static ListCell[] fromStrings(String[] sections) {
        if (sections == null) {
            return null;
        }
        ListCell[] result = new ListCell[sections.length];
        for(int i = 0; i < sections.length; i++) {
            result[i] = new ListCell(sections[i]);
        }
        return result;
    }

    public String getDisplayText() {
        return TextUtils.isEmpty(label) ? key : label;
    }

    public String getKey() {
        return key;
    }
}
