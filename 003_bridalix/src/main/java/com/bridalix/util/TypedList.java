/*
 * Holds one primitive list whose type code selects which of the three arrays is used, while the
 * other two stay unused. It converts to and from the bracketed text form "[a, b, c]": the
 * two-argument constructor parses that text, and toString writes it back.
 */
package com.bridalix.util;

import java.util.StringTokenizer;

/**
 * Utility class for handling lists of primitives. Also defines some constants
 * for the supported types.
 */
public class TypedList implements Cloneable {

    /**
     * Type codes used by type to decide which array the getters, setters, toString, parse and size
     * work on.
     */
    public static final int TYPE_INTEGER = 0, TYPE_DOUBLE = 1, TYPE_LONG = 2;

    /**
     * SEPARATOR also serves as the parse delimiter set, where comma and space each count as
     * delimiters on their own.
     */
    private static final String OPEN_BRACKET = "[", CLOSE_BRACKET = "]",
            SEPARATOR = ", ";

    int type;
    int[] ints;
    double[] doubles;
    long[] longs;


    public TypedList(int type) {

        this.type = type;
    }


    public TypedList(int type, String paramsAsString) {

        this.type = type;
        parse(paramsAsString);
    }


    @Override
    public Object clone() throws CloneNotSupportedException {

        // Object.clone copies fields shallowly, so the clone shares its arrays with the original.
        return (TypedList) super.clone();
    }


    public int getType() {

        return type;
    }


    /**
     * @return the doubles
     */
    public double[] getDoubles() {

        return doubles;
    }


    /**
     * @return the ints
     */
    public int[] getInts() {

        return ints;
    }


    /**
     * @return the longs
     */
    public long[] getLongs() {

        return longs;
    }


    /**
     * @param doubles
     *            must be an array of doubles
     */
    public void setDoubles(double[] doubles) {

        // Each setter accepts only the array matching the current type and stores the reference
        // without copying.
        if (this.type != TYPE_DOUBLE) {
            throw new IllegalArgumentException("List type is not DOUBLE.");
        }

        this.doubles = doubles;
    }


    /**
     * @param ints
     *            must be an array of ints
     */
    public void setInts(int[] ints) {

        if (this.type != TYPE_INTEGER) {
            throw new IllegalArgumentException("List type is not INTEGER.");
        }

        this.ints = ints;
    }


    /**
     * @param longs
     *            must be an array of longs
     */
    public void setLongs(long[] longs) {

        if (this.type != TYPE_LONG) {
            throw new IllegalArgumentException("List type is not LONG.");
        }

        this.longs = longs;
    }


    /**
     * Converts the list to String representation, for example "[0, 5, 66]".
     */
    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer(OPEN_BRACKET);
        // Requires the array for the current type to be set; an unknown type code prints just
        // "[]".
        switch (type) {
            case TYPE_INTEGER:
                for (int i = 0; i < ints.length; i++) {
                    int value = ints[i];
                    if (i > 0) {
                        sb.append(SEPARATOR);
                    }
                    sb.append(value);
                }
                break;
            case TYPE_DOUBLE:
                for (int i = 0; i < doubles.length; i++) {
                    double value = doubles[i];
                    if (i > 0) {
                        sb.append(SEPARATOR);
                    }
                    sb.append(value);
                }
                break;
            case TYPE_LONG:
                for (int i = 0; i < longs.length; i++) {
                    long value = longs[i];
                    if (i > 0) {
                        sb.append(SEPARATOR);
                    }
                    sb.append(value);
                }
                break;
        }
        sb.append(CLOSE_BRACKET);
        return sb.toString();
    }


    private void parse(String paramsAsString) {

        // Drops exactly the first and last characters without checking that they are brackets;
        // input shorter than two characters makes substring throw.
        String numbers = paramsAsString.substring(OPEN_BRACKET.length(),
                paramsAsString.length() - CLOSE_BRACKET.length());
        // Runs of commas and spaces collapse into one boundary: "[3, 7]" yields tokens "3" and
        // "7", and "[]" yields none, giving an empty array.
        StringTokenizer tokens = new StringTokenizer(numbers, SEPARATOR);
        int numTokens = tokens.countTokens();

        // Arrays are sized from the token count before filling; for an unknown type none is
        // allocated and the tokens are consumed without effect.
        switch (type) {
            case TYPE_INTEGER:
                this.ints = new int[numTokens];
                break;
            case TYPE_DOUBLE:
                this.doubles = new double[numTokens];
                break;
            case TYPE_LONG:
                this.longs = new long[numTokens];
                break;
        }

        String token;
        int index = 0;
        while (tokens.hasMoreTokens()) {
            token = tokens.nextToken();
            switch (type) {
                case TYPE_INTEGER:
                    // A token that is not a valid number for the type makes the parse throw
                    // NumberFormatException from the constructor.
                    this.ints[index] = Integer.parseInt(token);
                    break;
                case TYPE_DOUBLE:
                    this.doubles[index] = Double.parseDouble(token);
                    break;
                case TYPE_LONG:
                    this.longs[index] = Long.parseLong(token);
                    break;
            }
            index++;
        }
    }


    public int size() {

        // Returns 0 for an unknown type code; for a known type, the matching array must be set.
        switch (type) {
            case TYPE_INTEGER:
                return ints.length;
            case TYPE_DOUBLE:
                return doubles.length;
            case TYPE_LONG:
                return longs.length;
        }
        return 0;
    }


    /**
     * @param type
     *            the type to set
     */
    public void setType(int type) {

        // Changes only the type code; the arrays are left as they are, so later calls use
        // whichever array matches the new type, even if it was never set.
        this.type = type;
    }

}
