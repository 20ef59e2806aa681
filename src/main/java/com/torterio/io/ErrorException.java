package com.torterio.io;

import android.content.Context;

/**
 * An error of the Concert exchange, with a message the user can read.
 */
public abstract class ErrorException extends Exception {

    public ErrorException(String errorMessage) {
        super(errorMessage);
    }

    public abstract String getMessage(Context context);
}
