/*
 * Lists the payment movements of a ticket in a RecyclerView, grouping them by payer number under
 * header rows. The PaymentArrayList passed in is shared with the CashInterface host. This adapter
 * removes or appends movements in it and then calls activity.update(), while
 * notifyDataSetChanged(int) sorts it and rebuilds the flat listLineItem that RecyclerView actually
 * reads. Tapping or long-pressing a content row goes through confirmDelete, which either refuses,
 * starts a negative-amount payment through the card payment manager or the coin acceptor dialog,
 * or removes the line. Header rows show each payer's remaining and total amount, taken from the
 * ticket set by setTicketFromActivity.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.CashInterface;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.Payer;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.manager.PermissionManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.PaymentArrayList;
import com.velrelin.CreditCardPaymentManager;
import com.velrelin.PaymentParams;
import com.velrelin.PaymentResult;
import com.velrelin.RunnableArg;
import com.solvovex.CoinAcceptor;
import com.solvovex.dialog.DialogErrorGif;
import com.solvovex.dialog.DialogStatusCoinAcceptor;
import com.solvovex.dialog.DialogTransactionPayment;
import com.solvovex.utility.cash.Stacker;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class PaymentAdapter extends RecyclerView.Adapter {

    public static final String TAG = "PaymentAdapter";

    private static final int VIEW_TYPE_CONTENT = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    /**
     * Shared with the host activity; indexes passed to confirmDelete, performDelete and remove
     * refer to this list, not to listLineItem.
     */
    private final PaymentArrayList list;
    /**
     * Read only when binding header rows; while it is null, header rows get no text, colours or
     * click listener.
     */
    private NoteTicket ticketFromActivity = null;
    /**
     * Flattened rows (headers plus movements) that RecyclerView positions index into; rebuilt only
     * by updateData.
     */
    private List<LineItem> listLineItem;
    private final CashInterface activity;
    private final Activity ctx;

    public PaymentAdapter(Activity _ctx, CashInterface activity, PaymentArrayList _list) {
        this.activity = activity;
        this.ctx = _ctx;
        this.list = _list;

        listLineItem = new ArrayList<>();
    }

    public void setTicketFromActivity(NoteTicket ticketFromActivity) {this.ticketFromActivity = ticketFromActivity;}

    /**
     * Walks the movements in order and starts a new section whenever the payer title changes.
     * Example with payers [1,1,2,0]: header P1 at 0, rows at 1 and 2, header P2 at 3
     * (sectionFirstPosition 2+1=3), row at 4, then the payer-less row at 5 with no header and
     * sectionFirstPosition 3+2=5. Leading movements without a payer match the initial empty title,
     * so they keep sectionManager -1 and sectionFirstPosition 0.
     */
    private void updateData(PaymentArrayList paymentlist) {
        listLineItem = new ArrayList<>();

        int countHeaderRow = 0;
        String payer = "";
        int sectionManager = -1;
        int sectionFirstPosition = 0;
        LineItem lineItemHeader = null;
        for (int i=0;i < paymentlist.size();i++) {
            String titlename = "";
            if (paymentlist.get(i).getnPayer() > 0 && paymentlist.get(i).getnPayer() != 0 ) {
                titlename = ctx.getString(R.string.payer)+" : "+paymentlist.get(i).getnPayer();
            }
            if (!TextUtils.equals(payer, titlename)) {
                payer = titlename;
                sectionManager = (sectionManager + 1) % 2;
                // Adding the headers already inserted turns the movement index into an index in
                // listLineItem.
                sectionFirstPosition = i + countHeaderRow;

                // Payer-less movements get an empty title, so they start a section without a
                // header row, and the header reference is cleared so their count is not added to
                // the previous payer.
                if(!titlename.isEmpty()) {
                    countHeaderRow++;
                    lineItemHeader = new LineItem(paymentlist.get(i), true, sectionManager, sectionFirstPosition);
                    listLineItem.add(lineItemHeader);
                } else {
                    lineItemHeader = null;
                }
            }
            if(lineItemHeader != null) {
                // Counts the movements of the current payer section on its header row.
                lineItemHeader.quantity++;
            }

            LineItem lineItem = new LineItem(paymentlist.get(i), false, sectionManager, sectionFirstPosition);
            listLineItem.add(lineItem);
        }

        super.notifyDataSetChanged();

    }

    public PaymentArrayList getList() {
        return list;
    }

    /**
     * One display row; sectionManager alternates between 0 and 1 from one section to the next, and
     * quantity is only incremented on header rows.
     */
    public static class LineItem {
        public boolean isHeader;
        public Movement movement;
        public int sectionManager;
        public int sectionFirstPosition;
        public int quantity; // number of lines counted under the header

        public LineItem(Movement movement,boolean isHeader, int sectionManager, int sectionFirstPosition) {
            this.isHeader = isHeader;
            this.sectionManager = sectionManager;
            this.quantity = 0;
            this.sectionFirstPosition = sectionFirstPosition;
            this.movement = movement;
        }
    }



    /**
     * Several payment mean ids (-30, -49, -15) are locked: -30 when the ticket has an orderId, and
     * all three once the ticket level is above NoteTicket.PAYABLE; those calls return without any
     * dialog.
     */
    public void confirmDelete(int position) {

        if (activity.getTicket() != null && activity.getTicket().orderId > 0 && list.get(position).getPaymentMean().getId() == -30L) {
            Debug.d(TAG, "Ne pas supprimer les arrhes");
            return;
        }
        if (activity.getTicket() != null && activity.getTicket().getLevel() > NoteTicket.PAYABLE && list.get(position).getPaymentMean().getId() == -30L) {
            return;
        }
        if (activity.getTicket() != null && activity.getTicket().getLevel() > NoteTicket.PAYABLE && list.get(position).getPaymentMean().getId() == -49L) {
            return;
        }
        if (activity.getTicket() != null && activity.getTicket().getLevel() > NoteTicket.PAYABLE && list.get(position).getPaymentMean().getId() == -15L) {
            return;
        }
        // A -9 line goes to the coin acceptor only when one is available and the online preference
        // is set; otherwise it falls through to the card-manager confirmation below.
        if (list.get(position).getPaymentMean().getId() == -9L && MyApplication.getInstance().getCoinAcceptor(ctx) != null && LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.IS_COIN_ACCEPTOR_ONLINE, false)) {

            PermissionManager.execute(ctx,
                    26,
                    () -> { payWithCoinAcceptor(position); }
            );

            return;
        }

        new ConfirmDialog(R.string.ok, R.string.back, null, ctx.getString(R.string.confirm_refund), ctx){
            @Override
            public void onValid() {

                // -99 is used as the note id when no ticket is attached.
                long noteID = -99;
                if(activity.getTicket() != null) {
                    noteID = activity.getTicket().getIdNote();
                }

                // Same mean, dates, document and tips as the selected line, but with the amount
                // negated and the current logged operator.
                PaymentParams params = new PaymentParams(list.get(position).getPaymentMean(),
                        - list.get(position).getAmount(),
                        noteID,
                        list.get(position).getServiceDate(),
                        list.get(position).getDate(),
                        list.get(position).getDocument(),
                        MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(),
                        list.get(position).getTips());

                Boolean paymentHandled = CreditCardPaymentManager.getInstance().execute(ctx, params, new RunnableArg() {
                    @Override
                    public void success(PaymentResult argument) {
                        activity.updatePayment(argument.getMovements());
                        activity.update();
                    }

                    @Override
                    public void cancelled(PaymentResult argument) {
                        Debug.d("ConfirmDialog", "cancelled is false");
                    }

                    @Override
                    public void failed(PaymentResult argument) {
                        Debug.d("ConfirmDialog", "failed is false");
                    }
                });

                // When the manager does not take the payment, the line is removed locally instead,
                // subject to the extra checks in performDelete.
                if(!paymentHandled){
                    Debug.d("ConfirmDialog", "paymentHandled is false");
                    performDelete(position);
                }
            }

            @Override
            public void onCancel() {

            }
        }.show();

    }

    /**
     * Pays the negated amount of the selected line back through the coin acceptor dialog and
     * reacts to its payment, incomplete-transaction and error callbacks; the position is captured
     * by every callback.
     */
    private void payWithCoinAcceptor(int position) {
        CoinAcceptor coinAcceptorFromPrincipaleModule = MyApplication.getInstance().getCoinAcceptor(ctx);

        if(coinAcceptorFromPrincipaleModule != null){

            // The dialog receives the negated amount, so a line of 10 is handled as -10.
            new DialogTransactionPayment(ctx, - list.get(position).getAmount(), coinAcceptorFromPrincipaleModule){

                @Override
                public void payment(String comment, float sum, float sumRefund) {
                    // A completed payment marks the acceptor as online again.
                    LocalPreferenceManager.getInstance(ctx).putBoolean(LocalPreferenceConstant.IS_COIN_ACCEPTOR_ONLINE, true);
                    try {
                        // The original line stays in the list; a clone with quantity -1 is
                        // appended to record the reversal, and activity.update() refreshes the
                        // host.
                        Movement movement = list.get(position).clone();
                        movement.setQuantity(-1);
                        list.add(movement);
                        activity.update();

                    } catch (CloneNotSupportedException e) {
                        e.printStackTrace();
                    }

                }



                @Override
                public void cancel(String comment) {
                }

                @Override
                public void listStackerInformations(List<Stacker> listStacker) {
                    new DialogStatusCoinAcceptor(ctx, listStacker).show();
                }

                @Override
                public void incompleteTransaction(float valueOfCoinsPaid, float valueOfBillPaid, float totalToReturnToClient) {

                    // Retry callback that replays payment() with the amounts already taken.
                    Callable<Void> onTryIncompleteTransactionAgain = new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            payment("", valueOfCoinsPaid, valueOfBillPaid);
                            return null;
                        }
                    };

                    HashMap<String, String> labelData = new HashMap<>();
                    // The tracing entry gets the HTML-stripped text, while the alert below
                    // receives the raw formatted resource string.
                    String errorMessage = Html.fromHtml(ctx.getResources().getString(R.string.coin_acceptor_incomplete_transaction, String.valueOf(totalToReturnToClient), MerchantAccount.Companion.getInstance().currency.getCode())).toString();
                    labelData.put("data_1", errorMessage);
                    MyApplication.getInstance().getTracing().addCustomOperation(ctx, CustomEvents.CASH_RECYCLER, TracingDatabaseManager.getJsonLine(ctx, CustomEvents.CASH_RECYCLER, labelData).toString());


                    errorMessage = ctx.getResources().getString(R.string.coin_acceptor_incomplete_transaction, String.valueOf(totalToReturnToClient), MerchantAccount.Companion.getInstance().currency.getCode());

                    new MyAlertDialog(R.string.coin_acceptor, errorMessage, ctx, onTryIncompleteTransactionAgain).show();

                }

                @Override
                public void coinsInserted(float sumCoinAmount, String stringCoinAmount) {

                }

                @Override
                public void error(Bundle result) {
                    int typeError = result.getInt("TypeError");
                    String typeErrorMessage = result.getString("TypeErrorMessage");
                    HashMap<String, String> labelData = new HashMap<>();

                    // Error codes not handled here leave the transaction dialog open and do
                    // nothing else.
                    switch (typeError){

                        case 3:
                            dismiss();
                            String errorMessage = Html.fromHtml(ctx.getResources().getString(R.string.coin_acceptor_occupy_by_other)).toString();
                            new MyAlertDialog(R.string.coin_acceptor, errorMessage, ctx, null).show();

                            break;
                        case 11:
                            dismiss();
                            errorMessage = Html.fromHtml(ctx.getResources().getString(R.string.coin_acceptor_exclusive_error_transaction)).toString();


                            labelData.put("data_1", ctx.getResources().getString(R.string.coin_acceptor_exclusive_error_transaction));
                            MyApplication.getInstance().getTracing().addCustomOperation(ctx, CustomEvents.CASH_RECYCLER, TracingDatabaseManager.getJsonLine(ctx, CustomEvents.CASH_RECYCLER, labelData).toString());


                            new MyAlertDialog(R.string.coin_acceptor, errorMessage, ctx, null).show();
                            break;

                        case 10:
                            // Unlike the other branches, the reversal is recorded only through the
                            // alert's callback.
                            dismiss();
                            // on confirmation, record the refund movement anyway
                            Callable<Void> callback = new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    try {
                                        Movement movement = list.get(position).clone();
                                        movement.setQuantity(-1);
                                        list.add(movement);
                                        activity.update();

                                    } catch (CloneNotSupportedException e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }
                            };

                            errorMessage = Html.fromHtml(ctx.getResources().getString(R.string.coin_acceptor_no_enough_change, String.valueOf(Math.abs(amountToPay)))).toString();

                            labelData.put("data_1", ctx.getResources().getString(R.string.coin_acceptor_change_shortage_error, String.valueOf(Math.abs(amountToPay))));
                            MyApplication.getInstance().getTracing().addCustomOperation(ctx, CustomEvents.CASH_RECYCLER, TracingDatabaseManager.getJsonLine(ctx, CustomEvents.CASH_RECYCLER, labelData).toString());



                            new MyAlertDialog(R.string.coin_acceptor, errorMessage, ctx, callback).show();
                            break;
                        case 23:
                            dismiss();
                            String message = ctx.getResources().getString(R.string.coin_acceptor_disable_from_error);
                            // Prompts only while the acceptor is still considered online; the
                            // preference defaults to true here.
                            if(LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.IS_COIN_ACCEPTOR_ONLINE, true)) {
                                new ConfirmDialog(R.string.valid, R.string.action_cancel, ctx.getResources().getString(R.string.coin_acceptor), Html.fromHtml(message).toString(), ctx, true) {
                                    @Override
                                    public void onCancel() {
                                        Toast.makeText(ctx, "Solvovex déconnecté", Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onValid() {

                                        // Going offline requires passing the permission check for
                                        // action 28; cancelling only shows a toast.
                                        PermissionManager.execute(ctx,
                                                28,
                                                () -> { LocalPreferenceManager.getInstance(ctx).putBoolean(LocalPreferenceConstant.IS_COIN_ACCEPTOR_ONLINE, false); }
                                        );
                                    }
                                }.show();
                            }
                            break;

                        // This branch keeps the transaction dialog open and shows the error GIF
                        // dialog on top of it.
                        case 99:
                            String errorCode = result.getString("errorCode");
                            String urlOfGif = result.getString("urlOfGif");


                            labelData.put("data_1", ctx.getResources().getString(R.string.coin_acceptor_error));
                            MyApplication.getInstance().getTracing().addCustomOperation(ctx, CustomEvents.CASH_RECYCLER, TracingDatabaseManager.getJsonLine(ctx, CustomEvents.CASH_RECYCLER, labelData).toString());


                            DialogErrorGif dialogTransactionErrorAll = new DialogErrorGif(ctx, coinAcceptorFromPrincipaleModule, errorCode, urlOfGif);
                            dialogTransactionErrorAll.show();
                            break;
                    }
                }
            }.show();


        }
        else{
            // No acceptor is available, so only a toast with the acceptor label is shown.
            Toast.makeText(ctx, ctx.getResources().getString(R.string.coin_acceptor), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lines with mean -16, and -15 lines once the ticket level is above NoteTicket.PAYABLE, are
     * kept; the result is true in every case, whether or not a line was removed.
     */
    public boolean performDelete(int position) {

        if (list.get(position).getPaymentMean().getId() == -16L) {
            return true;
        }
        if (activity.getTicket() != null && activity.getTicket().getLevel() > NoteTicket.PAYABLE && list.get(position).getPaymentMean().getId() == -15L) {
            return true;
        }

        remove(position);
        return true;
    }

    /**
     * Removes from the shared list and lets the host refresh; the display rows are rebuilt only
     * when notifyDataSetChanged(int) runs.
     */
    public void remove(int position) {

        list.remove(position);
        activity.update();
    }


    /**
     * Sums getSumForOrder over the movements in list, not the display rows, so header rows never
     * count, and rounds the total to two decimals with Tools.round.
     */
    public float getSum() {
        float total = 0;
        for (Movement movement : list) {
            total += movement.getSumForOrder();
        }
        return Tools.round(total, 2);
    }

    public Object getItem(int index) {
        return null;
    }

    /**
     * Counts movements only; getItemCount also counts header rows.
     */
    public int getCount() {
        return list.size();
    }
    public void notifyDataChanged() {
        notifyDataSetChanged(0);
    }

    /**
     * Sorts only when the first movement has a payer. Movements with no payer sort after those
     * with one, and Collections.sort is stable, so those movements keep their relative
     * order.
     */
    public void notifyDataSetChanged(int position) {

        if (list != null && !list.isEmpty() && list.size() > 1 && list.get(0).getnPayer() > 0) {
            // Example: payers [2,0,1] become [1,2,0], since 0 maps to Integer.MAX_VALUE; [0,2,1]
            // is left unsorted because its first movement has no payer.
            Collections.sort(list,
                    (lhs, rhs) -> Integer.compare(lhs.getnPayer() > 0 ? lhs.getnPayer() : Integer.MAX_VALUE,
                            rhs.getnPayer() > 0 ? rhs.getnPayer() : Integer.MAX_VALUE));
        }

        updateData(list);
    }

    /**
     * One holder class serves both layouts: header binding uses only textView, content binding
     * uses the other views.
     */
    public static class PaymentViewHolder extends RecyclerView.ViewHolder {

        private final TextView quantity;
        private final TextView name;
        private final TextView comment;
        private final TextView tips;
        private final TextView total;
        private final LinearLayout linearLayout;
        private final TextView textView;


        public PaymentViewHolder(View v) {
            super(v);

            quantity = v.findViewById(R.id.adapter_payment_quantity);
            name = v.findViewById(R.id.adapter_payment_name);
            comment = v.findViewById(R.id.adapter_payment_comment);
            tips = v.findViewById(R.id.adapter_payment_tips);
            total = v.findViewById(R.id.adapter_payment_total);
            linearLayout = v.findViewById(R.id.linearLayoutPayementAdapter);
            textView = v.findViewById(android.R.id.text1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Row kind comes from listLineItem, so it stays consistent with getItemCount.
        return listLineItem.get(position).isHeader ? VIEW_TYPE_HEADER : VIEW_TYPE_CONTENT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Any type other than header inflates the content row layout.
        if (viewType != VIEW_TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_payment, parent, false);

            return new PaymentViewHolder(view);
        } else{
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.header_grid_kitchen,parent,false);

            return new PaymentViewHolder(view);
        }
    }

    private void bindViewHolder(RecyclerView.ViewHolder viewHolder) {
        PaymentViewHolder holder = (PaymentViewHolder) viewHolder;
        // Reads the holder's current adapter position rather than a passed index, then looks the
        // row up in listLineItem.
        int position = holder.getAdapterPosition();
        holder.quantity.setText(String.valueOf(listLineItem.get(position).movement.getQuantity()));

        String paymentMeanName = listLineItem.get(position).movement.getPaymentMean().getName();
        // Conversion rates 0 and 1 show no converted amount; a sum of 10 with conversion 0.5
        // appends "(20.0)" after the name, as Tools.round returns it.
        if(listLineItem.get(position).movement.getPaymentMean().getConversion() != 1 && listLineItem.get(position).movement.getPaymentMean().getConversion() != 0) {
            paymentMeanName += " (" + Tools.round(listLineItem.get(position).movement.getSum() / listLineItem.get(position).movement.getPaymentMean().getConversion() , 2) + ")";
        }

        holder.name.setText(paymentMeanName);

        // Comments are hidden for mean -39 even when present.
        if (listLineItem.get(position).movement.getComment() != null && !listLineItem.get(position).movement.getComment().isEmpty() && listLineItem.get(position).movement.getPaymentMean().getId() != -39L) {
            holder.comment.setText(listLineItem.get(position).movement.getComment());
            holder.comment.setVisibility(View.VISIBLE);
        } else {
            holder.comment.setVisibility(View.GONE);
        }

        // Tips appear only when strictly positive.
        if (listLineItem.get(position).movement.getTips() > 0) {
            holder.tips.setText(ctx.getResources().getString(R.string.payment_tips, Tools.roundDecimals(ctx, listLineItem.get(position).movement.getTips())) + MerchantAccount.Companion.getInstance().currency.getSymbol());
            holder.tips.setVisibility(View.VISIBLE);
        } else {
            holder.tips.setVisibility(View.GONE);
        }
        holder.total.setText(String.format("%s%s", Tools.roundDecimals(ctx, listLineItem.get(position).movement.getSum()), MerchantAccount.Companion.getInstance().currency.getSymbol()));


        holder.linearLayout.setOnClickListener(view -> {
            // Maps the tapped display row back to its index in list, since headers shift
            // positions. With rows [H1, m0, m1, H2, m2, m3], tapping row 4 passes the index of m2,
            // which is 2.
            confirmDelete(list.indexOf(listLineItem.get(holder.getAdapterPosition()).movement));
        });

        holder.linearLayout.setOnLongClickListener(view -> {
            confirmDelete(list.indexOf(listLineItem.get(holder.getAdapterPosition()).movement));
            return true;
        });

    }

    /**
     * Colours the header green with white text once the payer has paid, light grey with black text
     * otherwise. It shows remaining over total, and tapping it asks the host to remove that payer.
     */
    private void bindViewHolderHeader(RecyclerView.ViewHolder viewHolder){
        PaymentViewHolder holder = (PaymentViewHolder) viewHolder;
        int position = holder.getAdapterPosition();
        Movement movement = listLineItem.get(position).movement;
        Payer payer = null;
        if(ticketFromActivity != null) {
            payer = ticketFromActivity.getPayer(movement.getnPayer());
        }
        if(payer != null) {
            String payerName = payer.getName();

            if (payer.hasPayed()) {
                holder.textView.setBackgroundColor(ctx.getResources().getColor(R.color.green));
                holder.textView.setTextColor(ctx.getResources().getColor(R.color.white));
            } else {
                holder.textView.setBackgroundColor(ctx.getResources().getColor(R.color.light_grey));
                holder.textView.setTextColor(ctx.getResources().getColor(R.color.black));
            }

            // A negative remainder, as after an overpayment, is shown as 0.
            float restToPay = Tools.round(ticketFromActivity.getPayments().getRestTotalToPay(payer), 2);
            if( restToPay < 0 ){
                restToPay = 0;
            }
            holder.textView.setText(payerName+" ( "+payer.getNumberPayerInCharge()+" "+ctx.getResources().getString(R.string.part_payer)+" ) "+ Tools.roundDecimals(ctx,restToPay)+"/"+Tools.roundDecimals(ctx,payer.getTotalToPay())+ MerchantAccount.Companion.getInstance().currency.getSymbol());
            // The lambda needs an effectively final copy because payer is reassigned above.
            Payer clickedPayer = payer;
            holder.textView.setOnClickListener(e -> {
                activity.removePayer(clickedPayer.getNumberPayer());
            });

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Uses the holder's adapter position, like both bind methods, instead of the position
        // parameter.
        if (listLineItem.get(holder.getAdapterPosition()).isHeader) {
            bindViewHolderHeader(holder);
        } else {
            bindViewHolder(holder);
        }
    }

    @Override
    public int getItemCount() {
        // Includes header rows, so it can be larger than getCount().
        return listLineItem.size();
    }
}
