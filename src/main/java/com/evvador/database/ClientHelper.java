/*
 * Stores and queries client records in the local SQLite table "clients", which has a local
 * autoincrement _id and a remote ID column that most methods match on. The constructor borrows the
 * database from _MainDatabaseHelper and creates the table, the index and the later columns,
 * logging and ignoring SQL errors such as an already existing table. Reads go through the fixed
 * COLUMNS projection and generate(), which rebuilds a Client by cursor position, so the array
 * order and the indexes used there must stay in step. Writes go through getContentValues(). A bulk
 * JSON import first sets ARCHIVE to 2 on all rows, then upserts each received client by remote ID
 * inside one transaction, so clients absent from the import drop out of the queries that require
 * ARCHIVE = 0.
 */
package com.evvador.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvador.datas.clients.Client;
import com.evvador.tools.SQLQuery;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientHelper {

    private static final String TAG = "ClientHelper";

    private static final String CLIENTS             = "clients";
    /**
     * Holds the remote identifier, separate from the local _id; most lookups and updates here
     * match on this column, and initialize() creates an index on it.
     */
    private static final String COLUMN_CLOUD_ID     = "ID";
    private static final String COLUMN_DATE         = "DATE";
    private static final String COLUMN_CIVILITY     = "CIVILITY";
    private static final String COLUMN_FIRSTNAME    = "FIRSTNAME";
    private static final String COLUMN_LASTNAME     = "LASTNAME";
    private static final String COLUMN_SOCIETY      = "SOCIETY";
    private static final String COLUMN_MAIL         = "MAIL";
    private static final String COLUMN_MAIL_2       = "MAIL_2";
    private static final String COLUMN_MOBILE       = "MOBILE";
    private static final String COLUMN_PHONE        = "PHONE";
    private static final String COLUMN_ADDRESS      = "ADDRESS";
    private static final String COLUMN_POSTAL       = "POSTAL";
    private static final String COLUMN_CITY         = "CITY";
    private static final String COLUMN_DESCRIPTION  = "DESCRIPTION";
    private static final String COLUMN_BIRTHDAY     = "BIRTHDAY";
    private static final String COLUMN_CATEGORY     = "CATEGORY";
    private static final String COLUMN_SEND_BY      = "SEND_BY";
    private static final String COLUMN_REFERENCE    = "REFERENCE";
    private static final String COLUMN_ID_GROUP     = "ID_GROUP";
    private static final String COLUMN_POINTS_NUMBER  = "POINTS_NUMBER";
    private static final String COLUMN_CREDIT_AMOUNT  = "CREDIT_AMOUNT";
    private static final String COLUMN_SIRET   = "SIRET";
    private static final String COLUMN_TVA     = "TVA";
    private static final String COLUMN_NAF     = "NAF";
    private static final String COLUMN_SUPPLIER     = "SUPPLIER";
    private static final String COLUMN_ID_CLIENT_ACCOUNT    = "ID_CLIENT_ACCOUNT";
    private static final String COLUMN_FIDELITY_POINTS      = "FIDELITY_POINTS";
    private static final String COLUMN_ARCHIVE              = "ARCHIVE";
    private static final String COLUMN_ENABLE_MARKETING     = "ENABLE_MARKETING";
    private static final String COLUMN_CREDIT_FIDELITY_AMOUNT = "CREDIT_FIDELITY_AMOUNT";

    /**
     * Projection order fixes the cursor positions that generate() reads: 1 civility, 2 to 11 first
     * name through city, 12 send-by, 13 remote ID, 15 reference, 16 group, 18 description, 19
     * birthday, 20 category, 21 credit, 25 supplier, 26 account, 27 fidelity points, 29 archive,
     * 30 marketing, 31 fidelity credit. FIDELITY_POINTS is listed at both 27 and 28, so adding or
     * removing any entry shifts every later index.
     */
    private static final String[] COLUMNS = {
            "_id", COLUMN_CIVILITY, COLUMN_FIRSTNAME,
            COLUMN_LASTNAME, COLUMN_SOCIETY, COLUMN_MAIL, COLUMN_MAIL_2, COLUMN_MOBILE,
            COLUMN_PHONE, COLUMN_ADDRESS, COLUMN_POSTAL, COLUMN_CITY, COLUMN_SEND_BY,
            COLUMN_CLOUD_ID, COLUMN_DATE, COLUMN_REFERENCE,COLUMN_ID_GROUP, COLUMN_POINTS_NUMBER,
            COLUMN_DESCRIPTION, COLUMN_BIRTHDAY, COLUMN_CATEGORY, COLUMN_CREDIT_AMOUNT,
            COLUMN_SIRET, COLUMN_TVA, COLUMN_NAF, COLUMN_SUPPLIER, COLUMN_ID_CLIENT_ACCOUNT,
            COLUMN_FIDELITY_POINTS, COLUMN_FIDELITY_POINTS, COLUMN_ARCHIVE, COLUMN_ENABLE_MARKETING,
            COLUMN_CREDIT_FIDELITY_AMOUNT
    };

    /**
     * Borrowed from _MainDatabaseHelper; nothing in this class opens or closes it.
     */
    private final SQLiteDatabase myDataBase;

	/**
	 * Needs an open database, because initialize() runs DDL on it at once; being package-private,
	 * it can only be built from inside the database package.
	 */
	ClientHelper(_MainDatabaseHelper database){
        this.myDataBase = database.myDataBase;

        initialize();
	}

    private void initialize(){
        try {
            // Throws SQLException once the table exists; the catch only logs, so the index and
            // column steps still run on every construction.
            myDataBase.execSQL("CREATE TABLE " + CLIENTS + " (" + "_id" + " INTEGER " +
                    "PRIMARY KEY AUTOINCREMENT, " + COLUMN_CLOUD_ID + " INTEGER, " + COLUMN_DATE +
                    " TEXT, " + COLUMN_CIVILITY + " INTEGER, " + COLUMN_BIRTHDAY + " TEXT, " +
                    COLUMN_CITY + " TEXT, " + COLUMN_POSTAL + " TEXT, "  +
                    COLUMN_ADDRESS + " TEXT, " + COLUMN_MAIL_2 + " TEXT, " + COLUMN_MAIL +
                    " TEXT, " + COLUMN_MOBILE + " TEXT, " + COLUMN_PHONE +
                    " TEXT, " + COLUMN_SOCIETY + " TEXT, " + COLUMN_SEND_BY +
                    " INTEGER, " + COLUMN_FIRSTNAME + " TEXT, " + COLUMN_LASTNAME +
                    " TEXT, " + COLUMN_SIRET + " TEXT, " + COLUMN_TVA +
                    " TEXT, " + COLUMN_NAF + " TEXT, "  + COLUMN_CATEGORY
                    + " INTEGER, " + COLUMN_DESCRIPTION + " TEXT, "  + COLUMN_CREDIT_AMOUNT
                    + " REAL, " + COLUMN_POINTS_NUMBER + " REAL, " + COLUMN_ID_GROUP + " INTEGER, " +
                    COLUMN_REFERENCE + " TEXT"
            + ")");
        }catch (SQLException e){
            Debug.e("_MainDatabaseHelper", "SQLException", e);
        }

        try {
            // Like the table, this throws once the index exists and the error is only logged.
            myDataBase.execSQL(" CREATE INDEX index_by_cloud_id ON "
                    + CLIENTS + "("+COLUMN_CLOUD_ID+")");
        }catch (SQLException e){
            Debug.e(TAG, "SQLException", e);
        }

        // Each ALTER has its own try, so a column that already exists does not skip the others.
        addColumn(COLUMN_CREDIT_FIDELITY_AMOUNT, "REAL DEFAULT 0");
        // ALTER appends these after REFERENCE in the physical table, but every read uses the
        // explicit COLUMNS projection, so physical column order does not affect cursor positions.
        addColumn(COLUMN_ENABLE_MARKETING, "INTEGER DEFAULT 0");
        addColumn(COLUMN_FIDELITY_POINTS, "REAL");
        addColumn(COLUMN_ID_CLIENT_ACCOUNT, "INTEGER");
        addColumn(COLUMN_ARCHIVE, "INTEGER");
        addColumn(COLUMN_SUPPLIER, "INTEGER");

    }

    /**
     * SQLite rejects ADD COLUMN for a name that already exists; that error is logged, so calling
     * this on each start leaves an up-to-date table unchanged.
     */
    private void addColumn(String column, String type) {
        try {
            myDataBase.execSQL("ALTER TABLE "+CLIENTS+" ADD COLUMN " + column + " " + type);
        }catch (SQLException e){
            Debug.e(TAG, "SQLException", e);
        }
    }

    /**
     * Builds the list query for get(): the collected conditions go through Tools.implode with "
     * AND ", only the text filter is bound as arguments, and rows are paged by offset and limit.
     */
    private Cursor initRequest(String filter, int category, long idGroup, int offset, int limit){
        Debug.d(TAG, "initRequest() is called");
        Debug.d(TAG,"filter = "+filter);
        Debug.d(TAG,"category "+category);
        Debug.d(TAG,"start "+offset);
        Debug.d(TAG,"count "+limit);

        ArrayList<String> conditionsString = new ArrayList<>();
        String[] conditionsArgs = null;

        // Category 3 selects suppliers through the SUPPLIER flag instead of CATEGORY; any other
        // positive value must equal CATEGORY, and zero or a negative value adds no category
        // condition.
        if( category == 3 ){
            // FOURNISSEUR
            conditionsString.add(" "+COLUMN_SUPPLIER+" = 1 ");
        }else if( category > 0 ){
            conditionsString.add(" " + COLUMN_CATEGORY + " = " + category);
        }

        // Group and category are numbers concatenated into the SQL; zero or negative idGroup means
        // no group condition.
        if( idGroup > 0 ){
            conditionsString.add(" " + COLUMN_ID_GROUP + " = " + idGroup);
        }

        // Always added, so the WHERE clause is never empty, and rows with ARCHIVE 2 after a
        // re-import, or any other value but 0, are left out.
        conditionsString.add(" "+COLUMN_ARCHIVE+" = 0 ");

        if(filter != null && !filter.trim().isEmpty()) {
            // Example: "  Dupont " becomes "dupont" and each argument "%dupont%", a substring
            // match. Lowercasing uses the device default locale.
            filter = (filter.trim().toLowerCase(Locale.getDefault()));

            // Seven identical arguments, one per ? below and in the same order: first name, last
            // name, society, reference, mail, mobile, phone. Searching one more column needs one
            // more argument here.
            conditionsArgs = new String[]{"%" + filter + "%", "%" + filter + "%",
                    "%" + filter + "%", "%" + filter + "%", "%" + filter + "%",
                    "%" + filter + "%", "%" + filter + "%"};

            // The three name columns and their patterns pass through
            // SQLQuery.getReplaceAccentString; COALESCE turns NULL columns into empty strings so
            // LIKE compares text instead of yielding NULL.
            conditionsString.add(
                    " (" + "COALESCE("+  new SQLQuery().getReplaceAccentString("LOWER("+COLUMN_FIRSTNAME+")")
                         + ", '') LIKE "+ new SQLQuery().getReplaceAccentString("?")
                         + "OR COALESCE("+  new SQLQuery().getReplaceAccentString("LOWER("+COLUMN_LASTNAME+")")
                         + ", '') LIKE "+ new SQLQuery().getReplaceAccentString("?")
                         + "OR COALESCE("+  new SQLQuery().getReplaceAccentString("LOWER("+COLUMN_SOCIETY+")")
                         + ", '') LIKE "+ new SQLQuery().getReplaceAccentString("?")
                         + "OR LOWER(COALESCE(" + COLUMN_REFERENCE + ", '')) LIKE ?"
                         + " OR LOWER(COALESCE(" + COLUMN_MAIL + ", '')) LIKE ?"
                         + " OR LOWER(COALESCE(" + COLUMN_MOBILE + ", '')) LIKE ?"
                         + " OR LOWER(COALESCE(" + COLUMN_PHONE + ", '')) LIKE ? ) ");
        }

        String limitString = "";

        // SQLite's "offset, count" LIMIT form: offset 20 and limit 10 give "20, 10", rows 21 to
        // 30. With limit 0 or less the string stays empty, no LIMIT is applied and offset is
        // ignored.
        if(limit > 0) {
            limitString = offset+", "+limit;
        }

        // Rows with category 1 sort by upper-cased last name, all others by upper-cased society;
        // in a mixed list both keys are compared together.
        return myDataBase.query(CLIENTS, COLUMNS, Tools.implode(" AND ", conditionsString), conditionsArgs, null, null, " CASE " + COLUMN_CATEGORY + " WHEN 1 " + "THEN UPPER(" + COLUMN_LASTNAME + ") ELSE UPPER(" + COLUMN_SOCIETY + ") END ", limitString);
    }

	/**
	 * Returns an empty list when nothing matches; groups are loaded with withGroup false, and the
	 * cursor is closed after the loop.
	 */
	public List<Client> get(String filter, int category, long idGroup, int offset, int limit){
		List<Client> clientList = new ArrayList<>();
		Cursor cursor = initRequest(filter, category, idGroup, offset, limit);
		if (cursor.moveToFirst()){
			do{
				Client client = generate(cursor, false);
				clientList.add(client);
			}while (cursor.moveToNext());
		}
		cursor.close();

		return clientList;
	}

    /**
     * Suppliers ordered by society name; this query has no ARCHIVE condition, so rows with any
     * archive value are returned.
     */
    public List<Client> getProviders(){
        List<Client> clientList = new ArrayList<>();
        Cursor cursor = myDataBase.query(CLIENTS, COLUMNS, COLUMN_SUPPLIER+" = 1", null, null, null, COLUMN_SOCIETY);
        if (cursor.moveToFirst()){
            do{
                Client client = generate(cursor, false);
                clientList.add(client);
            }while (cursor.moveToNext());
        }
        cursor.close();

        return clientList;
    }

    /**
     * Finds clients whose BIRTHDAY has the same month and day as c, in any year and with no
     * ARCHIVE condition. strftime returns NULL for text SQLite cannot read as a date, so such rows
     * never match.
     */
    public ArrayList<Client> getBirthdays(Calendar c){
        ArrayList<Client> clients = new ArrayList<>();

        int month = c.get(Calendar.MONTH) + 1; // +1 car les mois commence à 0
        int day = c.get(Calendar.DAY_OF_MONTH);
        String monthString ;

        // Zero-padding matches strftime's two-digit output: 5 March gives "03" and "05". The LIKE
        // patterns have no wildcards, so they act as equality.
        if( month < 10 ){
            monthString = "0"+month;
        }else{
            monthString  = ""+month ;
        }

        String dayString;
        if( day < 10 ){
            dayString = "0"+day;
        }else{
            dayString  = ""+day ;
        }

        String where = " strftime('%m', " + COLUMN_BIRTHDAY + ") LIKE '" + monthString + "' AND"
                + " strftime('%d', " + COLUMN_BIRTHDAY + ") LIKE '" + dayString + "'";

        Cursor cClients = myDataBase.query(CLIENTS, COLUMNS, where, null, null, null, null);

        if (cClients.moveToFirst()) {
            do {
                Client client = generate(cClients, false);
                clients.add(client);
            } while (cClients.moveToNext());
        }
        cClients.close();

        return clients;
    }

    /**
     * Adds the deltas to the stored values instead of overwriting them: a stored 10.50 plus 2.25
     * becomes 12.75, which is then passed through Tools.round with 2. Returns false when no row
     * has this remote ID or when the update changes no row.
     */
    public boolean updateCredit(long cloudID, float amount, float creditFidelityAmount){
        Cursor c = myDataBase.query(CLIENTS, new String[]{COLUMN_CREDIT_AMOUNT, COLUMN_CREDIT_FIDELITY_AMOUNT}, COLUMN_CLOUD_ID+" = ?", new String[]{String.valueOf(cloudID)}, null, null, null);
        boolean success = false;
        if (c.moveToFirst()){
            float credit = c.getFloat(0) + amount;
            float creditFidelity = c.getFloat(1) + creditFidelityAmount;
            credit = Tools.round(credit, 2);
            creditFidelity = Tools.round(creditFidelity, 2);
            success = setCreditCloud(cloudID, credit, creditFidelity);
        }
        c.close();
        return success;
    }

    /**
     * The increment is done in SQL, so no prior read is needed; in SQLite NULL plus a number is
     * NULL, so a NULL FIDELITY_POINTS stays NULL. An unknown remote ID updates nothing and nothing
     * is reported.
     */
    public void updateFidelityPoints(long idCloudClient, float fidelityPointsNumber){

        String query = " UPDATE "+CLIENTS+" SET "+COLUMN_FIDELITY_POINTS+" = ( "+COLUMN_FIDELITY_POINTS+" + "+fidelityPointsNumber+" ) ";
        query += " WHERE "+COLUMN_CLOUD_ID+" = "+idCloudClient;

        myDataBase.execSQL(query);
    }

    /**
     * idClient is matched against the remote ID column, not the local _id; the name is bound and
     * the id concatenated.
     */
    public void updateFirstname(long idClient, String firstName){

        String query = " UPDATE "+CLIENTS+" SET "+COLUMN_FIRSTNAME+" = ?";
        query += " WHERE "+COLUMN_CLOUD_ID+" = "+idClient;

        myDataBase.execSQL(query, new Object[]{firstName});
    }

    /**
     * Same pattern as updateFirstname, for the last name.
     */
    public void updateLastname(long idClient, String lastName){

        String query = " UPDATE "+CLIENTS+" SET "+COLUMN_LASTNAME+" = ?";
        query += " WHERE "+COLUMN_CLOUD_ID+" = "+idClient;

        myDataBase.execSQL(query, new Object[]{lastName});
    }

    /**
     * Writes both credits as absolute values; true when at least one row with this remote ID was
     * updated.
     */
    private boolean setCreditCloud(long cloudID, float creditAmount, float creditFidelityAmount){
        Debug.d(TAG, "setCreditCloud() is called");
        Debug.d(TAG,"cloudID = "+cloudID+" / credit = "+creditAmount+" / creditFidelity = "+creditFidelityAmount);
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CREDIT_AMOUNT, creditAmount);
        cv.put(COLUMN_CREDIT_FIDELITY_AMOUNT, creditFidelityAmount);
        return myDataBase.update(CLIENTS, cv, COLUMN_CLOUD_ID+" = ?", new String[]{String.valueOf(cloudID)}) > 0;
    }

    /**
     * Maps every stored field except _id and POINTS_NUMBER, so the same values serve insert and
     * update. Booleans become 1 or 0, a missing group becomes -99, and DATE is set to Tools.now()
     * on each write rather than read from the client.
     */
    private ContentValues getContentValues(final Client client){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CLOUD_ID, client.getId());
        cv.put(COLUMN_CIVILITY, client.getCivility());
        cv.put(COLUMN_FIRSTNAME, client.getFirstName());
        cv.put(COLUMN_LASTNAME, client.getLastName());
        cv.put(COLUMN_SOCIETY, client.getSociety());
        cv.put(COLUMN_MAIL, client.getMail());
        cv.put(COLUMN_MAIL_2, client.getSecondaryMail());
        cv.put(COLUMN_MOBILE, client.getMobile());
        cv.put(COLUMN_PHONE, client.getPhone());
        cv.put(COLUMN_ADDRESS, client.getAddress());
        cv.put(COLUMN_POSTAL, client.getPostalCode());
        cv.put(COLUMN_CITY, client.getCity());
        cv.put(COLUMN_DESCRIPTION, client.getDescription());
        cv.put(COLUMN_BIRTHDAY, client.getBirthDate());
        cv.put(COLUMN_CATEGORY, client.getCategory());
        cv.put(COLUMN_SEND_BY, client.getSendBy() ? 1 : 0);
        cv.put(COLUMN_REFERENCE, client.getReference());
        cv.put(COLUMN_SIRET, client.getSiret());
        cv.put(COLUMN_TVA, client.getTva());
        cv.put(COLUMN_NAF, client.getNaf());
        cv.put(COLUMN_SUPPLIER, client.getIsSupplier() ? 1 : 0);
        cv.put(COLUMN_ID_GROUP, client.getGroup() != null ? client.getGroup().getId() : -99L);
        cv.put(COLUMN_CREDIT_AMOUNT, client.getCreditAmount());
        cv.put(COLUMN_CREDIT_FIDELITY_AMOUNT, client.getCreditFidelityAmount());
        cv.put(COLUMN_DATE, Tools.now());
        cv.put(COLUMN_ID_CLIENT_ACCOUNT, client.getIdClientAccount());
        cv.put(COLUMN_FIDELITY_POINTS, client.getFidelityPoints());
        cv.put(COLUMN_ARCHIVE, client.getArchive());
        cv.put(COLUMN_ENABLE_MARKETING, client.getEnableMarketing() ? 1 : 0);

        return cv;
    }

    /**
     * setTransactionSuccessful is reached only if insertDB finishes, so any exception, including a
     * JSONException from one element, rolls back the archive marking and all inserts. The
     * exception is logged and not rethrown, so a caller gets no signal that the import failed.
     */
    public void insert(final JSONArray jsonArray) {
        myDataBase.beginTransaction();
        try {
            Debug.d(TAG, "insert() is called / jsonArray = " + jsonArray.length());
            insertDB(jsonArray);
            myDataBase.setTransactionSuccessful();
        }catch (Exception e) {
            Debug.e(TAG, "insert() failed, import rolled back", e);
        } finally {
            myDataBase.endTransaction();
        }
        Debug.d(TAG, "insert() is finished");
    }

	/**
	 * Sets ARCHIVE to 2 on all rows first, then upserts each element; rows matched by remote ID
	 * are rewritten with the client's own archive value, while rows not in the array keep 2.
	 */
	private void insertDB(final JSONArray jsonArray) throws JSONException{
		remove();
        for(int i = 0 ; i < jsonArray.length(); i++){
            // Each element is turned into a string and parsed again, so it must be a JSON object
            // or a string holding one; anything else throws JSONException and aborts the whole
            // import.
            String string = jsonArray.get(i).toString();
            JSONObject object = new JSONObject(string);

            insert(new Client(object));
        }
	}

    /**
     * Single-client variant with no transaction and no archive marking; a JSONException from the
     * Client constructor is logged at debug level and the client is skipped.
     */
    public void insert(JSONObject clientJson) {
        try {
            insert(new Client(clientJson));
        }catch (JSONException e){ Debug.d(TAG, "JSONException "+e.getMessage());}
    }

	/**
	 * Upserts by remote ID: an ID above 0 that already exists updates that local row, otherwise a
	 * new row is inserted. A client with ID 0 or less is always inserted, so saving it twice
	 * creates two rows. Returns true on every path.
	 */
	public boolean insert(final Client client) {
        ContentValues cv = getContentValues(client);

        if( client.getId() > 0 ) {
            // chercher l'id local correspondant au cloud id : mise à jour si trouvé, sinon insertion

            long localID = -1;
            // If several rows share the remote ID, only the first one returned is updated.
            Cursor cursor = myDataBase.query(CLIENTS, new String[]{"_id", COLUMN_CLOUD_ID}, COLUMN_CLOUD_ID + " = ?", new String[]{String.valueOf(client.getId())}, null, null, null);
            boolean found = cursor.moveToFirst();
            if (found) {
                localID = cursor.getLong(0);
            }
            cursor.close();

            if (found) {
                myDataBase.update(CLIENTS, cv, "_id" + " = ?", new String[]{String.valueOf(localID)});
                return true;
            }
        }

        myDataBase.insert(CLIENTS, null, cv);

        return true;
    }

    /**
     * Matches the reference as a prefix among active rows, then reloads the first match in full
     * through getByCloudID. Blank input returns null; a null argument throws NullPointerException
     * at trim().
     */
    public Client getReference(String cloudReference){
        if( cloudReference.trim().isEmpty() ){
            return null;
        }

        long cloudID = 0;
        String[] conditionsArgs = {cloudReference+"%"};

        String[] columns = {COLUMN_CLOUD_ID};

        String condition = " ( " +  COLUMN_REFERENCE + " LIKE ? ";

        try{
            // For numeric input a second prefix uses the parsed integer, which drops leading
            // zeros: "007" also matches references starting with "7". Non-numeric input throws
            // NumberFormatException, which is logged, and only the bound pattern is used.
            condition += " OR " + COLUMN_REFERENCE + " LIKE '" + Integer.valueOf(cloudReference) + "%'";
        }catch ( NumberFormatException e ){
            Debug.e(TAG, "NumberFormatException", e);
        }

        condition += " ) ";

        // Only rows with ARCHIVE 0 can match; with several matches the first row SQLite returns
        // wins, as no order is given.
        condition += " AND " + COLUMN_ARCHIVE + " = 0 ";

        Cursor cur = myDataBase.query(CLIENTS, columns, condition, conditionsArgs, null, null, null);

        Client client = null;
        if(cur.moveToFirst()){
            cloudID = cur.getLong(0);
            client = getByCloudID(cloudID);
        }
        cur.close();

        return client;
    }

	/**
	 * Zero or negative IDs return null without a query. Ordering by ARCHIVE puts the lowest value
	 * first, so when several rows share a remote ID an active one (0) is chosen.
	 */
	public Client getByCloudID(long cloudId){
		Client client = null;
		if (cloudId <= 0)
			return null;

		Cursor cursor = myDataBase.query(CLIENTS, COLUMNS, COLUMN_CLOUD_ID + " = ?", new String[]{String.valueOf(cloudId)}, null, null, COLUMN_ARCHIVE);

		if (cursor.moveToFirst())
			client = generate(cursor, true);
		cursor.close();

		return client;
	}

	/**
	 * Every index here depends on the COLUMNS order; withGroup is passed to clientGroupHelper.get
	 * together with the group ID from position 16.
	 */
	private Client generate(Cursor cursor, boolean withGroup) {
        Client client =  new Client(
                cursor.getLong(13),
                cursor.getInt(1),
                cursor.getInt(20),
                cursor.getInt(25) == 1,
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getString(8),
                cursor.getString(9),
                cursor.getString(10),
                cursor.getString(11),
                cursor.getString(15),
                MyApplication.getInstance().getDatabase().clientGroupHelper.get(cursor.getLong(16), withGroup),
                cursor.getString(18),
                cursor.getString(22),
                cursor.getString(23),
                cursor.getString(24),
                cursor.getString(19)
        );

        client.setCreditAmount(cursor.getFloat(21));
        client.setCreditFidelityAmount(cursor.getFloat(31));
        client.setSendBy(cursor.getInt(12) == 1);
        client.setIdClientAccount(cursor.getLong(26));

        // trouver le pays
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // Parsing with a null default region only succeeds for numbers written in international
        // form with a leading +; others throw NumberParseException, which is ignored and leaves
        // the country unset.
        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(client.getMobile(), null);
            client.setPhoneCountry(phoneUtil.getRegionCodeForNumber(number));
        } catch (NumberParseException e) { }

        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(client.getPhone(), null);
            client.setPhone2Country(phoneUtil.getRegionCodeForNumber(number));
        } catch (NumberParseException e) { }

        // Position 27 holds FIDELITY_POINTS; 28 repeats it and is not read, so archive comes from
        // 29.
        client.setFidelityPoints(cursor.getFloat(27));

        client.setArchive(cursor.getInt(29));
        client.setEnableMarketing(cursor.getInt(30) == 1);

        return client;
	}

	/**
	 * Deletes the row instead of archiving it; true when at least one row with this remote ID was
	 * removed.
	 */
	public boolean remove(long cloudID){
		return myDataBase.delete(CLIENTS, COLUMN_CLOUD_ID + " = " + cloudID, null) > 0;
	}

	/**
	 * True when any row of the notes table has this remote client ID in ID_CLOUD_CLIENT.
	 */
	public boolean isUsed(final long cloudID){
		Cursor cSession = myDataBase.query("notes", new
                String[]{"_id"}, " ID_CLOUD_CLIENT = ? "
                , new String[]{String.valueOf(cloudID)}, null, null, null);

		boolean exist = (cSession.getCount() > 0) ;

		cSession.close();
		return exist;
	}

	/**
	 * Has no WHERE clause, so every row is changed; its only caller is insertDB, inside the import
	 * transaction, so a failed import also undoes this marking.
	 */
	private void remove(){
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ARCHIVE, 2); // 2 : marks every existing client before a full re-import

        myDataBase.update(CLIENTS, cv, null, null);
	}

    /**
     * Returns 0 when no row has this remote ID.
     */
    public float getFidelityPoints(long idClient){
        float fidelityPoints = 0;

        String[] conditionsArgs = {String.valueOf(idClient)};
        String[] columns = {COLUMN_FIDELITY_POINTS};
        String condition = COLUMN_CLOUD_ID+" = ? ";
        Cursor cursor = myDataBase.query(CLIENTS, columns, condition, conditionsArgs, null, null, null);

        if(cursor.moveToFirst()){
            fidelityPoints = cursor.getFloat(0);
        }
        cursor.close();
        return fidelityPoints;
    }
}
