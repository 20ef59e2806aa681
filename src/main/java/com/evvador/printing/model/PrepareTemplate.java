/*
 * Reads the kitchen-ticket layout from the account's JSON and fills every missing key from a
 * default template built in code. Element holds one line style and prints a text in it; Row pairs
 * a data name with an Element. setDatas(note) must run before handle(), because handle() prints
 * only the rows whose data name has a non-empty text in datas. The line styles are handed out
 * through getters, and callers print with Element.handle().
 */
package com.evvador.printing.model;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.printing.manager.templates.PrepareManager;
import com.evvador.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout of the kitchen tickets, as the account stores it:
 * <pre>
 * {"padding_top": 0, "padding_bottom": 4,
 *  "title": STYLE, "kitchen_level": STYLE, "orderable": STYLE, "orderable_sended": STYLE,
 *  "orderable_information": STYLE, "orderable_suffix": STYLE, "orderable_comment": STYLE,
 *  "orderable_attribute": STYLE,
 *  "header": [ROW, ...], "footer": [ROW, ...]}
 * STYLE = {"size": "standard|medium|big", "bold": bool, "reverse": bool, "underline": bool,
 *          "align": "left|center|right"}
 * ROW   = STYLE plus "data": note, table, people, sale_method, client, comment, attributes,
 *         order, date or operator
 * </pre>
 * Missing keys take the values of the default template.
 */
public class PrepareTemplate {

    /**
     * Chooses which row list handle() walks.
     */
    public enum PrepareTemplateSections {
        HEADER, FOOTER
    }

    private final Context ctx;

    /**
     * Passed through unchanged. The default template uses 0 at the top and 4 at the bottom.
     */
    private final int paddingTop;
    private final int paddingBottom;

    private final Element title;
    private final Element kitchenLevel;
    private final Element orderable;
    private final Element orderableSended;
    private final Element orderableInformation;
    private final Element orderableSuffix;
    private final Element orderableComment;
    private final Element orderableAttribute;

    private final ArrayList<Row> header = new ArrayList<>();
    private final ArrayList<Row> footer = new ArrayList<>();

    /** Texts of the note for the header and footer rows, by data name. */
    private final HashMap<String, String> datas = new HashMap<>();

    /**
     * Each call first builds a full default template to take its fallbacks from. A JSONException
     * can only come from the header and footer rows, since Element.read uses opt methods
     * throughout.
     */
    public PrepareTemplate(Context ctx, JSONObject template) throws JSONException {
        this.ctx = ctx;
        PrepareTemplate d = getDefault(ctx);

        paddingTop = template.optInt("padding_top", d.paddingTop);
        paddingBottom = template.optInt("padding_bottom", d.paddingBottom);

        // A style object overrides the default key by key. For example, {"bold": false} for
        // "title" keeps medium size and center alignment and only turns bold off. A missing or
        // non-object value keeps the whole default.
        title = Element.read(template.optJSONObject("title"), d.title);
        kitchenLevel = Element.read(template.optJSONObject("kitchen_level"), d.kitchenLevel);
        orderable = Element.read(template.optJSONObject("orderable"), d.orderable);
        orderableSended = Element.read(template.optJSONObject("orderable_sended"), d.orderableSended);
        orderableInformation = Element.read(template.optJSONObject("orderable_information"), d.orderableInformation);
        orderableSuffix = Element.read(template.optJSONObject("orderable_suffix"), d.orderableSuffix);
        orderableComment = Element.read(template.optJSONObject("orderable_comment"), d.orderableComment);
        orderableAttribute = Element.read(template.optJSONObject("orderable_attribute"), d.orderableAttribute);

        // Rows are all or nothing. A present "header" array, even an empty one, replaces every
        // default row; an empty array means no header rows.
        readRows(template.optJSONArray("header"), header, d.header);
        readRows(template.optJSONArray("footer"), footer, d.footer);
    }

