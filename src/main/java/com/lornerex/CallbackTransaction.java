/*
 * Turns the callbacks of an OPI FlowManager into abstract hooks that a subclass fills in.
 * onDeviceRequest switches on the requested device and calls its handler directly on the calling
 * thread. onServiceResponse queues the final response on the main looper, where dispatch picks
 * exactly one hook. Dispatch checks for a successful repeat-last-message first, then for an
 * aborted, timed-out or failed overall result, and only then looks at the request type, so a
 * failed card payment reaches onFailed and not onPayment. The main-thread handler is the class's
 * only state.
 */
package com.lornerex;

import CCVCH.OPI.FlowManager;
import CCVCH.OPI.FlowManagerEventArgs;
import CCVCH.OPI.Message.ServiceResponse;

import android.os.Handler;
import android.os.Looper;

import com.lornerex.utility.RepeatLastMessageResponse;

/**
 * Listener of an OPI flow. Device requests go to the handle* method of their device on the flow
 * thread, which waits for it (a handler may block for the cashier's answer). The end of the flow
 * goes to one result hook on the main thread: a failure, abort or timeout to onFailed, onCancel or
 * onTimeout, a success to the hook of the request.
 */
public abstract class CallbackTransaction implements FlowManager.Listener {

    /**
     * Bound to the main looper when the object is built, so results reach the hooks on the UI
     * thread whichever thread built the listener.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onDeviceRequest(FlowManagerEventArgs eventArgs) {
        // Any device not listed falls to handleUnknown, so each request reaches exactly one
        // handler.
        switch (eventArgs.getDeviceRequest().getDevice()) {
            case Printer:
                handlePrinter(eventArgs);
                break;
            case JournalPrinter:
                handleJournalPrinter(eventArgs);
                break;
            case EJournal:
                handleEJournal(eventArgs);
                break;
            case CashierDisplay:
                handleCashierDisplay(eventArgs);
                break;
            case CustomerDisplay:
                handleCustomerDisplay(eventArgs);
                break;
            case DeliveryBox:
                handleDeliveryBox(eventArgs);
                break;
            case AbortRequest:
                handleAbortRequest(eventArgs);
                break;
            case FlowEnded:
                handleFlowEnded(eventArgs);
                break;
            default:
                handleUnknown(eventArgs);
        }
    }

    @Override
    public void onServiceResponse(ServiceResponse response) {
        // Posting means the response is handled after this callback has returned. Responses keep
        // their order because the one handler queues them in turn.
        mainHandler.post(() -> dispatch(response));
    }

    private void dispatch(ServiceResponse response) {
        // A successful repeat is reported with the terminal's amount string, its last-transaction
        // flag, currency and reference. A repeat that failed, was aborted or timed out goes on to
        // the switches below like any other request.
        if (response.getRequestType() == ServiceResponse.RequestType.RepeatLastMessage
                && response.getOverallResult() == ServiceResponse.OverallResult.Success) {
            onRepeatLastMessage(new RepeatLastMessageResponse(response.getAmount(), response.isLastTransactionSucceeded(),
                    response.getCurrencyIso(), response.getTransactionReferenceNumber()));
            return;
        }
        // Success, and any result not listed here, falls through to the request-type switch.
        switch (response.getOverallResult()) {
            case Aborted:
                onCancel();
                return;
            case Timeout:
                onTimeout();
                return;
            case Failure:
                onFailed(response.getErrorCode(), response.getMessage());
                return;
            default:
                break;
        }
        switch (response.getRequestType()) {
            case CardPayment:
                // A null or non-numeric amount makes parseFloat throw a runtime exception, and the
                // payment is still reported, with amount 0. For example, "12.50" gives 12.5f,
                // while "abc" gives 0.
                float amount = 0;
                try {
                    amount = Float.parseFloat(response.getAmount());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                onPayment(amount, response.getTransactionReferenceNumber(), response.getMessage());
                break;
            case PaymentRefund:
                onRefundTransaction();
                break;
            case PaymentReversal:
                onReversalTransaction();
                break;
            case Login:
                onActivation();
                break;
            case Logoff:
                onDeactivation();
                break;
            case ContactTMS:
                onContactTMS();
                break;
            case TransmitTransactions:
                onTransmitTrx();
                break;
            case FinalBalance:
                onFinalBalance();
                break;
            case RestartTerminal:
                onRestartTerminal();
                break;
            case Reprint:
                onPrint();
                break;
            case Status:
                onStatus();
                break;
            default:
                // A successful response of any other request type is reported as a failure, with
                // the response's own code and message.
                onFailed(response.getErrorCode(), response.getMessage());
        }
    }

    // Device requests, on the flow thread

    public abstract void handleUnknown(FlowManagerEventArgs eventArgs);

    public abstract void handlePrinter(FlowManagerEventArgs eventArgs);

    public abstract void handleJournalPrinter(FlowManagerEventArgs eventArgs);

    public abstract void handleFlowEnded(FlowManagerEventArgs eventArgs);

    public abstract void handleEJournal(FlowManagerEventArgs eventArgs);

    public abstract void handleDeliveryBox(FlowManagerEventArgs eventArgs);

    public abstract void handleCustomerDisplay(FlowManagerEventArgs eventArgs);

    public abstract void handleAbortRequest(FlowManagerEventArgs eventArgs);

    public abstract void handleCashierDisplay(FlowManagerEventArgs eventArgs);

    // Results, on the main thread

    public abstract void onPayment(float amount, String trxID, String message);

    public abstract void onCancel();

    public abstract void onFailed(int errorId, String errorMessage);

    public abstract void onTimeout();

    public abstract void onActivation();

    public abstract void onDeactivation();

    public abstract void onContactTMS();

    public abstract void onTransmitTrx();

    public abstract void onFinalBalance();

    public abstract void onRestartTerminal();

    public abstract void onRefundTransaction();

    public abstract void onReversalTransaction();

    /**
     * Called only when the repeat itself succeeded; the flag inside tells how the earlier
     * transaction ended.
     */
    public abstract void onRepeatLastMessage(RepeatLastMessageResponse repeatLastMessageResponse);

    public abstract void onPrint();

    public abstract void onStatus();
}
