package com.bridalix.survey.constants;

final public class SpssFileConstants {

	/**
	 * Eight.
	 */
	public final static int recordSizeSpss = 8;

	/**
	 * Thirty two.
	 */
	public final static int pageSizeSpss = 32;

	/**
	 * Zero.
	 */
	public final static int zeroSpss = 0;

	/**
	 * Empty string.
	 */
	public final static String emptyStringSpss = "";

	/**
	 * Space.
	 */
	public final static String spaceSpss = " ";

	/**
	 * Zero string.
	 */
	public final static String zeroStringSpss = "0";

	/**
	 * "$FL2"
	 */
	public final static String flagFl2Spss = "$FL2";

	/**
	 * Type 2.
	 */
	public final static int typeTwoSpss = 2;

	/**
	 * Type 3.
	 */
	public final static int typeThreeSpss = 3;

	/**
	 * Type 4.
	 */
	public final static int typeFourSpss = 4;

	/**
	 * Type 6.
	 */
	public final static int typeSixSpss = 6;

	/**
	 * Type 7.
	 */
	public final static int typeSevenSpss = 7;

	/**
	 * Length 3.
	 */
	public final static int lengthThreeSpss = 3;

	/**
	 * Length 7.
	 */
	public final static int lengthSevenSpss = 7;

	/**
	 * Length 4.
	 */
	public final static int lengthFourSpss = 4;

	/**
	 * Length 7 B.
	 */
	public final static int lengthSevenBSpss = 7;

	/**
	 * Length 11.
	 */
	public final static int lengthElevenSpss = 11;

	/**
	 * Length 7 C.
	 */
	public final static int lengthSevenCSpss = 7;

	/**
	 * Length 13.
	 */
	public final static int lengthThirteenSpss = 13;

	/**
	 * Length 7 D.
	 */
	public final static int lengthSevenDSpss = 7;

	/**
	 * Length 14.
	 */
	public final static int lengthFourteenSpss = 14;

	/**
	 * Length 7 E.
	 */
	public final static int lengthSevenESpss = 7;

	/**
	 * Type 5.
	 */
	public final static int typeFiveSpss = 5;

	/**
	 * Type 6 B.
	 */
	public final static int typeSixBSpss = 6;

	/**
	 * Missing limit.
	 */
	public final static int missingLimitSpss = 999;

	/**
	 * File header.
	 */
	public final static String fileHeaderSpss = "@(#) SPSS DATA FILE "+
		System.getProperty("os.name") + " ";

	/**
	 * Sixty.
	 */
	public final static int sixtySpss = 60;

	/**
	 * Two.
	 */
	public final static int twoSpss = 2;

	/**
	 * Three B.
	 */
	public final static int threeBSpss = 3;

	/**
	 * Minus one.
	 */
	public final static int minusOneSpss = -1;

	/**
	 * Zero B.
	 */
	public final static int zeroBSpss = 0;

	/**
	 * One.
	 */
	public final static int oneSpss = 1;

	/**
	 * Zero C.
	 */
	public final static int zeroCSpss = 0;

	/**
	 * Minus one B.
	 */
	public final static int minusOneBSpss = -1;

	/**
	 * One hundred.
	 */
	public final static double hundredSpss = 100.0;

	/**
	 * Date format.
	 */
	public final static String dateFormatSpss = "dd MMM yy";

	/**
	 * Time format.
	 */
	public final static String timeFormatSpss = "HH:mm:ss";

	/**
	 * Sixty four.
	 */
	public final static int  sixtyFourSpss = 64;

	/**
	 * Three C.
	 */
	public final static int threeCSpss = 3;

	/**
	 * Eight.
	 */
	public final static int eightSpss = 8;

	/**
	 * Zero D.
	 */
	public final static int zeroDSpss = 0;

	/**
	 * Minus two.
	 */
	public final static int minusTwoSpss = -2;

	/**
	 * Minus one C.
	 */
	public final static int minusOneCSpss = -1;

	/**
	 * Minus three.
	 */
	public final static int minusThreeSpss = -3;

	/**
	 * Eight B.
	 */
	public final static int eightBSpss = 8;

	/**
	 * One B.
	 */
	public final static int oneBSpss = 1;

	/**
	 * Zero E.
	 */
	public final static int zeroESpss = 0;

