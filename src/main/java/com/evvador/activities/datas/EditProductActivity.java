/*
 * Runs the screen that creates, duplicates or edits a product, formula or gift card and sends it
 * to the server. onCreate reads the intent extras, loads or builds the Product, inflates the
 * tabbed form and wires its listeners, then calls load() to fill the price grid and the fields
 * from the product. Saving runs launchValidation, which uploads a new picture first when there is
 * one, then validate(), which copies the form into the shared Product, and finally the static
 * edit(), which builds the JSON request. The server reply comes back through the Handler's
 * EditDataHandler callbacks, which store the returned product locally and close the screen with
 * its id.
 */
package com.evvador.activities.datas;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.adapter.CategoryAdapter;
import com.evvador.adapter.PriceDataProdAdapter;
import com.evvador.asynctask.InitOrderablesTask;
import com.evvador.asynctask.SearchCatalogTaskTask;
import com.evvador.asynctask.UploadImageTask;
import com.evvador.databinding.LayoutEditProductBinding;
import com.evvador.datas.Category;
import com.evvador.datas.FormulaProduct;
import com.evvador.datas.KitchenLevel;
import com.evvador.datas.Price;
import com.evvador.datas.PricePeriod;
import com.evvador.datas.Product;
import com.evvador.datas.ProductBarcode;
import com.evvador.datas.Rubric;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.DetailProductDialogPocket;
import com.evvador.dialogs.DetailProductDialogTablet;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.PrintBarcodeDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.Synchronization;
import com.evvador.http._ProductCategorySync;
import com.evvador.http._ProductGallerySync;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.SaveImageUtility;
import com.evvador.utility.drawer_utility.MyIcons;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.materialdrawer.iconics.IconicsImageHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.evvador.manager.RequestCodeManager;

/**
 * The fields are shared across onCreate, load, validate and the listeners, so onCreate must find
 * every view and set up rubrics, saleMethods, kitchenLevels and formulaCategories before load()
 * runs. load() reads and fills all of them.
 */
public class EditProductActivity extends MyAppCompatActivity {

    public static final String TAG = "EditProductActivity";
    /**
     * General-tab text fields. validate() reads them back into the product, and load() writes the
     * product's values into them.
     */
    private EditText name, abrege, editTextOrderName, pointFidelity, pointValueFidelity, productCode;
    private Activity ctx;
    private Spinner spinnerRubrics;

    /**
     * The picture picked from the gallery or taken with the camera but not yet uploaded. When it
     * is non-null, launchValidation uploads it before validating, and deleting the photo sets it
     * back to null.
     */
    public Bitmap myBitmap;
    public ImageView imageView;

    private CheckBox checkBox, checkBoxBlocked, checkBoxOptionalSelection;
    public FloatingActionButton floatingActionButton;
    private CategoryAdapter adapter;
    private PriceDataProdAdapter priceDataProdAdapter;
    private List<Rubric> rubrics;
    private List<SaleMethod> saleMethods;

    private Button addDetail, printBarCode;
    public ListView listViewOptions;
    private ListView sections;
    private RecyclerView listViewSaleMethods;
    private EditText editTextMinimumStock;
    private LinearLayout linearLayoutGeneral, linearLayoutPrice, linearLayoutFormula, linearLayoutOptions,
            linearLayoutBarcode, linearLayoutStock, linearLayoutFidelity,
            linearLayoutBarcodeInputLayout;
    private ArrayList<TextInputLayout> editTextBarcodes;
    /**
     * Comes from the "is_editing" extra. When it is true, an existing product is updated. When it
     * is false and a product id is given, the loaded product is saved as a new copy. It also
     * controls the abbreviation auto-fill, the back-button confirmation and whether barcodes carry
     * the product id.
     */
    private boolean isEditing = false;
    /**
     * The price grid shown by priceDataProdAdapter: one entry per sale method with period 0,
     * followed by one entry per price period. load() replaces this list, and validate() reads that
     * same instance.
     */
    private ArrayList<Price> prices = new ArrayList<>();
    private Product product;
    private ArrayList<PricePeriod> getPeriods;
    public Handler handler;
    private ArrayList<Category> getOptions;
    private Spinner spinnerKitchenLevel;
    private List<KitchenLevel> kitchenLevels;
    public ProgressDialog progressDialog;
    /**
     * Chooses which tabs are added and which category handling validate uses. Type 2 uses
     * formulaCategories; every other type uses the checked options.
     */
    private int productType;
    /**
     * Filled by the upload callback. validate uses index 0 as the product's URL path and index 1
     * as its image.
     */
    public String[] IMG_PATH;
    /**
     * Formula sections edited in place by the detail dialogs. The same list instance is handed to
     * CategoryAdapter, so every add or remove must be followed by adapter.notifyDataSetChanged().
     */
    private ArrayList<Category> formulaCategories;
    /**
     * When it is true, onPostBackPressed leaves the finishing of the screen to the onSuccess
     * callback of InitOrderablesTask instead of finishing at once.
     */
    private boolean instantEdit;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        LayoutEditProductBinding layoutEditProductBinding = DataBindingUtil.setContentView(this, R.layout.layout_edit_product);
        ctx = this;

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry extras. getExtras() returns null otherwise, and the next
        // line would throw.
        Bundle extras = getIntent().getExtras();
        long productId = extras.getLong("product_id");
        String productBarcode = extras.getString("product_barcode");
        instantEdit = extras.getBoolean("instant_edit");
        isEditing = extras.getBoolean("is_editing");
        productType = extras.getInt("product_type");
        progressDialog = new ProgressDialog(ctx, null);

