package com.bridalix.license;

/**
 * Stand-in for the licence library's expiry date of a key module (month 1-12). The LicenseKey
 * stand-in never yields one.
 */
public class ExpiryDate {
	private final int year, month, day;

	public ExpiryDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public int getYear() { return year; }

	public int getMonth() { return month; }

	public int getDay() { return day; }
}
