/*
 * Compares strings so that runs of ASCII digits are ordered by numeric size rather than character
 * by character, so "file9" sorts before "file10". Each string is split into alternating digit and
 * non-digit runs, and the runs are compared in pairs until one pair differs.
 */
package de.teldatix.android.eyeguidecf.guide2015.sorting;

import java.util.Comparator;

public class NaturalOrderComparator implements Comparator {

    /**
     * Returns the longest run starting at pos that is all digits or all non-digits, depending on
     * the kind of the first character; pos must be less than inputLength.
     */
    private final String readRun(String input, int inputLength, int pos) {
        StringBuilder run = new StringBuilder();
        char curChar = input.charAt(pos);
        run.append(curChar);
        pos++;
        if (isDigit(curChar)) {
            while (pos < inputLength) {
                curChar = input.charAt(pos);
                if (!isDigit(curChar)) {
                    break;
                }
                run.append(curChar);
                pos++;
            }
        } else {
            while (pos < inputLength) {
                curChar = input.charAt(pos);
                if (isDigit(curChar)) {
                    break;
                }
                run.append(curChar);
                pos++;
            }
        }

        return run.toString();
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Anything other than two Strings, including null, compares as equal.
        if (!(o1 instanceof String) || !(o2 instanceof String)) {
            return 0;
        }

        String s1 = (String) o1;
        String s2 = (String) o2;

        int lengthFirstStr = s1.length();
        int lengthSecondStr = s2.length();

        int index1 = 0;
        int index2 = 0;

        while (index1 < lengthFirstStr && index2 < lengthSecondStr) {
            String str1 = readRun(s1, lengthFirstStr, index1);
            index1 += str1.length();

            String str2 = readRun(s2, lengthSecondStr, index2);
            index2 += str2.length();

            int cmp;
            if (isDigit(str1.charAt(0)) && isDigit(str2.charAt(0))) {
                final int length = str1.length();
                // A longer digit run counts as larger, so "007" ranks above "7"; runs of equal
                // length compare digit by digit.
                if ((cmp = length - str2.length()) == 0) {
                    for (int i = 0; i < length; i++) {
                        if ((cmp = str1.charAt(i) - str2.charAt(i)) != 0) {
                            return cmp;
                        }
                    }
                }
            } else {
                // Text runs compare by UTF-16 code units, so case matters and "B" sorts before
                // "a".
                cmp = str1.compareTo(str2);
            }
            if (cmp != 0) {
                return cmp;
            }
        }

        // If every paired run matched, the shorter string sorts first.
        return lengthFirstStr - lengthSecondStr;
    }

    private final boolean isDigit(char ch) {
        return ch >= 48 && ch <= 57; // 0-9
    }
}