        // A positive id loads the stored product (with the second argument true). Any other value
        // builds an empty product of the requested type.
        if(productId > 0){

            product = MyApplication.getInstance().getDatabase().productHelper.get(productId, true);

            // Duplicating: the three names get " (1)" appended, and the id becomes -99. edit()
            // then sends ADD instead of UPDATE. For example, a product named "Coffee" is saved as
            // "Coffee (1)" while the original stays unchanged.
            if(!isEditing){
                product.setShortName(product.getShortName()+" (1)");
                product.setOrderName(product.getOrderName()+" (1)");
                product.setName(product.getName()+" (1)");
                product.setId(-99);
            }

            getSupportActionBar().setTitle(product.getShortName());
            getSupportActionBar().setSubtitle(product.getName());

        } else {

            // A barcode passed in by the caller becomes the only barcode of the new product.
            // load() then shows it in the first barcode field.
            ArrayList<ProductBarcode> barcodes = new ArrayList<>();
            if(productBarcode != null){
                barcodes.add(new ProductBarcode(productBarcode));
            }

            // The negative id keeps a new product on the ADD path in edit(), and validate shows
            // the "adding" title for it.
            product = new Product(-99, "", "", "", -99, new ArrayList<Price>(), false, false, false, barcodes, 0, 1, 0, "", productType, false, false);

            // 2 = formula, 3 = gift card, 0 and 1 = standard products
            if(productType == 2)
                getSupportActionBar().setTitle(R.string.new_formula);
            else if(productType == 3)
                getSupportActionBar().setTitle(R.string.new_gift_card);
            else if(productType == 0 || productType == 1)
                getSupportActionBar().setTitle(R.string.new_product);

            // The catalog lookup runs only when the resource flag is on and the barcode is
            // non-empty. Its result is delivered to fillCatalog, which also hides the progress
            // dialog shown here.
            if(ctx.getResources().getBoolean(R.bool.product_catalog_gestion_key)
                    && productBarcode != null && !productBarcode.isEmpty()){
                progressDialog.setTitle(getString(R.string.search_product_catalog));
                progressDialog.show();
                new SearchCatalogTaskTask(this, productBarcode).execute();
            }

        }

        // The binding receives the product before the listeners and load() change its fields.
        layoutEditProductBinding.setProduct(product);

        imageView = findViewById(R.id.imageView1);
        listViewSaleMethods = findViewById(R.id.listViewSaleMethods);
        abrege = findViewById(R.id.editText1);
        editTextOrderName = findViewById(R.id.editTextOrderName);
        floatingActionButton = findViewById(R.id.btnItemValid);
        name = findViewById(R.id.editText2);
        linearLayoutGeneral = findViewById(R.id.linearLayoutGeneral);
        linearLayoutPrice = findViewById(R.id.linearLayoutPrice);
        linearLayoutFormula = findViewById(R.id.linearLayoutFormula);
        spinnerKitchenLevel = findViewById(R.id.spinnerKitchenLevel);
        linearLayoutOptions = findViewById(R.id.linearLayoutOptions);
        checkBoxOptionalSelection = findViewById(R.id.checkBoxOptionalSelection);
        linearLayoutBarcode = findViewById(R.id.linearLayoutBarcode);
        linearLayoutBarcodeInputLayout = findViewById(R.id.linearLayoutBarcodeInputLayout);
        linearLayoutStock = findViewById(R.id.linearLayoutStock);
        linearLayoutFidelity = findViewById(R.id.linearLayoutFidelity);
        pointFidelity = findViewById(R.id.pointFidelity);
        pointValueFidelity = findViewById(R.id.pointValueFidelity);
        editTextMinimumStock = findViewById(R.id.editTextMinimumStock);
        productCode = findViewById(R.id.editText3);
        spinnerRubrics = findViewById(R.id.spinner1);
        checkBox = findViewById(R.id.checkBox1);
        sections = findViewById(R.id.linearLayoutSections);
        addDetail = findViewById(R.id.add_detail_formula);
        listViewOptions = findViewById(R.id.listViewOptions);
        checkBoxBlocked = findViewById(R.id.checkBoxBlocked);

        // The null check lets the screen work with a layout that has no print button. The button
        // is shown only when a barcode printer is registered in the local database.
        printBarCode = findViewById(R.id.button_print_barcode);
        if (printBarCode != null) {
            printBarCode.setVisibility(MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Barcode) ? View.VISIBLE : View.GONE);

