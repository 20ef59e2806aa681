/*
 * Stores each line of a note in the note_details table, along with its nested attribute lines, and
 * reads them back as order details. The constructor runs initialize, which creates the table and
 * adds any missing columns, so callers can use the instance straight away. insert replaces every
 * row of a note. It writes each top-level detail, then its tax rows through noteDetailTVAHelper,
 * then recursively writes its attributes as rows whose ID_LINE points to the parent row. get
 * reverses this: getCursor loads flat rows, and each row's attributes are rebuilt by calling get
 * again with that row's id as the line filter. The remaining queries total a service date's lines
 * per rubric and per seller by joining notes, products, rubrics, logs and the tax table.
 */
package com.evvador.database.shared_tickets;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.R;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.DetailTVACursor;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.ProductBarcode;
import com.evvador.datas.Rubric;
import com.evvador.datas.taxes.Tax;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.StockUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes go through the database owned by the main helper, and several steps reach
 * sibling helpers through it (TVA rows, products, rubrics, tax groupings).
 */
public class NoteDetailHelper {

    private static final String TAG = "NoteDetailHelper";

    /**
     * Public so that other helpers and the raw queries below can name the table directly.
     */
    public static final String TABLE = "note_details";
    
    private static final String COLUMN_ID = "_id";
    public static final String COLUMN_ID_NOTE = "ID_NOTE";

    private static final String COLUMN_DISCOUNT = "DISCOUNT";
    private static final String COLUMN_ORIGIN = "ORIGIN";
    private static final String COLUMN_NAME = "NAME";
    private static final String COLUMN_COMMENT = "COMMENT";
    private static final String COLUMN_ID_LINE = "ID_LINE";
    public static final String COLUMN_ID_PRODUCT = "ID_PRODUCT";
    private static final String COLUMN_ID_CATEGORY = "ID_CATEGORY";
    public static final String COLUMN_QUANTITY = "QUANTITY";
    private static final String COLUMN_QUANTITY_DECIMAL = "QUANTITY_DECIMAL";
    private static final String COLUMN_BASE_PRICE = "BASE_PRICE";
    private static final String COLUMN_FREE = "FREE";
    private static final String COLUMN_ID_TVA_CODE = "ID_TVA_CODE";
    private static final String COLUMN_CODE_OPERATION = "CODE_OPERATION";
    private static final String COLUMN_TYPE_OPERATION = "TYPE_OPERATION";
    private static final String COLUMN_EXCLUDED = "EXCLUDED";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_ID_VENDOR = "ID_VENDOR";
    private static final String COLUMN_ID_LOG = "ID_LOG";
    /**
     * Still created in the table and still requested by getCursor, which keeps the column
     * positions it reads stable.
     */
    @Deprecated
    private static final String COLUMN_PROFIT_CENTER = "PROFIT_CENTER";
    private static final String COLUMN_N_DOCUMENT = "N_DOCUMENT";
    private static final String COLUMN_N_LINE = "N_LINE";
    private static final String COLUMN_CODE_DEVICE = "CODE_DEVICE";
    private static final String COLUMN_SENDED = "SENDED";
    private static final String COLUMN_UUID = "UUID";
    private static final String COLUMN_POINTS = "POINTS";
    private static final String COLUMN_USE_FIDELITY = "USE_FIDELITY_POINTS";
    private static final String COLUMN_HT_TOTAL_PRICE = "TOTAL_HT";
    private static final String COLUMN_TTC_TOTAL_PRICE = "TOTAL_TTC";
    private static final String COLUMN_HT_UNIT_PRICE = "UNIT_HT";
    private static final String COLUMN_TTC_UNIT_PRICE = "UNIT_TTC";
    private static final String COLUMN_ID_DISCOUNT = "ID_DISCOUNT";


    /**
     * Taken from the main helper in the constructor, so this class shares that helper's connection
     * rather than opening its own.
     */
    private final SQLiteDatabase myDataBase;
    /**
     * Gives access to the sibling helpers and to myContext for string resources and the stock
     * settings.
     */
    private final _MainDatabaseHelper activity;
    /**
     * Holds one stored note_details row field by field. getCursor fills it in the column order of
     * its query, and get turns it into an OrderDetail.
     */
    public static class TicketDetailRow {
        public long id;
        public long idNote;
        public long idLine;
        public long idCategory;
        public long idProduct;
        public long idTvaCode;

