/*
 * Keeps open sales notes in three SQLite tables. MAIN_TABLE holds one row per note. DETAILS_TABLE
 * holds one row per order line or attribute, and an attribute points at its parent line through
 * ID_LINE. INFOS_TABLE holds one row per information value. Saving goes through insert, which
 * wraps insertDB in a transaction and rewrites the note's information, detail, payer, payment,
 * stock-history and booking rows; reading goes through queries over COLUMNS whose cursor generate
 * turns into NoteTicket objects, using the sibling helpers reachable from the shared
 * _MainDatabaseHelper. A note counts as open while ID_TICKET and DELETED are both NULL:
 * setTicketID closes it, remove soft-deletes it, and reset later purges such rows together with
 * their dependent rows.
 */
package com.evvador.database.shared_notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.R;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.InfoNote;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Price;
import com.evvador.datas.Product;
import com.evvador.datas.ProductBarcode;
import com.evvador.datas.Rubric;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.SaleMethodInfoNote;
import com.evvador.datas.Service;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.payment.Payer;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.dialogs.InfoNoteDialog;
import com.evvador.http._KitchenDisplaySync;
import com.evvador.http._NoteSync;
import com.evvador.multipos.DeviceMultipos;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.multipos.MyWebSocketRequest;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.AnalyticsManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.PaymentArrayList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Instances use the SQLiteDatabase of the _MainDatabaseHelper that creates them. Only generate,
 * both get overloads and getListIdNoteWaitingPerVendor are synchronized on the instance; the other
 * methods read and write without a lock.
 */
public class SharedNoteHelper {

    public static final String TAG = "SharedNoteHelper";

    /**
     * The three tables are linked by the note's _id: rows of DETAILS_TABLE and INFOS_TABLE store
     * it in their ID_NOTE column, and insertInformations, insertDetails and reset all rely on that
     * link.
     */
    public static final String MAIN_TABLE = "waiting_notes_v5";
    public static final String DETAILS_TABLE = "waiting_notes_details_v5";
    public static final String INFOS_TABLE = "waiting_notes_infos_v5";

    private static final String COLUMN_N_VENDOR = "N_VENDOR";
    public static final String COLUMN_ID_TICKET = "ID_TICKET";
    private static final String COLUMN_DETAIL_N_DOCUMENT = "N_DOCUMENT";
    private static final String COLUMN_DETAIL_PROFIT_CENTER = "PROFIT_CENTER";
    private static final String COLUMN_DETAIL_TYPE_OPERATION = "TYPE_OPERATION";
    private static final String COLUMN_DETAIL_NAME = "NAME";
    private static final String COLUMN_DETAIL_TOTAL_TTC = "TOTAL_TTC";
    private static final String COLUMN_DETAIL_TOTAL_HT = "TOTAL_HT";
    private static final String COLUMN_DETAIL_BASE_PRICE = "BASE_PRICE";
    private static final String COLUMN_DETAIL_COMMENT = "COMMENT";
    private static final String COLUMN_DETAIL_BARCODE = "BARCODE";
    private static final String COLUMN_DETAIL_QUANTITY = "QUANTITY";
    private static final String COLUMN_DETAIL_QUANTITY_DECIMAL = "QUANTITY_DECIMAL";
    private static final String COLUMN_DETAIL_CODE_OPERATION = "CODE_OPERATION";
    private static final String COLUMN_DETAIL_ID_LOG = "ID_LOG";
    private static final String COLUMN_DETAIL_ID_TVA_CODE = "ID_TVA_CODE";
    private static final String COLUMN_DETAIL_ID_VENDOR = "ID_VENDOR";
    public static final String COLUMN_R_NOTE = "R_NOTE";
    private static final String COLUMN_DETAIL_DATE = "DATE";
    private static final String COLUMN_DETAIL_DISCOUNT = "DISCOUNT";

    /**
     * On a detail row, SENDED is written as 1 by setDetailSended and as 2 by setDetailClaimed, and
     * getCurrentLevelSended searches for rows holding 2; on a note row, setSended stores any level
     * the caller passes.
     */
    private static final String COLUMN_DETAIL_SENDED = "SENDED";
    private static final String COLUMN_DETAIL_ID = "_id";
    private static final String COLUMN_DETAIL_N_LINE = "N_LINE";
    private static final String COLUMN_DETAIL_ID_CATEGORY = "ID_CATEGORY";
    private static final String COLUMN_DETAIL_FREE = "FREE";
    private static final String COLUMN_DETAIL_EXCLUDED = "EXCLUDED";

    private static final String COLUMN_DETAIL_UUID = "UUID";
    private static final String COLUMN_DETAIL_ID_LINE = "ID_LINE";
    private static final String COLUMN_DETAIL_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_DETAIL_ID_PRODUCT = "ID_PRODUCT";
    private static final String COLUMN_DETAIL_CODE_DEVICE = "CODE_DEVICE";
    private static final String COLUMN_DETAIL_ORIGIN = "ORIGIN";
    private static final String COLUMN_DETAIL_ID_KITCHEN_LEVEL = "ID_KITCHEN_LEVEL";
    private static final String COLUMN_DETAIL_DISCOUNT_ID = "ID_DISCOUNT";

    private static final String COLUMN_DETAIL_RESUME = "DETAIL_RESUME";
    private static final String COLUMN_N_LOG = "N_LOG";
    private static final String COLUMN_ID_LOG = "ID_LOG";
    private static final String COLUMN_ID_VENDOR = "ID_VENDOR";
    /**
     * Shares the column name TOTAL_TTC with COLUMN_DETAIL_TOTAL_TTC; this constant is used on
     * MAIN_TABLE rows, for sorting in get and for the sums in currentEndOfDay.
     */
    private static final String COLUMN_TOTAL = "TOTAL_TTC";
    private static final String COLUMN_CODE_DEVICE = "CODE_DEVICE";
    private static final String COLUMN_SOCIETY = "SOCIETY";
    private static final String COLUMN_ADDRESS = "ADDRESS";
    private static final String COLUMN_CITY = "CITY";
    private static final String COLUMN_COUNTRY = "COUNTRY";
    private static final String COLUMN_POSTAL_CODE = "POSTAL_CODE";
    private static final String COLUMN_ID_BOOKING = "ID_BOOKING";
    private static final String COLUMN_ID_CLOUD_CLIENT = "ID_CLOUD_CLIENT";

    private static final String COLUMN_TYPE_DOCUMENT = "TYPE_DOCUMENT";
    private static final String COLUMN_TYPE_OPERATION = "TYPE_OPERATION";
    private static final String COLUMN_N_PEOPLE = "N_PEOPLE";
    private static final String COLUMN_INFO_VALUE = "VALUE";
    private static final String COLUMN_INFO_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_INFO_ID_INFO_NOTE = "ID_INFO_NOTE";
    private static final String COLUMN_SERVICE_DATE = "SERVICE_DATE";

    private static final String COLUMN_N_SERVICE_NOTE = "N_SERVICE_NOTE";

    private static final String COLUMN_JSON = "JSON";
    private static final String COLUMN_ID_ORDER = "ID_ORDER";
    private static final String COLUMN_ID_SERVICE = "ID_SERVICE";
    private static final String COLUMN_ID_SALE_METHOD = "ID_SALE_METHOD";
    private static final String COLUMN_N_LINES = "N_LINES";
    private static final String COLUMN_SOFTWARE_VERSION = "SOFTWARE_VERSION";
    private static final String COLUMN_DATE = "DATE";
    private static final String COLUMN_N_NOTE = "N_NOTE";
    private static final String COLUMN_NB_PRINT_N = "NB_PRINT_N";
    private static final String COLUMN_TOTAL_PAYMENTS = "TOTAL_PAYMENTS";
    private static final String COLUMN_COMMENT = "COMMENT";
    private static final String COLUMN_LEVEL = "LEVEL";
    private static final String COLUMN_SENDED = "SENDED";
    private static final String COLUMN_DELETED = "DELETED";
    private static final String COLUMN_DISCOUNT = "DISCOUNT";
    private static final String COLUMN_N_TABLE = "N_TABLE";
    private static final String COLUMN_N_PARTS = "N_PARTS";
    /**
     * USE_FIDELITY_POINTS and POINTS are columns of DETAILS_TABLE (initialize adds them there) and
     * are part of COLUMN_DETAILS even though their names lack the DETAIL prefix.
     */
    private static final String COLUMN_USE_FIDELITY = "USE_FIDELITY_POINTS";
    private static final String COLUMN_POINTS = "POINTS";
    private static final String COLUMN_REFERENCE = "REFERENCE";

    /**
     * getContentValues writes 1 here on every insert and update.
     */
    private static final String COLUMN_POINT_VALUE = "POINT_VALUE";

    /**
     * generate reads this projection by fixed index (for example 30 is ID_TICKET, 33 N_PARTS, 36
     * JSON, 37 REFERENCE). The four CITY entries fill positions 20 to 23 so that TYPE_DOCUMENT
     * sits at 24. Adding, removing or reordering any entry shifts every later index and must be
     * mirrored in generate.
     */
    private static final String[] COLUMNS = {"_id", COLUMN_ID_SALE_METHOD, COLUMN_DATE, COLUMN_LEVEL, COLUMN_COMMENT, COLUMN_ID_SERVICE, COLUMN_ID_CLOUD_CLIENT,
            COLUMN_ID_LOG, COLUMN_DISCOUNT, COLUMN_TOTAL, COLUMN_DETAIL_RESUME, COLUMN_N_NOTE,
            COLUMN_R_NOTE, COLUMN_SOFTWARE_VERSION, COLUMN_CODE_DEVICE, COLUMN_TYPE_OPERATION, COLUMN_NB_PRINT_N, COLUMN_SOCIETY, COLUMN_ADDRESS, COLUMN_POSTAL_CODE, COLUMN_CITY, COLUMN_CITY, COLUMN_CITY, COLUMN_CITY,
            COLUMN_TYPE_DOCUMENT, COLUMN_POINT_VALUE, COLUMN_COUNTRY, COLUMN_N_PEOPLE, COLUMN_SERVICE_DATE, COLUMN_ID_ORDER, COLUMN_ID_TICKET, COLUMN_SENDED, COLUMN_N_TABLE, COLUMN_N_PARTS, COLUMN_N_SERVICE_NOTE, COLUMN_TOTAL_PAYMENTS, COLUMN_JSON, COLUMN_REFERENCE};

