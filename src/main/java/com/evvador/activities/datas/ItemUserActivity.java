/*
 * Lists operators from the local operator table, leaving out the row whose id is SUPER_ADMIN_ID,
 * sorted by last name and then first name, each shown as its full name over its profile's name.
 * canArchive is on, and isItemArchived reads the ARCHIVE flag of each row. The edit dialog opens
 * only when at least one active profile exists. It fills the names, code, reference and a profile
 * spinner, checks the entry and passes a JSON object to the base class's save. synchronizeData
 * runs _UserLogSync on a worker thread and posts the outcome to the shared handler.
 */
package com.evvador.activities.datas;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.database.datas.OperatorHelper;
import com.evvador.database.datas.ProfileHelper;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.http._UserLogSync;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operators of the account (name, login code, badge reference and profile), on /user_logs. The
 * rows are read from the local operator table that _UserLogSync fills.
 */
public class ItemUserActivity extends ItemDataActivity<ItemUserActivity.Operator> {

    private static final String TAG = "ItemUserActivity";

    /** The maintenance operator is never listed. */
    private static final String SUPER_ADMIN_ID = "-999";

    /**
     * One row of the local operator table.
     */
    static class Operator {
        /**
         * Columns of one row; the text fields are never null after construction.
         */
        final long id;
        final String firstName, lastName, code, reference;
        final long idProfile;
        final boolean archived;

        /**
         * Null text columns become empty strings, so getItemTitle and the dialog can concatenate
         * and set them without checks.
         */
        Operator(long id, String firstName, String lastName, String code, String reference, long idProfile, boolean archived) {
            this.id = id;
            this.firstName = firstName == null ? "" : firstName;
            this.lastName = lastName == null ? "" : lastName;
            this.code = code == null ? "" : code;
            this.reference = reference == null ? "" : reference;
            this.idProfile = idProfile;
            this.archived = archived;
        }
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.users);
    }

    @Override
    protected String getApiPath() {
        return "/user_logs";
    }

    @Override
    protected List<Operator> loadItems() {
        List<Operator> operators = new ArrayList<>();
        SQLiteDatabase db = MyApplication.getInstance().getDatabase().myDataBase;
        // The id is passed as a bound argument, so the excluded row is filtered in SQL, and
        // ordering is done by the query.
        Cursor cursor = db.query(OperatorHelper.TABLE,
                new String[]{"ID", "FIRSTNAME", "LASTNAME", "CODE", "REFERENCE", "ID_PROFILE", "ARCHIVE"},
                "ID != ?", new String[]{SUPER_ADMIN_ID}, null, null, "LASTNAME, FIRSTNAME");
        if (cursor.moveToFirst()) {
            do {
                // Indices follow the projection order above. ARCHIVE counts as archived only when
                // it equals exactly 1.
                operators.add(new Operator(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getString(4), cursor.getLong(5), cursor.getInt(6) == 1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return operators;
    }

    /**
     * Active profiles as [ids, names].
     */
    private void loadProfiles(List<Long> ids, List<String> names) {
        SQLiteDatabase db = MyApplication.getInstance().getDatabase().myDataBase;
        // Only profiles with ARCHIVE = 0 are read, ordered by name. Ids and names are appended
        // together, so one index points to the same profile in both lists.
        Cursor cursor = db.query(ProfileHelper.TABLE, new String[]{"ID", "NAME"}, "ARCHIVE = ?", new String[]{"0"}, null, null, "NAME");
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Runs one query for each call. An unknown profile id or a null name gives an empty subtitle.
     */
    private String getProfileName(long idProfile) {
        String name = "";
        Cursor cursor = MyApplication.getInstance().getDatabase().myDataBase.query(ProfileHelper.TABLE, new String[]{"NAME"}, "ID = ?",
                new String[]{String.valueOf(idProfile)}, null, null, null);
        if (cursor.moveToFirst() && cursor.getString(0) != null)
            name = cursor.getString(0);
        cursor.close();
        return name;
    }

    @Override
    protected long getItemId(Operator item) {
        return item.id;
    }

    @Override
    protected String getItemTitle(Operator item) {
        // The trim removes the joining space when one part is empty, so an operator with only a
        // last name shows that name alone.
        return (item.firstName + " " + item.lastName).trim();
    }

    @Override
    protected String getItemSubtitle(Operator item) {
        return getProfileName(item.idProfile);
    }

    @Override
    protected boolean canArchive() {
        return true;
    }

    @Override
    protected boolean isItemArchived(Operator item) {
        return item.archived;
    }

    @Override
    protected void editItem(Operator item) {
        List<Long> profileIds = new ArrayList<>();
        List<String> profileNames = new ArrayList<>();
        loadProfiles(profileIds, profileNames);
        // With no active profile the spinner would be empty and no id_profile could be chosen, so
        // an error shows and the dialog is not opened.
        if (profileIds.isEmpty()) {
            AlertView.showError(R.string.datascreens_error_no_profile, this);
            return;
        }

        MyDialog dialog = new MyDialog(this, View.inflate(this, R.layout.user_dialog, null));
        dialog.setTitle(R.string.users);
        EditText firstName = dialog.getView().findViewById(R.id.editText1);
        EditText lastName = dialog.getView().findViewById(R.id.editText2);
        EditText code = dialog.getView().findViewById(R.id.editText3);
        EditText reference = dialog.getView().findViewById(R.id.editText4);
        Spinner profile = dialog.getView().findViewById(R.id.spinner1);

        ArrayAdapter<String> profileAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, profileNames);
        profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        profile.setAdapter(profileAdapter);

        if (item != null) {
            firstName.setText(item.firstName);
            lastName.setText(item.lastName);
            code.setText(item.code);
            reference.setText(item.reference);
            // A profile that is now archived is absent from profileIds, so index is -1 and the
            // spinner keeps its default first entry. That entry is what gets saved if the user
            // confirms.
            int index = profileIds.indexOf(item.idProfile);
            if (index >= 0)
                profile.setSelection(index);
        }

        dialog.setNegativeListener(v -> dialog.dismiss());
        dialog.setPositiveListener(v -> {
            String first = firstName.getText().toString().trim();
            String last = lastName.getText().toString().trim();
            String pin = code.getText().toString().trim();
            // An operator needs a name and a login code.
            if ((first.isEmpty() && last.isEmpty()) || pin.isEmpty()) {
                new MyAlertDialog(R.string.error, R.string.error_entry, ctx, null).show();
                return;
            }
            try {
                JSONObject data = new JSONObject();
                // -99 is the id sent for an operator that does not exist yet.
                data.put("id", item != null ? item.id : -99);
                data.put("firstname", first);
                data.put("lastname", last);
                data.put("code", pin);
                String ref = reference.getText().toString().trim();
                // An empty reference is sent as JSON null rather than as an empty string.
                data.put("reference", ref.isEmpty() ? JSONObject.NULL : ref);
                // The spinner position indexes profileIds because the adapter shows profileNames,
                // which were filled in the same order.
                data.put("id_profile", profileIds.get(profile.getSelectedItemPosition()));
                dialog.dismiss();
                save(data);
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        });
        dialog.show();
    }

    /**
     * _UserLogSync replaces the local operators and profiles, then 2 or 50 is reported.
     */
    @Override
    protected void synchronizeData() {
        // _UserLogSync runs off the main thread. Both outcomes post a message whose obj is an
        // empty JSONObject.
        new Thread() {
            @Override
            public void run() {
                boolean done = _UserLogSync.get(ctx, null, handler);
                handler.sendMessage(handler.obtainMessage(done ? 2 : 50, new JSONObject()));
            }
        }.start();
    }
}
