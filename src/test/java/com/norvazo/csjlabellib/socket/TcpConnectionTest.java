/*
 * Checks TcpConnection against bare server sockets: reading the bytes a peer writes, and failing
 * with code 20001 when nothing listens on the port.
 */
package com.norvazo.csjlabellib.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvazo.csjlabellib.core.JposException;

import org.junit.Test;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpConnectionTest {

    @Test
    public void readsWhatThePrinterAnswers() throws Exception {
        try (ServerSocket printer = new ServerSocket(0)) {
            // The peer writes three bytes, then holds the socket open for 500 ms so transmit can
            // read them before the peer closes.
            Thread answer = new Thread(() -> {
                try (Socket client = printer.accept()) {
                    OutputStream out = client.getOutputStream();
                    out.write(new byte[]{0x10, 0x20, 0x30});
                    out.flush();
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            });
            answer.start();
            TcpConnection connection = new TcpConnection("label", "127.0.0.1", printer.getLocalPort(), 2000);
            byte[] buffer = new byte[16];
            // transmit returns the count read into the 16-byte buffer: 3, the last byte being
            // 0x30.
            int read = connection.transmit(buffer, buffer.length);
            connection.close();
            answer.join();

            assertEquals(3, read);
            assertEquals(0x30, buffer[2]);
        }
    }

    @Test
    public void aPrinterThatNeverAnswersFailsWithCode20001() throws Exception {
        int port;
        // The server is closed before connecting, so the port is expected to refuse the connection
        // within the 1000 ms timeout.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        try {
            new TcpConnection("label", "127.0.0.1", port, 1000);
            fail("connected to a closed port");
        } catch (JposException e) {
            assertEquals(20001, e.getCode());
        }
    }
}
