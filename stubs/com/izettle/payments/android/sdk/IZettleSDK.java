/*
 * Stand-in for IZettleSDK of the Zettle (iZettle) payments SDK, which no registry serves: only the
 * shared instance and its refunds manager.
 */
package com.izettle.payments.android.sdk;

import com.izettle.payments.android.payment.refunds.RefundsManager;

public final class IZettleSDK {

    public static final IZettleSDK Instance = new IZettleSDK();

    private final RefundsManager refundsManager = new RefundsManager();

    private IZettleSDK() {
    }

    public RefundsManager getRefundsManager() {
        return refundsManager;
    }
}
