/*
 * Searches a word list table by prefix, matching either the spelled word or a phonetic code built
 * from the query. The constructor collapses runs of spaces and stores the query. buildQuery
 * encodes the query with Cologne phonetics when the content language is "de" and with a
 * RefinedSoundex variant otherwise, then unions a CODE prefix match with a WORD prefix match.
 * createEntity turns each row into a SearchWord, and buildQueryFor fetches a single row by ID.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.model.search;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.content.ContentManager;
import de.teldatix.android.eyeguidecf.guide2015.db.SelectBuilder;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.AbstractRepository;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;

import lib.common.text.Strings;

import org.apache.commons.codec.language.ColognePhonetic;
import org.apache.commons.codec.language.RefinedSoundex;

public final class WordListSearch extends AbstractRepository {

    /**
     * Holds the query with repeated spaces collapsed to one, or the empty string for null or empty
     * input; buildQuery returns null in that case.
     */
    final String query;

    public WordListSearch(String query) {
        if (!Strings.isEmpty(query)) {
            // Only runs of spaces are collapsed, so "eye   drops" becomes "eye drops"; a leading
            // or trailing run shrinks to one space instead of being removed.
            this.query = query.replaceAll(" +", " ");
        } else {
            this.query = "";
        }
    }

    private String normalizeGerman(String value) {
        return new ColognePhonetic().encode(value);
    }

    /**
     * Keeps the first character, upper-cased, and replaces the rest with its RefinedSoundex code;
     * the value needs at least one character, because substring(0, 1) is always taken.
     */
    private String normalizeDefault(String value) {
        RefinedSoundex transcoder = new RefinedSoundex();

        final String upperChar = value.substring(0, 1);
        // the leading "A" is encoded in place of the first character and cut off again below
        final String test = "A" + value.substring(1, value.length());
        // Characters other than ASCII letters and digits are removed before encoding, so "x-ray"
        // becomes the test string "A-ray" and is encoded as "Aray".
        final String rest = transcoder.encode(test.replaceAll("[^a-z0-9A-Z]", ""));

        return upperChar.toUpperCase() + rest.substring(1, rest.length());
    }

    private String normalize(String value) {
        // Only the content language "de" selects Cologne phonetics; every other language takes the
        // RefinedSoundex path.
        if (ContentManager.getContentLanguage().equals("de")) {
            return normalizeGerman(value);
        } else {
            return normalizeDefault(value);
        }
    }


    @Override
    protected Entity createEntity(LoadMode mode, Cursor c) {
        return new SearchWord().load(c);
    }

    @Override
    protected SqlQuery buildQueryFor(LoadMode mode, String id) {
        SelectBuilder builder = new SelectBuilder().
                appendTerm("select").
                appendTerm("*").
                appendTerm("from").
                appendTerm("WORDLIST").
                appendTerm("where").
                appendTerm(SqlHelper.qualify("WORDLIST", "ID")).
                appendTerm("=").
                appendParam(id);
        return builder.build();
    }

    @Override
    protected SqlQuery buildQuery(LoadMode mode) {
        if (Strings.isEmpty(query)) {
            return null;
        }

        SelectBuilder builder = new SelectBuilder();

        final String queryValue = query;
        final String phonetics = normalize(queryValue);

        // An empty phonetic code adds no CODE clause, which leaves only the WORD match; otherwise
        // the two selects are joined with union, which drops rows that both selects return.
        if (!Strings.isEmpty(phonetics)) {
            builder.
                appendTerm("select").
                appendTerm("*").
                appendTerm("from").
                appendTerm("WORDLIST").
                appendTerm("where").
                appendTerm(SqlHelper.qualify("WORDLIST", "CODE")).
                appendTerm("like").
                appendParam(phonetics + "%").
                appendTerm("union");
        }

        builder.
            appendTerm("select").
            appendTerm("*").
            appendTerm("from").
            appendTerm("WORDLIST").
            appendTerm("where").
            appendTerm(SqlHelper.qualify("WORDLIST", "WORD")).
            appendTerm("like").
            appendParam(queryValue + "%");
        return builder.build();
    }

    @Override
    public Class getEntityClass() {
        return SearchWord.class;
    }
}
