/*
 * Shows notes and tickets in a RecyclerView, one row per NoteTicket, with null entries drawn as a
 * progress spinner row for paged loading. Binding fills each row from the note's level, payments,
 * client, operator log and kitchen level, and wires the row toolbar to three menus: client
 * contact, printing, and an action list that differs for closed tickets and open notes. Menu
 * choices open dialogs, start other screens for a result, call the print service, or write shared
 * state in the JoinNoteManager singleton and the static HistoryActivity.current. Scrolling to the
 * end calls the load-more listener once and blocks further calls until setLoaded is called.
 */
package com.evvador.adapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evvador.R;
import com.evvador.activities.HistoryActivity;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.MovementActivity;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.asynctask.multipos.GetNoteTask;
import com.evvador.datas.KitchenLevel;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Client;
import com.evvador.datas.country.CountrySpecification;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.datas.payment.CBReceipt;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.ExchangeItemDialog;
import com.evvador.dialogs.InfoNoteDialog;
import com.evvador.dialogs.JustificatifDialog;
import com.evvador.dialogs.KitchenMessageDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.TransferOperatorDialog;
import com.evvador.manager.InvoiceMailManagement;
import com.evvador.manager.InvoiceManagement;
import com.evvador.manager.JoinNoteManager;
import com.evvador.manager.NoteManagement;
import com.evvador.manager.ServiceManager;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.A4Printing;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.FontManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.drawer_utility.MyIcons;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.materialdrawer.iconics.IconicsImageHolder;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import com.evvador.manager.RequestCodeManager;

/**
 * The item list doubles as paging state: a null entry is a placeholder that becomes a progress
 * row, so a caller can show a spinner at the end of the list by adding null to it.
 */
