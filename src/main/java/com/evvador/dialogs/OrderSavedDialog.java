/*
 * Confirmation dialog shown after an order has been saved, offering print actions for it. The
 * constructor shows the order-printer, preparation-printer and sticker buttons only when
 * printerHelper or the print service reports a matching printer. It wires each shown button to act
 * on the saved note. The negative button is hidden, and the positive button hands control to the
 * subclass through onValid.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.evvador.R;
import com.evvador.asynctask.GetOrderTask;
import com.evvador.datas.Order;
import com.evvador.printing.A4Printing;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OrderSavedDialog extends MyDialog {

    public static final String TAG = "OrderSavedDialog";

    private final ImageView iconImageview;
    private final TextView overPmTextView;

    private final MaterialButton printButton;
    private final MaterialButton prepareButton;
    private final MaterialButton printA4Button;
    private final MaterialButton stickerButton;
    protected Activity activity;
    public Callable<Void> callable;


    /**
     * note is the saved order as JSON and must carry an "id" for the two printer buttons. total
     * and ltotal go to the A4 print, and overPm is shown as text.
     */
    public OrderSavedDialog(final Activity activity, final JSONObject note, String overPm, String total, String ltotal) {
        super(activity,
                View.inflate(activity, R.layout.dialog_order_saved, null));

        setNegativeVisibility(View.GONE);

        setPositiveListener((view) -> {
            onValid();
        });

        this.activity = activity;

        iconImageview = getView().findViewById(R.id.iconImageview);
        stickerButton = getView().findViewById(R.id.stickerButton);
        prepareButton = getView().findViewById(R.id.prepareButton);
        printButton = getView().findViewById(R.id.printButton);
        printA4Button = getView().findViewById(R.id.printA4Button);
        overPmTextView = getView().findViewById(R.id.overPmTextView);


        // IMPRIMANTE COMMANDE
        printButton.setVisibility(View.GONE);

        // IMPRIMANTE PRÉPARATION
        prepareButton.setVisibility(View.GONE);

        if(MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Order)) {
            printButton.setVisibility(View.VISIBLE);
            printButton.setOnClickListener((v) -> {
                        try {
                            // The order is fetched again by the note's id, and the loaded Order is
                            // what gets printed. A note without an id logs the JSONException and
                            // prints nothing.
                            new GetOrderTask(activity, note.getLong("id")) {
                                @Override
                                public void onPostRequest(Order order) {
                                    MyApplication.getInstance().getPrintService().order(order);
                                }
                            }.execute();
                        } catch (JSONException e) {
                            Debug.e(TAG, "JSONException " + e.getMessage());
                        }

            });
        }
        if(MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Prepare)){
            prepareButton.setVisibility(View.VISIBLE);
            prepareButton.setOnClickListener((v) -> {

                try {
                    // Same reload-then-print path as the order button, but sent to the preparation
                    // printer.
                    new GetOrderTask(activity, note.getLong("id")) {
                        @Override
                        public void onPostRequest(Order order) {
                            MyApplication.getInstance().getPrintService().orderPrepare(order);
                        }
                    }.execute();
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }

            });
        }


        // The A4 button is wired with no printer check. It passes 0L to the A4Printing constructor
        // and then executes with ltotal first and total second.
        printA4Button.setOnClickListener(v->{
            new A4Printing(activity, 0L).execute(ltotal, total);
        });

        // The sticker button starts hidden and is shown only when the print service reports a
        // Citizen label printer.
        stickerButton.setVisibility(View.GONE);
        if(MyApplication.getInstance().getPrintService().haveCitizenLabel()) {
            stickerButton.setVisibility(View.VISIBLE);
            stickerButton.setOnClickListener(v->{
                // The raw note JSON goes straight to the sticker print, without reloading the
                // order.
                MyApplication.getInstance().getPrintService().printSticker(note);
            });
        }

        iconImageview.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_list_sale_method, null));
        overPmTextView.setText(overPm);
    }

    /**
     * Called when the positive button is pressed.
     */
    public abstract void onValid() ;
}
