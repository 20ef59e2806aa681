package com.norvazo.csjlabellib.core;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A link to a label printer: its streams, and the queue of chunks waiting to be sent.
 */
public abstract class Connection {

    protected PrintStream output;
    protected InputStream input;
    protected String type;
    protected int mode;
    protected final BlockingQueue<ObjectHolder> queue = new LinkedBlockingQueue<>();

    /**
     * Reads at most size bytes into buffer; returns how many were read.
     */
    protected abstract int transmit(byte[] buffer, int size) throws JposException;

    protected abstract void close();

    protected abstract void drainInput() throws JposException;

    /**
     * Sends the next queued chunk.
     */
    protected abstract void send();
}