    /**
     * Hard-coded default styles; only getDefault() calls this constructor.
     */
    private PrepareTemplate(Context ctx, int paddingTop, int paddingBottom) {
        this.ctx = ctx;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;

        title = new Element(Element.MEDIUM, true, false, false, Element.CENTER);
        // By default the kitchen level is the only reversed style.
        kitchenLevel = new Element(Element.MEDIUM, true, true, false, Element.CENTER);
        orderable = new Element(Element.MEDIUM, true, false, false, Element.LEFT);
        orderableSended = new Element(Element.STANDARD, false, false, false, Element.LEFT);
        orderableInformation = new Element(Element.STANDARD, false, false, false, Element.LEFT);
        orderableSuffix = new Element(Element.STANDARD, true, false, false, Element.LEFT);
        orderableComment = new Element(Element.STANDARD, false, false, true, Element.LEFT);
        orderableAttribute = new Element(Element.STANDARD, false, false, false, Element.LEFT);

        // Default header order is note, table, people, sale_method, client, comment. "attributes"
        // and "order" are printed only if the account's template lists them.
        header.add(new Row("note", new Element(Element.BIG, true, false, false, Element.CENTER)));
        header.add(new Row("table", new Element(Element.MEDIUM, true, false, false, Element.CENTER)));
        header.add(new Row("people", new Element(Element.STANDARD, false, false, false, Element.CENTER)));
        header.add(new Row("sale_method", new Element(Element.STANDARD, false, false, false, Element.CENTER)));
        header.add(new Row("client", new Element(Element.STANDARD, false, false, false, Element.CENTER)));
        header.add(new Row("comment", new Element(Element.STANDARD, true, false, false, Element.LEFT)));

        // The default footer holds the date and the operator.
        footer.add(new Row("date", new Element(Element.STANDARD, false, false, false, Element.CENTER)));
        footer.add(new Row("operator", new Element(Element.STANDARD, false, false, false, Element.CENTER)));
    }

    /**
     * The template used when the account has none.
     */
    public static PrepareTemplate getDefault(Context ctx) {
        return new PrepareTemplate(ctx, 0, 4);
    }

    /**
     * Without an array, the default Row objects themselves are added to the list.
     */
    private static void readRows(JSONArray array, ArrayList<Row> rows, ArrayList<Row> defaults) throws JSONException {
        if (array == null) {
            rows.addAll(defaults);
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            // A row without "data" throws and fails the whole template. A row's style falls back
            // to standard, not bold, left, not to the default row of the same data. An unknown
            // data name is kept but never printed, because datas never holds that key.
            rows.add(new Row(row.getString("data"), Element.read(row, new Element(Element.STANDARD, false, false, false, Element.LEFT))));
        }
    }

    /**
     * Takes the texts of the header and footer rows from the note.
     */
    public void setDatas(NoteTicket note) {
        // Cleared so that texts of the previous note do not carry over. For example, a table from
        // the last note would otherwise show on a note that has none.
        datas.clear();

        datas.put("note", ctx.getString(R.string.note) + " " + note.getrServiceNote());
        // Table and people are set only when positive; a note with table 0 gets no table row.
        if (note.getnTable() > 0) {
            datas.put("table", ctx.getString(R.string.prepare_table) + " " + note.getnTable());
        }
        if (note.nPeople > 0) {
            datas.put("people", note.nPeople + " " + ctx.getString(R.string.prepare_people));
        }
        if (note.getSaleMethod() != null) {
            datas.put("sale_method", note.getSaleMethod().getName());
        }
        if (note.getClient() != null) {
            datas.put("client", note.getClient().getFullName());
        }
        if (note.getComment() != null && !note.getComment().isEmpty()) {
            datas.put("comment", note.getComment());
        }
        if (note.getOrderReference() != null && !note.getOrderReference().isEmpty()) {
            datas.put("order", ctx.getString(R.string.order) + " " + note.getOrderReference());
        }

        // Skips the info notes whose ids are the account's people or table attribute, and those
        // whose first value is blank. Two kept notes give "A : x, B : y".
        long idPeople = MerchantAccount.Companion.getInstance().getID_PeopleAttribute();
        long idTable = MerchantAccount.Companion.getInstance().getID_TableAttribute();
        ArrayList<String> attributes = new ArrayList<>();
        for (InfoNote infoNote : note.getInfoNotes()) {
            if (!infoNote.getFirstValue().trim().isEmpty() && infoNote.getId() != idPeople && infoNote.getId() != idTable) {
                attributes.add(infoNote.getName() + " : " + infoNote.getFirstValue());
            }
        }
        if (!attributes.isEmpty()) {
            datas.put("attributes", Tools.implode(", ", attributes));
        }

        // The date is always set, to the print time, so a date row always prints.
        datas.put("date", Tools.millisToString(System.currentTimeMillis(), Tools.STRING_SHORT_DATE_HOUR_PATTERN));
        if (note.getLog() != null) {
            datas.put("operator", note.getLog().getFullName());
        }
    }

