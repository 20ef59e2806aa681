/*
 * Lists a merchant's orders for a chosen date range or the most recent ones, narrowed by "view
 * all", an ad-hoc filter edited in a dialog, or saved custom filters. onStart fills in a missing
 * date range with the current time and calls showCustom, which clears the selection, builds an
 * OrderRequestFilter from the static mode and filter state, and runs GetOrdersTask. The results
 * reach onSuccessGetOrders, which builds a new adapter. Tapping a row opens a support action mode
 * whose menu depends on how many orders are selected and on their state. A long press turns on
 * multi-select. Barcode scans, the search prompt and a reference passed in the launching intent
 * all go through search. New orders open TakeOrderActivity once a sale method and a point of sale
 * are chosen.
 */
package com.evvador.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvador.R;
import com.evvador.adapter.ListOrderRecyclerAdapter;
import com.evvador.asynctask.GetOrdersTask;
import com.evvador.asynctask.UpdateNotificationsTask;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.CustomFilter;
import com.evvador.datas.Order;
import com.evvador.datas.OrderRequestFilter;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.SaleMethodIcon;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.FilterOrderDialog;
import com.evvador.dialogs.HistoryOrderDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.OrderPrintDetailDialog;
import com.evvador.dialogs.OverViewOrderDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.TimeRangeDialog;
import com.evvador.fragments.OrderOverviewFragment;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.manager.LogManager;
import com.evvador.manager.OrderMailManager;
import com.evvador.manager.PermissionManager;
import com.evvador.service.MyFirebaseService;
import com.evvador.tools.BarCodeScannerIntent;
import com.evvador.tools.IntentResult;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.ItemOutlinedButton;
import com.evvador.utility.MyApplication;
import com.evvador.utility.SnackBarWrapper;
import com.evvador.utility.drawer_utility.MyIcons;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MyMaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.materialdrawer.holder.ImageHolder;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersActivity extends MyAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, BarcodeHandlerInterface, ListOrderRecyclerAdapter.ClickAdapterListener {
    protected static String TAG = "OrdersActivity";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Context mContext;
    private List<SaleMethod> saleMethods;

    private ListOrderRecyclerAdapter orderRecyclerAdapter;
    private RecyclerView ordersRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    private MaterialButton dateFilter;
    private com.google.android.material.button.MyMaterialButtonToggleGroup toggleCustomFiltersButton;

    /**
     * Both hold view ids and are static, so the chosen mode and filter outlive this instance
     * within the process. CURRENT_MODE is orders_mode_date or orders_mode_last. CURRENT_FILTER is
     * orders_filter_view_all, orders_filter_more or the id of a saved custom filter.
     */
    public static int CURRENT_MODE = R.id.orders_mode_date, CURRENT_FILTER = R.id.orders_filter_view_all;
    /**
     * One shared instance for the whole process. It is handed to FilterOrderDialog, and
     * getCurrentFilters copies its hours, sale methods and levels only when CURRENT_FILTER is
     * orders_filter_more.
     */
    private static final OrderRequestFilter currentFields = new OrderRequestFilter();

    /**
     * Epoch milliseconds of the selected range, where 0 means not chosen yet. onStart replaces 0
     * with the current time, so the first load covers a single day, today to today.
     */
    private long currentFromTime = 0, currentToTime = 0;
    // true si on a scanner QRCode
    private boolean isActivityResult = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);

        MyFirebaseService.cancelOrderNotification(this);

        // Only the side effects of initialize() are used here; the onLogged callback does nothing.
        new LogManager(this, null, false) {
            @Override
            public void onLogged() {
            }
        }.initialize();


        mContext = this;
        // getExtras() returns null when the intent has no extras; the resulting exception is
        // swallowed and referenceFromHomepage stays null, so showCustom does a normal load.
        try {
            this.referenceFromHomepage = getIntent().getExtras().getString("reference");
        } catch (Exception ignored) {

        }

        // Toolbar
        MaterialToolbar toolbar = findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addOrder = findViewById(R.id.addOrder);
        linearLayoutTopFilter = (LinearLayout) findViewById(R.id.linearLayoutTopFilter);
        linearLayoutTopCheck = (LinearLayout) findViewById(R.id.linearLayoutTopCheck);
        imageViewCheckAll = (ImageView) findViewById(R.id.imageViewCheckAll);

        ordersRecyclerView = findViewById(R.id.ordersRecyclerView);
        linearLayoutManager = new LinearLayoutManager(this);
        ordersRecyclerView.setLayoutManager(linearLayoutManager);

        // On applique un décorateur qui dessine un trait pour séparer les items
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ordersRecyclerView.getContext(), linearLayoutManager.getOrientation());
        ordersRecyclerView.addItemDecoration(dividerItemDecoration);


        // Created once and reused each time onClick starts a support action mode.
        actionModeCallback = new ActionModeCallback();


        // Toggles
        MyMaterialButtonToggleGroup toggleGroup = findViewById(R.id.toggleButton);
        toggleCustomFiltersButton = findViewById(R.id.toggleCustomFiltersButton);

        // Starts with empty text; getCurrentFilters writes the formatted date range onto this
        // button on every reload.
        ItemOutlinedButton dateItemButton = new ItemOutlinedButton(this, "", ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_calendar, null), R.color.customColorDark1, 0, null);
        dateFilter = dateItemButton.getBtnView();
        dateFilter.setId(R.id.orders_mode_date);
        dateFilter.setEllipsize(TextUtils.TruncateAt.END);
        toggleGroup.addView(dateFilter);


        ItemOutlinedButton lastItemButton = new ItemOutlinedButton(this, getString(R.string.booking_tab_text_0), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_history, null), R.color.orange, 0, null);

        MaterialButton lastFilter = lastItemButton.getBtnView();
        lastFilter.setId(R.id.orders_mode_last);
        lastFilter.setEllipsize(TextUtils.TruncateAt.END);
        toggleGroup.addView(lastFilter);


        // Restores the saved mode before the listener is attached, so this check does not itself
        // open the date dialog or reload.
        toggleGroup.check(CURRENT_MODE);

        // Only the newly checked button is handled. "Last" reloads at once. "Date" opens the range
        // dialog, and the reload waits until a range is confirmed there.
        toggleGroup.addOnButtonCheckedListener((MyMaterialButtonToggleGroup.OnButtonCheckedListener) (group, checkedId, isChecked) -> {
            Debug.d(TAG, "addOnButtonCheckedListener() is called / checkedId = " + checkedId + " / isChecked = " + isChecked);
            if (isChecked) {
                CURRENT_MODE = checkedId;

                if (checkedId == R.id.orders_mode_last) {
                    showCustom();
                } else if (checkedId == R.id.orders_mode_date) {
                    selectDate();
                }
            }
        });

        // Must run after toggleCustomFiltersButton is looked up, because it fills that group.
        initializeFilters();

        // Swipe to refresh design
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorOnPrimaryContainer);


        addOrder.setOnClickListener(v -> chooseSaleMethod());
        // The add button is shown only for accounts with the ORDER_GESTION option. Scrolling down
        // (dy > 0) hides it and scrolling up (dy < 0) shows it again, and the visibility checks
        // avoid repeating the same call.
        if (MerchantAccount.Companion.getInstance().hasOption("ORDER_GESTION")) {
            addOrder.show();
            ordersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (dy > 0 && addOrder.getVisibility() == View.VISIBLE) {
                        addOrder.hide();
                    } else if (dy < 0 && addOrder.getVisibility() != View.VISIBLE) {
                        addOrder.show();
                    }
                }
            });
        } else {
            addOrder.hide();
        }

        // Fire-and-forget request; the result callback is left empty.
        new UpdateNotificationsTask(this, 1L) {
            @Override
            public void onPostRequest(JSONObject result) {

            }
        }.execute();
    }

    private ImageView imageViewCheckAll;
    private LinearLayout linearLayoutTopFilter, linearLayoutTopCheck;
    private FloatingActionButton addOrder;
    /**
     * True after a long press, so later taps add to or remove from the selection instead of
     * replacing it. onStart, onBackPressed and onDestroyActionMode reset it.
     */
    private boolean modeMultiple;


    /**
     * Rebuilds the filter toggle group from scratch. Views and listeners are removed first, so
     * calling this again after a filter is edited or deleted does not duplicate buttons or stack
     * listeners.
     */
    private void initializeFilters() {
        toggleCustomFiltersButton.removeAllViews();
        toggleCustomFiltersButton.clearOnButtonCheckedListeners();

        ItemOutlinedButton allFilter = new ItemOutlinedButton(this, getString(R.string.view_all), null, R.color.customColorDark1, 0, null);


        allFilter.getBtnView().setId(R.id.orders_filter_view_all);
        allFilter.getBtnView().setEllipsize(TextUtils.TruncateAt.END);
        toggleCustomFiltersButton.addView(allFilter.getBtnView());

        // Icon-only button; choosing it opens FilterOrderDialog instead of applying a stored
        // filter.
        ItemOutlinedButton moreFilter = new ItemOutlinedButton(this, null, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_tune, null), R.color.default_log, 0, null);

        moreFilter.getBtnView().setId(R.id.orders_filter_more);
        moreFilter.getBtnView().setEllipsize(TextUtils.TruncateAt.END);
        toggleCustomFiltersButton.addView(moreFilter.getBtnView());

        // Saved filters of the orders type come from the local database and each one gets its own
        // button after the two fixed ones.
        List<CustomFilter> customFilters = MyApplication.getInstance().getDatabase().customFilterHelper.get(CustomFilter.Companion.getTYPE_ORDERS());

        for (CustomFilter customFilter : customFilters) {
            ItemOutlinedButton customFilterItem = new ItemOutlinedButton(this, customFilter.getName(), null, R.color.dark_green, 0, null);
            // The button id is the filter's own id. Checking it stores that id in CURRENT_FILTER,
            // and getCurrentFilters sends it as idCustomFilter.
            customFilterItem.getBtnView().setTag(customFilter.getId());
            customFilterItem.getBtnView().setId(customFilter.getId());
            customFilterItem.getBtnView().setEllipsize(TextUtils.TruncateAt.END);
            customFilterItem.getBtnView().setOnLongClickListener(v -> {
                onCustomFilterLongClick(customFilter);
                return true;
            });
            toggleCustomFiltersButton.addView(customFilterItem.getBtnView());
        }

        // If the stored filter's button no longer exists, for example after that filter was
        // deleted, the selection falls back to "view all" so check() targets a real button.
        if (toggleCustomFiltersButton.findViewById(CURRENT_FILTER) == null)
            CURRENT_FILTER = R.id.orders_filter_view_all;

        // Checked before the listener below is attached, so rebuilding the group does not trigger
        // a dialog or a reload.
        toggleCustomFiltersButton.check(CURRENT_FILTER);

        // Choosing "more" opens FilterOrderDialog on the shared currentFields; its callback
        // rebuilds the buttons and reloads. Any other button reloads at once with the new
        // CURRENT_FILTER.
        MyMaterialButtonToggleGroup.OnButtonCheckedListener onTimeOfDayCheckedListener = (group, checkedId, isChecked) -> {
            Debug.d(TAG, "addOnButtonCheckedListener() is called / checkedId = " + checkedId + " / isChecked = " + isChecked);
            if (isChecked) {
                CURRENT_FILTER = checkedId;
                if (checkedId == R.id.orders_filter_more) {
                    FilterOrderDialog.Companion.newInstance(this, currentFields, null, v -> {
                        initializeFilters();
                        showCustom();
                    }).show(getSupportFragmentManager(), "FilterOrderDialog");
                } else {
                    showCustom();
                }
            }
        };

        toggleCustomFiltersButton.addOnButtonCheckedListener(onTimeOfDayCheckedListener);
    }

    /**
     * Long-press menu for a saved filter, offering edit and delete.
     */
    private void onCustomFilterLongClick(CustomFilter customFilter) {
        ArrayList<MyListDialog.MyListOption> items = new ArrayList<>();
        items.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_EDIT, getString(R.string.edit), "", MyIcons.Companion.getEdit()));
        items.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_DELETE, getString(R.string.delete), "", MyIcons.Companion.getTrash()));

        MyListDialog myListDialog = new MyListDialog(this, items) {
            @Override
            public void onListItemClick(int which) {

            }

            // Only this overload acts here. Edit reopens FilterOrderDialog with no shared fields
            // and the saved filter, then rebuilds and reloads. Delete asks for confirmation first.
            @Override
            public void onListItemClick(ListDialogItem which) {
                if (which.equals(ListDialogItem.MENU_ACTION_EDIT)) {
                    FilterOrderDialog.Companion.newInstance(OrdersActivity.this, null, customFilter, v -> {
                        OrdersActivity.this.initializeFilters();
                        OrdersActivity.this.showCustom();
                    }).show(OrdersActivity.this.getSupportFragmentManager(), "FilterOrderDialogForFilter");
                } else if (which.equals(ListDialogItem.MENU_ACTION_DELETE)) {
                    OrdersActivity.this.deleteCustomFilter(customFilter);
                }
            }
        };
        myListDialog.setTitle(customFilter.getName());
        myListDialog.show();
    }

    /**
     * Created lazily in selectDate and then reused.
     */
    private TimeRangeDialog timeRangeDialog;


    /**
     * Resets the scan flag, the check-all icon and the adapter's selections; the adapter is null
     * until the first load completes. refreshActionMode then ends the action mode, because the
     * count is now zero.
     */
    public void clear() {
        this.isActivityResult = false;

        imageViewCheckAll.setImageResource(R.drawable.uncheck_icon_material);

        if (orderRecyclerAdapter != null)
            orderRecyclerAdapter.clearSelections();

        refreshActionMode();
    }

    @Override
    public void onRefresh() {
        Debug.d(TAG, "onRefresh");
        showCustom();
    }

    /**
     * The confirmed range replaces both times and triggers a reload.
     */
    private void selectDate() {
        if (timeRangeDialog == null)
            timeRangeDialog = new TimeRangeDialog(this) {
                @Override
                public void onValid(Date from, Date to) {
                    OrdersActivity.this.currentFromTime = from.getTime();
                    OrdersActivity.this.currentToTime = to.getTime();
                    OrdersActivity.this.showCustom();
                }
            };

        timeRangeDialog.show();
    }


    /**
     * Builds a new request filter on every call and, as a side effect, updates the date button's
     * label. Example: a range within one day shows a single short date, while two different days
     * show "from - to". The API dates use yyyy-MM-dd.
     */
    private OrderRequestFilter getCurrentFilters() {
        OrderRequestFilter currentFiltersLocal = new OrderRequestFilter();

        // date
        String fromDateFormatted = Tools.millisToString(currentFromTime, Tools.STRING_SHORT_DATE_PATTERN);
        String toDateFormatted = Tools.millisToString(currentToTime, Tools.STRING_SHORT_DATE_PATTERN);
        String dateFormatted = fromDateFormatted;
        if (!fromDateFormatted.equals(toDateFormatted))
            dateFormatted += " - " + toDateFormatted;
        String fromDateAPIFormatted = Tools.millisToString(currentFromTime, "yyyy-MM-dd");
        String toDateAPIFormatted = Tools.millisToString(currentToTime, "yyyy-MM-dd");
        dateFilter.setText(dateFormatted);

        // mode
        if (CURRENT_MODE == R.id.orders_mode_last)
            currentFiltersLocal.setGetLast(true);
        else {
            currentFiltersLocal.setFromDate(fromDateAPIFormatted);
            currentFiltersLocal.setToDate(toDateAPIFormatted);
        }
        // "View all" adds nothing beyond the mode, "more" copies the ad-hoc criteria, and any
        // other value is a saved filter's id.
        if (CURRENT_FILTER == R.id.orders_filter_view_all) {
            Debug.d(TAG, "CURRENT_FILTER == R.id.orders_filter_view_all");

        } else if (CURRENT_FILTER == R.id.orders_filter_more) {
            Debug.d(TAG, "CURRENT_FILTER == R.id.orders_filter_more");
            currentFiltersLocal.setFromHour(currentFields.getFromHour());
            currentFiltersLocal.setToHour(currentFields.getToHour());

            currentFiltersLocal.setSaleMethods(currentFields.getSaleMethods());

            currentFiltersLocal.setOrderLevels(currentFields.getOrderLevels());


        } else {
            Debug.d(TAG, "CURRENT_FILTER == setIdCustomFilter");
            currentFiltersLocal.setIdCustomFilter(CURRENT_FILTER);
        }
        return currentFiltersLocal;
    }

    /**
     * When a reference arrived with the intent, the first reload searches for it instead of
     * listing orders. Clearing the field afterwards makes every later reload a normal list
     * request.
     */
    private void showCustom() {
        Debug.d(TAG, "showCustom() is called");
        clear();
        OrderRequestFilter currentFiltersTemporary = getCurrentFilters();

        if (this.referenceFromHomepage == null) {
            // The spinner is stopped by onSuccessGetOrders or by onError.
            mSwipeRefreshLayout.setRefreshing(true);
            new GetOrdersTask(this, currentFiltersTemporary, null, false, false) {
                @Override
                public void onSuccess(ArrayList<Order> orders, String title) {
                    boolean expandAll = false;
                    // Rows are expanded for "last" mode or a range covering more than one day. The
                    // short-circuit matters because in "last" mode getFromDate was never set.
                    if (CURRENT_MODE == R.id.orders_mode_last || !currentFiltersTemporary.getFromDate().equals(currentFiltersTemporary.getToDate()))
                        expandAll = true;

                    OrdersActivity.this.onSuccessGetOrders(orders, title, expandAll);
                }

                @Override
                public void onError() {
                    OrdersActivity.this.mSwipeRefreshLayout.setRefreshing(false);
                }
            }.execute();
        } else {
            _handleBarCode(this.referenceFromHomepage);
            this.referenceFromHomepage = null;
        }

    }

    private String referenceFromHomepage = null;

    /**
     * Blocking GET of /points_of_sale, passed as the callable to Observable.fromCallable in
     * choosePointOfSale. The response's "list" array is parsed there.
     */
    private JSONObject getPointsOfSale() {
        MyHttpConnection myHttpConnection = new MyHttpConnection(this);
        return myHttpConnection.apiFulleAppsNOSECURE(
                MyApplication.getInstance().getLogin(),
                "GET",
                "/points_of_sale",
                new JSONObject()
        );
    }

    /**
     * Picks the point of sale for a new order. If the device record has no messaging_topics, or
     * the lookup throws, the topics stay empty and the current point of sale is used without
     * asking.
     */
    private void choosePointOfSale(SaleMethod saleMethod) {
        JSONObject currentDevice = MyApplication.getInstance().getDatabase().pointOfSaleHelper.getDevice();
        JSONArray deviceTopics = new JSONArray();
        try {
            deviceTopics = currentDevice.getJSONArray("messaging_topics");
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        if (deviceTopics.length() > 0) {
            Debug.d(TAG, "deviceTopics.length() > 0");
            // Effectively final copy so the lambda below can capture it.
            JSONArray finalDeviceTopics = deviceTopics;
            Observable.Companion.fromCallable(
                    this::getPointsOfSale,
                    result -> {
                        Debug.d(TAG, "result " + result);
                        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
                        ArrayList<PointOfSale> pointsOfSale = new ArrayList<>();

                        try {
                            // The current point of sale is always kept, and any other one only
                            // when its id appears among the device topics. Each option's index is
                            // its position in pointsOfSale, so the click index maps straight back.
                            // Example: current id 5, topics [5, 7] and a list of 5, 7, 9 keep 5
                            // and 7, which gives two options and a dialog.
                            for (int i = 0; i < result.getJSONArray("list").length(); i++) {
                                PointOfSale pointOfSale = PointOfSale.get(result.getJSONArray("list").getJSONObject(i), true);

                                if (MyApplication.getPointOfSaleInfos().getId() != pointOfSale.getId()) {
                                    for (int j = 0; j < finalDeviceTopics.length(); j++)
                                        if (finalDeviceTopics.getInt(j) == pointOfSale.getId()) {
                                            pointsOfSale.add(pointOfSale);
                                            options.add(new MyListDialog.MyListOption(pointsOfSale.size() - 1, pointOfSale.getName(), "", null));
                                            break;
                                        }
                                } else {
                                    pointsOfSale.add(pointOfSale);
                                    options.add(new MyListDialog.MyListOption(pointsOfSale.size() - 1, pointOfSale.getName(), "", null));
                                }
                            }

                        } catch (JSONException e) {
                            Debug.e(TAG, "JSONException " + e.getMessage());
                        }


                        // More than one candidate asks the user, exactly one starts the order
                        // directly, and none shows a sync error toast.
                        if (options.size() > 1) {
                            MyListDialog deliveryDialog = new MyListDialog(this, options) {
                                @Override
                                public void onListItemClick(int which) {
                                    OrdersActivity.this.intentOrderActivity(saleMethod.getId(), pointsOfSale.get(which).getId());

                                }

                                @Override
                                public void onListItemClick(ListDialogItem which) {
                                }
                            };
                            deliveryDialog.setTitle(R.string.point_of_sale);
                            deliveryDialog.show();
                        } else if (!pointsOfSale.isEmpty()) {
                            intentOrderActivity(saleMethod.getId(), pointsOfSale.get(0).getId());
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_synchronize), Toast.LENGTH_LONG).show();
                        }
                        return null;
                    },
                    error -> {
                        Debug.e(TAG, "Throwable " + error.getMessage());
                        Toast.makeText(getApplicationContext(), getString(R.string.error_synchronize), Toast.LENGTH_LONG).show();
                        return null;
                    });
            // Returns so the direct start below does not also run while the request is pending.
            return;
        }

        intentOrderActivity(saleMethod.getId(), MyApplication.getPointOfSaleInfos().getId());
    }


    /**
     * Both ids go to TakeOrderActivity as long extras under SALE_METHOD and POINT_OF_SALE.
     */
    private void intentOrderActivity(long sale_method_id, long point_of_sale_id) {
        Intent i = new Intent(mContext, TakeOrderActivity.class);
        i.putExtra("SALE_METHOD", sale_method_id);
        i.putExtra("POINT_OF_SALE", point_of_sale_id);
        startActivity(i);
    }

    /**
     * Intent vers TakeOrderActivity
     */
    private void chooseSaleMethod() {


        // saleMethods is reloaded from the database in onStart. With exactly one method the choice
        // is skipped. Otherwise each option's index is its position in saleMethods, with an icon
        // looked up by name and the method's colour.
        if (saleMethods.size() == 1) {
            choosePointOfSale(saleMethods.get(0));
        } else {
            ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();

            for (int i = 0; i < saleMethods.size(); i++)
                options.add(new MyListDialog.MyListOption(i, saleMethods.get(i).getName(), "", new ImageHolder(SaleMethodIcon.INSTANCE.getIconForName(saleMethods.get(i).getName())), saleMethods.get(i).getColor()));

            MyListDialog deliveryDialog = new MyListDialog(this, options) {
                @Override
                public void onListItemClick(int which) {
                    OrdersActivity.this.choosePointOfSale(OrdersActivity.this.saleMethods.get(which));
                }

                @Override
                public void onListItemClick(ListDialogItem which) {
                }
            };
            deliveryDialog.setTitle(R.string.new_order);
            deliveryDialog.setSubTitle(R.string.sale_method);
            deliveryDialog.show();
        }
    }

    @Override
    public void onBackPressed() {

        // While orders are selected, back leaves selection mode instead of the screen; clear()
        // brings the count to zero, and that ends the action mode.
        if (actionMode != null) {
            modeMultiple = false;
            clear();
        } else
            super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like back, so it also exits selection mode first.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_scan) {
            // The flag makes onStart skip its reload when the scanner returns, so the scan
            // result's search is not replaced by a full list.
            this.isActivityResult = true;
            Tools.takePhoto(this);
            return true;
        } else if (id == R.id.action_search) {
            new PromptDialog(mContext, R.string.search, null, InputType.TYPE_CLASS_TEXT, 0) {

                @Override
                public boolean onOkClicked(String input, boolean checked) {
                    // Input is trimmed; the search is neither marked as a barcode nor forced to
                    // the API.
                    OrdersActivity.this.search(input.trim(), false, false);

                    return true;
                }
            }.show();

            return true;
        } else if (id == R.id.action_settings) {
            Intent i = new Intent(mContext, OrderConfigurationActivity.class);
            startActivity(i);

            return true;
        } else if (id == R.id.action_print) {
            // Uses the same filters as the list; building them also refreshes the date button
            // text.
            new OrderPrintDetailDialog(this, getCurrentFilters()).show();


            return true;
        } else if (id == R.id.action_agenda) {
            launchKlixiAgenda();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the API for a single sign-on agenda link and opens it in WebViewActivity with
     * force_webview set. A missing object.agendaurl is only logged, and request errors are
     * ignored.
     */
    private void launchKlixiAgenda() {
        ApiFulleAppsAsyncTask apiFulleAppsAsyncTask = new ApiFulleAppsAsyncTask(getApplicationContext()) {

            @Override
            public void onSuccess(JSONObject result) {

                try {
                    Intent i = new Intent(OrdersActivity.this, WebViewActivity.class);

                    String agendaUrl = result.getJSONObject("object").getString("agendaurl");
                    Debug.d("ApiFulleAppsAsyncTask", "agendaUrl = " + agendaUrl);

                    i.putExtra("URL", agendaUrl);
                    i.putExtra("force_webview", true);
                    OrdersActivity.this.startActivity(i);
                } catch (JSONException e) {
                    Debug.e("ApiFulleAppsAsyncTask", "JSONException " + e.getMessage());
                }
            }

            @Override
            public void onError() {

            }
        };
        apiFulleAppsAsyncTask.executeRoutine(new ApiFulleApps(getApplicationContext()).getAgendaKlixiSSO(), getProgressDialog());
    }

    @Override
    public void onStart() {
        super.onStart();

        Debug.d(TAG, "onStart is called");
        // The print-ticket snackbar is offered on every start, including the return from the
        // scanner.
        SnackBarWrapper.showPrintTicket(
                findViewById(R.id.coordinator),
                this,
                SnackBarWrapper.SNACKBAR_LONG_DURATION);

        // Set only while a scan is in progress; search and clear reset it.
        if (this.isActivityResult) return;

        // Sale methods are read on every start, so changes made in the settings screen apply on
        // return.
        saleMethods = MyApplication.getInstance().getDatabase().saleMethodHelper.getEnabledInOrder();
        modeMultiple = false;

        // Drops any selection left from before the activity was stopped, since the list is about
        // to be rebuilt.
        if (orderRecyclerAdapter != null && actionMode != null)
            clear();

        if (currentFromTime == 0)
            currentFromTime = Calendar.getInstance().getTime().getTime();
        if (currentToTime == 0)
            currentToTime = Calendar.getInstance().getTime().getTime();

        showCustom();
    }

    /**
     * Starts the action mode on the first selection. When the tapped row ends up selected outside
     * multi-select, its order is shown: in a two-pane layout the JSON is passed to the fragment as
     * a javascript:displayJson(...) call, otherwise OverViewOrderDialog opens by order id. The
     * action mode title is refreshed last.
     */
    public void onClick(int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }

        if (orderRecyclerAdapter.toggleSelection(position) && !modeMultiple) {
            String finalJSON = "javascript:displayJson(" + ((ListOrderRecyclerAdapter.LineItem) orderRecyclerAdapter.getItems().get(position)).order.toString() + ")";
            Debug.d(TAG, "javascript " + finalJSON);

            if (findViewById(R.id.order_overview_fragment) != null) {
                OrderOverviewFragment overviewFragment = (OrderOverviewFragment) getSupportFragmentManager().findFragmentById(R.id.order_overview_fragment);
                overviewFragment.load(finalJSON);
            } else {
                try {
                    OverViewOrderDialog.newInstance(OrdersActivity.this, ((ListOrderRecyclerAdapter.LineItem) orderRecyclerAdapter.getItems().get(position)).order.getId()).show(getSupportFragmentManager(), "OverViewOrderDialog");
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }

            }
        }

        refreshActionMode();
    }


    // For multiple orders
    @Override
    public void onRowLongClicked(int position) {

        Debug.e(TAG, "onRowLongClicked " + position);
        modeMultiple = true;

        onClick(position);
    }

    // For single order
    @Override
    public void onRowClicked(int position) {
        Debug.e(TAG, "onRowClicked " + position);

        if (!modeMultiple)
            clear();
        onClick(position);
    }


    /**
     * Does nothing without an action mode. Zero selected ends the mode. More than one shows a
     * count, for example 3 gives "3 " plus the orders string. Exactly one shows the order title
     * with "#" and its reference. invalidate() runs onPrepareActionMode again so the menu matches
     * the new selection.
     */
    public void refreshActionMode() {
        if (actionMode == null) return;
        int selectedItemCount = orderRecyclerAdapter.getSelectedItemCount();
        if (selectedItemCount == 0) {
            actionMode.finish();
            actionMode = null;
        } else {
            if (selectedItemCount > 1) {
                actionMode.setTitle(selectedItemCount + " " + mContext.getString(R.string.orders));
            } else {
                try {
                    Order order = ((ListOrderRecyclerAdapter.LineItem) orderRecyclerAdapter.getItems().get(orderRecyclerAdapter.getSelectedPosition())).order;
                    actionMode.setTitle(mContext.getString(R.string.order));
                    actionMode.setSubtitle("#" + order.getString("reference"));
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }

            }
            actionMode.invalidate();
        }

    }

    @Override
    public void onLevelChange() {
        showCustom();
    }

    @Override
    public void onRefund() {
        ordersRecyclerView.getRecycledViewPool().clear();
        orderRecyclerAdapter.notifyDataSetChanged();
    }


    /**
     * Builds and drives the contextual menu for the selected orders, switching the top bar between
     * the filter and check-all layouts.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);


            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {


            // Capture stays hidden unless a single cancelled order has an uncaptured charge.
            menu.findItem(R.id.action_capture_order).setVisible(false);

            if (modeMultiple) {
                linearLayoutTopFilter.setVisibility(View.GONE);
                linearLayoutTopCheck.setVisibility(View.VISIBLE);
            } else {
                linearLayoutTopFilter.setVisibility(View.VISIBLE);
                linearLayoutTopCheck.setVisibility(View.GONE);
            }
            // The check-all listener is replaced on every prepare, so it always matches the
            // current selection count.
            imageViewCheckAll.setOnClickListener(null);

            // When every order is selected, the icon shows checked and a tap clears all. Otherwise
            // a tap selects all and refreshes the title and menu.
            if (orderRecyclerAdapter.getSelectedItemCount() == orderRecyclerAdapter.getOrders().size()) {
                imageViewCheckAll.setImageResource(R.drawable.check_icon_material);
                imageViewCheckAll.setOnClickListener(v1 -> {
                    clear();
                });
            } else {
                imageViewCheckAll.setImageResource(R.drawable.uncheck_icon_material);
                imageViewCheckAll.setOnClickListener(v1 -> {
                    imageViewCheckAll.setImageResource(R.drawable.check_icon_material);
                    orderRecyclerAdapter.selectAll();
                    refreshActionMode();
                });
            }

            // With several orders selected only the bulk actions remain. Cash gets its final
            // visibility at the end of this branch.
            if (orderRecyclerAdapter.getSelectedItemCount() > 1) {
                menu.findItem(R.id.action_mail).setVisible(false);
                menu.findItem(R.id.action_cash).setVisible(true);
                menu.findItem(R.id.action_cash).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(false);
                menu.findItem(R.id.action_force_scan).setVisible(false);
                menu.findItem(R.id.action_flag).setVisible(false);
                menu.findItem(R.id.action_history).setVisible(false);
                menu.findItem(R.id.action_map).setVisible(false);
                menu.findItem(R.id.action_copy).setVisible(false);

                // on ne peut encaisser des commandes multiples que si toutes ces commandes ne sont pas encaissées

                menu.findItem(R.id.action_cash).setVisible(!orderRecyclerAdapter.hasClosedOrdersSelected());
            } else {
                menu.findItem(R.id.action_mail).setVisible(true);
                menu.findItem(R.id.action_edit).setVisible(true);
                menu.findItem(R.id.action_map).setVisible(true);
                menu.findItem(R.id.action_force_scan).setVisible(true);
                menu.findItem(R.id.action_flag).setVisible(true);
                menu.findItem(R.id.action_history).setVisible(true);
                menu.findItem(R.id.action_copy).setVisible(true);

                // Menu items depend on the single selected order. Map needs a destination_address.
                // A captured charge hides copy and force scan. Closed or cancelled orders lose
                // edit, flag and cash. Any exception is logged and leaves the visibility set so
                // far.
                try {
                    Order order = ((ListOrderRecyclerAdapter.LineItem) orderRecyclerAdapter.getItems().get(orderRecyclerAdapter.getSelectedPosition())).order;
                    menu.findItem(R.id.action_map).setVisible(!order.isNull("destination_address"));
                    if (!order.isNull("stripe_charge") && order.getJSONObject("stripe_charge").getBoolean("captured")) {
                        menu.findItem(R.id.action_copy).setVisible(false);

                        menu.findItem(R.id.action_force_scan).setVisible(false);
                    }
                    if (order.isClosed()) {
                        menu.findItem(R.id.action_edit).setVisible(false);
                        menu.findItem(R.id.action_flag).setVisible(false);
                        menu.findItem(R.id.action_cash).setVisible(false);
                    } else if (order.isCancelled()) {

                        menu.findItem(R.id.action_edit).setVisible(false);
                        menu.findItem(R.id.action_flag).setVisible(false);
                        menu.findItem(R.id.action_cash).setVisible(false);

                        if (order.isCancelled() && order.has("stripe_charge") && !order.getJSONObject("stripe_charge").getBoolean("captured")) {
                            menu.findItem(R.id.action_capture_order).setVisible(true);
                        }


                    }
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }

            }
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selected order is resolved before the action is chosen; if it cannot be found,
            // the click is consumed and nothing happens.
            Order order;

            try {
                order = ((ListOrderRecyclerAdapter.LineItem) orderRecyclerAdapter.getItems().get(orderRecyclerAdapter.getSelectedPosition())).order;
            } catch (Exception e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
                return true;
            }


            int id = item.getItemId();

            // Print and cash act on the adapter's whole selection, and cash also closes the action
            // mode. The other actions use the single resolved order.
            if (id == R.id.action_print) {
                orderRecyclerAdapter.print();
                return true;

            } else if (id == R.id.action_cash) {
                orderRecyclerAdapter.cash();
                mode.finish();
                return true;
            } else if (id == R.id.action_edit) {

                // Editing is gated by PermissionManager before the adapter edits the order.
                PermissionManager.execute(OrdersActivity.this, 32, () -> {
                    orderRecyclerAdapter.editOrder(order);
                });
                return true;
            } else if (id == R.id.action_flag) {
                try {
                    orderRecyclerAdapter.updateLevel(OrdersActivity.this, order);
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }
                return true;
            } else if (id == R.id.action_history) {

                try {
                    new HistoryOrderDialog(mContext, order.getId()).show();
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }


                return true;
            } else if (id == R.id.action_capture_order) {

                // Capture runs only when isPayedOnline(false) is true for the order.
                if (order.isPayedOnline(false)) {
                    orderRecyclerAdapter.captureOrder(order);
                }


                return true;
            } else if (id == R.id.action_map) {
                orderRecyclerAdapter.itinerary(order);
                return true;
            } else if (id == R.id.action_copy) {
                orderRecyclerAdapter.copyOrder(order);
                return true;
            } else if (id == R.id.action_mail) {
                new OrderMailManager(OrdersActivity.this, order).sendMail();
                return true;
            } else if (id == R.id.action_force_scan) {

                try {
                    // Searches the order's reference again as a barcode with the API request
                    // forced.
                    OrdersActivity.this.search(order.getString("reference"), true, true);
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clear();

            linearLayoutTopFilter.setVisibility(View.VISIBLE);
            linearLayoutTopCheck.setVisibility(View.GONE);

            modeMultiple = false;
            actionMode = null;

        }
    }

    private ActionModeCallback actionModeCallback;
    private ActionMode actionMode;


    /**
     * Combines the current filters with a reference and always shows the results expanded.
     * Resetting the scan flag lets the next onStart reload normally.
     */
    public void search(String reference, boolean fromBarcode, boolean forceAPIRequest) {
        Debug.d(TAG, "search() is called");
        Debug.d(TAG, "reference = " + reference);
        this.isActivityResult = false;
        OrderRequestFilter currentFieldsTemporary = getCurrentFilters();
        mSwipeRefreshLayout.setRefreshing(true);
        new GetOrdersTask(this, currentFieldsTemporary, reference, fromBarcode, forceAPIRequest) {
            @Override
            public void onSuccess(ArrayList<Order> orders, String title) {
                OrdersActivity.this.onSuccessGetOrders(orders, title, true);
            }

            @Override
            public void onError() {
                OrdersActivity.this.mSwipeRefreshLayout.setRefreshing(false);
            }
        }.execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createResponsiveOptionsMenu(menu, R.menu.activity_orders);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checked for null because the agenda item may be absent from the inflated menu. It is
        // shown only for accounts with the Klixi Beauty option.
        if (menu.findItem(R.id.action_agenda) != null)
            menu.findItem(R.id.action_agenda).setVisible(MerchantAccount.Companion.getInstance().hasKlixiBeautyOption());
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void _handleBarCode(String reference) {
        search(reference, true, false);

    }

    /**
     * Each load builds a new adapter, so earlier selections are discarded. The subtitle shows the
     * count, for example "5 " plus the orders string. A single order shows its reference instead,
     * and in a two-pane layout it is selected so its overview loads. With none, the title text
     * from the task is shown.
     */
    public void onSuccessGetOrders(ArrayList<Order> orderList, String title, boolean expandAll) {
        mSwipeRefreshLayout.setRefreshing(false);
        // Mettre à jour la liste
        try {
            orderRecyclerAdapter = new ListOrderRecyclerAdapter(this, this, orderList, expandAll);
            ordersRecyclerView.setAdapter(orderRecyclerAdapter);
            int numberOrdersShow = 0;
            try {
                numberOrdersShow = orderRecyclerAdapter.getOrders().size();
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }

            getSupportActionBar().setTitle(getTitle());
            if (numberOrdersShow > 1) {
                getSupportActionBar().setSubtitle(numberOrdersShow + " " + mContext.getString(R.string.orders));
            } else if (numberOrdersShow == 1) {
                try {
                    Order order = ((ListOrderRecyclerAdapter.LineItem) orderRecyclerAdapter.getItems().get(0)).order;
                    getSupportActionBar().setTitle(mContext.getString(R.string.order));
                    getSupportActionBar().setSubtitle("#" + order.getString("reference"));
                    if (findViewById(R.id.order_overview_fragment) != null) {
                        onClick(0);
                    }
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }
            } else {
                getSupportActionBar().setSubtitle(title);
            }

            try {
                // Scrolls to the position the adapter reports for the next hour, with no offset.
                int positionToScroll = orderRecyclerAdapter.getNextHour();
                linearLayoutManager.scrollToPositionWithOffset(positionToScroll, 0);
                findViewById(R.id.order_overview_fragment);

            } catch (ParseException e) {
                Debug.e(TAG, "ParseException");
            }

        } catch (JSONException e) {
            Debug.e(TAG, "JSONException");
            AlertView.showError(R.string.error_retry, mContext);
        }
    }


    /**
     * After confirmation the filter is deleted through the API. Only a positive code removes the
     * local row, using the id returned in args. The rebuild then falls back to "view all" because
     * that button is gone, and the list is reloaded. API errors are ignored.
     */
    private void deleteCustomFilter(CustomFilter customFilter) {
        new ConfirmDialog(R.string.valid, R.string.back, customFilter.getName(), getString(R.string.confirm_delete), this) {
            @Override
            public void onValid() {
                ApiFulleAppsAsyncTask apiFulleAppsAsyncTask = new ApiFulleAppsAsyncTask(OrdersActivity.this) {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            if (result.getInt("code") > 0) {
                                MyApplication.getInstance().getDatabase().customFilterHelper.delete(result.getJSONObject("args").getLong("id"));

                                OrdersActivity.this.initializeFilters();
                                OrdersActivity.this.showCustom();
                            }
                        } catch (Exception e) {
                            Debug.e("ApiFulleAppsAsyncTask", "Exception " + e.getMessage());
                        }
                    }

                    @Override
                    public void onError() {

                    }
                };
                apiFulleAppsAsyncTask.executeRoutine(new ApiFulleApps(OrdersActivity.this).deleteCustomFilter(customFilter), new ProgressDialog(OrdersActivity.this, OrdersActivity.this.getString(R.string.is_handling)));
            }

            @Override
            public void onCancel() {

            }
        }.show();

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Debug.d(TAG, "onActivityResult is called / requestCode = " + requestCode);
        switch (requestCode) {
            case 49374:
                // Only a result with non-null contents is searched; otherwise nothing else happens
                // here.
                IntentResult scanResult = BarCodeScannerIntent.parseActivityResult(requestCode, resultCode, data);
                if (scanResult != null && scanResult.getContents() != null)
                    _handleBarCode(scanResult.getContents());


        }
    }
}
