package com.norvazo.csjlabellib.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.norvazo.csjlabellib.socket.TcpConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import printer.PrinterStandIn;

/**
 * The label library sending a label to the network printer stand-in (stubs/printer) on a free
 * local port. Robolectric gives the library the android.os.Build it reads before each chunk.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelPrintTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterward, so job files from one
     * test never appear in another's folder.
     */
    @Rule
    public TemporaryFolder jobs = new TemporaryFolder();

    @Test
    public void aLabelOfSeveralChunksReachesThePrinterWhole() throws Exception {
        Connection label = new TcpConnection("label", "127.0.0.1", printer(), 2000);
        // After the cast each byte holds i modulo 256, so index 300 holds 44; a reordered, dropped
        // or repeated block would change the compared array.
        byte[] data = new byte[7000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;

        // The whole 7000-byte payload is queued as one holder and send() is called once; the test
        // name expects it to reach the printer across several chunks.
        label.queue.put(new ObjectHolder(new ChunkBuffer(data)));
        label.send();
        label.close();

        File job = new File(jobs.getRoot(), "job-0001.txt");
        // The .txt file is polled for, up to 10 seconds in 50 ms steps; if it never appears the
        // loop just ends and the .bin read below is still attempted, failing the test.
        long end = System.currentTimeMillis() + 10_000;
        while (!job.exists() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        // The comparison is byte for byte, so the payload must arrive whole and in order.
        assertArrayEquals(data, Files.readAllBytes(new File(jobs.getRoot(), "job-0001.bin").toPath()));
    }

    @Test
    public void aLinkLostBeforeAChunkFailsAsACannotConnect() throws Exception {
        Connection label = new TcpConnection("label", "127.0.0.1", printer(), 2000);
        // Reflection reaches the private socket field so the link can be closed under the
        // connection without its own close().
        java.lang.reflect.Field socket = TcpConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(label)).close();

        // Two bytes are enough here; what matters is that send() finds the socket already closed.
        label.queue.put(new ObjectHolder(new ChunkBuffer(new byte[]{0x1B, 0x40})));
        try {
            label.send();
            fail("sent on a lost link");
        } catch (Exception e) {
            // The exact class is checked, so a subclass of JposException would fail; the message
            // and code 20001 are pinned too, the same code TcpConnectionTest expects when a
            // connect fails.
            assertEquals(JposException.class, e.getClass());
            assertEquals("Can not connect the device", e.getMessage());
            assertEquals(20001, ((JposException) e).getCode());
        }
    }

    /** Starts the printer stand-in on a free local port, writing its jobs in the temporary folder. */
    private int printer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String[] args = {String.valueOf(port), jobs.getRoot().getPath()};
        Thread standIn = new Thread(() -> {
            try {
                PrinterStandIn.main(args);
            } catch (Exception ignored) {
            }
        });
        standIn.setDaemon(true);
        standIn.start();
        // Probes for up to 5 seconds, each connect allowed 200 ms and each miss followed by a 50
        // ms pause; the first accepted probe returns the port.
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end) {
            try (Socket probe = new Socket()) {
                probe.connect(new java.net.InetSocketAddress("127.0.0.1", port), 200);
                return port;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        // The port is returned even if no probe succeeded, leaving the failure to the test's own
        // connect.
        return port;
    }
}
