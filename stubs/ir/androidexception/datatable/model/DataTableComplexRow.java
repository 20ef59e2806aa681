// Stand-in for the datatable view library's DataTableComplexRow (ir.androidexception.datatable,
// not served here): the text of one cell with its colour, typeface style, alignment and size.
package ir.androidexception.datatable.model;

import ir.androidexception.datatable.enums.Gravity;

public class DataTableComplexRow {

    private static final float DEFAULT_FONT_SIZE_SP = 14f;
    private static final float MEDIUM_FONT_SIZE_SP = 18f;

    private final String text;
    private Integer color;
    private final int typefaceStyle;
    private final Gravity gravity;
    private float fontSizeSp = DEFAULT_FONT_SIZE_SP;

    /**
     * A cell in the default text colour, normal style, aligned left.
     */
    public DataTableComplexRow(String text) {
        this.text = text;
        this.color = null;
        this.typefaceStyle = android.graphics.Typeface.NORMAL;
        this.gravity = Gravity.LEFT;
    }

    /**
     * @param typefaceStyle a Typeface style (Typeface.NORMAL, BOLD, ...)
     */
    public DataTableComplexRow(String text, int color, int typefaceStyle, Gravity gravity) {
        this.text = text;
        this.color = color;
        this.typefaceStyle = typefaceStyle;
        this.gravity = gravity;
    }

    public void setMediumFontSize() {
        fontSizeSp = MEDIUM_FONT_SIZE_SP;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getText() {
        return text;
    }

    /**
     * Null keeps the theme's text colour.
     */
    public Integer getColor() {
        return color;
    }

    public int getTypefaceStyle() {
        return typefaceStyle;
    }

    public Gravity getGravity() {
        return gravity;
    }

    public float getFontSizeSp() {
        return fontSizeSp;
    }
}
