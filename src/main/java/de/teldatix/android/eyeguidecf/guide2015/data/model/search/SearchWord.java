/*
 * Holds one word row read by load: the word, its NUM_DISTINCT count and a CODE value. Its id is a
 * random UUID created with the instance rather than read from the row, and getName is always
 * empty.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.model.search;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

import java.util.UUID;

public final class SearchWord extends BaseEntity {
    private String word;
    private Integer numDistinct;
    private String code;

    public SearchWord() {
        super();
        // load never reads an ID column, so an entity filled from a cursor keeps this random id.
        id = UUID.randomUUID().toString();
        word = "";
        numDistinct = 0;
        code = "";
    }

    /**
     * Copies word, count and code; everything else is left to BaseEntity's copy constructor.
     */
    protected SearchWord(SearchWord other) {
        super(other);
        this.word = other.word;
        this.numDistinct = other.numDistinct;
        this.code = other.code;
    }

    @Override
    public Entity copy() {
        return new SearchWord(this);
    }

    @Override
    public String getName() {
        return "";
    }

    public String getWord() {
        return word;
    }

    public Integer getNumDistinct() {
        return numDistinct;
    }

    /**
     * Reads CODE, NUM_DISTINCT and WORD from the current row, defaulting to empty strings and 0,
     * and returns this for chaining.
     */
    public SearchWord load(Cursor cursor) {
        code = SqlHelper.getString(cursor, "CODE", "");
        numDistinct = SqlHelper.getInteger(cursor, "NUM_DISTINCT", 0);
        word = SqlHelper.getString(cursor, "WORD", "");
        return this;
    }
}
