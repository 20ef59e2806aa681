/*
 * Stand-in for SumUpPayment of the SumUp merchant SDK (served only from SumUp's own repository):
 * a checkout request. The tip is charged on top of the total.
 */
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {

    final BigDecimal total;
    final BigDecimal tip;
    final String currency;
    /**
     * Stored only: SumUpAPI.checkout here passes none of these three on, while the SumUp SDK shows
     * the title and prefills its receipt screen.
     */
    final String title;
    final String receiptEmail;
    final String receiptSMS;
    final String foreignTransactionId;

    private SumUpPayment(Builder builder) {
        this.total = builder.total;
        this.tip = builder.tip;
        this.currency = builder.currency;
        this.title = builder.title;
        this.receiptEmail = builder.receiptEmail;
        this.receiptSMS = builder.receiptSMS;
        this.foreignTransactionId = builder.foreignTransactionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private BigDecimal total = BigDecimal.ZERO;
        private BigDecimal tip = BigDecimal.ZERO;
        private String currency = "";
        private String title = "";
        private String receiptEmail = "";
        private String receiptSMS = "";
        private String foreignTransactionId = "";

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder tip(BigDecimal tip) {
            this.tip = tip;
            return this;
        }

        /**
         * The SumUp SDK takes a SumUpPayment.Currency here, not a string.
         */
        public Builder currency(String currency) {
            this.currency = currency;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder receiptEmail(String receiptEmail) {
            this.receiptEmail = receiptEmail;
            return this;
        }

        public Builder receiptSMS(String receiptSMS) {
            this.receiptSMS = receiptSMS;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
