/*
 * Shows a full-width dialog where the user sets an order's execution date and hour or time slot,
 * its level, comment, main and shipping clients, shipping address and extra info-note fields.
 * newInstance hands over the activity, the order and a validation callback as plain fields.
 * onCreateView binds the views, fills the spinners from the local database and the order, and
 * wires the buttons. refresh rebuilds the client section and info-note fields from the order and
 * starts an address request whose reply fills the shipping spinner later. On the positive button,
 * setOrder copies the inputs back into the order, then the static isValid check decides whether
 * the callback runs.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvador.R;
import com.evvador.activities.TakeOrderActivity;
import com.evvador.datas.InfoNote;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.clients.Addresse;
import com.evvador.datas.clients.Client;
import com.evvador.datas.webshop.OrderLevel;
import com.evvador.datas.webshop.TimeSlot;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.manager.ContextClientManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfigurationDialog extends MyDialogFragment {
    public static final String TAG = "OrderConfigDialog";

    public MaterialTimePicker tpd;
    public MaterialDatePicker<Long> dpd;
    public NewAddressDialog addressDialog;
    private LinearLayout linearLayoutShipping,linearLayoutClientShipping, linearLayout1, linearLayoutTimeSlot, infoNoteLayout;
    public LinearLayout layoutInformation;
    private Button dateFilterBtn, hourFilterBtn, clientBtn, clientShippingBtn, newAddresseBtn;
    private Spinner shippingSpinner, timeSlotSpinner, orderLevelSpinner;
    private ArrayList<EditText> textInputLayouts;
    private CheckBox checkBoxClientSame;
    private EditText inputComment;
    private TextView clientInfosTextView, clientShippingInfosTextView, textViewChooseDate,textViewChooseHour;
    private ArrayList<TimeSlot> timeSlots;
    public ArrayList<OrderLevel> levels;
    /**
     * Records which button opened the client chooser: true for the shipping-client button, false
     * for the main client button.
     */
    public boolean clientShipping = false;
    public CheckBox switchChooseTime;
    private TakeOrderActivity ctx;
    OnValidListener mListener;
    /**
     * Edited in place. The checkbox clears its shipping client at once; the other inputs are
     * written only by setOrder.
     */
    private NoteTicket order;
    /**
     * Holds addresses in the same order as the shipping spinner's adapter, so a spinner position
     * indexes it directly; refresh empties it and each address reply replaces it.
     */
    private ArrayList<Addresse> shippingAddresses;
    private Calendar dateExecution = null;

    // Used by the system when the fragment is recreated; without a callback the dialog closes.
    public OrderConfigurationDialog() {

    }

    /**
     * The bundle carries only the layout, button labels and full-width flag. The listener,
     * activity and order are plain fields, so only the bundle outlives a recreation.
     */
    public static OrderConfigurationDialog newInstance(TakeOrderActivity context, OnValidListener listener, NoteTicket order_) {
        OrderConfigurationDialog frag = new OrderConfigurationDialog();
        Bundle args = new Bundle();
        args.putInt("layout", R.layout.dialog_order_configuration);
        args.putInt("positive", R.string.valid);
        args.putInt("negative", R.string.back);
        args.putBoolean("full_width", true);
        frag.setArguments(args);
        frag.mListener = listener;
        frag.ctx = context;
        frag.order = order_;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.d(TAG, "onCreateView() is called");
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (this.mListener == null) {
            dismiss();
            // Returning no view means none of the bindings below run.
            return null;
        }

        linearLayoutClientShipping = v.findViewById(R.id.linearLayoutClientShipping);
        linearLayoutShipping = v.findViewById(R.id.linearLayoutShipping);
        linearLayout1 = v.findViewById(R.id.linearLayout1);
        dateFilterBtn = v.findViewById(R.id.dateFilter);
        hourFilterBtn = v.findViewById(R.id.hourFilter);
        linearLayoutTimeSlot = v.findViewById(R.id.linearLayoutTimeSlot);
        infoNoteLayout = v.findViewById(R.id.infoNoteLayout);
        layoutInformation = v.findViewById(R.id.layout_information);
        checkBoxClientSame = v.findViewById(R.id.checkBoxClientSame);
        timeSlotSpinner = v.findViewById(R.id.timeSlotSpinner);
        shippingSpinner = v.findViewById(R.id.shippingSpinner);
        orderLevelSpinner = v.findViewById(R.id.orderLevelSpinner);
        textViewChooseDate = v.findViewById(R.id.textViewChooseDate);
        textViewChooseHour = v.findViewById(R.id.textViewChooseHour);
        clientInfosTextView = v.findViewById(R.id.clientInfosTextView);
        clientShippingInfosTextView = v.findViewById(R.id.clientShippingInfosTextView);
        clientBtn = v.findViewById(R.id.clientBtn);
        clientShippingBtn = v.findViewById(R.id.clientShippingBtn);
        newAddresseBtn = v.findViewById(R.id.newAddresseBtn);
        switchChooseTime = v.findViewById(R.id.switchChooseTime);
        inputComment = v.findViewById(R.id.input_comment);

        dateFilterBtn.setOnClickListener(v1 -> selectDate());
        hourFilterBtn.setOnClickListener(v12 -> selectHour());

        switchChooseTime.setOnCheckedChangeListener((compoundButton, b) -> upswitchChooseTime(b));

        // Checking shows the shipping-client section. Unchecking hides it and drops the shipping
        // client from the order, so the next refresh loads the main client's addresses instead.
        checkBoxClientSame.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                linearLayoutClientShipping.setVisibility(View.VISIBLE);
            } else {
                linearLayoutClientShipping.setVisibility(View.GONE);
                order.setClientShipping(null);
            }
            refresh();
        });

        newAddresseBtn.setOnClickListener(v102 -> {
            // Adds the address to the shipping client when there is one, otherwise to the main
            // client; a successful add calls refresh, which requests the address list again.
            addressDialog = new NewAddressDialog(ctx, (order.getClientShipping() != null ? order.getClientShipping() : order.getClient()).getId(), null) {
                @Override
                public void onAddressAdded() {
                    OrderConfigurationDialog.this.refresh();
                }

                @Override
                public void onAddressAddError() { }
            };
            addressDialog.show();
        });
        clientBtn.setOnClickListener(v103 -> {
            clientShipping = false;
            // With a client already set, the context menu opens and its callback has the activity
            // set the client up again; with none, the chooser opens directly.
            if (order.getClient() != null)
                new ContextClientManager(ctx, order, () -> ctx.setUpClient())._contextClientMenu();
            else
                ctx._launchChooseClient();
        });

        // The main client cannot be changed once the order has a ticket id above zero.
        if (order.getIdTicket() > 0L) {
            clientBtn.setEnabled(false);
        } else {
            clientBtn.setEnabled(true);
        }

        clientShippingBtn.setOnClickListener(v104 -> {
            clientShipping = true;
            ctx._launchChooseClient();
        });

        timeSlots = MyApplication.getInstance().getDatabase().timeSlotHelper.get();
        levels = MyApplication.getInstance().getDatabase().orderLevelHelper.get(1);

        // With no slots, the slot row and switch are hidden, and the switch stays unchecked unless
        // the order already has a slot.
        if (timeSlots.isEmpty()) {
            linearLayoutTimeSlot.setVisibility(View.GONE);
            switchChooseTime.setVisibility(View.GONE);
        }

        ArrayAdapter<TimeSlot> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, timeSlots);
        timeSlotSpinner.setAdapter(adapter);

        // Both labels end with the sale method's name.
        textViewChooseDate.setText(ctx.getString(R.string.date) + " " + order.getSaleMethod().getName());
        textViewChooseHour.setText(ctx.getString(R.string.hour) + " " + order.getSaleMethod().getName());

        ArrayAdapter<OrderLevel> adapter1 = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, levels);
        orderLevelSpinner.setAdapter(adapter1);
        // Defaults to the second level when there is one. The loop below replaces this when the
        // order's level id matches an entry.
        if (levels.size() > 1) orderLevelSpinner.setSelection(1);


        // Falls back to the current date and time when the order has none, so dateExecution is set
        // before any picker can fire.
        if (order.getDateExecution() != null) {
            dateExecution = order.getDateExecution();
        } else {
            dateExecution = Calendar.getInstance();
        }

        // Time DatePicker
        dpd = MaterialDatePicker.Builder.datePicker()
                .setSelection(Calendar.getInstance().getTime().getTime())
                .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                .build();

        // The picker reports the day as UTC milliseconds, which are converted before use.
        // Only the day changes, so an hour chosen earlier is kept. The picker opens on today,
        // not on dateExecution.
        dpd.addOnPositiveButtonClickListener(selection -> {
            Long milli = Tools.dateFromUTC(selection).getTime();
            Calendar picked = Calendar.getInstance();
            picked.setTimeInMillis(milli);
            // Example: dateExecution is the 3rd at 14:30 and the user picks the 10th; the result
            // is the 10th at 14:30.
            dateExecution.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
            refreshTimeDate();
        });

        // Time TimePicker
        tpd = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .build();
        tpd.addOnPositiveButtonClickListener(v105 -> {
            if (dateExecution == null) {
                dateExecution = Calendar.getInstance();
            }
            // Only the hour and minute are replaced; the day and the seconds stay as they were.
            dateExecution.set(Calendar.HOUR_OF_DAY, tpd.getHour());
            dateExecution.set(Calendar.MINUTE, tpd.getMinute());
            refreshTimeDate();
        });

        refreshTimeDate();

        // A stored slot turns slot mode on and selects the slot with the same id. If no id
        // matches, the spinner keeps its first entry.
        if (order.timeSlot != null) {
            switchChooseTime.setChecked(true);
            for(int i=0; i<timeSlots.size(); i++) {
                if(order.timeSlot.getId() == timeSlots.get(i).getId()) {
                    timeSlotSpinner.setSelection(i);
                    break;
                }
            }
        }

        // Example: level ids 3, 5 and 7 with order level 7 select index 2. With no match, the
        // default index 1 set earlier stays.
        for(int i=0; i<levels.size(); i++) {
            if(order.getLevel() == levels.get(i).getId()) {
                orderLevelSpinner.setSelection(i);
                break;
            }
        }

        // setChecked fires the checkbox listener only when the state actually changes.
        checkBoxClientSame.setChecked(order.getClientShipping() != null);
        inputComment.setText(order.getComment());
        // Called directly because the switch listener does not fire when the state stays false,
        // and the hour button and slot spinner must still match the switch.
        upswitchChooseTime(switchChooseTime.isChecked());

        // setOrder writes into the order before the check, so a failed validation still leaves the
        // inputs in the order. The dialog is not dismissed here.
        setPositiveListener(v106 -> {
            setOrder();
            if (isValid(order)) {
                if (mListener != null) {
                    mListener.onValid();
                }
            }
        });

        setNegativeListener(v107 -> {
            dismiss();
        });

        setNeutralVisibility(View.GONE);
        refresh();
        // Keeps the soft keyboard hidden when the dialog opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Debug.d(TAG, "onViewCreated() is called");
        // Each refresh rebuilds the info-note fields from the order and can start another address
        // request.
        refresh();
    }

    /**
     * Both buttons are formatted from the same Calendar, one with the full date pattern and one
     * with the hour pattern.
     */
    private void refreshTimeDate() {
        dateFilterBtn.setText(StringUtils.capitalize(Tools.millisToString(dateExecution.getTime().getTime(), Tools.STRING_FULL_DATE_PATTERN)));
        hourFilterBtn.setText(StringUtils.capitalize(Tools.millisToString(dateExecution.getTime().getTime(), Tools.HOUR_PATTERN)));
    }

    private void selectHour() {
        tpd.show(ctx.getSupportFragmentManager(), "Timepickerdialog");
    }

    private void selectDate() {
        dpd.show(ctx.getSupportFragmentManager(), "Datepickerdialog");
    }

    /**
     * Accepts an order only when it has a date and a client, and also a shipping address when its
     * sale method allows delivery.
     */
    public static boolean isValid(NoteTicket order) {
        if (order.getDateExecution() == null) {
            return false;
        }
        if (order.getClient() == null) {
            return false;
        }
        if(order.getSaleMethod().isEnableDelivery()) {
            if (order.shippingAddress == null)
                return false;
        }
        return true;
    }

    private void setOrder() {
        // Leaves the order unchanged when there is no working date.
        if (dateExecution == null) {
            return;
        }
        order.setDateExecution(dateExecution);
        // In slot mode the selected slot is stored; otherwise any earlier slot is cleared.
        if (switchChooseTime.isChecked() && timeSlotSpinner.getSelectedItemPosition() >= 0) {
            order.timeSlot = timeSlots.get(timeSlotSpinner.getSelectedItemPosition());
        } else
            order.timeSlot = null;

        order.setComment(inputComment.getText().toString());

        // The bounds check matters because refresh empties the list while an address reply may
        // still be pending. With an empty list, no address is taken and the order keeps its
        // previous one.
        if (order.getSaleMethod().isEnableDelivery() && shippingSpinner.getSelectedItemPosition() >= 0
                && shippingSpinner.getSelectedItemPosition() < shippingAddresses.size()) {
            order.shippingAddress = shippingAddresses.get(shippingSpinner.getSelectedItemPosition());
        }

        // A position of -1 means nothing is selected, for example when the level list is empty;
        // the order's level is then kept.
        if (orderLevelSpinner.getSelectedItemPosition() >= 0) {
            order.setLevel(levels.get(orderLevelSpinner.getSelectedItemPosition()).getId());
        }

        if (switchChooseTime.isChecked() && timeSlotSpinner.getSelectedItemPosition() >= 0) {
            order.timeSlot = timeSlots.get(timeSlotSpinner.getSelectedItemPosition());
        }

        // Each field is tagged with its InfoNote by refresh. The note's values are cleared and
        // replaced by the field text, so every note ends with exactly one value, possibly an empty
        // string.
        for (int i = 0; i < (textInputLayouts.size()); i++) {
            InfoNote infoNote = (InfoNote) textInputLayouts.get(i).getTag();
            String value = textInputLayouts.get(i).getText().toString();
            infoNote.getValues().clear();
            infoNote.addValue(value);
        }

    }

    public interface OnValidListener {
        void onValid();
    }

    /**
     * When checked, slot mode hides the free hour button and enables the slot spinner; when
     * unchecked, it does the reverse.
     */
    private void upswitchChooseTime(boolean state) {
        hourFilterBtn.setVisibility(state ? View.GONE : View.VISIBLE);
        timeSlotSpinner.setEnabled(state);
    }

    /**
     * Collects the non-empty mobile, phone and mail in that order and joins them with " / ". Each
     * getter must return non-null, because isEmpty is called on it.
     */
    private String generateInfosClient(Client item) {
        ArrayList<String> strings = new ArrayList<>();
        if (!item.getMobile().isEmpty()) strings.add(item.getMobile());
        if (!item.getPhone().isEmpty()) strings.add(item.getPhone());
        if (!item.getMail().isEmpty()) strings.add(item.getMail());
        return Tools.implode(" / ", strings);
    }

    /**
     * Redraws the client section and info-note fields from the order, so it must run after any
     * change to the order's clients or notes.
     */
    public void refresh() {

        // Starts from an empty list so a stale address list is never used before the new reply
        // arrives.
        shippingAddresses = new ArrayList<>();
        clientInfosTextView.setText("");
        clientShippingInfosTextView.setText("");

        if (order.getClient() != null) {
            linearLayout1.setVisibility(View.VISIBLE);
            clientBtn.setText(order.getClient().toString());
            clientInfosTextView.setText(order.getClient().getFullAddress() + "\n" + generateInfosClient(order.getClient()));
            if (!checkBoxClientSame.isChecked()) {
                getClientAddresses(order.getClient().getId());
            }
        } else {
            linearLayout1.setVisibility(View.GONE);
            clientBtn.setText(ctx.getString(R.string.no_associated_client));
        }

        if (order.getClientShipping() != null) {
            clientShippingBtn.setText(order.getClientShipping().toString());
            clientShippingInfosTextView.setText(generateInfosClient(order.getClientShipping()));
            getClientAddresses(order.getClientShipping().getId());
        } else {
            clientShippingBtn.setText(ctx.getString(R.string.no_associated_client));
        }

        // The list is rebuilt with the views, so setOrder reads only the fields now shown.
        textInputLayouts = new ArrayList<>();
        infoNoteLayout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < (order.getInfoNotes().size()); i++) {
            TextInputLayout view1 = (TextInputLayout) inflater.inflate(R.layout.partial_attribute_view, infoNoteLayout, false);
            InfoNote infoNote = order.getInfoNotes().get(i);

            // The tag ties the field to its note; setOrder uses it to write the text back.
            view1.getEditText().setTag(infoNote);
            view1.getEditText().setSelectAllOnFocus(true);
            view1.setHint(infoNote.getName());

            if (infoNote.isNumeric()) {
                view1.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            // A stored first value fills the field and is also appended to the hint.
            if(infoNote.getFirstValue() != null && !infoNote.getFirstValue().isEmpty()) {
                Debug.d(TAG, infoNote.getName() + " : " + infoNote.getFirstValue());
                view1.getEditText().setText(infoNote.getFirstValue());
                view1.setHint(infoNote.getName() + " " + infoNote.getFirstValue());
            }


            textInputLayouts.add(view1.getEditText());
            infoNoteLayout.addView(view1);
        }

    }

    /**
     * Fetches the client's addresses asynchronously; the results reach the spinner only in
     * onSuccess.
     */
    private void getClientAddresses(long id) {
        new ApiFulleAppsAsyncTask(ctx) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (jsonObject != null) {
                    try {
                        // Takes the "list" array from the reply and replaces both the list and the
                        // spinner adapter together, so positions stay aligned.
                        shippingAddresses = Addresse.fromArrayJSON(jsonObject.getJSONArray("list"));
                        ArrayAdapter<Addresse> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, shippingAddresses);
                        shippingSpinner.setAdapter(adapter);
                        // Reselects the order's current address by id; without a match, the
                        // spinner stays on its first entry.
                        if (order.shippingAddress != null) {
                            Debug.d("ApiFulleAppsAsyncTask", "order.shippingAddress.getId() = " + order.shippingAddress.getId());
                            for(int i=0; i<shippingAddresses.size(); i++) {
                                if(shippingAddresses.get(i).getId() == order.shippingAddress.getId()){
                                    shippingSpinner.setSelection(i);
                                    break;
                                }
                            }
                        }

                        // The shipping section shows only for delivery sale methods, and is hidden
                        // when the separate shipping client is on but none is chosen yet.
                        if(order.getSaleMethod().isEnableDelivery()) {
                            if(checkBoxClientSame.isChecked() && order.getClientShipping() == null)
                                linearLayoutShipping.setVisibility(View.GONE);
                            else linearLayoutShipping.setVisibility(View.VISIBLE);
                        } else linearLayoutShipping.setVisibility(View.GONE);

                        if (shippingAddresses.isEmpty())
                            shippingSpinner.setVisibility(View.GONE);
                        else
                            shippingSpinner.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        // A malformed reply is only logged, and the earlier list and adapter stay.
                        Debug.e("ApiFulleAppsAsyncTask", "JSONException " + e.getMessage());
                    }
                }
            }

            // A failed request changes nothing on screen.
            @Override
            public void onError() {
            }
        }.executeRoutine(new ApiFulleApps(ctx).getClientAddresses(id), null);
    }

}
