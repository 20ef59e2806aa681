/*
 * Lists stock levels per product in a three-column table filled by GetStockTask. Rows at or below
 * their minimum show the stock in dark red, and archived products are marked in dark orange.
 * load() is the single refresh path: the alert-only checkbox, the synchronize menu item, a scanned
 * barcode and every stock-state change all end in it. Its result replaces states, which the print
 * menu sends to the print service. With the stock option, the toolbar subtitle names the point of
 * stock, and rows open a menu for history, activate or deactivate, and delete, each confirmed
 * before ManageStockStateTask runs. Without it, rows are not clickable and the subtitle says the
 * data covers this device only.
 */
package com.evvador.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.evvador.R;
import com.evvador.asynctask.ManageStockStateTask;
import com.evvador.asynctask.multipos.GetStockTask;
import com.evvador.datas.Product;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.ProductHistoryStockDialog;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.StockUtility;
import com.evvador.utility.drawer_utility.MyIcons;
import com.google.android.material.appbar.MaterialToolbar;

import ir.androidexception.datatable.DataTable;
import ir.androidexception.datatable.enums.Gravity;
import ir.androidexception.datatable.model.DataTableComplexRow;
import ir.androidexception.datatable.model.DataTableHeader;
import ir.androidexception.datatable.model.DataTableRow;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateStockActivity extends MyAppCompatActivity implements BarcodeHandlerInterface {

    public static String TAG = "StateStockActivity";
    private DataTable dataTable;
    /**
     * The latest GetStockTask result. It is reset to empty at the start of each load, so printing
     * is skipped until the new result arrives.
     */
    private JSONArray states;
    private Activity ctx;
    /**
     * Its checked state mirrors StockUtility's stored alert-only preference and sets the filter
     * that load() passes to GetStockTask.
     */
    private CheckBox displayAlertStock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_state_stock);
        ctx = this;
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A stock-option account must have a point of stock. With an ID of 0 or less, an alert
        // whose callback finishes the activity is shown, and setup returns before the table,
        // checkbox and first load are set up.
        if (MerchantAccount.Companion.getInstance().hasStockOption()) {
            if (MyApplication.getPointOfSaleInfos().getIdPointOfStock() <= 0) {
                AlertView.showAlert(this.getString(R.string.unavailable_feature),
                    this.getString(R.string.no_point_of_stock_associed),
                    ctx, () -> {
                        finish();
                        return null;
                    });
                return;
            }
            loadPointOfStock();
        } else {
            getSupportActionBar().setSubtitle(R.string.only_this_device);
        }

        /*
         * DataTableHeader
         */
        dataTable = findViewById(R.id.data_table);
        displayAlertStock = findViewById(R.id.displayAlertStock);
        states = new JSONArray();

        // Header weights 2, 2 and 1 give the stock column a fifth of the width. Each row fills the
        // same three columns in the same order.
        DataTableComplexRow productNameRow = new DataTableComplexRow(getString(R.string.product_name), getResources().getColor(R.color.colorOnPrimaryContainer), 1, Gravity.LEFT);
        DataTableComplexRow lastUpdatedRow = new DataTableComplexRow(getString(R.string.last_update), getResources().getColor(R.color.colorOnPrimaryContainer), 1, Gravity.LEFT);
        DataTableComplexRow remainingRow = new DataTableComplexRow(getString(R.string.stock), getResources().getColor(R.color.colorOnPrimaryContainer), 1, Gravity.RIGHT);
        remainingRow.setMediumFontSize();

        DataTableHeader dataTableHeader = new DataTableHeader.Builder()
            .item(productNameRow, 2)
            .item(lastUpdatedRow, 2)
            .item(remainingRow, 1)
            .build();
        dataTable.setHeaderGravity(Gravity.LEFT);
        dataTable.setHeader(dataTableHeader);

        displayAlertStock.setChecked(StockUtility.isStateOnlyMinimum(ctx));
        // Changing the filter stores the new preference and reloads the whole list.
        displayAlertStock.setOnCheckedChangeListener((compoundButton, b) -> {
            StockUtility.setStateOnlyMinimum(ctx, b);
            load(-99);
        });

        // -99 is the product ID every full reload uses. Any ID of 0 or less keeps the checkbox's
        // alert-only filter.
        load(-99);
    }

    @Override
    public void _handleBarCode(String sequence) {
        Debug.d(TAG, "_handleBarCode() is called");
        Debug.d(TAG, "sequence = " + sequence);
        // Looks up the product by the scanned sequence. An unknown code leaves the table as it is.
        Product product = MyApplication.getInstance().getDatabase().productHelper.get(sequence, true);

        if (product != null) {
            load(product.getId());
        }
    }

    /**
     * Fetches the point of stock for the stored ID while the progress dialog is shown, then puts
     * its name in the toolbar subtitle. An error or a reply without name leaves the subtitle
     * unchanged.
     */
    private void loadPointOfStock() {
        ApiFulleAppsAsyncTask apiFulleAppsAsyncTask = new ApiFulleAppsAsyncTask(ctx) {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    Debug.d("ApiFulleAppsAsyncTask", "result " + result.toString());
                    getSupportActionBar().setSubtitle(result.getString("name"));
                } catch (Exception exception) {
                    Debug.e("ApiFulleAppsAsyncTask", "Exception " + exception.getMessage());
                }
            }

            @Override
            public void onError() {

            }
        };
        apiFulleAppsAsyncTask.executeRoutine(new ApiFulleApps(ctx).getPointsOfStock(MyApplication.getPointOfSaleInfos().getIdPointOfStock()), getProgressDialog());
    }

    /**
     * Refreshes the table. A positive productId, as from a barcode scan, clears the alert-only
     * flag for that one request only; the checkbox and the stored preference stay unchanged.
     */
    public void load(long productId) {
        states = new JSONArray();
        boolean onlyAlert = displayAlertStock.isChecked();
        if (productId > 0) {
            onlyAlert = false;
        }
        GetStockTask getStockTask = new GetStockTask(onlyAlert,  productId) {
            @Override
            public void onTaskSuccess(JSONArray result) {
                // Stored before the rows are built, so printing uses the raw result even if some
                // rows fail to parse.
                states = result;
                ArrayList<DataTableRow> rows = new ArrayList<>();

                for (int i = 0; i < result.length(); i++) {
                    try {
                        JSONObject state = result.getJSONObject(i);


                        int color = Color.BLACK;
                        // Example: stock 3 with minimum 5, or stock 5 with minimum 5, turns red;
                        // stock 6 with minimum 5 stays black.
                        if (state.getDouble("stock") <=  state.getDouble("minimum_stock")) {
                            color = getResources().getColor(R.color.dark_red);
                        }
                        DataTableComplexRow controlledRow = new DataTableComplexRow(state.getString("stock"), color, 1, Gravity.RIGHT);
                        controlledRow.setMediumFontSize();
                        // productNameRow carries the date and lastUpdatedRow the product name. The
                        // builder puts the name first and the date second, matching the header.
                        DataTableComplexRow productNameRow = new DataTableComplexRow(state.getString("date"));
                        DataTableComplexRow lastUpdatedRow = new DataTableComplexRow(state.getString("n_product"));

                        // For an archived product (archive 1), only the name and date turn orange;
                        // the stock keeps its red or black.
                        if (state.getInt("archive") == 1) {
                            productNameRow.setColor(ctx.getResources().getColor(R.color.dark_orange));
                            lastUpdatedRow.setColor(ctx.getResources().getColor(R.color.dark_orange));
                        }

                        DataTableRow.Builder builder = new DataTableRow.Builder()
                            .value(lastUpdatedRow)
                            .value(productNameRow)
                            .value(controlledRow);

                        // Row actions are offered only to stock-option accounts.
                        if (MerchantAccount.Companion.getInstance().hasStockOption()) {
                            builder.setOnClickListener(view -> {
                                onRowSelected(state);
                            });
                        }

                        // A row whose JSON lacks any field read above throws before this add and
                        // is left out of the table without a log entry.
                        rows.add(builder.build());
                    } catch (JSONException exception) {

                    }

                }

                // The new rows replace the previous set, and inflate redraws the table.
                dataTable.setRows(rows);
                dataTable.inflate(ctx);
            }

            @Override
            public void onError() {

            }
        };

        getStockTask.launch(this);
    }

    /**
     * Affichage de la liste des actions possibles sur un stock
     *
     * @param stock stock
     */
    private void onRowSelected(JSONObject stock) {
        Debug.d(TAG, "onRowSelected");
        Debug.d(TAG, stock.toString());

        ArrayList<MyListDialog.MyListOption> menuItemsList = new ArrayList<>();
        menuItemsList.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_HISTORY, ctx.getResources().getString(R.string.history), ctx.getResources().getString(R.string.history_stock_description), MyIcons.Companion.getHistory()));

        // Archive 1 offers activate (state 0); any other value offers deactivate (state 1). If
        // archive cannot be read, neither entry appears, leaving only history and delete.
        try {
            if (stock.getInt("archive") == 1) {
                menuItemsList.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_ACTIVATE, ctx.getResources().getString(R.string.activate), ctx.getResources().getString(R.string.stock_activate_description), MyIcons.Companion.getEnable()));
            } else {
                menuItemsList.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_DEACTIVATE, ctx.getResources().getString(R.string.deactivate), ctx.getResources().getString(R.string.stock_deactivate_description), MyIcons.Companion.getDisable()));
            }
        } catch (JSONException exception) {
            Debug.e(TAG, exception.getMessage());
        }

        menuItemsList.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_DELETE, ctx.getResources().getString(R.string.delete), ctx.getResources().getString(R.string.stock_delete_description), MyIcons.Companion.getTrash()));

        // Only the ListDialogItem overload acts; the position overload does nothing.
        new MyListDialog(ctx, menuItemsList) {
            @Override
            public void onListItemClick(int position) {

            }

            @Override
            public void onListItemClick(ListDialogItem menuItem) {
                // Each state change is confirmed first. The codes sent to manageStockState are 0
                // for activate, 1 for deactivate and 2 for delete.
                try {
                    if(menuItem.equals(ListDialogItem.CONTEXT_STOCK_HISTORY)) {
                        new ProductHistoryStockDialog(ctx, stock.getLong("id_product"));
                    } else if(menuItem.equals(ListDialogItem.CONTEXT_STOCK_ACTIVATE)) {
                        new ConfirmDialog(R.string.activate, R.string.action_cancel, ctx.getResources().getString(R.string.stock_activate), ctx.getResources().getString(R.string.stock_activate_body), ctx) {
                            @Override
                            public void onValid() {
                                try {
                                    manageStockState(ctx, stock.getLong("id_product"), 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }.show();
                    } else if(menuItem.equals(ListDialogItem.CONTEXT_STOCK_DEACTIVATE)) {
                        new ConfirmDialog(R.string.disable, R.string.action_cancel, ctx.getResources().getString(R.string.stock_deactivate), ctx.getResources().getString(R.string.stock_deactivate_body), ctx) {
                            @Override
                            public void onValid() {
                                try {
                                    manageStockState(ctx, stock.getLong("id_product"), 1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }.show();
                    } else if(menuItem.equals(ListDialogItem.CONTEXT_STOCK_DELETE)) {
                        new ConfirmDialog(R.string.delete, R.string.action_cancel, ctx.getResources().getString(R.string.stock_delete), ctx.getResources().getString(R.string.stock_delete_body), ctx) {
                            @Override
                            public void onValid() {
                                try {
                                    manageStockState(ctx, stock.getLong("id_product"), 2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }.show();
                    }
                } catch (JSONException jsonException) {
                    Debug.e("MyDialog", "JSONException " + jsonException.getMessage());
                }

            }

        }.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.onBackPressed();
        } else if (id == R.id.menu_print) {
            // Printing needs a non-empty last result. While a load is running, states is empty, so
            // the item does nothing.
            if (states != null && states.length() > 0) {
                MyApplication.getInstance().getPrintService().launchStateStock(states);
            }
        } else if (id == R.id.menu_synchronize) {
            load(-99);
        }

        // Returns true for every item, so items not handled above are also reported as consumed.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createResponsiveOptionsMenu(menu, R.menu.menu_state_stock);
        return true;
    }

    /**
     * Sends the state change for one product and reloads the full list whether it succeeds or
     * fails, so the table is refreshed in both cases.
     */
    private void manageStockState(Activity ctx, long idProduct, int state) {
        new ManageStockStateTask(ctx, idProduct, state) {
            @Override
            public void success() {
                load(-99);
            }

            @Override
            public void failed() {
                load(-99);
            }
        };
    }
}
