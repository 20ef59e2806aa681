/*
 * Lists the products stored in the local database page by page, and lets the user search, filter,
 * mark favourites, archive, delete, duplicate and create them. Each list change goes through
 * reload, which resets the paging of the shared paramQueryProduct and refills the products list in
 * place; loadMore moves that same query on by one page when the adapter reaches the end. Archive
 * and delete send a request through Synchronization with handler, and its EditDataHandler
 * callbacks write the answer into the local table and then reload. While a multipos client is
 * active, adding is hidden and editing, duplicating, archiving and deleting do nothing.
 */
package com.evvador.activities.datas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.adapter.ProductRecyclerAdapter;
import com.evvador.database.ProductFavoriteHelper;
import com.evvador.datas.ParamQueryProduct;
import com.evvador.datas.Product;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.FilterProductDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.Synchronization;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.utility.Debug;
import com.evvador.utility.ItemClickSupport;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The products, read page by page from the local table (ParamQueryProduct) with a search and a
 * filter (sale method, kind, favourites). Favourites are kept on this device; archive and delete
 * go through /products, and the back office answer updates the local table. Creation, edition
 * and duplication open EditProductActivity.
 */
public class ItemProductActivity extends MyAppCompatActivity {

    private static final String TAG = "ItemProductActivity";

    /** Result code of EditProductActivity once a product is saved. */
    private static final int RESULT_PRODUCT_SAVED = 9865;

