/*
 * Stand-in for the service response of the CCV OPI library (a vendor jar no registry serves): the
 * end of a flow. Amounts are decimal strings in major units ("12.50").
 */
package CCVCH.OPI.Message;

public class ServiceResponse {

    public enum RequestType {
        CardPayment,
        PaymentRefund,
        PaymentReversal,
        RepeatLastMessage,
        Login,
        Logoff,
        ContactTMS,
        TransmitTransactions,
        FinalBalance,
        RestartTerminal,
        Reprint,
        Status
    }

    public enum OverallResult {
        Success,
        Failure,
        Aborted,
        Timeout
    }

    private final RequestType requestType;
    private final OverallResult overallResult;
    private final String amount;
    private final String currencyIso;
    private final String transactionReferenceNumber;
    private final int errorCode;
    private final String message;
    private final boolean lastTransactionSucceeded;

    public ServiceResponse(RequestType requestType, OverallResult overallResult, String amount, String currencyIso,
                           String transactionReferenceNumber, int errorCode, String message, boolean lastTransactionSucceeded) {
        this.requestType = requestType;
        this.overallResult = overallResult;
        this.amount = amount;
        this.currencyIso = currencyIso;
        this.transactionReferenceNumber = transactionReferenceNumber;
        this.errorCode = errorCode;
        this.message = message;
        this.lastTransactionSucceeded = lastTransactionSucceeded;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public OverallResult getOverallResult() {
        return overallResult;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrencyIso() {
        return currencyIso;
    }

    public String getTransactionReferenceNumber() {
        return transactionReferenceNumber;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /** For RepeatLastMessage: whether the transaction it repeats went through. */
    public boolean isLastTransactionSucceeded() {
        return lastTransactionSucceeded;
    }
}
