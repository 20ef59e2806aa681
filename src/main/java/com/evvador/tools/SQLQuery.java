package com.evvador.tools;

/**
 * SQL fragments for searches.
 */
public class SQLQuery {

    /**
     * Accented letters and their plain form: the lower case ones (the search term and LOWER(column)
     * hold those) and the capital É that starts names. The list stays short: each letter nests one
     * REPLACE call, and SQLite's parser refuses an expression nested much deeper than 25 calls.
     */
    private static final String[][] ACCENTS = {
            {"à", "a"}, {"á", "a"}, {"â", "a"}, {"ä", "a"}, {"ç", "c"},
            {"è", "e"}, {"é", "e"}, {"ê", "e"}, {"ë", "e"}, {"É", "e"},
            {"í", "i"}, {"î", "i"}, {"ï", "i"}, {"ñ", "n"},
            {"ó", "o"}, {"ô", "o"}, {"ö", "o"}, {"ù", "u"}, {"ú", "u"}, {"û", "u"}, {"ü", "u"},
    };

    /**
     * Wraps an SQL expression (a column, LOWER(column), or a "?" placeholder) in REPLACE calls that
     * turn its accented letters into plain ones, so that "helene" matches "Hélène". The
     * expression appears once in the result, so a placeholder still takes one argument.
     */
    public String getReplaceAccentString(String expression) {
        String result = expression;
        for (String[] accent : ACCENTS) {
            result = "REPLACE(" + result + ", '" + accent[0] + "', '" + accent[1] + "')";
        }
        return result;
    }
}
