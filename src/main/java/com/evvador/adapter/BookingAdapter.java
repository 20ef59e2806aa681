/*
 * Shows bookings, which are held as JSON objects, as RecyclerView rows, and handles the actions a
 * user can take on them. There are two lists. allItems holds every booking that was loaded, and
 * items is the filtered view that all positions, selections and row counts refer to. searchBooking
 * rebuilds items from allItems. Selection is a SparseBooleanArray keyed by position in items;
 * printing, menus and level updates all read it. A level change goes updateLevel, then an optional
 * cancel-motif dialog, then promptLevelTo, then updateLevelTo, which starts one task per selected
 * booking. Finishing a booking continues through chooseSaleMethod and launchNoteActivity to open
 * the note screen.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.BookingActivity;
import com.evvador.activities.DragActivity;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.asynctask.UpdateDataLevelTask;
import com.evvador.asynctask.multipos.InsertNoteTask;
import com.evvador.datas.InfoNote;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.bookings.Booking;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.datas.webshop.OrderLevel;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.CreateBookingDialog;
import com.evvador.dialogs.HistoryBookingDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.manager.BookingMailManager;
import com.evvador.manager.ServiceManager;
import com.evvador.tools.DateFormatter;
import com.evvador.tools.Tools;
import com.evvador.utility.AnalyticsManager;
import com.evvador.utility.ClickBookingAdapterListener;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.drawer_utility.MyIcons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingAdapter extends RecyclerView.Adapter<BookingAdapter.ViewHolder> {
    private static final String TAG = "BookingAdapter";

    /**
     * The filtered list. Adapter positions, selectedItems keys and getItemCount all index into it,
     * so any change to it makes stored selections point at other bookings.
     */
    private final ArrayList<Booking> items;
    /**
     * The full set of loaded bookings, and the source that searchBooking filters from. addItem,
     * addAllItems and clearAllItems change both lists together.
     */
    private final ArrayList<Booking> allItems;
    /**
     * Used for resources and dialogs. editBooking also tests or casts it to BookingActivity and
     * DragActivity to decide which editing path runs.
     */
    private final Activity context;
    /**
     * The row layout resource that onCreateViewHolder inflates. Layouts without a booking_location
     * view are allowed, because binding checks that view for null.
     */
    private final int adapterBookingLayout;
    private final ClickBookingAdapterListener clickAdapterListener;
    /**
     * Maps a position in items to true. Unselected positions are deleted rather than stored as
     * false, so size() is exactly the number of selected rows.
     */
    private final SparseBooleanArray selectedItems;
    /**
     * Loaded once in the constructor from the local database. When the merchant's attribute is not
     * found this is null, and binding leaves out the table or people label.
     */
    private final InfoNote tableInfoNote;
    private final InfoNote peopleInfoNote;

    /**
     * Filters on a case-insensitive prefix of the client's first or last name. Both sides are
     * uppercased with Locale.ROOT, so the result does not depend on the device language. Example:
     * "du" matches last name "Dupont" ("DUPONT" starts with "DU"), but "Jean Du" matches nothing,
     * because the full name is never tested.
     */
    public void searchBooking(String search) {
        Debug.d(TAG, "searchBooking = "+search);
        Debug.d(TAG, "allItems = "+allItems.size());
        this.items.clear();
        // Selections are keyed by position in items, which is about to be rebuilt, so keeping them
        // would mark the wrong rows.
        this.selectedItems.clear();

        // An empty search restores every booking in its original order.
        if (search.isEmpty()) {
            this.items.addAll(allItems);
        }
        else {
            for (Booking booking : allItems) {
                Debug.d(TAG, "getFirstName = "+booking.getClient().getFirstName());
                Debug.d(TAG, "getLastName = "+booking.getClient().getLastName());
                Debug.d(TAG, "getFullName = "+booking.getClient().getFullName());

                if (booking.getClient().getFirstName().toUpperCase(Locale.ROOT).startsWith(search.toUpperCase(Locale.ROOT)) ||
                        booking.getClient().getLastName().toUpperCase(Locale.ROOT).startsWith(search.toUpperCase(Locale.ROOT)))
                    this.items.add(booking);
            }

        }
        // The whole list was replaced, so every row has to be rebound.
        this.notifyDataSetChanged();
    }


    /**
     * Appends to both lists whatever search is active, and does not notify the RecyclerView. The
     * row appears only after the caller triggers a notify.
     */
    public void addItem(Booking data) {
        Debug.d(TAG, "addItem() is called");
        this.items.add(data);
        this.allItems.add(data);
    }

    /**
     * Like addItem but for a batch: the same order goes into both lists, and there is no notify
     * call here.
     */
    public void addAllItems(ArrayList<Booking> items) {
        Debug.d(TAG, "addAllItems = "+items.size());

        this.items.addAll(items);
        this.allItems.addAll(items);
    }

    /**
     * Empties both lists but leaves selectedItems as it is.
     */
    public void clearAllItems() {
        Debug.d(TAG, "clearAllItems() is called");
        this.items.clear();
        this.allItems.clear();
    }

    /**
     * The listener receives row clicks, long clicks and level-change callbacks. The people and
     * table info notes are looked up by the merchant account's attribute ids.
     */
    public BookingAdapter(Activity context, int adapterBookingLayout, ClickBookingAdapterListener idRelatedFragment) {
        this.context = context;
        this.clickAdapterListener = idRelatedFragment;

        this.peopleInfoNote = MyApplication.getInstance().getDatabase().infoNoteHelper.getInByID(MerchantAccount.Companion.getInstance().getID_PeopleAttribute());
        this.tableInfoNote = MyApplication.getInstance().getDatabase().infoNoteHelper.getInByID(MerchantAccount.Companion.getInstance().getID_TableAttribute());

        this.items = new ArrayList<>();
        this.allItems = new ArrayList<>();
        this.adapterBookingLayout = adapterBookingLayout;
        this.selectedItems = new SparseBooleanArray();
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches the row view itself.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(this.adapterBookingLayout, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * A null booking is ignored. A single booking is wrapped in a one-element list because the
     * print service takes a list.
     */
    public void print(Booking booking) {
        if (booking == null)
            return;
        ArrayList<Booking> bookings = new ArrayList<>(); bookings.add(booking);
        MyApplication.getInstance().getPrintService().booking(bookings);
    }

    /**
     * Prints the selected bookings in list order, or shows a toast and prints nothing when no row
     * is selected.
     */
    public void printMultiple() {
        ArrayList<Booking> selectedItems = getSelectedPositions();

        if (selectedItems.size() == 0) {
            Toast.makeText(context, R.string.select_an_booking, Toast.LENGTH_LONG).show();
            return;
        }

        MyApplication.getInstance().getPrintService().booking(selectedItems);
    }


    // return position of next booking
    public int getNextHour() throws JSONException, ParseException {

        Calendar today_calendar = Calendar.getInstance();
        if (this.items != null) {
            for (int position=0; position<this.items.size(); position++) {
                JSONObject item = this.items.get(position);

                if (item.has("date_execution") && item.has("hour_execution")) {
                    String date_str = item.getString("date_execution")+" "+item.getString("hour_execution");
                    Calendar calendar_event = Calendar.getInstance(Locale.getDefault());
                    calendar_event.setTime(DateFormatter.parse(DateFormatter.DATETIME, date_str));

                    if (calendar_event.after(today_calendar)) {
                        Debug.d(TAG, "getNextHour = "+position);
                        return position;
                    }
                }
            }
        }

        Debug.d(TAG, "getNextHour not found");
        return 0;
    }

    /**
     * Builds every text and visibility of the row from the JSON fields. Any required key that is
     * missing throws JSONException, which ends the binding at that point. Views already set keep
     * their new values, and the rest keep whatever a recycled holder showed before.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // This position is captured by the click lambdas below, so a click reports the position
        // the row had when it was bound.
        final int f_position = holder.getAdapterPosition();

        try {
            JSONObject item = this.items.get(f_position);

            // The activated state mirrors the selection. Selected rows get a grey background and
            // the check overlay, and others get white with the overlay hidden. Both branches are
            // set because holders are recycled.
            holder.itemView.setActivated(selectedItems.get(f_position, false));

            if (holder.itemView.isActivated()) {

                holder.booking_item.setBackgroundColor(context.getResources().getColor(R.color.grey));
                holder.linearLayoutChecked.setVisibility(View.VISIBLE);
            }
            else {

                holder.booking_item.setBackgroundColor(context.getResources().getColor(R.color.white));
                holder.linearLayoutChecked.setVisibility(View.GONE);
            }


            // The reference is shown with a leading "#" and uppercased.
            String booking_reference = "#"+item.getString("reference");
            String booking_comment = item.getString("comment");

            // n_people is read as a string. When the people attribute exists, its name is appended
            // after a space.
            String booking_people = String.valueOf(item.getString("n_people"));

            if (peopleInfoNote != null)
                booking_people += " "+peopleInfoNote.getName();


            // Reformats the hour into the short pattern. If parsing fails, the raw hour_execution
            // string is shown unchanged.
            String booking_hour_str = item.getString("hour_execution");
            try {
                SimpleDateFormat hourFormatter = new SimpleDateFormat(Tools.HOUR_PATTERN, Locale.getDefault());
                Date hourDate = hourFormatter.parse(booking_hour_str);
                if (hourDate != null)
                    booking_hour_str = Tools.millisToString(hourDate.getTime(), Tools.HOUR_PATTERN_SHORT).toUpperCase();

            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }

            String booking_client = item.getJSONObject("client").getString("fullname");


            String booking_service = item.getJSONObject("booking_service").getString("name");


            long booking_id = item.getLong("id");

            // The level id drives the finished-table lookup below, the name is the badge text, and
            // the color tints the badge.
            int booking_level_id = item.getJSONObject("booking_level").getInt("id");
            String booking_level = item.getJSONObject("booking_level").getString("name");
            String booking_level_color = item.getJSONObject("booking_level").getString("color");
            float already_payed = Float.parseFloat(item.getString("already_payed"));

            holder.booking_reference.setText(booking_reference.toUpperCase());

            // Only finished bookings with a table attribute show where they were seated. A table
            // number above 0 adds a new line with the table label and number; otherwise the note's
            // service text is added. Example: people "4" with table 12 becomes "4 <people
            // name>\n<table name> 12" before uppercasing.
            if (booking_level_id == Booking.FINISHED && tableInfoNote != null) {
                NoteTicket note = MyApplication.getInstance().getDatabase().sharedNoteHelper.getByIdBooking(booking_id);
                if (note != null) {
                    if (note.getnTable() > 0)
                        booking_people += "\n"+tableInfoNote.getName()+" "+note.getnTable();
                    else
                        booking_people += "\n"+note.getrServiceNote();
                }
            }


            // Hidden first so that a recycled holder does not keep a deposit line from another
            // booking. It is shown only when already_payed is above 0.
            holder.booking_deposit.setVisibility(View.GONE);
            if (already_payed > 0) {
                holder.booking_deposit.setVisibility(View.VISIBLE);
                // The text is the label, " : ", the rounded amount, then the currency symbol with
                // no space between them.
                holder.booking_deposit.setText(String.format("%s : %s%s",
                        context.getString(R.string.already_payed),
                        Tools.roundDecimals(context, already_payed),
                        MerchantAccount.Companion.getInstance().currency.getSymbol()));
            }



            // Same fallback as the hour: a date that fails to parse is shown as stored.
            String booking_date_str = item.getString("date_execution");
            try {
                SimpleDateFormat dateFormatter = new SimpleDateFormat(Tools.DATE_PATTERN, Locale.getDefault());
                Date convertedDate = dateFormatter.parse(booking_date_str);
                if (convertedDate != null)
                    booking_date_str = Tools.millisToString(convertedDate.getTime(), Tools.STRING_DATE_PATTERN).toUpperCase();

            } catch (Exception e) {
                Debug.e(TAG, "Exception "+e.getMessage());
            }

            // The line reads "DATE HOUR / SERVICE", all uppercased.
            holder.booking_hour.setText(
                    String.format("%s %s", booking_date_str.toUpperCase(), booking_hour_str.toUpperCase())+" / "+booking_service.toUpperCase()
            );

            holder.booking_people.setText(booking_people.toUpperCase());
            holder.booking_level.setText(booking_level.toUpperCase());
            holder.booking_client.setText(booking_client.toUpperCase());


            // Collects the non-empty values of phone and phone_2 and joins them with " / ". If
            // both are empty, the phone view is hidden.
            List<String> phones = new ArrayList<>();

            if (!item.getJSONObject("client").getString("phone").isEmpty())
                phones.add(item.getJSONObject("client").getString("phone"));

            if (!item.getJSONObject("client").getString("phone_2").isEmpty())
                phones.add(item.getJSONObject("client").getString("phone_2"));

            if (phones.isEmpty())
                holder.booking_client_phone.setVisibility(View.GONE);
            else  {
                holder.booking_client_phone.setText(Tools.implode(" / ", phones));
                holder.booking_client_phone.setVisibility(View.VISIBLE);
            }


            // level
            Drawable unwrappedDrawable_level = ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.round_corner,
                    null);
            // The level's color string is parsed with Color.parseColor, which throws
            // IllegalArgumentException on a value it cannot read. That exception is not caught by
            // the JSONException handler.
            unwrappedDrawable_level.setColorFilter(Color.parseColor(booking_level_color), PorterDuff.Mode.SRC_ATOP);
            holder.booking_level.setBackground(unwrappedDrawable_level);
            holder.booking_level.setTextColor(Color.WHITE);

            // Some row layouts have no location view. When it exists, it is shown only if the
            // booking has at least one location, joined with ", " on a dark badge.
            if (holder.booking_location != null) {
                if (item.getJSONArray("locations").length() > 0) {
                    holder.booking_location.setVisibility(View.VISIBLE);
                    Drawable unwrappedDrawable_location = ResourcesCompat.getDrawable(context.getResources(),
                            R.drawable.round_corner,
                            null);
                    unwrappedDrawable_location.setColorFilter(context.getResources().getColor(R.color.customColorDark2), PorterDuff.Mode.SRC_ATOP);
                    holder.booking_location.setBackground(unwrappedDrawable_location);
                    holder.booking_location.setTextColor(Color.WHITE);

                    holder.booking_location.setText(Tools.implode(", ", item.getJSONArray("locations")));
                } else
                    holder.booking_location.setVisibility(View.GONE);
            }


            // An empty comment hides the view, so the row does not keep a blank gap or a recycled
            // comment.
            if (booking_comment.isEmpty())
                holder.booking_comment.setVisibility(View.GONE);
            else {
                holder.booking_comment.setText(booking_comment.toUpperCase());
                holder.booking_comment.setVisibility(View.VISIBLE);
            }

            holder.booking_item.setOnClickListener(view -> clickAdapterListener.onRowClicked(f_position));
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            holder.booking_item.setOnLongClickListener(view -> {
                clickAdapterListener.onRowLongClicked(f_position);

                return true;
            });

        } catch (JSONException e) {
            Debug.e(TAG, "JSONException "+e.getMessage());
        }
    }


    @Override
    public int getItemCount() {
        // Counts the filtered list, not allItems.
        return items.size();
    }

    /**
     * Caches the row's views once per inflated layout. booking_location may be null when the
     * layout lacks it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView booking_reference;
        public TextView booking_hour;
        public TextView booking_client;
        public TextView booking_client_phone;
        public TextView booking_people;
        public TextView booking_level;
        public TextView booking_location;
        public TextView booking_comment;
        public TextView booking_deposit;
        public LinearLayout booking_item;
        public LinearLayout linearLayoutChecked;

        public View itemView;

        public ViewHolder(View v) {
            super(v);
            itemView = v;
            booking_item = v.findViewById(R.id.booking_item);
            linearLayoutChecked = v.findViewById(R.id.LinearLayoutChecked);
            booking_reference = v.findViewById(R.id.booking_reference);
            booking_hour = v.findViewById(R.id.booking_hour);
            booking_people = v.findViewById(R.id.booking_people);
            booking_location = v.findViewById(R.id.booking_location);
            booking_level = v.findViewById(R.id.booking_level);
            booking_client = v.findViewById(R.id.booking_client);
            booking_client_phone = v.findViewById(R.id.booking_client_phone);
            booking_comment = v.findViewById(R.id.booking_comment);
            booking_deposit = v.findViewById(R.id.booking_deposit);
        }
    }


    /**
     * Accurate because toggleSelection deletes unselected keys instead of storing false.
     */
    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns the lowest selected position below getItemCount, or -1 when none is selected.
     */
    public int getSelectedPosition() {
        for (int counter = 0; counter < getItemCount(); counter++) {
            if (selectedItems.get(counter, false)) {
                Debug.d(TAG, "getSelectedPosition() is called = "+counter);
                return counter;
            }
        }
        return -1;
    }

    /**
     * In a BookingActivity, shows CreateBookingDialog for the booking. The second block runs
     * whatever the first one did: it casts to DragActivity and asks it to open the create/modify
     * swipe. When the context is not a DragActivity, the ClassCastException is only logged.
     */
    public void editBooking(Booking booking) {
        try{
            if (this.context instanceof BookingActivity) {
                FragmentTransaction ft = ((AppCompatActivity) this.context).getSupportFragmentManager().beginTransaction();
                CreateBookingDialog createBookingDialog = new CreateBookingDialog(booking);
                createBookingDialog.show(ft, "CreateBookingDialog");
            }
        }
        catch (ClassCastException e) {
            Debug.e(TAG, "ClassCastException " + e.getMessage());
        }


        try{
            ((DragActivity) this.context).swipeCreateModifyBooking(booking);
        }
        catch (ClassCastException e) {
            Debug.e(TAG, "ClassCastException " + e.getMessage());
        }
    }





    /**
     * Builds the option list from the booking's state. Edit, state change, place and close appear
     * only when the booking is neither closed nor cancelled. Close also needs the booking to be
     * accepted. Print, mail and history always appear. The choice is dispatched by ListDialogItem
     * id.
     */
    public void contextualMenu(Booking selectedItem, Activity requireActivity) {

        ArrayList<MyListDialog.MyListOption> items = new ArrayList<>();

        if (!selectedItem.isClosed() && !selectedItem.isCancelled()) {
            items.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_BOOKING_EDIT,
                    context.getString(R.string.edit), null, MyIcons.Companion.getEdit()));

            items.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_BOOKING_CHANGE_LEVEL,
                    context.getString(R.string.booking_state), null, MyIcons.Companion.getFlag()));

            if (selectedItem.isAccepted())
                items.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_BOOKING_CLOSE,
                        context.getString(R.string.close_booking), context.getString(R.string.close_booking_desc), MyIcons.Companion.getCheck()));

            try {
                // placing is only offered when the menu comes from a DragActivity
                ((DragActivity) requireActivity).getApplicationContext();
                items.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_BOOKING_PLACE_LOCATION,
                        context.getString(R.string.place_booking), context.getString(R.string.place_booking_desc), MyIcons.Companion.getMap()));
            } catch (Exception e) {
                // When requireActivity is not a DragActivity, the failed cast lands here, and the
                // menu is built without the place option.
                Debug.e("DragActivity", "Exception = "+e.getMessage());
            }
        }

        items.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_BOOKING_PRINT,
                context.getString(R.string.print), null, MyIcons.Companion.getPrint()));

        items.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_BOOKING_MAIL,
                context.getString(R.string.send_by_mail), null, MyIcons.Companion.getEnvelope()));

        items.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_BOOKING_HISTORY,
                context.getString(R.string.history), null, MyIcons.Companion.getHistory()));

        MyListDialog dialog = new MyListDialog(context, items) {
            @Override
            public void onListItemClick(ListDialogItem id) {
                // State change and the close fallback go through updateLevelTo, which acts on the
                // rows in selectedItems rather than on selectedItem. The booking shown in this
                // menu changes only if it is selected.
                if (id.equals(ListDialogItem.CONTEXT_BOOKING_CHANGE_LEVEL))
                    updateLevel(selectedItem);
                else if (id.equals(ListDialogItem.CONTEXT_BOOKING_EDIT))
                    editBooking(selectedItem);
                else if (id.equals(ListDialogItem.CONTEXT_BOOKING_PRINT))
                    print(selectedItem);
                else if (id.equals(ListDialogItem.CONTEXT_BOOKING_MAIL))
                    new BookingMailManager(context, selectedItem).sendMail();
                else if (id.equals(ListDialogItem.CONTEXT_BOOKING_HISTORY)) {
                    try {
                        new HistoryBookingDialog(context, selectedItem.getId()).show();
                    } catch (JSONException e) {
                        Debug.e("MyDialog", "JSONException "+e.getMessage());
                    }
                }
                else if (id.equals(ListDialogItem.CONTEXT_BOOKING_PLACE_LOCATION)) {
                    try {
                        ((DragActivity) requireActivity).placeBooking(selectedItem);
                    } catch (Exception e) {
                        Debug.e(TAG, "Exception = "+e.getMessage());
                    }
                }
                else if (id.equals(ListDialogItem.CONTEXT_BOOKING_CLOSE)) {
                    // In a DragActivity, closing creates a note from the booking there. Elsewhere
                    // the cast fails, and the selected bookings are set to FINISHED with an empty
                    // comment instead, which then starts the sale-method and note flow.
                    try {
                        ((DragActivity) requireActivity).createNoteFromBooking(selectedItem);
                    } catch (Exception e) {
                        Debug.e(TAG, "Exception updateLevelTo = "+e.getMessage());
                        updateLevelTo(Booking.FINISHED, "", 0);
                    }
                }
            }

            // This menu dispatches by ListDialogItem id, so the position callback does nothing.
            @Override
            public void onListItemClick(int position) {

            }
        };
        dialog.setTitle(context.getString(R.string.booking));
        dialog.setSubTitle("#" +selectedItem.getReference());
        dialog.show();
    }

    /**
     * Reads from the filtered list. A position outside 0..getItemCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public Booking getPosition(int position) {
        return this.items.get(position);
    }

    /**
     * Flips one position: a selected row is deleted from the map, otherwise it is stored as true.
     * notifyItemChanged rebinds that row so its background and check overlay follow. Returns the
     * new state.
     */
    public boolean toggleSelection(int position) {
        boolean selected = false;
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
            selected = false;
        } else {
            selectedItems.put(position, true);
            selected = true;
        }
        notifyItemChanged(position);
        return selected;
    }


    /**
     * Counts as multiple when more than one row is selected, and that flag picks the default level
     * list. A single cancelled booking gets no dialog. FINISHED is never offered as a choice here.
     */
    public void updateLevel(Booking selectedItem) {
        Debug.d(TAG, "updateLevel() is called");

        boolean multiple = getSelectedItemCount() > 1;

        if (multiple || !selectedItem.isCancelled()) { // a single cancelled booking keeps its level

            ArrayList<OrderLevel> levels = Booking.getDefaultLevels(multiple);
            ArrayList<MyListDialog.MyListOption> items = new ArrayList<>();
            for (int i=0; i<levels.size(); i++) {
                if (levels.get(i).getId() != Booking.FINISHED)
                    items.add(new MyListDialog.MyListOption(i, levels.get(i).getName(), null, null));
            }


            MyListDialog dialog = new MyListDialog(context, items) {

                @Override
                public void onListItemClick(int position) {

                    long levelToPass = levels.get(position).getId();
                    // Choosing cancelled opens a second list of cancellation motifs. The chosen
                    // motif position is passed on to the comment prompt.
                    if (levelToPass == Booking.CANCELLED) {
                        ArrayList<MyListDialog.MyListOption> items = BookingActivity.getMotifList(context);
                        MyListDialog dialogMotif = new MyListDialog(context, items) {

                            @Override
                            public void onListItemClick(int motifPosition) {
                                promptLevelTo(levelToPass, motifPosition);
                            }

                            @Override
                            public void onListItemClick(ListDialogItem id) {

                            }
                        };
                        dialogMotif.setTitle(context.getString(R.string.cancel_1));
                        dialogMotif.show();
                    }
                    else {
                        // FINISHED skips the comment prompt. Every other level asks for a comment
                        // with motif 0.
                        if (levelToPass == Booking.FINISHED) {
                            updateLevelTo(levelToPass, "", 0);
                        }
                        else {
                            promptLevelTo(levelToPass, 0);
                        }
                    }
                }

                @Override
                public void onListItemClick(ListDialogItem id) {

                }
            };
            dialog.setTitle(context.getString(R.string.booking_state));
            dialog.show();
        }
    }

    /**
     * Shows a text prompt. On OK, the typed text becomes the comment for updateLevelTo with the
     * given level and motif.
     */
    private void promptLevelTo(long levelTo, int motifPosition) {
       new PromptDialog(context, R.string.enter_comment, "", 1, 0) {
            @Override
            public boolean onOkClicked(String input, boolean back) {
                updateLevelTo(levelTo, input, motifPosition);
                return true;
            }
        }.show();
    }

    /**
     * Collects the selected bookings in list order. Keys at or beyond getItemCount are not
     * included.
     */
    private ArrayList<Booking> getSelectedPositions() {
        ArrayList<Booking> positions = new ArrayList<>();
        for (int counter = 0; counter < getItemCount(); counter++) {
            if (selectedItems.get(counter, false)) {
                positions.add(this.items.get(counter));
            }
        }
        Debug.d(TAG, "getSelectedPositions / size = "+positions.size());
        return positions;
    }


    /**
     * Starts one UpdateDataLevelTask per selected booking and silently skips cancelled ones.
     * Moving to FINISHED needs an open service. If none is open, an error is shown and the whole
     * loop ends there, so no later booking is updated.
     */
    private void updateLevelTo(long levelTo, String comment, int motifPosition) {
        Debug.d(TAG, "updateLevelTo() is called");

        try {
            for (Booking selectedItem : getSelectedPositions()) {
                Debug.d(TAG, "getSelectedPosition " + selectedItem.getReference());
                if (selectedItem.isCancelled())
                    continue;

                if (levelTo == Booking.FINISHED) {
                    Debug.e(TAG, "level == Booking.FINISHED");
                    if (!ServiceManager.getInstance().hasServiceOpened()) {
                        AlertView.showError(R.string.error_open_service, this.context);
                        return;
                    }

                }

                new UpdateDataLevelTask(context, selectedItem.getId(), levelTo, comment, 1, motifPosition, null) {
                    @Override
                    public void onPostRequest(JSONObject query, int nbItems) {
                        // The listener hears about the change only when the task returns a
                        // non-null result for exactly one item. Each booking that reaches FINISHED
                        // then opens its own sale-method flow.
                        if (query != null && nbItems == 1) {
                            clickAdapterListener.onLevelChange();

                            if (levelTo == Booking.FINISHED)
                                chooseSaleMethod(selectedItem);
                        }
                    }
                }.execute();
            }
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException "+e.getMessage());
        }

    }

    /**
     * With exactly one enabled billing sale method, the note opens directly. Otherwise the user
     * picks one from a list, whose option ids are indexes into saleMethods.
     */
    private void chooseSaleMethod(Booking item) {
        List<SaleMethod> saleMethods = MyApplication.getInstance().getDatabase().saleMethodHelper.getEnabledInBilling();
        if (saleMethods.size() == 1) {
            launchNoteActivity(item, saleMethods.get(0));
        }
        else {
            ArrayList<MyListDialog.MyListOption> items = new ArrayList<>();
            for (int i=0; i<saleMethods.size(); i++)
                items.add(new MyListDialog.MyListOption(i, saleMethods.get(i).getName(), null, null));

            MyListDialog dialog = new MyListDialog(this.context, items) {

                @Override
                public void onListItemClick(int position) {
                    launchNoteActivity(item, saleMethods.get(position));
                }

                @Override
                public void onListItemClick(ListDialogItem id) {

                }
            };
            dialog.setTitle(context.getString(R.string.new_note));
            dialog.show();
        }
    }

    private void launchNoteActivity(Booking booking, SaleMethod saleMethod) {
        // Builds the note from the booking and inserts it through InsertNoteTask behind a progress
        // dialog. On success, TakeNoteActivity opens with the note id and sale method id as
        // extras; on failure, a retry toast is shown.
        NoteTicket note = booking.createNote(this.context, saleMethod);
        ProgressDialog progressDialog = new ProgressDialog(this.context, context.getString(R.string.is_handling));
        new InsertNoteTask(progressDialog, false) {
            @Override
            public void onSuccess(NoteTicket note) {
                AnalyticsManager.INSTANCE.addCustomAnalytic(context, "note", "booking_affect");
                Debug.d(TAG, "InsertNoteTask onSuccess");
                Debug.d(TAG, "getIdNote "+note.getIdNote());

                Intent intent = new Intent(context, TakeNoteActivity.class);
                intent.putExtra("NOTE", note.getIdNote()); // note in intent
                intent.putExtra("SALE_METHOD", note.getSaleMethod().getId());
                context.startActivity(intent);
            }

            @Override
            public void onError() {
                Debug.d(TAG, "InsertNoteTask onError");

                // Uses the application context for the toast, so it does not depend on the
                // activity's window.
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_retry), Toast.LENGTH_LONG).show();
            }
        }.launch(this.context, note);
    }


    /**
     * Rebinds every row, because any of them may still show the selected background.
     */
    public void clearSelections() {
        Debug.d(TAG, "clearSelections() is called");

        selectedItems.clear();
        notifyDataSetChanged();
    }

}
