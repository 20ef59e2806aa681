/*
 * State lives in position (the current category page), pageOptions (the options listed on that
 * page, in row order) and attributes, a working list of the item's options that is written back to
 * the item only on the last page. The constructor loads the product's categories and all of its
 * option products once. showPage filters those options by the current category and checks the rows
 * already in attributes. next validates the checked rows, merges them into attributes, and then
 * either moves on or finishes. checkCompulsory is a static check over any list of details and does
 * not use the pages.
 */
package com.evvador.dialogs.productoptions;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.Category;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.dialogs.MyDialog;
import com.evvador.utility.MyApplication;
import com.evvador.utility.NumberPickerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the options of a product with options, one option category per page, and its quantity
 * (at most max). A page refuses to go on while a compulsory category has no option or while more
 * options are checked than the category allows. Each page change calls onNext with the new page
 * index; the last page stores the quantity and the options on the item (each option at the
 * item's quantity) and calls onValid. Backing out leaves the item as it was.
 */
public abstract class ChooseProductOptionDialog extends MyDialog {
    public static final String TAG = "ChooseProductOptionDialog";

    private final OrderDetail item;
    /**
     * This flag is only handed back to onValid; the dialog behaves the same either way.
     */
    private final boolean isUpdate;
    private final NumberPickerView numberPickerView;
    private final TextView categoryTextView;
    private final ListView listView;
    private final List<Category> categories;
    private final List<Orderable> options;
    private final ArrayList<OrderDetail> attributes;
    /**
     * Row i of listView is pageOptions.get(i). The list is rebuilt by each showPage and read in
     * next and findOption.
     */
    private final List<Orderable> pageOptions = new ArrayList<>();
    private int position = 0;

    public ChooseProductOptionDialog(Context context, OrderDetail item, boolean isUpdate, int max) {
        super(context, View.inflate(context, R.layout.dialog_choose_product_option, null), R.string.valid, R.string.back, 0, Gravity.CENTER);
        this.item = item;
        this.isUpdate = isUpdate;

        setTitle(item.getOrderable().getShortName());

        numberPickerView = getView().findViewById(R.id.numberPickerView);
        categoryTextView = getView().findViewById(R.id.textCategory);
        listView = getView().findViewById(R.id.listOptions);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        numberPickerView.setMaxQty(max);
        numberPickerView.setValue(item.getQuantity());

        categories = MyApplication.getInstance().getDatabase().productCategoryHelper.getCategories(item.getOrderable().getId());
        options = MyApplication.getInstance().getDatabase().productCategoryHelper.getProducts(item.getOrderable(), 0);
        // A new list holding the item's options, so changes made before the last page do not touch
        // the item's own list.
        attributes = new ArrayList<>(item.getAttributes());

        showPage();

        setNegativeListener(v -> dismiss());
        setPositiveListener(v -> next());
    }

    private void showPage() {
        // With no category there is no page, so the list is hidden and next goes straight to
        // storing the quantity.
        if (categories.isEmpty()) {
            categoryTextView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            return;
        }
        Category category = categories.get(position);
        categoryTextView.setText(getContext().getString(R.string.option_category, category.getName(), category.getQuantity()));

        pageOptions.clear();
        ArrayList<String> names = new ArrayList<>();
        for (Orderable option : options) {
            if (option.getCategory() == category.getId()) {
                pageOptions.add(option);
                names.add(option.getShortName());
            }
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
        // Options already in attributes start checked.
        for (int i = 0; i < pageOptions.size(); i++)
            listView.setItemChecked(i, isChosen(pageOptions.get(i)));

        // Every page but the last shows "next step". With 3 categories, positions 0 and 1 show
        // "next step" and position 2 shows "valid".
        setPositiveButton(position < categories.size() - 1 ? R.string.option_next_step : R.string.valid, null);
    }

    private boolean isChosen(Orderable option) {
        for (OrderDetail attribute : attributes) {
            // A match needs both the product id and the category, so the same product offered in
            // two categories is tracked separately.
            if (attribute.getOrderable().getId() == option.getId() && attribute.getOrderable().getCategory() == option.getCategory())
                return true;
        }
        return false;
    }

    private void next() {
        if (!categories.isEmpty()) {
            Category category = categories.get(position);
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            ArrayList<Orderable> chosen = new ArrayList<>();
            for (int i = 0; i < pageOptions.size(); i++) {
                // checked is indexed by row, which is also the index into pageOptions.
                if (checked.get(i))
                    chosen.add(pageOptions.get(i));
            }
            if (category.isCompulsory() && chosen.isEmpty()) {
                Toast.makeText(getContext().getApplicationContext(), category.getName() + " / " + getContext().getString(R.string.error_compulsory), Toast.LENGTH_LONG).show();
                return;
            }
            // A category quantity of 0 means no upper limit. With a quantity of 2, checking 3
            // options is refused.
            if (category.getQuantity() > 0 && chosen.size() > category.getQuantity()) {
                Toast.makeText(getContext().getApplicationContext(), category.getName() + " / " + getContext().getString(R.string.maximum_entry_exceed), Toast.LENGTH_LONG).show();
                return;
            }

            // The page's options replace those of the same category; options already on the
            // item stay as they are, so a sent option keeps its state.
            ArrayList<OrderDetail> kept = new ArrayList<>();
            for (OrderDetail attribute : attributes) {
                // Options of other categories are kept, and so are this category's options that
                // are still checked. findOption looks only among this page's options, so an
                // unchecked one drops out.
                if (attribute.getOrderable().getCategory() != category.getId() || chosen.contains(findOption(attribute)))
                    kept.add(attribute);
            }
            // Only newly checked options get a new OrderDetail, made at the item's current
            // quantity. Options already present keep their existing objects.
            for (Orderable option : chosen) {
                if (!isChosen(option))
                    kept.add(new OrderDetail(option, item.getQuantity()));
            }
            attributes.clear();
            attributes.addAll(kept);

            // onNext receives the new index before showPage draws that category.
            if (position < categories.size() - 1) {
                position++;
                onNext(position, item);
                showPage();
                return;
            }
        }

        // The picker's quantity is set on the item and on every option, replacing the quantity
        // each option was created with.
        int quantity = numberPickerView.getValue();
        item.setRQuantity(quantity);
        for (OrderDetail attribute : attributes)
            attribute.setRQuantity(quantity);
        item.setAttributes(attributes);
        dismiss();
        onValid(isUpdate, item);
    }

    private Orderable findOption(OrderDetail attribute) {
        for (Orderable option : pageOptions) {
            if (option.getId() == attribute.getOrderable().getId())
                return option;
        }
        return null;
    }

    /**
     * The first category of item's product that is compulsory and has no product among selected,
     * or null when every compulsory category is served.
     */
    public static Category checkCompulsory(OrderDetail item, List<OrderDetail> selected) {
        // Categories are read from the database on each call. A compulsory category counts as
        // served when any selected detail's product belongs to it, whatever its quantity.
        for (Category category : MyApplication.getInstance().getDatabase().productCategoryHelper.getCategories(item.getOrderable().getId())) {
            if (!category.isCompulsory())
                continue;
            boolean served = false;
            for (OrderDetail detail : selected) {
                if (detail.getOrderable().getCategory() == category.getId()) {
                    served = true;
                    break;
                }
            }
            if (!served)
                return category;
        }
        return null;
    }

    public abstract void onNext(int position, OrderDetail orderDetail);

    public abstract void onValid(boolean isUpdate, OrderDetail orderDetail);
}
