package com.nordatec.utils;

/**
 * Lenient number parsing: null or unparseable input gives 0, never an exception.
 */
public class ConvertUtils {

    public static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
