// Stand-in for the sibling module's string helpers.
package kd.sit.sitbp.common.util;

public class SITStringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
