package com.evvador.tools;

/**
 * SQL fragments for searches.
 */
public class SQLQuery {

    /**
     * Accented letters and their plain form. The upper case ones are listed too, because SQLite's
     * LOWER only lowers ASCII letters.
     */
    private static final String[][] ACCENTS = {
            {"à", "a"}, {"á", "a"}, {"â", "a"}, {"ã", "a"}, {"ä", "a"}, {"å", "a"},
            {"À", "a"}, {"Á", "a"}, {"Â", "a"}, {"Ã", "a"}, {"Ä", "a"}, {"Å", "a"},
            {"æ", "ae"}, {"Æ", "ae"},
            {"ç", "c"}, {"Ç", "c"},
            {"è", "e"}, {"é", "e"}, {"ê", "e"}, {"ë", "e"},
            {"È", "e"}, {"É", "e"}, {"Ê", "e"}, {"Ë", "e"},
            {"ì", "i"}, {"í", "i"}, {"î", "i"}, {"ï", "i"},
            {"Ì", "i"}, {"Í", "i"}, {"Î", "i"}, {"Ï", "i"},
            {"ñ", "n"}, {"Ñ", "n"},
            {"ò", "o"}, {"ó", "o"}, {"ô", "o"}, {"õ", "o"}, {"ö", "o"}, {"ø", "o"},
            {"Ò", "o"}, {"Ó", "o"}, {"Ô", "o"}, {"Õ", "o"}, {"Ö", "o"}, {"Ø", "o"},
            {"œ", "oe"}, {"Œ", "oe"},
            {"ù", "u"}, {"ú", "u"}, {"û", "u"}, {"ü", "u"},
            {"Ù", "u"}, {"Ú", "u"}, {"Û", "u"}, {"Ü", "u"},
            {"ý", "y"}, {"ÿ", "y"}, {"Ý", "y"}, {"Ÿ", "y"},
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
