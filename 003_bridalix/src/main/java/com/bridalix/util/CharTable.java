/*
 * A lookup table of 62 characters: index 0 is '0', 9 is '9', 10 is 'a', 35 is 'z', 36 is 'A' and
 * 61 is 'Z'.
 */
package com.bridalix.util;

/**
 * The characters a CharCounter steps through, in this order: digits, then lower and upper case
 * letters.
 */
class CharTable {

    static final char[] CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

}
