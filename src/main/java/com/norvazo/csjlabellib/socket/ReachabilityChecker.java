package com.norvazo.csjlabellib.socket;

import java.net.InetAddress;

/**
 * Checks, before a chunk is written, that the printer's socket is still open and its host answers.
 */
final class ReachabilityChecker {

    private static final int TIMEOUT = 1000;
    private final TcpConnection conn;

    ReachabilityChecker(TcpConnection conn) {
        this.conn = conn;
    }

    boolean isReachable(String host) {
        if (conn.socket == null || conn.socket.isClosed() || !conn.socket.isConnected()) {
            return false;
        }
        try {
            return InetAddress.getByName(host).isReachable(TIMEOUT);
        } catch (Exception e) {
            return false;
        }
    }
}
