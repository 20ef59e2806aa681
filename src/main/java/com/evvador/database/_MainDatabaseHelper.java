/*
 * Keeps one SQLite helper per process that makes sure a database file exists at a path built from
 * a given name, opens it read-write and builds the table helper objects that share it. Callers get
 * the object from getInstance and must then call initDatabase before they use myDataBase or any
 * helper field, because openDataBase is what sets them. When the file at DB_PATH cannot be opened,
 * a bundled asset is copied over it, and the empty onCreate and onUpgrade leave the schema to that
 * asset. The reset methods purge old notes and tracing rows and record an audit event first.
 */
package com.evvador.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvador.R;
import com.evvador.database.datas.ClientAttributesHelper;
import com.evvador.database.datas.ClientAttributesValuesHelper;
import com.evvador.database.datas.OperatorHelper;
import com.evvador.database.datas.PaymentMeanHelper;
import com.evvador.database.datas.PricePeriodHelper;
import com.evvador.database.datas.ProductHelper;
import com.evvador.database.datas.ProfileHelper;
import com.evvador.database.datas.RubricHelper;
import com.evvador.database.datas.SaleMethodHelper;
import com.evvador.database.datas.TaxGroupingSQLHelper;
import com.evvador.database.datas.TvaRateHelper;
import com.evvador.database.discounts.DiscountProductRubricHelper;
import com.evvador.database.discounts.DiscountsHelper;
import com.evvador.database.shared_notes.SharedNoteHelper;
import com.evvador.database.shared_notes.SharedNotePaymentHelper;
import com.evvador.database.shared_tickets.AdditionalTaxHelper;
import com.evvador.database.shared_tickets.NoteClientHelper;
import com.evvador.database.shared_tickets.NoteDetailHelper;
import com.evvador.database.shared_tickets.NoteDetailTVAHelper;
import com.evvador.database.shared_tickets.NoteTVAHelper;
import com.evvador.database.shared_tickets.TicketAttributeHelper;
import com.evvador.database.shared_tickets.TicketHelper;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;
import com.galvivan.database.WaitingNotePmsBookingsHelper;
import com.galvivan.geho.database.GehoInvoicesSyncHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class _MainDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Holds the single instance, created lazily by getInstance and kept for the life of the
	 * process.
	 */
	protected static _MainDatabaseHelper mInstance = null;

	//The path of the application database file.
	public static String DB_PATH;
	public static String DB_PATH_NAME;

	public static final String TAG = "_MainDatabaseHelper";

	/**
	 * Name of the asset file copied to DB_PATH when the database there cannot be opened.
	 */
	public static String DB_NAME = "DATABASE_20";
	public final Context myContext;
	/**
	 * Connection opened by openDataBase on DB_PATH, separate from the helper's own database; it
	 * stays null until initDatabase succeeds.
	 */
	public SQLiteDatabase myDataBase; 
    
    public static final String LOGS = "logs";

    /**
     * Passed to the super constructor; since onUpgrade is empty, raising it only triggers a
     * callback that changes nothing.
     */
    private static final int DATABASE_VERSION = 20;//increment everytime database schema is changed so onUpgrade callback can be called
	/**
	 * Table name constants for callers; the methods shown here never read SALE_METHODS or
	 * TVACODES.
	 */
	public static final String SALE_METHODS = "sale_methods";
    public static final String TVACODES = "tva_codes";

	//LOGS
	public OperatorHelper logHelper;

	// CLIENTS
	public ClientHelper clientHelper;
    public ClientAttributesHelper clientAttributesHelper;
    public ClientAttributesValuesHelper clientAttributesValuesHelper;
    public ClientGroupHelper clientGroupHelper;

	// PROCEDURES
	public TicketHelper noteHelper;

    public NoteDetailHelper noteDetailHelper;
    public NoteDetailTVAHelper noteDetailTVAHelper;
    public CashFlowHelper paymentHelper;
    public ArchiveHelper archiveHelper;
    public NoteClientHelper noteClientHelper;
    public TicketAttributeHelper ticketAttributeHelper;
    public NoteTVAHelper noteTvaHelper;

    public SharedNoteHelper sharedNoteHelper;
    public SharedNotePaymentHelper sharedNotePaymentHelper;
    public PayerHelper payerHelper;
    public CustomFilterHelper customFilterHelper;
    public TaxGroupingSQLHelper tvaCodeHelper;

    public TvaRateHelper tvaRateHelper;

	// ACCOUNTANT
	public AccountHelper accountHelper;
    public AccountantBankHelper accountantBankHelper;
    public AccountClientHistoryHelper accountClientHistoryHelper;
    public CashFundHelper cashFundHelper;
    public NoteSignatureHelper noteSignatureHelper;
    public JustificatifSignatureHelper justificatifSignatureHelper;


    // PRODUCTS
    public ProductHelper productHelper;
    public PricePeriodHelper pricePeriodHelper;
    public ProductCategoryHelper productCategoryHelper;
    public ProductGalleryHelper productGalleryHelper;
    public ProductFavoriteHelper productFavoriteHelper;

    // RUBRICS
    public RubricHelper rubricHelper;
    public RubricFavoriteHelper rubricFavoriteHelper;

	// SALE METHODS
	public SaleMethodHelper saleMethodHelper;

	//PARTNERS
	public PrinterHelper printerHelper;
    public ServiceHelper serviceHelper;
    public ServiceCashflowHelper serviceCashflowHelper;
    public RoomHelper roomHelper;

    public BarCodeHelper barCodeHelper;

	public StockHistoryHelper stockHistoryHelper;
	public StockModelHelper stockModelHelper;

	// TOTALPERIODS
	public TotalPeriodHelper totalPeriodHelper;
    public PermissionHelper permissionHelper;
    public ProfileHelper profileHelper;
    public WebshopOrderHelper webshopOrderHelper;
    public DetailCommentHelper comProHelper;
    public InfoNoteHelper infoNoteHelper;
    public TimeSlotHelper timeSlotHelper;

    public PaymentMeanHelper paymentMeanHelper;
    public OrderLevelHelper orderLevelHelper;
    public KitchenLevelHelper kitchenLevelHelper;
    public KitchenTracingHelper kitchenTracingHelper;
    public KitchenDisplayHistoryHelper kitchenDisplayHistoryHelper;

    public AdditionalTaxHelper additionalTaxHelper;
    public PointOfSaleHelper pointOfSaleHelper;

    public CBReceiptHelper cbReceiptHelper;

    public AdvancePaymentHelper advancePaymentHelper; // acompte
    public DuplicataHelper duplicataHelper;

    public CustomTracingHelper customTracingHelper;
    public AssetSettingHelper assetSettingHelper;

    public NotePictureHelper notePictureHelper;

    public DiscountsHelper discountsHelper;
    public DiscountProductRubricHelper discountProductRubricHelper;

    public GehoInvoicesSyncHelper gehoInvoicesSyncHelper;

    public WaitingNotePmsBookingsHelper waitingNotePmsBookingsHelper;

    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    private _MainDatabaseHelper(Context context) {
        // The helper's own database is named TAG, so getReadableDatabase and getWritableDatabase
        // open that file and not the one at DB_PATH.
        super(context, TAG, null, DATABASE_VERSION);
        Debug.d(TAG, "_MainDatabaseHelper() is called");
        this.myContext = context;
    }

    public static _MainDatabaseHelper getInstance(Context context) {
        // The application context is stored so the singleton does not hold an activity; on later
        // calls the argument is ignored.
        if (mInstance == null) mInstance = new _MainDatabaseHelper(context.getApplicationContext());

        return mInstance;
    }

	public void initDatabase(Context context, String databaseName) {
		// For example, a databaseName of "shop" gives the file name "DATABASE_V1_shop", which
		// getDatabasePath resolves inside the app's database directory.
		DB_PATH_NAME = "DATABASE_V1_"+ databaseName;
		DB_PATH = context.getDatabasePath(DB_PATH_NAME).getPath();
        Debug.d(TAG, "DB_PATH " + DB_PATH);
		// createDataBase must run first so that a file exists at DB_PATH before openDataBase opens
		// it without a create flag.
		try { createDataBase();
            openDataBase();
        } catch(SQLException sqle){
			Debug.e(TAG, "SQLException " + sqle.getMessage());
			new MyAlertDialog(R.string.error, R.string.error_initializing_database, context, null).show();
		} catch(Exception ex){
			Debug.e(TAG, "Exception " + ex.getMessage());
			new MyAlertDialog(R.string.error, R.string.error_initializing_database, context, null).show();
		}
	}

    public String getSQLiteVersion(){
        String version = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // An in-memory database reads the library's version without touching any app file. The
            // result looks like "SQLITE V" followed by that version, or "" if the query fails.
            db = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
            String sql = "select sqlite_version() AS sqlite_version";

            cursor = db.rawQuery(sql, null);
            if(cursor.moveToNext()){
                version = "SQLITE V" + cursor.getString(0);
            }


        } catch (Exception e){
            Debug.e(TAG, "Exception " + e.getMessage());
        } finally {
            if(cursor != null) cursor.close();
            if(db != null) db.close();
        }
        return version;
    }

	/**
	 * Creates an empty database on the system and rewrites it with your own database.
	 * */
	private void createDataBase() {
		// If DB_PATH opens, getWritableDatabase opens or creates the helper's own TAG-named
		// database; the returned handle is not used.
		boolean dbExist = checkDataBase();
		if(dbExist) {
			SQLiteDatabase db = this.getWritableDatabase();
		}

		// Checked again so that the copy below happens only when DB_PATH still cannot be opened.
		dbExist = checkDataBase();

        //By calling this method and empty database will be created into the default system path
        //of your application so we are gonna be able to overwrite that database with our database.
		/// if database doesn't exist, create it and copy the asset database over it
		if(!dbExist){
			// Opens or creates the TAG-named database, then overwrites DB_PATH with the asset. An
			// IOException is only logged, so openDataBase then works on whatever file DB_PATH
			// holds.
			SQLiteDatabase db = this.getReadableDatabase();
			try {copyDataBase(); 
			} catch (IOException e) {Debug.e(TAG, "IOException", e);}
		}
	}

	/**
	 * Check if the database exist and can be opened
	 * @return true if exists and can be opened, false if it doesn't
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		// OPEN_READWRITE carries no create flag, so a missing or unreadable file throws. The
		// exception is logged and the method returns false, which leads createDataBase to copy the
		// asset.
		try {checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		} catch(Exception e){
            Debug.e(TAG, "Exception", e);
		}
		if(checkDB != null) checkDB.close();
		
		return checkDB != null ? true : false;
	}

	/**
	 * Copies your database from your local assets-folder to the just created empty database in the
	 * system folder, from where it can be accessed and handled.
	 * This is done by transferring byte stream.
	 * */
	private void copyDataBase() throws IOException {
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		OutputStream myOutput = new FileOutputStream(DB_PATH);
		// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the loop.
		byte[] buffer = new byte[1024];
		int length;
		while((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * 
	 * @throws SQLException
	 */
	private void openDataBase() throws SQLException {
		String myPath = DB_PATH;
		// Throws SQLException if the file is missing or cannot be opened, which initDatabase turns
		// into an error alert.
		myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

		// Most helpers receive this helper, while a few receive the myDataBase connection opened
		// just above, so that connection must be set before they are built.
		clientHelper = new ClientHelper(this);

		noteHelper = new TicketHelper(this);
        noteDetailTVAHelper = new NoteDetailTVAHelper(this);
        serviceHelper = new ServiceHelper(this);
		totalPeriodHelper = new TotalPeriodHelper(this);
        assetSettingHelper = new AssetSettingHelper(this);
        duplicataHelper = new DuplicataHelper(this);

        roomHelper = new RoomHelper(this);

        serviceCashflowHelper = new ServiceCashflowHelper(this);
        kitchenTracingHelper = new KitchenTracingHelper(this);
        kitchenDisplayHistoryHelper = new KitchenDisplayHistoryHelper(this);

        noteDetailHelper = new NoteDetailHelper(this);
        noteClientHelper = new NoteClientHelper(this);
        ticketAttributeHelper = new TicketAttributeHelper(this);
        paymentHelper = new CashFlowHelper(this);
        archiveHelper = new ArchiveHelper(this);
        sharedNoteHelper = new SharedNoteHelper(this);
        sharedNotePaymentHelper = new SharedNotePaymentHelper(this);
        payerHelper = new PayerHelper(this);
        customFilterHelper = new CustomFilterHelper(this);
        // The tracing helper holds the raw connection; resetTracing later delegates its purge to
        // it.
        customTracingHelper = new CustomTracingHelper(myDataBase);

        webshopOrderHelper = new WebshopOrderHelper(this);

        comProHelper = new DetailCommentHelper(this);
        tvaRateHelper = new TvaRateHelper(myDataBase);

        printerHelper = new PrinterHelper(this);
        clientAttributesHelper = new ClientAttributesHelper(this);
        clientAttributesValuesHelper = new ClientAttributesValuesHelper(myDataBase);

        saleMethodHelper = new SaleMethodHelper(this);

        infoNoteHelper = new InfoNoteHelper(myContext, this);
		
		tvaCodeHelper = new TaxGroupingSQLHelper(this);

        productFavoriteHelper = new ProductFavoriteHelper(this);
        rubricFavoriteHelper = new RubricFavoriteHelper(this);

        clientGroupHelper = new ClientGroupHelper(this);
        orderLevelHelper = new OrderLevelHelper(this);
        timeSlotHelper = new TimeSlotHelper(this);

        stockHistoryHelper = new StockHistoryHelper(this);
        stockModelHelper = new StockModelHelper(this);

        rubricHelper = new RubricHelper(this);

        productHelper = new ProductHelper(this);
        pricePeriodHelper = new PricePeriodHelper(this);
        productGalleryHelper = new ProductGalleryHelper(this);
        productCategoryHelper = new ProductCategoryHelper(this);

        barCodeHelper = new BarCodeHelper(this);

        kitchenLevelHelper = new KitchenLevelHelper(this);
        cbReceiptHelper = new CBReceiptHelper(this);
        pointOfSaleHelper = new PointOfSaleHelper(this);

        accountantBankHelper = new AccountantBankHelper(this);
        noteTvaHelper = new NoteTVAHelper(this);
        additionalTaxHelper = new AdditionalTaxHelper(this);

        permissionHelper = new PermissionHelper(this);
        profileHelper = new ProfileHelper(this);

        logHelper = new OperatorHelper(this);

        paymentMeanHelper = new PaymentMeanHelper(this);

        advancePaymentHelper = new AdvancePaymentHelper(this);

        accountClientHistoryHelper = new AccountClientHistoryHelper(this);
        cashFundHelper = new CashFundHelper(myContext, this);

        noteSignatureHelper = new NoteSignatureHelper(myContext, this);
        justificatifSignatureHelper = new JustificatifSignatureHelper(this);

        accountHelper = new AccountHelper(this);

        notePictureHelper = new NotePictureHelper(myContext, this);

        discountsHelper = new DiscountsHelper(myContext, this);
        discountProductRubricHelper = new DiscountProductRubricHelper(myContext, this);

        gehoInvoicesSyncHelper = new GehoInvoicesSyncHelper(myContext, this);

        waitingNotePmsBookingsHelper = new WaitingNotePmsBookingsHelper(myContext, this);
	}

	@Override
    public synchronized void close() {
    	// The super call closes only the helper's own TAG-named connection, so myDataBase, opened
    	// outside it, is closed separately.
    	super.close();
    	if(myDataBase != null) myDataBase.close();
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Runs a raw query and logs the number of rows it returns
     * @param query
     */
    public void query(String query) {
        Debug.d(TAG, "query = " + query);
        try {
            // getCount makes SQLite actually run the query; SQL errors are logged and not passed
            // to the caller.
            Cursor cursor = myDataBase.rawQuery(query, new String[]{});
            Debug.d(TAG, "query = " + cursor.getCount());
            cursor.close();
        }  catch (SQLException sqle) {
            Debug.e(TAG, "SQLException", sqle);
        }
    }

    public void resetTracing(Context context, String dateFin){
        // dateFin is recorded in the audit line as data_1.
        HashMap<String, String> params = new HashMap<>();
        params.put("data_1", dateFin);

        // AUDIT
        MyApplication.getInstance().getTracing().addNF525Operation(context, NF525_Events.AUDIT_RESET_JET, TracingDatabaseManager.getJsonLine(context, NF525_Events.AUDIT_RESET_JET, params).toString());

        customTracingHelper.reset(dateFin);
    }

    /**
     * Deletes the notes up to the last closed service of a month whose archive is synchronized
     */
    public void reset(Context context) {
        // These four resets run every time, even when the steps below find no note to delete.
        kitchenDisplayHistoryHelper.reset();
        stockHistoryHelper.reset();
        sharedNoteHelper.reset();
        cbReceiptHelper.reset();

        // Finds the most recent note with LEVEL 4 whose SERVICE_DATE is at least one month before
        // now, returning that date with its two-digit month ('%m') and four-digit year ('%Y').
        Cursor cursorPosteriorService = myDataBase.rawQuery(" SELECT SERVICE_DATE, strftime('%m',SERVICE_DATE), strftime('%Y',SERVICE_DATE)" +
                " FROM notes WHERE SERVICE_DATE <= date('now','-1 month') AND LEVEL = 4 " +
                " ORDER BY SERVICE_DATE DESC LIMIT 1 ", null);
        // With no such note, nothing below runs and no rows in the note tables are deleted.
        if (cursorPosteriorService.moveToFirst()){
            String lastServiceCloturer = cursorPosteriorService.getString(0);
            String monthPosteriorService = cursorPosteriorService.getString(1);
            String yearPosteriorService = cursorPosteriorService.getString(2);

            // Builds a period key of the form "M-YYYY-MM" from that service's year and month. The
            // LIKE carries no wildcard, so it matches only that month's archive, and only when it
            // is marked SYNCHRONIZED = 1.
            String querySynchronized = " SELECT PERIOD FROM nf525_fisc_archives WHERE PERIOD" +
                    " LIKE 'M-"+ yearPosteriorService +"-"+ monthPosteriorService +"' AND SYNCHRONIZED = 1 ";
            Debug.d(TAG, querySynchronized);
            Cursor cursorArchives = myDataBase.rawQuery(querySynchronized, null);
            // Notes are deleted only if the archive for that last service's month has been
            // synchronized.
            if (cursorArchives.moveToFirst()){
                //Delete up to the last service whose archive is synchronized

                String queryServices = " SELECT _id FROM notes WHERE SERVICE_DATE <= '"+ lastServiceCloturer +"' AND LEVEL = 4 ";
                Debug.d(TAG, queryServices);
                Cursor cursorServices = myDataBase.rawQuery(queryServices, null);
                if (cursorServices.moveToFirst()){
                    List<String> listId = new ArrayList<>();
                    do{
                        listId.add(cursorServices.getString(0));
                    }while (cursorServices.moveToNext());

                    // Joins the ids with commas for the IN clauses below; for example, ids 3, 7
                    // and 9 become "3,7,9".
                    String noteId = Tools.implode(",", listId);

                    HashMap<String, String> params = new HashMap<>();
                    params.put("data_1", lastServiceCloturer);

                    // The AUDIT_RESET event, carrying the last service date as data_1, is recorded
                    // before any row is deleted.
                    MyApplication.getInstance().getTracing().addNF525Operation(
                            context,
                            NF525_Events.AUDIT_RESET,
                            TracingDatabaseManager.getJsonLine(context, NF525_Events.AUDIT_RESET, params).toString());

                    // Rows in the tables that point at a note through ID_NOTE are deleted first,
                    // and the notes themselves last.
                    myDataBase.delete("duplicatas", "ID_NOTE IN ("+ noteId +") ", null);
                    myDataBase.delete("kitchen_history_v5", "ID_NOTE IN ("+ noteId +") ", null);
                    myDataBase.delete("nf525_note_detail_tvas", "ID_NOTE IN ("+ noteId +") ", null);
                    myDataBase.delete("nf_notes_tva", "ID_NOTE IN ("+ noteId +") ", null);
                    myDataBase.delete("nf_payments", "ID_NOTE IN ("+ noteId +") ", null);
                    myDataBase.delete("note_details", "ID_NOTE IN ("+ noteId +") ", null);
                    myDataBase.delete("note_details_infos", "ID_NOTE IN ("+ noteId +") ", null);
                    myDataBase.delete("notes_clients_informations", "ID_NOTE IN ("+ noteId +") ", null);
                    // The PMS booking table name comes from the helper's companion object, and its
                    // key column is the lowercase id_note.
                    myDataBase.delete(WaitingNotePmsBookingsHelper.Companion.getTABLE(), "id_note IN ("+ noteId +") ", null);
                    myDataBase.delete("notes", "_id IN ("+ noteId +") ", null);
                }
                // Each cursor is closed after its branch, whether or not it returned a row.
                cursorServices.close();
            }
            cursorArchives.close();
        }
        cursorPosteriorService.close();
    }
}
