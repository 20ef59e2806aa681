/*
 * Writes one chunk to conn.socket and flushes it on its own thread; result and success stay 0 and
 * false if anything throws.
 */
package com.norvazo.csjlabellib.socket;

import java.io.OutputStream;

/**
 * One write of a chunk to the printer.
 */
final class WriteThread extends Thread {

    private final TcpConnection conn;
    private final byte[] data;
    public boolean success = false;
    public int result = 0;

    WriteThread(TcpConnection conn, byte[] data) {
        this.conn = conn;
        this.data = data;
    }

    @Override
    public void run() {
        try {
            OutputStream out = conn.socket.getOutputStream();
            out.write(data);
            out.flush();
            // write either sends every byte or throws, so a success always reports the whole
            // chunk's length.
            result = data.length;
            success = true;
        } catch (Exception e) {
            success = false;
        }
    }
}
