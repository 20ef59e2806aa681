/*
 * Renders a list of advance payments in a RecyclerView, one row per payment showing its formatted
 * date, its amount with the merchant currency symbol, and the names of the payment means it used.
 * The fragment supplies the list, and its activity is kept for amount rounding and for the delete
 * button's font. The list is held by reference, so setAdvancePayments and clear change what
 * getItemCount reports but leave notifying the RecyclerView to the caller. Each row's print button
 * passes its payment to the application's print service.
 */
package com.evvador.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.datas.payment.Movement;
import com.evvador.fragments.EditClientAdvancePaymentFragment;
import com.evvador.tools.FontManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.button.MaterialButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AdvancePaymentRecyclerAdapter extends RecyclerView.Adapter<AdvancePaymentRecyclerAdapter.ViewHolder> {

    public static String TAG = "AdvPaytRecyclerAdapter";

    private final Activity activity;
    /**
     * Shared with the caller rather than copied, so clear() empties the caller's own list.
     */
    private ArrayList<AdvancePayment> advancePayments;

    public AdvancePaymentRecyclerAdapter(EditClientAdvancePaymentFragment fragment, ArrayList<AdvancePayment> advancePayments) {
        this.advancePayments = advancePayments;

        // The activity is read once here, so the fragment should already be attached when the
        // adapter is built.
        activity = fragment.getActivity();
    }

    /**
     * Swaps the backing list only; the caller must call a notify method for rows to redraw.
     */
    public void setAdvancePayments(ArrayList<AdvancePayment> advancePayments) {
        this.advancePayments = advancePayments;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_advance_payment, parent, false);

        // Return a new holder instance
        return new ViewHolder(v);
    }

    public void clear() {
        advancePayments.clear();
    }

    @Override
    public int getItemCount() {
        return advancePayments.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final AdvancePayment advancePayment = advancePayments.get(position);

        try {
            // Stored dates are parsed as "yyyy-MM-dd HH:mm:ss" and shown as weekday, day, month
            // name, year and time in the device locale; on a ParseException the error is logged
            // and the date view keeps its current text.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(advancePayment.getDate());
            SimpleDateFormat sdf2 = new SimpleDateFormat("EEEE d MMMM yyyy - HH:mm:ss", Locale.getDefault());
            String string = sdf2.format(date);
            holder.advancePaymentDate.setText(string + "");
        } catch (ParseException e) {
            Debug.e(TAG, "ParseException", e);
        }

        // The amount is rounded by Tools.roundDecimals and the currency symbol is appended with no
        // space between them.
        holder.advancePaymentTotal.setText(String.format("%s%s", Tools.roundDecimals(activity, advancePayment.getAmount()), MerchantAccount.Companion.getInstance().currency.getSymbol()));

        // One line per movement, holding its payment mean's name; a payment with no movements
        // shows empty detail text.
        final ArrayList<String> detailsList = new ArrayList<>();
        for (Movement movement : advancePayment.getPayments()) {
            detailsList.add(movement.getPaymentMean().getName());
        }

        holder.advancePaymentDetail.setText(TextUtils.join("\n", detailsList));
        holder.printIcon.setOnClickListener(v -> MyApplication.getInstance().getPrintService().advancePayment(advancePayment));
        // The delete button is hidden on every row, so rows here can only be printed.
        holder.deleteIcon.setVisibility(View.GONE);
        // The tag lets code holding the row view get back to its payment.
        holder.itemView.setTag(advancePayment);
    }

    /**
     * Not static, so the holder can reach the adapter's activity to load the FontAwesome typeface
     * for the delete button.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView advancePaymentTotal;
        MaterialButton printIcon;
        TextView advancePaymentDate, advancePaymentDetail;
        MaterialButton deleteIcon;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            advancePaymentDate = itemView.findViewById(R.id.AdvancePaymentDate);
            printIcon = itemView.findViewById(R.id.PrintIcon);
            deleteIcon = itemView.findViewById(R.id.DeleteIcon);
            advancePaymentDetail = itemView.findViewById(R.id.AdvancePaymentDetail);
            deleteIcon.setTypeface(FontManager.getFontAwesome(activity));

            advancePaymentTotal = itemView.findViewById(R.id.AdvancePaymentTotal);
        }
    }
}
