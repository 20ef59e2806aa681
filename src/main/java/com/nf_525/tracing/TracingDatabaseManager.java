/*
 * Callers first build an event's line with a static getJsonLine, then hand its text to
 * addCustomOperation or addNF525Operation, which store it with a type, code and date.
 * getOperations reads rows back by a set of codes and merges the row's id, type and date into the
 * parsed line. The constructor opens the file for writing at once, so the table exists from then
 * on.
 */
package com.nf_525.tracing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.UserLogManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The trace log: NF525 technical events and the app's own events (CustomEvents), one row each, in
 * a SQLite file of its own (DATABASE_TR) so that it outlives the account databases. Rows are only
 * added, never changed.
 */
public class TracingDatabaseManager extends SQLiteOpenHelper {

    public static final String TAG = "TracingDatabaseManager";

    public static final String DB_NAME = "DATABASE_TR";
    private static final int DB_VERSION = 1;

    public static final String TABLE = "tracing";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TYPE = "TYPE";
    public static final String COLUMN_CODE = "CODE";
    public static final String COLUMN_DATE = "DATE";
    public static final String COLUMN_LINE = "LINE";

    /** Values of COLUMN_TYPE. */
    public static final int TYPE_NF525 = 1;
    public static final int TYPE_CUSTOM = 2;

    /** Keys of a line, besides the data_n fields of the event. */
    public static final String LINE_CODE = "code";
    public static final String LINE_TITLE = "title";
    public static final String LINE_DATE = "date";
    public static final String LINE_ID_OPERATOR = "id_operator";
    public static final String LINE_OPERATOR = "operator";
    public static final String LINE_ID = "id";
    public static final String LINE_TYPE = "type";

    private final Context context;

    /**
     * Opens (or creates) the trace log at once.
     */
    public TracingDatabaseManager(Context context) {
        // The application context is kept, so the helper does not hold on to the Activity that
        // created it.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.context = context.getApplicationContext();
        // Opening here runs onCreate on first use, so the table and its index exist before any
        // insert and before the file path is exported.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The autoincrement _id only grows, which is what lets getOperations sort newest first by
        // id; LINE may be null and is read back as an empty line.
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_TYPE + " INTEGER NOT NULL, "
                + COLUMN_CODE + " INTEGER NOT NULL, "
                + COLUMN_DATE + " TEXT NOT NULL, "
                + COLUMN_LINE + " TEXT)");
        // The index on CODE serves the IN filter of getOperations.
        db.execSQL("CREATE INDEX index_tracing_code ON " + TABLE + " (" + COLUMN_CODE + ")");
    }

    /**
     * With DB_VERSION at 1 this never runs; raising the version without code here keeps the
     * existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 only
    }

    // ------------------------------ lines ----------------------------- //

    public static JSONObject getJsonLine(Context context, CustomEvents event, Map<String, String> data) {
        // Both public overloads reduce their enum to its numeric code and its title resource id.
        return getJsonLine(context, event.getCode(), event.getTitle(), data);
    }

    public static JSONObject getJsonLine(Context context, NF525_Events event, Map<String, String> data) {
        return getJsonLine(context, event.getCode(), event.getTitle(), data);
    }

    /**
     * The line of one event: its code and title, the current date, the logged operator, then every
     * field of data (data_1, data_2 ...) as given.
     */
    private static JSONObject getJsonLine(Context context, int code, int title, Map<String, String> data) {
        JSONObject line = new JSONObject();
        try {
            line.put(LINE_CODE, code);
            // The title is resolved to text when the line is built, so the stored line keeps the
            // wording of the language in use at that moment.
            line.put(LINE_TITLE, context.getString(title));
            // This date is later replaced on read by the row's own insert date.
            line.put(LINE_DATE, Tools.now());
            UserLogManager userLogManager = MyApplication.getInstance().getUserLogManager();
            line.put(LINE_ID_OPERATOR, userLogManager.getLoggedOperatorID());
            line.put(LINE_OPERATOR, userLogManager.getLoggedOperatorName());
            // Data fields are written after the fixed keys, so a field named "code", "title" or
            // "date" replaces that fixed value.
            if (data != null) {
                for (Map.Entry<String, String> field : data.entrySet()) {
                    line.put(field.getKey(), field.getValue());
                }
            }
        } catch (JSONException e) {
            // The partly filled line is still returned.
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        return line;
    }

    // ------------------------------ write ----------------------------- //

    public void addCustomOperation(Context context, CustomEvents event, String line) {
        // The line is stored as given, unparsed; text that is not JSON is dropped later, when
        // getOperations reads it.
        insert(TYPE_CUSTOM, event.getCode(), line);
    }

    public void addNF525Operation(Context context, NF525_Events event, String line) {
        insert(TYPE_NF525, event.getCode(), line);
    }

    private void insert(int type, int code, String line) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, type);
        values.put(COLUMN_CODE, code);
        values.put(COLUMN_DATE, Tools.now());
        values.put(COLUMN_LINE, line);
        // insert returns -1 on failure; the failure is only logged and the caller is not told.
        if (getWritableDatabase().insert(TABLE, null, values) < 0) {
            Debug.e(TAG, "insert failed, code " + code);
        }
    }

    // ------------------------------ read ------------------------------ //

    /**
     * The lines whose event code is in codes (the codes TracingFilterDialog.isCheck() returns),
     * most recent first, each with its row id, type and date. No code gives no line.
     */
    public ArrayList<JSONObject> getOperations(List<Integer> codes) {
        ArrayList<JSONObject> operations = new ArrayList<>();
        // Returning early also avoids building an empty "IN ()" clause, which SQLite would reject.
        if (codes == null || codes.isEmpty()) {
            return operations;
        }
        // For codes [10, 900] this yields "?, ?" with args {"10", "900"}; the codes are bound as
        // arguments, not pasted into the SQL.
        StringBuilder placeholders = new StringBuilder();
        String[] args = new String[codes.size()];
        for (int i = 0; i < codes.size(); i++) {
            placeholders.append(i == 0 ? "?" : ", ?");
            args[i] = String.valueOf(codes.get(i));
        }
        // The column order here fixes the indexes 0 to 3 used below; try-with-resources closes the
        // cursor even if parsing throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{COLUMN_ID, COLUMN_TYPE, COLUMN_DATE, COLUMN_LINE},
                COLUMN_CODE + " IN (" + placeholders + ")", args,
                null, null, COLUMN_ID + " DESC")) {
            while (cursor.moveToNext()) {
                JSONObject operation;
                try {
                    // A null LINE gives an object that holds only the id, type and date.
                    operation = cursor.isNull(3) ? new JSONObject() : new JSONObject(cursor.getString(3));
                    operation.put(LINE_ID, cursor.getLong(0));
                    operation.put(LINE_TYPE, cursor.getInt(1));
                    operation.put(LINE_DATE, cursor.getString(2));
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                    // A row whose line is not valid JSON is skipped, so the list can be shorter
                    // than the matching rows.
                    continue;
                }
                operations.add(operation);
            }
        }
        return operations;
    }

    /**
     * The path of the trace log file, for its export (CopyDatabaseTask.DB_COPY_TRACING).
     */
    public String getDatabasePath() {
        // The path comes from the application context and is valid whether or not the database is
        // open.
        return context.getDatabasePath(DB_NAME).getAbsolutePath();
    }
}
