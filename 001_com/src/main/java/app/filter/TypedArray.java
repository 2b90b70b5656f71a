package app.filter;

import app.strings.StringTable;

import java.util.StringTokenizer;

/**
 * An array of int, double or long values.
 */

public class TypedArray implements Cloneable {
    private static final String SEPARATOR = ", ";
    private static final String OPEN_BRACKET = "[";
    private static final String CLOSE_BRACKET = "]";
    public static final int INT_TYPE = 0;
    public static final int DOUBLE_TYPE = 1;
    public static final int LONG_TYPE = 2;

    /**
     * Only the array matching type is used and the others stay null; setType converts nothing, so
     * size() and toString() may then read a null array.
     */
    int type;
    int[] intValues;
    double[] doubleValues;
    long[] longValues;

    /**
     * Constructor.
     *
     * @param type one of the type constants defined in this class.
     */
    public TypedArray(int type) {
        // No array is allocated yet; size() and toString() throw NullPointerException until the
        // matching setter is called.
        this.type = type;
    }

    /**
     * Value constructor.
     *
     * @param type one of the type constants defined in this class.
     * @param value the string form of the values to parse.
     */
    public TypedArray(int type, String value) {
        this.type = type;
        // The value must be wrapped in the same opening and closing strings that toString writes.
        parse(value);
    }

    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone shares the value arrays, so element writes show in both objects.
        TypedArray tData = (TypedArray) super.clone();

        return tData;
    }

    /**
     * Returns the type.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns an array of double values.
     */
    public double[] getDoubleValues() {
        // Returns the internal array, not a copy; getters do not check the type, while setters do.
        return doubleValues;
    }

    /**
     * Returns an array of integer values.
     */
    public int[] getIntValues() {
        return intValues;
    }

    /**
     * Returns an array of long values.
     */
    public long[] getLongValues() {
        return longValues;
    }

    /**
     * Sets an array of double values.
     */
    public void setDoubleValues(double[] values) {
        if (type != DOUBLE_TYPE) {
            throw new IllegalArgumentException(StringTable.get(186575));
        }
        this.doubleValues = values;
    }

    /**
     * Sets an array of integer values.
     */
    public void setIntValues(int[] values) {
        if (type != INT_TYPE) {
            throw new IllegalArgumentException(StringTable.get(186549));
        }
        this.intValues = values;
    }

    /**
     * Sets an array of long values.
     */
    public void setLongValues(long[] values) {
        if (type != LONG_TYPE) {
            throw new IllegalArgumentException(StringTable.get(186526));
        }
        this.longValues = values;
    }

    /**
     * Returns the string representation of this object.
     */
    public String toString() {
        // Writes the opening string, then the values joined by the separator, then the closing
        // string; parse reads this same form back.
        StringBuffer sb = new StringBuffer(StringTable.get(186519));
        switch (type) {
            case INT_TYPE:
                for (int i = 0; i < intValues.length; i++) {
                    int value = intValues[i];
                    if (i > 0) {
                        sb.append(StringTable.get(186523));
                    }
                    sb.append(value);
                }
                break;
            case DOUBLE_TYPE:
                for (int i = 0; i < doubleValues.length; i++) {
                    double value = doubleValues[i];
                    if (i > 0) {
                        sb.append(StringTable.get(186523));
                    }
                    sb.append(value);
                }
                break;
            case LONG_TYPE:
                for (int i = 0; i < longValues.length; i++) {
                    long value = longValues[i];
                    if (i > 0) {
                        sb.append(StringTable.get(186523));
                    }
                    sb.append(value);
                }
                break;
        }
        sb.append(StringTable.get(186521));
        return sb.toString();
    }

    private void parse(String value) {
        // Strips the opening and closing strings by length only, without checking their content.
        // Input shorter than both together throws StringIndexOutOfBoundsException, and input of
        // exactly that length yields an empty array.
        String data = value.substring(StringTable.get(186519).length(), value.length() - StringTable.get(186521).length());
        // StringTokenizer treats every character of the separator as a delimiter and skips empty
        // tokens, so repeated separators produce no empty entries.
        StringTokenizer st = new StringTokenizer(data, StringTable.get(186523));
        int size = st.countTokens();
        switch (type) {
            case INT_TYPE:
                intValues = new int[size];
                break;
            case DOUBLE_TYPE:
                doubleValues = new double[size];
                break;
            case LONG_TYPE:
                longValues = new long[size];
                break;
        }
        int count = 0;
        while (st.hasMoreTokens()) {
            String number = st.nextToken();
            switch (type) {
                case INT_TYPE:
                    // Malformed or out-of-range text throws NumberFormatException and leaves the
                    // array partly filled.
                    intValues[count] = Integer.parseInt(number);
                    break;
                case DOUBLE_TYPE:
                    doubleValues[count] = Double.parseDouble(number);
                    break;
                case LONG_TYPE:
                    longValues[count] = Long.parseLong(number);
                    break;
            }
            count++;
        }
    }

    /**
     * Returns the size, or the length, of the array.
     */
    public int size() {
        switch (type) {
            case INT_TYPE:
                return intValues.length;
            case DOUBLE_TYPE:
                return doubleValues.length;
            case LONG_TYPE:
                return longValues.length;
        }
        // An unknown type reports size 0.
        return 0;
    }

    /**
     * Sets the type.
     */
    public void setType(int type) {
        this.type = type;
    }
}