	/**
	 * Four.
	 */
	public final static int fourSpss = 4;

	/**
	 * Minus one D.
	 */
	public final static int minusOneDSpss = -1;

	/**
	 * Maximum byte.
	 */
	public final static int maxByteSpss = 255;

	/**
	 * Maximum short.
	 */
	public final static int maxShortSpss = 32767;

	/**
	 * Maximum short minus.
	 */
	public final static int maxShortMinusSpss = 32764;

	/**
	 * Type zero.
	 */
	public final static int typeZeroSpss = 0;

	/**
	 * Type one.
	 */
	public final static int typeOneSpss = 1;

	/**
	 * Type two B.
	 */
	public final static int typeTwoBSpss = 2;

	/**
	 * Type three B.
	 */
	public final static int typeThreeBSpss = 3;

	/**
	 * Minus two B.
	 */
	public final static int minusTwoBSpss = -2;

	/**
	 * Minus three B.
	 */
	public final static int minusThreeBSpss = -3;

	/**
	 * Code zero.
	 */
	public final static int codeZeroSpss = 0;

	/**
	 * Code one.
	 */
	public final static int codeOneSpss = 1;

	/**
	 * Code two.
	 */
	public final static int codeTwoSpss = 2;

	/**
	 * Code three.
	 */
	public final static int codeThreeSpss = 3;

	/**
	 * Code four.
	 */
	public final static int codeFourSpss = 4;

	/**
	 * Code five.
	 */
	public final static int codeFiveSpss = 5;

	/**
	 * Code six.
	 */
	public final static int codeSixSpss = 6;

	/**
	 * Code seven.
	 */
	public final static int codeSevenSpss = 7;

	/**
	 * Code eight.
	 */
	public final static int codeEightSpss = 8;

	/**
	 * Code nine.
	 */
	public final static int codeNineSpss = 9;

	/**
	 * Code ten.
	 */
	public final static int codeTenSpss = 10;

	/**
	 * Code eleven.
	 */
	public final static int codeElevenSpss = 11;

	/**
	 * Code twelve.
	 */
	public final static int codeTwelveSpss = 12;

	/**
	 * Code fifteen.
	 */
	public final static int codeFifteenSpss = 15;

	/**
	 * Code sixteen.
	 */
	public final static int codeSixteenSpss = 16;

	/**
	 * Code seventeen.
	 */
	public final static int codeSeventeenSpss = 17;

	/**
	 * Code twenty.
	 */
	public final static int codeTwentySpss = 20;

	/**
	 * Code twenty one.
	 */
	public final static int codeTwentyOneSpss = 21;

	/**
	 * Code twenty two.
	 */
	public final static int codeTwentyTwoSpss = 22;

	/**
	 * Code twenty three.
	 */
	public final static int codeTwentyThreeSpss = 23;

	/**
	 * Code twenty four.
	 */
	public final static int codeTwentyFourSpss = 24;

	/**
	 * Code twenty five.
	 */
	public final static int codeTwentyFiveSpss = 25;

	/**
	 * Code twenty six.
	 */
	public final static int codeTwentySixSpss = 26;

	/**
	 * Code twenty seven.
	 */
	public final static int codeTwentySevenSpss = 27;

	/**
	 * Code twenty eight.
	 */
	public final static int codeTwentyEightSpss = 28;

	/**
	 * Code twenty nine.
	 */
	public final static int codeTwentyNineSpss = 29;

	/**
	 * Code thirty.
	 */
	public final static int codeThirtySpss = 30;

	/**
	 * Code thirty one.
	 */
	public final static int codeThirtyOneSpss = 31;

	/**
	 * Code thirty two.
	 */
	public final static int codeThirtyTwoSpss = 32;

	/**
	 * Code thirty three.
	 */
	public final static int codeThirtyThreeSpss = 33;

	/**
	 * Code thirty four.
	 */
	public final static int codeThirtyFourSpss = 34;

	/**
	 * Code thirty five.
	 */
	public final static int codeThirtyFiveSpss = 35;

	/**
	 * Code thirty six.
	 */
	public final static int codeThirtySixSpss = 36;

	/**
	 * Code thirty seven.
	 */
	public final static int codeThirtySevenSpss = 37;

	/**
	 * Code thirty eight.
	 */
	public final static int codeThirtyEightSpss = 38;

