/*
 * Gives the shared data-screen base the client attributes: their title, API path, list rows,
 * labels and archive flag. Rows are read from the local attributes table, one JSON object per row,
 * sorted by name. Each row's kind is shown through a label array that runs parallel to the value
 * array. editItem opens a form with a name field and a kind spinner and passes the built object to
 * the base class's save. synchronizeData fetches the list on a background thread, replaces the
 * local rows, and reports 2 or 50 through the base class's handler.
 */
package com.evvador.activities.datas;

import android.database.Cursor;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.database.datas.ClientAttributesHelper;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The custom attributes a client form shows (name and kind of value), on /client_attributes. The
 * rows are the attributes stored in the local table, each as the object the back office sent.
 */
public class ItemClientAttributes extends ItemDataActivity<JSONObject> {

    private static final String TAG = "ItemClientAttributes";

    @Override
    protected String getScreenTitle() {
        return getString(R.string.client_attribute);
    }

    @Override
    protected String getApiPath() {
        return "/client_attributes";
    }

    @Override
    protected List<JSONObject> loadItems() {
        List<JSONObject> attributes = new ArrayList<>();
        // Only the JSON column is read, ordered by the NAME column.
        Cursor cursor = MyApplication.getInstance().getDatabase().myDataBase.query(ClientAttributesHelper.TABLE,
                new String[]{"JSON"}, null, null, null, null, "NAME");
        if (cursor.moveToFirst()) {
            do {
                try {
                    // A row whose text is not valid JSON is logged and left out, and the loop goes
                    // on.
                    attributes.add(new JSONObject(cursor.getString(0)));
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }
        // Closed after the loop, which also covers a table with no rows.
        cursor.close();
        return attributes;
    }

    @Override
    protected long getItemId(JSONObject item) {
        // optLong gives 0 when the object has no id.
        return item.optLong("id");
    }

    @Override
    protected String getItemTitle(JSONObject item) {
        return item.optString("name");
    }

    @Override
    protected String getItemSubtitle(JSONObject item) {
        return getTypeLabel(item.optString("type"));
    }

    @Override
    protected boolean canArchive() {
        return true;
    }

    @Override
    protected boolean isItemArchived(JSONObject item) {
        // Only archive equal to 1 counts as archived; a missing field counts as not archived.
        return item.optInt("archive", 0) == 1;
    }

    private String getTypeLabel(String type) {
        // The value and label arrays are read by the same index: a type at index 2 of the values
        // shows the label at index 2. A type not in the values is shown as it is.
        List<String> values = Arrays.asList(getResources().getStringArray(R.array.datascreens_attribute_type_values));
        int index = values.indexOf(type);
        return index >= 0 ? getResources().getStringArray(R.array.datascreens_attribute_type_labels)[index] : type;
    }

    @Override
    protected void editItem(JSONObject item) {
        MyDialog dialog = new MyDialog(this, View.inflate(this, R.layout.client_attribute_dialog, null));
        dialog.setTitle(R.string.client_attribute);
        EditText name = dialog.getView().findViewById(R.id.editText1);
        Spinner type = dialog.getView().findViewById(R.id.spinner1);

        // Copied into ArrayLists because Arrays.asList has a fixed size and the add calls below
        // would throw.
        List<String> values = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.datascreens_attribute_type_values)));
        List<String> labels = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.datascreens_attribute_type_labels)));
        // A kind the form does not know is kept as it is.
        if (item != null && !item.optString("type").isEmpty() && !values.contains(item.optString("type"))) {
            values.add(item.optString("type"));
            labels.add(item.optString("type"));
        }
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(typeAdapter);

        if (item != null) {
            name.setText(item.optString("name"));
            // indexOf gives -1 for a kind missing from values, which max turns into the first
            // entry. A new attribute also starts on the first entry.
            type.setSelection(Math.max(0, values.indexOf(item.optString("type"))));
        }

        dialog.setNegativeListener(v -> dialog.dismiss());
        dialog.setPositiveListener(v -> {
            String n = name.getText().toString().trim();
            // A blank name or a name of spaces only shows an error and leaves the form open.
            if (n.isEmpty()) {
                new MyAlertDialog(R.string.error, R.string.error_entry, ctx, null).show();
                return;
            }
            try {
                JSONObject data = new JSONObject();
                // A new attribute is sent with -99 in place of an id.
                data.put("id", item != null ? item.optLong("id") : -99);
                data.put("name", n);
                // Labels and values share their order, including the kind appended above, so the
                // spinner position picks the matching value.
                data.put("type", values.get(type.getSelectedItemPosition()));
                // The form closes before save is called with the built object.
                dialog.dismiss();
                save(data);
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        });
        dialog.show();
    }

    /**
     * Same request as the full synchronization: the "list" replaces the local attributes, then 2
     * or 50 is reported.
     */
    @Override
    protected void synchronizeData() {
        // The request runs off the main thread; its outcome reaches the screen only through the
        // handler message.
        new Thread() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    JSONObject response = Synchronization.synchronizeTypeNewAPI(ctx, null, new MyHttpConnection(ctx), getApiPath(), "GET");
                    if (response != null) {
                        // A response without a "list" array throws here, so done stays false.
                        MyApplication.getInstance().getDatabase().clientAttributesHelper.insert(response.getJSONArray("list"));
                        done = true;
                    }
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }
                // 2 after the list is inserted, 50 for a null response or any exception; both
                // messages carry an empty JSONObject.
                handler.sendMessage(handler.obtainMessage(done ? 2 : 50, new JSONObject()));
            }
        }.start();
    }
}
