/*
 * Defines named integer codes as compile-time constants, each codeN holding the value N, so every
 * reference compiles down to the plain number.
 */
package com.bridalix.survey.constants;

/**
 * The class declares no constructor, so Java supplies a public no-argument one; only the static
 * fields carry meaning.
 */
public class SpssCodes {

	/**
	 * Values run from 0 to 71, with no constant for 46, 47 or 55.
	 */
	public final static int code0 = 0;
	public final static int code1 = 1;
	public final static int code2 = 2;
	public final static int code3 = 3;
	public final static int code4 = 4;
	public final static int code5 = 5;
	public final static int code6 = 6;
	public final static int code7 = 7;
	public final static int code8 = 8;
	public final static int code9 = 9;
	public final static int code10 = 10;
	public final static int code11 = 11;
	public final static int code12 = 12;
	public final static int code13 = 13;
	public final static int code14 = 14;
	public final static int code15 = 15;
	public final static int code16 = 16;
	public final static int code17 = 17;
	public final static int code18 = 18;
	public final static int code19 = 19;
	public final static int code20 = 20;
	public final static int code21 = 21;
	public final static int code22 = 22;
	public final static int code23 = 23;
	public final static int code24 = 24;
	public final static int code25 = 25;
	public final static int code26 = 26;
	public final static int code27 = 27;
	public final static int code28 = 28;
	public final static int code29 = 29;
	public final static int code30 = 30;
	public final static int code31 = 31;
	public final static int code32 = 32;
	public final static int code33 = 33;
	public final static int code34 = 34;
	public final static int code35 = 35;
	public final static int code36 = 36;
	public final static int code37 = 37;
	public final static int code38 = 38;
	public final static int code39 = 39;
	public final static int code40 = 40;
	public final static int code41 = 41;
	public final static int code42 = 42;
	public final static int code43 = 43;
	public final static int code44 = 44;
	public final static int code45 = 45;
	public final static int code48 = 48;
	public final static int code49 = 49;
	public final static int code50 = 50;
	public final static int code51 = 51;
	public final static int code52 = 52;
	public final static int code53 = 53;
	public final static int code54 = 54;
	public final static int code56 = 56;
	public final static int code57 = 57;
	public final static int code58 = 58;
	/**
	 * code58b holds 58, just like code58. Java rejects both as case labels in one switch as a
	 * duplicate label, and a reverse lookup from 58 to a name cannot tell the two apart.
	 */
	public final static int code58b = 58;
	public final static int code59 = 59;
	public final static int code60 = 60;
	public final static int code61 = 61;
	public final static int code62 = 62;
	public final static int code63 = 63;
	public final static int code64 = 64;
	public final static int code65 = 65;
	public final static int code66 = 66;
	public final static int code67 = 67;
	public final static int code68 = 68;
	public final static int code69 = 69;
	public final static int code70 = 70;
	public final static int code71 = 71;

}
