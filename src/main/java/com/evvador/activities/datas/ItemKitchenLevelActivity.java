/*
 * Manages kitchen levels, each a name and a colour, on top of ItemDataActivity. The rows come from
 * the local kitchen level table, and their order in that list gives each level's position.
 * editItem() opens a dialog with a name field and a colour picker and hands the result to save().
 * Once the back office accepts a change, synchronizeData() refreshes the local table and the list
 * is reloaded.
 */
package com.evvador.activities.datas;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.evvador.R;
import com.evvador.datas.KitchenLevel;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.http.Synchronization;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kitchen levels (starter, main course...) a note is sent by, with their colour, on
 * /kitchen_levels. The list order is the sending order.
 */
public class ItemKitchenLevelActivity extends ItemDataActivity<KitchenLevel> {

    private static final String TAG = "ItemKitchenLevelActivity";

    @Override
    protected String getScreenTitle() {
        return getString(R.string.handle_kitchen_levels);
    }

    @Override
    protected String getApiPath() {
        return "/kitchen_levels";
    }

    @Override
    protected List<KitchenLevel> loadItems() {
        // The order returned here is the order shown, and positions sent by editItem() are indexes
        // in it.
        return MyApplication.getInstance().getDatabase().kitchenLevelHelper.get();
    }

    @Override
    protected long getItemId(KitchenLevel item) {
        return item.getId();
    }

    @Override
    protected String getItemTitle(KitchenLevel item) {
        return item.getName();
    }

    @Override
    protected String getItemColor(KitchenLevel item) {
        return item.getColor();
    }

    @Override
    protected void editItem(KitchenLevel item) {
        MyDialog dialog = new MyDialog(this, View.inflate(this, R.layout.kitchen_level_dialog, null));
        dialog.setTitle(R.string.handle_kitchen_levels);
        EditText name = dialog.getView().findViewById(R.id.editText1);
        ColorPicker picker = dialog.getView().findViewById(R.id.picker);
        SVBar svBar = dialog.getView().findViewById(R.id.svbar);
        picker.addSVBar(svBar);
        picker.setShowOldCenterColor(false);
        // Default colour for a new level; an existing level replaces it below when its own colour
        // parses.
        picker.setColor(Color.parseColor("#00A8FF"));
        // An existing level keeps its place in the sending order, a new one goes last.
        int position = items.size();
        if (item != null) {
            name.setText(item.getName());
            // With three levels, a new one gets position 3 and the second existing one keeps
            // position 1.
            position = items.indexOf(item);
            // parseColor throws on a null or malformed colour; the error is logged and the picker
            // keeps the default.
            try {
                picker.setColor(Color.parseColor(item.getColor()));
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
        }
        final int finalPosition = position;
        dialog.setNegativeListener(v -> dialog.dismiss());
        dialog.setPositiveListener(v -> {
            // The name is trimmed and upper-cased with the device locale; an empty name shows an
            // error and leaves the dialog open.
            String n = name.getText().toString().trim().toUpperCase(Locale.getDefault());
            if (n.isEmpty()) {
                new MyAlertDialog(R.string.error, R.string.error_entry, ctx, null).show();
                return;
            }
            try {
                JSONObject data = new JSONObject();
                // Any id not above zero makes save() send ADD, so -99 creates the level and a real
                // id sends UPDATE.
                data.put("id", item != null ? item.getId() : -99);
                data.put("name", n);
                // The mask drops the alpha byte: a picker colour 0xFF00A8FF gives "#00A8FF",
                // always six hexadecimal digits.
                data.put("color", String.format("#%06X", (0xFFFFFF & picker.getColor())));
                data.put("position", finalPosition);
                // The dialog closes before save(), which shows the progress dialog.
                dialog.dismiss();
                save(data);
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        });
        dialog.show();
    }

    @Override
    protected void synchronizeData() {
        // The handler's onSynchronized then reloads the list from the refreshed table.
        Synchronization.synchronize(Synchronization.KITCHENLEVELS, getApiPath(), this, handler);
    }
}
