package com.velrelin;

/**
 * Outcome of a card job started by CreditCardPaymentManager.execute(). The result may be null,
 * for a cancellation or a failure that has nothing to report.
 */
public interface RunnableArg {

    void success(PaymentResult result);

    void cancelled(PaymentResult result);

    void failed(PaymentResult result);
}