    /**
     * getCursor maps this projection by index from 0 (_id) to 30 (ID_DISCOUNT), so both lists must
     * change together. TOTAL_TTC and TOTAL_HT are not listed, so stored line totals are never read
     * back; getDetails recomputes them instead.
     */
    String[] COLUMN_DETAILS = {COLUMN_DETAIL_ID, COLUMN_DETAIL_ID_NOTE, COLUMN_DETAIL_ID_LINE, COLUMN_DETAIL_ID_CATEGORY, COLUMN_DETAIL_ID_PRODUCT, COLUMN_DETAIL_ID_LOG, COLUMN_DETAIL_ID_VENDOR,
            COLUMN_DETAIL_ID_TVA_CODE, COLUMN_DETAIL_QUANTITY, COLUMN_DETAIL_CODE_DEVICE, COLUMN_DETAIL_FREE, COLUMN_DETAIL_N_LINE, COLUMN_DETAIL_EXCLUDED, COLUMN_DETAIL_QUANTITY_DECIMAL, COLUMN_DETAIL_BASE_PRICE,
            COLUMN_DETAIL_NAME, COLUMN_DETAIL_ORIGIN, COLUMN_DETAIL_COMMENT, COLUMN_DETAIL_CODE_OPERATION, COLUMN_DETAIL_TYPE_OPERATION, COLUMN_DETAIL_PROFIT_CENTER, COLUMN_DETAIL_N_DOCUMENT, COLUMN_DETAIL_DATE,
            COLUMN_DETAIL_SENDED, COLUMN_DETAIL_DISCOUNT, COLUMN_DETAIL_UUID, COLUMN_DETAIL_ID_KITCHEN_LEVEL, COLUMN_POINTS, COLUMN_USE_FIDELITY, COLUMN_DETAIL_BARCODE, COLUMN_DETAIL_DISCOUNT_ID};

    private final SQLiteDatabase myDataBase;
    /**
     * Gives access to the sibling helpers (products, rubrics, sale methods, logs, services,
     * payers, payments, stock history) and to myContext, which is used for string resources and
     * preferences.
     */
    private final _MainDatabaseHelper activity;

    /**
     * initialize runs on every construction, so the CREATE and ALTER attempts and the one-month
     * prune of MAIN_TABLE are repeated each time a helper is built.
     */
    public SharedNoteHelper(_MainDatabaseHelper base) {

        this.myDataBase = base.myDataBase;
        this.activity = base;

        try {
            initialize();
        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }


    }


    /**
     * Returns the newest not-deleted note linked to the order (highest _id first), or 0 when no
     * row matches. Ticketed notes are not filtered out here.
     */
    public long getIdFromOrder(long orderId) {
        long result = 0;
        String where = COLUMN_DELETED + " IS NULL AND " + COLUMN_ID_ORDER + " = " + orderId;
        Cursor cursor = myDataBase.query(MAIN_TABLE, new String[]{"_id"}, where, null, null, null, " _id desc ");
        if (cursor.moveToFirst())
            result = cursor.getLong(0);
        cursor.close();
        return result;
    }

    /**
     * Builds or upgrades the schema in order: the main table and its added columns, then the infos
     * table, then the details table and its added columns, and finally a prune of old notes. Each
     * step catches its own SQLException, so one failing statement does not stop the rest.
     */
    private void initialize() throws SQLException {

        try {

            // There is no IF NOT EXISTS, so this throws once the table exists; the catch only
            // logs, the existing table is kept, and columns missing from older tables come from
            // the addColumn calls below.
            String query = " CREATE TABLE waiting_notes_v5 ( _id INTEGER PRIMARY KEY AUTOINCREMENT, ID_CLIENT INTEGER, LEVEL INTEGER, COMMENT TEXT, DATE TEXT, ID_SERVICE INTEGER, ID_SALE_METHOD INTEGER, POINT_VALUE REAL, NB_PRINT_N INTEGER, " +
                    " ID_TICKET INTEGER, TYPE_OPERATION TEXT, TYPE_DOCUMENT TEXT, N_LINES INTEGER, N_PEOPLE INTEGER, CODE_DEVICE INTEGER, SOCIETY TEXT, ADDRESS TEXT, POSTAL_CODE TEXT, " +
                    " CITY TEXT, COUNTRY TEXT, SERVICE_DATE TEXT, ID_VENDOR INTEGER, N_LOG TEXT, N_VENDOR TEXT, SOFTWARE_VERSION TEXT, N_NOTE INTEGER, " +
                    " R_NOTE TEXT, DETAIL_RESUME TEXT, N_TABLE INTEGER, TOTAL_TTC REAL, ID_ORDER INTEGER, DISCOUNT REAL, ID_LOG INTEGER, DELETED INTEGER ) ";

            myDataBase.execSQL(query);
        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }
        // optional upgrade script

        // Each ALTER throws once its column exists, so each has its own try and an existing
        // column does not skip the others.
        addColumn("waiting_notes_v5", "REFERENCE TEXT");
        addColumn("waiting_notes_v5", "JSON TEXT");
        addColumn("waiting_notes_v5", "TOTAL_PAYMENTS REAL DEFAULT 0");

        addColumn("waiting_notes_v5", "N_SERVICE_NOTE INTEGER DEFAULT 0");
        addColumn("waiting_notes_v5", "N_PARTS INTEGER");

        addColumn("waiting_notes_v5", "ID_BOOKING INTEGER");

        try {
            // This ALTER and the backfill below share one try, so the backfill runs only in the
            // pass where the column is first added; on later runs the ALTER throws and the UPDATE
            // is skipped.
            myDataBase.execSQL("ALTER TABLE waiting_notes_v5 ADD COLUMN ID_CLOUD_CLIENT INTEGER");
            Debug.d("_MainDatabaseHelper", "UPDATE TABLE ID_CLIENT");
            // Copies each note's cloud client id from the clients table, matching clients._id
            // against the note's local ID_CLIENT; a note with no matching client gets NULL.
            myDataBase.execSQL(" UPDATE waiting_notes_v5 SET ID_CLOUD_CLIENT = (SELECT c.ID from clients c WHERE c._id = ID_CLIENT)");
        } catch (SQLException s) {
            Debug.e("_MainDatabaseHelper", "SQLException", s);
        }

        addColumn("waiting_notes_v5", "SENDED INTEGER");

        try {

            String query = " CREATE TABLE waiting_notes_infos_v5 " + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, ID_NOTE INTEGER, " + "ID_INFO_NOTE INTEGER, VALUE TEXT) ";
            // activity.myDataBase is the same object that the constructor stored in myDataBase, so
            // this statement runs on the same connection as the others.
            activity.myDataBase.execSQL(query);
        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }
        try {

            // Order lines and their attributes share this table; an attribute row differs from a
            // line only by having ID_LINE set to its parent row's _id.
            String query2 = " CREATE TABLE waiting_notes_details_v5 ( " +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT, COMMENT TEXT," +
                    " ID_LINE INTEGER, ID_NOTE INTEGER, NAME TEXT, ID_PRODUCT INTEGER, QUANTITY INTEGER," +
                    " FREE INTEGER, BASE_PRICE REAL, ID_TVA_CODE INTEGER, EXCLUDED INTEGER, " +
                    " DATE TEXT, ID_CATEGORY INTEGER, ID_LOG INTEGER, ID_VENDOR INTEGER, PROFIT_CENTER TEXT, N_DOCUMENT TEXT, N_LINE INTEGER, CODE_DEVICE INTEGER, SENDED INTEGER, DISCOUNT REAL, UUID TEXT, TYPE_OPERATION TEXT, CODE_OPERATION TEXT, ORIGIN TEXT, QUANTITY_DECIMAL REAL )";
            myDataBase.execSQL(query2);

        } catch (SQLException e) {
            Debug.e(TAG, "SQLException", e);
        }

        // optional upgrade script
        // As above, each ALTER has its own try.
        addColumn(DETAILS_TABLE, "TOTAL_HT INTEGER DEFAULT NULL");
        addColumn(DETAILS_TABLE, "ID_DISCOUNT INTEGER");
        addColumn(DETAILS_TABLE, "BARCODE TEXT");
        addColumn(DETAILS_TABLE, "TOTAL_TTC REAL");

        addColumn(DETAILS_TABLE, "USE_FIDELITY_POINTS INTEGER");
        addColumn(DETAILS_TABLE, "POINTS REAL");
        addColumn(DETAILS_TABLE, "ID_KITCHEN_LEVEL INTEGER");