    /**
     * Prints the rows of a section whose data the note has.
     */
    public void handle(PrepareTemplateSections section, PrepareManager manager) {
        // Rows print in the template's order, and the text is passed as it is.
        for (Row row : section == PrepareTemplateSections.HEADER ? header : footer) {
            String text = datas.get(row.data);
            // A missing or empty text skips the row entirely, without a blank line.
            if (text != null && !text.isEmpty()) {
                row.element.handle(manager, text);
            }
        }
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getPaddingBottom() {
        return paddingBottom;
    }

    public Element getTitle() {
        return title;
    }

    public Element getKitchenLevel() {
        return kitchenLevel;
    }

    public Element getOrderable() {
        return orderable;
    }

    public Element getOrderableSended() {
        return orderableSended;
    }

    public Element getOrderableInformation() {
        return orderableInformation;
    }

    public Element getOrderableSuffix() {
        return orderableSuffix;
    }

    public Element getOrderableComment() {
        return orderableComment;
    }

    public Element getOrderableAttribute() {
        return orderableAttribute;
    }

    /**
     * A row of the header or footer: which text of the note, in which style.
     */
    private static class Row {
        final String data;
        final Element element;

        Row(String data, Element element) {
            this.data = data;
            this.element = element;
        }
    }

    /**
     * The style of one kind of line.
     */
    public static class Element {

        static final String STANDARD = "standard";
        static final String MEDIUM = "medium";
        static final String BIG = "big";
        static final String LEFT = "left";
        static final String CENTER = "center";
        static final String RIGHT = "right";

        private final String size;
        private final boolean bold;
        private final boolean reverse;
        private final boolean underline;
        private final String align;

        /**
         * Size and align are kept as strings; handle() treats any unknown value as standard and
         * left.
         */
        Element(String size, boolean bold, boolean reverse, boolean underline, String align) {
            this.size = size;
            this.bold = bold;
            this.reverse = reverse;
            this.underline = underline;
            this.align = align;
        }

        /**
         * Size and align are lowercased, so "Center" or "BIG" still match the constants.
         */
        static Element read(JSONObject style, Element d) {
            if (style == null) {
                return d;
            }
            return new Element(
                    style.optString("size", d.size).toLowerCase(Locale.ROOT),
                    style.optBoolean("bold", d.bold),
                    style.optBoolean("reverse", d.reverse),
                    style.optBoolean("underline", d.underline),
                    style.optString("align", d.align).toLowerCase(Locale.ROOT));
        }

        /**
         * Prints the text as one line in this style, then goes back to standard left text.
         */
        public void handle(PrepareManager manager, String text) {
            // Any align other than center or right prints left.
            if (CENTER.equals(align)) {
                manager.alignCenter();
            } else if (RIGHT.equals(align)) {
                manager.alignRight();
            } else {
                manager.alignLeft();
            }

            if (BIG.equals(size)) {
                manager.bigSize();
            } else if (MEDIUM.equals(size)) {
                manager.mediumSize();
            } else {
                manager.standardSize();
            }

            // Effects go on as bold, reverse, underline, and come off in the opposite order after
            // the text.
            if (bold) manager.boldOn();
            if (reverse) manager.reverseOn();
            if (underline) manager.underline(true);

            manager.text(text);

            if (underline) manager.underline(false);
            if (reverse) manager.reverseOff();
            if (bold) manager.boldOff();

            // Size and alignment are reset after the line feed, so the caller's next line starts
            // standard and left whatever this style was.
            manager.lineFeed();
            manager.standardSize();
            manager.alignLeft();
        }
    }
}
