/*
 * String helpers: capitalising a word, in-place substitution inside a StringBuilder, and cutting a
 * post id out of a site URL.
 */
package com.syrira.android.util.helpers;

import android.annotation.SuppressLint;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class StringUtil {
    /**
     * Null stays null and a single character is upper-cased. Otherwise the first letter is
     * upper-cased and the rest lower-cased, so hELLO becomes Hello.
     */
    public static String toProperCase(String inString) {
        String retVal = null;
        if (inString != null) {
            if (inString.length() < 2) {
                retVal = inString.toUpperCase(Locale.US);
            } else {
                retVal = inString.substring(0, 1).toUpperCase(Locale.US) + inString.substring(1).toLowerCase(Locale.US);
            }
        }
        return retVal;
    }
    
    /**
     * Replaces only the first match. If toRemove is absent, indexOf returns -1 and the replace
     * call throws.
     */
    public static void replace(StringBuilder original, String toRemove, String replacement) {
        int start = original.indexOf(toRemove);
        final int end = start + toRemove.length();
        original.replace(start, end, replacement);
    }

    public static void replaceAll(StringBuilder original, String toRemove, String replacement) {
       int i;
       int skip = replacement.length();
       // Searching resumes after the inserted text, so a replacement containing toRemove is not
       // matched again; replacing a with aa in aa gives aaaa.
       for ( i = original.indexOf(toRemove); i != -1; i = original.indexOf(toRemove, i + skip)) {
          int end = i + toRemove.length();
          original.replace(i,end,replacement);
       }
    }

    /**
     * Drops the length of the site prefix plus its slash without checking those characters,
     * then strips any trailing slashes.
     */
    public static String postIdFromUrl(String url) {
        String postId = null;
        if (url != null) {
            // The prefix is 17 characters plus one slash, so the id starts at index 18. A URL made
            // of the prefix, a slash, abc and a trailing slash yields abc.
            int start = "http://syrira.com".length() + 1;
            int end = url.length();

            while (url.charAt(end - 1) == '/') {
                --end;
            }

            postId = url.substring(start, end);
        }

        return postId;
    }
    
    private StringUtil() {}
}
