/*
 * Fills in the ItemDataActivity hooks for option categories, read from the local product category
 * table. editItem builds a form from the local kitchen levels and every non-archived product,
 * preselects the edited category's values and, on validation, builds a JSON body with one detail
 * per checked product, which it passes to save. synchronizeData runs the category sync on a
 * background thread and posts the outcome to handler.
 */
package com.evvador.activities.datas;

import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.evvador.R;
import com.evvador.datas.Category;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.KitchenLevel;
import com.evvador.datas.ParamQueryProduct;
import com.evvador.datas.Product;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.http._ProductCategorySync;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product options (type 1 categories): a name, how many products may be picked, whether the
 * choice is compulsory or automatic, the kitchen level and the products offered, on
 * /product_categories.
 */
public class ItemProductOptionsActivity extends ItemDataActivity<Category> {

    private static final String TAG = "ItemProductOptionsActivity";

    /** The category type of product options. */
    private static final int TYPE_OPTION = 1;

    @Override
    protected String getScreenTitle() {
        return getString(R.string.sections_options);
    }

    @Override
    protected String getApiPath() {
        return "/product_categories";
    }

    @Override
    protected List<Category> loadItems() {
        return MyApplication.getInstance().getDatabase().productCategoryHelper.getOptions(true);
    }

    @Override
    protected long getItemId(Category item) {
        return item.getId();
    }

    @Override
    protected String getItemTitle(Category item) {
        return item.getName();
    }

    @Override
    protected String getItemSubtitle(Category item) {
        // Short names of the offered products joined by commas, for example "COLA, WATER". The
        // subtitle is empty when the category has no products.
        List<String> names = new ArrayList<>();
        if (item.getProducts() != null)
            for (FormulaProduct formulaProduct : item.getProducts())
                names.add(formulaProduct.getProduct().getShortName());
        return TextUtils.join(", ", names);
    }

    @Override
    protected void editItem(Category item) {
        MyDialog dialog = new MyDialog(this, View.inflate(this, R.layout.product_option_dialog, null));
        dialog.setTitle(R.string.sections_options);
        EditText name = dialog.getView().findViewById(R.id.editText1);
        EditText quantity = dialog.getView().findViewById(R.id.editText2);
        CheckBox compulsory = dialog.getView().findViewById(R.id.checkBox1);
        CheckBox automatic = dialog.getView().findViewById(R.id.checkBox2);
        Spinner kitchenSpinner = dialog.getView().findViewById(R.id.spinnerKitchenLevel);
        ListView productList = dialog.getView().findViewById(R.id.listViewProducts);

        // Position 0 is "no kitchen level" (id 0).
        ArrayList<KitchenLevel> kitchenLevels = MyApplication.getInstance().getDatabase().kitchenLevelHelper.get();
        kitchenLevels.add(0, new KitchenLevel(0, "", getString(R.string.no_kitchen_level), 0));
        ArrayAdapter<KitchenLevel> kitchenAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, kitchenLevels);
        kitchenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kitchenSpinner.setAdapter(kitchenAdapter);

        // Every active product, without paging.
        ParamQueryProduct query = new ParamQueryProduct();
        // Archived products are left out. An archived product that is already offered is therefore
        // not listed, and it is missing from the details on save.
        query.setProductArchived(0);
        query.setLimitRequest(-1);
        List<Product> products = MyApplication.getInstance().getDatabase().productHelper.getProducts(query);
        productList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, products));
        productList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // A new option starts with a quantity of 1.
        quantity.setText("1");
        if (item != null) {
            name.setText(item.getName());
            quantity.setText(String.valueOf(item.getQuantity()));
            compulsory.setChecked(item.isCompulsory());
            automatic.setChecked(item.isAutomatic());
            // When no level matches, the spinner stays at position 0, the "no kitchen level"
            // entry.
            for (int i = 0; i < kitchenLevels.size(); i++) {
                if (kitchenLevels.get(i).getId() == item.getId_kitchen_level()) {
                    kitchenSpinner.setSelection(i);
                    break;
                }
            }
            // Row positions match products because the adapter shows that same list. A row is
            // checked when the category already offers that product.
            for (int i = 0; i < products.size(); i++)
                productList.setItemChecked(i, findDetail(item, products.get(i).getId()) != null);
        }

        dialog.setNegativeListener(v -> dialog.dismiss());
        dialog.setPositiveListener(v -> {
            // The name is trimmed and upper-cased in the device locale.
            String n = name.getText().toString().trim().toUpperCase(Locale.getDefault());
            int max;
            try {
                // Text that is not a number becomes 0, so it fails the check below.
                max = Integer.parseInt(quantity.getText().toString().trim());
            } catch (NumberFormatException e) {
                max = 0;
            }
            // A name and a quantity of at least 1 are both required. On failure the dialog stays
            // open.
            if (n.isEmpty() || max < 1) {
                new MyAlertDialog(R.string.error, R.string.error_entry, ctx, null).show();
                return;
            }
            try {
                JSONObject data = new JSONObject();
                // -99 is sent when no category is being edited, that is, for a new one.
                data.put("id", item != null ? item.getId() : -99);
                data.put("name", n);
                data.put("type", TYPE_OPTION);
                data.put("max_quantity", max);
                data.put("compulsory", compulsory.isChecked() ? 1 : 0);
                data.put("automatic", automatic.isChecked() ? 1 : 0);
                // The spinner position indexes kitchenLevels, including the entry added at 0. The
                // "none" choice therefore sends id 0.
                data.put("id_kitchen_level", kitchenLevels.get(kitchenSpinner.getSelectedItemPosition()).getId());
                // A product already offered keeps its supplement and tax grouping; a new one comes
                // without supplement.
                JSONArray details = new JSONArray();
                for (int i = 0; i < products.size(); i++) {
                    if (!productList.isItemChecked(i))
                        continue;
                    FormulaProduct existing = item != null ? findDetail(item, products.get(i).getId()) : null;
                    JSONObject detail = new JSONObject();
                    JSONObject product = new JSONObject();
                    product.put("id", products.get(i).getId());
                    detail.put("product", product);
                    // The existing detail's points are sent back as its price.
                    detail.put("price", existing != null ? existing.getPoints() : 0);
                    // Only a positive group id is sent; otherwise the field is JSON null.
                    detail.put("id_tax_grouping", existing != null && existing.getVatGroup() > 0 ? existing.getVatGroup() : JSONObject.NULL);
                    details.put(detail);
                }
                data.put("details", details);
                dialog.dismiss();
                save(data);
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        });
        dialog.show();
    }

    /**
     * Linear scan that returns the first detail whose product has this id. It returns null when
     * none matches or when the category has no product list.
     */
    private FormulaProduct findDetail(Category category, long idProduct) {
        if (category.getProducts() != null)
            for (FormulaProduct formulaProduct : category.getProducts())
                if (formulaProduct.getProduct().getId() == idProduct)
                    return formulaProduct;
        return null;
    }

    /**
     * _ProductCategorySync replaces the local categories, then 2 or 50 is reported.
     */
    @Override
    protected void synchronizeData() {
        new Thread() {
            @Override
            public void run() {
                // The handler is also passed to the sync itself. The message below then reports
                // the outcome with an empty JSON object.
                boolean done = _ProductCategorySync.get(ctx, null, handler);
                handler.sendMessage(handler.obtainMessage(done ? 2 : 50, new JSONObject()));
            }
        }.start();
    }
}
