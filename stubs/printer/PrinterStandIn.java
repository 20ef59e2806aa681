/*
 * Stand-in for a network receipt printer (raw TCP, like port 9100 of a real one), for trying the
 * printing code on this machine. Plain JDK: it listens on 127.0.0.1:<port>, takes each
 * connection as one print job and writes it to <output dir>/job-NNNN.bin (the bytes as received)
 * and job-NNNN.txt (the text of the job, ESC/POS commands left out, images shown as
 * "[image WxH]", cuts as "----- cut -----"), so a printed ticket can be read back.
 *
 * Usage: java printer.PrinterStandIn <port> <output dir>
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PrinterStandIn {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte FS = 0x1C;
    /** A job ends when the client closes the link or sends nothing for this long. */
    private static final int IDLE_MS = 3000;

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: PrinterStandIn <port> <output dir>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }

        try (ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress())) {
            System.out.println("printer stand-in listening on 127.0.0.1:" + server.getLocalPort() + ", jobs in " + dir);
            int job = 0;
            while (true) {
                try (Socket socket = server.accept()) {
                    byte[] data = read(socket);
                    if (data.length == 0) {
                        continue;
                    }
                    job++;
                    String name = String.format("job-%04d", job);
                    Files.write(new File(dir, name + ".bin").toPath(), data);
                    Files.write(new File(dir, name + ".txt").toPath(), text(data).getBytes(StandardCharsets.UTF_8));
                    System.out.println(name + ": " + data.length + " bytes");
                }
            }
        }
    }

    private static byte[] read(Socket socket) throws IOException {
        socket.setSoTimeout(IDLE_MS);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (SocketTimeoutException e) {
            // idle: the job is complete
        }
        return out.toByteArray();
    }

    /**
     * The printable text of an ESC/POS job.
     */
    static String text(byte[] d) {
        StringBuilder s = new StringBuilder();
        int i = 0;
        while (i < d.length) {
            int b = d[i] & 0xFF;
            if (b == ESC && i + 1 < d.length) {
                int c = d[i + 1] & 0xFF;
                switch (c) {
                    case '@': i += 2; break;                                   // initialize
                    case 'B': case 'p': i += c == 'p' ? 5 : 4; break;          // buzzer, drawer pulse
                    case '*': {                                                // bit image
                        int m = i + 2 < d.length ? d[i + 2] & 0xFF : 0;
                        int n = i + 4 < d.length ? (d[i + 3] & 0xFF) + (d[i + 4] & 0xFF) * 256 : 0;
                        i += 5 + n * (m >= 32 ? 3 : 1);
                        break;
                    }
                    default: i += 3;                                           // ESC x n
                }
            } else if (b == GS && i + 1 < d.length) {
                int c = d[i + 1] & 0xFF;
                if (c == 'v' && i + 7 < d.length) {                            // raster image
                    int w = (d[i + 4] & 0xFF) + (d[i + 5] & 0xFF) * 256;
                    int h = (d[i + 6] & 0xFF) + (d[i + 7] & 0xFF) * 256;
                    s.append("[image ").append(w * 8).append('x').append(h).append("]\n");
                    i += 8 + w * h;
                } else if (c == 'V') {                                         // cut
                    int m = i + 2 < d.length ? d[i + 2] & 0xFF : 0;
                    s.append("----- cut -----\n");
                    i += m >= 65 ? 4 : 3;
                } else if (c == 'P') {                                         // GS P x y
                    i += 4;
                } else if (c == '(' && i + 4 < d.length) {                     // GS ( fn pL pH ...
                    i += 5 + (d[i + 3] & 0xFF) + (d[i + 4] & 0xFF) * 256;
                } else {
                    i += 3;                                                    // GS x n
                }
            } else if (b == FS && i + 1 < d.length) {
                i += 3;                                                        // FS x n
            } else {
                if (b == '\n') {
                    s.append('\n');
                } else if (b >= 0x20 && b < 0x7F) {
                    s.append((char) b);
                }
                i++;
            }
        }
        return s.toString();
    }
}
