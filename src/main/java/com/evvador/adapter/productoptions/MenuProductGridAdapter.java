package com.evvador.adapter.productoptions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.Category;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Product;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.productoptions.ChooseProductOptionDialog;
import com.evvador.dialogs.productoptions.MenuSelectionInterface;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The products that can be chosen in a menu, grouped under a header per category of the menu.
 * A tap adds one unit of the product to the menu (through the option dialog first for a product
 * with options), unless its category is already full. Each product shows how many units of it
 * the menu holds; those of a full category are faded.
 */
public class MenuProductGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "MenuProductGridAdapter";

    private static final int VIEW_HEADER = 0;
    private static final int VIEW_PRODUCT = 1;
    private static final float FULL_CATEGORY_ALPHA = 0.4f;

    private final Context context;
    private final OrderDetail item;
    private final List<Orderable> options;
    private final MenuSelectionInterface menuSelectionInterface;
    private final List<Category> categories;

    // Category headers and products, in display order.
    private final List<Object> rows = new ArrayList<>();

    /**
     * The note is not needed here: the products offered were already read for its sale method.
     */
    public MenuProductGridAdapter(Context context, NoteTicket noteTicket, OrderDetail item, List<Orderable> options, MenuSelectionInterface menuSelectionInterface) {
        this.context = context;
        this.item = item;
        this.options = options;
        this.menuSelectionInterface = menuSelectionInterface;
        this.categories = MyApplication.getInstance().getDatabase().productCategoryHelper.getCategories(item.getOrderable().getId());
        buildRows();
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        HeaderViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.menu_product_header);
        }
    }

    static class ProductViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView price;
        final TextView count;

        ProductViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.menu_product_name);
            price = v.findViewById(R.id.menu_product_price);
            count = v.findViewById(R.id.menu_product_count);
        }
    }

    // A header per category of the menu followed by its products; categories without products
    // get no header.
    private void buildRows() {
        rows.clear();
        for (Category category : categories) {
            List<Orderable> products = getProducts(category);
            if (products.isEmpty())
                continue;
            rows.add(category);
            rows.addAll(products);
        }
    }

    private List<Orderable> getProducts(Category category) {
        List<Orderable> products = new ArrayList<>();
        for (Orderable orderable : options) {
            if (orderable.getCategory() == category.getId())
                products.add(orderable);
        }
        return products;
    }

    public boolean isItemHeader(int position) {
        return rows.get(position) instanceof Category;
    }

    /**
     * Rebuilds the grid from the products offered and redraws it.
     */
    public void updateData() {
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * Redraws the counts after the menu's content changed.
     */
    public void updateWithCurrentSelection() {
        notifyDataSetChanged();
    }

    /**
     * Fills each automatic category with its products, in order, as long as the category allows:
     * each product gets the menu's quantity, or what is left of the category's allowance.
     */
    public void automaticSelection() {
        for (Category category : categories) {
            if (!category.isAutomatic())
                continue;
            for (Orderable orderable : getProducts(category)) {
                OrderDetail orderDetail = newDetail(orderable);
                int remaining = menuSelectionInterface.getMaxQtyForCategory(item, orderDetail);
                if (remaining <= 0)
                    break;
                orderDetail.setRQuantity(Math.min(item.getQuantity(), remaining));
                menuSelectionInterface.onSelect(orderDetail);
            }
        }
    }

    /**
     * A scanned product that the menu offers is chosen as if tapped.
     */
    public void _handleBarCode(String code) {
        Product product = MyApplication.getInstance().getDatabase().productHelper.get(code, false);
        if (product != null) {
            for (Object row : rows) {
                if (row instanceof Orderable && ((Orderable) row).getId() == product.getId()) {
                    select((Orderable) row);
                    return;
                }
            }
        }
        Toast.makeText(context.getApplicationContext(), context.getString(R.string.menu_product_barcode_not_offered, code), Toast.LENGTH_LONG).show();
    }

    private void select(Orderable orderable) {
        OrderDetail orderDetail = newDetail(orderable);
        if (menuSelectionInterface.isExceed(item, orderDetail))
            return;
        if (orderable.getType() == Product.OPTIONS_PRODUCT) {
            int maxQty = menuSelectionInterface.getMaxQtyForCategory(item, orderDetail);
            new ChooseProductOptionDialog(context, orderDetail, false, maxQty) {
                @Override
                public void onNext(int position, OrderDetail detail) {
                }

                @Override
                public void onValid(boolean isUpdate, OrderDetail detail) {
                    menuSelectionInterface.onSelect(detail);
                }
            }.show();
        } else {
            menuSelectionInterface.onSelect(orderDetail);
        }
    }

    // A line of one unit on a copy of the product, so that settings made on the line (its
    // kitchen level ...) stay off the product offered.
    private OrderDetail newDetail(Orderable orderable) {
        Orderable copy = orderable;
        try {
            copy = orderable.clone();
        } catch (CloneNotSupportedException e) {
            Debug.e(TAG, "CloneNotSupportedException " + e.getMessage());
        }
        return new OrderDetail(copy, 1);
    }

    // Units of this product (same product in the same category) already in the menu.
    private int getSelectedQuantity(Orderable orderable) {
        int quantity = 0;
        for (OrderDetail attribute : item.getAttributes()) {
            if (attribute.getOrderable().getId() == orderable.getId() && attribute.getOrderable().getCategory() == orderable.getCategory())
                quantity += attribute.getQuantity();
        }
        return quantity;
    }

    @Override
    public int getItemViewType(int position) {
        return isItemHeader(position) ? VIEW_HEADER : VIEW_PRODUCT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_HEADER)
            return new HeaderViewHolder(inflater.inflate(R.layout.adapter_menu_product_header, parent, false));
        return new ProductViewHolder(inflater.inflate(R.layout.adapter_menu_product, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            Category category = (Category) rows.get(position);
            // The allowance grows with the number of menus: 1 per menu for 3 menus allows 3.
            int max = category.getQuantity() * item.getQuantity();
            ((HeaderViewHolder) holder).name.setText(context.getString(R.string.menu_product_category, category.getName(), menuSelectionInterface.exceedCategoryMax(category), max));
            return;
        }

        ProductViewHolder productHolder = (ProductViewHolder) holder;
        Orderable orderable = (Orderable) rows.get(position);
        productHolder.name.setText(orderable.getShortName());

        if (orderable.getBasePrice() != 0) {
            productHolder.price.setText("+" + Tools.roundDecimals(context, orderable.getBasePrice()) + MerchantAccount.Companion.getInstance().currency.getSymbol());
            productHolder.price.setVisibility(View.VISIBLE);
        } else {
            productHolder.price.setVisibility(View.GONE);
        }

        int selected = getSelectedQuantity(orderable);
        if (selected > 0) {
            productHolder.count.setText(String.valueOf(selected));
            productHolder.count.setVisibility(View.VISIBLE);
        } else {
            productHolder.count.setVisibility(View.GONE);
        }

        boolean full = menuSelectionInterface.getMaxQtyForCategory(item, new OrderDetail(orderable, 1)) <= 0;
        productHolder.itemView.setAlpha(full && selected == 0 ? FULL_CATEGORY_ALPHA : 1f);
        productHolder.itemView.setOnClickListener(v -> select(orderable));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
