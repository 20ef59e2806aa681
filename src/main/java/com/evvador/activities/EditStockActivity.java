/*
 * Counts or moves stock per product, then writes the result to the local stock model tables in one
 * SQLite transaction or, with the cloud stock option, posts it to the back office. onCreate reads
 * the mode and closes on unsupported combinations. load then gathers the stocked products and
 * their current stock, from local tables or a stocks API call, before showing the list. Typed and
 * scanned quantities go into one map that the list rows, subtitle, save and back handling all
 * read. askSave confirms, then saveCloud or saveLocal sends that map and closes the screen on
 * success.
 */
package com.evvador.activities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.database.StockModelHelper;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.StockUtility;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enters stock quantities product by product: a new inventory (EDIT_MODE 0, the counted
 * quantities become the stock; ID, when given, is the inventory to correct), an input (1, the
 * quantities are added) or an output (2, they are taken off). The local stock (stock models) is
 * used without the cloud stock option; with it, inputs and outputs go to the back office for
 * this point of sale. Typing a quantity or scanning a product fills its row.
 */
public class EditStockActivity extends MyAppCompatActivity implements BarcodeHandlerInterface {

    public static final String TAG = "EditStockActivity";

    /**
     * One of StockUtility.INVENTORY, INPUT or OUTPUT, taken from the EDIT_MODE extra with
     * INVENTORY as default; it picks the title, the save branch and the sign shown before
     * quantities.
     */
    private int mode;
    /**
     * Defaults to -99 when no ID extra is given; only a value above zero switches an inventory
     * into correcting that stock model instead of creating a new one.
     */
    private long idInventory;
    /**
     * Read once from the merchant account; decides between local tables and the back office for
     * both reading and saving stock.
     */
    private boolean cloudStock;

    /**
     * Stocked products kept by load, in the order the product helper returns them; the adapter
     * filters this list and never changes it.
     */
    private final ArrayList<Orderable> products = new ArrayList<>();
    /** Current stock per product id, as read when the screen opened. */
    private final HashMap<Long, Float> stocks = new HashMap<>();
    /** Counted quantity per product id of the inventory being corrected. */
    private final HashMap<Long, Float> inventoryQuantities = new HashMap<>();
    /** Quantities typed, per product id, in the order they were typed. */
    private final LinkedHashMap<Long, Float> quantities = new LinkedHashMap<>();

