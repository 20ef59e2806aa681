/*
 * Shows the order levels stored in the local database as a list and lets the user add, edit or
 * delete them through the server. A row click opens OrderLevelDialog, whose positive button fills
 * an OrderLevel and passes it to edit(), which sends ADD or UPDATE. A long click asks for
 * confirmation and sends DELETE. Every request reports to one main-thread handler: its add and
 * delete callbacks resynchronize /order_levels, and its synchronized callback stores the returned
 * list and reloads the adapter. progressDialog is shared by all requests, shown before each call
 * and dismissed in the callbacks.
 */
package com.evvador.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.OrderStateRecyclerAdapter;
import com.evvador.adapter.TimeSlotRecyclerAdapter;
import com.evvador.datas.webshop.OrderLevel;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row clicks and long clicks arrive through the ClickAdapterListener methods, because the adapter
 * is built with this fragment as its listener.
 */
public class OrderLevelConfigFragment extends Fragment implements TimeSlotRecyclerAdapter.ClickAdapterListener{
    public static final String TAG = "OrderLevelConfigFragment";

    private ProgressDialog progressDialog;
    private OrderStateRecyclerAdapter orderStateRecyclerAdapter;
    private Handler handler;
    /**
     * The last dialog opened by editItem, kept so onAdded can close it; stays null until editItem
     * is first called.
     */
    private OrderLevelDialog orderLevelDialog;
    public OrderLevelConfigFragment() { }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View thisView = inflater.inflate(R.layout.fragment_order_level_general, container, false);
        // Created once; edit() and the delete confirmation change its title before each show.
        progressDialog = new ProgressDialog(this.getActivity(), this.getString(R.string.is_handling));

