package com.bridalix.util;

import java.util.Random;

public class RandomUtil {

    private static long lastMillis = 0;
    private static Random random = null;

    /**
     * Generates a random value between min and min + range.
     */
    public static long randomLong(long min, long range) {

        // Because of rounding, min and min + range each come up only half as often as the values
        // between them.
        return Math.round(min + randomDouble(0, 1) * range);
    }


    /**
     * @param min
     *            smallest value returned by the method
     * @param range
     *            width of the range above min
     * @return randomly generated double between min and min + range
     */
    public static double randomDouble(double min, double range) {

        return min + (getRandom()).nextDouble() * range;
    }


    /**
     * @param min
     *            smallest integer value returned by the method
     * @param max
     *            largest integer value returned by the method
     * @return randomly generated integer between min and max
     */
    public static int randomInt(int min, int max) {

        // Both ends are inclusive: randomInt(1, 6) calls nextInt(6), which gives 0..5, then adds
        // 1. If max is below min the bound is not positive and nextInt throws
        // IllegalArgumentException.
        return (getRandom()).nextInt(max - min + 1) + min;
    }


    public static boolean randomBoolean() {

        return getRandom().nextBoolean();
    }


    public static String randomElement(String[] elements) {

        // An empty array makes randomInt(0, -1) throw.
        return elements[randomInt(0, elements.length - 1)];
    }


    private static Random getRandom() {

        long currentMillis = System.currentTimeMillis();

        // One generator is created on first use and shared by all later calls.
        if (random == null) {
            random = new Random();
            lastMillis = currentMillis;
        }
        return random;
    }

}
