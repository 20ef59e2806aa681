/*
 * Lets the user print order details for a filter. One checkbox, checked by default, sets whether
 * details are grouped. The positive button runs GetOrderDetailsTask with the filter's date, hour,
 * level and sale-method ranges and the checkbox state. On success, the dialog closes and a
 * non-null result goes to the print service.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;

import com.evvador.R;
import com.evvador.asynctask.GetOrderDetailsTask;
import com.evvador.datas.OrderRequestFilter;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONObject;

public class OrderPrintDetailDialog extends MyDialog {
    public static final String TAG = "OrderPrintDetailDialog";

    private final CheckBox groupDetailCheckbox;

    public OrderPrintDetailDialog(Activity activity, final OrderRequestFilter filter) {
        super(activity, View.inflate(activity, R.layout.dialog_print_order_detail, null), R.string.print, R.string.back, R.string.action_cancel, Gravity.CENTER);
        this.setTitle(activity.getString(R.string.print_orders));

        this.groupDetailCheckbox = getView().findViewById(R.id.checkBox1);
        groupDetailCheckbox.setChecked(true);

        this.setNegativeListener(view -> dismiss());
        // The checkbox is read when the button is pressed, not when the dialog is built.
        this.setPositiveListener(view -> new GetOrderDetailsTask(activity, filter.getFromDate(), filter.getToDate(), filter.getFromHour(), filter.getToHour(), filter.getOrderLevelsList(), filter.getSaleMethodsList(), groupDetailCheckbox.isChecked()) {
            @Override
            public void onSuccess(JSONObject result) {
                OrderPrintDetailDialog.this.onSuccessGetOrders(result);
            }
        }.execute());

    }

    private void onSuccessGetOrders(JSONObject result) {
        // The dialog closes before the null check, so an empty result closes it without printing.
        dismiss();
        if (result != null) {
            Debug.d(TAG, "result = " + result.toString());
            MyApplication.getInstance().getPrintService().detailOrder(result);
        }
    }

}
