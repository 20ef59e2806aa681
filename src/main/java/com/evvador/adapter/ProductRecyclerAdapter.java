/*
 * Shows product cards with the short name, a summary of the product's prices, the product image, a
 * favorite star, an archive switch, and duplicate or remove actions. Every action is passed to the
 * owning ItemProductActivity. A scroll listener asks for more data when the list has been scrolled
 * to its last item. The loading flag then holds further requests until setLoaded is called. When
 * the multi-POS client is active, the edit actions are hidden.
 */
package com.evvador.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.datas.ItemProductActivity;
import com.evvador.datas.GlideImageOrderable;
import com.evvador.datas.Price;
import com.evvador.datas.Product;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.tools.Tools;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;

public class ProductRecyclerAdapter extends RecyclerView.Adapter {

    public static String TAG = "ProductRecyclerAdapter";
    private final List<Product> mItems;
    private final ItemProductActivity context;
    /**
     * Set when a load-more request is made and cleared only by setLoaded, so at most one request
     * is pending at a time.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean hideEdit = false;
    private int lastVisibleItem;
    private int totalItemCount;
    /**
     * The smallest item count at which load-more may fire. It stays 0 unless the setter is called,
     * and then any list length qualifies.
     */
    private int visibleThreshold;
    public void setVisibleThreshold(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public ProductRecyclerAdapter(ItemProductActivity context, List<Product> mItems, RecyclerView recyclerView) {
        this.mItems = mItems;
        this.context = context;

        // A device running as a multi-POS client gets no archive, duplicate or remove actions.
        if (MultiPosClientService.isMultiposClientActive(context)) {
            hideEdit = true;
        }

        // Only a LinearLayoutManager, or a subclass of it, gets the load-more listener, so any
        // other layout manager never triggers loading.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Fires only when the very last item is visible. For example, with 20 items
                    // and a threshold of 10, last position 19 gives 19+1 == 20 and 20 >= 10, so it
                    // loads. The flag is set even when no listener is registered.
                    if (!loading && (lastVisibleItem + 1) == totalItemCount && (lastVisibleItem + 1) >= visibleThreshold) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        loading = true;
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public List<Product> getmItems() {
        return mItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_card_favorite, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        if (viewHolder instanceof ViewHolder) {
            createItemProduct((ViewHolder) viewHolder, i);
        } else {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }
    }

    private void createItemProduct(ViewHolder viewHolder, final int i) {
        final Product item = mItems.get(i);
        viewHolder.textView.setText(item.getShortName());
        viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.favorite(item);
            }
        });

        // set prices in subtitle
        if (item.isFreePrice()){
            viewHolder.textView2.setText(R.string.free_price);
        } else if (item.getPrices().isEmpty()) {
            viewHolder.textView2.setText(R.string.no_price);
        } else {
            List<String> prices = new ArrayList<>();
            // Formats each price with the rounding helper and the merchant's currency symbol, then
            // joins them with " / ", so two prices show as "a / b".
            for (Price price : item.getPrices()) {
                prices.add(Tools.roundDecimals(context, price.getPrice())
                        + MerchantAccount.Companion.getInstance().currency.getSymbol());
            }
            viewHolder.textView2.setText(Tools.implode(" / ", prices));
        }

        GlideImageOrderable.Companion.execute(context, viewHolder.imageViewProduct, item.getId(), true);

        // The switch reads as "active": archived products show it unchecked and dimmed to 0.4
        // alpha, with no star, and they offer remove instead of duplicate. Active products show it
        // checked, at 0.8 alpha, with the favorite star.
        if (item.isArchived()) {
            viewHolder.actionArchived.setChecked(false);
            viewHolder.actionDuplicate.setVisibility(View.GONE);
            viewHolder.actionRemove.setVisibility(hideEdit ? View.GONE : View.VISIBLE);
            viewHolder.actionRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's current adapter position at click time rather than the
                    // bound index, so the click acts on the right product after the list has
                    // shifted.
                    context.delete(mItems.get(viewHolder.getAdapterPosition()));
                }
            });
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.imageViewProduct.setAlpha(0.4f);
        } else {
            viewHolder.actionArchived.setChecked(true);
            viewHolder.actionRemove.setVisibility(View.GONE);
            viewHolder.actionDuplicate.setVisibility(hideEdit ? View.GONE : View.VISIBLE);
            viewHolder.actionDuplicate.setOnClickListener(v -> context.duplicateProduct(mItems.get(viewHolder.getAdapterPosition())));
            viewHolder.imageViewProduct.setAlpha(0.8f);
            viewHolder.imageView.setVisibility(View.VISIBLE);
            if (item.isFavorite()) {
                viewHolder.imageView.setImageResource(R.drawable.ic_action_star);
            } else {
                viewHolder.imageView.setImageResource(R.drawable.ic_action_star_disabled);
            }
        }
        viewHolder.actionArchived.setVisibility(hideEdit ? View.GONE : View.VISIBLE);
        // Once the activity has archived the product, the switch is forced unchecked. Otherwise it
        // keeps the state the user toggled it to.
        viewHolder.actionArchived.setOnClickListener(v -> {
            context.archive(mItems.get(viewHolder.getAdapterPosition()));
            if (mItems.get(viewHolder.getAdapterPosition()).isArchived()) {
                viewHolder.actionArchived.setChecked(false);
            }
        });
    }

    /**
     * Must be called after a load-more request has finished, or no later request will be made.
     */
    public void setLoaded() {
        loading = false;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView, textView2;
        public ImageView imageViewProduct;
        public ImageView imageView;
        public LinearLayout linearLayout1;
        public ImageView actionRemove, actionDuplicate;
        public MaterialSwitch actionArchived;

        public ViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.adapter_datas_title);
            textView2 = (TextView) view.findViewById(R.id.adapter_datas_subtitle);
            imageViewProduct = view.findViewById(R.id.imageView1);
            imageView = (ImageView) view.findViewById(R.id.imageFavorite);
            linearLayout1 = (LinearLayout) view.findViewById(R.id.linearLayout1);
            actionRemove = view.findViewById(R.id.imageRemove);
            actionDuplicate = view.findViewById(R.id.imageDuplicate);
            actionArchived = view.findViewById(R.id.actionArchived);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * May be left unset, in which case reaching the end only sets the loading flag.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
