/*
 * Holds a single search delay constant shared across classes.
 */
package com.nordatec.common;

public class Consts {
    public static final long SEARCH_DELAY = 2000;
}
