/*
 * Stand-in for a renamed copy of Java-WebSocket's SSLSocketChannel2 (the served library keeps
 * wrap private): a socket channel whose outgoing data passes through an SSLEngine. Only the
 * members MySSLSocketChannel2 uses.
 */
package org.melritra;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

public class SSLSocketChannel2 {

    protected static final ByteBuffer emptybuffer = ByteBuffer.allocate(0);

    protected final SocketChannel socketChannel;
    protected final SSLEngine sslEngine;
    protected final ExecutorService exec;
    protected final SelectionKey selectionKey;

    public SSLSocketChannel2(SocketChannel channel, SSLEngine sslEngine, ExecutorService exec, SelectionKey key) throws IOException {
        this.socketChannel = channel;
        this.sslEngine = sslEngine;
        this.exec = exec;
        this.selectionKey = key;
    }

    /** Encrypts src through the engine; returns the bytes to write, ready to read. */
    protected synchronized ByteBuffer wrap(ByteBuffer src) throws SSLException {
        ByteBuffer out = ByteBuffer.allocate(sslEngine.getSession().getPacketBufferSize());
        sslEngine.wrap(src, out);
        out.flip();
        return out;
    }

    public void close() throws IOException {
        sslEngine.closeOutbound();
        socketChannel.close();
    }
}
