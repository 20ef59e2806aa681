/*
 * Stand-in for the flow manager of the CCV OPI library (a vendor jar no registry serves), which
 * runs OPI requests against the terminal at ip:port. This stand-in plays the terminal itself: each
 * request runs on its own thread, sends the device requests a terminal sends (cashier display,
 * receipts when the till's printer is available, E-Journal) and ends with a service response that
 * accepts the amount asked (a new reference, or the one given for a reversal), except, as
 * stubs/terminal/PaymentTerminal answers, an amount of 0 or one whose cents are 51 (x.51), refused,
 * and 52 (x.52), aborted on the terminal. A refund without reference first asks the cashier for a
 * confirmation; "no" aborts it. abortRequest() stops a flow that waits for the card. The terminal
 * keeps, per address, its last transaction (for repeatLastMessage) and the totals since the last
 * final balance.
 */
package CCVCH.OPI;

import CCVCH.OPI.Message.DeviceRequest;
import CCVCH.OPI.Message.PrinterStatus;
import CCVCH.OPI.Message.ServiceResponse;
import CCVCH.OPI.Message.ServiceResponse.OverallResult;
import CCVCH.OPI.Message.ServiceResponse.RequestType;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FlowManager {

    public interface Listener {
        /** Called on the flow thread; the flow goes on when it returns. */
        void onDeviceRequest(FlowManagerEventArgs args);

        /** Called on the flow thread at the end of the flow. */
        void onServiceResponse(ServiceResponse response);
    }

    private static final long CARD_WAIT_MS = 1500;
    private static final AtomicLong sequence = new AtomicLong(1);
    private static final Map<String, ServiceResponse> lastTransactions = new HashMap<>();
    private static final Map<String, BigDecimal[]> totals = new HashMap<>();

    private final String address;
    private final PrinterStatus printerStatus;
    private final Listener listener;
    private final Object abortLock = new Object();
    private volatile boolean aborted = false;

    public FlowManager(String ip, int port, PrinterStatus printerStatus, Listener listener) {
        this.address = ip + ":" + port;
        this.printerStatus = printerStatus == null ? PrinterStatus.Available : printerStatus;
        this.listener = listener;
    }

    public void cardPayment(String amount, String currencyIso) {
        start(() -> transaction(RequestType.CardPayment, amount, currencyIso, null));
    }

    public void paymentRefund(String amount, String currencyIso) {
        start(() -> transaction(RequestType.PaymentRefund, amount, currencyIso, null));
    }

    public void paymentReversal(String amount, String currencyIso, String transactionReferenceNumber) {
        start(() -> transaction(RequestType.PaymentReversal, amount, currencyIso, transactionReferenceNumber));
    }

    public void repeatLastMessage() {
        start(() -> {
            ServiceResponse last;
            synchronized (lastTransactions) {
                last = lastTransactions.get(address);
            }
            if (last == null) {
                respond(new ServiceResponse(RequestType.RepeatLastMessage, OverallResult.Failure, "0", "", "", 2, "No transaction", false));
            } else {
                respond(new ServiceResponse(RequestType.RepeatLastMessage, OverallResult.Success, last.getAmount(), last.getCurrencyIso(),
                        last.getTransactionReferenceNumber(), 0, last.getMessage(), last.getOverallResult() == OverallResult.Success));
            }
        });
    }

    /** Login, Logoff, ContactTMS, TransmitTransactions, FinalBalance, RestartTerminal, Reprint or Status. */
    public void administration(RequestType requestType) {
        start(() -> {
            display(requestType.name());
            // Without the till's printer the terminal prints its tickets itself.
            if (requestType == RequestType.FinalBalance) {
                BigDecimal[] sums;
                synchronized (totals) {
                    sums = totals.remove(address);
                }
                if (sums == null)
                    sums = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                if (printerStatus == PrinterStatus.Available)
                    device(DeviceRequest.Device.JournalPrinter, "", "FinalBalance", lines("FINAL BALANCE", now(),
                            "TRANSACTIONS " + sums[0].toPlainString(), "DEBITS " + sums[1].toPlainString(), "CREDITS " + sums[2].toPlainString()));
            } else if (requestType == RequestType.Reprint) {
                ServiceResponse last;
                synchronized (lastTransactions) {
                    last = lastTransactions.get(address);
                }
                if (last != null && printerStatus == PrinterStatus.Available)
                    device(DeviceRequest.Device.Printer, "", "", lines("DUPLICATE", last.getRequestType().name(),
                            last.getAmount() + " " + last.getCurrencyIso(), "REF " + last.getTransactionReferenceNumber()));
            }
            device(DeviceRequest.Device.FlowEnded, "", "", "<Output/>");
            respond(new ServiceResponse(requestType, OverallResult.Success, "0", "", "", 0, requestType.name(), false));
        });
    }

    public void abortRequest() {
        synchronized (abortLock) {
            aborted = true;
            abortLock.notifyAll();
        }
    }

    private void start(Runnable flow) {
        aborted = false;
        new Thread(flow, "OPI " + address).start();
    }

    private void transaction(RequestType type, String amountText, String currencyIso, String reference) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(amountText.trim()).abs();
        } catch (RuntimeException e) {
            respond(new ServiceResponse(type, OverallResult.Failure, String.valueOf(amountText), currencyIso, "", 1, "Invalid amount", false));
            return;
        }
        String amountString = amount.toPlainString();

        if (type == RequestType.PaymentRefund) {
            FlowManagerEventArgs args = device(DeviceRequest.Device.CashierDisplay, "GetConfirmation", "",
                    lines("Refund " + amountString + " " + currencyIso + " without reference?"));
            if (!args.getDeviceResponseInBoolean()) {
                end(new ServiceResponse(type, OverallResult.Aborted, amountString, currencyIso, "", 0, "Refused by the cashier", false));
                return;
            }
        }

        display(type == RequestType.CardPayment ? "Present card" : "Present card for the refund");
        synchronized (abortLock) {
            if (!aborted) {
                try {
                    abortLock.wait(CARD_WAIT_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        int cents = amount.movePointRight(2).remainder(BigDecimal.valueOf(100)).intValue();
        if (aborted || cents == 52) {
            end(new ServiceResponse(type, OverallResult.Aborted, amountString, currencyIso, "", 0, "Aborted", false));
            return;
        }
        if (amount.signum() == 0 || cents == 51) {
            end(new ServiceResponse(type, OverallResult.Failure, amountString, currencyIso, "", 3, "Card refused", false));
            return;
        }

        String ref = reference != null && !reference.isEmpty() ? reference
                : String.format(Locale.ROOT, "%012d", sequence.getAndIncrement());
        String title = type == RequestType.CardPayment ? "PAYMENT" : type == RequestType.PaymentReversal ? "REVERSAL" : "REFUND";
        if (printerStatus == PrinterStatus.Available) {
            device(DeviceRequest.Device.Printer, "", "", lines(title, now(), amountString + " " + currencyIso, "REF " + ref, "CUSTOMER COPY"));
            device(DeviceRequest.Device.JournalPrinter, "", "Merchant", lines(title, now(), amountString + " " + currencyIso, "REF " + ref, "MERCHANT COPY"));
        }
        device(DeviceRequest.Device.EJournal, "", "", "<Output><E-Journal><TransactionInfo>"
                + "<TransactionRefNumber>" + escape(ref) + "</TransactionRefNumber>\n"
                + "<Amount>" + amountString + "</Amount>\n"
                + "<Currency>" + escape(currencyIso) + "</Currency>\n"
                + "</TransactionInfo></E-Journal></Output>");
        device(DeviceRequest.Device.FlowEnded, "", "", "<Output/>");

        synchronized (totals) {
            BigDecimal[] sums = totals.get(address);
            if (sums == null) {
                sums = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
                totals.put(address, sums);
            }
            sums[0] = sums[0].add(BigDecimal.ONE);
            if (type == RequestType.CardPayment)
                sums[1] = sums[1].add(amount);
            else
                sums[2] = sums[2].add(amount);
        }
        end(new ServiceResponse(type, OverallResult.Success, amountString, currencyIso, ref, 0, "Approved", false));
    }

    private void end(ServiceResponse response) {
        synchronized (lastTransactions) {
            lastTransactions.put(address, response);
        }
        respond(response);
    }

    private void respond(ServiceResponse response) {
        listener.onServiceResponse(response);
    }

    private void display(String text) {
        device(DeviceRequest.Device.CashierDisplay, "Display", "", lines(text));
    }

    private FlowManagerEventArgs device(DeviceRequest.Device device, String command, String ticketType, String outputXml) {
        FlowManagerEventArgs args = new FlowManagerEventArgs(new DeviceRequest(device, command, ticketType, outputXml));
        listener.onDeviceRequest(args);
        return args;
    }

    private static String lines(String... lines) {
        StringBuilder xml = new StringBuilder("<Output>");
        for (String line : lines)
            xml.append("<TextLine>").append(escape(line)).append('\n').append("</TextLine>");
        return xml.append("</Output>").toString();
    }

    private static String now() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
