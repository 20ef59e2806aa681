/*
 * Stand-in for RetrieveCardPaymentFailureReason of the Zettle (iZettle) payments SDK, which no
 * registry serves: why a card payment could not be found for a refund.
 */
package com.izettle.payments.android.payment.refunds;

public enum RetrieveCardPaymentFailureReason {
    NotFound,
    AlreadyRefunded
}
