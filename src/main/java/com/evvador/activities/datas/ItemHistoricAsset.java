/*
 * Lists the account's assets of one kind, or the single asset matching a typed reference, and
 * shows them in a data-bound list. load() requests every asset of the current type through
 * ApiFulleAppsAsyncTask, and search() looks one reference up through GetAssetTask. Both paths, on
 * success or failure, end in show(), which refills the shared assets list that AssetAdapter reads
 * and sets the binding's request and noData flags. Selecting a tab changes type and reloads, and
 * an empty search also goes back to the full list.
 */
package com.evvador.activities.datas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.asynctask.assets.GetAssetTask;
import com.evvador.databinding.ItemHistoricAssetFragmentAdapterBinding;
import com.evvador.databinding.ItemHistoricAssetFragmentBinding;
import com.evvador.datas.Asset;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History of the credit notes and gift cards issued by the account (GET /assets), one tab per
 * kind. A reference typed in the search field looks up that single asset.
 */
public class ItemHistoricAsset extends MyAppCompatActivity {

    private static final String TAG = "ItemHistoricAsset";

    /** Asset kinds as /assets knows them. */
    public static final int TYPE_CREDIT_NOTE = 1;
    /**
     * Also compared with asset.getType() in the adapter to mark gift card rows, and stored as the
     * tag of the second tab.
     */
    public static final int TYPE_GIFT_CARD = 2;
    /** No filter on the state of the assets. */
    private static final int FILTER_ALL = 0;

    /**
     * Inflated into assetContainer in onCreate; besides the list and search field it carries the
     * request and noData flags that show(), load() and search() set.
     */
    private ItemHistoricAssetFragmentBinding binding;
    /**
     * Refilled in place by show() and never replaced, so the adapter always reads this same
     * instance.
     */
    private final ArrayList<Asset> assets = new ArrayList<>();
    private AssetAdapter adapter;
    /**
     * Starts on credit notes, matching the first tab added, and is only changed by the tab
     * listener before load() runs.
     */
    private int type = TYPE_CREDIT_NOTE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_historic_asset);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.item_historic_asset);
        }

        FrameLayout container = findViewById(R.id.assetContainer);
        binding = ItemHistoricAssetFragmentBinding.inflate(getLayoutInflater(), container, true);
        adapter = new AssetAdapter();
        binding.listAsset.setLayoutManager(new LinearLayoutManager(this));
        binding.listAsset.setAdapter(adapter);

        // getEditText() can return null, and then no search listener is attached, so only the tabs
        // can change the list.
        if (binding.searchAsset.getEditText() != null) {
            binding.searchAsset.getEditText().setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Surrounding spaces are dropped, so a field holding only spaces counts as
                    // empty and brings back the full list of the current kind.
                    String reference = v.getText().toString().trim();
                    if (reference.isEmpty())
                        load();
                    else
                        search(reference);
                    // Only the search action is consumed; any other editor action returns false
                    // and keeps its default handling.
                    return true;
                }
                return false;
            });
        }

        TabLayout tabs = findViewById(R.id.tabs);
        // The tag holds the asset kind as an Integer, which onTabSelected unboxes back into type.
        tabs.addTab(tabs.newTab().setText(R.string.historic_asset_credit_note).setTag(TYPE_CREDIT_NOTE));
        tabs.addTab(tabs.newTab().setText(R.string.historic_asset_gift_card).setTag(TYPE_GIFT_CARD));
        // Only a change of tab reloads; selecting the tab that is already selected does nothing.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                type = (int) tab.getTag();
                load();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // First request, made with the default type.
        load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Single exit of both requests: the row count changes before notifyDataSetChanged, then the
     * spinner flag is cleared and noData is raised only when nothing came back.
     */
    private void show(ArrayList<Asset> list) {
        assets.clear();
        assets.addAll(list);
        adapter.notifyDataSetChanged();
        binding.setRequest(false);
        binding.setNoData(assets.isEmpty());
    }

    /**
     * Every asset of the current kind.
     */
    private void load() {
        // noData is cleared as well, so the empty message is not shown while the request runs.
        binding.setRequest(true);
        binding.setNoData(false);
        new ApiFulleAppsAsyncTask(this) {
            @Override
            public void onSuccess(JSONObject result) {
                ArrayList<Asset> list = new ArrayList<>();
                // optJSONArray gives null when "list" is absent or not an array; the loop
                // condition then stops at once and an empty list is shown.
                JSONArray array = result.optJSONArray("list");
                for (int i = 0; array != null && i < array.length(); i++) {
                    // Each element is parsed separately, so one that fails is logged and skipped
                    // while the others are still shown.
                    try {
                        list.add(new Asset(array.getJSONObject(i)));
                    } catch (Exception e) {
                        Debug.e(TAG, "Exception " + e.getMessage());
                    }
                }
                show(list);
            }

            @Override
            public void onError() {
                // A failed request shows the empty state rather than keeping the previous rows.
                show(new ArrayList<>());
            }
        }.executeRoutine(new ApiFulleApps(this).getAssetsWithFilter(type, FILTER_ALL), null);
    }

    private void search(String reference) {
        binding.setRequest(true);
        binding.setNoData(false);
        // A match becomes a one-row list; a reference that is not found shows the empty state.
        new GetAssetTask(this, reference, GetAssetTask.GET_ALL, false) {
            @Override
            public void onSuccess(@NonNull Asset asset) {
                ArrayList<Asset> list = new ArrayList<>();
                list.add(asset);
                show(list);
            }

            @Override
            public void onNotFound(@NonNull String reference) {
                show(new ArrayList<>());
            }
        }.execute();
    }

    private class AssetAdapter extends RecyclerView.Adapter<AssetAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            final ItemHistoricAssetFragmentAdapterBinding rowBinding;

            ViewHolder(ItemHistoricAssetFragmentAdapterBinding rowBinding) {
                super(rowBinding.getRoot());
                this.rowBinding = rowBinding;
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(ItemHistoricAssetFragmentAdapterBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Asset asset = assets.get(position);
            holder.rowBinding.setReference(asset.getReference());
            // The amount is rounded by Tools and the account currency symbol is appended directly
            // after it.
            holder.rowBinding.setCreditAmount(Tools.roundDecimals(ItemHistoricAsset.this, asset.getAmount())
                    + MerchantAccount.Companion.getInstance().currency.getSymbol());
            holder.rowBinding.setAssetIsGiftCard(asset.getType() == TYPE_GIFT_CARD);
            // Applies the new values now, so a recycled row does not briefly show the previous
            // asset's values.
            holder.rowBinding.executePendingBindings();
        }

        @Override
        public int getItemCount() {
            return assets.size();
        }
    }
}
