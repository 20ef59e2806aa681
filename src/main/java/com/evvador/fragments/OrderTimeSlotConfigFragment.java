/*
 * Keeps the order time slots in step with the server while the list shows only what the local
 * database holds. A row click or editItem opens TimeSlotDialog. Its positive button checks the
 * name and the hours, then calls edit, which sends an ADD or UPDATE through
 * Synchronization.operateNewAPI. A long click confirms, then sends a DELETE. Every answer reaches
 * the shared handler: onAdded and onDeleted call synchronize, and onSynchronized stores the
 * returned list in timeSlotHelper before initialize rebuilds the adapter from the database.
 */
package com.evvador.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.TimeSlotRecyclerAdapter;
import com.evvador.datas.webshop.TimeSlot;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the order time slots from the local database and edits them in a dialog. Every add,
 * update or delete goes to the server, then "/time_slots" is synchronized again, stored and the
 * list reloaded from the database.
 */
public class OrderTimeSlotConfigFragment extends Fragment implements TimeSlotRecyclerAdapter.ClickAdapterListener {
    public static final String TAG = "OrderTimeSlotConfig";

    /**
     * One progress dialog is shared by every request. Its title is set for each operation before
     * show, and the handler callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    private TimeSlotRecyclerAdapter timeSlotRecyclerAdapter;
    /**
     * A main-looper handler is passed to every Synchronization call, so the EditDataHandler
     * callbacks below run on the UI thread.
     */
    private Handler handler;
    /**
     * The last dialog opened by editItem, kept so that onAdded can close it once the server has
     * accepted the slot.
     */
    private TimeSlotDialog timeSlotDialog;

    public OrderTimeSlotConfigFragment() { }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View thisView = inflater.inflate(R.layout.fragment_order_time_slot_general, container, false);
        progressDialog = new ProgressDialog(this.getActivity(), this.getString(R.string.is_handling));

