package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** A talk's voting button opens the link found in its location text, and shows only with one. */
public class LinkExtractorTest {

    @Test
    public void findsTheFirstWebLinkInText() {
        // Only the first link is taken, without the punctuation that closes it.
        assertEquals("https://vote.example/talk?id=7",
                LinkExtractor.extractUrl("Hall 3, Forum (vote: https://vote.example/talk?id=7). Later http://other.example"));
        assertEquals("http://vote.example/a", LinkExtractor.extractUrl("http://vote.example/a"));
        assertNull(LinkExtractor.extractUrl("Hall 3, Forum"));
        // Null text gives null, as does text without a link.
        assertNull(LinkExtractor.extractUrl(null));
    }
}
