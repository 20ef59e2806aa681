package com.evvador.dialogs;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.ChooseMenuProductAdapter;
import com.evvador.datas.Category;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.ParamQueryProduct;
import com.evvador.datas.Product;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the products of one menu section, phone layout (one product per row). Every active
 * product that is not itself a menu is listed; those already in the section come checked with
 * their supplement price. The positive button keeps the checked products in the section and calls
 * onValid with the section name and the number of products kept.
 */
public abstract class DetailProductDialogPocket extends MyDialog {
    public static final String TAG = "DetailProductDialog";

    /**
     * Product type of a menu, which cannot be a choice inside another menu.
     */
    private static final int TYPE_MENU = 2;

    private final Category category;
    private final List<FormulaProduct> choices;

    public DetailProductDialogPocket(Context context, Category category) {
        super(context, View.inflate(context, R.layout.dialog_detail_product, null));
        this.category = category;

        setTitle(category.getName());
        setSubTitle(context.getString(R.string.maximum_entry) + " : " + category.getQuantity());

        choices = getChoices(category);

        RecyclerView recyclerView = getView().findViewById(R.id.list_products);
        recyclerView.setLayoutManager(getLayoutManager(context));
        recyclerView.setAdapter(new ChooseMenuProductAdapter(context, choices));

        setNegativeListener(v -> dismiss());
        setPositiveListener(v -> {
            ArrayList<FormulaProduct> selected = new ArrayList<>();
            for (FormulaProduct choice : choices) {
                if (choice.getQuantity() > 0)
                    selected.add(choice);
            }
            category.setProducts(selected);
            dismiss();
            onValid(category.getName(), selected.size());
        });
    }

    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    /**
     * The section's own products (quantity 1, with their price and tax grouping) and, unchecked,
     * the other active products at no supplement and without tax grouping (-99).
     */
    private static List<FormulaProduct> getChoices(Category category) {
        ParamQueryProduct query = new ParamQueryProduct();
        query.setProductArchived(0);
        // A negative count lifts the 60-row page limit.
        query.setLimitRequest(-1);

        List<FormulaProduct> choices = new ArrayList<>();
        for (Product product : MyApplication.getInstance().getDatabase().productHelper.getProducts(query)) {
            if (product.getType() == TYPE_MENU)
                continue;
            FormulaProduct choice = null;
            for (FormulaProduct inSection : category.getProducts()) {
                if (inSection.getProduct().getId() == product.getId()) {
                    choice = inSection;
                    choice.setQuantity(1);
                    break;
                }
            }
            if (choice == null)
                choice = new FormulaProduct(-99L, product, 0f, 0, category.getId(), -99L);
            choices.add(choice);
        }
        return choices;
    }

    public abstract void onValid(String nameSection, int count);
}