        final RecyclerView recyclerViewForTimeSlots = thisView.findViewById(R.id.recyclerViewForTimeSlots);
        // The adapter starts empty; initialize fills the adapter's own list from the database.
        timeSlotRecyclerAdapter = new TimeSlotRecyclerAdapter(this.getActivity(), this, new ArrayList<>());
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity());
        recyclerViewForTimeSlots.setLayoutManager(mLayoutManager);
        recyclerViewForTimeSlots.addItemDecoration(new DividerItemDecoration(recyclerViewForTimeSlots.getContext(), mLayoutManager.getOrientation()));
        recyclerViewForTimeSlots.setAdapter(timeSlotRecyclerAdapter);

        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(this.getActivity(), progressDialog) {
            @Override
            public void onSynchronized(JSONObject jsonObject) {
                // The add or delete round ends here, so the progress dialog shown before the
                // request closes.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // The server answer carries the full slot list under "list". It is written to
                    // the local table, and initialize then reloads the adapter from that table. A
                    // missing or non-array "list" throws JSONException, which is only logged and
                    // leaves the screen as it was.
                    MyApplication.getInstance().getDatabase().timeSlotHelper.insert(jsonObject.getJSONArray("list"));
                    initialize();
                } catch (JSONException e) {
                    Debug.d(TAG, "JSONException " + e.getMessage());
                }
            }

            @Override
            public void onAdded(JSONObject jsonObject) {
                // The edit dialog stays open until the server accepts, so a refused slot can still
                // be corrected. Here it closes before the list is synchronized again.
                if (timeSlotDialog != null && timeSlotDialog.isShowing()) {
                    timeSlotDialog.dismiss();
                }
                // The progress dialog stays up through this synchronization and is closed in
                // onSynchronized or onSynchronizeError.
                synchronize();
            }

            @Override
            public void onDeleted(JSONObject jsonObject) {
                synchronize();
            }

            @Override
            public void onAddError(JSONObject jsonObject) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A null answer, or one without a message, falls back to the generic retry text.
                String message = jsonObject != null ? jsonObject.optString("message", "") : "";
                AlertView.showAlert(OrderTimeSlotConfigFragment.this.getString(R.string.error),
                        message.isEmpty() ? OrderTimeSlotConfigFragment.this.getString(R.string.error_retry) : message,
                        getActivity(), null);
            }

            @Override
            public void onShowMessage(int message) { }

            @Override
            public void onSynchronizeError(JSONObject jsonObject) {
                // Only the progress dialog closes; the list keeps its earlier content from the
                // database.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        // The first fill comes from the local database only, without contacting the server.
        initialize();
        return thisView;
    }

    private void synchronize() {
        // Asks the server for the whole /time_slots list; the answer reaches onSynchronized or
        // onSynchronizeError through handler.
        Synchronization.synchronize("/time_slots", "/time_slots", OrderTimeSlotConfigFragment.this.getContext(), handler);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void initialize() {
        // The adapter's own array is cleared and refilled in place, then notifyDataSetChanged
        // redraws every row.
        timeSlotRecyclerAdapter.getArray().clear();
        timeSlotRecyclerAdapter.getArray().addAll(MyApplication.getInstance().getDatabase().timeSlotHelper.get());
        timeSlotRecyclerAdapter.notifyDataSetChanged();
    }

    // sends the slot to the server, as an update if it already has an id, else as an addition
    private void edit(TimeSlot timeSlot) {
        // Ids above zero come from the server. A new slot built by the dialog carries -99, so it
        // goes out as ADD; editing slot 5 sends UPDATE with id 5.
        if (timeSlot.getId() > 0) {
            progressDialog.setTitle(getString(R.string.is_editing));
            progressDialog.show();
            Synchronization.operateNewAPI(this.getActivity(), "UPDATE", "/time_slots", handler, timeSlot.toJSON(), null);
        } else {
            progressDialog.setTitle(getString(R.string.adding_in_progress));
            progressDialog.show();
            Synchronization.operateNewAPI(this.getActivity(), "ADD", "/time_slots", handler, timeSlot.toJSON(), null);
        }
    }

    /**
     * A null slot opens the dialog for a new one.
     */
    public void editItem(TimeSlot timeSlot) {
        // Each call builds a fresh dialog and replaces the reference, so onAdded closes the most
        // recent one.
        timeSlotDialog = new TimeSlotDialog(timeSlot);
        timeSlotDialog.show();
    }

    @Override
    public void onRowClicked(int position) {
        this.editItem(timeSlotRecyclerAdapter.get(position));
    }

    @Override
    public void onRowLongClicked(int position) {
        // Nothing is sent before OK. The callback then shows progress, sends DELETE with the JSON
        // of the slot at that position, and returns null as its required result.
        AlertView.confirmAlert(R.string.ok, R.string.action_cancel, getString(R.string.delete), getString(R.string.confirm_delete), this.getActivity(),
                () -> {
                    progressDialog.setTitle(getString(R.string.is_removing));
                    progressDialog.show();
                    Synchronization.operateNewAPI(this.getActivity(), "DELETE", "/time_slots",
                            handler, timeSlotRecyclerAdapter.get(position).toJSON(), null);
                    return null;
                }
                , null);
    }

    /**
     * Edits one slot: its name and its start and end hours, picked on a 24 h clock. A null slot
     * means a new one.
     */
    private class TimeSlotDialog extends MyDialog {

        private final EditText editTextName;
        private final Button startHourButton;
        private final Button endHourButton;
        /**
         * Null for a new slot; its id later decides between UPDATE and ADD.
         */
        private final TimeSlot timeSlot;
        // "HH:mm:ss", as the server sends them
        private String startHour;
        private String endHour;

        private TimeSlotDialog(TimeSlot timeSlot) {
            super(OrderTimeSlotConfigFragment.this.requireActivity(),
                    View.inflate(OrderTimeSlotConfigFragment.this.requireActivity(), R.layout.dialog_new_time_slot, null));
            setTitle(R.string.time_slots);
            this.timeSlot = timeSlot;
            editTextName = getView().findViewById(R.id.editTextTimeSlotName);
            startHourButton = getView().findViewById(R.id.buttonStartHour);
            endHourButton = getView().findViewById(R.id.buttonEndHour);

            // An existing slot pre-fills the name and both hours; a new one starts from 12:00:00
            // to 14:00:00.
            if (timeSlot != null) {
                editTextName.setText(timeSlot.getName());
                startHour = timeSlot.getStartHour();
                endHour = timeSlot.getEndHour();
            } else {
                startHour = "12:00:00";
                endHour = "14:00:00";
            }
            refreshButtons();

            startHourButton.setOnClickListener(v -> pickHour(true));
            endHourButton.setOnClickListener(v -> pickHour(false));

            setNegativeListener(v -> dismiss());
            setPositiveListener(v -> {
                String name = editTextName.getText().toString().trim();
                if (name.isEmpty()) {
                    editTextName.setError(getString(R.string.error_entry));
                    return;
                }
                // "HH:mm:ss" strings compare in time order.
                if (startHour.compareTo(endHour) >= 0) {
                    AlertView.showError(R.string.office_time_slot_hours_error, getContext());
                    return;
                }
                // A new TimeSlot is built instead of changing the listed one, and -99 marks it as
                // new for edit. The dialog is not closed here; onAdded closes it after the server
                // has answered.
                edit(new TimeSlot(this.timeSlot != null ? this.timeSlot.getId() : -99, name, startHour, endHour));
            });
            get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        private void refreshButtons() {
            // Only "HH:mm" is shown: substring(0, min(5, length)) turns "12:00:00" into "12:00"
            // and leaves a shorter string whole.
            startHourButton.setText(getString(R.string.office_time_slot_start, startHour.substring(0, Math.min(5, startHour.length()))));
            endHourButton.setText(getString(R.string.office_time_slot_end, endHour.substring(0, Math.min(5, endHour.length()))));
        }

        private void pickHour(boolean start) {
            String current = start ? startHour : endHour;
            int hour = 12, minute = 0;
            try {
                // The hour is read from characters 0-1 and the minute from 3-4, so "09:30:00"
                // gives 9 and 30. Whatever cannot be parsed keeps its fallback of 12:00, and the
                // exception is only logged.
                hour = Integer.parseInt(current.substring(0, 2));
                minute = Integer.parseInt(current.substring(3, 5));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
            MaterialTimePicker picker = new MaterialTimePicker.Builder()
                    .setTimeFormat(TimeFormat.CLOCK_24H)
                    .setHour(hour)
                    .setMinute(minute)
                    .build();
            picker.addOnPositiveButtonClickListener(v -> {
                // Zero padding keeps the "HH:mm:ss" strings comparable in time order for the check
                // on OK, so 7:05 becomes "07:05:00". Locale.ROOT keeps the digits ASCII.
                String value = String.format(Locale.ROOT, "%02d:%02d:00", picker.getHour(), picker.getMinute());
                if (start)
                    startHour = value;
                else
                    endHour = value;
                refreshButtons();
            });
            // The picker is a DialogFragment, shown through the enclosing fragment's parent
            // fragment manager.
            picker.show(getParentFragmentManager(), "TimeSlotPicker");
        }
    }

}