            printBarCode.setOnClickListener(this::printBarcode);
        }

        // Each tab tag is a key that itemClick matches in its switch. A tag added here without a
        // matching case leaves every panel hidden.
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.general)).setIcon(R.drawable.ic_action_edit_note).setTag("general"));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.price)).setIcon(R.drawable.ic_action_money).setTag("price"));

        // Only formulas (type 2) get the sections tab. Options go only to types 0 and 1. Fidelity,
        // barcode and stock are skipped for gift cards (type 3), which therefore get just the
        // general and price tabs.
        if(productType == 2){
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.sections_formula)).setIcon(R.drawable.ic_action_attributes_white).setTag("formula"));
        }

        if(productType == 0 || productType == 1){
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.sections_options)).setIcon(R.drawable.ic_action_attributes_white).setTag("option"));
        }

        if(productType != 3)
            tabLayout.addTab(tabLayout.newTab().setText(R.string.fidelity).setIcon(R.drawable.ic_action_loyalty_white).setTag("fidelity"));

        if(productType != 3){
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.barcode)).setIcon(R.drawable.ic_action_barcode).setTag("barcode"));
        }

        if(productType != 3){
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.stock)).setIcon(R.drawable.ic_action_sale_method).setTag("stock"));
        }

        // Panel switching happens only on a tab change. Reselecting the current tab does nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                itemClick(tab.getTag().toString());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // The list is built in the same order as the spinner adapter, because validate looks up
        // the chosen level by spinner position in kitchenLevels.
        kitchenLevels = MyApplication.getInstance().getDatabase().kitchenLevelHelper.get();
        ArrayAdapter<KitchenLevel> spinnerAdapterRubric = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, new ArrayList<KitchenLevel>());

        // Spécifie le layout à utiliser quand la liste de choix apparait
        spinnerAdapterRubric.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Both entries are inserted at index 0, so the second pushes the first down. Position 0
        // ends up as id 0 (the rubric's level), position 1 as id -1 (no level), and the stored
        // levels follow from position 2.
        kitchenLevels.add(0, new KitchenLevel(-1, "", getString(R.string.no_kitchen_level), 0));
        kitchenLevels.add(0, new KitchenLevel(0, "", getString(R.string.kitchen_level_rubric), 0));

        spinnerAdapterRubric.addAll(kitchenLevels);

        // Applique l'adapter au spinner
        spinnerKitchenLevel.setAdapter(spinnerAdapterRubric);

        // The form offers one field per existing barcode plus five empty ones. For example, a
        // product with 2 barcodes gets 7 fields numbered #1 to #7. loadBarcodes fills them in
        // order and relies on there being at least as many fields as barcodes.
        editTextBarcodes = new ArrayList<>();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(int iBarcode = 0; iBarcode < product.getBarcodeVariations().size() + 5; iBarcode++){
            TextInputLayout textInputLayoutLayout = (TextInputLayout) inflater.inflate(R.layout.partial_attribute_view, linearLayoutBarcodeInputLayout, false);
            textInputLayoutLayout.setHint(getString(R.string.barcode) + " #" + (iBarcode+1));
            editTextBarcodes.add(textInputLayoutLayout);
            linearLayoutBarcodeInputLayout.addView(textInputLayoutLayout);
        }

        // Non-formula products get a multi-choice list of option categories. Each row is checked
        // when its id matches any category already on the product.
        if(productType != 2){

            getOptions = MyApplication.getInstance().getDatabase().productCategoryHelper.getOptions(false);

            ArrayAdapter adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_multiple_choice, getOptions);
            listViewOptions.setAdapter(adapter);

            if (product != null) {

                for (int i = 0; i < getOptions.size(); i++) {

                    // Each row is cleared first and then set once any of the product's categories
                    // matches it, so duplicate categories on the product still check the row only
                    // once.
                    listViewOptions.setItemChecked(i, false);

                    for (Category category : product.getCategories()) {
                        if (category.getId() == getOptions.get(i).getId())
                            listViewOptions.setItemChecked(i, true);
                    }

                }

                adapter.notifyDataSetChanged();
            }
        }

        floatingActionButton.setOnClickListener(view -> launchValidation());

        // Runs on the main looper, so the EditDataHandler callbacks can touch views directly.
        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(ctx, progressDialog) {
            @Override
            public void onAdded(JSONObject response) {

                // Success path: the dialog is closed, then the Glide memory cache is cleared.
                // After that, the returned object is stored locally and its server id is passed
                // back to the caller.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                Debug.e(TAG, "response " + response.toString());
                MyApplication.getInstance().clearGlideMemory();
                try {
                    JSONObject productObject = response.getJSONObject("object");
                    MyApplication.getInstance().getDatabase().productHelper.insert(productObject);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("PRODUCT", productObject.getLong("id"));
                    // The barcode returned is the last non-empty barcode field, read from the form
                    // at reply time rather than from the server object.
                    ArrayList<ProductBarcode> barcodes = getBarcodes();
                    if(!barcodes.isEmpty()){
                        returnIntent.putExtra("BARCODE_PRODUCT", barcodes.get(barcodes.size() - 1).getReference());
                    }
                    // The screen returns result code 9865 with the intent built above, then leaves
                    // through onPostBackPressed, which honours instantEdit.
                    setResult(9865, returnIntent);
                    onPostBackPressed();
                } catch (JSONException e) {
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onDeleted(JSONObject response) {
                Debug.e(TAG, "Product delete");
            }

            // The server message is turned into user text by MyHttpConnectionError. A reply with
            // no "message" falls back to the generic retry alert.
            @Override
            public void onAddError(JSONObject result) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    AlertView.showAlert(ctx.getString(R.string.error), MyHttpConnectionError.getErrorProductAPI(ctx, result.getString("message")), ctx, null);
                } catch (JSONException e) {
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onSynchronizeError(JSONObject response) {
            }

            @Override
            public void onSynchronized(JSONObject command){
            }


            @Override
            public void onShowMessage(int which) {

            }
        });

        // Only rubrics without children are offered. Each name gets its default tax grouping
        // appended, so a rubric "Drinks" whose grouping is "VAT 10%" shows as "Drinks (VAT 10%)".
        // The Rubric objects returned by the helper are renamed in place.
        List<Rubric> rubricsAll = MyApplication.getInstance().getDatabase().rubricHelper.getAll(-1);
        rubrics = new ArrayList<>();

        for (Rubric mRubric : rubricsAll) {
            if (mRubric.getChilds().isEmpty())
                rubrics.add(mRubric);
        }

        for(int iRubric = 0; iRubric < rubrics.size(); iRubric++){
            rubrics.get(iRubric).setName(rubrics.get(iRubric).getName() + " (" + rubrics.get(iRubric).getDefaultTaxGrouping().getName() +")");
        }

        // Sale methods drive the size of the price grid that load() builds.
        saleMethods = MyApplication.getInstance().getDatabase().saleMethodHelper.getAll(0);

        formulaCategories = new ArrayList<>();

        // The left_drawer resource flag picks the tablet or the pocket detail dialog. Both edit
        // the tapped Category object in place, and the list is only redrawn on validation.
        if(!getResources().getBoolean(R.bool.left_drawer)){
            sections.setOnItemClickListener((parent, view, position, id) -> {

                new DetailProductDialogPocket(ctx, formulaCategories.get(position)) {
                    @Override
                    public void onValid(String nameSection, int position) {
                        // This refers to the CategoryAdapter field created in load(). onCreate
                        // calls load() before the user can tap, so the field is set by then.
                        adapter.notifyDataSetChanged();
                    }
                }.show();

            });
        } else {
            sections.setOnItemClickListener((parent, view, position, id) -> new DetailProductDialogTablet(ctx, formulaCategories.get(position)) {
                @Override
                public void onValid(String nameSection, int position) {
                    adapter.notifyDataSetChanged();
                }
            }.show());
        }

        // A long press asks for confirmation before removing the section. Returning true consumes
        // the press, so the click listener does not also open the detail dialog.
        sections.setOnItemLongClickListener((parent, view, position, id) -> {

            AlertView.confirmAlert(R.string.delete, R.string.action_cancel, null, ctx.getString(R.string.remove_category), ctx,
                    () -> {
                        formulaCategories.remove(position);
                        adapter.notifyDataSetChanged();
                        return null;
                    }, null);

            return true;
        });


        addDetail.setOnClickListener(view -> {

            // The new section is named after its future position. With 2 sections already present
            // it becomes "Category 3", and its id -99 marks it as not yet saved.
            formulaCategories.add(new Category(-99, ctx.getString(R.string.category)+ " "+( formulaCategories.size() + 1), 1, false, false, 0));

            adapter.notifyDataSetChanged();

            // The dialog opens on the section just appended, which is always the last element of
            // the list.
            if(!getResources().getBoolean(R.bool.left_drawer)){
                new DetailProductDialogPocket(ctx, formulaCategories.get(formulaCategories.size() - 1)) {
                    @Override
                    public void onValid(String nameSection, int position) {
                        adapter.notifyDataSetChanged();
                    }
                }.show();
            } else {
                new DetailProductDialogTablet(ctx, formulaCategories.get(formulaCategories.size() - 1)) {
                    @Override
                    public void onValid(String nameSection, int position) {
                        adapter.notifyDataSetChanged();
                    }
                }.show();
            }
        });

        imageView.setOnClickListener(view -> dispatchTakePictureIntent());

        // While creating or duplicating, every change to the full name rewrites the abbreviation
        // as its upper-case copy. When editing an existing product, the abbreviation is left as
        // the user typed it.
        name.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable edit) {
                if(!isEditing){
                    abrege.setText(name.getText().toString().toUpperCase(Locale.getDefault()));
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Spinner for rubric
        ArrayAdapter<Rubric> spinnerAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, rubrics);

        // Spécifie le layout à utiliser quand la liste de choix apparait
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Applique l'adapter au spinner
        spinnerRubrics.setAdapter(spinnerAdapter);
        // The rubric choice is written straight into the shared product, and the price list is
        // refreshed because PriceDataProdAdapter was given that same product.
        spinnerRubrics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                product.setRubric(rubrics.get(position).getId());
                // Robolectric's spinner reports load()'s selection at once, before the price list exists.
                if (priceDataProdAdapter != null)
                    priceDataProdAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A caller-chosen rubric is preselected here. load() then calls
        // select(product.getRubric()), which overrides it only when the product's rubric is in the
        // list. A new product has rubric -99, so the preselection stays.
        long rubricId = extras.getLong("rubric_id");

        if (rubricId > 0) {
            for (int iRubric = 0; iRubric < rubrics.size(); iRubric++) {
                if (rubricId == rubrics.get(iRubric).getId()) {
                    spinnerRubrics.setSelection(iRubric);
                }
            }
        }

        // load() must run after the spinners, lists and barcode fields exist, because it selects
        // in them, fills them and attaches the adapters.
        load();

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Prints the barcodes currently typed in the form, which may differ from the saved product's
     * barcodes.
     */
    public void printBarcode(View view) {
        ArrayList<ProductBarcode> barcodes = getBarcodes();

        if(barcodes.size() > 0){
            PrintBarcodeDialog.Companion.newInstance(barcodes).show(getSupportFragmentManager(), "PrintBarcodeDialog");
        } else {
            new MyAlertDialog(R.string.barcode, R.string.no_barcode_to_print, this, null).show();
        }

    }

    /**
     * Called with the catalog search result. A null result only hides the dialog and leaves the
     * form as it was.
     */
    public void fillCatalog(Product resultProduct) {
        if(progressDialog != null)
            progressDialog.hide();

        if(resultProduct == null)
            return;

        // On a new product, setting the name triggers the watcher, which writes the upper-cased
        // name into the abbreviation. The next line then overwrites it with the catalog short name
        // as it is.
        name.setText(resultProduct.getShortName());
        abrege.setText(resultProduct.getShortName());
        editTextOrderName.setText(resultProduct.getShortName());
        product.setImage(resultProduct.getImage());
        product.setUrlPath(resultProduct.getUrlPath());
        setImageView();
    }

    /**
     * All seven panels are hidden first, so exactly one is visible for a known tag and none for an
     * unknown one.
     */
    private void itemClick(String tagName){
        linearLayoutGeneral.setVisibility(View.GONE);
        linearLayoutFormula.setVisibility(View.GONE);
        linearLayoutPrice.setVisibility(View.GONE);
        linearLayoutBarcode.setVisibility(View.GONE);
        linearLayoutStock.setVisibility(View.GONE);
        linearLayoutOptions.setVisibility(View.GONE);
        linearLayoutFidelity.setVisibility(View.GONE);

        switch (tagName){
            case "option":
                linearLayoutOptions.setVisibility(View.VISIBLE);
                break;
            case "fidelity":
                // The fidelity texts are rebuilt from HTML each time the tab is opened. Without
                // the FIDELITY_GESTION option both point fields are disabled, and nothing on this
                // screen enables them again.
                TextView fidelityTextDescription = findViewById(R.id.fidelityPointTextDescription);
                fidelityTextDescription.setText(Tools.fromHtml(ctx.getResources().getString(R.string.fidelity_point_text_description)));
                TextView fidelityPointValueTextDescription = findViewById(R.id.fidelityPointValueTextDescription);
                fidelityPointValueTextDescription.setText(Tools.fromHtml(ctx.getResources().getString(R.string.fidelity_point_value_text_description)));
                if(!MerchantAccount.Companion.getInstance().hasOption("FIDELITY_GESTION")){
                    pointFidelity.setEnabled(false);
                    pointValueFidelity.setEnabled(false);
                }
                linearLayoutFidelity.setVisibility(View.VISIBLE);
                break;
            case "formula":
                linearLayoutFormula.setVisibility(View.VISIBLE);
                break;
            case "barcode":
                linearLayoutBarcode.setVisibility(View.VISIBLE);
                break;
            case "general":
                linearLayoutGeneral.setVisibility(View.VISIBLE);
                break;
            case "price":
                linearLayoutPrice.setVisibility(View.VISIBLE);
                break;
            case "stock":
                linearLayoutStock.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The toolbar's up arrow goes through onBackPressed, so edits get the same save
        // confirmation as the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters here: when a new picture exists, validate runs only from the upload callback,
     * after IMG_PATH has been set. Otherwise validate would send the product without the new
     * image.
     */
    public void launchValidation(){

        if(myBitmap != null){
            new UploadImageTask(EditProductActivity.this, myBitmap) {
                @Override
                public void onValidate(String[] imgPath) {
                    IMG_PATH = imgPath;
                    validate();
                }
            }.execute();

        } else {
            validate();
        }

    }

    /**
     * Offers take photo, pick from gallery and delete photo. The handling of each choice is in
     * onListItemClick.
     */
    private void dispatchTakePictureIntent() {

        ArrayList<MyListDialog.MyListOption> myListOptions = new ArrayList<>();
        myListOptions.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_PRODUCT_TAKE_PHOTO, getString(R.string.take_photo), null, new IconicsImageHolder(FontAwesome.Icon.faw_camera)));
        myListOptions.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_PRODUCT_GALLERY_PHOTO, getString(R.string.choose_gallery), null, new IconicsImageHolder(FontAwesome.Icon.faw_images)));
        myListOptions.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_PRODUCT_DELETE_PHOTO, getString(R.string.delete_photo), null, MyIcons.Companion.getTrash()));

        new MyListDialog(ctx, myListOptions) {
            @Override
            public void onListItemClick(int which) {

                if(which == MyListDialog.MyListOption.CONTEXT_PRODUCT_TAKE_PHOTO){

                    Debug.d("MyDialog", "MyListOption.CONTEXT_PRODUCT_TAKE_PHOTO");
                    // Without camera permission, the camera and storage permissions are requested,
                    // and the photo is only taken from onRequestPermissionsResult. With
                    // permission, the camera opens at once.
                    if(ContextCompat.checkSelfPermission(EditProductActivity.this.ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                        Debug.d("MyDialog", "requestPermissions");
                        ActivityCompat.requestPermissions(EditProductActivity.this.ctx,
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                667);
                    } else
                        takePictureIntent();
                }  else if(which == MyListDialog.MyListOption.CONTEXT_PRODUCT_GALLERY_PHOTO) {
                    Debug.d("MyDialog", "MyListOption.CONTEXT_PRODUCT_GALLERY_PHOTO");
                        // The gallery result comes back to onActivityResult under SELECT_PHOTO.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, RequestCodeManager.SELECT_PHOTO);
                } else if(which == MyListDialog.MyListOption.CONTEXT_PRODUCT_DELETE_PHOTO){
                    Debug.d("MyDialog", "MyListOption.CONTEXT_PRODUCT_DELETE_PHOTO");
                    // Deleting clears the pending bitmap, the upload paths and the product image.
                    // The URL path becomes "", which is non-null, so edit() still sends an empty
                    // image_link.
                    myBitmap = null;
                    IMG_PATH = null;
                    product.setImage(null);
                    product.setUrlPath("");
                    imageView.setImageResource(R.drawable.no_image);
                }

            }

            @Override
            public void onListItemClick(ListDialogItem selectedService) {

            }
        }.show();

    }

    /**
     * The camera opens only if some app can handle the capture intent. The photo is written to the
     * file created by SaveImageUtility through a FileProvider URI. onActivityResult reads that
     * same file back under TAKE_PHOTO.
     */
    private void takePictureIntent() {
            Debug.d("EditProductActivity", "takePictureIntent() is called");
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(ctx.getPackageManager()) != null) {

                // TEMPORARILY STORE THE FILENAME SO THAT THE IMAGE CAN BE ACCESSED LATER

                try {
                    SaveImageUtility.getInstance().createImageFile(ctx);
                    Debug.d("EditProductActivity", "com.addictillcp.fileprovider");
                    // If no file was created, no camera app is started and nothing is shown to the
                    // user.
                    if(SaveImageUtility.getInstance().getImageFile() != null){
                        Uri photoURI = FileProvider.getUriForFile(this,
                                "com.addictillcp", SaveImageUtility.getInstance().getImageFile());
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, RequestCodeManager.TAKE_PHOTO);
                    }
                } catch (IOException ex) {
                    Debug.e("EditProductActivity", "IOException " + ex.getMessage());
                }

            } else {
                Debug.d("EditProductActivity", "resolveActivity is null");
                Toast.makeText(ctx, R.string.unavailable_feature, Toast.LENGTH_SHORT).show();
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Camera permission request
        if (requestCode == RequestCodeManager.MY_PERMISSIONS_REQUEST_CAMERA) {
            // Only the first result is checked, which is the camera permission because it comes
            // first in the request array.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePictureIntent();
            }
        }
    }

    /**
     * Selects the spinner row whose rubric id matches. When several match, the last one wins, and
     * no match leaves the current selection.
     */
    private void select(long rubricId){
        for(int iRubric = 0; iRubric < rubrics.size(); iRubric++){
            if(rubricId == rubrics.get(iRubric).getId()){
                spinnerRubrics.setSelection(iRubric);
            }
        }
    }

    /**
     * Errors are cleared first, then the name is checked before the abbreviation, so at most one
     * field shows an error at a time. Text made only of blanks counts as empty.
     */
    public boolean check(){

        name.setError(null);
        abrege.setError(null);

        if(name.getText().toString().trim().isEmpty()){
            name.setError(getString(R.string.error_field_required));
            return false;
        }

        else if(abrege.getText().toString().trim().isEmpty()){
            abrege.setError(getString(R.string.error_field_required));
            return false;
        }

        else
            return true;

    }

    public void validate() {

        // An empty or non-numeric code leaves the account id at -99. For example, "" gives -99 and
        // "123" gives 123. load() shows the code only when it is positive.
        long accountId = -99;
        try{
            accountId = Long.parseLong(productCode.getText().toString());
        }catch (NumberFormatException e){
            Debug.e(TAG, "NumberFormatException", e);
        }

        // The same fallback applies to the minimum stock: "" or "abc" becomes 0.
        int minimumStock = 0;
        try{
            minimumStock = Integer.parseInt(editTextMinimumStock.getText().toString());
        }catch (NumberFormatException e){
            Debug.e(TAG, "NumberFormatException", e);
        }

        // Parsing runs before the check but only logs, so a failed check leaves the product
        // untouched.
        if (!check()){
            return;
        }

        ArrayList<Price> newPrices = new ArrayList<>();

        // Entries whose sale method id is not positive are not sent.
        for(Price price : prices){
            if(price.getSaleMethod() > 0){
                newPrices.add(price);
            }
        }

        try {

            String name_ = name.getText().toString().trim();
            String abrege_ = abrege.getText().toString().trim().toUpperCase(Locale.getDefault());
            String orderName = editTextOrderName.getText().toString().trim().toUpperCase(Locale.getDefault());
            // Spinner positions line up with kitchenLevels because the adapter was filled from
            // that list in the same order.
            KitchenLevel kitchenLevel_ = kitchenLevels.get(spinnerKitchenLevel.getSelectedItemPosition());

            if(abrege_.isEmpty())
                abrege_ = name_.toUpperCase(Locale.getDefault());

            Rubric rubric = rubrics.get(spinnerRubrics.getSelectedItemPosition());

            // From here on the shared product is changed field by field. If a later step throws,
            // the fields already set stay changed on it.
            product.setName(name_);
            product.setShortName(abrege_);
            product.setOrderName(orderName);
            product.setAccountId(accountId);
            product.setMinimumStock(minimumStock);
            product.setRubric(rubric.getId());
            product.setPrices(newPrices);
            product.setId_kitchen_level(kitchenLevel_.getId());
            product.setFreePrice(checkBox.isChecked());
            product.setBlocked(checkBoxBlocked.isChecked());
            product.setOptionalSelection(checkBoxOptionalSelection.isChecked());
            // Both fidelity fields must hold a number. An empty or non-numeric value throws here,
            // the catch shows the retry toast, and nothing is sent.
            float points = Float.parseFloat(pointFidelity.getText().toString().trim());
            product.setPoints(points);
            float fidelityPoint = Float.parseFloat(pointValueFidelity.getText().toString().trim());
            product.setFidelityPoints(fidelityPoint);
            product.setBarcodes(getBarcodes());

            // Formulas send the sections list itself. Other products send the option categories
            // whose rows are checked in listViewOptions.
            if(productType == 2)
                product.setCategories(formulaCategories);
            else {
                ArrayList<Category> options = new ArrayList<>();
                SparseBooleanArray checked = listViewOptions.getCheckedItemPositions();
                for (int iCategory = 0; iCategory < getOptions.size(); iCategory++) {
                    if (checked.valueAt(iCategory)) {
                        options.add(getOptions.get(iCategory));
                    }
                }
                product.setCategories(options);
            }

            // An upload in this save replaces both the URL path and the image. Without one, the
            // values already on the product are kept.
            if(IMG_PATH != null){
                product.setUrlPath(IMG_PATH[0]);
                product.setImage(IMG_PATH[1]);
            } else if(isEditing){
                product.setImage(product.getImage());
            }

            if(isEditing)
                product.setId(product.getId());

        } catch (Exception e){
            Toast.makeText(getApplicationContext(), R.string.error_retry, Toast.LENGTH_SHORT).show();
            return;
        }

        // A positive id means an update, so the dialog title follows the same rule edit() uses to
        // choose between UPDATE and ADD.
        if (product.getId() > 0) {
            progressDialog.setTitle(getString(R.string.is_editing));
            progressDialog.show();
        } else {
            progressDialog.setTitle(getString(R.string.adding_in_progress));
            progressDialog.show();
        }
        // The dialog stays up until one of the handler callbacks dismisses it.
        edit(ctx, product, handler);

    }

    /**
     * Builds the request body from the product and sends it through Synchronization: an id above 0
     * gives reason UPDATE with that id, any other gives ADD. product_type starts as 3 for gift
     * cards and 0 otherwise, and the category loop can overwrite it. For example, a standard
     * product with two options is sent as 1, one with no options as 0, and a formula with at least
     * one section as 2.
     */
    public static void edit(Context context, Product product, Handler handler) {

        JSONObject data = new JSONObject();
        String reason = null;
        try {
            if(product.getType() == 3)
                data.put("product_type", 3);
            else
                data.put("product_type", 0);

            if (product.getId() > 0) {
                reason = "UPDATE";
                data.put("id", product.getId());

            } else {
                reason = "ADD";
            }

            data.put("account_id", product.getAccountId());
            data.put("name", product.getName());
            data.put("short_name", product.getShortName());
            data.put("expiration", product.getExpiration());
            data.put("id_kitchen_level", product.getId_kitchen_level());
            data.put("order_name", product.getOrderName());

            // The rubric is sent as a nested object whose id is a string.
            JSONObject rubrique = new JSONObject();
            rubrique.put("id", String.valueOf(product.getRubric()));
            data.put("rubric", rubrique);

            // These numeric and boolean fields are sent as strings, with flags as "1" or "0".
            data.put("minimum_stock", String.valueOf(product.getMinimumStock()));
            data.put("callback", String.valueOf(1));
            data.put("free_price", String.valueOf(product.isFreePrice() ? 1 : 0));
            data.put("blocked", String.valueOf(product.isBlocked() ? 1 : 0));
            data.put("optional_selection", String.valueOf(product.isOptionalSelection() ? 1 : 0));

            // The image link is left out only when the URL path is null. An empty path is still
            // sent.
            if (product.getUrlPath() != null){
                data.put("image_link", product.getUrlPath());
            }

            JSONArray barcodes = new JSONArray();
            // Barcodes are sent as plain reference strings, in the product's order.
            for(int i = 0; i < product.getBarcodeVariations().size(); i++)
                barcodes.put(product.getBarcodeVariations().get(i).getReference());
            data.put("barcodes", barcodes);

            JSONArray prices = new JSONArray();
            for(int iPrice = 0; iPrice < product.getPrices().size(); iPrice++){
                prices.put(product.getPrices().get(iPrice).toJSON());
            }
            data.put("prices", prices);

            data.put("points", product.getPoints());
            data.put("fidelity_points", product.getFidelityPoints());

            JSONArray categories = new JSONArray();
            for (int i = 0; i < product.getCategories().size(); i++) {
                if(product.getType() == 2){
                    // A formula section carries its name, quantity limits, flags, kitchen level
                    // and a details list of products with their price.
                    JSONObject data_category = new JSONObject();
                    data_category.put("name", product.getCategories().get(i).getName());
                    data_category.put("max_quantity", product.getCategories().get(i).getQuantity());
                    data_category.put("compulsory", product.getCategories().get(i).isCompulsory()? 1 : 0);
                    data_category.put("automatic", product.getCategories().get(i).isAutomatic()? 1 : 0);
                    data_category.put("id_kitchen_level", product.getCategories().get(i).getId_kitchen_level());

                    JSONArray detailsArray = new JSONArray();
                    for(FormulaProduct formulaProduct : product.getCategories().get(i).getProducts()){
                        JSONObject detail = new JSONObject();
                        detail.put("price", formulaProduct.getPoints());
                        // A negative tax group becomes null, and org.json removes a key put with a
                        // null value, so such a detail carries no id_tax_grouping.
                        detail.put("id_tax_grouping", formulaProduct.getVatGroup() < 0 ? null : formulaProduct.getVatGroup());
                        JSONObject productJSON = new JSONObject();
                        productJSON.put("id", formulaProduct.getProduct().getId());
                        detail.put("product", productJSON);
                        detailsArray.put(detail);
                    }

                    data_category.put("details", detailsArray);
                    categories.put(data_category);
                    data.put("product_type", 2);
                }
                else {
                    // A non-formula category is sent by id only.
                    JSONObject data_category = new JSONObject();
                    data_category.put("id", product.getCategories().get(i).getId());
                    categories.put(data_category);
                    data.put("product_type", 1);
                }
            }
            data.put("categories", categories);


        } catch (JSONException e) {
            // The error is only logged, and the request below is still sent with the fields put
            // before the failure.
            Debug.e(TAG, "JSONException "+e.getMessage());
        }

        // The last argument is a callback passed to Synchronization that re-fetches product
        // categories and the product gallery.
        Synchronization.operateNewAPI(context, reason, "/products", handler, data, () -> {
            _ProductCategorySync.get(context, new MyHttpConnection(context), null);
            _ProductGallerySync.get(context, null);
        });

    }



    /**
     * Builds the price grid and fills the form from the product. For each sale method there is one
     * base price (period 0) followed by one price per period, without header. With 2 sale methods
     * and 3 periods this gives 8 entries, all starting as NO_PRICE.
     */
    private void load() {

        getPeriods = MyApplication.getInstance().getDatabase().pricePeriodHelper.getPeriods();

        prices = new ArrayList<>();

        for(SaleMethod saleMethod : saleMethods){
            prices.add(new Price(Price.NO_PRICE , saleMethod.getId(), 0, new TaxGrouping(-99), true));
            for(PricePeriod pricePeriod : getPeriods){
                Price price = new Price(Price.NO_PRICE , saleMethod.getId(), pricePeriod.getId(), new TaxGrouping(-99), true);
                price.displayHeader = false;
                prices.add(price);
            }
        }

        if (product != null) {

            loadBarcodes();

            editTextOrderName.setText(product.getOrderName());
            editTextMinimumStock.setText(String.valueOf(product.getMinimumStock()));

            // Only a positive account id is shown, so the -99 of a new product leaves the code
            // field empty.
            if(product.getAccountId() > 0)
                productCode.setText(String.valueOf(product.getAccountId()));

            checkBox.setChecked(product.isFreePrice());
            checkBoxBlocked.setChecked(product.isBlocked());

            pointFidelity.setText(String.valueOf(product.getPoints()));
            pointValueFidelity.setText(String.valueOf(product.getFidelityPoints()));

            checkBoxOptionalSelection.setChecked(product.isOptionalSelection());

            select(product.getRubric());

            // The first kitchen level with the product's id is selected. Id 0 picks the rubric
            // entry added in onCreate.
            for(int iKitchenLevel = 0; iKitchenLevel < kitchenLevels.size(); iKitchenLevel++){
                if(product.getId_kitchen_level() == kitchenLevels.get(iKitchenLevel).getId()){
                    spinnerKitchenLevel.setSelection(iKitchenLevel);
                    break;
                }
            }

            // Each stored price is copied into the first grid entry with the same sale method and
            // period. A stored price whose sale method or period is not in the grid is dropped,
            // and validate does not send it back.
            for(Price price : product.getPrices()){
                for(Price tPrice : prices) {
                    if (price.getSaleMethod() == tPrice.getSaleMethod()
                            && price.getIdPricePeriod() == tPrice.getIdPricePeriod()) {
                        tPrice.setForSale(price.isForSale());
                        tPrice.setPrice(price.getPrice());
                        tPrice.setTvaCode(price.getTvaCode());
                        break;
                    }
                }
            }


            setImageView();

            // The sections share their Category objects with the product, so the detail dialogs
            // change the product's categories directly.
            formulaCategories.addAll(product.getCategories());

        }

        // The adapters are created only after the lists are filled. The listeners in onCreate that
        // call adapter.notifyDataSetChanged() depend on this field being set here.
        adapter = new CategoryAdapter(ctx, formulaCategories, sections);
        sections.setAdapter(adapter);

        // The adapter gets the same prices list that validate reads, so edits made in the grid
        // reach the request.
        priceDataProdAdapter = new PriceDataProdAdapter(this, product, prices);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        listViewSaleMethods.setLayoutManager(linearLayoutManager);
        listViewSaleMethods.setAdapter(priceDataProdAdapter);

        // Checking free price turns every unset base price (period 0 or below) into 0. For
        // example, a method with no price becomes 0.0, while one priced 3.5 keeps 3.5. Unchecking
        // does not restore the NO_PRICE values.
        checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                for(Price price : prices){
                    if(price.getIdPricePeriod() <= 0 && price.getPrice() == Price.NO_PRICE){
                        price.setPrice(0f);
                    }
                }
            }

        });



    }

    /**
     * An image made only of blanks is skipped. Otherwise the Base64 text after the first 21
     * characters is decoded into a bitmap, and any decoding failure is only logged.
     */
    private void setImageView(){
        if(!product.getImage().trim().isEmpty()){
            try {
                byte[] decodedString = Base64.decode(product.getImage().substring(21), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                setImageViewBitmap(bitmap);
            } catch (Exception e){
                Debug.e(TAG, "Exception "+e.getMessage());
            }
        }
    }

    /**
     * Returns the trimmed, non-empty barcode fields in form order. When editing, each barcode
     * carries the current product id; for new or duplicated products it carries none.
     */
    protected ArrayList<ProductBarcode> getBarcodes(){
        ArrayList<ProductBarcode> barcodes = new ArrayList<>();
        for (TextInputLayout editText : editTextBarcodes) {
            String barcode = editText.getEditText().getText().toString().trim();
            if (!barcode.isEmpty()) {
                if (isEditing)
                    barcodes.add(new ProductBarcode(barcode, product.getId()));
                else
                    barcodes.add(new ProductBarcode(barcode));
            }
        }

        return barcodes;
    }

    /**
     * Clears every field first, so a reload does not leave old barcodes in the trailing fields,
     * then writes the product's barcodes into the first fields in order.
     */
    private void loadBarcodes(){
        for (TextInputLayout editText : editTextBarcodes)
            editText.getEditText().setText("");
        for(int iBarcode = 0; iBarcode < product.getBarcodeVariations().size(); iBarcode++)
            editTextBarcodes.get(iBarcode).getEditText().setText(product.getBarcodeVariations().get(iBarcode).getReference());
    }

    private void onPostBackPressed(){
        if(instantEdit){
            new InitOrderablesTask(ctx) {
                @Override
                public void onSuccess() {
                    finish();
                }

            };
        } else
            finish();
    }

    @Override
    public void onBackPressed() {
        // When editing, the user chooses between discarding, which finishes at once, and saving,
        // which finishes only after onAdded succeeds. A new or duplicated product leaves without
        // asking, and its input is dropped.
        if(isEditing){
            new ConfirmDialog(R.string.memorize, R.string.do_not_save, null, getString(R.string.confirm_save_modifications), ctx) {
                @Override
                public void onCancel() {
                    finish();
                }

                @Override
                public void onValid() {
                    launchValidation();
                }
            }.show();
        } else
            onPostBackPressed();
    }

    /**
     * The bitmap is only displayed, cropped to a circle with a cross-fade. myBitmap and the
     * product are not changed here.
     */
    private void setImageViewBitmap(Bitmap bitmap){

        RequestManager glide = Glide.with(ctx);
        RequestOptions glideOptions = new RequestOptions().apply(RequestOptions.circleCropTransform());
        DecodeFormat glideFormat = DecodeFormat.PREFER_ARGB_8888;
        glide.load(bitmap).apply(glideOptions).format(glideFormat).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery pick sets myBitmap, so the next save uploads it. If loading fails, an error is
        // shown and the previous myBitmap stays as it was.
        if (requestCode == RequestCodeManager.SELECT_PHOTO && resultCode == RESULT_OK) {

            try {
                Uri imageUri = data.getData();
                myBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                setImageViewBitmap(myBitmap);
            } catch (Exception e) {
                AlertView.showError(R.string.error_retry, ctx);
            }

        } else if (requestCode == RequestCodeManager.TAKE_PHOTO && resultCode == RESULT_OK) {
            Debug.e(TAG, "RequestManager.TAKE_PHOTO");
            try {
                // The camera wrote the photo to the file SaveImageUtility created in
                // takePictureIntent, so it is read back from that file and not from the result
                // intent.
                File f = SaveImageUtility.getInstance().getImageFile();
                myBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(f));
                setImageViewBitmap(myBitmap);
            } catch (Exception e){
                Debug.e(TAG, "Exception "+e.getMessage());
                AlertView.showError(R.string.error_retry, ctx);
            }
        }
    }
}
