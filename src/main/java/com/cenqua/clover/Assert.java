package com.cenqua.clover;

/**
 * Checks a condition that callers rely on.
 */
public final class Assert {

    private Assert() {
    }

    /**
     * Throws an IllegalStateException with the message when the condition is false.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
