/*
 * Static helpers whose only state is one Random shared by all name generation.
 */
package util;

import java.util.Random;

/**
 * Small string helpers: blank checks and random names for packs and files.
 */
public class StringUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    /**
     * Null, empty and whitespace-only strings are blank.
     */
    public static boolean isBlank(String s) {
        // trim removes leading and trailing characters up to U+0020, so a string of spaces or tabs
        // counts as blank.
        return s == null || s.trim().length() == 0;
    }

    /**
     * Lower-case letters and digits only, so the result is usable as a folder or file name.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn independently from the 36 in CHARS, so a length of 8 gives
            // 36^8 possible names.
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
