/*
 * Declares an empty class with no members or behavior.
 */
package com.nordatec.quickblox;

public class InitHelper {
}
