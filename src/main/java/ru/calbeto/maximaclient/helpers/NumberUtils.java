/*
 * Gives boxed zero constants and tolerance-based comparisons for doubles.
 */
package ru.calbeto.maximaclient.helpers;

public final class NumberUtils {
    public static final Double ZERO_DOUBLE = Double.valueOf(0.0d);

    public static final Integer ZERO_INTEGER = Integer.valueOf(0);

    public static boolean isZero(double value) {
        return isAlmostEqual(value, 0.0d);
    }

    /**
     * Uses a tolerance of 1e-5, so isZero(0.000009) is true.
     */
    public static boolean isAlmostEqual(double x, double y) {
        return Math.abs(x - y) < 1.0E-5d;
    }

    /**
     * Uses a tighter tolerance of 1e-6, so isNearlyEqual(0, 0.000009) is false while isAlmostEqual
     * gives true.
     */
    public static boolean isNearlyEqual(double x, double y) {
        return Math.abs(x - y) < 1.0E-6d;
    }
}
