/*
 * Routes payment-terminal flow events to a DialogTransaction. Each print or display request has
 * its output XML parsed into plain text, which is handed to the dialog as a customer ticket,
 * merchant ticket, e-journal or subtitle, and the request is then marked successful. A
 * cashier-display CONFIRMATION request blocks the calling thread until sendResultGetConfirmation
 * is called from another thread, which writes the user's boolean answer into the same event args
 * and wakes the waiter. Outcome callbacks mostly dismiss the dialog and report success or failure,
 * while cancel, timeout and repeat-last-message are forwarded without dismissing. TrxRfNo and the
 * merchant-ticket flag persist across calls for the life of the instance.
 */
package com.lornerex.dialog;

import CCVCH.OPI.FlowManagerEventArgs;
import CCVCH.OPI.Message.DeviceResponseInputType;

import android.util.Log;

import com.lornerex.CallbackTransaction;
import com.lornerex.utility.EnumDeviceInput;
import com.lornerex.utility.RepeatLastMessageResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class DialogTransactionCallbackFromController extends CallbackTransaction {

    private final String TAG = "DgTransactionCallback";

    private final DialogTransaction dialogTransaction;

    /**
     * Event args of the pending confirmation; sendResultGetConfirmation writes the answer into it,
     * so a CONFIRMATION request must have set it first.
     */
    private FlowManagerEventArgs posObjectController = null;
    /**
     * Last TransactionRefNumber found by any parse, kept across calls; handleEJournal passes the
     * latest value, which may come from an earlier event if the current XML has none.
     */
    private String TrxRfNo = "";
    /**
     * Once true, later journal prints are not stored, so only the first merchant ticket of this
     * instance reaches the dialog.
     */
    private boolean merchantTicketHasBeenFound = false;

    private final Object waitingLock = new Object();
    /**
     * Guarded by waitingLock; the flag, not the notify, ends the wait, so an answer given before
     * wait() starts is not lost.
     */
    private boolean confirmationReceived = false;


    public DialogTransactionCallbackFromController(DialogTransaction dialogTransaction) {
        this.dialogTransaction = dialogTransaction;
        merchantTicketHasBeenFound = false;
    }



    // Concatenates the text of the output XML and remembers the transaction reference number of an E-Journal
    private String getStringFromFlowManagerEventArgs(FlowManagerEventArgs eventArgs) {
        // Appends the text content of every child of the root, including whitespace text nodes;
        // for an E-Journal child it also stores the first TransactionRefNumber inside the first
        // TransactionInfo. For example,
        // <R><E-Journal><TransactionInfo><TransactionRefNumber>42</TransactionRefNumber></TransactionInfo></E-Journal></R>
        // yields "42" and sets TrxRfNo to "42".
        final StringBuilder result = new StringBuilder();
        try {
            String responseMsg = eventArgs.getDeviceRequest().getOutputXML();
            byte[] outputXml = responseMsg.getBytes("UTF-8");
            ByteArrayInputStream is = new ByteArrayInputStream(outputXml);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            Element docElem = doc.getDocumentElement();
            for (int i = 0; i < docElem.getChildNodes().getLength(); ++i) {
                Node node = docElem.getChildNodes().item(i);
                if (node.getNodeName().equals("E-Journal")) {
                    for (int e = 0; e < node.getChildNodes().getLength(); e++) {
                        if (node.getChildNodes().item(e).getNodeName().equals("TransactionInfo")) {
                            for (int y = 0; y < node.getChildNodes().item(e).getChildNodes().getLength(); y++) {
                                if (node.getChildNodes().item(e).getChildNodes().item(y).getNodeName().equals("TransactionRefNumber")) {
                                    Log.e(TAG, "TransactionRefNumber : " + node.getChildNodes().item(e).getChildNodes().item(y).getTextContent());
                                    TrxRfNo = node.getChildNodes().item(e).getChildNodes().item(y).getTextContent();
                                    break;
                                }
                            }
                            // Only the first TransactionInfo of an E-Journal is searched, whether
                            // or not it held a reference number.
                            break;
                        }
                    }
                }
                result.append(node.getTextContent());
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    @Override
    public void handleUnknown(FlowManagerEventArgs posObjectController) {
        Log.e(TAG, "handleUnknown =>" + posObjectController.getDeviceRequest().getOutputXML());
    }

    @Override
    public void handlePrinter(FlowManagerEventArgs posObjectController) {
        Log.e(TAG, "handlePrinter =>" + posObjectController.getDeviceRequest().getOutputXML());
        // A null or empty ticket type is treated as the customer ticket; any other type goes
        // through the merchant-ticket path.
        if (posObjectController.getDeviceRequest().getTicketType() == null || (posObjectController.getDeviceRequest().getTicketType() != null && posObjectController.getDeviceRequest().getTicketType().isEmpty())) {
            String printerInfo = getStringFromFlowManagerEventArgs(posObjectController);
            dialogTransaction.setCustomerTicket(printerInfo);
        } else {
            handleJournalPrinter(posObjectController);
        }
        // Marked successful on both branches, including when parsing failed.
        posObjectController.setSuccess(true);
    }

    @Override
    public void handleJournalPrinter(FlowManagerEventArgs posObjectController) {
        // The flag is set before parsing, so a first ticket that fails to parse still blocks later
        // ones, and an empty string is stored.
        if (!merchantTicketHasBeenFound) {
            merchantTicketHasBeenFound = true;
            Log.e(TAG, "handleJournalPrinter =>" + posObjectController.getDeviceRequest().getOutputXML());

            final StringBuilder result = new StringBuilder();
            try {
                String responseMsg = posObjectController.getDeviceRequest().getOutputXML();
                byte[] outputXml = responseMsg.getBytes("UTF-8");
                ByteArrayInputStream is = new ByteArrayInputStream(outputXml);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(is);
                Element docElem = doc.getDocumentElement();
                for (int i = 0; i < docElem.getChildNodes().getLength(); ++i) {
                    Node node = docElem.getChildNodes().item(i);
                    result.append(node.getTextContent());
                }
            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace();
            }
            dialogTransaction.setMerchantTicket(result.toString());
        }
        // Success is reported even when the ticket was skipped.
        posObjectController.setSuccess(true);
    }

    @Override
    public void handleFlowEnded(FlowManagerEventArgs posObjectController) {
        Log.e(TAG, "handleFlowEnded =>" + posObjectController.getDeviceRequest().getOutputXML());
    }

    @Override
    public void handleEJournal(FlowManagerEventArgs posObjectController) {
        Log.e(TAG, "handleEJournal =>" + posObjectController.getDeviceRequest().getOutputXML());
        // The parse must run before the next line, because it is what refreshes TrxRfNo.
        String printerInfo = getStringFromFlowManagerEventArgs(posObjectController);
        dialogTransaction.setEJournalTicket(printerInfo, TrxRfNo);
        posObjectController.setSuccess(true);
    }

    @Override
    public void handleDeliveryBox(FlowManagerEventArgs posObjectController) {
        Log.e(TAG, "handleDeliveryBox =>" + posObjectController.getDeviceRequest().getOutputXML());
    }

    @Override
    public void handleCustomerDisplay(FlowManagerEventArgs posObjectController) {
        Log.e(TAG, "handleCustomerDisplay =>" + posObjectController.getDeviceRequest().getOutputXML());
    }

    @Override
    public void handleAbortRequest(FlowManagerEventArgs posObjectController) {
        Log.e(TAG, "handleAbortRequest =>" + posObjectController.getDeviceRequest().getOutputXML());
    }


    @Override
    public void handleCashierDisplay(FlowManagerEventArgs posObjectController) {
        Log.e(TAG, posObjectController.getDeviceRequest().getXMLData());

        // Null for commands unknown to EnumDeviceInput; then only the subtitle is set.
        EnumDeviceInput cd = EnumDeviceInput.fromName(posObjectController.getDeviceRequest().getCommand());

        final StringBuilder result = new StringBuilder();
        try {
            String responseMsg = posObjectController.getDeviceRequest().getOutputXML();
            byte[] outputXml = responseMsg.getBytes("UTF-8");
            ByteArrayInputStream is = new ByteArrayInputStream(outputXml);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            Element docElem = doc.getDocumentElement();
            for (int i = 0; i < docElem.getChildNodes().getLength(); ++i) {
                Node node = docElem.getChildNodes().item(i);
                result.append(node.getTextContent());
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        // The subtitle is set before any confirmation is asked, so the prompt text is already
        // shown.
        dialogTransaction.setMessageSubTitle(result.toString());

        if (cd != null) {
            switch (cd) {
                case DECIMALS:
                    Log.e(TAG, "DECIMALS");
                    break;
                case CONFIRMATION:
                    this.posObjectController = posObjectController;

                    // Blocks until sendResultGetConfirmation delivers the user's answer
                    synchronized (waitingLock) {
                        // Cleared before asking, so an answer left from an earlier confirmation
                        // cannot end this wait at once.
                        confirmationReceived = false;
                    }
                    // Called outside the lock so the thread that delivers the answer can take
                    // waitingLock.
                    dialogTransaction.getConfirmation();
                    synchronized (waitingLock) {
                        // The loop re-checks the flag after each wake-up, so a spurious wake-up
                        // does not end the wait, and no wait happens if the answer already
                        // arrived.
                        while (!confirmationReceived) {
                            try {
                                waitingLock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // An interrupt ends the wait without an answer; the request is
                                // still marked successful below.
                                break;
                            }
                        }
                    }
                    break;
                case CHAR:
                    Log.e(TAG, "CHAR");
                    break;
                case MENU:
                    Log.e(TAG, "MENU");
                    break;
            }
        }
        // Reached for every command, and for CONFIRMATION only after the answer is in or the wait
        // was interrupted.
        posObjectController.setSuccess(true);
    }

    /**
     * Runs on the thread that has the user's answer; it sets the response type and value on the
     * pending args under the lock, then wakes the blocked handler.
     */
    public void sendResultGetConfirmation(boolean confirmation) {
        synchronized (waitingLock) {
            posObjectController.setDeviceResponseInputType(DeviceResponseInputType.Boolean);
            posObjectController.setDeviceResponseInBoolean(confirmation);
            confirmationReceived = true;
            waitingLock.notifyAll();
        }
    }

    @Override
    public void onPayment(float amount, String trxID, String message) {
        // Dismissed first, then the amount and transaction id are reported.
        dialogTransaction.dismiss();
        dialogTransaction.success(amount, trxID);
    }

    @Override
    public void onCancel() {
        // Forwarded without a dismiss here.
        dialogTransaction.cancel();
    }

    @Override
    public void onFailed(int errorId, String errorMessage) {
        dialogTransaction.dismiss();
        dialogTransaction.failed(errorId, errorMessage);
    }

    @Override
    public void onTimeout() {
        // Forwarded without a dismiss here.
        dialogTransaction.getTimeout();
    }

    @Override
    public void onActivation() {
        dialogTransaction.dismiss();
        // Each of the terminal operations below ends the same way: dismiss, then the no-argument
        // success.
        dialogTransaction.success();
    }

    @Override
    public void onDeactivation() {
        dialogTransaction.dismiss();
        dialogTransaction.success();
    }

    @Override
    public void onContactTMS() {
        dialogTransaction.dismiss();
        dialogTransaction.success();
    }

    @Override
    public void onTransmitTrx() {
        dialogTransaction.dismiss();
        dialogTransaction.success();
    }

    @Override
    public void onFinalBalance() {
        dialogTransaction.dismiss();
        dialogTransaction.success();
    }

    @Override
    public void onRestartTerminal() {
        dialogTransaction.dismiss();
        dialogTransaction.success();
    }

    @Override
    public void onRefundTransaction() {
        dialogTransaction.dismiss();
        dialogTransaction.success();
    }

    @Override
    public void onReversalTransaction() {
        dialogTransaction.dismiss();
        dialogTransaction.success();
    }

    @Override
    public void onRepeatLastMessage(RepeatLastMessageResponse repeatLastMessageResponse) {
        // Passed straight to the dialog's result callback without dismissing it.
        dialogTransaction.getCallbackResult().onRepeatLastMessage(repeatLastMessageResponse);
    }

    @Override
    public void onPrint() {
        dialogTransaction.dismiss();
        dialogTransaction.success();
    }

    @Override
    public void onStatus() {
        dialogTransaction.dismiss();
        dialogTransaction.success();
    }

}
