/*
 * Holds named numbers and short strings for the export code as static fields that callers read
 * directly. Every field except lineSeparatorText and negativeZeroBits is a compile-time constant,
 * so javac copies its value into each class that uses it, and changing one means recompiling those
 * classes too. Those two fields are built when the class first initializes and are read from the
 * field at run time. Many names carry the same value, but each is its own field, so changing one
 * leaves its twins as they are.
 */
package survey.export;

import strings.EncodedStrings;

/** Shared numeric and textual constants. */
public final class ExportConstants {
    public static final int defaultMaxLength = 8; // 0x8
    public static final int bufferSize = 32; // 0x20
    public static final int noneValue = 0; // 0x0
    public static final String emptyText = "";
    public static final String spaceText = " ";
    public static final String zeroText = "0";
    public static final String fontLayerMarker = "$FL2";
    public static final int valueTwo = 2; // 0x2
    public static final int valueThree = 3; // 0x3
    public static final int valueFour = 4; // 0x4
    public static final int valueSix = 6; // 0x6
    public static final int valueSeven = 7; // 0x7
    public static final int indentWidth = 3; // 0x3
    public static final int nameMaxLength = 7; // 0x7
    public static final int dataWidth = 4; // 0x4
    public static final int optionCount = 7; // 0x7
    public static final int rowCount = 11; // 0xb
    public static final int headerRows = 7; // 0x7
    public static final int dateWidth = 13; // 0xd
    public static final int selectedCount = 7; // 0x7
    public static final int timeWidth = 14; // 0xe
    public static final int defaultFontSize = 7; // 0x7
    public static final int paddingSize = 5; // 0x5
    public static final int borderWidth = 6; // 0x6
    public static final int maxRows = 999; // 0x3e7
    /**
     * Built once during class initialization by joining an encoded prefix, the value of a system
     * property whose name is itself encoded, and an encoded suffix. If that property is unset,
     * getProperty returns null and StringBuffer.append writes the four letters null in its place
     * instead of failing. This is not a compile-time constant, so the first read of it initializes
     * this class, which runs the EncodedStrings lookups.
     */
    public static final String lineSeparatorText = new StringBuffer().append(EncodedStrings.get(369094)).append(System.getProperty(EncodedStrings.get(369115))).append(EncodedStrings.get(369123)).toString();
    public static final int timeoutSeconds = 60; // 0x3c
    public static final int decimalDigits = 2; // 0x2
    public static final int precisionDigits = 3; // 0x3
    /**
     * The value -1 appears under five names: noIndex, missingIndex, negativeOne, unsetIndex and
     * negativeOneFlag. Each is a separate field, so code that compares against one name does not
     * follow a change made to another.
     */
    public static final int noIndex = -1; // 0xffffffff
    public static final int zeroIndex = 0; // 0x0
    public static final int oneValue = 1; // 0x1
    public static final int startIndex = 0; // 0x0
    public static final int missingIndex = -1; // 0xffffffff
    /**
     * As a multiplier it turns a fraction into a percentage: 0.375 times 100 gives 37.5.
     */
    public static final double percentScale = 100D;
    /**
     * Written in SimpleDateFormat pattern letters: a two-digit day, the month as a short name
     * taken from the formatter's locale, and a two-digit year. The timePattern below uses HH, the
     * hour from 0 to 23 padded to two digits, so a quarter past two in the afternoon shows as
     * 14:15:00.
     */
    public static final String shortDatePattern = "dd MMM yy";
    public static final String timePattern = "HH:mm:ss";
    public static final int blockSize = 64; // 0x40
    public static final int extraDigits = 3; // 0x3
    public static final int tabWidth = 8; // 0x8
    public static final int zeroOffset = 0; // 0x0
    public static final int negativeTwo = -2; // 0xfffffffe
    public static final int negativeOne = -1;
    public static final int negativeThree = -3; // 0xfffffffd
    public static final int byteWidth = 8; // 0x8
    public static final int oneCount = 1; // 0x1
    public static final int startRow = 0; // 0x0
    public static final int padWidth = 4; // 0x4
    public static final int unsetIndex = -1;
    /**
     * 255 is the largest unsigned 8-bit value. Java's byte is signed, so (byte) 255 is -1, and
     * masking it with & 0xff brings back 255.
     */
    public static final int maxByte = 255; // 0xff
    /**
     * 32767 equals Short.MAX_VALUE; maxShortMinus is three below it at 32764, and maxIdx further
     * down repeats 32767.
     */
    public static final int maxShort = 32767; // 0x7fff
    public static final int maxShortMinus = 32764; // 0x7ffc
    public static final int firstColumn = 0; // 0x0
    public static final int secondColumn = 1; // 0x1
    public static final int thirdColumn = 2; // 0x2
    public static final int fourthColumn = 3; // 0x3
    public static final int minusTwo = -2; // 0xfffffffe
    public static final int minusThree = -3; // 0xfffffffd
    /**
     * zeroIdx through thirtyNineIdx each equal the number in their name. The run skips 13, 14, 18
     * and 19, so no constant exists for those values.
     */
    public static final int zeroIdx = 0; // 0x0
    public static final int oneIdx = 1; // 0x1
    public static final int twoIdx = 2; // 0x2
    public static final int threeIdx = 3; // 0x3
    public static final int fourIdx = 4; // 0x4
    public static final int fiveIdx = 5; // 0x5
    public static final int sixIdx = 6; // 0x6
    public static final int sevenIdx = 7; // 0x7
    public static final int eightIdx = 8; // 0x8
    public static final int nineIdx = 9; // 0x9
    public static final int tenIdx = 10; // 0xa
    public static final int elevenIdx = 11; // 0xb
    public static final int twelveIdx = 12; // 0xc
    public static final int fifteenIdx = 15; // 0xf
    public static final int sixteenIdx = 16; // 0x10
    public static final int seventeenIdx = 17; // 0x11
    public static final int twentyIdx = 20; // 0x14
    public static final int twentyOneIdx = 21; // 0x15
    public static final int twentyTwoIdx = 22; // 0x16
    public static final int twentyThreeIdx = 23; // 0x17
    public static final int twentyFourIdx = 24; // 0x18
    public static final int twentyFiveIdx = 25; // 0x19
    public static final int twentySixIdx = 26; // 0x1a
    public static final int twentySevenIdx = 27; // 0x1b
    public static final int twentyEightIdx = 28; // 0x1c
    public static final int twentyNineIdx = 29; // 0x1d
    public static final int thirtyIdx = 30; // 0x1e
    public static final int thirtyOneIdx = 31; // 0x1f
    public static final int thirtyTwoIdx = 32; // 0x20
    public static final int thirtyThreeIdx = 33; // 0x21
    public static final int thirtyFourIdx = 34; // 0x22
    public static final int thirtyFiveIdx = 35; // 0x23
    public static final int thirtySixIdx = 36; // 0x24
    public static final int thirtySevenIdx = 37; // 0x25
    public static final int thirtyEightIdx = 38; // 0x26
    public static final int thirtyNineIdx = 39; // 0x27
    public static final int maxIdx = 32767; // 0x7fff
    public static final int byteSizeEight = 8; // 0x8
    public static final int byteSizeEightAlt = 8; // 0x8
    public static final int maxLineLength = 80; // 0x50
    public static final int quadWidth = 4; // 0x4
    public static final int octetWidth = 8; // 0x8
    public static final int seventeenWidth = 17; // 0x11
    public static final int zeroFlag = 0; // 0x0
    public static final int zeroFlagAlt = 0; // 0x0
    public static final int negativeOneFlag = -1;
    public static final int oneFlag = 1; // 0x1
    public static final int twoFlag = 2; // 0x2
    public static final int threeFlag = 3; // 0x3
    public static final int oneFlagAlt = 1; // 0x1
    public static final int oneFlagAlt2 = 1; // 0x1
    public static final int twoFlagAlt = 2; // 0x2
    public static final int oneLevel = 1; // 0x1
    public static final int twoLevel = 2; // 0x2
    public static final int threeLevel = 3; // 0x3
    public static final int fourLevel = 4; // 0x4
    public static final int eightLevel = 8; // 0x8
    public static final int threeLevelAlt = 3; // 0x3
    /**
     * These equal -Double.MAX_VALUE and Double.MAX_VALUE, the largest finite magnitudes.
     * minDoubleValue is not Double.MIN_VALUE, which is the smallest positive double. A running
     * maximum that starts at minDoubleValue is replaced by the first finite sample, and the same
     * holds for a running minimum that starts at maxDoubleValue.
     */
    public static final double minDoubleValue = -1.7976931348623157e+308;
    public static final double maxDoubleValue = 1.7976931348623157e+308;
    /**
     * Derived at class initialization from a raw 64-bit pattern through Double.longBitsToDouble.
     * Unlike its neighbours it is not a compile-time constant, so it is read from this field at
     * run time and is not inlined into callers.
     */
    public static final double negativeZeroBits = Double.longBitsToDouble(-4503599627370498L);
    public static final int fourLevelAlt = 4; // 0x4
    public static final int zeroLevel = 0; // 0x0
    public static final int oneLevelB = 1; // 0x1
    public static final int twoLevelB = 2; // 0x2
    public static final int threeLevelB = 3; // 0x3
    public static final int zeroLevelB = 0; // 0x0
    public static final int oneLevelC = 1; // 0x1
    public static final int twoLevelC = 2; // 0x2
    public static final int oneLevelD = 1; // 0x1
    public static final int eightLevelB = 8; // 0x8
    public static final int sixtyFourLevel = 64; // 0x40
    public static final String equalsText = "=";
    public static final int nineLevel = 9; // 0x9
    public static final int oneLevelE = 1; // 0x1
    public static final int eightLevelC = 8; // 0x8
    public static final int fiveLevel = 5; // 0x5
    public static final String equalsTextAlt = "=";
    public static final int zeroLevelC = 0; // 0x0
    public static final int nineLevelB = 9; // 0x9
    public static final int oneLevelF = 1; // 0x1
    public static final int fourLevelB = 4; // 0x4
    public static final int eightLevelD = 8; // 0x8
    public static final int zeroLevelD = 0; // 0x0
    public static final int eightLevelE = 8; // 0x8
}
