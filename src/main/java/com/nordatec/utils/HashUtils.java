package com.nordatec.utils;

/**
 * Stable 64-bit ids from string parts: the same parts give the same id on every run.
 */
public class HashUtils {

    public static long generateId(String first, String second, long third) {
        return 31 * generateId(first, second) + third;
    }

    public static long generateId(String first, String second) {
        String value = first + "\u0000" + second;
        long hash = 1125899906842597L;
        for (int i = 0; i < value.length(); i++) {
            hash = 31 * hash + value.charAt(i);
        }
        return hash;
    }
}
