/*
 * Shares one SecureRandom that supplies the app's random integers.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.SecureRandom;

public final class RandomUtil {
    private static final SecureRandom random = new SecureRandom();

    private RandomUtil() {
    }

    /** A non-negative random int, for use with %. */
    public static int nextInt() {
        // The bound is exclusive, so results lie between 0 and Integer.MAX_VALUE - 1.
        return random.nextInt(Integer.MAX_VALUE);
    }
}
