/*
 * Error whose context-aware message comes from the transaction-error string resource instead of
 * the constructor text, and whose code getter returns 21.
 */
package com.torterio.io;

import android.content.Context;

import com.evvador.R;

public class TransactionException extends ErrorException {

    public TransactionException(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public String getMessage(Context context) {
        return context.getResources().getString(R.string.error_occured_transaction);
    }

    public int getERROR_TRANSACTION() {
        return 21;
    }
}
