/*
 * Int counter starting at zero or a given value, incremented by one.
 */
package com.bridalix.survey.util;

public class Counter {

	int count;

	public Counter() {
		count = 0;
	}

	public Counter(int add) {
		count = add;
	}

	public int getCount() {
		return count;
	}

	public void increment() {
		count++;
	}

}
