/*
 * Null-aware string equality, and a comma-separated list of language names, each written in its
 * own language with a capitalised first letter.
 */
package org.tellevik.framework.utils;

import java.util.Locale;

public final class StringUtils {

    public static boolean equals(String str1, String str2){
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static String getLanguagesString(String[] languagesCodes) {
        String ret="";

        // Needs at least one code; all but the last get a trailing ", ", e.g. {"en","fr"} gives
        // "English, Français".
        for (int i=0; i<languagesCodes.length-1; i++) {
            ret += getLanguageFirstLetters(languagesCodes[i]) + ", ";
        }

        return ret + getLanguageFirstLetters(languagesCodes[languagesCodes.length-1]);
    }

    private static String getLanguageFirstLetters(String languageCode) {
        final Locale loc = new Locale(languageCode);
        String disp = loc.getDisplayLanguage(loc);
        if (disp.length() >= 1) {
            disp = disp.substring(0, 1).toUpperCase() + disp.substring(1);
        }
        return disp;
    }
}
