package com.evvador.dialogs;

import android.app.Activity;

import com.evvador.R;
import com.evvador.datas.Order;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.tools.Tools;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.utility.MyApplication;
import com.mikepenz.materialdrawer.holder.ImageHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Cashes several orders at once: lists the payment means of the till (built-in ones first, as on
 * the payment screen) and hands the one picked to onSelect. The subtitle gives the number of
 * orders and what is left to pay on them.
 */
public abstract class FastCashOrderDialog extends MyListDialog {
    public static final String TAG = "FastCashOrderDialog";

    private final List<PaymentMean> paymentMeans;

    public FastCashOrderDialog(Activity activity, ArrayList<Order> orders) {
        this(activity, orders, getPaymentMeans(activity));
    }

    private FastCashOrderDialog(Activity activity, ArrayList<Order> orders, List<PaymentMean> paymentMeans) {
        super(activity, getOptions(paymentMeans));
        this.paymentMeans = paymentMeans;

        float rest = 0;
        // getAlreadyPayed gives -999 when the order has no payment field.
        for (Order order : orders)
            rest += order.getTotal() - Math.max(0, order.getAlreadyPayed());

        setTitle(R.string.cash);
        setSubTitle(activity.getString(R.string.fast_cash_orders, orders.size(),
                Tools.roundDecimals(activity, rest) + MerchantAccount.Companion.getInstance().currency.getSymbol()));
    }

    private static List<PaymentMean> getPaymentMeans(Activity activity) {
        List<PaymentMean> paymentMeans = MyApplication.getInstance().getDatabase().paymentMeanHelper.get(true);
        paymentMeans.addAll(0, MovementConstant.getStatic(activity, true, true, true, true));
        return paymentMeans;
    }

    /**
     * Each option id is the index of its mean in the list.
     */
    private static ArrayList<MyListOption> getOptions(List<PaymentMean> paymentMeans) {
        ArrayList<MyListOption> options = new ArrayList<>();
        for (int i = 0; i < paymentMeans.size(); i++)
            options.add(new MyListOption(i, paymentMeans.get(i).getName(), null, new ImageHolder(paymentMeans.get(i).getRessource())));
        return options;
    }

    @Override
    public void onListItemClick(int id) {
        onSelect(paymentMeans.get(id));
    }

    @Override
    public void onListItemClick(ListDialogItem item) {
    }

    public abstract void onSelect(PaymentMean paymentMean);
}