    /**
     * These three stay null when onCreate closes early on an error, which is why _handleBarCode
     * checks the adapter before using it.
     */
    private StockAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_stock);

        mode = getIntent().getIntExtra("EDIT_MODE", StockUtility.INVENTORY);
        // -99 marks the absence of an ID extra, so readLocalStock and saveLocal treat it as a new
        // inventory.
        idInventory = getIntent().getLongExtra("ID", -99L);
        cloudStock = MerchantAccount.Companion.getInstance().hasStockOption();

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (mode == StockUtility.INPUT)
                getSupportActionBar().setTitle(R.string.stock_input);
            else if (mode == StockUtility.OUTPUT)
                getSupportActionBar().setTitle(R.string.stock_output);
            else
                getSupportActionBar().setTitle(R.string.new_stock);
            getSupportActionBar().setSubtitle(cloudStock ? R.string.office_stock_cloud : R.string.only_this_device);
        }

        // The cloud stock has no inventory here, and needs this point of sale's point of stock.
        if (cloudStock && (mode == StockUtility.INVENTORY || MyApplication.getPointOfSaleInfos().getIdPointOfStock() <= 0)) {
            // Setup stops here, so no list, search or save button is wired and the error dialog
            // finishes the activity when dismissed.
            closeOnError(getString(mode == StockUtility.INVENTORY ? R.string.unavailable_feature : R.string.no_point_of_stock_associed));
            return;
        }
        // Inputs and outputs change the current inventory of the local stock.
        if (!cloudStock && mode != StockUtility.INVENTORY && !MyApplication.getInstance().getDatabase().stockModelHelper.hasCurrent()) {
            // Input and output rows are applied to the current stock model in saveLocal, so
            // without one there is nothing to change.
            closeOnError(getString(R.string.office_stock_no_inventory));
            return;
        }

        recyclerView = findViewById(R.id.stockRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        adapter = new StockAdapter();
        recyclerView.setAdapter(adapter);
        emptyView = findViewById(R.id.emptyViewTextView);

        SearchView searchView = findViewById(R.id.searchView);
        searchView.setQueryHint(getString(R.string.search_product));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and live typing both run the same case-insensitive filter; returning
                // false leaves the SearchView's default handling in place.
                adapter.filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText);
                return false;
            }
        });

        FloatingActionButton validButton = findViewById(R.id.buttonValid);
        validButton.setOnClickListener(v -> askSave());

        // Called last because its callbacks call adapter.filter, which needs the adapter and
        // emptyView set above.
        load();
    }

    private void closeOnError(String message) {
        // The lambda runs when the alert is closed and returns null for its Kotlin Unit-returning
        // callback type.
        AlertView.showAlert(getString(R.string.error), message, this, () -> {
            finish();
            return null;
        });
    }

    /**
     * The stocked products (menus and gift cards have no stock), then their stock.
     */
    private void load() {
        getProgressDialog().setTitle(getString(R.string.http_loading));
        getProgressDialog().show();
        // The first lambda builds the product list and fills the stock maps, the second receives
        // that list, and the third closes the screen if anything in the first throws.
        Observable.Companion.fromCallable(
                () -> {
                    ArrayList<Orderable> list = new ArrayList<>();
                    for (Orderable orderable : MyApplication.getInstance().getDatabase().productHelper.getStocks()) {
                        // Type 3 is left out alongside formula products, so neither kind ever gets
                        // a row.
                        if (orderable.getType() != Product.FORMULA_PRODUCT && orderable.getType() != 3)
                            list.add(orderable);
                    }
                    // With the cloud stock, stocks is filled later by loadCloudStock instead.
                    if (!cloudStock)
                        readLocalStock();
                    return list;
                },
                list -> {
                    products.clear();
                    products.addAll(list);
                    // In cloud mode the progress dialog stays open and is handed to the stocks
                    // request, which fills stocks before the list is first drawn.
                    if (cloudStock) {
                        loadCloudStock();
                    } else {
                        if (getProgressDialog().isShowing())
                            getProgressDialog().dismiss();
                        // A corrected inventory starts from what was counted.
                        quantities.putAll(inventoryQuantities);
                        adapter.filter("");
                    }
                    return null;
                },
                throwable -> {
                    Debug.e(TAG, "Throwable " + throwable.getMessage());
                    if (getProgressDialog().isShowing())
                        getProgressDialog().dismiss();
                    closeOnError(getString(R.string.error_retry));
                    return null;
                });
    }

    private void readLocalStock() {
        // Each row carries the stock at index 1 and the product id at index 2; a malformed or
        // missing value skips only that row after logging.
        for (String[] row : MyApplication.getInstance().getDatabase().stockModelHelper.getCurrent(false, -99, true)) {
            try {
                stocks.put(Long.parseLong(row[2]), Float.parseFloat(row[1]));
            } catch (NumberFormatException | NullPointerException e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
        }
        // Only a correction needs the earlier counts; the query reads the QUANTITY of every
        // product row of that model into inventoryQuantities.
        if (mode == StockUtility.INVENTORY && idInventory > 0) {
            Cursor cursor = MyApplication.getInstance().getDatabase().myDataBase.query(StockModelHelper.TABLE_PRODUCTS,
                    new String[]{"ID_PRODUCT", "QUANTITY"}, "ID_MODEL = ?", new String[]{String.valueOf(idInventory)}, null, null, null);
            try {
                while (cursor.moveToNext())
                    inventoryQuantities.put(cursor.getLong(0), cursor.getFloat(1));
            } finally {
                cursor.close();
            }
        }
    }

    private void loadCloudStock() {
        new ApiFulleAppsAsyncTask(this) {
            @Override
            public void onSuccess(JSONObject result) {
                // Each entry gives id_product and stock; a missing stock becomes 0 and entries
                // that are not objects are skipped.
                JSONArray list = result.optJSONArray("list");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject stock = list.optJSONObject(i);
                        if (stock != null)
                            stocks.put(stock.optLong("id_product"), (float) stock.optDouble("stock", 0));
                    }
                }
                adapter.filter("");
            }

            @Override
            public void onError() {
                // The list is drawn even when the request fails; products without a known stock
                // then show "-".
                adapter.filter("");
            }
        }.executeRoutine(new ApiFulleApps(this).getStocks(MyApplication.getPointOfSaleInfos().getId(), 0, true, false), getProgressDialog());
    }

    /**
     * Asks the quantity of a product; an empty entry clears it.
     */
    private void askQuantity(Orderable product) {
        // The prompt is prefilled with the current quantity, for example 2.5 shows as "2.5" and 3
        // as "3".
        Float current = quantities.get(product.getId());
        new PromptDialog(this, R.string.office_quantity, current != null ? format(current) : "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0) {
            @Override
            public boolean onOkClicked(String input, boolean checked) {
                // A comma is accepted as decimal separator, so "1,5" becomes "1.5" and parses as
                // 1.5.
                String value = input.trim().replace(',', '.');
                if (value.isEmpty()) {
                    quantities.remove(product.getId());
                } else {
                    try {
                        float quantity = Float.parseFloat(value);
                        // Negative or unparsable entries return false and leave quantities
                        // untouched; true is returned only after the list and subtitle are
                        // refreshed.
                        if (quantity < 0)
                            return false;
                        quantities.put(product.getId(), quantity);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                }
                adapter.notifyDataSetChanged();
                refreshSubtitle();
                return true;
            }
        }.show();
    }

    /**
     * A scanned product gets one more unit and is shown.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void _handleBarCode(String sequence) {
        // The scanned sequence is looked up as a product; when the screen closed early in onCreate
        // the adapter is null and the scan is rejected the same way.
        Product product = MyApplication.getInstance().getDatabase().productHelper.get(sequence, false);
        if (product == null || adapter == null) {
            Toast.makeText(this, getString(R.string.office_unknown_barcode, sequence), Toast.LENGTH_SHORT).show();
            return;
        }
        Float current = quantities.get(product.getId());
        // Each scan adds one unit, for example 2 becomes 3 and an absent product starts at 1.
        quantities.put(product.getId(), (current != null ? current : 0F) + 1F);
        // Clearing the filter puts every loaded product back in rows so the scanned one can be
        // found; a product excluded by load is not there, indexOf returns -1 and nothing scrolls.
        adapter.filter("");
        int position = adapter.indexOf(product.getId());
        if (position >= 0)
            recyclerView.scrollToPosition(position);
        refreshSubtitle();
    }

    private void refreshSubtitle() {
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(quantities.isEmpty()
                    ? getString(cloudStock ? R.string.office_stock_cloud : R.string.only_this_device)
                    : getString(R.string.office_stock_products_count, quantities.size()));
    }

    private static String format(float value) {
        // Whole values print without decimals, 4.0 as "4"; others use three decimals with trailing
        // zeros cut, 2.5 giving "2.500" then "2.5". Locale.ROOT keeps the dot as separator.
        if (value == (long) value)
            return String.valueOf((long) value);
        return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "");
    }

    private void askSave() {
        if (quantities.isEmpty()) {
            Toast.makeText(this, R.string.office_stock_nothing, Toast.LENGTH_SHORT).show();
            return;
        }
        // An inventory replaces or corrects the counted stock, so it shows a warning; inputs and
        // outputs show how many products will move.
        String message = mode == StockUtility.INVENTORY ? getString(R.string.warning_inventory)
                : getString(R.string.office_stock_products_count, quantities.size());
        new ConfirmDialog(R.string.valid, R.string.back, getSupportActionBar() != null ? String.valueOf(getSupportActionBar().getTitle()) : "", message, this) {
            @Override
            public void onValid() {
                // Cloud mode never reaches here with an inventory, since onCreate closes on that
                // case.
                if (cloudStock)
                    saveCloud();
                else
                    saveLocal();
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    /**
     * POST /stocks/{pos} {type (1 input, 2 output), list:[{id_product, quantity}]}.
     */
    private void saveCloud() {
        JSONObject params = new JSONObject();
        try {
            // The mode value is sent as the type, so input sends 1 and output 2.
            params.put("type", mode);
            JSONArray list = new JSONArray();
            for (Map.Entry<Long, Float> entry : quantities.entrySet()) {
                JSONObject product = new JSONObject();
                product.put("id_product", entry.getKey());
                product.put("quantity", entry.getValue());
                list.put(product);
            }
            params.put("list", list);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return;
        }

        new ApiFulleAppsAsyncTask(this) {
            @Override
            public void onSuccess(JSONObject result) {
                // A positive code counts as success; any other result shows the API message as an
                // error and keeps the typed quantities.
                if (result.optInt("code", 0) > 0) {
                    Toast.makeText(getApplicationContext(), R.string.operation_success, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    AlertView.showError(MyHttpConnectionError.getErrorAPI(EditStockActivity.this, result.optString("message")), EditStockActivity.this);
                }
            }

            @Override
            public void onError() {
                AlertView.showError(R.string.http_error_network, EditStockActivity.this);
            }
        }.executeRoutine(new ApiFulleAppsRequest("POST", "/stocks/" + MyApplication.getPointOfSaleInfos().getId(), params), getProgressDialog());
    }

    /**
     * Writes the local stock in one transaction: a new current inventory, the corrected one, or
     * the quantities added to (input) or taken off (output) the current inventory.
     */
    private void saveLocal() {
        SQLiteDatabase db = MyApplication.getInstance().getDatabase().myDataBase;
        db.beginTransaction();
        try {
            // Correction: a product counted before at 5 and now at 7 gets QUANTITY 7 and STOCK
            // raised by 2; a product not counted before is inserted with both at the typed value.
            if (mode == StockUtility.INVENTORY && idInventory > 0) {
                // The sales since the inventory stay counted: stock moves by the correction.
                for (Map.Entry<Long, Float> entry : quantities.entrySet()) {
                    Float counted = inventoryQuantities.get(entry.getKey());
                    if (counted == null) {
                        insertProduct(db, idInventory, entry.getKey(), entry.getValue());
                    } else {
                        db.execSQL(" UPDATE " + StockModelHelper.TABLE_PRODUCTS + " SET QUANTITY = ?, STOCK = STOCK + ? WHERE ID_MODEL = ? AND ID_PRODUCT = ? ",
                                new Object[]{entry.getValue(), entry.getValue() - counted, idInventory, entry.getKey()});
                    }
                }
                // Products counted before but cleared now lose their row in this model.
                for (Long idProduct : inventoryQuantities.keySet()) {
                    if (!quantities.containsKey(idProduct))
                        db.delete(StockModelHelper.TABLE_PRODUCTS, "ID_MODEL = ? AND ID_PRODUCT = ?",
                                new String[]{String.valueOf(idInventory), String.valueOf(idProduct)});
                }
            } else if (mode == StockUtility.INVENTORY) {
                // Every stock model stops being current before the new one is inserted as current,
                // so getCurrentModel afterwards finds only the new one.
                ContentValues notCurrent = new ContentValues();
                notCurrent.put("CURRENT", 0);
                db.update(StockModelHelper.TABLE, notCurrent, null, null);

                ContentValues model = new ContentValues();
                model.put("DATE", Tools.now());
                model.put("CURRENT", 1);
                long idModel = db.insert(StockModelHelper.TABLE, null, model);
                for (Map.Entry<Long, Float> entry : quantities.entrySet())
                    insertProduct(db, idModel, entry.getKey(), entry.getValue());
            } else {
                // Relies on onCreate having checked hasCurrent; if no current model exists the
                // result is -99.
                long idModel = getCurrentModel(db);
                for (Map.Entry<Long, Float> entry : quantities.entrySet()) {
                    // An output is applied as a negative amount, for example 3 out becomes -3.
                    float quantity = mode == StockUtility.OUTPUT ? -entry.getValue() : entry.getValue();
                    // The counted quantity moves with the stock, so the sales since the
                    // inventory stay the same.
                    ContentValues values = new ContentValues();
                    int updated;
                    Cursor cursor = db.query(StockModelHelper.TABLE_PRODUCTS, new String[]{"_id", "QUANTITY", "STOCK"},
                            "ID_MODEL = ? AND ID_PRODUCT = ?", new String[]{String.valueOf(idModel), String.valueOf(entry.getKey())}, null, null, null);
                    try {
                        if (cursor.moveToFirst()) {
                            // QUANTITY and STOCK both shift by the same amount: counted 10 and
                            // stock 6 with 3 in become 13 and 9, keeping their difference
                            // unchanged.
                            values.put("QUANTITY", cursor.getFloat(1) + quantity);
                            values.put("STOCK", cursor.getFloat(2) + quantity);
                            updated = db.update(StockModelHelper.TABLE_PRODUCTS, values, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
                        } else {
                            updated = 0;
                        }
                    } finally {
                        cursor.close();
                    }
                    // A product with no row in the current model is inserted with the signed
                    // amount, so an output of 3 stores -3 in both columns.
                    if (updated == 0)
                        insertProduct(db, idModel, entry.getKey(), quantity);
                }
            }
            // Reached only when every write succeeded; otherwise endTransaction in finally rolls
            // back all writes.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
            AlertView.showError(R.string.error_retry, this);
            // Returning skips the success toast and finish, so the user can retry with the same
            // quantities; finally still ends the transaction.
            return;
        } finally {
            db.endTransaction();
        }
        Toast.makeText(getApplicationContext(), R.string.operation_success, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * A new row starts with STOCK equal to QUANTITY.
     */
    private static void insertProduct(SQLiteDatabase db, long idModel, long idProduct, float quantity) {
        ContentValues values = new ContentValues();
        values.put("ID_MODEL", idModel);
        values.put("ID_PRODUCT", idProduct);
        values.put("QUANTITY", quantity);
        values.put("STOCK", quantity);
        db.insert(StockModelHelper.TABLE_PRODUCTS, null, values);
    }

    private static long getCurrentModel(SQLiteDatabase db) {
        // Takes the current model with the highest _id, limited to one row.
        Cursor cursor = db.query(StockModelHelper.TABLE, new String[]{"_id"}, "CURRENT = ?", new String[]{"1"}, null, null, "_id DESC", "1");
        try {
            // -99 signals that no current model exists.
            return cursor.moveToFirst() ? cursor.getLong(0) : -99L;
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving with typed quantities asks first; they are lost.
     */
    @Override
    public void onBackPressed() {
        // Leaves without asking when nothing is typed or the quantities still equal the counts
        // loaded for a corrected inventory.
        if (quantities.isEmpty() || quantities.equals(inventoryQuantities)) {
            super.onBackPressed();
            return;
        }
        new ConfirmDialog(R.string.office_leave, R.string.back, getString(R.string.office_leave), getString(R.string.office_stock_leave_confirm), this) {
            @Override
            public void onValid() {
                finish();
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    /**
     * The products whose name contains the search, each with its stock and the quantity typed.
     */
    private class StockAdapter extends RecyclerView.Adapter<StockAdapter.ViewHolder> {

        /**
         * The subset of products matching the last search, in the order of products; positions in
         * the list refer to this subset.
         */
        private final ArrayList<Orderable> rows = new ArrayList<>();

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView stock;
            final TextView quantity;

            ViewHolder(View v) {
                super(v);
                name = v.findViewById(R.id.stock_product_name);
                stock = v.findViewById(R.id.stock_product_stock);
                quantity = v.findViewById(R.id.stock_product_quantity);
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        void filter(String search) {
            rows.clear();
            // A null search counts as empty and shows every product; otherwise the name or short
            // name must contain the trimmed text, ignoring case in the default locale.
            String upper = search == null ? "" : search.trim().toUpperCase(Locale.getDefault());
            for (Orderable product : products) {
                if (upper.isEmpty() || product.getName().toUpperCase(Locale.getDefault()).contains(upper)
                        || product.getShortName().toUpperCase(Locale.getDefault()).contains(upper))
                    rows.add(product);
            }
            notifyDataSetChanged();
            // The empty text is shown whenever no product matches, including when none were
            // loaded.
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }

        /**
         * Linear search over the filtered rows by product id; -1 when the product is not shown.
         */
        int indexOf(long idProduct) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getId() == idProduct)
                    return i;
            }
            return -1;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_edit_stock, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Orderable product = rows.get(position);
            holder.name.setText(product.getName());

            Float stock = stocks.get(product.getId());
            // Shows "-" when the stock of the product is unknown.
            holder.stock.setText(getString(R.string.office_stock_current, stock != null ? format(stock) : "-"));

            Float quantity = quantities.get(product.getId());
            if (quantity != null) {
                // The sign follows the mode: "+" for input, "-" for output and none for an
                // inventory, where the number is the counted quantity.
                String sign = mode == StockUtility.INPUT ? "+" : mode == StockUtility.OUTPUT ? "-" : "";
                holder.quantity.setText(sign + format(quantity));
                holder.quantity.setTypeface(null, Typeface.BOLD);
            } else {
                holder.quantity.setText("");
            }
            // Tapping a row opens the quantity prompt for that product.
            holder.itemView.setOnClickListener(v -> askQuantity(product));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