        try {

            // DATE is compared as text with SQLite's date('now','-1 month'), which has the form
            // YYYY-MM-DD. Only MAIN_TABLE rows are removed here; their detail and info rows stay
            // until reset deletes rows whose note no longer exists.
            myDataBase.delete(MAIN_TABLE, " DATE <= date('now','-1 month') ", null);

        } catch (SQLException e) {
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

    /**
     * Runs one ALTER TABLE ... ADD COLUMN. The SQLException raised when the column already exists
     * is logged and swallowed, which makes each call safe to repeat on every start.
     */
    private void addColumn(String table, String column) {
        try {
            myDataBase.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
        } catch (SQLException s) {
            Debug.e("_MainDatabaseHelper", "SQLException", s);
        }
    }


    /**
     * Plain holder for one DETAILS_TABLE row, filled by getCursor in the order of COLUMN_DETAILS.
     * Id fields read from NULL columns come back as 0, because Cursor.getLong returns 0 for SQL
     * NULL.
     */
    public static class NoteDetailRow {
        public long id;
        public long idNote;
        public long idLine;
        public long idProduct;
        public long idCategory;
        public long idLog;
        public long idVendor;
        public long idTvaCode;
        public long idKitchenLevel;
        public int quantity;
        public int codeDevice;
        public int free;
        public int nLine;
        public int excluded;
        public float quantityDecimal;
        public float basePrice;
        public float discount;
        public float points;
        public int useFidelity;
        public String name;
        public String origin;
        public long idDiscount;
        public String comment;
        public String codeOperation;
        public String typeOperation;
        public String profitCenter;
        public String nDocument;
        public String date;
        public String uuid;
        public String barcode;
        public int sended;
    }

    /**
     * Loads raw detail rows for one note, filtered by line according to idLine, and returns an
     * empty list when nothing matches.
     */
    private ArrayList<NoteDetailRow> getCursor(long idNote, long idLine) {
        ArrayList<NoteDetailRow> c = new ArrayList<>();
        String where = COLUMN_DETAIL_ID_NOTE + " = " + idNote;
        if (idLine > 0)
            where += " AND " + COLUMN_DETAIL_ID_LINE + " = " + idLine;
        else if (idLine != -99)
            where += " AND " + COLUMN_DETAIL_ID_LINE + " IS NULL ";

        Cursor cursor = myDataBase.query(DETAILS_TABLE, COLUMN_DETAILS, where, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                NoteDetailRow obj = new NoteDetailRow();
                obj.id = cursor.getLong(0);
                obj.idNote = cursor.getLong(1);
                obj.idLine = cursor.getLong(2);
                obj.idCategory = cursor.getLong(3);
                obj.idProduct = cursor.getLong(4);
                obj.idLog = cursor.getLong(5);
                obj.idVendor = cursor.getLong(6);
                obj.idTvaCode = cursor.getLong(7);
                obj.quantity = cursor.getInt(8);
                obj.codeDevice = cursor.getInt(9);
                obj.free = cursor.getInt(10);
                obj.nLine = cursor.getInt(11);
                obj.excluded = cursor.getInt(12);
                obj.quantityDecimal = cursor.getFloat(13);
                obj.basePrice = cursor.getFloat(14);
                obj.name = cursor.getString(15);
                obj.origin = cursor.getString(16);
                obj.comment = cursor.getString(17);
                obj.codeOperation = cursor.getString(18);
                obj.typeOperation = cursor.getString(19);
                obj.profitCenter = cursor.getString(20);
                obj.nDocument = cursor.getString(21);
                obj.date = cursor.getString(22);
                obj.sended = cursor.getInt(23);
                obj.discount = cursor.getFloat(24);
                obj.uuid = cursor.getString(25);
                obj.idKitchenLevel = cursor.getLong(26);
                obj.points = cursor.getFloat(27);
                obj.useFidelity = cursor.getInt(28);
                obj.barcode = cursor.getString(29);
                obj.idDiscount = cursor.getLong(30);
                c.add(obj);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return c;
    }


    /**
     * Rebuilds OrderDetail objects for the lines selected by idLine and then recurses through
     * getDetails(idNote, line id) to attach each line's attributes, which in turn get their own.
     * The recursion stops at rows that have no children.
     */
    public ArrayList<OrderDetail> getDetails(long idNote, long idLine) {
        // The fidelity option is read once per call and decides below whether product points are
        // copied onto each orderable.
        boolean isFidelityEnable = MerchantAccount.Companion.getInstance().hasOption("FIDELITY_GESTION");

        Debug.d(TAG, "getDetails() is called");
        ArrayList<NoteDetailRow> cursor = getCursor(idNote, idLine);
        ArrayList<OrderDetail> details = new ArrayList<>();

        for (NoteDetailRow item : cursor) {
            Product product = activity.productHelper.get(item.idProduct, false);

            if (product == null)
                product = new Product(item.idProduct, item.name, item.name, item.name, -99L, new ArrayList<Price>(), false, false, false, new ArrayList<ProductBarcode>(), 0, 1, 0, "", 0, false, false);

            Rubric rubric = activity.rubricHelper.get(product.getRubric());


            // The name saved on the line always replaces the catalogue name, so a renamed product
            // keeps the name it had when ordered.
            product.setName(item.name);

            TaxGrouping vatGroup = activity.tvaCodeHelper.get(item.idTvaCode);
            if (vatGroup == null) {
                Debug.e(TAG, "vatGroup == null");
            }

            // Quantity decimals come from the product's rubric and default to 0 when the rubric is
            // not found.
            int decimales = (rubric != null) ? rubric.getDecimals() :  0;

            // The stored BASE_PRICE, rounded to 2 decimals, becomes the unit price instead of the
            // current catalogue price, and the EXCLUDED flag comes from the row (1 means
            // excluded).
            Orderable orderable = new Orderable(product.getId(), product.getRubric(), product.getName(), product.getShortName(), vatGroup, Tools.round(item.basePrice, 2), decimales, false, item.excluded == 1, product.getMinimumStock(), product.getExternalID(), product.getType(), false, product.isBlocked());
            orderable.setKitchenSuffix(product.getKitchenSuffix());

            orderable.setPrestationQuantity(product.getPrestationQuantity());
            orderable.setPrestationDisplay(product.getPrestationDisplay());

            if (isFidelityEnable) {
                orderable.setFidelityPoints(product.getFidelityPoints());
                orderable.setPoints(product.getPoints());
            }
            orderable.setKitchenLevel(activity.kitchenLevelHelper.get(item.idKitchenLevel));
            // A barcode is looked up again only when one was stored; insertDetails writes "" when
            // the line had none, so such lines skip the lookup.
            if (item.barcode != null && !item.barcode.isEmpty()) {
                orderable.setProductBarcode(MyApplication.getInstance().getDatabase().barCodeHelper.getProduct(item.barcode));
            }
            orderable.setCategory(item.idCategory);
            OrderDetail temp = new OrderDetail(item.id, item.codeDevice, item.idLog, item.nLine, item.date, orderable, item.quantity, item.discount, item.origin, item.uuid);
            // item.id is this row's _id, and attribute rows store it in ID_LINE, so this call
            // loads exactly the children of the current line.
            temp.setAttributes(getDetails(idNote, item.id)); // get attributes
            temp.setComment(item.comment);
            temp.setQuantityDecimal(item.quantityDecimal);
            temp.setSended(item.sended);
            temp.setFree(item.free);

            if (item.useFidelity == 1) {
                temp.setUsedFidelityPoints(true);
            }

            // Reapplies the stored discount together with its discount group id from ID_DISCOUNT.
            temp.setAutomaticDiscount(item.discount, item.idDiscount);

            temp.setBasePrice(item.basePrice);
            temp.setIdLine(item.idLine);
            // Totals are derived again from the loaded price, quantity and discount, because
            // TOTAL_TTC is not part of COLUMN_DETAILS. The unit value is computed after the total
            // is set.
            temp.setTotalTTC(temp.getDynamicTotalTTC(false));
            temp.setUnitTTC(temp.getDynamicUnitTTC());
            details.add(temp);
        }
        return details;
    }


    /**
     * Replaces the note's information rows: all existing rows for idNote are deleted first, then
     * one row is inserted per value. An empty list therefore clears the note's information.
     */
    private void insertInformations(long idNote, List<InfoNote> list) {

        Debug.d(TAG, "insertInformations id = " + idNote);
        Debug.d(TAG, "insertInformations c = " + list.size());


        myDataBase.delete(INFOS_TABLE, COLUMN_INFO_ID_NOTE + " = " + idNote, null);

        for (InfoNote item : list) {
            // An InfoNote with the values "4" and "7" gives two rows that share ID_INFO_NOTE;
            // getInformations groups them back into one object.
            for (String val : item.getValues()) {
                ContentValues initialValues = new ContentValues();

                initialValues.put(COLUMN_INFO_ID_NOTE, idNote);
                initialValues.put(COLUMN_INFO_ID_INFO_NOTE, item.getId());
                initialValues.put(COLUMN_INFO_VALUE, val);

                myDataBase.insert(INFOS_TABLE, null, initialValues);
            }
        }

    }

    /**
     * Loads a note's information values joined with their definitions in infos_notes, plus the
     * required flag for the given sale method, and groups the values by info id.
     */
    private ArrayList<InfoNote> getInformations(long idNote, long idSaleMethod) {
        Debug.d(TAG, "getInformations() is called / idNote = " + idNote + " / idSaleMethod = " + idSaleMethod);

        ArrayList<InfoNote> infos = new ArrayList<>();
        // The LEFT JOIN keeps an info even when the sale method has no setting for it; in that
        // case column 6 (IS_COMPULSORY) is NULL.
        String query = " SELECT nd.ID_INFO_NOTE , inf.NAME, inf.IS_NUMERIC, inf.IS_AVERAGE, inf.ARCHIVE, nd.VALUE" +
                " , ifsm.IS_COMPULSORY " +
                " FROM " + INFOS_TABLE + " nd, infos_notes inf " +
                " LEFT JOIN infos_notes_sale_methods ifsm ON inf.ID = ifsm.ID_INFO_NOTE AND ifsm.ID_SALE_METHOD = " + idSaleMethod +
                " WHERE inf.ID = nd.ID_INFO_NOTE AND nd.ID_NOTE = " + idNote;


        Cursor cursor = myDataBase.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                // Rows whose VALUE is NULL or empty are skipped, so an info without any non-empty
                // value does not appear in the result.
                if (!cursor.isNull(5) && !cursor.getString(5).isEmpty()) {
                    boolean success = false;

                    // Take the rows (5,"12"), (5,"14") and (8,"3"). The first row creates info 5,
                    // the second row finds info 5 here and adds "14" to it, and the third row
                    // creates info 8. The result holds 2 infos.
                    for (InfoNote item : infos) {
                        if (item.getId() == cursor.getLong(0)) {
                            item.addValue(cursor.getString(5));
                            success = true;
                        }
                    }

                    if (!success) {
                        InfoNote info = new InfoNote(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1, cursor.getInt(3) == 1, cursor.getInt(4) == 1, new ArrayList<SaleMethodInfoNote>());
                        // setRequired is called only when the sale method has a row for this info;
                        // otherwise the InfoNote keeps its default.
                        if (!cursor.isNull(6)) {
                            info.setRequired(cursor.getInt(6) == 1);
                        }
                        info.addValue(cursor.getString(5));
                        infos.add(info);
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        Debug.d(TAG, "infos = " + infos.size());

        return infos;
    }


    /**
     * Builds one NoteTicket for every row, starting at the cursor's current row and moving it to
     * the end. Callers must have called moveToFirst and checked that it returned true. Sale
     * methods, services and operators are cached per call, so notes that share them cost one
     * lookup each.
     */
    private synchronized ArrayList<NoteTicket> generate(Cursor c, boolean getDetails) {
        Debug.d(TAG, "generate() is called");

        Map<Long, SaleMethod> mapSaleMethod = new HashMap<>();
        Map<Long, UserLog> mapUserLog = new HashMap<>();
        Map<Long, Service> mapService = new HashMap<>();


        ArrayList<NoteTicket> list = new ArrayList<>();

        // When getDetails is false, these two objects are never replaced, so every note built in
        // this call holds the same empty orders list and the same payments object.
        ArrayList<OrderDetail> orders = new ArrayList<>();
        PaymentArrayList payments = new PaymentArrayList();
        do {

            long id = c.getLong(0);
            long idTicket = c.getLong(30); // index de la colonne "id_ticket"
            int nParts = c.getInt(33); // index de la colonne "n_parts"
            int nServiceNote = c.getInt(34);


            SaleMethod saleMethod;
            // Cache hits are tested by the cursor's id while entries are stored under the loaded
            // object's id; the two agree when the lookup finds the row.
            if (mapSaleMethod.containsKey(c.getLong(1))) {
                saleMethod = mapSaleMethod.get(c.getLong(1));
            } else {
                saleMethod = activity.saleMethodHelper.get(c.getLong(1));
                mapSaleMethod.put(saleMethod.getId(), saleMethod);
            }

            UserLog logOperator;
            if (mapUserLog.containsKey(c.getLong(7))) {
                logOperator = mapUserLog.get(c.getLong(7));
            } else {
                // null for a note taken without operator
                logOperator = activity.logHelper.get(c.getLong(7));
                mapUserLog.put(c.getLong(7), logOperator);
            }

            Service service;
            if (mapService.containsKey(c.getLong(5))) {
                service = mapService.get(c.getLong(5));
            } else {
                service = activity.serviceHelper.get(c.getLong(5));
                mapService.put(service.getId(), service);
            }

            // Lines and payments are loaded only on request; list views that pass false get notes
            // without details.
            if (getDetails) {
                orders = getDetails(id, 0);
                payments = activity.sharedNotePaymentHelper.get(id);
            }

            NoteTicket note;
            JsonArray conversionRate = new JsonArray();
            Gson gson = new Gson();

            try {
                // Column 36 (JSON) holds the note's invoicing terms, written by getContentValues,
                // and is parsed here as a JsonArray. NULL gives an empty array, and a parse error
                // is logged and leaves the empty array in place.
                conversionRate = !c.isNull(36) ? gson.fromJson(c.getString(36), JsonArray.class) : new JsonArray();
            } catch (Exception e) {
                Debug.d(TAG, "Exception " + e);
            }

            // Argument sources, by column index: 14 CODE_DEVICE, 24 TYPE_DOCUMENT, 15
            // TYPE_OPERATION, 13 SOFTWARE_VERSION, 2 DATE, 4 COMMENT, 3 LEVEL, 11 N_NOTE, 12
            // R_NOTE, 37 REFERENCE, 17 SOCIETY, 18 ADDRESS, 19 POSTAL_CODE, 20 CITY and 26
            // COUNTRY.
            note = new NoteTicket(activity.myContext, id, idTicket, c.getInt(14), c.getString(24), c.getString(15)
                    , c.getString(13)
                    , saleMethod, c.getString(2), orders, c.getString(4), service, c.getInt(3), c.getInt(11), c.getString(12), 0, "", 0, "", payments, c.getString(37), c.getString(17), c.getString(18)
                    , c.getString(19), c.getString(20), c.getString(26), logOperator, conversionRate);

            note.setrServiceNote(nServiceNote);
            note.totalPayments = c.getFloat(35);
            note.setSended(c.getInt(31));
            note.setNbPrintN(c.getInt(16));
            // The note's current sent position is the highest kitchen level among its claimed
            // lines (SENDED = 2), or 0 when there are none.
            note.setCurrentSendedPosition(getCurrentLevelSended(id));
            if (saleMethod != null) {
                note.setInfoNotes(getInformations(id, saleMethod.getId()));
            }
            // Column 6 holds ID_CLOUD_CLIENT, which getContentValues sets to -99 when the note has
            // no client.
            note.setClient(activity.myContext, activity.clientHelper.getByCloudID(c.getLong(6)), false); // ID_CLOUD_CLIENT
            note.setTotalTTC(c.getFloat(9));
            note.nPeople = c.getInt(27);
            note.setnTable(c.getInt(32));
            note.serviceDate = c.getString(28);
            note.setDetailResume(c.getString(10));
            note.orderId = c.getLong(29);
            // The blocked flag starts false and is raised only by the multipos check below.
            note.blocked = false;


            note.setnParts(nParts);


            // table payer
            note.setListPayer(activity.payerHelper.getByNote(note.getIdNote()));
            if (note.getListPayer() != null) {
                for (Payer payer : note.getListPayer()) {
                    note.getPayments().getRestTotalToPay(payer);
                }
            }

            if (getDetails) {

                // The hotel booking is loaded only together with details and only when the
                // merchant has the PMS option.
                if (MerchantAccount.Companion.getInstance().hasPmsOption())
                    note.setPmsBooking(MyApplication.getInstance().getDatabase().waitingNotePmsBookingsHelper.getHotelInvoice(note.getIdNote()));

            }


            // The check runs only when this device hosts the multipos server service. A note that
            // is open on another device is marked blocked with that device. Otherwise, if it is
            // the note open in TakeNoteActivity on this device, it is marked blocked with a
            // descriptor built from this device's name and the logged-in operator.
            if (MyApplication.getInstance().getMultiposServerService() != null) {

                DeviceMultipos device = MyApplication.getInstance().getMultiposServerService().isOpenedOnAnotherDevice(id);
                if (device != null) {
                    note.blockedDevice = device;
                    note.blocked = true;
                } else if (TakeNoteActivity.NOTE_OPENED == id) {
                    DeviceMultipos multiposDevice = new DeviceMultipos("multipos", "", LocalPreferenceManager.getInstance(activity.myContext).getString(LocalPreferenceConstant.DEVICE_NAME, ""));
                    multiposDevice.nLog = MyApplication.getInstance().getUserLogManager().getLoggedOperatorName();
                    note.blockedDevice = multiposDevice;
                    note.blocked = true;
                }
            }

            list.add(note);
        } while (c.moveToNext());
        return list;


    }

    /**
     * Returns true when at least one open note with LEVEL below 3 belongs to a sale method whose
     * ENABLE_CLOSING_DAY is 0.
     */
    public boolean hasOpened() {
        String where = "ID_TICKET IS NULL AND DELETED IS NULL AND LEVEL < 3 AND ID_SALE_METHOD IN (SELECT ID FROM sale_methods WHERE ENABLE_CLOSING_DAY = 0) ";
        Cursor c = myDataBase.query(MAIN_TABLE, new String[]{"_id"}, where, null, null, null, null);
        boolean hasOpened = c.getCount() > 0;
        c.close();
        return hasOpened;
    }

    /**
     * Lists open notes, optionally only those at one level (level <= 0 means any level), sorted by
     * the order code and capped at 200 rows. Operators without the view permission see only the
     * notes logged under idLog.
     */
    public synchronized ArrayList<NoteTicket> get(int level, int order, boolean getDetails, long idLog) {
        Debug.d(TAG, "get() is called");

        Debug.d(TAG, "level = " + level);
        Debug.d(TAG, "sortBy = " + order);
        Debug.d(TAG, "getDetails = " + getDetails);

        String where = "ID_TICKET IS NULL AND DELETED IS NULL ";
        if (level > 0) {
            where = "ID_TICKET IS NULL AND DELETED IS NULL  AND " + COLUMN_LEVEL + " = " + level;
        }

        // When idLog does not resolve to an operator, the permission check fails, so the list is
        // restricted to notes whose ID_LOG equals idLog.
        if (!userLogHasPermissionToManageViewNote(idLog)) where += " AND " + COLUMN_ID_LOG + " = " + idLog;

        // Order codes: 1 sorts by date ascending, 2 by total ascending, 3 by total descending and
        // 4 by table number; any other value, including 0, sorts by date descending.
        String sortOrder = COLUMN_DATE;
        switch (order) {
            case 1:
                break;
            case 2:
                sortOrder = COLUMN_TOTAL;
                break;
            case 3:
                sortOrder = COLUMN_TOTAL + " DESC";
                break;
            case 4:
                sortOrder = COLUMN_N_TABLE;
                break;
            default:
                sortOrder += " DESC";
                break;

        }

        Cursor c = myDataBase.query(MAIN_TABLE, COLUMNS, where, null, null, null, sortOrder, " 200 ");

        ArrayList<NoteTicket> result = new ArrayList<>();
        if (c.moveToFirst()) {
            result = generate(c, getDetails);
        }
        c.close();
        return result;
    }

    /**
     * Loads one note by _id with its details, whatever its state; open, ticketed and deleted notes
     * are all returned. Returns null when there is no row or when building the note throws.
     */
    public synchronized NoteTicket get(long id) {
        Debug.d(TAG, "get() is called");
        Debug.d(TAG, "id = " + id);

        NoteTicket obj = null;
        Cursor c = myDataBase.query(MAIN_TABLE, COLUMNS, "_id = ? ", new String[]{String.valueOf(id)}, null, null, null);

        if (c.moveToFirst()) {
            try {
                ArrayList<NoteTicket> documents = generate(c, true);
                obj = documents.get(0);
            } catch (Exception e) {
                Debug.e(TAG, "Exception", e);
            }
        }
        c.close();
        return obj;

    }


    /**
     * Loads a note linked to the booking id without details. No open-state filter is applied, and
     * when several notes match, the first row returned wins.
     */
    public NoteTicket getByIdBooking(long id) {
        Debug.d(TAG, "getByIdBooking() is called");
        Debug.d(TAG, "id = " + id);

        NoteTicket obj = null;
        Cursor c = myDataBase.query(MAIN_TABLE, COLUMNS, COLUMN_ID_BOOKING + " = ? ", new String[]{String.valueOf(id)}, null, null, null);

        if (c.moveToFirst()) {
            try {
                ArrayList<NoteTicket> documents = generate(c, false);
                obj = documents.get(0);
            } catch (Exception e) {
                Debug.e(TAG, "Exception", e);
            }
        }
        c.close();
        return obj;

    }

    /**
     * Maps a ticket id back to the note _id that setTicketID linked to it, or returns 0 when there
     * is none.
     */
    public long getByIdTicket(long id) {
        Debug.d(TAG, "getByIdTicket() is called");
        Debug.d(TAG, "id = " + id);

        long obj = 0;
        Cursor c = myDataBase.query(MAIN_TABLE, new String[]{"_id"}, COLUMN_ID_TICKET + " = ? ", new String[]{String.valueOf(id)}, null, null, null);

        if (c.moveToFirst()) {
            obj = c.getLong(0);
        }
        c.close();
        return obj;

    }

    /**
     * Returns the per-service note number of the note closed by that ticket, or 0 when there is no
     * such note.
     */
    public int getServiceRNoteByIdTicket(long id) {
        Debug.d(TAG, "getServiceRNoteByIdTicket() is called");
        Debug.d(TAG, "id = " + id);

        int rServiceNote = 0;
        Cursor c = myDataBase.query(MAIN_TABLE, new String[]{COLUMN_N_SERVICE_NOTE}, COLUMN_ID_TICKET + " = ? ", new String[]{String.valueOf(id)}, null, null, null);

        if (c.moveToFirst()) {
            rServiceNote = c.getInt(0);
        }
        c.close();
        return rServiceNote;

    }


    /**
     * Writes only the LEVEL column; the details and totals of the note stay unchanged.
     */
    public void updateLevel(long idNote, long level) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LEVEL, level);
        myDataBase.update(MAIN_TABLE, values, "_id = ?", new String[]{String.valueOf(idNote)});
    }

    /**
     * Soft-deletes the note by setting DELETED to 1, which hides it from every query that requires
     * DELETED IS NULL; the row itself stays until reset removes it. Returns true only when a row
     * was updated.
     */
    public boolean remove(long id, String rNote) {

        if (MerchantAccount.Companion.getInstance().hasStockOption() || MerchantAccount.Companion.getInstance().hasSharedNoteOption()) {
            activity.stockHistoryHelper.removeNote(id);
            // The stock history and kitchen display entries are cleared first. Each sync runs on
            // its own new thread, so this method returns before the sync finishes.
            new Thread(() -> _NoteSync.send(activity.myContext, null)).start();
        }
        if (MerchantAccount.Companion.getInstance().hasKitchenDisplayOption()) {
            activity.kitchenDisplayHistoryHelper.removeNote(id, rNote);
            new Thread(() -> _KitchenDisplaySync.send(activity.myContext, null)).start();
        }

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DELETED, 1);
        return myDataBase.update(MAIN_TABLE, cv, " _id = ? ", new String[]{String.valueOf(id)}) > 0;


    }

    /**
     * A multipos client asks the server to record the duplicate print through a websocket request
     * and writes nothing locally. Otherwise a signature is inserted and attached to the note, and
     * then the note's current print count is stored.
     */
    public void updateNbPrintN(Context context, NoteTicket noteTicket) {
        if (MultiPosClientService.isMultiposClientActive(context) && MyApplication.getInstance().getMultiposClientservice() != null) {
            MyApplication.getInstance().getMultiposClientservice().send(context, new MyWebSocketRequest().getDuplicataTask(0, noteTicket.getIdNote()));
        } else {
            String[] args = new String[]{String.valueOf(noteTicket.getIdNote())};
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_NB_PRINT_N, noteTicket.getNbPrintN());
            Debug.d(TAG, "updateNbPrintN() is called");
            Debug.d(TAG, "getNbPrintN = " + noteTicket.getNbPrintN());
            Debug.d(TAG, "getIdNote = " + noteTicket.getIdNote());
            Debug.d(TAG, "getnNote = " + noteTicket.getnNote());
            Debug.d(TAG, "getrNote = " + noteTicket.getrNote());

            noteTicket.setNoteSignature(activity.noteSignatureHelper.insert(context, noteTicket));
            myDataBase.update(MAIN_TABLE, cv, "_id = ?", args);
        }

    }

