/*
 * Enumerates fixed-length strings over CharTable.CHARS: counts holds one character index per
 * position, and each nextString call returns the current combination and then advances the
 * indices.
 */
package com.bridalix.util;

class CharCounter {

    private int[] counts;
    char[] chars;
    final CharTable table;


    public CharCounter(CharTable table, int dimensions) {

        this.table = table;
        counts = new int[dimensions];
        for (int i = 0; i < dimensions; i++) {
            counts[i] = 0;
        }
        chars = new char[dimensions];
    }


    public String nextString() {

        for (int i = 0; i < counts.length; i++) {
            chars[i] = CharTable.CHARS[counts[i]];
        }

        String ret = new String(chars);

        // Advances like an odometer from the last position, and a position that wraps to 0 carries
        // into the one on its left: with three characters, indices [0, 2] become [1, 0].
        for (int i = counts.length - 1; i >= 0; i--) {

            int nextIndex = nextIndex(counts[i]);
            counts[i] = nextIndex;
            chars[i] = CharTable.CHARS[nextIndex];
            if (nextIndex != 0) {
                break;
            }
        }

        return ret;
    }


    public int nextIndex(int index) {

        if (index == CharTable.CHARS.length - 1) {
            return 0;
        } else {
            return ++index;
        }
    }

}