	/**
	 * Code thirty nine.
	 */
	public final static int codeThirtyNineSpss = 39;

	/**
	 * Maximum missing.
	 */
	public final static int maxMissingSpss = 32767;

	/**
	 * Eight C.
	 */
	public final static int eightCSpss = 8;

	/**
	 * Eight D.
	 */
	public final static int eightDSpss = 8;

	/**
	 * Eighty.
	 */
	public final static int eightyC = 80;

	/**
	 * Four B.
	 */
	public final static int fourBSpss = 4;

	/**
	 * Eight E.
	 */
	public final static int eightESpss = 8;

	/**
	 * Seventeen.
	 */
	public final static int seventeenSpss = 17;

	/**
	 * Zero F.
	 */
	public final static int zeroFSpss = 0;

	/**
	 * Zero G.
	 */
	public final static int zeroGSpss = 0;

	/**
	 * Minus one E.
	 */
	public final static int minusOneESpss = -1;

	/**
	 * One C.
	 */
	public final static int oneCSpss = 1;

	/**
	 * Two C.
	 */
	public final static int twoCSpss = 2;

	/**
	 * Three D.
	 */
	public final static int threeDSpss = 3;

	/**
	 * One D.
	 */
	public final static int oneDSpss = 1;

	/**
	 * One E.
	 */
	public final static int oneESpss = 1;

	/**
	 * Two D.
	 */
	public final static int twoDSpss = 2;

	/**
	 * One F.
	 */
	public final static int oneFSpss = 1;

	/**
	 * Two E.
	 */
	public final static int twoESpss = 2;

	/**
	 * Three E.
	 */
	public final static int threeESpss = 3;

	/**
	 * Four C.
	 */
	public final static int fourCSpss = 4;

	/**
	 * Eight F.
	 */
	public final static int eightFSpss = 8;

	/**
	 * Three F.
	 */
	public final static int threeFSpss = 3;

	/**
	 * Negative maximum double.
	 */
	public final static double negativeMaxDoubleSpss = -1*Double.MAX_VALUE;

	/**
	 * Maximum double.
	 */
	public final static double maxDoubleSpss = Double.MAX_VALUE;

	/**
	 * System missing value.
	 */
	public final static double sysmisSpss =
		Double.longBitsToDouble(0xFFEFFFFFFFFFFFFEl);

	/**
	 * Four D.
	 */
	public final static int fourDSpss = 4;

	/**
	 * Zero H.
	 */
	public final static int zeroHSpss = 0;

	/**
	 * One G.
	 */
	public final static int oneGSpss = 1;

	/**
	 * Two F.
	 */
	public final static int twoFSpss = 2;

	/**
	 * Three G.
	 */
	public final static int threeGSpss = 3;

	/**
	 * Zero I.
	 */
	public final static int zeroISpss = 0;

	/**
	 * One H.
	 */
	public final static int oneHSpss = 1;

	/**
	 * Two G.
	 */
	public final static int twoGSpss = 2;

	/**
	 * One I.
	 */
	public final static int oneISpss = 1;

	/**
	 * Eight G.
	 */
	public final static int  eightGSpss = 8;

	/**
	 * Sixty four B.
	 */
	public final static int  sixtyFourBSpss = 64;

	/**
	 * Equals.
	 */
	public final static String  equalsSpss = "=";

	/**
	 * Nine.
	 */
	public final static int nineSpss = 9;

	/**
	 * One J.
	 */
	public final static int oneJSpss = 1;

	/**
	 * Eight H.
	 */
	public final static int eightHSpss = 8;

	/**
	 * Five.
	 */
	public final static int fiveSpss = 5;

	/**
	 * Equals B.
	 */
	public final static String equalsBSpss = "=";

	/**
	 * Zero J.
	 */
	public final static int  zeroJSpss = 0;

	/**
	 * Nine B.
	 */
	public final static int nineBSpss = 9;

	/**
	 * One K.
	 */
	public final static int oneKSpss = 1;

	/**
	 * Four E.
	 */
	public final static int fourESpss = 4;

	/**
	 * Eight I.
	 */
	public final static int eightISpss = 8;

	/**
	 * Zero K.
	 */
	public final static int zeroKSpss = 0;

	/**
	 * Eight J.
	 */
	public final static int eightJSpss = 8;

}
