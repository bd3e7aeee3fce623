/*
 * Integer helpers for the favourite state bits.
 */
package de.teldatix.android.eyeguidecf.guide2015.model2;

public final class FlagUtils {
    // Cycles the flag 2 -> 4 -> 8 -> 2; if none of them is set, 4 is added.
    public static Integer nextFlagState(Integer flags) {
        int flagToRemove = 0;
        int flagToSet = 4;

        // Bits are tested in the order 2, 4, 8, and the first set bit decides. For flags 6, bit 2
        // is removed and 4 is set, giving 4.
        if ((flags & 2) != 0) {
            flagToSet = 4;
            flagToRemove = 2;
        } else if ((flags & 4) != 0) {
            flagToSet = 8;
            flagToRemove = 4;
        } else if ((flags & 8) != 0) {
            flagToSet = 2;
            flagToRemove = 8;
        }
        Integer newFlags = flags;
        if (flagToRemove != 0) {
            // Bits other than 2, 4 and 8 are kept. For flags 17, nothing is removed and 4 is
            // added, giving 21.
            newFlags = newFlags & ~flagToRemove;
        }

        newFlags = newFlags | flagToSet;

        return newFlags;
    }

    public static boolean hasFlag(Integer flags, Integer flag) {
        // Returns true when any bit of flag is set in flags. Both values are unboxed, so a null
        // argument throws NullPointerException.
        return (flags & flag) != 0;
    }
}