        public long idLog;

        public long idVendor;

        public int nLine;
        public String nDocument;
        public String date;

        public int quantity;
        public int free;
        public float quantityDecimal;
        public float basePrice;

        public String name;
        public String origin;
        public String comment;

        public String uuid;
        public int excluded;
        public int sended;

        public float discount;
        public float points;
        public int useFidelity;

        public int codeDevice;
        public String codeOperation;
        public String typeOperation;

        /**
         * Tax rows of this line, loaded from noteDetailTVAHelper using the note id and this row's
         * _id.
         */
        public ArrayList<DetailTVACursor> taxes;


        /**
         * These four stored amounts are the line values; get only falls back to summing the tax
         * rows when one of them is zero.
         */
        public float htTotal;
        public float ttcTotal;
        public float htUnit;
        public float ttcUnit;


        /**
         * Only written by insert when both the discount id and the discount are positive.
         */
        public long idDiscount;
    }

    /**
     * Uses the -99 sentinel, so every row of the note comes back, top-level and attribute lines
     * alike.
     */
    public ArrayList<TicketDetailRow> getCursor(long id_note) {
        return getCursor(id_note, -99);
    }

    public ArrayList<TicketDetailRow> getCursor(long id_note, long line) {
        final String[] columns = {
                COLUMN_ID,
                COLUMN_ID_NOTE,
                COLUMN_ID_LINE,
                COLUMN_ID_CATEGORY,
                COLUMN_ID_PRODUCT,
                COLUMN_ID_LOG,
                COLUMN_ID_VENDOR,
                COLUMN_ID_TVA_CODE,
                COLUMN_QUANTITY,
                COLUMN_CODE_DEVICE,
                COLUMN_FREE,
                COLUMN_N_LINE,
                COLUMN_EXCLUDED,
                COLUMN_QUANTITY_DECIMAL,
                COLUMN_BASE_PRICE,
                COLUMN_NAME,
                COLUMN_ORIGIN,
                COLUMN_COMMENT,
                COLUMN_CODE_OPERATION,
                COLUMN_TYPE_OPERATION,
                COLUMN_PROFIT_CENTER,
                COLUMN_N_DOCUMENT,
                COLUMN_DATE,
                COLUMN_SENDED,
                COLUMN_DISCOUNT,
                COLUMN_UUID,
                COLUMN_POINTS,
                COLUMN_USE_FIDELITY,
                COLUMN_ID_DISCOUNT,
                COLUMN_HT_UNIT_PRICE,
                COLUMN_TTC_UNIT_PRICE,
                COLUMN_HT_TOTAL_PRICE,
                COLUMN_TTC_TOTAL_PRICE
        };
        ArrayList<TicketDetailRow> list = new ArrayList<>();

        // -99 selects every line of the note, another non-positive value only top-level lines
        String clause = COLUMN_ID_NOTE + " = " + id_note;
        if ( line > 0 )
            clause += " AND " + COLUMN_ID_LINE + " = " + line;
        else if ( line != -99 )
            clause += " AND " + COLUMN_ID_LINE + " IS NULL ";
        // The cursor indices used below follow the order of the columns array. Adding or removing
        // a column there shifts every getX index after it.
        Cursor cursor = myDataBase.query(TABLE, columns, clause, null, null, null, null);
        // An empty note gives moveToFirst false, so an empty list is returned and no tax lookup is
        // made.
        if ( cursor.moveToFirst() ) {
            do {
                TicketDetailRow row = new TicketDetailRow();
                row.id = cursor.getLong(0);
                row.idNote = cursor.getLong(1);
                row.idLine = cursor.getLong(2);
                row.idCategory = cursor.getLong(3);
                row.idProduct = cursor.getLong(4);
                row.idLog = cursor.getLong(5);
                row.idVendor = cursor.getLong(6);
                row.idTvaCode = cursor.getLong(7);
                row.quantity = cursor.getInt(8);
                row.codeDevice = cursor.getInt(9);
                row.free = cursor.getInt(10);
                row.nLine = cursor.getInt(11);
                row.excluded = cursor.getInt(12);
                row.quantityDecimal = cursor.getFloat(13);
                row.basePrice = cursor.getFloat(14);
                row.name = cursor.getString(15);
                row.origin = cursor.getString(16);
                row.comment = cursor.getString(17);
                row.codeOperation = cursor.getString(18);
                row.typeOperation = cursor.getString(19);
                row.nDocument = cursor.getString(21);
                row.date = cursor.getString(22);
                row.sended = cursor.getInt(23);
                row.discount = cursor.getFloat(24);
                row.uuid = cursor.getString(25);
                // Issues one extra query per row to load its tax rows, so the cost grows with the
                // number of lines.
                row.taxes = activity.noteDetailTVAHelper.getCursor(row.idNote, row.id);
                row.points = cursor.getFloat(26);
                row.useFidelity = cursor.getInt(27);
                row.idDiscount = cursor.getLong(28);
                row.htUnit = cursor.getFloat(29);
                row.ttcUnit = cursor.getFloat(30);
                row.htTotal = cursor.getFloat(31);
                row.ttcTotal = cursor.getFloat(32);
                list.add(row);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Schema setup happens here, so an instance is ready once built. SQL errors during setup are
     * logged and do not stop construction.
     */
    public NoteDetailHelper(_MainDatabaseHelper mainActivity) {
        activity = mainActivity;
        myDataBase = activity.myDataBase;

        try {
            initialize();
        }catch (SQLException ex) {
            Debug.e("nf_payments", "SQLException", ex);
        }
    }

    /**
     * Setup is written to be repeatable. Each statement fails with an SQLException when the table,
     * column or index already exists, and that exception is logged and swallowed.
     */
    private void initialize() throws SQLException {
        try {
            // The CREATE statement leaves out the two price pairs, ID_DISCOUNT,
            // USE_FIDELITY_POINTS and POINTS. On a new table the ALTERs below add them; on an
            // existing table they add only the ones that are still missing.
            myDataBase.execSQL(" CREATE TABLE "+TABLE+" ("+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+COLUMN_COMMENT+" TEXT, "+COLUMN_ID_LINE+" INTEGER, "+COLUMN_ID_NOTE+" INTEGER, "+COLUMN_NAME+" TEXT, "+COLUMN_ID_PRODUCT+" INTEGER, "+COLUMN_QUANTITY+" INTEGER, "+COLUMN_FREE+" INTEGER, "+COLUMN_BASE_PRICE+" REAL, "+COLUMN_ID_TVA_CODE+" INTEGER, "+COLUMN_EXCLUDED+" INTEGER, "+COLUMN_DATE+" TEXT, "+COLUMN_ID_CATEGORY+" INTEGER, "+COLUMN_ID_LOG+" INTEGER, "+COLUMN_ID_VENDOR+" INTEGER, "+COLUMN_PROFIT_CENTER+" TEXT, "+COLUMN_N_DOCUMENT+" TEXT, "+COLUMN_N_LINE+" INTEGER, "+COLUMN_CODE_DEVICE+" INTEGER, "+COLUMN_SENDED+" INTEGER, "+COLUMN_DISCOUNT+" REAL, "+COLUMN_UUID+" TEXT, "+COLUMN_TYPE_OPERATION+" TEXT, "+COLUMN_CODE_OPERATION+" TEXT, "+COLUMN_ORIGIN+" TEXT, "+COLUMN_QUANTITY_DECIMAL+" REAL)");
        } catch (SQLException ex) {
            Debug.e(TAG, "SQLException", ex);
        }
        // Each ALTER has its own try, so a column that already exists is only logged and the
        // statements after it still run.
        addColumn(COLUMN_HT_TOTAL_PRICE, "REAL");
        addColumn(COLUMN_TTC_TOTAL_PRICE, "REAL");
        addColumn(COLUMN_HT_UNIT_PRICE, "REAL");
        addColumn(COLUMN_TTC_UNIT_PRICE, "REAL");
        addColumn(COLUMN_ID_DISCOUNT, "INTEGER DEFAULT NULL");
        addColumn(COLUMN_USE_FIDELITY, "INTEGER");
        addColumn(COLUMN_POINTS, "REAL");

        // Indexes ID_NOTE because getCursor, insert's delete and both report queries filter or
        // join on it.
        try {
            myDataBase.execSQL(" CREATE INDEX index_note_d ON "+TABLE+"("+COLUMN_ID_NOTE+")");
        } catch (SQLException ex) {
            Debug.e(TAG, "SQLException", ex);
        }
    }

    /**
     * The column and type are concatenated into the SQL, so only the constant names and types from
     * initialize are passed here.
     */
    private void addColumn(String column, String type) {
        try {
            myDataBase.execSQL(" ALTER TABLE "+TABLE+" ADD COLUMN "+column+" "+type);
        } catch (SQLException ex) {
            Debug.e(TAG, "SQLException", ex);
        }
    }

    /**
     * Counts every row that refers to the product's id, attribute lines included, so one stored
     * attribute is enough to return true.
     */
    public boolean isUsed(Product product) {
        boolean used;
        Cursor cursor = myDataBase.query(TABLE, new String[]{ COLUMN_ID }, COLUMN_ID_PRODUCT + " = " + product.getId(), null, null, null, null);
        used = cursor.getCount() > 0;
        cursor.close();
        return used;
    }

    /**
     * Rebuilds order details for a note. The factor divides the stored base price, for example
     * 12.00 / 1.2 = 10.00 after rounding to two decimals, and a factor of 0 gives a price of 0
     * instead of dividing.
     */
    public ArrayList<OrderDetail> get(long note, long line, float factor) {
        final ArrayList<OrderDetail> list = new ArrayList<>();
        // Calls through the main helper rather than this, which reaches the same table. With line
        // -99 the list also contains attribute rows, not only top-level ones.
        final ArrayList<TicketDetailRow> cursor = activity.noteDetailHelper.getCursor(note, line);
        for ( TicketDetailRow row : cursor ) {
            Product product = activity.productHelper.get(row.idProduct, false);
            float totalHT = 0;
            float unitHT = 0;
            float totalTTC = 0;
            float unitTTC = 0;
            // First derives the four amounts as sums over the line's tax rows. For example, tax
            // rows with ttcTotal 6.00 and 4.00 give totalTTC 10.00.
            for ( DetailTVACursor detailTVACursor : row.taxes ) {
                unitHT += detailTVACursor.htUnit;
                totalHT += detailTVACursor.htTotal;
                unitTTC += detailTVACursor.ttcUnit;
                totalTTC += detailTVACursor.ttcTotal;
            }
            // stored line amounts take precedence over the sums of the tax rows
            if ( row.ttcUnit != 0f )
                unitTTC = row.ttcUnit;
            if ( row.ttcTotal != 0f )
                totalTTC = row.ttcTotal;


            if ( row.htUnit != 0f )
                unitHT = row.htUnit;
            if ( row.htTotal != 0f )
                totalHT = row.htTotal;
            // Products no longer in the catalogue are replaced by a placeholder carrying the
            // stored id and name, with rubric -99, so the line can still be shown.
            if ( product == null )
                product = new Product(row.idProduct, row.name, row.name, row.name, -99, null, false, false, false, new ArrayList<ProductBarcode>(), 0, 0, 0, "", 0, false, false);

            // A null rubric is allowed; the Orderable below then gets 0 decimals.
            Rubric rubric = activity.rubricHelper.get(product.getRubric());
            // The name saved on the line replaces the catalogue name, so the detail shows what was
            // sold at the time.
            product.setName(row.name);
            TaxGrouping taxGrouping = activity.tvaCodeHelper.get(row.idTvaCode);
            // When the stored TVA code no longer resolves, a grouping is built from the line's
            // first tax row, using that tax for both slots.
            if (taxGrouping == null) {
                Tax tax = new Tax(row.taxes.get(0).idTva, row.taxes.get(0).nTva, row.taxes.get(0).rate);
                taxGrouping = new TaxGrouping(row.idTvaCode, "Undefined_Tax_Grouping", tax, tax, null, 100f, 0f, false);
            }
            // The excluded flag comes from the stored row (1 means excluded), not from the
            // product. Stock, type and blocked state come from the current product or the
            // placeholder.
            Orderable orderable = new Orderable(product.getId(), product.getRubric(), product.getName(), product.getShortName(), taxGrouping, Tools.round(factor != 0f ? row.basePrice / factor : 0f, 2), rubric == null ? 0 : rubric.getDecimals(), false, row.excluded == 1, product.getMinimumStock(), product.getExternalID(), product.getType(), false, product.isBlocked());
            orderable.setPrestationQuantity(product.getPrestationQuantity());
            orderable.setPrestationDisplay(product.getPrestationDisplay());
            orderable.setPoints(product.getPoints());
            orderable.setFidelityPoints(product.getFidelityPoints());

            // Keeps the stored _id, log, line number, date, quantity, discount, origin and uuid,
            // so a detail written again by insert carries the same uuid.
            final OrderDetail detail = new OrderDetail(row.id, row.codeDevice, row.idLog, row.nLine, row.date, orderable, row.quantity, row.discount, row.origin, row.uuid);
            detail.setIdDiscount(row.idDiscount);
            // Recurses with this row's _id as the line filter to load its attribute rows, and each
            // attribute in turn loads its own attributes.
            detail.setAttributes(this.get(note, row.id, factor));
            detail.setComment(row.comment);
            detail.setQuantityDecimal(row.quantityDecimal);
            detail.setTaxes(row.taxes);
            detail.setSended(row.sended);
            detail.setFree(row.free);
            // Only the value 1 sets the fidelity flag; any other stored value leaves the
            // OrderDetail's default.
            if ( row.useFidelity == 1 )
                detail.setUsedFidelityPoints(true);
            detail.setBasePrice(row.basePrice);
            detail.setIdLine(row.idLine);
            detail.setUnitHT(unitHT);
            detail.setTotalHT(totalHT);
            detail.setUnitTTC(unitTTC);
            detail.setTotalTTC(totalTTC);
            list.add(detail);
        }
        return list;
    }


    /**
     * Replaces the note's contents instead of merging them. Every existing detail row and TVA row
     * of the note is deleted before the current details are written.
     */
    public void insert(long note, NoteTicket noteTicket, boolean updateStock) {
        // Runs even when the ticket has no details, so saving an empty ticket clears the note's
        // lines.
        myDataBase.delete(TABLE, NoteDetailHelper.COLUMN_ID_NOTE + " = ?", new String[] { String.valueOf(note) });
        activity.noteDetailTVAHelper.delete(note);

        if ( noteTicket.getDetails().isEmpty() )
            return;

        // Top-level lines are numbered 1, 2, 3 in list order. Because nLine is incremented before
        // insertDetails is called, the first line's attributes are numbered from 2.
        int nLine = 1;
        for ( OrderDetail detail : noteTicket.getDetails() ) {
            ContentValues detailsCV = new ContentValues();
            // Stock moves by quantity times decimal quantity, for example 3 × 0.5 = 1.5, and only
            // when local stock is enabled and the caller asked for it.
            if ( StockUtility.isEnabledLocal(activity.myContext) && updateStock ) {
                MyApplication.getInstance().getDatabase().stockModelHelper.update(detail.getOrderable().getId(), detail.getQuantity() * detail.getQuantityDecimal());
            }

            detailsCV.put(COLUMN_ID_NOTE, note);
            detailsCV.put(COLUMN_N_DOCUMENT, noteTicket.getIdentification());

            detailsCV.put(COLUMN_N_LINE, nLine++);
            detailsCV.put(COLUMN_ID_PRODUCT, detail.getOrderable().getId());
            detailsCV.put(COLUMN_ORIGIN, detail.getOrigin());
            detailsCV.put(COLUMN_NAME, detail.getOrderable().getName());
            detailsCV.put(COLUMN_QUANTITY, detail.getQuantity());
            detailsCV.put(COLUMN_ID_TVA_CODE, detail.getOrderable().getTvaCode().getId());
            detailsCV.put(COLUMN_BASE_PRICE, detail.getOrderable().getBasePrice());
            detailsCV.put(COLUMN_DISCOUNT, detail.getDiscount());
            // A discount id without a positive discount is not stored, so the column keeps its
            // NULL default.
            if ( detail.getIDDiscount() > 0 && detail.getDiscount() > 0 )
                detailsCV.put(COLUMN_ID_DISCOUNT, detail.getIDDiscount());
            detailsCV.put(COLUMN_QUANTITY_DECIMAL, detail.getQuantityDecimal());
            detailsCV.put(COLUMN_TYPE_OPERATION, detail.getCodeOperation());
            detailsCV.put(COLUMN_ID_LOG, detail.getLog());
            detailsCV.put(COLUMN_DATE, detail.getDate());
            detailsCV.put(COLUMN_CODE_DEVICE, detail.getCodeDevice());
            detailsCV.put(COLUMN_ID_VENDOR, detail.getLog());
            // The stored code is the localized string resource for a sale, so its text depends on
            // the device language at the time of saving.
            detailsCV.put(COLUMN_CODE_OPERATION, activity.myContext.getString(R.string.sale));
            detailsCV.put(COLUMN_FREE, detail.getFree());
            detailsCV.put(COLUMN_EXCLUDED, detail.getOrderable().isExcluded() ? 1:0);
            detailsCV.put(COLUMN_COMMENT, detail.getComment());
            detailsCV.put(COLUMN_UUID, detail.getUuid());
            detailsCV.put(COLUMN_SENDED, detail.getSended());
            detailsCV.put(COLUMN_POINTS, detail.getTotalPoints());

            // Fidelity use is recorded only when the ticket has a client; without one the column
            // is 0 even if the detail's flag is set.
            detailsCV.put(COLUMN_USE_FIDELITY, noteTicket.getClient() != null && detail.getUsedFidelityPoints() ? 1:0);

            detailsCV.put(COLUMN_HT_UNIT_PRICE, detail.getUnitHT());
            detailsCV.put(COLUMN_TTC_UNIT_PRICE, detail.getUnitTTC());
            detailsCV.put(COLUMN_HT_TOTAL_PRICE, detail.getTotalHT());
            detailsCV.put(COLUMN_TTC_TOTAL_PRICE, detail.getTotalTTC());

            // SQLiteDatabase.insert returns -1 on failure. The check below then skips the tax rows
            // and attributes, because they would have no parent id.
            long newIdNoteDetail = myDataBase.insert(NoteDetailHelper.TABLE, null, detailsCV);
            if ( newIdNoteDetail > 0 ) {
                for ( DetailTVACursor detailTVA : detail.getTaxes() )
                    MyApplication.getInstance().getDatabase().noteDetailTVAHelper.insert(note, newIdNoteDetail, noteTicket.getNLog(), detailTVA.nTva, detailTVA.repartition, detailTVA.rate, detailTVA.htUnit, detailTVA.ttcUnit, detailTVA.htTotal, detailTVA.ttcTotal, detailTVA.discountTotal, detailTVA.idTva);
                // Passes this row's ContentValues on, so attribute rows inherit every column the
                // child loop does not overwrite, such as note id, document number, date, log,
                // origin and discount.
                insertDetails(note, noteTicket, newIdNoteDetail, nLine, detailsCV, detail.getAttributes(), updateStock);
            }
        }

    }

    /**
     * Sums only the negative quantities recorded under the uuid, so the result is zero or
     * negative. For example, rows of -1 and -2 give -3.
     */
    public int getExchanged(String uuid) {
        int value = 0;
        Cursor cursor = this.myDataBase.rawQuery(" select sum("+ NoteDetailHelper.COLUMN_QUANTITY +") " +
                " from "+NoteDetailHelper.TABLE +" where "+ NoteDetailHelper.COLUMN_UUID +" = ? AND "+ NoteDetailHelper.COLUMN_QUANTITY +" < 0 ", new String[] { uuid });
        if (cursor.moveToFirst())
            value = cursor.getInt(0);
        cursor.close();
        return value;
    }

    // Inserts attribute lines recursively, reusing the parent's values for unset columns
    private void insertDetails(long note, NoteTicket noteTicket, long idLine, int nLine, ContentValues detailsCV, ArrayList<OrderDetail> orderDetails, boolean updateStock) {
        // detailsCV is shared down the recursion, so a sibling written after a nested attribute
        // starts from that attribute's values, apart from the columns set below.
        for ( OrderDetail detail : orderDetails ) {
            // Items whose orderable id is -5 are skipped with no stock change and no row when
            // hasSameParticipation reports a match in the same list.
            if (detail.getOrderable().getId() == -5 && detail.hasSameParticipation(orderDetails, detail.getUuid())) {
                Debug.d(TAG, "hasSameParticipation");
                continue;
            }
            if ( StockUtility.isEnabledLocal(activity.myContext) && updateStock ) {
                MyApplication.getInstance().getDatabase().stockModelHelper.update(detail.getOrderable().getId(), detail.getQuantity() * detail.getQuantityDecimal());
            }
            // Links the row to its parent's _id; this ID_LINE is what getCursor and get use to
            // find children.
            detailsCV.put(NoteDetailHelper.COLUMN_ID_LINE, idLine);
            detailsCV.put(NoteDetailHelper.COLUMN_N_LINE, nLine++);
            detailsCV.put(NoteDetailHelper.COLUMN_ID_PRODUCT, detail.getOrderable().getId());
            detailsCV.put(NoteDetailHelper.COLUMN_NAME, detail.getOrderable().getName());
            detailsCV.put(NoteDetailHelper.COLUMN_QUANTITY, detail.getQuantity());
            // Attribute rows always store a decimal quantity of 1, while their stock update above
            // still uses the detail's own decimal quantity.
            detailsCV.put(NoteDetailHelper.COLUMN_QUANTITY_DECIMAL, 1);
            // Only attribute rows set ID_CATEGORY; top-level rows leave it unset.
            detailsCV.put(NoteDetailHelper.COLUMN_ID_CATEGORY, detail.getOrderable().getCategory());
            detailsCV.put(NoteDetailHelper.COLUMN_BASE_PRICE, detail.getOrderable().getBasePrice());
            detailsCV.put(NoteDetailHelper.COLUMN_ID_TVA_CODE, detail.getOrderable().getTvaCode().getId());
            detailsCV.put(NoteDetailHelper.COLUMN_COMMENT, detail.getComment());

            detailsCV.put(NoteDetailHelper.COLUMN_HT_UNIT_PRICE, detail.getUnitHT());
            detailsCV.put(NoteDetailHelper.COLUMN_TTC_UNIT_PRICE, detail.getUnitTTC());
            detailsCV.put(NoteDetailHelper.COLUMN_HT_TOTAL_PRICE, detail.getTotalHT());
            detailsCV.put(NoteDetailHelper.COLUMN_TTC_TOTAL_PRICE, detail.getTotalTTC());

            // Overwrites the inherited uuid so each attribute keeps its own, which getExchanged
            // matches on.
            detailsCV.put(COLUMN_UUID, detail.getUuid());
            // A failed insert returns -1, in which case the attribute's tax rows and its own
            // attributes are not written.
            long newIdNoteDetail = myDataBase.insert(NoteDetailHelper.TABLE, null, detailsCV);
            if ( newIdNoteDetail > 0 ) {
                for ( DetailTVACursor detailTVA : detail.getTaxes() )
                    MyApplication.getInstance().getDatabase().noteDetailTVAHelper.insert(note, newIdNoteDetail, noteTicket.getNLog(), detailTVA.nTva, detailTVA.repartition, detailTVA.rate, detailTVA.htUnit, detailTVA.ttcUnit, detailTVA.htTotal, detailTVA.ttcTotal, detailTVA.discountTotal, detailTVA.idTva);
                insertDetails(note, noteTicket, newIdNoteDetail, nLine, detailsCV, detail.getAttributes(), updateStock);
            }
        }
    }

    /**
     * Deletes every detail row of every note. The TVA rows kept by noteDetailTVAHelper are not
     * touched here.
     */
    public void reset() {
        myDataBase.delete(NoteDetailHelper.TABLE, null, null);
    }

    /**
     * Groups one service date's lines by rubric number. Lines whose product is missing from
     * products drop out of the inner join, while lines whose rubric is missing are grouped under a
     * NULL rubric.
     */
    public List<RubricTotalAndPrice> getTotalPerRubric(String serviceDate){

        List<RubricTotalAndPrice> result = new ArrayList<>();

        String[] arg = {serviceDate};
        // The quantity total is the sum of quantity × decimal quantity, rounded to 3 places. The
        // TTC total adds, for each line, the sum of its tax rows' TOTAL_TTC, rounded to 2 places.
        Cursor cursor = this.myDataBase.rawQuery("select rubrics.N_RUBRIC, ROUND(sum("+NoteDetailHelper.TABLE+"."+NoteDetailHelper.COLUMN_QUANTITY+" * "+NoteDetailHelper.TABLE+"."+NoteDetailHelper.COLUMN_QUANTITY_DECIMAL+"), 3) as total " +
                ", ROUND(SUM(( select sum(nf525_note_detail_tvas.TOTAL_TTC) from nf525_note_detail_tvas where nf525_note_detail_tvas.ID_LINE = "+NoteDetailHelper.TABLE+"._id " +
                " )), 2) as total_ttc " +
                "from "+NoteDetailHelper.TABLE+", products , notes left join rubrics on rubrics.ID = products.ID_RUBRIC " +
                "where notes.SERVICE_DATE = ? " +
                "and "+NoteDetailHelper.TABLE+"."+NoteDetailHelper.COLUMN_ID_NOTE +" = notes._id " +
                "and products.ID = "+NoteDetailHelper.TABLE+"."+NoteDetailHelper.COLUMN_ID_PRODUCT+" " +
                "group by rubrics.N_RUBRIC", arg);

        if (cursor.moveToFirst())
            do {
                // The quantity total is read with getInt, so a fractional total such as 2.5 is not
                // kept as a fraction.
                RubricTotalAndPrice item = new RubricTotalAndPrice(cursor.getString(0), cursor.getInt(1), cursor.getDouble(2));
                result.add(item);
            } while (cursor.moveToNext());

        cursor.close();

        return result;
    }

    /**
     * Totals TTC per log for one service date. Only lines that have at least one tax row count,
     * and a log id with no match in logs gives null names.
     */
    public List<TotalPerSellers> getTotalPerSellers(String serviceDate){
        List<TotalPerSellers> result = new ArrayList<>();

        String[] arg = {serviceDate};
        // Each line contributes the TOTAL_TTC of all its tax rows through the join, and the sum
        // per log is rounded to 2 places.
        Cursor cursor = this.myDataBase.rawQuery(" select logs.FIRSTNAME, logs.LASTNAME, round(sum(nf525_note_detail_tvas.TOTAL_TTC),2) as total_day from "+NoteDetailHelper.TABLE+",notes, nf525_note_detail_tvas left join logs on "+NoteDetailHelper.TABLE+".ID_LOG = logs.ID where notes.SERVICE_DATE = ? and notes._id = "+NoteDetailHelper.TABLE+".ID_NOTE and nf525_note_detail_tvas.ID_LINE = "+NoteDetailHelper.TABLE+"._id group by logs.ID", arg);

        if (cursor.moveToFirst())
            do {
                TotalPerSellers totalPerSellers = new TotalPerSellers(cursor.getString(0), cursor.getString(1), cursor.getDouble(2));
                result.add(totalPerSellers);
            } while (cursor.moveToNext());

        cursor.close();

        return result;
    }

    /**
     * An inner class rather than a static one, because it needs the enclosing helper's context to
     * format values and read resources.
     */
    public class RubricTotalAndPrice {

        private String name;
        private int totalRubric;
        private double totalPrice;

        private RubricTotalAndPrice(String name, int totalRubric, double price){
            this.name = name;
            this.totalRubric = totalRubric;
            this.totalPrice = price;
        }

        /**
         * The double total is narrowed to float and then formatted by Tools.roundDecimals with the
         * app context.
         */
        public String getTotalPrice() {
            return Tools.roundDecimals(activity.myContext, (float) totalPrice);
        }

        /**
         * Produces a label such as "3 Drinks : ", where the number is the quantity total. A null
         * or empty rubric name is replaced by the default rubric string from resources.
         */
        @Override
        public String toString() {

            String result;
            if (name == null || name.isEmpty())
                result =  totalRubric + " " + activity.myContext.getResources().getString(R.string.default_rubric_value) + " : ";
            else
                result =  totalRubric + " " + name + " : ";
            return result;

        }
    }

    /**
     * An inner class for the same reason as RubricTotalAndPrice: getTotal needs the helper's
     * context.
     */
    public class TotalPerSellers {
        private final String firstname;
        private final String lastname;
        private final double total;


        private TotalPerSellers (String firstname, String lastname, double total) {
            this.firstname = firstname;
            this.lastname = lastname;
            this.total = total;
        }

        /**
         * Narrows the double total to float before Tools.roundDecimals formats it.
         */
        public String getTotal() {
            return Tools.roundDecimals(activity.myContext, (float) total);
        }

        /**
         * A seller missing from logs is shown as "null null : ", because both names come back null
         * from the left join.
         */
        @Override
        public String toString() {
            return firstname + " " + lastname + " : ";
        }
    }
}
