/*
 * Fetches operators and optional profiles, then rewrites the operator, profile and permission
 * tables in one transaction, so any parse error leaves all three as they were. Operators are
 * replaced on every accepted reply. Profiles and permissions are cleared and rebuilt only when the
 * reply carries a "profiles" array; otherwise they are left untouched. When a handler is given, it
 * gets message 11 before the request.
 */
package com.evvador.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.evvador.R;
import com.evvador.database.PermissionHelper;
import com.evvador.database.datas.OperatorHelper;
import com.evvador.database.datas.ProfileHelper;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the operators of the account (GET /user_logs) and replaces the local ones. The reply
 * holds "list" [{id, firstname, lastname, code, reference, id_profile, archive}] and, optionally,
 * "profiles" [{id, name, archive, permissions: [int]}], which then replace the local profiles and
 * their permissions.
 */
public class _UserLogSync {

    public static String TAG = "_UserLogSync";

    /** The maintenance operator's row is never replaced. */
    private static final String SUPER_ADMIN_ID = "-999";

    /**
     * @return true when the operators were replaced; they are kept as they were otherwise
     */
    public static boolean get(Context context, MyHttpConnection conn, Handler handler) {
        Debug.d(TAG, "get() is called");
        if (handler != null)
            handler.sendMessage(handler.obtainMessage(11, R.string.http_synchronize_operators));

        MyHttpConnection connection = conn == null ? new MyHttpConnection(context) : conn;
        JSONObject response = connection.apiFulleApps(context, "GET", "/user_logs", new JSONObject());
        // A missing "code" counts as accepted (default 1). No reply, a code below 1 or a missing
        // list all keep the local data.
        JSONArray list = response != null && response.optInt("code", 1) >= 1 ? response.optJSONArray("list") : null;
        if (list == null) {
            Debug.e(TAG, "no operator list: " + response);
            return false;
        }
        // An absent or non-array "profiles" gives null, which skips the profile block below.
        JSONArray profiles = response.optJSONArray("profiles");

        SQLiteDatabase db = MyApplication.getInstance().getDatabase().myDataBase;
        db.beginTransaction();
        try {
            // Every operator except the row with the reserved ID is deleted before the reply's
            // operators are inserted.
            db.delete(OperatorHelper.TABLE, "ID != ?", new String[]{SUPER_ADMIN_ID});
            for (int i = 0; i < list.length(); i++) {
                JSONObject operator = list.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("ID", operator.getLong("id"));
                values.put("FIRSTNAME", operator.optString("firstname", ""));
                values.put("LASTNAME", operator.optString("lastname", ""));
                values.put("CODE", operator.optString("code", ""));
                // isNull is true for both a missing key and a JSON null, and both are stored as
                // SQL NULL instead of text from optString.
                values.put("REFERENCE", operator.isNull("reference") ? null : operator.optString("reference"));
                // optLong gives 0 when id_profile is missing.
                values.put("ID_PROFILE", operator.optLong("id_profile"));
                values.put("ARCHIVE", operator.optInt("archive", 0));
                db.insert(OperatorHelper.TABLE, null, values);
            }
            if (profiles != null) {
                db.delete(ProfileHelper.TABLE, null, null);
                // Permissions are cleared with the profiles because each permission row refers to
                // a profile id.
                db.delete(PermissionHelper.TABLE, null, null);
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject profile = profiles.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("ID", profile.getLong("id"));
                    values.put("NAME", profile.optString("name", ""));
                    values.put("ARCHIVE", profile.optInt("archive", 0));
                    db.insert(ProfileHelper.TABLE, null, values);
                    JSONArray permissions = profile.optJSONArray("permissions");
                    // A profile without a permissions array gets no permission rows. Each int
                    // becomes one row; for example, profile 3 with [1,5] gives (3,1) and (3,5).
                    for (int p = 0; permissions != null && p < permissions.length(); p++) {
                        ContentValues permission = new ContentValues();
                        permission.put("ID_PROFILE", profile.getLong("id"));
                        permission.put("ID_PERMISSION", permissions.getInt(p));
                        db.insert(PermissionHelper.TABLE, null, permission);
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return false;
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back, so a JSONException
            // leaves operators, profiles and permissions unchanged.
            db.endTransaction();
        }
        return true;
    }
}
