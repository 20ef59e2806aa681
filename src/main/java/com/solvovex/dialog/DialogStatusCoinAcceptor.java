/*
 * Lists the machine's stackers in a read-only list, one line per stacker, with their total value
 * as the subtitle. Each stacker value is converted by CoinAcceptor.toAmount and formatted with the
 * merchant currency symbol. The total is summed in the raw unit and converted once at the end.
 * Only the OK button is shown, and it closes the dialog.
 */
package com.solvovex.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.MyDialog;
import com.evvador.tools.Tools;
import com.solvovex.CoinAcceptor;
import com.solvovex.utility.cash.Stacker;

import java.util.ArrayList;
import java.util.List;

/**
 * Contents of the cash machine: one line per denomination (count and capacity), the total as
 * subtitle.
 */
public class DialogStatusCoinAcceptor extends MyDialog {

    public DialogStatusCoinAcceptor(Context context, List<Stacker> listStacker) {
        // The ListView is the whole content view and is cast back when the adapter is set.
        super(context, new ListView(context), R.string.ok, 0, 0, Gravity.CENTER);
        setTitle(R.string.coin_acceptor_stackers);
        // No negative label is passed, so the button is hidden.
        setNegativeVisibility(View.GONE);
        setPositiveListener(v -> dismiss());

        String symbol = MerchantAccount.Companion.getInstance().currency.getSymbol();
        List<String> lines = new ArrayList<>();
        long total = 0;
        for (Stacker stacker : listStacker) {
            String denomination = Tools.roundDecimals(context, CoinAcceptor.toAmount(stacker.getValue())) + symbol;
            String line = context.getString(stacker.isCoin() ? R.string.coin_acceptor_stacker_coin : R.string.coin_acceptor_stacker_note,
                    denomination, stacker.getQuantity(), stacker.getCapacity());
            // A disabled stacker is marked but still counted in the total.
            if (!stacker.isEnabled())
                line += " " + context.getString(R.string.coin_acceptor_stacker_disabled);
            lines.add(line);
            // The cast widens the value before the multiply, so large counts don't overflow the
            // product; for example, value 500 with quantity 12 adds 6000 to the raw total.
            total += (long) stacker.getValue() * stacker.getQuantity();
        }
        ((ListView) getView()).setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, lines));
        setSubTitle(context.getString(R.string.coin_acceptor_stackers_total, Tools.roundDecimals(context, CoinAcceptor.toAmount(total)) + symbol));
    }
}
