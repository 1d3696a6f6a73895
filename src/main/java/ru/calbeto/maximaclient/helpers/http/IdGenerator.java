/*
 * Hands out increasing request ids from static counters under the class lock. The first call of
 * each method returns 1.
 */
package ru.calbeto.maximaclient.helpers.http;

public final class IdGenerator {
    static long longCounter = 0;
    static int intCounter = 0;
    static Object lock = new Object();

    public static synchronized long nextLongId() {
        synchronized (IdGenerator.class) {
            // Resets once the counter passes Long.MAX_VALUE minus 10, so the next id is 1 and
            // never overflows to a negative value.
            if (longCounter > 9223372036854775797L) {
                longCounter = 0L;
            }
            longCounter++;
        }
        return longCounter;
    }

    public static synchronized int nextIntId() {
        synchronized (IdGenerator.class) {
            // Example: when intCounter is 2147483638, it resets to 0 and the call returns 1.
            if (intCounter > 2147483637) {
                intCounter = 0;
            }
            intCounter++;
        }
        return intCounter;
    }
}
