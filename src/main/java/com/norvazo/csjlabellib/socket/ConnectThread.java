/*
 * Runs one blocking Socket.connect off the calling thread. On success the socket is stored in
 * conn.socket and connected becomes true; on failure the socket is closed and conn.socket keeps
 * its previous value.
 */
package com.norvazo.csjlabellib.socket;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One connection attempt, bounded by its timeout; on success the socket is handed to the connection.
 */
final class ConnectThread extends Thread {

    private final TcpConnection conn;
    private final InetSocketAddress address;
    private final int timeout;
    public boolean connected = false;

    ConnectThread(TcpConnection conn, InetSocketAddress address, int timeout) {
        this.conn = conn;
        this.address = address;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        Socket socket = new Socket();
        try {
            // A timeout of 0 would make connect wait forever and a negative one would throw, so it
            // is raised to at least 1 ms.
            socket.connect(address, Math.max(timeout, 1));
            conn.socket = socket;
            connected = true;
        } catch (Exception e) {
            try {
                // Closing releases the failed socket's descriptor; any error on close is ignored.
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
