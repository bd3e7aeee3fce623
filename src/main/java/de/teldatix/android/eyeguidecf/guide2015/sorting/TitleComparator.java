package de.teldatix.android.eyeguidecf.guide2015.sorting;

import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

import java.text.Collator;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.Locale;

public class TitleComparator implements Comparator<Entity> {

    public static final Character HASH_SECTION = '#';

    private final boolean numericsFirst;
    private Collator collator;

    @Override
    public int compare(Entity o1, Entity o2) {
        return compareEntries(o1, o2);
    }

    /**
     * Compares titles with a locale collator.
     *
     * @param numericsFirst if false, titles starting with a symbol are sorted after all others
     */
    public TitleComparator(boolean numericsFirst) {
        super();
        this.numericsFirst = numericsFirst;
        collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.SECONDARY);
    }

    /**
     * Checks whether the title of the entity starts with a character that is neither a letter nor a space.
     *
     * @param entity the entity to check
     * @return true if the title is non-empty and starts with such a symbol
     */
    private boolean startsWithSymbol(Titled entity) {

        String title = entity.getTitle();

        // Empty or null titles never count as symbols, so they sort among letter titles.
        return !TextUtils.isEmpty(title) && isSymbol(title.charAt(0));
    }


    public static boolean isSymbol(Character character) {
        // Digits and punctuation are symbols; only letters and the plain space are not.
        return !Character.isLetter(character) && !(character == (' '));
    }

    public static Character sectionKey(Character character) {
        if (isSymbol(character)) {
            return HASH_SECTION;
        }

        Character result;

        if ((character >= 'a' && character <= 'z') || (character >= 'A' && character <= 'Z')) {
            result = character;
        } else {
            // NFD splits an accented letter into base plus combining mark, so 'é' yields 'e' and
            // lands in the "E" section. Letters without a decomposition stay as they are.
            result = Normalizer.normalize(character.toString(), Normalizer.Form.NFD).charAt(0);
        }
        return Character.toUpperCase(result);
    }

    public int compareEntries(Entity e1, Entity e2) {

        if (!(e1 instanceof Titled) || !(e2 instanceof Titled)) {
            throw new RuntimeException("Invalid data both entities must implement " + Titled.class.toString());
        }

        Titled te1 = (Titled) e1;
        Titled te2 = (Titled) e2;

        // titles starting with a symbol go last
        if (!numericsFirst) {
            if (!startsWithSymbol(te1) && startsWithSymbol(te2)) {
                return -1;
            }

            if (startsWithSymbol(te1) && !startsWithSymbol(te2)) {
                return 1;
            }
        }

        // Null titles are compared as empty titles.
        return collator.compare(te1.getTitle() == null ? "" : te1.getTitle(), te2.getTitle() == null ? "" : te2.getTitle());
    }

}
