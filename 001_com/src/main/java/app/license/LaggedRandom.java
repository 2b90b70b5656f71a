/*
 * Generates doubles in [0, 1): seed fills a 97-entry table from four small integers, and each
 * nextDouble subtracts two entries 33 apart, stores the difference back, then subtracts a running
 * offset, wrapping each step back into the unit interval.
 */
package app.license;

public class LaggedRandom {

	private int index;
	private double[] state;
	private double offset;

	public LaggedRandom() {
		state = new double[97];
		long millis = System.currentTimeMillis();
		long secs = millis / 1000L;
		seed((int)(secs / 17L), (int)(secs % 1017L),
			(int)(millis / 23L), (int)(millis % 2023L));
	}

	public LaggedRandom(int s1, int s2, int s3, int s4) {
		state = new double[97];
		seed(s1, s2, s3, s4);
	}

	/**
	 * Each entry is built from 24 bits, each adding a power of one half from 0.5 down to 2^-24, so
	 * it lies in [0, 1).
	 */
	public void seed(int s1, int s2, int s3, int s4) {
		offset = 0.021602869033813477;
		index = 96;

		for (int i = 0; i < 97; i++) {
			double val = 0.0;
			double power = 0.5;

			for (int j = 0; j < 24; j++) {
				int t1 = s1 * s2 % 179;
				int t2 = t1 * s3 % 179;
				s1 = s2;
				s2 = s3;
				s3 = t2;
				s4 = (53 * s4 + 1) % 169;

				if (s4 * t2 % 64 >= 32) {
					val += power;
				}

				power /= 2.0;
			}

			state[i] = val;
		}
	}

	public double nextDouble() {
		double r = state[index] - state[(index + 33) % 97];

		if (r < 0.0) {
			r += 1.0;
		}

		state[index--] = r;

		if (index < 0) {
			index = 96;
		}

		offset -= 0.45623308420181274;

		if (offset < 0.0) {
			offset += 0.9999998211860657;
		}

		r -= offset;

		if (r < 0.0) {
			r += 1.0;
		}

		return r;
	}
}