    /**
     * This activity, kept for lambdas and anonymous classes that need a Context or an Activity.
     */
    private Activity ctx;
    /**
     * This is the list handed to the adapter, so it is only cleared and refilled and never
     * reassigned.
     */
    private final List<Product> products = new ArrayList<>();
    /**
     * Holds the search, filter and paging state that reload and loadMore share; the adapter's
     * visible threshold is also taken from it.
     */
    private final ParamQueryProduct paramQueryProduct = new ParamQueryProduct();
    private ProductRecyclerAdapter adapter;
    private Handler handler;
    private ProgressDialog progressDialog;
    /**
     * Read once in onCreate and not checked again while the screen stays open.
     */
    private boolean readOnly;
    private ActivityResultLauncher<Intent> editProductLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_product);
        ctx = this;

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.products);
        }

        readOnly = MultiPosClientService.isMultiposClientActive(this);
        progressDialog = new ProgressDialog(this, null);

        // Only RESULT_PRODUCT_SAVED triggers a reload, so backing out of the editor leaves the
        // list as it was.
        editProductLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_PRODUCT_SAVED)
                reload();
        });

        RecyclerView recyclerView = findViewById(R.id.listViewProducts);
        // The adapter needs its layout manager to watch the end of the list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProductRecyclerAdapter(this, products, recyclerView);
        adapter.setVisibleThreshold(paramQueryProduct.getArrayLimit()[1]);
        adapter.setOnLoadMoreListener(this::loadMore);
        recyclerView.setAdapter(adapter);
        // Clicks on archived products are ignored. The size check skips a position that is outside
        // the current list.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((rv, position, v) -> {
            if (!readOnly && position < products.size() && !products.get(position).isArchived())
                openEditor(products.get(position), true);
        });

        FloatingActionButton addButton = findViewById(R.id.btnItemAdd);
        // This only hides the button; duplicate, archive and delete check readOnly themselves.
        if (readOnly)
            addButton.setVisibility(View.GONE);
        addButton.setOnClickListener(v -> chooseNewProductType());

        // The handler is bound to the main looper so that the callbacks can touch the dialog and
        // the list. It is passed to each Synchronization request below.
        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(this, progressDialog) {
            @Override
            public void onAdded(JSONObject result) {
                // Each callback that follows a request dismisses the progress dialog first.
                dismissProgress();
                // The saved product comes back in "object" and replaces the local one.
                JSONObject object = result != null ? result.optJSONObject("object") : null;
                if (object != null)
                    MyApplication.getInstance().getDatabase().productHelper.insert(object);
                // The list reloads even when no object came back, so it always matches the local
                // table.
                reload();
            }

            @Override
            public void onDeleted(JSONObject result) {
                dismissProgress();
                try {
                    // The id is read from the echoed "args" of the request. A null result or a
                    // missing field lands in the catch, which shows an error, and the list still
                    // reloads.
                    MyApplication.getInstance().getDatabase().productHelper.remove(result.getJSONObject("args").getLong("id"));
                } catch (Exception e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
                reload();
            }

            @Override
            public void onAddError(JSONObject result) {
                dismissProgress();
                try {
                    // The back office message is turned into readable text; when the message is
                    // missing, the generic retry error is shown.
                    AlertView.showAlert(getString(R.string.error), MyHttpConnectionError.getErrorProductAPI(ctx, result.getString("message")), ctx, null);
                } catch (Exception e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            // Synchronize results and messages are not used on this screen.
            @Override
            public void onSynchronized(JSONObject result) {
            }

            @Override
            public void onSynchronizeError(JSONObject result) {
            }

            @Override
            public void onShowMessage(int message) {
            }
        });

        // The first load runs after the adapter and the handler exist.
        reload();
    }

    /**
     * Dismisses only a dialog that is showing, so any callback can call this in any state.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createResponsiveOptionsMenu(menu, R.menu.menu_item_product);
        MenuItem item = menu.findItem(R.id.menu_search);
        // Without a search item, or when its action view is not a SearchView, no listener is set.
        if (item != null && item.getActionView() instanceof SearchView) {
            SearchView searchView = (SearchView) item.getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    search(query);
                    // Returning true marks the submit as handled, so the SearchView does not run
                    // its default action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Clearing the field lists everything again.
                    if (newText.isEmpty())
                        search("");
                    return false;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_filter) {
            showFilter();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void search(String text) {
        // The search text stays in the query, so later filter changes and reloads keep it.
        paramQueryProduct.setSearch(text);
        reload();
    }

    private void showFilter() {
        new FilterProductDialog(this) {
            @Override
            public void onValid() {
                // The placeholder sale method (-99) means no sale-method filter.
                paramQueryProduct.setSaleMethod(getSaleMethod() > 0 ? getSaleMethod() : -1);
                paramQueryProduct.setTypeProductOption(getTypeProductOption());
                paramQueryProduct.setProductFavorite(isProductFavorite());
                dismiss();
                reload();
            }
        }.show();
    }

    /**
     * First page again, after a search, a filter or a change.
     */
    private void reload() {
        // Paging returns to the first page before the query runs. Without this, a reload after
        // scrolling would start from the last offset.
        paramQueryProduct.resetArrayLimit();
        products.clear();
        products.addAll(MyApplication.getInstance().getDatabase().productHelper.getProducts(paramQueryProduct));
        adapter.notifyDataSetChanged();
        // Lets the adapter ask for the next page again.
        adapter.setLoaded();
    }

    /**
     * Next page; an empty page leaves the adapter loading, so the end of the list asks no more.
     */
    private void loadMore() {
        // The offset moves before the read, so the query now points at the next page. After an
        // empty page it stays moved until reload resets it.
        paramQueryProduct.addOffset();
        List<Product> page = MyApplication.getInstance().getDatabase().productHelper.getProducts(paramQueryProduct);
        if (page.isEmpty())
            return;
        // Posted: the adapter asks for more from inside a scroll callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The start index is the size before adding. For example, 20 rows plus a page of 20
            // notifies the inserted range 20 to 39.
            int start = products.size();
            products.addAll(page);
            adapter.notifyItemRangeInserted(start, page.size());
            adapter.setLoaded();
        });
    }

    private void chooseNewProductType() {
        // Kinds in EditProductActivity's product_type codes: 0 and 1 standard, 2 formula, 3 gift card.
        String[] labels = {
                getString(R.string.product_without_options),
                getString(R.string.product_with_options),
                getString(R.string.menus),
                getString(R.string.gift_card)
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.new_product)
                .setItems(labels, (dialog, which) -> {
                    Intent intent = new Intent(ctx, EditProductActivity.class);
                    // which is the row position, 0 to 3, and it is sent unchanged as the type.
                    intent.putExtra("product_type", which);
                    editProductLauncher.launch(intent);
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * is_editing false with a product id opens a copy of the product.
     */
    private void openEditor(Product product, boolean isEditing) {
        Intent intent = new Intent(this, EditProductActivity.class);
        intent.putExtra("product_id", product.getId());
        intent.putExtra("is_editing", isEditing);
        // The product's own type goes with it, so the editor opens in the kind of the product
        // being edited or copied.
        intent.putExtra("product_type", product.getType());
        editProductLauncher.launch(intent);
    }

    /**
     * Favourites are kept on this device: a row in the favourites table marks the product.
     */
    public void favorite(Product product) {
        // The new state is the opposite of the in-memory flag, not a value read from the table.
        boolean newValue = !product.isFavorite();
        SQLiteDatabase db = MyApplication.getInstance().getDatabase().myDataBase;
        String[] args = {String.valueOf(product.getId())};
        if (newValue) {
            ContentValues values = new ContentValues();
            values.put(ProductFavoriteHelper.COLUMN_ID, product.getId());
            values.put(ProductFavoriteHelper.COLUMN_FAVORITE, 1);
            // CONFLICT_REPLACE keeps a single row per product, even if it is marked twice.
            db.insertWithOnConflict(ProductFavoriteHelper.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            // Deleting the row of a product that has none changes nothing.
            db.delete(ProductFavoriteHelper.TABLE, ProductFavoriteHelper.COLUMN_ID + " = ?", args);
        }
        // The flag is set in memory so the row redraws without a query. With the favourites filter
        // on, an unmarked product stays listed until the next reload.
        product.setFavorite(newValue);
        adapter.notifyDataSetChanged();
    }

    public void duplicateProduct(Product product) {
        if (readOnly)
            return;
        openEditor(product, false);
    }

    /**
     * Asks for the opposite of the current state.
     */
    public void archive(Product product) {
        if (readOnly)
            return;
        progressDialog.setTitle(getString(product.isArchived() ? R.string.is_activing : R.string.is_archiving));
        progressDialog.show();
        try {
            JSONObject data = new JSONObject();
            data.put("id", product.getId());
            data.put("callback", 1);
            // For example, an archived product sends 0, which reactivates it, and an active one
            // sends 1.
            data.put("archive", product.isArchived() ? 0 : 1);
            // The answer arrives through handler, which dismisses the progress dialog and reloads.
            Synchronization.operateNewAPI(this, "UPDATE", "/products", handler, data, null);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * Only archived products are offered for removal.
     */
    public void delete(Product product) {
        if (readOnly)
            return;
        // The request is sent only after confirmation. The callback has to return a value, hence
        // the null.
        AlertView.confirmAlert(R.string.ok, R.string.action_cancel, getString(R.string.delete), getString(R.string.confirm_delete), this, () -> {
            progressDialog.setTitle(getString(R.string.is_removing));
            progressDialog.show();
            try {
                JSONObject data = new JSONObject();
                data.put("id", product.getId());
                // onDeleted reads this id back from the answer's args to remove the local row.
                Synchronization.operateNewAPI(ctx, "DELETE", "/products", handler, data, null);
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
            return null;
        }, null);
    }
}
