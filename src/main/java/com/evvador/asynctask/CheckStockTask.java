/*
 * Decides whether a payment may go on by summing what the note needs per product and comparing it
 * with the stock rows the server returns. execute handles the cases where no check is made,
 * addQuantities walks the note's details and their nested attributes into two maps keyed by
 * product id, and check, fed by the request's reply, collects the short products and then either
 * calls onSuccess or asks the user first. When the user declines that confirmation, onSuccess is
 * not called.
 */
package com.evvador.asynctask;

import com.evvador.R;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Before a payment, compares the quantities of the note with the cloud stock of this point of
 * sale. onSuccess runs at once when every product is in stock, after a confirmation when some are
 * short, and without a check when the stock option is off or the server cannot be reached.
 */
public abstract class CheckStockTask {

    public static final String TAG = "CheckStockTask";

    private final TakeNoteActivity activity;
    private final NoteTicket noteTicket;

    public CheckStockTask(TakeNoteActivity activity, NoteTicket noteTicket) {
        this.activity = activity;
        this.noteTicket = noteTicket;
    }

    public abstract void onSuccess();

    public void execute() {
        // The check is skipped, and the sale allowed, when the merchant has no stock option, when
        // the local preference is off (it counts as on until set), or when no point of sale is
        // known, since the stock request needs its id.
        if (!MerchantAccount.Companion.getInstance().hasStockOption()
                || !LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.STOCK_CLOUD_CHECK_NOTE, true)
                || MyApplication.getPointOfSaleInfos() == null) {
            onSuccess();
            return;
        }

        // Both maps are keyed by product id and reach the reply callback through the closure:
        // quantities holds the total needed, names the short name used in the shortage message.
        final Map<Long, Float> quantities = new LinkedHashMap<>();
        final Map<Long, String> names = new LinkedHashMap<>();
        addQuantities(noteTicket.getDetails(), 1, quantities, names);
        // A note with no detail carrying an orderable needs no request.
        if (quantities.isEmpty()) {
            onSuccess();
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(activity, activity.getString(R.string.http_check_stock));
        new ApiFulleAppsAsyncTask(activity) {
            @Override
            public void onSuccess(JSONObject result) {
                check(result, quantities, names);
            }

            @Override
            public void onError() {
                // No answer: the sale is not blocked.
                CheckStockTask.this.onSuccess();
            }
        }.executeRoutine(new ApiFulleApps(activity).getStocks(MyApplication.getPointOfSaleInfos().getId(), 0, true, false), progressDialog);
    }

    /**
     * Adds each detail's quantity to its product's total, then recurses into the detail's
     * attributes with the detail's quantity as the factor, so an attribute counts once per unit of
     * its parent. Example: quantity 2 and quantityDecimal 1.5 at factor 1 add 3; an attribute
     * under it with quantity 1 and quantityDecimal 1 adds 1 × 1 × 2 = 2. Details without an
     * orderable are skipped along with their attributes, and a product met twice has its amounts
     * summed and keeps the last name seen.
     */
    private void addQuantities(ArrayList<OrderDetail> details, float factor, Map<Long, Float> quantities, Map<Long, String> names) {
        if (details == null)
            return;
        for (OrderDetail detail : details) {
            if (detail.getOrderable() == null)
                continue;
            long idProduct = detail.getOrderable().getId();
            float quantity = detail.getQuantity() * detail.getQuantityDecimal() * factor;
            Float previous = quantities.get(idProduct);
            quantities.put(idProduct, (previous == null ? 0f : previous) + quantity);
            names.put(idProduct, detail.getOrderable().getShortName());
            addQuantities(detail.getAttributes(), detail.getQuantity() * factor, quantities, names);
        }
    }

    /**
     * Only products with an active stock row (archive 0) are compared.
     */
    private void check(JSONObject result, Map<Long, Float> quantities, Map<Long, String> names) {
        ArrayList<String> missing = new ArrayList<>();
        JSONArray list = result.optJSONArray("list");
        // A reply without "code" counts as accepted. When the code is below 1 or there is no list,
        // nothing is marked missing, so the sale goes on as if every product were in stock.
        if (result.optInt("code", 1) >= 1 && list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject stock = list.optJSONObject(i);
                // Products of the note with no usable row in the list are never reported short.
                if (stock == null || stock.optInt("archive", 0) == 1)
                    continue;
                long idProduct = stock.optLong("id_product");
                Float needed = quantities.get(idProduct);
                // Example: a need of 3 against a stock of 2 adds "Name (2)". The stock shown is
                // the server's text, and a missing stock value compares as 0.
                if (needed != null && stock.optDouble("stock", 0) < needed)
                    missing.add(names.get(idProduct) + " (" + stock.optString("stock") + ")");
            }
        } else {
            Debug.e(TAG, "no stock list: " + result);
        }

        if (missing.isEmpty()) {
            onSuccess();
            return;
        }
        // Selling anyway runs onSuccess. Cancel has no action, so the payment does not proceed
        // from here.
        AlertView.confirmAlert(R.string.http_sell_anyway, R.string.http_cancel,
                activity.getString(R.string.http_stock_insufficient_title),
                activity.getString(R.string.http_stock_insufficient, String.join("\n", missing)),
                activity, () -> {
                    onSuccess();
                    return null;
                }, null);
    }
}
