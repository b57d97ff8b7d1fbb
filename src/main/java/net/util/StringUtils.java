/*
 * Null-tolerant string checks: two nulls count as equal, and null counts as empty.
 */
package net.util;

/**
 * Utilidades de cadenas.
 */
public class StringUtils {
    public static boolean areStringsEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
