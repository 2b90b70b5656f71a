package app.filter;

import java.util.Random;

public class RandomUtils {
	
	private static long lastMillis = 0;
	private static Random random = null;
	
	public static long nextLong(long start, long range) {
		// Rounding makes both start and start + range reachable results.
		return Math.round(start + nextDouble(0, 1) * range);
	}
	
	public static double nextDouble(double start, double range) {
		return start + currentRandom().nextDouble() * range;
	}
	
	public static int nextInt(int start, int end) {
		// end is an inclusive upper bound: nextInt(2, 5) returns 2 to 5. When end is less
		// than start, Random.nextInt throws IllegalArgumentException.
		return start + currentRandom().nextInt(end - start + 1);
	}
	
	public static boolean nextBoolean() {
		return currentRandom().nextBoolean();
	}
	
	public static String pick(String[] array) {
		// An empty array leads to Random.nextInt(0), which throws IllegalArgumentException.
		return array[nextInt(0, array.length - 1)];
	}
	
	private static Random currentRandom() {
		long currentMillis = System.currentTimeMillis();
		// One generator is created on first use and shared by all later calls.
		if (random != null) {
			return random;
		}
		else {
			Random r = new Random();
			RandomUtils.random = r;
			lastMillis = currentMillis;
			return r;
		}
	}
	
}
