/*
 * Regex helper that returns the capture groups of the first match as an array.
 */
package com.miverel.esafemepro.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringParser {

    /**
     * The groups 1..n of the first match of regex in input, or null when nothing matches.
     */
    public static String[] parse(String regex, String input) {
        if (input == null) {
            return null;
        }
        // The pattern is compiled on every call, and find() matches anywhere in input, not only
        // the whole string.
        Matcher matcher = Pattern.compile(regex).matcher(input);
        if (!matcher.find()) {
            return null;
        }
        String[] groups = new String[matcher.groupCount()];
        for (int i = 0; i < groups.length; i++) {
            // Group 0, the whole match, is skipped, and a group that took no part is null:
            // "(a)|(b)" on "b" gives [null, "b"].
            groups[i] = matcher.group(i + 1);
        }
        return groups;
    }
}
