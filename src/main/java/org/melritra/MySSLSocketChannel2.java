/*
 * Extends SSLSocketChannel2 with a close that shuts the SSL engine's outbound side, invalidates
 * its session, sends one last wrapped empty buffer while the socket is still open, and then closes
 * the socket.
 */
package org.melritra;

import com.evvador.utility.Debug;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLEngine;

public class MySSLSocketChannel2 extends SSLSocketChannel2
{

    public static final String TAG = "MySSLSocketChannel2";

    public MySSLSocketChannel2(SocketChannel channel, SSLEngine sslEngine, ExecutorService executor, SelectionKey key) throws IOException
    {
        super(channel, sslEngine, executor, key);
    }

    public void close() throws IOException
    {
        sslEngine.closeOutbound();
        try
        {
            sslEngine.getSession().invalidate();
        }
        catch (Exception e)
        {
            Debug.e(TAG, e.getMessage());
        }
        // The finally block closes the socket even when wrap or write throws, while a failure to
        // invalidate the session is only logged.
        try
        {
            if(socketChannel.isOpen()){
                socketChannel.write(wrap(emptybuffer));
            }
        } finally
        {
            socketChannel.close();
        }
    }
}
