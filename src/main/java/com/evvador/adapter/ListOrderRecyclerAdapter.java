/*
 * Shows a list of orders in a RecyclerView, optionally split into date sections, and carries out
 * the actions a user can take on them. The constructor flattens the order list into LineItem rows,
 * adding a header row whenever the execution date changes. Binding, selection and every action
 * method share two structures: mItems, indexed by adapter position, and selectedItems, keyed by
 * that same position. Actions such as level change, refund or capture, edit, copy, cash and print
 * open dialogs or activities and report back through ClickAdapterListener. CashOrderTask turns
 * selected orders into closed notes, pays what is left, stores and prints them, then syncs
 * tickets.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.MovementActivity;
import com.evvador.activities.OrdersActivity;
import com.evvador.activities.TakeOrderActivity;
import com.evvador.asynctask.UpdateDataLevelTask;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.asynctask.multipos.InsertNoteTask;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.Order;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.Service;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.country.CountrySpecification;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.datas.webshop.OrderLevel;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.FastCashOrderDialog;
import com.evvador.dialogs.HistoryOrderDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.OrderChangeDateDialog;
import com.evvador.dialogs.OrderCounterSecureDialog;
import com.evvador.dialogs.OrderRefundDialog;
import com.evvador.dialogs.OrderScanDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._TicketSync;
import com.evvador.manager.AutomaticPrintingManager;
import com.evvador.manager.PermissionManager;
import com.evvador.manager.ServiceManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.A4Printing;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.DateFormatter;
import com.evvador.tools.FontManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.drawer_utility.MyIcons;
import com.google.android.material.button.IconTextView;
import com.google.android.material.button.MaterialButton;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.materialdrawer.iconics.IconicsImageHolder;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows come from mItems rather than straight from orders, so every position used here, in
 * selection and in the action methods, counts header rows too.
 */
public class ListOrderRecyclerAdapter extends RecyclerView.Adapter<ListOrderRecyclerAdapter.ViewHolder> {

    /**
     * Returned by getItemViewType for header rows; onCreateViewHolder compares against it to pick
     * the header layout.
     */
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_CONTENT = 0;

    /**
     * The list given to the constructor, kept as is; mItems is built from it once and is not
     * rebuilt when this list changes.
     */
    private final ArrayList<Order> orders;
    /**
     * Receives row clicks plus the refund and level-change notifications; the caller uses them to
     * refresh its data.
     */
    private final ClickAdapterListener listener;
    /**
     * Maps adapter positions to selected rows. Only true values are stored, because deselection
     * deletes the key. Its size therefore equals the selected row count.
     */
    private final SparseBooleanArray selectedItems;
    private final OrdersActivity activity;
    /**
     * Print choices for a single order, built once in the constructor. Each option id is one of
     * the CONTEXT_PRINT_ORDER constants that print(Order) switches on.
     */
    private final ArrayList<MyListDialog.MyListOption> items;

    public static String TAG = "ListOrderRecycler";

    /**
     * Flattened rows, headers and orders mixed. Every position handed to the listener, selection
     * and notify calls indexes this list.
     */
    private final ArrayList<LineItem> mItems;

    /**
     * Set by the constructor; when false no header rows are created, and every LineItem gets
     * section index -1 and first position 0.
     */
    private boolean withHeaders = true;

    public ArrayList<LineItem> getItems() {
        return mItems;
    }

    public ArrayList<Order> getOrders() {
        return orders;
    }

    public interface ClickAdapterListener {
        void onRowClicked(int position);

        void onRowLongClicked(int position);

        void onRefund();

        void onLevelChange();
    }

