/*
 * Stand-in for SumUpLogin of the SumUp merchant SDK (served only from SumUp's own repository):
 * the login request, made with the app's affiliate key.
 */
package com.sumup.merchant.reader.api;

public class SumUpLogin {

    final String affiliateKey;

    private SumUpLogin(String affiliateKey) {
        this.affiliateKey = affiliateKey;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public static class Builder {
        private final String affiliateKey;

        Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public SumUpLogin build() {
            return new SumUpLogin(affiliateKey);
        }
    }
}
