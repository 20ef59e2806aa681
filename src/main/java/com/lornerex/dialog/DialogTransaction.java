/*
 * Each request method resets the per-request state and reads the port, IP and printer status from
 * the PreferencesManager. It then builds a new FlowManager tied to a fresh
 * DialogTransactionCallbackFromController and starts the request on it. If the port does not
 * parse, the dialog closes and reports a failure instead. The flow thread writes tickets, messages
 * and the confirmation flag through the setters, and a result method then forwards to
 * callbackResult. refreshViews redraws from the volatile fields on the UI thread and does nothing
 * while the views are absent, so state set before onViewCreated appears at the first refresh after
 * it. setCallbackResult must be called before the view is created, or the dialog dismisses itself.
 */
package com.lornerex.dialog;

import CCVCH.OPI.FlowManager;
import CCVCH.OPI.Message.PrinterStatus;
import CCVCH.OPI.Message.ServiceResponse;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.lornerex.R;
import com.lornerex.utility.PreferencesManager;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Runs one OPI request on the CCV terminal of the settings and shows its progress: the amount,
 * the terminal's messages, a yes/no when the terminal asks the cashier, and a cancel button that
 * asks the terminal to abort. The flow's device requests and result come through
 * DialogTransactionCallbackFromController; the result goes on to the DialogTransactionInterface.
 * A request may be sent right after show(), before the view exists.
 */
public class DialogTransaction extends DialogFragment {

    private static final String TAG = "CCVDialogTransaction";

    /**
     * Used for strings and for runOnUiThread. In a dialog rebuilt by the system it is null, like
     * preferencesManager.
     */
    private final Activity activity;
    private final PreferencesManager preferencesManager;
    /**
     * Signed amount of the request. It is shown and sent as its absolute value, and 0 hides the
     * amount line.
     */
    private final float amount;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DialogTransactionInterface callbackResult;
    /**
     * Flow of the latest request; each new request replaces it, and the cancel button aborts only
     * this one.
     */
    private FlowManager flowManager;
    /**
     * Kept so that a yes/no answer reaches the controller of the current flow.
     */
    private DialogTransactionCallbackFromController controllerCallback;

    // Written by the flow thread
    private volatile String customerTicket = "";
    private volatile String merchantTicket = "";
    private volatile String eJournalTicket = "";
    private volatile String transactionReference = "";
    private volatile String message = "";
    /**
     * True while the terminal waits for the cashier; it hides the progress bar and shows the
     * yes/no row.
     */
    private volatile boolean askingConfirmation = false;
    /**
     * Set only by getTimeout and cleared by the next request; it shows the retry button.
     */
    private volatile boolean timedOut = false;
    /**
     * True from the start of a request until a result method runs. It decides whether cancel
     * aborts or only closes, and which label the button shows.
     */
    private volatile boolean running = false;

    private TextView messageView;
    private ProgressBar progressBar;
    private View confirmationLayout;
    private Button cancelButton;
    private Button retryButton;

    // Used by the system when the fragment is recreated; without a callback the dialog closes.
    public DialogTransaction() {
        this.activity = null;
        this.preferencesManager = null;
        this.amount = 0;
    }

    public DialogTransaction(Activity activity, PreferencesManager preferencesManager, float amount) {
        this.activity = activity;
        this.preferencesManager = preferencesManager;
        this.amount = amount;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CCVAlertDialogStyle);
        // Back and outside touches do not close the dialog; only close() and the cancel button do.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ccv_dialog_transaction, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a result callback, as after a system recreation, the result methods could not
        // report, so the dialog closes at once.
        if (this.callbackResult == null) {
            dismiss();
            return;
        }

        TextView amountView = view.findViewById(R.id.ccv_amount);
        messageView = view.findViewById(R.id.ccv_message);
        progressBar = view.findViewById(R.id.ccv_progress);
        confirmationLayout = view.findViewById(R.id.ccv_confirmation);
        cancelButton = view.findViewById(R.id.cancel_button);
        retryButton = view.findViewById(R.id.ccv_retry);

        // The sign is dropped: -12.5 shows as 12.5, rounded by Tools, followed by the merchant's
        // currency code.
        if (amount != 0)
            amountView.setText(Tools.roundDecimals(activity, Math.abs(amount)) + " " + currency());
        else
            amountView.setVisibility(View.GONE);