        final RecyclerView recyclerViewForStates = thisView.findViewById(R.id.recyclerViewForStates);
        // Starts with an empty list that initialize() fills at the end of onCreateView; it must
        // exist before any handler callback calls initialize().
        orderStateRecyclerAdapter = new OrderStateRecyclerAdapter(this.getActivity(), this, new ArrayList<>());
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity());
        recyclerViewForStates.setLayoutManager(mLayoutManager);
        recyclerViewForStates.addItemDecoration(new DividerItemDecoration(recyclerViewForStates.getContext(), mLayoutManager.getOrientation()));
        recyclerViewForStates.setAdapter(orderStateRecyclerAdapter);

        // The handler runs on the main looper so the callbacks below may touch views, and this one
        // handler is passed to every Synchronization call, so all request results come back here.
        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(this.getActivity(), progressDialog){
            @Override
            public void onSynchronized(JSONObject jsonObject){
                try {
                    // The "list" array is stored before initialize() rereads the database; a
                    // missing key skips both steps and is only logged.
                    MyApplication.getInstance().getDatabase().orderLevelHelper.insert(jsonObject.getJSONArray("list"));
                    initialize();
                } catch (JSONException e) { Debug.d(TAG, "JSONException "+e.getMessage()); }
            }

            @Override
            public void onAdded(JSONObject jsonObject) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if(orderLevelDialog != null && orderLevelDialog.isShowing()){
                    orderLevelDialog.dismiss();
                }
                // Instead of patching the adapter, the full list is fetched again, and its result
                // returns to onSynchronized through the same handler.
                Synchronization.synchronize("/order_levels", "/order_levels",
                        OrderLevelConfigFragment.this.getContext(), handler);
            }

            @Override
            public void onDeleted(JSONObject jsonObject) {
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Synchronization.synchronize("/order_levels", "/order_levels",
                        OrderLevelConfigFragment.this.getContext(), handler);
            }

            @Override
            public void onAddError(JSONObject jsonObject) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Shows the server's "message" text, or the generic retry text when the response
                // has no such key.
                try {
                    AlertView.showAlert(OrderLevelConfigFragment.this.getString(R.string.error),
                            jsonObject.getString("message"), getActivity(), null);
                } catch (JSONException e) {
                    AlertView.showAlert(OrderLevelConfigFragment.this.getString(R.string.error),
                            OrderLevelConfigFragment.this.getString(R.string.error_retry), getActivity(), null);
                }
            }

            @Override
            public void onShowMessage(int message) { }

            @Override
            public void onSynchronizeError(JSONObject jsonObject){ }
        });
        // The first fill comes from the local database only, without a server request.
        initialize();
        return thisView;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void initialize(){
        // The adapter's own list is cleared and refilled, then fully redrawn, since any row may
        // have changed position.
        orderStateRecyclerAdapter.getArray().clear();
        orderStateRecyclerAdapter.getArray().addAll(MyApplication.getInstance().getDatabase().orderLevelHelper.get(-99));
        orderStateRecyclerAdapter.notifyDataSetChanged();
    }

    // sends the level to the server, as an update if it already has an id, else as an addition
    private void edit(OrderLevel orderLevel) {
        // An id of 0 or less, such as the -99 the dialog gives a new level, counts as not yet
        // saved and goes out as ADD.
        if(orderLevel.getId() > 0) {
            progressDialog.setTitle(getString(R.string.is_editing));
            progressDialog.show();
            Synchronization.operateNewAPI(this.getActivity(), "UPDATE", "/order_levels", handler, orderLevel.toJSON(), null);
        } else {
            progressDialog.setTitle(getString(R.string.adding_in_progress));
            progressDialog.show();
            Synchronization.operateNewAPI(this.getActivity(), "ADD", "/order_levels", handler, orderLevel.toJSON(), null);
        }
    }

    public void editItem(OrderLevel orderLevel){
        orderLevelDialog = new OrderLevelDialog(orderLevel);
        orderLevelDialog.show();
    }

    @Override
    public void onRowClicked(int position) {
        // position indexes the adapter's current list, which initialize() rebuilds after each
        // synchronization.
        this.editItem(orderStateRecyclerAdapter.get(position));
    }

    @Override
    public void onRowLongClicked(int position) {

        // The lambda runs only when the user confirms, and it reads the row at that moment, not at
        // the time of the long click.
        AlertView.confirmAlert(R.string.ok, R.string.action_cancel, getString(R.string.delete), getString(R.string.confirm_delete), this.getActivity(),
                () -> {
                    progressDialog.setTitle(getString(R.string.is_removing));
                    progressDialog.show();
                    Synchronization
                            .operateNewAPI(this.getActivity(), "DELETE",
                                    "/order_levels",
                                    handler, orderStateRecyclerAdapter.get(position).toJSON(), null);
                    return null;
                }
            , null);
    }

    /**
     * orderLevel is null when the dialog is opened for a new level.
     */
    private class OrderLevelDialog extends MyDialog {

        private ColorPicker picker;
        private EditText editTextForDenomination;
        private OrderLevel orderLevel;

        private OrderLevelDialog(OrderLevel orderLevel) {
            super(OrderLevelConfigFragment.this.getActivity(),
                    View.inflate(OrderLevelConfigFragment.this.getActivity(), R.layout.dialog_new_orderstate, null));
            setTitle(R.string.order_state);
            editTextForDenomination = getView().findViewById(R.id.editTextForDenomination);
            picker = findViewById(R.id.picker);
            SVBar svBar = findViewById(R.id.svbar);
            this.orderLevel=orderLevel;
            picker.addSVBar(svBar);
            // Hides the previous colour in the picker's centre, so only the chosen colour is
            // shown.
            picker.setShowOldCenterColor(false);
            if(orderLevel!=null) {
                editTextForDenomination.setText(orderLevel.getName());
                picker.setColor(orderLevel.getColorInt());
            }else{
                //light blue
                picker.setColor(Color.parseColor("#00A8FF"));
            }
            // Cancelling copies nothing into orderLevel.
            setNegativeListener(v->{

                dismiss();
            });

            setPositiveListener(v -> {
                // The constructor argument is tested, so for a new level each press builds a fresh
                // object with id -99, which edit() sends as ADD.
                if(orderLevel==null){
                    this.orderLevel = new OrderLevel(-99, "", "");
                }
                this.orderLevel.setName(editTextForDenomination.getText().toString());
                // The mask drops the alpha byte and the format pads to six hex digits: 0xFF00A8FF
                // becomes 0x00A8FF and then "#00A8FF".
                this.orderLevel.setColor(String.format("#%06X", (0xFFFFFF & picker.getColor())));
                // The dialog stays open while the request runs; onAdded closes it on success, and
                // onAddError leaves it open so the user can retry.
                edit(this.orderLevel);
            });
            get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

}
