/*
 * Error whose context-aware message comes from the connection-error string resource instead of the
 * constructor text, and whose code getter returns 20.
 */
package com.torterio.io;

import android.content.Context;

import com.evvador.R;

public class ConnectionException extends ErrorException {
    public ConnectionException(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public String getMessage(Context context) {
        return context.getResources().getString(R.string.error_occured_connection);
    }

    public int getERROR_CONNECTION() {
        return 20;
    }
}