        view.findViewById(R.id.ccv_yes).setOnClickListener(v -> answerConfirmation(true));
        view.findViewById(R.id.ccv_no).setOnClickListener(v -> answerConfirmation(false));
        cancelButton.setOnClickListener(v -> {
            // While a request runs, the button asks the terminal to abort. The outcome then comes
            // back through the flow, and cancel() is what closes the dialog.
            if (running && flowManager != null) {
                flowManager.abortRequest();
            } else {
                // Nothing runs (or the terminal stopped answering): only closes, the transaction
                // state stays for a later recovery.
                close();
            }
        });
        // Retry starts a new flow that asks the terminal for its last message.
        retryButton.setOnClickListener(v -> getTransactionAfterCrash());
        // Shows any state set by a request sent before the view existed.
        refreshViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null)
            return;
        final Window window = getDialog().getWindow();
        if (window == null)
            return;
        final Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        WindowManager.LayoutParams params = window.getAttributes();
        int percent = getResources().getInteger(R.integer.width_dialog_percent);
        // For example, a percent of 80 on a display 1280 pixels wide gives a dialog 1024 pixels
        // wide.
        params.width = (int) (size.x * (((float) percent) / 100));
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP;
        params.dimAmount = 0.50f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.y = 5;
        window.setAttributes(params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that refreshViews, which checks messageView, skips updates that arrive after
        // the view is gone.
        messageView = null;
        progressBar = null;
        confirmationLayout = null;
        cancelButton = null;
        retryButton = null;
    }

    public void setCallbackResult(DialogTransactionInterface callbackResult) {
        this.callbackResult = callbackResult;
    }

    public DialogTransactionInterface getCallbackResult() {
        return callbackResult;
    }

    // ------------------------------ requests ------------------------------ //

    public void sendTransactionAmount() {
        FlowManager flow = newFlow();
        if (flow != null)
            flow.cardPayment(amountText(), currency());
    }

    /**
     * Asks the terminal how the last transaction ended (after a crash or a timeout).
     */
    public void getTransactionAfterCrash() {
        FlowManager flow = newFlow();
        if (flow != null)
            flow.repeatLastMessage();
    }

    /**
     * Reverses the transaction of this reference, for the amount of the dialog.
     */
    public void getRefundFromReference(String reference) {
        FlowManager flow = newFlow();
        if (flow != null)
            flow.paymentReversal(amountText(), currency(), reference);
    }

    public void getRefundWithoutReference() {
        FlowManager flow = newFlow();
        if (flow != null)
            flow.paymentRefund(amountText(), currency());
    }

    /**
     * Login, logoff, final balance and the other terminal administration requests.
     */
    public void sendAdministration(ServiceResponse.RequestType requestType) {
        FlowManager flow = newFlow();
        if (flow != null)
            flow.administration(requestType);
    }

    /**
     * The per-request fields are reset first, so a retry or a second request never reports the
     * tickets or reference of the one before.
     */
    private FlowManager newFlow() {
        customerTicket = "";
        merchantTicket = "";
        eJournalTicket = "";
        transactionReference = "";
        message = "";
        askingConfirmation = false;
        timedOut = false;

        final int port;
        try {
            // The port is trimmed and then parsed: " 8080 " gives 8080, while "" or letters throw.
            // In that case null is returned and the caller sends nothing.
            port = Integer.parseInt(preferencesManager.getPort().trim());
        } catch (NumberFormatException e) {
            // Posted, so the dialog shown just before is in place when it closes.
            mainHandler.post(() -> {
                close();
                failed(0, activity.getString(R.string.payments_ccv_no_address));
            });
            return null;
        }
        PrinterStatus printerStatus;
        try {
            printerStatus = preferencesManager.getPrinterStatus();
        } catch (IllegalArgumentException e) {
            printerStatus = PrinterStatus.Available;
        }
        // running is set before the flow is built and refreshed, so the progress bar and the abort
        // label appear at once.
        running = true;
        // A new controller for each flow, so an answer goes to the flow that asked the question.
        controllerCallback = new DialogTransactionCallbackFromController(this);
        flowManager = new FlowManager(preferencesManager.getIp().trim(), port, printerStatus, controllerCallback);
        refreshViews();
        return flowManager;
    }

    // ------------------------- from the flow thread ------------------------- //

    public void setCustomerTicket(String ticket) {
        customerTicket = ticket == null ? "" : ticket;
    }

    public void setMerchantTicket(String ticket) {
        merchantTicket = ticket == null ? "" : ticket;
    }

    public void setEJournalTicket(String ticket, String reference) {
        eJournalTicket = ticket == null ? "" : ticket;
        // The E-Journal reference is kept as the fallback for success when the flow gives none.
        transactionReference = reference == null ? "" : reference;
    }

    public void setMessageSubTitle(String text) {
        // The text is trimmed, and blank text hides the message line.
        message = text == null ? "" : text.trim();
        refreshViews();
    }

    /**
     * Shows yes/no; the answer goes back to the waiting flow.
     */
    public void getConfirmation() {
        askingConfirmation = true;
        refreshViews();
    }

    private void answerConfirmation(boolean confirmation) {
        // The yes/no row is hidden first. If no flow was ever started, the answer goes nowhere.
        askingConfirmation = false;
        refreshViews();
        if (controllerCallback != null)
            controllerCallback.sendResultGetConfirmation(confirmation);
    }

    // ----------------------------- results ----------------------------- //

    /**
     * A payment went through; the reference is the flow's, or the E-Journal's when the flow gave
     * none.
     */
    public void success(float amount, String trxID) {
        running = false;
        // For example, a trxID of null or "" with an E-Journal reference "R1" reports "R1".
        String reference = trxID != null && !trxID.isEmpty() ? trxID : transactionReference;
        callbackResult.onPayment(amount, currency(), customerTicket, merchantTicket, eJournalTicket, reference);
        // Receipts are printed after the payment is reported, with an empty reason because the
        // payment went through.
        printTickets("");
    }

    public void success() {
        running = false;
        // Here printing comes before onSuccess, the reverse of the payment order.
        printTickets("");
        callbackResult.onSuccess();
    }

    public void cancel() {
        running = false;
        // The dialog closes first, then receipts print with the cancelled text as their reason,
        // and only then is the cancel reported.
        close();
        printTickets(activity.getString(R.string.payments_ccv_cancelled));
        callbackResult.onCancel();
    }

    public void failed(int code, String details) {
        running = false;
        // The dialog stays open after a failure. The details become the print reason, with null
        // printed as empty.
        printTickets(details == null ? "" : details);
        callbackResult.onFailed(code, details);
    }

    /**
     * The terminal stopped answering: how the transaction ended is unknown, so it can be asked
     * again; closing keeps the transaction to recover.
     */
    public void getTimeout() {
        // Unlike the other results, nothing is reported to callbackResult. The dialog stays open
        // showing the timeout text, the retry button and a close label.
        running = false;
        timedOut = true;
        message = activity.getString(R.string.payments_ccv_timeout);
        refreshViews();
    }

    private void printTickets(String reason) {
        // Nothing is printed when the terminal sent neither receipt.
        if (!customerTicket.isEmpty() || !merchantTicket.isEmpty())
            callbackResult.toPrint(customerTicket, merchantTicket, reason);
    }

    private void close() {
        // isAdded covers a dialog that is already gone. Allowing state loss lets close run after
        // the activity has saved its state, as with the posted failure.
        if (isAdded())
            dismissAllowingStateLoss();
    }

    private void refreshViews() {
        // Called from the flow thread and the UI thread alike; posting keeps every view access on
        // the UI thread.
        activity.runOnUiThread(() -> {
            if (messageView == null)
                return;
            messageView.setText(message);
            messageView.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
            // The progress bar shows only while a request runs and no question is waiting.
            progressBar.setVisibility(running && !askingConfirmation ? View.VISIBLE : View.GONE);
            confirmationLayout.setVisibility(askingConfirmation ? View.VISIBLE : View.GONE);
            retryButton.setVisibility(timedOut ? View.VISIBLE : View.GONE);
            cancelButton.setText(running ? R.string.payments_ccv_abort : R.string.payments_ccv_close);
        });
    }

    private String amountText() {
        // Float.toString keeps the float's short decimal form. For example, with 2 decimals
        // 12.345f becomes "12.345" and rounds half up to "12.35", and -3.1f becomes "3.10".
        return new BigDecimal(Float.toString(Math.abs(amount))).setScale(MyApplication.getDecimals(), RoundingMode.HALF_UP).toPlainString();
    }

    private static String currency() {
        // Every request and the amount label use the merchant account's currency code.
        return MerchantAccount.Companion.getInstance().currency.getCode();
    }
}