    /**
     * Links a note to a ticket (idTicket > 0), which closes it for every query that requires
     * ID_TICKET IS NULL, or clears the link when idTicket <= 0. An id <= 0 does nothing.
     */
    public void setTicketID(long id, long idTicket) {
        Debug.d(TAG, "setTicketID() is called / idNote = " + id + " / idTicket = " + idTicket);
        if (id <= 0) return;
        ContentValues cv = new ContentValues();
        if (idTicket > 0) {
            cv.put(COLUMN_ID_TICKET, idTicket);
        } else {
            cv.putNull(COLUMN_ID_TICKET);
        }

        myDataBase.update(MAIN_TABLE, cv, " _id = ? ", new String[]{String.valueOf(id)});
        // The stock history entries of the note are removed whether the ticket is being set or
        // cleared.
        if (MerchantAccount.Companion.getInstance().hasStockOption() || MerchantAccount.Companion.getInstance().hasSharedNoteOption())
            activity.stockHistoryHelper.removeNote(id);
    }


    /**
     * Saves only the comment, table number, people count and information rows of a note, without
     * touching its lines. Returns the number of MAIN_TABLE rows updated.
     */
    public int updateNoteInformations(NoteTicket note) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_COMMENT, note.getComment());

        // If the table value cannot be read as an int, the exception is swallowed, and both the
        // note's table number and the N_TABLE column are left unchanged.
        InfoNote infoTable = note.getLocations();
        if (infoTable != null)
            try {
                note.setnTable(infoTable.getFirstIntValue());
                values.put(COLUMN_N_TABLE, note.getnTable());
            } catch (Exception e) {
            }

        // The people count is stored only when its first value parses as an integer; a parse
        // failure leaves N_PEOPLE as it was.
        InfoNote infoPeople = note.getPeopleInformation(activity.myContext);
        if (infoPeople != null)
            try {
                note.nPeople = Integer.parseInt(infoPeople.getFirstValue());
                values.put(COLUMN_N_PEOPLE, infoPeople.getFirstValue());
            } catch (Exception ignored) {
            }

        // The information rows are rewritten before the main row update and outside any
        // transaction.
        insertInformations(note.getIdNote(), note.getInfoNotes());

        return myDataBase.update(MAIN_TABLE, values, " _id = " + note.getIdNote(), null);

    }


    /**
     * Moves some lines from one note to another and saves both. Returns 1, or 0 when the destination
     * cannot be saved (the source is kept); an empty or null list changes nothing.
     */
    public int joinItems(Context context, long fromNoteID, long toNoteID, List<OrderDetail> items) {
        // Nothing to move counts as success, and neither note is loaded.
        if (items == null || items.isEmpty()) return 1;

        // get notes
        NoteTicket from = get(fromNoteID);
        NoteTicket to = get(toNoteID);

        // detail id -> item to move
        Map<Long, OrderDetail> mapItems = new HashMap<>();
        for (OrderDetail item : items) {

            OrderDetail temp = item;

            if (mapItems.containsKey(temp.getId())) {
                temp = mapItems.get(item.getId());
                temp.setRQuantity(temp.getQuantity() + 1);
            } else {
                // Only the first occurrence gets a fresh UUID, so the moved line is saved as a row
                // distinct from the source line's UUID.
                temp.resetUuid(); // reset uuid only first iteration
            }
            mapItems.put(temp.getId(), temp);
        }

        // remove items from source note
        Iterator<OrderDetail> iterator_ = from.getDetails().iterator();
        while (iterator_.hasNext()) {
            OrderDetail temp = iterator_.next();
            for (OrderDetail item : mapItems.values()) {
                if (temp.getId() == item.getId()) {
                    // A source line at quantity 5 from which 3 are moved keeps 2. It is dropped
                    // when the remainder falls below 1, and a line at quantity 1 or less is always
                    // dropped.
                    if (temp.getQuantity() > 1) {
                        temp.setRQuantity(temp.getQuantity() - item.getQuantity());
                        if (temp.getQuantity() < 1) {
                            iterator_.remove();
                        }
                    } else {
                        iterator_.remove();
                    }
                    break;
                }
            }
        }

        // add items to destination note
        for (OrderDetail temp : to.getDetails()) {
            // A destination line with the same detail id absorbs the moved quantity. The break
            // then ends the whole scan of destination lines, and whatever items remain are
            // appended below.
            OrderDetail fromItem = mapItems.get(temp.getId());
            if (fromItem != null) {
                temp.setRQuantity(temp.getQuantity() + fromItem.getQuantity());
                mapItems.remove(temp.getId());
                break;
            }
            // Otherwise, the first remaining item for the same product is merged into this
            // destination line and removed from the map.
            Iterator<OrderDetail> iteratorItems = mapItems.values().iterator();
            while (iteratorItems.hasNext()) {
                OrderDetail item = iteratorItems.next();
                if (temp.getOrderable().getId() == item.getOrderable().getId()) { // same product
                    temp.setRQuantity(temp.getQuantity() + item.getQuantity());
                    iteratorItems.remove();
                    break;
                }
            }
        }

        // Items that matched neither by id nor by product are added to the destination as new
        // lines.
        for (OrderDetail item_order : mapItems.values()) {
            to.getDetails().add(item_order);
        }

        // The destination is saved first, and a failure returns 0 before the source is touched.
        // The source's save result is not checked.
        if (insert(context, to) <= 0) return 0;
        insert(context, from);

        return 1;
    }

    /**
     * Merges the whole source note into the destination. Returns -1 without changes when the two
     * notes have different clients, 0 when the destination cannot be saved (the source is kept),
     * otherwise 1. Only details, client and people count carry over,
     * and the destination operator becomes the logged-in one.
     */
    public int join(Context context, long fromNoteID, long toNoteID) {

        // get notes
        NoteTicket from = get(fromNoteID);
        NoteTicket to = get(toNoteID);

        // check client
        if (from.getClient() != null && to.getClient() != null) {
            if (from.getClient().getId() != to.getClient().getId()) {
                return -1;
            }
        } else if (from.getClient() != null) {
            to.setClient(from.getClient());
        }

        // add
        to.getDetails().addAll(from.getDetails());
        to.setLog(MyApplication.getInstance().getUserLogManager().getLoggedOperator()); // set self as the operator

        try {
            // People counts are added together, for example 2 on the destination plus 3 on the
            // source gives 5. A non-numeric value makes the parse throw, and the destination count
            // is then left unchanged.
            if (from.getPeopleInformation(context) != null) { // transfert number people
                to.setPeopleInformation(context, (to.getPeopleInformation(context) != null ? Integer.parseInt(to.getPeopleInformation(context).getFirstValue()) : 0) + Integer.parseInt(from.getPeopleInformation(context).getFirstValue()));
            }
        } catch (Exception e) {
            Debug.d(TAG, "Exception " + e.getMessage());

        }

        if (insert(context, to) <= 0) return 0;
        // The source is soft-deleted only after the destination was saved, so a failed save leaves
        // both notes as they were in the database.
        remove(fromNoteID, from.getrNote());

        HashMap<String, String> values = new HashMap<>();
        values.put("data_1", from.getrNote());
        values.put("data_2", to.getrNote());
        // The traced transfer records the source reference as data_1 and the destination reference
        // as data_2.
        MyApplication.getInstance().getTracing().addCustomOperation(context, CustomEvents.TRANSFER_NOTE, TracingDatabaseManager.getJsonLine(context, CustomEvents.TRANSFER_NOTE, values).toString());

        String fromInformation = from.getLocationsImplode(true, false, " | ");
        String toInformation = to.getLocationsImplode(true, false, " | ");

        // A table-change text is printed only when both notes have location information.
        if (!fromInformation.isEmpty() && !toInformation.isEmpty()) {
            String hookText = String.format(context.getString(R.string.change_table), fromInformation, toInformation);
            InfoNoteDialog.printChangeTable(to, hookText);

        }

        AnalyticsManager.INSTANCE.addCustomAnalytic(context, to.getrNote(), "note_transfer");

        return 1;
    }

    /**
     * Returns the highest ID_KITCHEN_LEVEL among the note's claimed lines (SENDED = 2), or 0 when
     * no line is claimed.
     */
    private long getCurrentLevelSended(long idNote) {
        long level = 0;

        String where = COLUMN_DETAIL_ID_NOTE + " = ? AND " + COLUMN_DETAIL_SENDED + " = ?";

        Cursor c = myDataBase.query(DETAILS_TABLE, new String[]{COLUMN_DETAIL_ID_KITCHEN_LEVEL}, where, new String[]{String.valueOf(idNote), String.valueOf(2)}, null, null, COLUMN_DETAIL_ID_KITCHEN_LEVEL + " DESC LIMIT 1 ");
        if (c.moveToFirst()) {
            level = c.getLong(0);
        }
        c.close();
        return level;
    }

    /**
     * Marks the line as claimed, both in memory and in every detail row carrying its UUID.
     * Attribute rows have their own UUIDs and are therefore not affected.
     */
    public void setDetailClaimed(OrderDetail orderDetail) {

        orderDetail.setSended(2); // claimed
        Debug.d(TAG, "setDetailSended() is called");
        Debug.d(TAG, "getShortName = " + orderDetail.getOrderable().getShortName());
        Debug.d(TAG, "uuid = " + orderDetail.getUuid());

        String[] args = new String[]{orderDetail.getUuid()};
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SENDED, 2);
        myDataBase.update(DETAILS_TABLE, cv, COLUMN_DETAIL_UUID + " = ?", args);
    }


    /**
     * Same as setDetailClaimed but with state 1. A line with a null UUID binds a null argument,
     * which can match no row.
     */
    public void setDetailSended(OrderDetail orderDetail) {
        orderDetail.setSended(1);
        Debug.d(TAG, "setDetailSended() is called");
        Debug.d(TAG, "getShortName = " + orderDetail.getOrderable().getShortName());
        Debug.d(TAG, "uuid = " + orderDetail.getUuid());

        String[] args = new String[]{orderDetail.getUuid()};
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SENDED, 1);
        myDataBase.update(DETAILS_TABLE, cv, COLUMN_DETAIL_UUID + " = ?", args);
    }

    /**
     * Stores the note-level sent state; detail rows keep their own SENDED values.
     */
    public void setSended(NoteTicket note, int levelSend) {
        Debug.d(TAG, "setSended() is called");
        Debug.d(TAG, "id = " + note.getIdNote());
        Debug.d(TAG, "levelSend = " + levelSend);

        String[] args = new String[]{String.valueOf(note.getIdNote())};
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_SENDED, levelSend);
        myDataBase.update(MAIN_TABLE, cv, "_id = ?", args);

    }

    /**
     * Saves a whole note inside one transaction. Returns the note _id on success, 0 when an
     * exception rolled everything back or a debug check found the note closed, and -99 for a null
     * note; callers treat any value <= 0 as failure.
     */
    public long insert(Context context, NoteTicket noteTicket) {
        Debug.d(TAG, "insert() is called");
        myDataBase.beginTransaction();
        long res = 0;
        try {
            res = insertDB(context, noteTicket);
            Debug.d(TAG, "insertDB = " + res);

            myDataBase.setTransactionSuccessful();
        } catch (Exception e) {
            Debug.e(TAG, e.getMessage());
        } finally {

            Debug.e(TAG, "myDataBase.endTransaction");
            myDataBase.endTransaction();
        }

        // Sync is started whenever the stock or shared-note option is on, even when the save
        // failed.
        if (MerchantAccount.Companion.getInstance().hasStockOption() || MerchantAccount.Companion.getInstance().hasSharedNoteOption()) {
            Thread threadSync = new Thread(() -> _NoteSync.send(activity.myContext, null));
            threadSync.start();
        }


        return res;
    }

    /**
     * Writes the main row (update when the note already has an id, insert otherwise) and then
     * replaces the dependent rows in order: information rows, lines, payers, payments, stock
     * history and PMS booking. Returns the note _id.
     */
    private long insertDB(Context context, NoteTicket noteTicket) {

        if (noteTicket == null) return -99;

        // Every saved note has its document type set to the note string resource, which replaces
        // whatever the caller had set.
        noteTicket.setTypeDocument(context.getString(R.string.note));

        long id;
        if (noteTicket.getIdNote() > 0) {
            // Only when Debug.debug is set, an update first checks that the note is still open. A
            // missing, ticketed or deleted note then returns 0 and nothing is written.
            if (Debug.debug) {
                Cursor c = myDataBase.query(MAIN_TABLE, COLUMNS, "_id = ? AND ID_TICKET IS NULL AND DELETED IS NULL", new String[]{String.valueOf(noteTicket.getIdNote())}, null, null, null);
                boolean exists = c.getCount() > 0;
                c.close();
                if (!exists) return 0;
            }
            id = noteTicket.getIdNote();
            Debug.d(TAG, "update id = " + id);
            myDataBase.update(MAIN_TABLE, getContentValues(noteTicket, true), "_id = ? ", new String[]{String.valueOf(id)});
        } else {
            Debug.d(TAG, "insert");
            // For a new note the id comes from the insert. The NoteTicket object itself is not
            // given the new id here.
            id = myDataBase.insert(MAIN_TABLE, null, getContentValues(noteTicket, false));
        }
        insertInformations(id, noteTicket.getInfoNotes());
        insertDetails(id, noteTicket);

        // payer
        activity.payerHelper.delete(id);

        if (noteTicket.getnParts() > 0 && noteTicket.getListPayer() != null) {
            for (Payer payer : noteTicket.getListPayer()) {
                long payer_id = activity.payerHelper.insert(id, payer);
                payer.setId(payer_id);
            }
        }

        activity.sharedNotePaymentHelper.insert(context, id, noteTicket);

        if (MerchantAccount.Companion.getInstance().hasStockOption() || MerchantAccount.Companion.getInstance().hasSharedNoteOption())
            activity.stockHistoryHelper.insertNoteDetails(id, noteTicket);


        // A note without a booking has any stored booking row deleted, so the stored state always
        // mirrors the object.
        if (noteTicket.getPmsBooking() != null)
            noteTicket.getPmsBooking().setId(activity.waitingNotePmsBookingsHelper.insert(id, noteTicket.getPmsBooking()));
        else activity.waitingNotePmsBookingsHelper.delete(id);

        Debug.d(TAG, "id = " + id);
        return id;


    }

    /**
     * Deletes every detail row of the note and inserts the current lines again. Detail _ids
     * therefore change on every save, and ids read before a save no longer match afterwards.
     */
    private void insertDetails(long id, NoteTicket noteTicket) {
        myDataBase.delete(DETAILS_TABLE, COLUMN_DETAIL_ID_NOTE + " = ?", new String[]{String.valueOf(id)});

        // The delete has already run, so a note with no lines is left with no detail rows.
        if (noteTicket.getDetails().isEmpty()) return;

        // N_LINE numbers top-level lines from 1 in list order; n has already moved to the next
        // value when it is passed to the attribute insert.
        int n = 1;
        for (OrderDetail i : noteTicket.getDetails()) {

            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_DETAIL_ID_NOTE, id);

            contentValues.put(COLUMN_DETAIL_N_DOCUMENT, noteTicket.getIdentification());
            contentValues.put(COLUMN_DETAIL_N_LINE, n);
            n++;

            contentValues.put(COLUMN_DETAIL_ID_PRODUCT, i.getOrderable().getId());

            contentValues.put(COLUMN_DETAIL_ORIGIN, i.getOrigin());

            contentValues.put(COLUMN_DETAIL_NAME, i.getOrderable().getName());

            contentValues.put(COLUMN_DETAIL_QUANTITY, i.getQuantity());

            Debug.d(TAG, "getShortName " + i.getOrderable().getShortName());
            Debug.d(TAG, "getTvaCode " + i.getOrderable().getTvaCode());


            // Unlike the attribute insert, this line assumes the tax group is set, so a null tax
            // group throws and the enclosing transaction rolls back.
            contentValues.put(COLUMN_DETAIL_ID_TVA_CODE, i.getOrderable().getTvaCode().getId());
            // The current orderable price is stored and also copied onto the line object, so the
            // totals computed next use that price.
            contentValues.put(COLUMN_DETAIL_BASE_PRICE, i.getOrderable().getBasePrice());
            i.setBasePrice(i.getOrderable().getBasePrice());

            i.setTotalTTC(i.getDynamicTotalTTC(false));
            contentValues.put(COLUMN_DETAIL_TOTAL_TTC, i.getDynamicTotalTTC(false));

            i.setTotalTTC(i.getDynamicTotalTTC(false));
            contentValues.put(COLUMN_DETAIL_TOTAL_HT, i.getDynamicTotalHT(false));

            // When the note carries a discount, a line without its own discount (<= 0) stores the
            // note discount that applies to its product and rubric; a line with its own discount
            // keeps it.
            if (noteTicket.hasDiscount()) {
                if (i.getDiscount() <= 0) {
                    contentValues.put(COLUMN_DETAIL_DISCOUNT, noteTicket.getDiscountForObject(i.getOrderable().getId(), i.getOrderable().getRubric()));
                } else {
                    contentValues.put(COLUMN_DETAIL_DISCOUNT, i.getDiscount());
                }
            } else
                contentValues.put(COLUMN_DETAIL_DISCOUNT, i.getDiscount());


            contentValues.put(COLUMN_DETAIL_QUANTITY_DECIMAL, i.getQuantityDecimal());
            // TYPE_OPERATION receives the line's code operation, while CODE_OPERATION below always
            // receives the sale string resource.
            contentValues.put(COLUMN_DETAIL_TYPE_OPERATION, i.getCodeOperation());


            // ID_LOG and ID_VENDOR both store the line's log id.
            contentValues.put(COLUMN_DETAIL_ID_LOG, i.getLog());
            contentValues.put(COLUMN_DETAIL_DATE, i.getDate());
            contentValues.put(COLUMN_DETAIL_PROFIT_CENTER, MyApplication.getPointOfSaleInfos() != null ? MyApplication.getPointOfSaleInfos().getName() : "");
            contentValues.put(COLUMN_DETAIL_CODE_DEVICE, i.getCodeDevice());
            contentValues.put(COLUMN_DETAIL_ID_VENDOR, i.getLog());
            contentValues.put(COLUMN_DETAIL_CODE_OPERATION, activity.myContext.getString(R.string.sale));
            contentValues.put(COLUMN_DETAIL_FREE, i.getFree());
            contentValues.put(COLUMN_DETAIL_EXCLUDED, i.getOrderable().isExcluded() ? 1 : 0);
            contentValues.put(COLUMN_DETAIL_COMMENT, i.getComment());
            // An empty string is stored when there is no barcode, which getDetails treats as no
            // barcode.
            if (i.getOrderable().getProductBarcode() != null)
                contentValues.put(COLUMN_DETAIL_BARCODE, i.getOrderable().getProductBarcode().getReference());
            else contentValues.put(COLUMN_DETAIL_BARCODE, "");
            contentValues.put(COLUMN_POINTS, i.getTotalPoints());
            // Fidelity use is saved as 1 only when the note has a client and the line used points.
            contentValues.put(COLUMN_USE_FIDELITY, (noteTicket.getClient() != null && i.getUsedFidelityPoints()) ? 1 : 0);
            contentValues.put(COLUMN_DETAIL_DISCOUNT_ID, i.getDiscountGroupId());


            // A line without a UUID gets a new random one in the row only; the object keeps its
            // null.
            if (i.getUuid() != null)
                contentValues.put(COLUMN_DETAIL_UUID, i.getUuid());
            else
                contentValues.put(COLUMN_DETAIL_UUID, UUID.randomUUID().toString());

            // ID_KITCHEN_LEVEL is stored as 0 when the orderable has no kitchen level.
            if (i.getOrderable().getKitchenLevel() != null) {
                contentValues.put(COLUMN_DETAIL_ID_KITCHEN_LEVEL, i.getOrderable().getKitchenLevel().getId());
            } else {
                contentValues.put(COLUMN_DETAIL_ID_KITCHEN_LEVEL, 0);
            }

            contentValues.put(COLUMN_DETAIL_SENDED, i.getSended());


            // Attributes are inserted only after their parent row exists, because they need its
            // _id for ID_LINE. The same ContentValues is passed down and reused.
            long newId = myDataBase.insert(DETAILS_TABLE, null, contentValues);
            if (newId > 0)
                insertDetails(newId, n, contentValues, i.getAttributes());

        }
    }


    /**
     * Inserts attribute rows under parent newId and recurses for their own attributes. The shared
     * ContentValues carries over every column not overwritten here from the parent, such as
     * ID_NOTE, N_DOCUMENT, DATE, ORIGIN, DISCOUNT and CODE_DEVICE.
     */
    private void insertDetails(long newId, int n, ContentValues ContentValues, ArrayList<OrderDetail> orderDetails) {
        for (OrderDetail i : orderDetails) {
            ContentValues.put(COLUMN_DETAIL_ID_LINE, newId);
            // n is a copied int, so numbers used here do not advance the caller's counter.
            ContentValues.put(COLUMN_DETAIL_N_LINE, n);
            n++;

            ContentValues.put(COLUMN_DETAIL_ID_PRODUCT, i.getOrderable().getId());

            ContentValues.put(COLUMN_DETAIL_NAME, i.getOrderable().getName());

            if (i.getUuid() != null)
                ContentValues.put(COLUMN_DETAIL_UUID, i.getUuid());
            else
                ContentValues.put(COLUMN_DETAIL_UUID, UUID.randomUUID().toString());

            ContentValues.put(COLUMN_DETAIL_QUANTITY, i.getQuantity());
            // QUANTITY_DECIMAL is written only for product id -5; otherwise the value already
            // present in the shared ContentValues stays.
            if (i.getOrderable().getId() == -5)
                ContentValues.put(COLUMN_DETAIL_QUANTITY_DECIMAL, i.getQuantityDecimal());

            ContentValues.put(COLUMN_DETAIL_BARCODE, "");
            ContentValues.put(COLUMN_DETAIL_ID_CATEGORY, i.getOrderable().getCategory());
            ContentValues.put(COLUMN_DETAIL_BASE_PRICE, i.getOrderable().getBasePrice());
            i.setBasePrice(i.getOrderable().getBasePrice());
            // Without a tax group, ID_TVA_CODE keeps the value already present in the shared
            // ContentValues.
            if (i.getOrderable().getTvaCode() != null)
                ContentValues.put(COLUMN_DETAIL_ID_TVA_CODE, i.getOrderable().getTvaCode().getId());
            ContentValues.put(COLUMN_DETAIL_COMMENT, i.getComment());
            ContentValues.put(COLUMN_DETAIL_SENDED, i.getSended());

            i.setTotalTTC(i.getDynamicTotalTTC(false));
            ContentValues.put(COLUMN_DETAIL_TOTAL_TTC, i.getDynamicTotalTTC(false));

            if (i.getOrderable().getKitchenLevel() != null) {
                ContentValues.put(COLUMN_DETAIL_ID_KITCHEN_LEVEL, i.getOrderable().getKitchenLevel().getId());
            } else {
                ContentValues.put(COLUMN_DETAIL_ID_KITCHEN_LEVEL, 0);
            }

            // A child's own attributes are inserted under its new row id, so nesting has no fixed
            // depth.
            long nId = myDataBase.insert(DETAILS_TABLE, null, ContentValues);
            if (nId > 0)
                insertDetails(nId, n, ContentValues, i.getAttributes());

        }
    }

    /**
     * Moves notes to the operator newLogID, setting both the log and vendor id and name columns.
     * When newLogID resolves to no operator, nothing is changed.
     */
    public void updateOperator(long oldLogID, long newLogID, long idNote) {
        ContentValues cv = new ContentValues();

        UserLog log = activity.logHelper.get(newLogID);
        if (log == null) return;

        cv.put(COLUMN_ID_LOG, log.getId());
        cv.put(COLUMN_ID_VENDOR, log.getId());
        cv.put(COLUMN_N_LOG, log.getFullName());
        cv.put(COLUMN_N_VENDOR, log.getFullName());

        // With idNote > 0 only that note is updated, whatever its state. Otherwise every open note
        // of oldLogID is moved to the new operator.
        if (idNote > 0)
            myDataBase.update(MAIN_TABLE, cv, "_id = ?", new String[]{String.valueOf(idNote)});
        else
            myDataBase.update(MAIN_TABLE, cv, COLUMN_ID_LOG + " = ? AND ID_TICKET IS NULL AND DELETED IS NULL", new String[]{String.valueOf(oldLogID)});

    }

    /**
     * Builds the main-row values. Columns fixed at creation are written only when asUpdate is
     * false, so an update never changes date, service, operator, sale method, numbering, address
     * or invoicing terms.
     */
    private ContentValues getContentValues(NoteTicket Note, boolean asUpdate) {
        ContentValues contentValues = new ContentValues();

        if (!asUpdate) {
            contentValues.put(COLUMN_DATE, Note.getDate());

            contentValues.put(COLUMN_ID_ORDER, Note.orderId);
            contentValues.put(COLUMN_REFERENCE, Note.getOrderReference());

            contentValues.put(COLUMN_ID_SERVICE, Note.getService().getId());

            contentValues.put(COLUMN_SERVICE_DATE, Note.getService().getDate());

            // Building values for an insert assigns the next per-service note number and stores it
            // on the note, so calling this twice numbers the note twice.
            Note.setrServiceNote(getNextNoteNumberForService(Note.getService().getId()));
            contentValues.put(COLUMN_N_SERVICE_NOTE, Note.getrServiceNote());

            // A till without operators takes notes with no logged operator (id 0, no name).
            contentValues.put(COLUMN_ID_LOG, Note.getIDLog());

            contentValues.put(COLUMN_ID_VENDOR, Note.getIDLog());
            contentValues.put(COLUMN_N_LOG, Note.getNLog());
            contentValues.put(COLUMN_N_VENDOR, Note.getNLog());

            contentValues.put(COLUMN_ID_SALE_METHOD, Note.getSaleMethod().getId());

            contentValues.put(COLUMN_SOFTWARE_VERSION, Note.getSoftwareVersion());
            contentValues.put(COLUMN_N_NOTE, Note.getnNote());
            contentValues.put(COLUMN_R_NOTE, Note.getrNote());
            contentValues.put(COLUMN_CODE_DEVICE, Note.getCodeDevice());

            contentValues.put(COLUMN_SOCIETY, Note.getSociety());
            contentValues.put(COLUMN_ADDRESS, Note.getAddress());
            contentValues.put(COLUMN_POSTAL_CODE, Note.getPostalCode());
            contentValues.put(COLUMN_CITY, Note.getCity());
            contentValues.put(COLUMN_COUNTRY, Note.getCodeCountry());

            // The invoicing terms are stored as JSON text, and generate reads them back from
            // column 36.
            contentValues.put(COLUMN_JSON, Note.getInvoicingTerms().toString());


        }

        // ID_TICKET and ID_BOOKING are written only when positive, so an update never clears them;
        // setTicketID is the path that writes NULL.
        if (Note.getIdTicket() > 0)
            contentValues.put(COLUMN_ID_TICKET, Note.getIdTicket());
        if (Note.bookingID > 0)
            contentValues.put(COLUMN_ID_BOOKING, Note.bookingID);

        contentValues.put(COLUMN_POINT_VALUE, 1);
        contentValues.put(COLUMN_LEVEL, Note.getLevel());
        contentValues.put(COLUMN_COMMENT, Note.getComment());
        contentValues.put(COLUMN_DISCOUNT, 0.0f);
        contentValues.put(COLUMN_SENDED, Note.getSended());
        contentValues.put(COLUMN_DETAIL_RESUME, Note.getDynamicDetailResume());
        contentValues.put(COLUMN_NB_PRINT_N, Note.getNbPrintN());
        contentValues.put(COLUMN_TOTAL, Note.getDynamicTotalTTC());
        contentValues.put(COLUMN_TOTAL_PAYMENTS, Note.getPayments().getTotal());

        InfoNote infoTable = Note.getLocations();
        // N_TABLE is left unset without location information: empty on insert and unchanged on
        // update.
        if (infoTable != null) contentValues.put(COLUMN_N_TABLE, infoTable.getFirstIntValue());

        // The people count is stored as given by the info's first value, or 0 when the note has
        // none.
        InfoNote infoPeople = Note.getPeopleInformation(activity.myContext);
        if (infoPeople != null)
            contentValues.put(COLUMN_N_PEOPLE, infoPeople.getFirstValue());
        else
            contentValues.put(COLUMN_N_PEOPLE, 0);

        contentValues.put(COLUMN_N_LINES, Note.getNLines());
        contentValues.put(COLUMN_TYPE_DOCUMENT, Note.getTypeDocument());
        contentValues.put(COLUMN_TYPE_OPERATION, Note.getTypeOperation());

        contentValues.put(COLUMN_N_PARTS, Note.getnParts());
        // -99 marks "no client", and generate passes it to getByCloudID unchanged.
        if (Note.getClient() != null) {
            contentValues.put(COLUMN_ID_CLOUD_CLIENT, Note.getClient().getId());
        } else
            contentValues.put(COLUMN_ID_CLOUD_CLIENT, -99);


        return contentValues;
    }

    /**
     * Returns 1 plus N_SERVICE_NOTE of the service's most recent row by _id, with deleted and
     * ticketed notes included. A last value of 7 gives 8, and a service with no row gives 1.
     */
    private int getNextNoteNumberForService(long id) {
        Cursor c = myDataBase.query(MAIN_TABLE, new String[]{COLUMN_N_SERVICE_NOTE},
                COLUMN_ID_SERVICE + " = " + id,
                null, null, null, " _id DESC LIMIT 1");
        int n = 1;
        if (c.moveToFirst()) {
            n = n + c.getInt(0);
        }
        c.close();

        return n;
    }

    /**
     * Returns the _id of another open note of the same sale method, with LEVEL below 3, whose
     * table information holds one of nTables, or -99 when there is none. id_note is excluded, so a
     * note does not conflict with itself.
     */
    public long issetTable(long id_sale_method, ArrayList<Integer> nTables, long id_note) {
        long ID_TableAttribute = MerchantAccount.Companion.getInstance().getID_TableAttribute();

        // Table numbers are matched against the text VALUE column of INFOS_TABLE, and only rows of
        // the merchant's table attribute are considered.
        String query = " SELECT n._id    FROM " + INFOS_TABLE + " nd, " + MAIN_TABLE + " n" +
                "  WHERE nd." + COLUMN_INFO_ID_NOTE + " = n._id AND n." + COLUMN_ID_SALE_METHOD + " = " + id_sale_method + "  " +
                " AND nd." + COLUMN_INFO_VALUE + " IN ( " + Tools.implodeInt(",", nTables) + " ) AND n._id != " + id_note + " AND nd." + COLUMN_INFO_ID_INFO_NOTE + " = " + ID_TableAttribute + "   AND ID_TICKET IS NULL AND DELETED IS NULL AND " + COLUMN_LEVEL + " < 3 ";

        Cursor cursor = myDataBase.rawQuery(query, null);

        long n = -99;

        if (cursor.moveToFirst()) {
            n = cursor.getLong(0);
        }
        cursor.close();

        return n;
    }

    /**
     * Returns service-day figures keyed by the SQL aliases: total_amount_notes, total_notes,
     * nb_people_now, totals_notes_deleted, total_tables, total_amount_tables and
     * total_amount_people. Values are strings and may be null when no note matches.
     */
    public Map<String, String> currentEndOfDay(String serviceDate) {

        Map<String, String> details = new HashMap<>();

        // The main select and its subqueries count only rows with DELETED NULL. The subquery
        // aliased totals_notes_deleted counts the day's rows with DELETED NULL whether ticketed or
        // not, and the table and people totals consider only open notes with N_TABLE or N_PEOPLE
        // above 0.
        String query = "select round(sum(" + MAIN_TABLE + "." + COLUMN_TOTAL + "), 2)  as total_amount_notes, count(" + MAIN_TABLE + "._id) as total_notes , sum(" + MAIN_TABLE + "." + COLUMN_N_PEOPLE + ") as nb_people_now" +
                ", ( select count(" + MAIN_TABLE + "._id) from " + MAIN_TABLE + " where " + MAIN_TABLE + "." + COLUMN_SERVICE_DATE + " = ? and " + MAIN_TABLE + "." + COLUMN_DELETED + " IS NULL  ) as totals_notes_deleted" +
                ", ( select count(" + MAIN_TABLE + "._id) from " + MAIN_TABLE + " where " + MAIN_TABLE + "." + COLUMN_SERVICE_DATE + " = ? and " + MAIN_TABLE + "." + COLUMN_N_TABLE + " > 0 and " + MAIN_TABLE + "." + COLUMN_DELETED + " IS NULL and " + MAIN_TABLE + "." + COLUMN_ID_TICKET + " IS NULL ) as total_tables" +
                ",( select round(sum(" + MAIN_TABLE + "." + COLUMN_TOTAL + "), 2 ) from " + MAIN_TABLE + " where " + MAIN_TABLE + "." + COLUMN_SERVICE_DATE + " = ? and " + MAIN_TABLE + "." + COLUMN_N_TABLE + " > 0 and " + MAIN_TABLE + "." + COLUMN_DELETED + " IS NULL AND " + MAIN_TABLE + "." + COLUMN_ID_TICKET + " IS NULL) as total_amount_tables" +
                ", ( select round(sum(" + MAIN_TABLE + "." + COLUMN_TOTAL + "), 2 ) from " + MAIN_TABLE + " where " + MAIN_TABLE + "." + COLUMN_SERVICE_DATE + " = ? and " + MAIN_TABLE + "." + COLUMN_N_PEOPLE + " > 0 and " + MAIN_TABLE + "." + COLUMN_DELETED + " IS NULL AND " + MAIN_TABLE + "." + COLUMN_ID_TICKET + " IS NULL) as total_amount_people" +
                " from " + MAIN_TABLE + " where " + MAIN_TABLE + "." + COLUMN_SERVICE_DATE + " = ? AND " + MAIN_TABLE + "." + COLUMN_ID_TICKET + " IS NULL AND " + MAIN_TABLE + "." + COLUMN_DELETED + " IS NULL ";
        String date = String.valueOf(serviceDate);
        // The query has five placeholders, all bound to the same service date.
        Cursor c = myDataBase.rawQuery(query, new String[]{date, date, date, date, date});

        if (c.moveToFirst()) {
            // The loop reads exactly 7 columns, matching the seven aliases in the select.
            for (int i = 0; i < 7; i++) {
                details.put(c.getColumnName(i), c.getString(i));
            }
        }
        c.close();
        return details;
    }


    /**
     * Purges ticketed or deleted notes whose SERVICE_DATE is at least 3 days in the past, together
     * with their information, detail and waiting_notes_v1 rows. It then deletes dependent rows
     * whose note no longer exists, which also cleans up after the one-month prune in initialize.
     */
    public void reset() {

        Debug.d(TAG, "reset() is called");

        String query = " SELECT _id FROM " + MAIN_TABLE + " WHERE (" + COLUMN_ID_TICKET + " IS NOT NULL OR " + COLUMN_DELETED + " IS NOT NULL) AND " + COLUMN_SERVICE_DATE + " <= date('now','-3 day') ";
        Cursor c = myDataBase.rawQuery(query, null);

        if (c.moveToFirst()) {
            ArrayList<String> idsNote = new ArrayList<>();
            do {
                String id = c.getString(0);
                idsNote.add(id);
            } while (c.moveToNext());

            String implodeIds = Tools.implode(",", idsNote);
            Debug.d(TAG, "implodeIds = " + implodeIds);

            myDataBase.delete(MAIN_TABLE, "_id IN (" + implodeIds + ") ", null);
            myDataBase.delete(INFOS_TABLE, COLUMN_INFO_ID_NOTE + " IN (" + implodeIds + ") ", null);
            myDataBase.delete(DETAILS_TABLE, COLUMN_DETAIL_ID_NOTE + " IN (" + implodeIds + ") ", null);
            myDataBase.delete("waiting_notes_v1", "ID_NOTE IN (" + implodeIds + ") ", null);
        }

        // These orphan deletes always run, even when no note qualified above.
        myDataBase.execSQL(" DELETE FROM " + DETAILS_TABLE + " WHERE " + COLUMN_DETAIL_ID_NOTE + " NOT IN (SELECT _id FROM " + MAIN_TABLE + ") ");
        myDataBase.execSQL(" DELETE FROM " + INFOS_TABLE + " WHERE " + COLUMN_INFO_ID_NOTE + " NOT IN (SELECT _id FROM " + MAIN_TABLE + ") ");
        myDataBase.execSQL(" DELETE FROM waiting_notes_v1 WHERE ID_NOTE NOT IN (SELECT _id FROM " + MAIN_TABLE + ") ");
        myDataBase.execSQL(" DELETE FROM cb_receipt_v2 WHERE ID_NOTE NOT IN (SELECT _id FROM " + MAIN_TABLE + ") ");


        c.close();

    }

    /**
     * Returns the first open note with this R_NOTE, with details loaded, or null when there is no
     * such note or building it fails.
     */
    public NoteTicket getRNote(String rNote) {
        Debug.d(TAG, "getNote() is called");
        NoteTicket Ticket = null;
        Cursor c = myDataBase.query(MAIN_TABLE, COLUMNS, COLUMN_R_NOTE + " = ? AND ID_TICKET IS NULL AND DELETED IS NULL", new String[]{rNote}, null, null, null);

        if (c.moveToFirst()) {
            try {
                ArrayList<NoteTicket> documents = generate(c, true);
                Ticket = documents.get(0);
            } catch (Exception e) {
                Debug.e(TAG, "Exception", e);
            }
        }
        c.close();
        return Ticket;

    }

    /**
     * Lists one vendor's open notes for one service date, with details loaded.
     */
    public synchronized List<NoteTicket> getListIdNoteWaitingPerVendor(long vendorId, String date) {
        List<NoteTicket> arrayList = new ArrayList<>();
        String where = MAIN_TABLE + "." + COLUMN_ID_VENDOR + " = " + vendorId +
                " AND " + MAIN_TABLE + "." + COLUMN_ID_TICKET + " IS NULL" +
                " AND " + MAIN_TABLE + "." + COLUMN_DELETED + " IS NULL" +
                " AND " + MAIN_TABLE + "." + COLUMN_SERVICE_DATE + " = ?";


        Cursor cursor = myDataBase.query(MAIN_TABLE, COLUMNS, where, new String[]{String.valueOf(date)}, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                // generate consumes every row and leaves the cursor past the end, so this body
                // runs once and the outer moveToNext then returns false.
                arrayList.addAll(generate(cursor, true));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayList;
    }


    /**
     * Returns false for an unknown log, which makes get restrict its list to that log's own notes.
     */
    private boolean userLogHasPermissionToManageViewNote(long idLog) {
        UserLog log = activity.logHelper.get(idLog);
        if(log != null) return log.hasPermission(34);
        return false;
    }
}
