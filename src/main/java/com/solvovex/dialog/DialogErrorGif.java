/*
 * Shows a cash machine fault: the error code as text, the animated picture of the fault when a URL
 * is given, and a reset button that sends a reset request through the given CoinAcceptor. A
 * positive answer shows a toast and closes the dialog. A refused reset or an unreachable machine
 * keeps the dialog open and puts the reason in the subtitle, so the operator can try again.
 */
package com.solvovex.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evvador.R;
import com.evvador.dialogs.MyDialog;
import com.solvovex.CoinAcceptor;

import org.json.JSONObject;

/**
 * A hardware fault of the cash machine: its code and the machine's animation of how to clear it.
 * Once the operator has cleared it, the reset button asks the machine to start again.
 */
public class DialogErrorGif extends MyDialog {

    public DialogErrorGif(Context context, CoinAcceptor coinAcceptor, String errorCode, String urlOfGif) {
        super(context, View.inflate(context, R.layout.dialog_error_gif, null), R.string.coin_acceptor_reset, R.string.back, 0, Gravity.CENTER);
        setTitle(R.string.coin_acceptor_error);

        TextView codeView = getView().findViewById(R.id.error_gif_code);
        ImageView imageView = getView().findViewById(R.id.error_gif_image);
        codeView.setText(context.getString(R.string.coin_acceptor_error_code, errorCode));
        // Without a URL the image view is removed from the layout instead of leaving an empty
        // frame.
        if (urlOfGif != null && !urlOfGif.isEmpty())
            Glide.with(context).asGif().load(urlOfGif).into(imageView);
        else
            imageView.setVisibility(View.GONE);

        // Every press sends a new reset request, and the dialog stays open until one is answered
        // with the OK status.
        setPositiveListener(v -> coinAcceptor.request(CoinAcceptor.TYPE_RESET, 0, new CoinAcceptor.Reply() {
            @Override
            public void onAnswer(JSONObject answer) {
                if (CoinAcceptor.STATUS_OK.equals(answer.optString("status"))) {
                    Toast.makeText(getContext(), R.string.coin_acceptor_reset_done, Toast.LENGTH_LONG).show();
                    dismiss();
                } else {
                    // Shows the machine's own reason for refusing the reset.
                    setSubTitle(answer.optString("message"));
                }
            }

            @Override
            public void onFailure() {
                setSubTitle(R.string.coin_acceptor_unreachable);
            }
        }));
    }
}
