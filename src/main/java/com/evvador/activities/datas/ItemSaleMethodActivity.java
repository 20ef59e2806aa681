/*
 * Fills in the ItemDataActivity hooks for sale methods read from the local table, and turns
 * archiving on. The row subtitle is the kitchen-sending label, followed by the delivery text when
 * delivery is on. editItem opens SaleMethodDialog, which lists the kitchen sendings and the note
 * attributes, preselects the edited method's values and, on validation, builds the JSON body that
 * it passes to save. synchronizeData syncs the list from /sale_methods through Synchronization.
 */
package com.evvador.activities.datas;

import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.SaleMethod;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.http.Synchronization;
import com.evvador.utility.MyApplication;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sale methods (eat in, take away...): name, colour, kitchen sending, keypad note attribute and
 * delivery, on /sale_methods.
 */
public class ItemSaleMethodActivity extends ItemDataActivity<SaleMethod> {

    private static final String TAG = "ItemSaleMethodActivity";

    @Override
    protected String getScreenTitle() {
        return getString(R.string.sale_methods);
    }

    @Override
    protected String getApiPath() {
        return "/sale_methods";
    }

    @Override
    protected List<SaleMethod> loadItems() {
        return MyApplication.getInstance().getDatabase().saleMethodHelper.getAll(-1);
    }

    @Override
    protected long getItemId(SaleMethod item) {
        return item.getId();
    }

    @Override
    protected String getItemTitle(SaleMethod item) {
        return item.getName();
    }

    @Override
    protected String getItemSubtitle(SaleMethod item) {
        String[] sendings = getResources().getStringArray(R.array.datascreens_kitchen_sendings);
        // The kitchen level indexes the sendings array, and a level out of range gives an empty
        // label. For example, level 1 with delivery on gives the second label, then " / ", then
        // the delivery text.
        String subtitle = item.getKitchenLevel() >= 0 && item.getKitchenLevel() < sendings.length ? sendings[item.getKitchenLevel()] : "";
        if (item.isEnableDelivery())
            subtitle += " / " + getString(R.string.datascreens_enable_delivery);
        return subtitle;
    }

    @Override
    protected String getItemColor(SaleMethod item) {
        return item.getColor();
    }

    @Override
    protected boolean canArchive() {
        return true;
    }

    @Override
    protected boolean isItemArchived(SaleMethod item) {
        return item.isArchived();
    }

    @Override
    protected void editItem(SaleMethod item) {
        new SaleMethodDialog(item).show();
    }

    @Override
    protected void synchronizeData() {
        Synchronization.synchronize(Synchronization.SALEMETHODS, getApiPath(), this, handler);
    }

    /**
     * The edit form for one sale method, or a new one when saleMethod is null. Validation checks
     * the form and hands the result to the outer save.
     */
    private class SaleMethodDialog extends MyDialog {
        private final SaleMethod saleMethod;
        private final EditText name;
        private final Spinner kitchenSpinner, keyboardSpinner;
        private final CheckBox delivery;
        private final ColorPicker picker;
        /**
         * Parallel to the keyboard spinner's names: position i holds the id of entry i, and
         * position 0 is 0 for none.
         */
        private final List<Long> infoNoteIds = new ArrayList<>();

        SaleMethodDialog(SaleMethod saleMethod) {
            super(ItemSaleMethodActivity.this, View.inflate(ItemSaleMethodActivity.this, R.layout.sale_method_dialog, null));
            setTitle(R.string.sale_methods);
            this.saleMethod = saleMethod;

            name = getView().findViewById(R.id.editText1);
            kitchenSpinner = getView().findViewById(R.id.spinnerKitchenLevel);
            keyboardSpinner = getView().findViewById(R.id.spinnerKeyboard);
            delivery = getView().findViewById(R.id.checkBoxDelivery);
            picker = getView().findViewById(R.id.picker);
            SVBar svBar = getView().findViewById(R.id.svbar);
            picker.addSVBar(svBar);
            picker.setShowOldCenterColor(false);

            // The spinner positions are the kitchen level values; validate sends the selected
            // position back unchanged.
            ArrayAdapter<String> kitchenAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.datascreens_kitchen_sendings));
            kitchenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            kitchenSpinner.setAdapter(kitchenAdapter);

            // Position 0 is "none" (id 0), the active note attributes follow.
            List<String> infoNoteNames = new ArrayList<>();
            infoNoteNames.add(getString(R.string.datascreens_none));
            infoNoteIds.add(0L);
            for (InfoNote infoNote : MyApplication.getInstance().getDatabase().infoNoteHelper.get(0)) {
                infoNoteNames.add(infoNote.getName());
                infoNoteIds.add(infoNote.getId());
            }
            ArrayAdapter<String> keyboardAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, infoNoteNames);
            keyboardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            keyboardSpinner.setAdapter(keyboardAdapter);

            if (saleMethod != null) {
                name.setText(saleMethod.getName());
                // The stored level is clamped into the list. For example, -1 selects 0, and a
                // level past the end selects the last entry.
                kitchenSpinner.setSelection(Math.max(0, Math.min(saleMethod.getKitchenLevel(), kitchenAdapter.getCount() - 1)));
                // An id that matches no attribute leaves the spinner on "none".
                for (int i = 0; i < infoNoteIds.size(); i++) {
                    if (infoNoteIds.get(i) == saleMethod.getKeyboardInfo()) {
                        keyboardSpinner.setSelection(i);
                        break;
                    }
                }
                delivery.setChecked(saleMethod.isEnableDelivery());
            }
            // The colour falls back to the default when there is no method or no readable colour.
            picker.setColor(parseColor(saleMethod != null ? saleMethod.getColor() : null));

            setNegativeListener(v -> dismiss());
            setPositiveListener(v -> validate());
            get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        /**
         * Returns the default colour for a null, empty or unparsable string; Color.parseColor
         * throws IllegalArgumentException on bad input.
         */
        private int parseColor(String color) {
            try {
                if (color != null && !color.isEmpty())
                    return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                // falls back to the default colour
            }
            return Color.parseColor("#00A8FF");
        }

        private void validate() {
            // The name is trimmed and upper-cased in the device locale. An empty name shows an
            // error and keeps the dialog open.
            String n = name.getText().toString().trim().toUpperCase(Locale.getDefault());
            if (n.isEmpty()) {
                new MyAlertDialog(R.string.error, R.string.error_entry, ctx, null).show();
                return;
            }
            try {
                JSONObject data = new JSONObject();
                // -99 is sent when no method is being edited, that is, for a new one.
                data.put("id", saleMethod != null ? saleMethod.getId() : -99);
                data.put("name", n);
                // Only the RGB part is stored, e.g. "#00A8FF".
                data.put("color", String.format("#%06X", (0xFFFFFF & picker.getColor())));
                data.put("kitchen_level", kitchenSpinner.getSelectedItemPosition());
                data.put("id_keyboard_attribute", infoNoteIds.get(keyboardSpinner.getSelectedItemPosition()));
                data.put("enable_delivery", delivery.isChecked() ? 1 : 0);
                // The dialog closes only after every field is in the body. A JSON failure leaves
                // it open with the retry error.
                dismiss();
                save(data);
            } catch (JSONException e) {
                new MyAlertDialog(R.string.error, R.string.error_retry, ctx, null).show();
            }
        }
    }
}
