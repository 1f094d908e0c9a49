package com.l1512.frame.utils;

/**
 * Plain text helpers.
 */
public class HuiToolUtils {

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
