package com.torterio;

/**
 * Outcome of a Concert exchange, called on the main thread. The amount is in major units (12.5
 * for 1250 minor units).
 */
public abstract class Result {

    public abstract void onSucceed(float amount, String currencyCode, String bankName);

    public abstract void onCancel();

    public abstract void onFailed(int reasonCode, String reason);
}