    /**
     * A header position inflates header_grid_order, any other position inflates
     * adapter_list_order. ViewHolder then recognises which one it got by probing for
     * android.R.id.text1.
     */
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.header_grid_order, parent, false));
        }
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_list_order, parent, false));
    }

    /**
     * One holder class serves both row kinds. For a header only textViewHeader is set and all
     * order fields stay null, so onBindViewHolder must take the header branch for those rows.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewHeader;
        ImageView imageViewIcon;
        LinearLayout layoutItemOrder, linearLayoutChecked, layoutColorOrderLevel;
        TextView textViewOrderReference;
        IconTextView buttonOrderHour, buttonOrderReceiverClient;
        TextView buttonOrderSaleMethod;

        TextView buttonOrderLevel;
        MaterialButton buttonOrderTotal;

        IconTextView textViewDetailResume, textViewAttributes, textViewNLocation, textViewNPeople, textViewScans, textViewShippingAdress;

        ViewHolder(View view) {
            super(view);
            textViewHeader = (TextView) view.findViewById(android.R.id.text1);
            // A non-null text1 means the header layout was inflated, so the order row lookups are
            // skipped.
            if (textViewHeader == null) {
                imageViewIcon = view.findViewById(R.id.ImageViewIcon);
                layoutItemOrder = view.findViewById(R.id.LayoutItemOrder);
                linearLayoutChecked = view.findViewById(R.id.LinearLayoutChecked);
                layoutColorOrderLevel = view.findViewById(R.id.layoutColorOrderLevel);


                // The people icon is optional in the layout; when present it gets the FontAwesome
                // typeface so its glyph renders.
                TextView peopleIcon = view.findViewById(R.id.adapter_note_people_icon);
                if (peopleIcon != null) {
                    peopleIcon.setTypeface(FontManager.getFontAwesome(activity));
                }


                textViewOrderReference = view.findViewById(R.id.textViewOrderReference);
                buttonOrderHour = view.findViewById(R.id.buttonOrderHour);
                buttonOrderReceiverClient = view.findViewById(R.id.buttonOrderReceiverClient);
                buttonOrderSaleMethod = view.findViewById(R.id.buttonOrderSaleMethod);
                buttonOrderLevel = view.findViewById(R.id.buttonOrderLevel);
                buttonOrderTotal = view.findViewById(R.id.buttonOrderTotal);
                textViewDetailResume = view.findViewById(R.id.TextViewDetailResume);
                textViewAttributes = view.findViewById(R.id.TextViewAttributes);
                textViewNLocation = view.findViewById(R.id.TextViewNLocation);
                textViewNPeople = view.findViewById(R.id.TextViewNPeople);
                textViewScans = view.findViewById(R.id.TextViewScans);
                textViewShippingAdress = view.findViewById(R.id.TextViewShippingAdress);
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Header rows are flagged in LineItem at construction, so the type follows directly from
        // mItems.
        if (mItems.get(position).isHeader) return VIEW_TYPE_HEADER;
        return VIEW_TYPE_CONTENT;
    }

    /**
     * Orders must arrive grouped by execution date, because a header is added each time the date
     * differs from the previous order's. Orders dated A, A, B give rows: header, A, A, header, B.
     */
    public ListOrderRecyclerAdapter(OrdersActivity context, ClickAdapterListener listener, ArrayList<Order> orders, boolean withHeaders) {
        activity = context;
        this.listener = listener;
        selectedItems = new SparseBooleanArray();
        mItems = new ArrayList<>();
        this.orders = orders;
        this.withHeaders = withHeaders;

        // indexMananger alternates 0 and 1 per section. positionItem counts headers added so far,
        // so i + positionItem is the header's adapter position. Example: third order (i=2) with
        // one earlier header gives sectionFirstPosition 3.
        int indexMananger = -1, sectionFirstPosition = 0, positionItem = 0;
        String lastDate = "";
        for (int i = 0; i < orders.size(); i++) {
            if (withHeaders) {
                String date = String.valueOf(orders.get(i).getDateExecution());
                // lastDate starts empty, so the first order always opens a section.
                // TextUtils.equals also copes with either value being null.
                if (!TextUtils.equals(lastDate, date)) {
                    indexMananger++;
                    indexMananger = indexMananger % 2;
                    sectionFirstPosition = i + positionItem;
                    positionItem++;
                    mItems.add(new LineItem(orders.get(i), true, indexMananger, sectionFirstPosition));
                    lastDate = date;
                }
            }


            // Every order gets exactly one content row, tagged with its current section index and
            // header position.
            mItems.add(new LineItem(orders.get(i), false, indexMananger, sectionFirstPosition));
        }


        // The print menu offers order and prepare tickets only when such device printers exist,
        // and a sticker option only with a Citizen label printer.
        items = new ArrayList<>();
        if (MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Order))
            items.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_PRINT_ORDER, activity.getString(R.string.order), null, MyIcons.Companion.getPrint()));
        if (MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Prepare))
            items.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_PRINT_ORDER_KITCHEN, activity.getString(R.string.prepare), null, MyIcons.Companion.getPrint()));
        if (MyApplication.getInstance().getPrintService().haveCitizenLabel())
            items.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_PRINT_ORDER_STICKER, activity.getString(R.string.sticker), null, MyIcons.Companion.getPrint()));

        // A4 printing is always offered, so items has at least one entry. print(Order) shows the
        // menu only when something else was added as well.
        items.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_PRINT_ORDER_A4, activity.getString(R.string.print_a4), null, MyIcons.Companion.getPrint()));
    }

    /**
     * Walks rows in list order and returns the position of the first order whose date plus hour is
     * later than now. Header rows are skipped. If none qualifies, or mItems is null, it returns 0.
     */
    public int getNextHour() throws JSONException, ParseException {
        Calendar now = Calendar.getInstance();
        int iNext = 0;
        if (mItems != null) {
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).isHeader) continue;
                Order order = mItems.get(i).order;

                // Orders lacking either field are passed over instead of throwing, so they can
                // never be the returned row.
                if (order.has("date_execution") && order.has("hour_execution")) {
                    Calendar orderDate = Calendar.getInstance(Locale.getDefault());
                    // Date and hour are joined with a space and parsed with the DATETIME pattern.
                    // A parse failure leaves the method as the declared ParseException.
                    orderDate.setTime(DateFormatter.parse(DateFormatter.DATETIME, order.getString("date_execution") + " " + order.getString("hour_execution")));
                    if (orderDate.after(now)) {
                        iNext = i;
                        Debug.d(TAG, "getNextHour = " + iNext);
                        return iNext;
                    }
                }
            }
        }
        Debug.d(TAG, "getNextHour not found");
        return iNext;
    }

    /**
     * Matches on order id rather than object identity, so a rebuilt Order for the same record is
     * still found. It returns -1 when absent.
     */
    private int getIndexOf(Order order) {
        Debug.d(TAG, "getIndexOf() is called");
        for (int i = 0; i < getItemCount(); i++) {
            try {
                if (!getItems().get(i).isHeader && getItems().get(i).order.getId() == order.getId()) {
                    Debug.d(TAG, "i = " + i);
                    return i;
                }
            } catch (Exception e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        }
        return -1;
    }

    public int getItemCount() {
        Debug.d(TAG, "getItemCount() is called / " + mItems.size());
        return mItems.size();
    }


    /**
     * Flips the selection of one order row and redraws it. It returns true only when the row
     * became selected; header positions are ignored and return false.
     */
    public boolean toggleSelection(int position) {
        boolean selected = false;
        if (!mItems.get(position).isHeader) {
            if (selectedItems.get(position, false)) {
                selectedItems.delete(position);
            } else {
                selectedItems.put(position, true);
                selected = true;
            }
            notifyItemChanged(position);
        }
        return selected;
    }

    /**
     * Returns the lowest selected order position, or -1 if nothing is selected. cashOneOrder
     * relies on this to find its single order.
     */
    public int getSelectedPosition() {
        for (int i = 0; i < getItemCount(); i++) {
            if (!mItems.get(i).isHeader && selectedItems.get(i, false)) return i;
        }
        return -1;
    }

    /**
     * Collects the selected orders in list order; the name notwithstanding, it returns Order
     * objects, not positions.
     */
    private ArrayList<Order> getSelectedPositions() {
        ArrayList<Order> selected = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            if (!mItems.get(i).isHeader && selectedItems.get(i, false)) selected.add(getItems().get(i).order);
        }
        Debug.d(TAG, "getSelectedPositions / size = " + selected.size());
        return selected;
    }

    /**
     * True if at least one selected order reports isClosed; false when nothing is selected.
     */
    public boolean hasClosedOrdersSelected() {
        for (Order order : getSelectedPositions()) {
            if (order.isClosed()) return true;
        }
        return false;
    }

    /**
     * Only order rows are marked, so header positions never enter selectedItems.
     */
    public void selectAll() {
        Debug.d(TAG, "selectAll() is called");
        for (int i = 0; i < getItemCount(); i++) {
            if (!mItems.get(i).isHeader) selectedItems.put(i, true);
        }
        // A full refresh is needed because every visible row may change its activated state.
        notifyDataSetChanged();
    }

    public void clearSelections() {
        Debug.d(TAG, "clearSelections() is called");
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Binds a header's date or an order's details. A JSONException anywhere in the order branch
     * stops the rest of that row's binding, and it is only logged.
     */
    public void onBindViewHolder(ViewHolder holder, final int position) {

        Order order;

        try {
            LineItem item = mItems.get(position);
            order = item.order;

            if (!item.isHeader) {
                // The activated state comes from selectedItems and then picks the grey background
                // and check mark versus white with the check hidden.
                holder.itemView.setActivated(selectedItems.get(position, false));
                if (holder.itemView.isActivated()) {
                    holder.layoutItemOrder.setBackgroundColor(activity.getResources().getColor(R.color.grey));
                    holder.linearLayoutChecked.setVisibility(View.VISIBLE);
                } else {
                    holder.layoutItemOrder.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    holder.linearLayoutChecked.setVisibility(View.GONE);
                }

                String hourExecution = "";
                // Orders without a time slot show their execution hour reparsed into the short
                // hour pattern; if parsing fails the hour stays empty. Orders with a time slot
                // show the slot's name.
                if (order.getTimeSlot() == null) {
                    try {
                        SimpleDateFormat f = new SimpleDateFormat(Tools.HOUR_PATTERN, Locale.getDefault());
                        java.util.Date d = f.parse(order.getHourExecution());
                        if (d != null)
                            hourExecution = Tools.millisToString(d.getTime(), Tools.HOUR_PATTERN_SHORT);
                    } catch (Exception e) {
                        Debug.e(TAG, "Exception " + e.getMessage());
                    }
                } else {
                    hourExecution = order.getTimeSlot().getName();
                }

                // The hour and receiver views may be missing from the layout, so they are
                // null-checked; the other order views are used directly.
                if (holder.buttonOrderHour != null) {
                    holder.buttonOrderHour.setTextSize(18);
                    holder.buttonOrderHour.setText(hourExecution);
                    holder.buttonOrderHour.setIconColor(R.color.white);
                    holder.buttonOrderHour.setTypeface(Typeface.BOLD);
                }

                if (holder.buttonOrderReceiverClient != null) {
                    if (order.getClientReceiver() == null) {
                        holder.buttonOrderReceiverClient.setVisibility(View.GONE);
                    } else {
                        holder.buttonOrderReceiverClient.setVisibility(View.VISIBLE);
                        holder.buttonOrderReceiverClient.setText(order.getClientReceiver().toString());
                    }
                }


                // Views are reused across rows, so each optional field is hidden first and shown
                // again only when this order has a value. Without this a recycled row could keep
                // the previous order's text.
                holder.textViewNLocation.setVisibility(View.GONE);
                // Table and people counts appear only when positive; zero or negative hides them.
                if (order.getnTable() > 0) {
                    holder.textViewNLocation.setVisibility(View.VISIBLE);
                    holder.textViewNLocation.setText(String.valueOf(order.getnTable()));
                    holder.textViewNLocation.setTextSize(18);
                    holder.textViewNLocation.setIconColor(R.color.adapter_table_section_background_color);
                }

                holder.textViewNPeople.setVisibility(View.GONE);
                if (order.getnPeople() > 0) {
                    holder.textViewNPeople.setVisibility(View.VISIBLE);
                    holder.textViewNPeople.setText(String.valueOf(order.getnPeople()));
                    holder.textViewNPeople.setTextSize(18);
                    holder.textViewNPeople.setIconColor(R.color.adapter_people_section_background_color);
                }

                holder.textViewAttributes.setVisibility(View.GONE);
                if (!order.getAttributes().isEmpty()) {
                    holder.textViewAttributes.setVisibility(View.VISIBLE);
                    holder.textViewAttributes.setText(order.getAttributesString().toUpperCase(Locale.ROOT));
                    holder.textViewAttributes.setTextSize(12);
                }

                holder.buttonOrderSaleMethod.setText(order.getSaleMethod().getName());
                holder.buttonOrderLevel.setText(order.getOrderLevel().getName());
                holder.buttonOrderLevel.setTextSize(12);
                // Tapping the level label opens that order's level history dialog. The dialog's
                // constructor can throw JSONException, which is only logged.
                holder.buttonOrderLevel.setOnClickListener(view -> {
                    try {
                        new HistoryOrderDialog(activity, order.getId()).show();
                    } catch (JSONException e) {
                        Debug.e(TAG, "JSONException " + e.getMessage());
                    }
                });
                // Tints the level strip with the level's color string. The color filter is set on
                // the background drawable's shared state, and the SRC_ATOP mode keeps the
                // drawable's shape.
                holder.layoutColorOrderLevel.getBackground().setColorFilter(Color.parseColor(order.getOrderLevel().getColor()), PorterDuff.Mode.SRC_ATOP);


                // Total is rounded with the app's decimal rules and followed by the merchant's
                // currency symbol.
                holder.buttonOrderTotal.setText(String.format("%s%s", Tools.roundDecimals(activity, order.getTotal()), MerchantAccount.Companion.getInstance().currency.getSymbol()));
                // Green when paid covers the total, dark orange when partly paid, light black when
                // nothing is paid. Example: total 20, paid 5 gives orange; paid 20 or more gives
                // green.
                if (order.getAlreadyPayed() >= order.getTotal()) {
                    holder.buttonOrderTotal.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.green_2)));
                } else {
                    if (order.getAlreadyPayed() > 0)
                        holder.buttonOrderTotal.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.dark_orange)));
                    else
                        holder.buttonOrderTotal.setBackgroundTintList(ColorStateList.valueOf(activity.getResources().getColor(R.color.light_black)));
                }


                holder.textViewDetailResume.setVisibility(View.GONE);
                // getString throws if detail_resume is absent, so a missing key aborts binding of
                // this row instead of just hiding the field.
                if(!order.getString("detail_resume").isEmpty()) {
                    holder.textViewDetailResume.setVisibility(View.VISIBLE);
                    holder.textViewDetailResume.setTypeface(Typeface.ITALIC);
                    holder.textViewDetailResume.setText(order.getString("detail_resume").toUpperCase(Locale.ROOT));
                }

                // The scans view is hidden when the list is empty. Otherwise it shows the summary
                // text and opens the scan dialog for this order on tap.
                if (order.getJSONArray("scans").length() == 0) {
                    holder.textViewScans.setVisibility(View.GONE);
                } else {
                    holder.textViewScans.setOnClickListener(v -> new OrderScanDialog(activity, order).show());
                    holder.textViewScans.setVisibility(View.VISIBLE);
                    holder.textViewScans.setText(order.getScansText());
                }



                String address = order.getDestinationAddress();
                holder.textViewShippingAdress.setVisibility(View.GONE);
                if (!address.isEmpty()) {
                    holder.textViewShippingAdress.setVisibility(View.VISIBLE);
                    holder.textViewShippingAdress.setText(address);
                }

                // The reference is shown with a leading #.
                final String textViewOrderReference = order.getString("reference");
                holder.textViewOrderReference.setText("#" + textViewOrderReference);


                // row click listener
                holder.layoutItemOrder.setOnClickListener(v -> listener.onRowClicked(position));

                // row long click listener
                holder.layoutItemOrder.setOnLongClickListener(view -> {
                    // Returning true consumes the long press, so a plain click does not also fire.
                    listener.onRowLongClicked(position);
                    return true;
                });
            } else {
                // Header rows use the order that opened the section; its execution date is
                // reformatted to the long date pattern and upper-cased. A parse failure leaves the
                // header text unchanged.
                try {
                    SimpleDateFormat f = new SimpleDateFormat(Tools.DATE_PATTERN, Locale.getDefault());
                    java.util.Date d = f.parse(order.getDateExecution());
                    holder.textViewHeader.setText(Tools.millisToString(d.getTime(), Tools.STRING_DATE_PATTERN).toUpperCase());
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }

            }
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        // The tag is cleared on every bind, for headers and orders alike.
        holder.itemView.setTag(null);
    }


    /**
     * Only allowed when the processing-fee preference is above 0; otherwise it shows an
     * impossible-operation toast.
     */
    public void refundOrder(final Order item) {
        if (LocalPreferenceManager.getInstance(activity).getLong(LocalPreferenceConstant.TAX_GROUPING_PROCESSING_FEES, 0L) > 0L) {

            new OrderRefundDialog(activity, item) {
                @Override
                public void onValid(Order order) {
                    dismiss();
                    // Mise à jour de l'adapter
                    final int index = getIndexOf(item);
                    if (index >= 0) {
                        // The new row is added at index first, pushing the old one to index + 1,
                        // and that old row is then removed. Positions, and the selection keyed on
                        // them, stay the same.
                        mItems.add(index, new LineItem(order, false, -1, 0));
                        mItems.remove(index + 1);

                        notifyItemInserted(index);
                        notifyItemRemoved(index + 1);

                        listener.onRefund();
                    }
                }
            }.show();
        } else {
            Toast.makeText(activity, R.string.impossible_operation, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow and preference gate as refundOrder, but through the capture dialog. It also
     * reports through onRefund when done.
     */
    public void captureOrder(final Order item) {
        if (LocalPreferenceManager.getInstance(activity).getLong(LocalPreferenceConstant.TAX_GROUPING_PROCESSING_FEES, 0L) > 0L) {

            new OrderCounterSecureDialog(activity, item) {
                @Override
                public void onValid(Order order) {
                    dismiss();
                    // Mise à jour de l'adapter
                    final int index = getIndexOf(item);
                    if (index >= 0) {
                        mItems.add(index, new LineItem(order, false, -1, 0));
                        mItems.remove(index + 1);

                        notifyItemInserted(index);
                        notifyItemRemoved(index + 1);

                        listener.onRefund();
                    }
                }
            }.show();
        } else {
            Toast.makeText(activity, R.string.impossible_operation, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires the Google Maps app; otherwise it shows an unavailable-feature error. An order with
     * an empty destination address does nothing.
     */
    public void itinerary(final Order item) {
        if (!Tools.isApplicationInstalled(activity, Tools.GOOGLE_MAPS_PACKAGE)) {
            AlertView.showError(R.string.unavailable_feature, activity);
        } else {
            try {
                // The order is rebuilt from its JSON text, and the address is read from that copy.
                Order order = new Order(item.toString());
                String destinationAddress = order.getDestinationAddress();
                if (!destinationAddress.isEmpty()) {
                    // A geo URI with 0,0 coordinates and an encoded q parameter asks Maps to
                    // search for the address text.
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(destinationAddress));
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage(Tools.GOOGLE_MAPS_PACKAGE);
                    activity.startActivity(mapIntent);
                }
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        }
    }

    /**
     * The sale method id is read before the dialog opens. The duplicate screen opens only if the
     * user confirms.
     */
    public void copyOrder(Order order) {
        final long saleMethodId = order.getSaleMethod().getId();
        AlertView.confirmAlert(R.string.duplicate, R.string.back, activity.getString(R.string.duplicate), activity.getString(R.string.duplicate_order), activity, () -> {
            Intent intent = new Intent(activity, TakeOrderActivity.class);
            intent.putExtra("SALE_METHOD", saleMethodId);
            intent.putExtra("ORDER", order.getLong("id"));
            // COPY_MODE tells TakeOrderActivity to start a new order from this one; editOrder
            // opens the same screen without this flag.
            intent.putExtra("COPY_MODE", true);
            activity.startActivity(intent);
            // The confirm callback has a Kotlin Unit return type, so the lambda returns null.
            return null;
        }, null);
    }

    /**
     * Sends the level change with the user's comment. The caller is refreshed only when the
     * request returns a result and code 1.
     */
    private void updateLevelTo(final Order order, final long level, String comment) {
        try {
            new UpdateDataLevelTask(activity, order.getId(), level, comment, 0) {

                @Override
                public void onPostRequest(JSONObject result, int code) {
                    // For cancellation, deleted orders are resynced whatever the request outcome.
                    if (level == NoteTicket.ORDER_CANCELLED) {
                        // On force la mise à jour des commandes supprimées
                        ServiceManager.getInstance().updateDeletedOrders();
                    }
                    if (result != null && code == 1) {
                        listener.onLevelChange();
                    }
                }

            }.execute();
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * Offers each known order level as a choice, then changes the order's level. Cancelled or
     * closed orders get no dialog.
     */
    public void updateLevel(Activity context, final Order item) throws JSONException {
        Debug.d(TAG, "updateLevel() is called");


        // On ne peut pas changer la commande si elle est annulée ou fermée
        if (item.isCancelled() || item.isClosed()) return;

        final ArrayList<OrderLevel> orderLevels = MyApplication.getInstance().getDatabase().orderLevelHelper.get(1);
        ArrayList<MyListDialog.MyListOption> items = new ArrayList<>();
        for (int i = 0; i < orderLevels.size(); i++) {

            // The option id is the list index i, so onListItemClick's position maps straight back
            // to orderLevels.get(position).
            MyListDialog.MyListOption item2 = new MyListDialog.MyListOption(i, orderLevels.get(i).getName(), null, new IconicsImageHolder(FontAwesome.Icon.faw_flag));
            // On désactive le niveau "fermée" et le niveau actuel de la commande
            if (orderLevels.get(i).getId() == NoteTicket.ORDER_CLOSED
                    || orderLevels.get(i).getId() == item.getOrderLevel().getId())
                item2.disabled = true;
            // The closed level and the order's current level stay in the list but are disabled.
            items.add(item2);
        }

        final MyListDialog dialog = new MyListDialog(context, items) {

            @Override
            public void onListItemClick(int position) {
                final long level = orderLevels.get(position).getId();
                if (level == NoteTicket.ORDER_CANCELLED) {
                    // Cancelling runs only through PermissionManager, while any other level goes
                    // straight on.
                    PermissionManager.execute(context, 31, () -> updateLevelState(item, level));
                } else {
                    updateLevelState(item, level);
                }
            }

            @Override
            public void onListItemClick(ListDialogItem l) {

            }
        };
        dialog.setTitle(R.string.order_state);
        dialog.show();
    }

    /**
     * Cancelling an order paid online never asks for a comment. It goes to refundOrder for
     * isPayedOnline(true), or to captureOrder for isPayedOnline(false), and those flows do not
     * call updateLevelTo.
     */
    private void updateLevelState(Order item, long levelToPass) {

        if (levelToPass == NoteTicket.ORDER_CANCELLED) {
            if (item.isPayedOnline(true)) {
                refundOrder(item);
                return;
            } else if (item.isPayedOnline(false)) {
                captureOrder(item);
                return;
            }
        }

        // Any other level change first asks for a comment, and the typed text is sent along with
        // the new level.
        new PromptDialog(activity, R.string.enter_comment, "", InputType.TYPE_CLASS_TEXT, 0) {
            @Override
            public boolean onOkClicked(String input, boolean checked) {
                // pour update le level
                updateLevelTo(item, levelToPass, input);
                // Returning true lets the prompt close after submission.
                return true;
            }
        }.show();
    }

    /**
     * Paid orders can only have their date changed, after which the activity list is refreshed.
     * Unpaid orders open in TakeOrderActivity for editing.
     */
    public void editOrder(final Order order) {
        try {
            if (order.isPaid()) {
                new OrderChangeDateDialog(activity, order) {
                    @Override
                    public void onValid() {
                        dismiss();
                        // Mise à jour de la liste
                        activity.onLevelChange();
                    }
                }.show();
            } else {
                // Si une note est liée à la commande, on ne peut pas la modifier
                if (MyApplication.getInstance().getDatabase().sharedNoteHelper.getIdFromOrder(order.getId()) > 0) {
                    Toast.makeText(activity, R.string.impossible_operation, Toast.LENGTH_SHORT).show();
                    return;
                }
                final long saleMethodId = order.getSaleMethod().getId();
                Intent intent = new Intent(activity, TakeOrderActivity.class);
                intent.putExtra("SALE_METHOD", saleMethodId);
                intent.putExtra("ORDER", order.getId());
                activity.startActivity(intent);
            }
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * Opens the payment screen for an unpaid order. An existing shared note is reused; otherwise
     * one is built from the order and inserted first.
     */
    private void cashOrder(Order order) {
        Debug.d(TAG, "cashOrder() is called");

        long orderId, noteId;
        try {
            // Without a readable id nothing can be looked up, so the method stops after logging.
            orderId = order.getId();
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return;
        }

        noteId = MyApplication.getInstance().getDatabase().sharedNoteHelper.getIdFromOrder(orderId);
        if (noteId > 0) {
            // La note est déjà en base
            openMovementActivity(orderId, noteId);
        } else {
            // A null result means the order could not be turned into a note; the user sees a retry
            // error and nothing is inserted.
            NoteTicket note = NoteTicket.createFromOrderJSON(activity, order);
            if (note != null) {
                InsertNoteTask task = new InsertNoteTask(activity.getProgressDialog(), false) {
                    @Override
                    public void onSuccess(NoteTicket note) {
                        // The payment screen opens only after the insert succeeds and supplies the
                        // new note id. onError just logs, so the user stays on this list.
                        openMovementActivity(orderId, note.getIdNote());
                    }

                    @Override
                    public void onError() {
                        Debug.d(TAG, "InsertNoteTask onError");
                    }
                };
                task.launch(activity, note);
            } else {
                // impossible de créer la note
                AlertView.showAlert(
                        activity.getString(R.string.error),
                        activity.getString(R.string.error_order_retry),
                        activity,
                        () -> null);
            }
        }
    }

    /**
     * MovementActivity receives both ids, so the payment is tied to the order and its note.
     */
    private void openMovementActivity(long orderId, long noteId) {
        Intent intent = new Intent(activity, MovementActivity.class);
        intent.putExtra("ORDER", orderId);
        intent.putExtra("NOTE", noteId);
        activity.startActivity(intent);
    }

    /**
     * Does nothing with no selection. Two or more orders are all paid with one payment mean picked
     * in the fast-cash dialog; exactly one goes through cashOneOrder.
     */
    public void cash() {
        ArrayList<Order> orders = getSelectedPositions();
        if (orders.size() == 0) return;
        if (orders.size() > 1) {
            new FastCashOrderDialog(activity, orders) {
                @Override
                public void onSelect(PaymentMean pm) {
                    // Constructing CashOrderTask starts the work itself, so the object is not
                    // kept.
                    new CashOrderTask(activity, listener, pm, orders);
                }
            }.show();
        } else {
            cashOneOrder();
        }
    }

    /**
     * Closed or cancelled orders are silently skipped. A paid order is finalised with the online
     * payment mean after confirmation, while an unpaid one goes to cashOrder and the payment
     * screen.
     */
    private void cashOneOrder() {
        try {
            // A -1 from getSelectedPosition throws here and is caught by the outer catch, which
            // only logs.
            final Order item = getItems().get(getSelectedPosition()).order;

            // Si la commande est fermée ou annulée, il est impossible de l'encaisser
            if (item.isClosed() || item.isCancelled()) return;

            ConfirmDialog alert = new ConfirmDialog(
                    R.string.cash,
                    R.string.action_cancel,
                    item.getString("reference"),
                    activity.getString(
                            item.isPaid() ? R.string.cash_order_detail : R.string.note_order_detail
                    ),
                    activity
            ) {
                @Override
                public void onValid() {
                    try {
                        if (item.isPaid()) {
                            new CashOrderTask(
                                    activity,
                                    listener,
                                    MovementConstant.getOnline(activity),
                                    item
                            );
                        } else {
                            cashOrder(item);
                        }
                    } catch (JSONException e) {
                        Debug.e("ConfirmDialog", "JSONException " + e.getMessage());
                    }
                }

                @Override
                public void onCancel() {

                }
            };
            alert.show();
        } catch (Exception e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
    }

    /**
     * One selected order opens the print menu. Several are sent straight to the order printer, one
     * by one, with no menu.
     */
    public void print() {
        ArrayList<Order> orders = getSelectedPositions();
        if (orders.size() == 0) return;

        if (orders.size() > 1) {
            for (Order order : orders) {
                MyApplication.getInstance().getPrintService().order(order);
            }
        } else {
            print(orders.get(0));
        }
    }

    /**
     * The A4 link is invoice_link when the order has it, else link; getString throws if link is
     * missing too.
     */
    private void print(final Order item) {
        try {
            final String reference = item.getReference();
            String link = !item.has("invoice_link") ? item.getString("link") : item.getString("invoice_link");

            // items always holds the A4 option, so a size above 1 means at least one device or
            // sticker option exists and a choice is needed. Otherwise A4 printing starts directly.
            if (items.size() > 1) {
                MyListDialog dialog = new MyListDialog(activity, items) {

                    @Override
                    public void onListItemClick(int which) {
                        // which is the chosen option's id, compared against the same constants
                        // used when items was built.
                        if (which == MyListDialog.MyListOption.CONTEXT_PRINT_ORDER) {
                            MyApplication.getInstance().getPrintService().order(item);
                        } else if (which == MyListDialog.MyListOption.CONTEXT_PRINT_ORDER_KITCHEN) {
                            MyApplication.getInstance().getPrintService().orderPrepare(item);
                        } else if (which == MyListDialog.MyListOption.CONTEXT_PRINT_ORDER_A4) {
                            A4Printing print = new A4Printing(activity, 0);
                            print.execute(link, reference);
                        } else if (which == MyListDialog.MyListOption.CONTEXT_PRINT_ORDER_STICKER) {
                            MyApplication.getInstance().getPrintService().printSticker(item);
                        }
                    }

                    @Override
                    public void onListItemClick(ListDialogItem l) {

                    }
                };
                dialog.setTitle(reference);

                dialog.show();
            } else {
                A4Printing print = new A4Printing(activity, 0);
                print.execute(link, reference);
            }
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
    }


    /**
     * Counts selected order rows; headers are never stored in selectedItems.
     */
    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * One adapter row: either a date header or an order. sectionManager is the alternating 0/1
     * section index, or -1 without headers. sectionFirstPosition is the adapter position of the
     * section's header row.
     */
    public static class LineItem {
        public Order order;
        public boolean isHeader;
        public int sectionManager;
        public int sectionFirstPosition;

        public LineItem(Order order, boolean isHeader, int sectionManager, int sectionFirstPosition) {
            this.isHeader = isHeader;
            this.sectionManager = sectionManager;
            this.order = order;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }

    /**
     * Finalises one or more orders as cashed tickets. Construction starts the work unless the
     * service period has run too long. Each order becomes a closed note paid in full with the
     * chosen payment mean, then is stored, printed and synced.
     */
    public static class CashOrderTask {
        /**
         * Result codes passed from doInBackground to onPostExecute: orders could not be converted,
         * processing or sync failed, or everything succeeded.
         */
        public static final int CODE_ERR_GENERATE = -2;
        public static final int CODE_ERR = -1;
        public static final int CODE_OK = 1;

        /**
         * Only a weak reference is held to the activity; each use dereferences it again.
         */
        private final WeakReference<Activity> activityWeakReference;
        public static final String TAG = "CashOrderTask";
        private final ProgressDialog progressDialog;
        private final ClickAdapterListener listener;
        /**
         * Filled by generateInvoicesFromOrders, then processed by doInBackground; the instance is
         * meant to run once.
         */
        private final ArrayList<NoteTicket> noteTickets;
        private final ArrayList<Order> getSelectedPositions;
        private final PaymentMean pm;

        /**
         * Used for the multi-order cash path. The caller's list is kept as given.
         */
        private CashOrderTask(Activity activity, ClickAdapterListener listener, PaymentMean pm, ArrayList<Order> getSelectedPositions) {
            Debug.d(TAG, "CashOrderTask is called");
            this.pm = pm;
            activityWeakReference = new WeakReference<>(activity);
            noteTickets = new ArrayList<>();
            this.getSelectedPositions = getSelectedPositions;
            this.listener = listener;
            progressDialog = new ProgressDialog(activity, activity.getString(R.string.is_handling));
            if (!exceed24hours())
                execute();
        }

        /**
         * Used for a single paid order; it is wrapped in a new one-element list so both
         * constructors feed the same processing.
         */
        private CashOrderTask(Activity activity, ClickAdapterListener listener, PaymentMean pm, Order order) {
            Debug.d(TAG, "CashOrderTask is called");
            this.pm = pm;
            activityWeakReference = new WeakReference<>(activity);
            noteTickets = new ArrayList<>();
            getSelectedPositions = new ArrayList<>();
            this.listener = listener;
            getSelectedPositions.add(order);
            progressDialog = new ProgressDialog(activity, activity.getString(R.string.is_handling));
            if (!exceed24hours())
                execute();
        }

        /**
         * Returns true, after showing an error, when the service opened on the current service's
         * date exceeds the country's hour periodicity. Debug builds, no current service and a zero
         * periodicity all skip the check.
         */
        private boolean exceed24hours() {
            Debug.d(TAG, "exceed24hours() is called");
            final Service service = ServiceManager.getInstance().getCurrent();
            if (!Debug.debug) {
                if (service != null && CountrySpecification.Companion.haveHourPeriodicity() > 0) {
                    Service serviceOpen = MyApplication.getInstance().getDatabase().serviceHelper.getDateOpenedOfADay(service.getDate());
                    if (serviceOpen != null && serviceOpen.exceedHourPeriodicity(CountrySpecification.Companion.haveHourPeriodicity())) {
                        MyAlertDialog alert = new MyAlertDialog(
                                activityWeakReference.get().getString(R.string.error),
                                activityWeakReference.get().getString(R.string.error_exceeded_periodicity),
                                activityWeakReference.get(),
                                () -> null
                        );
                        alert.show();
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Builds a fresh note in the current service for each order, using the sale method read
         * from the database. The first order that getJsonOrder cannot fill stops the loop and
         * returns false, and so does any exception.
         */
        private boolean generateInvoicesFromOrders() {
            try {
                for (Order order : getSelectedPositions) {
                    Debug.e(TAG, order.toString());

                    SaleMethod saleMethod = MyApplication.getInstance().getDatabase().saleMethodHelper.get(order.getSaleMethod().getId());
                    NoteTicket note = NoteTicket.newInstance(activityWeakReference.get(), ServiceManager.getInstance().getCurrent(), saleMethod, false);

                    if (!TakeOrderActivity.getJsonOrder(activityWeakReference.get(), note, order)) {
                        Debug.e(TAG, "generateInvoicesFromOrders false");
                        return false;
                    }
                    noteTickets.add(note);
                }
                return true;
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
                return false;
            }
        }

        /**
         * Shows the progress dialog, then hands doInBackground and onPostExecute to
         * Observable.fromCallable. The result code of the first reaches the second.
         */
        protected void execute() {
            Debug.d(TAG, "onPreExecute is called");
            progressDialog.show();
            Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute);
        }

        /**
         * Without generated notes it returns CODE_ERR_GENERATE and sends nothing. Otherwise it
         * processes each note, then syncs tickets.
         */
        protected Integer doInBackground() {
            Debug.d(TAG, "doInBackground is called");

            if (generateInvoicesFromOrders()) {
                boolean allCashed = true;
                try {
                    // On transforme les notes en ticket de caisse
                    for (NoteTicket note : noteTickets) {
                        note.setLevel(NoteTicket.CLOSED);

                        // The gap between the note's dynamic total and its recorded payments is
                        // paid with the chosen mean. Example: total 25.00 with 10.00 paid adds a
                        // 15.00 movement, while an exact match adds none.
                        float ddtc = note.getDynamicTotalTTC();
                        float rest = ddtc - note.getPayments().getTotal();
                        if (rest != 0) {
                            note.getPayments().add(note.getIdentification(), 0, new Movement(1, 1, pm,
                                    rest, Tools.now(), note.getService().getDate(), "", MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null));
                        }

                        // The note is stored, then reloaded by ticket id so printing works on the
                        // saved version.
                        MyApplication.getInstance().getDatabase().noteHelper.insert(activityWeakReference.get(), note);

                        final NoteTicket newNote = MyApplication.getInstance().getDatabase().noteHelper.get(note.getIdTicket());
                        // on lance l'impression
                        AutomaticPrintingManager.INSTANCE.execute(activityWeakReference.get(), newNote, false, false, 1);
                    }
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                    allCashed = false;
                }

                try {
                    // CODE_OK requires both a successful sync and no failure while processing
                    // notes; any other outcome is CODE_ERR.
                    if (_TicketSync.send(activityWeakReference.get(), new MyHttpConnection(activityWeakReference.get()), null) && allCashed) {
                        // Tout est OK
                        return CODE_OK;
                    }
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }
                return CODE_ERR;
            }
            return CODE_ERR_GENERATE;
        }

        /**
         * Dismisses the progress dialog, then either refreshes the caller through onLevelChange or
         * shows an error. A generation failure gets the retry-order message, and any other failure
         * gets the generic retry message.
         */
        protected Unit onPostExecute(Integer params) {
            Debug.d(TAG, "onPostExecute is called");
            Debug.d(TAG, "params = " + params);

            progressDialog.dismiss();
            if (params == CODE_OK) {
                listener.onLevelChange();
            } else {
                if (params == CODE_ERR_GENERATE) {
                    AlertView.showError(R.string.error_order_retry, activityWeakReference.get());
                } else {
                    AlertView.showError(R.string.error_retry, activityWeakReference.get());
                }
            }
            // Returns null to satisfy the Kotlin Unit return type expected by the callback.
            return null;
        }
    }
}
