/*
 * Reads once from conn.socket into buffer on its own thread and leaves the byte count in result.
 * success is false only when the read throws something other than a timeout.
 */
package com.norvazo.csjlabellib.socket;

import java.net.SocketTimeoutException;

/**
 * One read from the printer; a read that times out has read nothing.
 */
final class ReadThread extends Thread {

    private final TcpConnection conn;
    private final byte[] buffer;
    private final int size;
    public boolean success = false;
    public int result = 0;

    ReadThread(TcpConnection conn, byte[] buffer, int size) {
        this.conn = conn;
        this.buffer = buffer;
        this.size = size;
    }

    @Override
    public void run() {
        try {
            // The size is capped at the buffer's length so the read cannot overrun it; at end of
            // stream result is -1 and success is still true.
            result = conn.socket.getInputStream().read(buffer, 0, Math.min(size, buffer.length));
            success = true;
        } catch (SocketTimeoutException e) {
            // A timeout leaves result at 0, so the caller sees a successful read of nothing.
            success = true;
        } catch (Exception e) {
            success = false;
        }
    }
}