public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OverviewAdapter {

    public static final String TAG = "TicketAdapter";

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any type
     * other than VIEW_ITEM inflates the progress layout.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;
    /**
     * Minimum item count before load-more can fire: with 3 items and the last one visible, 2 + 1
     * equals the count but 3 is below 5, so no load is requested.
     */
    private final int visibleThreshold = 5;
    /**
     * Refreshed from the layout manager on every scroll event and read only inside the scroll
     * listener.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * True from the moment a load is requested until setLoaded clears it; while true, reaching the
     * end again does not call the listener.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Row layout resource for note rows, chosen by the caller; createHolder null-checks several
     * holder views, so a layout may leave those views out.
     */
    private final int layoutNote;

    protected boolean getDetailsOnNote = true;

    /**
     * Live backing list; getItems returns this same instance, so callers that change it must also
     * send the matching notify call.
     */
    private final ArrayList<NoteTicket> items = new ArrayList<>();

    /**
     * Loaded once in the constructor; stays null if that load throws, in which case
     * getKitchenLevelByID finds nothing and no kitchen color is shown.
     */
    private ArrayList<KitchenLevel> kitchenLevels;

    protected final MyAppCompatActivity activity;

    /**
     * Linear search by id over the cached levels; returns null when the cache is null or no level
     * has that id.
     */
    private KitchenLevel getKitchenLevelByID(long id) {
        if (kitchenLevels != null) {
            for (KitchenLevel kitchenLevel : kitchenLevels) {
                if (kitchenLevel.getId() == id) {
                    return kitchenLevel;
                }
            }
        }
        return null;
    }

    /**
     * Paging is wired only when the RecyclerView already has a LinearLayoutManager, or a subclass
     * of it, at construction time; with any other layout manager, or none, onLoadMore is never
     * triggered.
     */
    public TicketAdapter(MyAppCompatActivity activity, RecyclerView recyclerView, int layoutNote) {
        this.activity = activity;
        this.layoutNote = layoutNote;

        try {
            kitchenLevels = MyApplication.getInstance().getDatabase().kitchenLevelHelper.get();
        } catch (Exception ignored) {}

        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // End-of-list test: with 20 items and last visible position 19, 19 + 1 equals
                    // 20 and 20 is at least the threshold, so a load is requested. A position of
                    // -1 (nothing visible) never matches a non-zero count.
                    if (!loading && (lastVisibleItem + 1) == totalItemCount
                            && (lastVisibleItem + 1) >= visibleThreshold)
                    {
                        // End has been reached
                        Debug.e("2", "OnScrolled");
                        if (onLoadMoreListener != null) {
                            Debug.e("3", "onLoadMoreListener.onLoadMore()");
                            onLoadMoreListener.onLoadMore();
                        }
                        // The flag is set after the listener returns, even when no listener is
                        // set, so setLoaded must be called after onLoadMore has returned, once the
                        // load finishes; until then further end-of-list scrolls are ignored.
                        loading = true;
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Debug.e("5", "onCreateViewHolder");
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            Debug.e("6", "ViewItem");
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutNote, parent, false);
            vh = new TicketViewHolder(activity, v);
        } else {
            Debug.e("7", "View_prog");
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof TicketViewHolder) {
            NoteTicket note;
            try {
                note = items.get(position);
                createHolder(activity, (TicketViewHolder) holder, note);
            } catch (IndexOutOfBoundsException e) {
                Debug.e(TAG, "IndexOutOfBoundsException " + e.getMessage());
            }

        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Fills every part of a recycled row from one note. Most optional views are reset (hidden,
     * cleared or given a default) before being set, because holders are reused across notes and
     * state not written here would carry over from the previous note.
     */
    private void createHolder(Context context, TicketViewHolder holder, NoteTicket note) {
        // Rows with a table show the joined locations separated by a vertical bar; in light mode,
        // rows without a table show the service note number instead, so the section stays visible.
        if (note.getnTable() > 0) {
            holder.tableInformation.setText(String.valueOf(note.getLocationsImplode(holder.lightMode, false, " | ")));
            holder.tableInformationSection.setVisibility(View.VISIBLE);
        } else {
            if (holder.lightMode) {
                holder.tableInformation.setText(activity.getString(R.string.service_note) + " " + note.getrServiceNote());
                holder.tableInformationSection.setVisibility(View.VISIBLE);
            } else {
                holder.tableInformationSection.setVisibility(View.GONE);
            }
        }

        // Party size is shown only for two or more people; one person or zero hides the section.
        if (note.nPeople > 1) {
            holder.peopleInformation.setText(String.valueOf(note.nPeople));
            holder.peopleInformationSection.setVisibility(View.VISIBLE);
        } else {
            holder.peopleInformationSection.setVisibility(View.GONE);
        }

        // Marker shown only at the SYNCHRONIZED level; the icon font is applied again on each
        // bind.
        if (holder.synchronizedState != null) {
            holder.synchronizedState.setVisibility(note.getLevel() == NoteTicket.SYNCHRONIZED ? View.VISIBLE : View.GONE);
            holder.synchronizedState.setTypeface(FontManager.getFontAwesome(context));
        }

        try {
            // The note date is stored as text; it is parsed with the full date-time pattern and
            // shown as hours and minutes only. On a ParseException only a log line is written and
            // the hour text is not reset.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = df.parse(note.getDate());
            if (date != null) {
                df = new SimpleDateFormat("HH:mm", Locale.getDefault());
                holder.hour.setText(df.format(date));
            }
        } catch (ParseException e) {
            Debug.e(TAG, "ParseException", e);
        }

        // Above PAYABLE the row title is the ticket identification; at PAYABLE or below it is the
        // service note label followed by its number.
        if (note.getLevel() > NoteTicket.PAYABLE)
            holder.id.setText(note.getIdentification());
        else holder.id.setText(activity.getString(R.string.service_note) + " " + note.getrServiceNote());

        // saleMethod
        if (holder.saleMethod != null) {
            holder.saleMethod.setText(note.getSaleMethod().getName());
        }

        // reversal_state
        if (holder.reversalState != null) {
            // A note counts as reversed if it points to a reversal invoice or is itself a
            // reversal; INVISIBLE rather than GONE keeps the marker's space in the layout.
            if (note.getReversalInvoiceId() > 0 || note.isReverse()) {
                holder.reversalState.setVisibility(View.VISIBLE);
            } else {
                holder.reversalState.setVisibility(View.INVISIBLE);
            }
        }

        // note comment
        if (holder.comment != null) {
            holder.comment.setVisibility(View.GONE);
            if (note.getComment() != null && !note.getComment().isEmpty()) {
                holder.comment.setVisibility(View.VISIBLE);
                holder.comment.setText(note.getComment());
            }
        }

        if (holder.detail != null) {
            holder.detail.setText(note.getDetailResume());
        }

        // Below CLOSED the line appears only once something has been paid and shows what is left:
        // a total of 25.00 with 10.00 paid shows 15.00 followed by the merchant currency symbol.
        // At CLOSED and above it always shows the payment summary.
        if (holder.payment != null) {
            holder.payment.setVisibility(View.GONE);
            if (note.getLevel() < NoteTicket.CLOSED) {
                if (note.totalPayments != 0) {
                    float staToCash = note.getTotalTTC() - note.totalPayments;
                    holder.payment.setVisibility(View.VISIBLE);
                    holder.payment.setText(context.getString(R.string.stay_to_cash) + " : " + Tools.roundDecimals(context, staToCash) + MerchantAccount.Companion.getInstance().currency.getSymbol());
                }
            } else {
                holder.payment.setVisibility(View.VISIBLE);
                holder.payment.setText(note.getPaymentResume());
            }
        }

        // The print item starts hidden and is shown only for notes at CLOSED or above when either
        // a printer is configured or the note has a cloud id. Any exception in these lookups is
        // swallowed, leaving the item as last set.
        try {
            // Print
            holder.toolbar.getMenu().findItem(R.id.menu_print).setVisible(false);
            if (MyApplication.getInstance().getPrintService().getPrinters() != null && !MyApplication.getInstance().getPrintService().getPrinters().isEmpty()
                || // ou si l'addition est disponible en ligne
                note.getCloudId() > 0
            ) {
                if (note.getLevel() < NoteTicket.CLOSED) {
                        holder.toolbar.getMenu().findItem(R.id.menu_print).setVisible(false);
                } else {
                    holder.toolbar.getMenu().findItem(R.id.menu_print).setVisible(true);
                }
            }
        } catch (Exception e) {
        }
        

        // Client
        if (holder.client != null) {
            // The client menu item follows the client's presence, but it is only updated for
            // layouts that have the client view.
            if (note.getClient() != null) {
                holder.client.setText(note.getClient().toString());
                holder.client.setVisibility(View.VISIBLE);
                holder.toolbar.getMenu().findItem(R.id.menu_client).setVisible(true);
            } else {
                holder.toolbar.getMenu().findItem(R.id.menu_client).setVisible(false);
                holder.client.setVisibility(View.GONE);
            }
        }

        // Log
        if (holder.adapter_image_log != null) {
            // Initials are cleared first so a recycled row does not keep them. Priority: a blocked
            // note gets the circle-cropped security icon, else a note with a log gets the round
            // log image plus the operator initials, else the image request is cleared.
            holder.adapter_text_log.setText("");
            if (note.blocked) {
                Glide.with(context)
                .load(R.drawable.security)
                .apply(RequestOptions.circleCropTransform())
                .into(holder.adapter_image_log);
            } else if (note.getNLog() != null && !note.getNLog().isEmpty()) {
                Glide.with(context)
                        .load(R.drawable.round_log)
                        .into(holder.adapter_image_log);

                holder.adapter_text_log.setText(note.getLog().getInitials());
            } else {
                Glide.with(context).clear(holder.adapter_image_log);
            }
        }

        // COLOR KITCHEN
        holder.kitchenFrame.setVisibility(View.GONE);
        // Frame reset to hidden with a fixed default color, since the recycled row may have shown
        // another note's level color.
        holder.kitchenFrame.setBackgroundColor(Color.parseColor("#111111"));
        // Kitchen color applies only to ONGOING notes whose sale method uses kitchen level mode 2;
        // the color comes from the level whose id matches the note's current sent position, and an
        // id with no cached level leaves the frame hidden.
        if (note.getLevel() == NoteTicket.ONGOING && note.getSaleMethod().getKitchenLevel() == 2) {
            KitchenLevel level = getKitchenLevelByID(note.getCurrentSendedPosition());
            if (level != null) {
                holder.kitchenFrame.setVisibility(View.VISIBLE);
                holder.kitchenFrame.setBackgroundColor(Color.parseColor(level.getColor()));
            }
        }

        // COLOR KITCHEN
        if (holder.lightMode) {
            // Light mode always shows the frame, with the default color when no level color was
            // set above.
            holder.kitchenFrame.setVisibility(View.VISIBLE);
        }

        // Menu manager
        final NoteTicket finalNote = note;
        // The listener captures this note but reads the holder position at click time, so the
        // action menus get the row's current adapter position even if rows moved after binding.
        // Closed tickets and open notes get different action lists, and returning true marks every
        // click as handled.
        holder.toolbar.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            
            if (itemId == R.id.menu_client) {
                if (finalNote.getClient() != null) {
                    clientSelection(finalNote);
                }
            } else if (itemId == R.id.menu_print) {
                printSelection(finalNote);
            } else if (itemId == R.id.menu_list) {
                if (finalNote.getLevel() >= NoteTicket.CLOSED) {
                    listTicketSelection(holder.getAbsoluteAdapterPosition(), finalNote);
                } else {
                    listNoteSelection(holder.getAbsoluteAdapterPosition(), finalNote);
                }
            }
            
            return true;
        });

        // total
        String money = Tools.roundDecimals(context, note.getTotalTTC()) + MerchantAccount.Companion.getInstance().currency.getSymbol();
        // Total including tax, rounded by Tools.roundDecimals, with the merchant currency symbol
        // appended.
        holder.amount.setText(money);
    }

    @Override
    public ArrayList<NoteTicket> getItems() {
        // Returns the live list, not a copy.
        return items;
    }

    /**
     * Show Client Detail Popup
     * @param note -
     */
    private void clientSelection(final NoteTicket note) {
        // Builds one option per non-empty contact field of the note's client; each getter must
        // return a non-null string because isEmpty is called on it directly. With no contact data
        // at all, no dialog is shown.
        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();

        if (!note.getClient().getMail().isEmpty()) {
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_CLIENT_MAIL_1, note.getClient().getMail(), null, new IconicsImageHolder(FontAwesome.Icon.faw_envelope)));
        }
        if (!note.getClient().getSecondaryMail().isEmpty()) {
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_CLIENT_MAIL_2, note.getClient().getSecondaryMail(), null, new IconicsImageHolder(FontAwesome.Icon.faw_envelope)));
        }
        if (!note.getClient().getMobile().isEmpty()) {
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_CLIENT_PHONE_1, note.getClient().getMobile(), null, new  IconicsImageHolder(FontAwesome.Icon.faw_phone)));
        }
        if (!note.getClient().getPhone().isEmpty()) {
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_CLIENT_PHONE_2, note.getClient().getPhone(), null, new IconicsImageHolder( FontAwesome.Icon.faw_phone)));
        }
        if (!note.getClient().getAddress().isEmpty()) {
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HISTORY_CLIENT_ITINARY, activity.getString(R.string.itinerary), null, new IconicsImageHolder(FontAwesome.Icon.faw_map)));
        }

        // pas besoin de popup
        if (options.isEmpty()) return;

        MyListDialog dialog = new MyListDialog(activity, options) {
            @Override
            public void onListItemClick(int position) {
                // Branches by comparing the callback value with the option constants used when the
                // list was built.
                if (position == MyListDialog.MyListOption.HISTORY_CLIENT_MAIL_1) {
                    try {
                        // Email goes through a chooser with only the recipient filled in; a
                        // failure to start an app shows an unavailable-feature toast instead of
                        // crashing.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{note.getClient().getMail()});
                        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_mail)));
                    } catch (Exception e) {
                        Debug.e("MyDialog", "Exception " + e.getMessage());
                        Toast.makeText(activity.getApplicationContext(), R.string.unavailable_feature, Toast.LENGTH_SHORT).show();
                    }
                } else if (position == MyListDialog.MyListOption.HISTORY_CLIENT_MAIL_2) {
                    try {
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{note.getClient().getSecondaryMail()});
                        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_mail)));
                    } catch (Exception e) {
                        Debug.e("MyDialog", "Exception " + e.getMessage());
                        Toast.makeText(activity.getApplicationContext(), R.string.unavailable_feature, Toast.LENGTH_SHORT).show();
                    }
                } else if (position == MyListDialog.MyListOption.HISTORY_CLIENT_PHONE_1) {

                    // ACTION_CALL needs the CALL_PHONE runtime permission. Without it the
                    // permission is requested and no call is made, so the user has to pick the
                    // number again once it is granted.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + note.getClient().getMobile()));
                            activity.startActivity(callIntent);
                        } catch (Exception e) {
                            Debug.e("MyDialog", "Exception " + e.getMessage());
                            Toast.makeText(activity.getApplicationContext(), R.string.unavailable_feature, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 668);
                    }

                } else if (position == MyListDialog.MyListOption.HISTORY_CLIENT_PHONE_2) {

                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + note.getClient().getPhone()));
                            activity.startActivity(callIntent);
                        } catch (Exception e) {
                            Debug.e("MyDialog", "Exception " + e.getMessage());
                            Toast.makeText(activity.getApplicationContext(), R.string.unavailable_feature, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 668);
                    }

                } else if (position == MyListDialog.MyListOption.HISTORY_CLIENT_ITINARY) {
                    // Navigation opens only if the maps app is installed; otherwise the click does
                    // nothing. The full address is URL-encoded into the navigation query.
                    if (Tools.isApplicationInstalled(activity, Tools.GOOGLE_MAPS_PACKAGE)) {
                        try {
                        // Create a Uri from an intent string. Use the result to create an Intent.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(note.getClient().getFullAddress()));
                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // Make the Intent explicit by setting the Google Maps package
                        mapIntent.setPackage(Tools.GOOGLE_MAPS_PACKAGE);
                        // Attempt to start an activity that can handle the Intent
                        activity.startActivity(mapIntent);
                        } catch (Exception e) {
                            Debug.e("MyDialog", "Exception " + e.getMessage());
                            Toast.makeText(activity.getApplicationContext(), R.string.unavailable_feature, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            // Left empty because this dialog handles its clicks through the int callback above.
            @Override
            public void onListItemClick(ListDialogItem item) {

            }
        };

        dialog.show();
    }

    /**
     * Action list for closed tickets, always starting with Informations. The checks below read as
     * A || (B && C): editing payments is allowed when the country permits updating old payments,
     * or when a service is running and its date equals the note's service date, and in either case
     * only without an online payment.
     */
    protected void listTicketSelection(final int position, final NoteTicket note) {

        boolean isMultiposClientActive = MultiPosClientService.isMultiposClientActive(activity);

        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
        options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_INFORMATIONS, activity.getString(R.string.informations), "", MyIcons.Companion.getInformations()));

        if (( CountrySpecification.Companion.canUpdateOldPayment() || ServiceManager.getInstance().getCurrent() != null && ServiceManager.getInstance().getCurrent().getDate().equals(note.serviceDate))
            && !note.getPayments().hasOnlinePayment()) {

            options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_EDIT, activity.getString(R.string.edit), "", MyIcons.Companion.getEdit()));
        }

        // Client association, reversal, exchange and mail are offered only for tickets that are
        // neither reversed nor a reversal themselves; association, reversal and exchange are also
        // held back while this device runs as a multi-POS client.
        if (note.getReversalInvoiceId() <= 0 && !note.isReverse()) {
            if (
                !isMultiposClientActive && (CountrySpecification.Companion.canUpdateOldPayment() || ServiceManager.getInstance().getCurrent() != null && ServiceManager.getInstance().getCurrent().getDate().equals(note.serviceDate))
                && note.getLevel() >= NoteTicket.CLOSED && note.getClient() == null)
            {
                // Association additionally needs the same payment-date rule as editing and a
                // ticket that has no client yet.
                options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_ASSOCIATE_CLIENT, activity.getString(R.string.associate_client), "", MyIcons.Companion.getUserCircle() ));
            }

            if (!isMultiposClientActive && note.getLevel() >= NoteTicket.CLOSED) {
                options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_REVERSE, activity.getString(R.string.reversal), "", MyIcons.Companion.getTrash() ));
                options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_EXCHANGE_ITEM, activity.getString(R.string.do_exchange_item), "", MyIcons.Companion.getDollyFlatbed() ));
            }

            // MAIL
            if (note.getLevel() == NoteTicket.SYNCHRONIZED) {
                // Mail is offered only once the ticket has reached the SYNCHRONIZED level.
                options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_SEND_MAIL, activity.getString(R.string.send_by_mail), "", MyIcons.Companion.getEnvelope()));
            }
        }

        listSelection(position, options, note);
    }

    /**
     * Action list for open notes. Informations, edit and operator transfer are always offered.
     * Delete and join need an ONGOING note with no payment yet, delete also needs this device not
     * to be a multi-POS client, and product exchange between notes appears only when Debug.debug
     * is set.
     */
    protected void listNoteSelection(final int position, final NoteTicket note) {

        boolean isMultiposClientActive = MultiPosClientService.isMultiposClientActive(activity);

        ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
        options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_INFORMATIONS, activity.getString(R.string.informations), "", MyIcons.Companion.getInformations()));

        options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_EDIT, activity.getString(R.string.edit), "", MyIcons.Companion.getEdit()));

        if (note.getLevel() == NoteTicket.ONGOING && note.totalPayments == 0) {
            if (!isMultiposClientActive)
                options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_DELETE, activity.getString(R.string.delete), "", MyIcons.Companion.getTrash()));

            options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_JOIN_NOTE, activity.getString(R.string.join_note), "", MyIcons.Companion.getCompress()));

            if (Debug.debug) {
                options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_EXCHANGE_PRODUCTS, activity.getString(R.string.exchange_products_notes), "", MyIcons.Companion.getCompress()));
            }
        }

        options.add(new MyListDialog.MyListOption(ListDialogItem.MENU_ACTION_TRANSFER_OPERATOR, activity.getString(R.string.transfer_operator), "", MyIcons.Companion.getTransferOperator()));

        listSelection(position, options, note);
    }

    /**
     * Shows nothing for an empty list. The adapter position passed in is what the item callback
     * forwards; the int callback's own parameter shadows it, and that callback does nothing.
     */
    protected void listSelection(final int position, final ArrayList<MyListDialog.MyListOption> options, final NoteTicket current) {
        // pas besoin de popup
        if (options.isEmpty()) return;

        MyListDialog dialog = new MyListDialog(activity, options) {
            @Override
            public void onListItemClick(int position) {/*NONE*/}

            @Override
            public void onListItemClick(ListDialogItem item) {
                onListSelectionItemClick(position, item, current);
            }
        };

        dialog.show();
    }

    /**
     * Dispatches one chosen action for one note. position is the row's adapter position captured
     * at menu click and is used only by delete to notify the removal.
     */
    private void onListSelectionItemClick(final int position, final ListDialogItem item, final NoteTicket current) {
        if (item.equals(ListDialogItem.MENU_ACTION_EDIT)) {
            // Editing a closed ticket first records an NF525 payment-change audit event carrying
            // the ticket identification, then opens the movement screen in edit mode for a result.
            // An open note is handed to HomeActivity instead; from any other activity the cast
            // fails and the choice is only logged.
            if (current.getLevel() >= NoteTicket.CLOSED) {
                HashMap<String, String> data = new HashMap<>();
                data.put("data_1", String.valueOf(current.getIdentification()));
                MyApplication.getInstance().getTracing().addNF525Operation(activity, NF525_Events.AUDIT_CHANGE_PAYMENT, TracingDatabaseManager.getJsonLine(activity, NF525_Events.AUDIT_CHANGE_PAYMENT, data).toString());

                Intent intent = new Intent(activity, MovementActivity.class);
                intent.putExtra("TICKET", current.getIdTicket());
                intent.putExtra("EDIT_MODE", 1);
                activity.startActivityForResult(intent, RequestCodeManager.EDIT_PAYMENT_TICKET);
            } else {
                try {
                    ((HomeActivity) activity).selectItemIndex(activity, current);
                } catch (ClassCastException e) {
                    Debug.e("TicketAdapter", "ClassCastException " + e.getMessage());
                }
            }

        } else if (item.equals(ListDialogItem.MENU_ACTION_INFORMATIONS)) {
            // The finish callback posts its success toast through runOnUiThread, so it shows
            // correctly even when onFinish runs off the main thread.
            new InfoNoteDialog(activity, current) {
                @Override
                public void onFinish() {
                    ctx.runOnUiThread(() -> Toast.makeText(ctx, ctx.getString(R.string.operation_success), Toast.LENGTH_SHORT).show());
                }

            }.show();
        } else if (item.equals(ListDialogItem.MENU_ACTION_REVERSE)) {
            // Reversal looks up card receipts for the shared note of this ticket. With receipts,
            // the exchange dialog runs its reverse flow and on validation opens the movement
            // screen with the new note, the reversed ticket id and edit mode. Without receipts the
            // reversal goes to the history screen, which works only when the activity is a
            // HistoryActivity.
            if (current.getLevel() >= NoteTicket.CLOSED) {
                ArrayList<CBReceipt> receipts = MyApplication.getInstance().getDatabase().cbReceiptHelper.get(MyApplication.getInstance().getDatabase().sharedNoteHelper.getByIdTicket(current.getIdTicket()));
                if (!receipts.isEmpty()) {

                    new ExchangeItemDialog(activity, current) {
                        @Override
                        public void onValidation(final NoteTicket newNote, boolean generateNewTicket) {
                            Debug.d("ExchangeItemDialog", "onValidation() is called");
                            Debug.d("ExchangeItemDialog", "current " + current.getIdTicket());
                            Debug.d("ExchangeItemDialog", "newNote " + newNote.getIdNote());
                            Intent intent = new Intent(activity, MovementActivity.class);

                            intent.putExtra("NOTE", newNote.getIdNote());
                            intent.putExtra("REVERSE", current.getIdTicket());
                            intent.putExtra("EDIT_MODE", 1);
                            activity.startActivityForResult(intent, RequestCodeManager.EDIT_PAYMENT_TICKET);
                        }

                        @Override
                        public void onCancel() {

                        }
                    }.reverse(current.getIdTicket());
                } else {
                    try {
                        ((HistoryActivity) activity).getHistoryProcedure()._askForReverse(current.getIdTicket());
                    } catch (ClassCastException e) {
                        Debug.e("TicketAdapter", "ClassCastException " + e.getMessage());
                    }
                }
            }
        } else if (item.equals(ListDialogItem.MENU_ACTION_DELETE)) {
            // Delete reloads the note by id behind the activity's progress dialog, then destroys
            // the reloaded copy. The completion callback removes the list's own note object
            // (matched by equals) and notifies that single position; load errors are ignored.
            new GetNoteTask(activity.getProgressDialog(), false) {
                @Override
                public void onSuccess(NoteTicket ticket) {
                    NoteManagement.cDestroy(activity, ticket, () -> {
                        try {
                            items.remove(current);
                            notifyItemRemoved(position);
                        } catch (Exception e) {
                            Debug.e(TicketAdapter.TAG, "Exception  " + e.getMessage());
                        }
                        return null;
                    });
                }

                @Override
                public void onError(String message) {}
            }.launch(activity, current.getIdNote());

        } else if (item.equals(ListDialogItem.MENU_ACTION_SEND_MAIL)) {

            // Mail sending depends on the licence; without it a restricted-feature dialog is shown
            // instead.
            if (LicenceManager.hasMailTicketsAccess(activity)) {
                new InvoiceMailManagement(activity).sendMail(current);
            } else {
                new LicenceRestrictedDialog(activity, R.string.restricted_send_mail, true).show();
            }

        } else if (item.equals(ListDialogItem.MENU_ACTION_ASSOCIATE_CLIENT)) {

            // The note is stored in the static HistoryActivity.current before the client picker
            // opens for a result, because the picker intent carries no note id, only an undefined
            // client id and the pick flag; preCreateInvoice resets it to null on success.
            HistoryActivity.current = current;
            Intent intent = new Intent(activity, ClientActivity.class);
            intent.putExtra("CLIENT", Client.UNDEFINED_ID);
            intent.putExtra("PICK_CLIENT", true);
            activity.startActivityForResult(intent, RequestCodeManager.PICK_CLIENT_REQUEST);

        } else if (item.equals(ListDialogItem.MENU_ACTION_JOIN_NOTE)) {
            if (LicenceManager.hasJoinNoteMangement(activity)) {

                new ConfirmDialog(R.string.valid, R.string.back, activity.getString(R.string.join_note), activity.getString(R.string.join_note_description), activity) {
                    @Override
                    public void onValid() {
                        // Confirming only records the note id in the JoinNoteManager singleton and
                        // closes the dialog.
                        JoinNoteManager.Companion.getInstance().set(current.getIdNote());
                        dismiss();
                    }

                    @Override
                    public void onCancel() {
                        dismiss();
                    }
                }.show();

            } else {
                new LicenceRestrictedDialog(activity, R.string.restricted_join_note, true).show();
            }
        } else if (item.equals(ListDialogItem.MENU_ACTION_EXCHANGE_ITEM)) {
            ticketExchange(current);
        } else if (item.equals(ListDialogItem.MENU_ACTION_EXCHANGE_PRODUCTS)) {
            // Product exchange uses the join-note licence. It reloads the note, lets the user pick
            // items, then asks for confirmation; the exchanged note is stored in the manager
            // before the target note id, and cancelling the item dialog resets the manager.
            if (LicenceManager.hasJoinNoteMangement(activity)) {
                new GetNoteTask(new ProgressDialog(activity, activity.getResources().getString( R.string.please_wait )), false) {
                    @Override
                    public void onSuccess(NoteTicket noteTicket) {

                        new ExchangeItemDialog(activity, noteTicket) {
                            @Override
                            public void onValidation(final NoteTicket newNote, boolean generateNewTicket) {
                                new ConfirmDialog(R.string.valid, R.string.back, activity.getString(R.string.join_note), activity.getString(R.string.join_note_description), activity) {

                                    @Override
                                    public void onValid() {

                                        JoinNoteManager.Companion.getInstance().setExchangeProduct(newNote);
                                        JoinNoteManager.Companion.getInstance().set(current.getIdNote());

                                        dismiss();
                                    }

                                    @Override
                                    public void onCancel() {
                                        dismiss();
                                    }
                                }.show();

                            }

                            @Override
                            public void onCancel() {
                                JoinNoteManager.Companion.getInstance().reset();
                            }
                        }.show();
                    }

                    @Override
                    public void onError(String message) {/*NONE*/}
                }.launch(activity, current.getIdNote());

            } else {
                new LicenceRestrictedDialog(activity, R.string.restricted_join_note, true).show();
            }
        } else if (item.equals(ListDialogItem.MENU_ACTION_TRANSFER_OPERATOR)) {
            // Transfer is allowed for an operator holding the checked permission or for the
            // operator who owns the note; anyone else gets an authorization error.
            if (MyApplication.getInstance().getUserLogManager().hasPermission(8) || MyApplication.getInstance().getUserLogManager().getLoggedOperatorID() == current.getIDLog()) {
                new TransferOperatorDialog(activity, current).show();
            } else {
                AlertView.showError(R.string.error_authorization_log, activity);
            }
        }
    }

    /**
     * On validation the dialog is dismissed and the current screen finished, then the take-note
     * screen opens on the new note with its sale method id.
     */
    private void ticketExchange(NoteTicket current) {
        new ExchangeItemDialog(activity, current) {
            @Override
            public void onValidation(final NoteTicket newNote, boolean generateNewTicket) {
                dismiss();
                activity.finish();

                Intent intent = new Intent(activity, TakeNoteActivity.class);
                intent.putExtra("NOTE", newNote.getIdNote());
                intent.putExtra("SALE_METHOD", newNote.getSaleMethod().getId());
                activity.startActivityForResult(intent, RequestCodeManager.SPLIT_NOTE_REQUEST);
            }

            @Override
            public void onCancel() {/*NONE*/}
        }.show();
    }

    /**
     * Print menu for normal notes and tickets; reversed tickets and reversals skip the menu. Each
     * option below is added only for the printers and note states that allow it.
     */
    private void printSelection(NoteTicket current) {
        if (!current.isReverse() && current.getReversalInvoiceId() <= 0) {
            ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();

            // Preparation
            if (MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Prepare)) {

                // Below PAYABLE, kitchen mode 2 offers a reminder for the next level to send, with
                // a subtitle listing the details at that level, and nothing when no level is left;
                // mode 1 offers a plain preparation ticket. From PAYABLE up, a reprint of past
                // preparations is offered.
                if (current.getLevel() < NoteTicket.PAYABLE) {
                    if (current.getLevel() < NoteTicket.PAYABLE && current.getSaleMethod().getKitchenLevel() == 2) {
                        KitchenLevel nextLevelToSend = current.getNextLevelToSend();
                        if (nextLevelToSend != null) {
                            MyListDialog.MyListOption option = new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_RECLAM, activity.getString(R.string.reclam) + " " + nextLevelToSend.getName(), null, MyIcons.Companion.getPrint());
                            option.subtitle = Tools.implode(", ", current.getDetailsWithLevel(nextLevelToSend));
                            options.add(option);
                        }
                    } else if (current.getSaleMethod().getKitchenLevel() == 1) {
                        options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_PREPARE, activity.getString(R.string.preparation_ticket), null, MyIcons.Companion.getPrint()));
                    }

                } else {
                    options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_HISTORY_PREPARE, activity.getString(R.string.preparation_ticket), null, MyIcons.Companion.getPrint()));
                }
            }

            // Invoice needs a closed ticket with a client, a country that allows invoicing, and a
            // device not acting as a multi-POS client; no printer is checked here.
            if (!MultiPosClientService.isMultiposClientActive(activity) && current.getLevel() >= NoteTicket.CLOSED && current.getClient() != null && CountrySpecification.canInvoice()) {
                options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_INVOICE, activity.getString(R.string.invoice), null, MyIcons.Companion.getPrint()));
            }

            if (MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Ticket)) {
                // Ticket
                if (current.getLevel() >= NoteTicket.CLOSED) {

                    // The ticket label gains an asset suffix when hasAsset reports one among the
                    // payments; the gift ticket without price shows the saved custom title as its
                    // subtitle.
                    boolean containsAsset = current.getPayments().hasAsset(-99);

                    options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_TICKET,
                            activity.getString(R.string.ticket) + (containsAsset ? " + " + activity.getString(R.string.asset): ""),
                            null, MyIcons.Companion.getPrint()));

                    if (!MultiPosClientService.isMultiposClientActive(activity)) {
                        String customTitle = LocalPreferenceManager.getInstance(activity).getTicketGiftTitle();
                        options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_NO_PRICE, activity.getString(R.string.ticket_no_price), customTitle, MyIcons.Companion.getPrint()));
                    }
                } else if (current.getLevel() <= NoteTicket.PAYABLE) {
                    // -> Note
                    options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_NOTE, activity.getString(R.string.note), null, MyIcons.Companion.getPrint()));
                }
                // The proof-of-payment print is offered for every closed ticket when a ticket
                // printer exists.
                if (current.getLevel() >= NoteTicket.CLOSED) {
                    options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_JUSTIFICATIF, activity.getString(R.string.justificatif), null, MyIcons.Companion.getPrint()));
                }
            }

            // A4 printing is driven by the cloud id alone and is offered only when that id is
            // above 1.
            if (current.getCloudId() > 1) {
                options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_A4, activity.getString(R.string.print_a4), null, MyIcons.Companion.getPrint()));
            }

            // Card receipts add at most one customer and one merchant option, however many
            // receipts exist: three receipts with customer data give one option, and choosing it
            // prints all three.
            if (current.getIdNote() > 0) {
                ArrayList<CBReceipt> receipts = MyApplication.getInstance().getDatabase().cbReceiptHelper.get(current.getIdNote());
                boolean customerReceipt = false;
                boolean merchantReceipt = false;

                if (!receipts.isEmpty()) {
                    for (CBReceipt receipt : receipts) {
                        if (!receipt.getDataCustomer().isEmpty() && !customerReceipt) {
                            options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_CB_RECEIPT, activity.getString(R.string.cb_customer_receipt), null, MyIcons.Companion.getPrint()));
                            customerReceipt = true;
                        }
                        if (!receipt.getDataMerchant().isEmpty() && !merchantReceipt) {
                            options.add(new MyListDialog.MyListOption(ListDialogItem.HISTORY_PRINT_CB_MERCHANT, activity.getString(R.string.cb_merchant_receipt), null, MyIcons.Companion.getPrint()));
                            merchantReceipt = true;
                        }
                    }
                }
            }

            MyListDialog dialog = new MyListDialog(activity, options) {
                @Override
                public void onListItemClick(int position) {
                }

                @Override
                public void onListItemClick(ListDialogItem item) {
                    if (item.equals(ListDialogItem.HISTORY_PRINT_NOTE) || item.equals(ListDialogItem.HISTORY_PRINT_TICKET)) {
                        // Printing a note or ticket promotes an ONGOING note to PAYABLE, saves
                        // that level and refreshes every row before the print service is called.
                        if (current.getLevel() == NoteTicket.ONGOING ) {
                            current.setLevel(NoteTicket.PAYABLE);
                            MyApplication.getInstance().getDatabase().sharedNoteHelper.updateLevel(current.getIdNote(), current.getLevel());
                            notifyDataSetChanged();
                        }

                        // on imprime
                        MyApplication.getInstance().getPrintService().noteOrTicket(current);
                    } else if (item.equals(ListDialogItem.HISTORY_PRINT_INVOICE)) {
                        // Without stored client information the invoice is pre-created first;
                        // otherwise it is printed, but only if a ticket printer exists.
                        if (current.getNoteClientInformation() == null) {
                            preCreateInvoice(current);
                        } else if (MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Ticket)) {
                            MyApplication.getInstance().getPrintService().invoice(current);
                        }
                    } else if (item.equals(ListDialogItem.HISTORY_PRINT_PREPARE)) {
                        MyApplication.getInstance().getPrintService().prepare(1, current);
                    } else if (item.equals(ListDialogItem.HISTORY_PRINT_HISTORY_PREPARE)) {
                        new KitchenMessageDialog(activity, current.getIdNote(), false) {
                            @Override
                            public boolean onOkClicked(String message) {
                                return false;
                            }
                        }.show();
                    } else if (item.equals(ListDialogItem.HISTORY_PRINT_RECLAM)) {

                        MyApplication.getInstance().getPrintService().prepare(16, current);

                    } else if (item.equals(ListDialogItem.HISTORY_PRINT_NO_PRICE)) {
                        if (LicenceManager.hasTicketNoPriceMangement(activity)) {
                            // The prompt is prefilled with the last title. Empty input returns
                            // false and nothing is saved or printed; a non-empty title is saved as
                            // the new default and the ticket is printed without prices.
                            new PromptDialog(activity, R.string.ticket_no_price, LocalPreferenceManager.getInstance(activity).getTicketGiftTitle(), 1, 0) {
                                @Override
                                public boolean onOkClicked(String input, boolean choice1) {
                                    if (!input.isEmpty()) {
                                        LocalPreferenceManager.getInstance(activity).putTicketGiftTitle(input);
                                        MyApplication.getInstance().getPrintService().ticketWithoutPrice(current);
                                        return true;
                                    }
                                    return false;
                                }
                            }.show();
                        } else {
                            new LicenceRestrictedDialog(activity, R.string.restricted_ticket_no_price, true).show();
                        }
                    } else if (item.equals(ListDialogItem.HISTORY_PRINT_JUSTIFICATIF)) {
                        // The print menu is dismissed before the proof dialog is created.
                        dismiss();

                        new JustificatifDialog(activity, current);

                    } else if (item.equals(ListDialogItem.HISTORY_PRINT_A4)) {
                        A4Printing printing = new A4Printing(activity, current.getCloudId());
                        printing.doWebViewPrint();
                    } else if (item.equals(ListDialogItem.HISTORY_PRINT_CB_RECEIPT)) {
                        // Receipts are read again at click time and every non-empty customer copy
                        // is sent to the printer, one call each; the merchant branch below does
                        // the same for merchant copies.
                        ArrayList<CBReceipt> receipts = MyApplication.getInstance().getDatabase().cbReceiptHelper.get(current.getIdNote());
                        if (!receipts.isEmpty()) {
                            for (CBReceipt receipt : receipts) {
                                if (receipt.getDataCustomer() != null && !receipt.getDataCustomer().isEmpty()) {
                                    MyApplication.getInstance().getPrintService().launchCBReceipt(receipt.getDataCustomer());
                                }
                            }
                        }
                    } else if (item.equals(ListDialogItem.HISTORY_PRINT_CB_MERCHANT)) {
                        ArrayList<CBReceipt> receipts = MyApplication.getInstance().getDatabase().cbReceiptHelper.get(current.getIdNote());
                        if (!receipts.isEmpty()) {
                            for (CBReceipt receipt : receipts) {
                                if (receipt.getDataMerchant() != null && !receipt.getDataMerchant().isEmpty()) {
                                    MyApplication.getInstance().getPrintService().launchCBReceipt(receipt.getDataMerchant());
                                }
                            }
                        }
                    }
                }
            };
            dialog.setTitle(R.string.print);
            dialog.show();

        } else {
            // Reversed tickets and reversals print directly as note or ticket, and not at all when
            // no ticket printer is configured.
            if (MyApplication.getInstance().getDatabase().printerHelper.havePrinter(DevicePrinter.DeviceType.Ticket)) {
                MyApplication.getInstance().getPrintService().noteOrTicket(current);
            }
        }
    }

    /**
     * Runs invoice pre-creation for this note; on success every row is refreshed and the shared
     * HistoryActivity.current, which client association sets, is cleared.
     */
    public void preCreateInvoice(final NoteTicket current) {
        new InvoiceManagement(activity, current) {
            @Override
            public void onSuccess() {
                /* Update UI */
                notifyDataSetChanged();
                HistoryActivity.current = null;
            }
        }.preCreateInvoice();
    }

    /**
     * Returns the note with this id, or null if none is in the list
     */
    public NoteTicket getItemById(long id) {
        // Null placeholders are skipped, so a spinner row never matches; the match is on note id,
        // not ticket id.
        for (NoteTicket ticket : items) {
            if (ticket != null && ticket.getIdNote() == id) {
                return ticket;
            }
        }
        return null;
    }

    /**
     * Returns null both for an out-of-range position and for a spinner placeholder.
     */
    public NoteTicket getItem(int position) {
        try {
            return items.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes a progress row; an out-of-range position throws here, unlike
        // getItem.
        return items.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public int getItemCount() {
        // Counts placeholders too, so a trailing null spinner adds one to the count the scroll
        // listener compares against.
        return items.size();
    }

    public void setLoaded() {
        // Re-enables load-more; call it once each requested load has finished.
        loading = false;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Callback the scroll listener invokes when the end of the list is reached; it runs inside the
     * scroll event.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        /**
         * Looks up the spinner inside the progress_bar layout; onBindViewHolder sets it to
         * indeterminate.
         */
        ProgressViewHolder(View v) {
            super(v);
            Debug.e("11", "ProgressViewHolder");
             progressBar = v.findViewById(R.id.progressBar1);
        }
    }
}
