/*
 * Stand-in for the cash machine (coin and note recycler) the till reaches over TCP, the one behind
 * the Cashspeed, CashKeeper, Glory and CashMag settings (com.solvovex.CoinAcceptor). It simulates
 * the client at the machine: it puts money in for a payment, and the machine gives change or pays
 * out from what it holds. Plain JDK, one file:
 *
 *     java stubs/cashdevice/CashDeviceStandIn.java [--port N]... [--exact] [--low-change] [--out-of-service]
 *
 * Without --port it listens on 5000 (type this machine's IP and 5000 in the Cashspeed settings) and
 * on 5010 (the port the Glory settings use, CoinAcceptor.GLORY_PORT). Options:
 *   --exact           the client pays the exact amount (otherwise notes, rounded up to the next 5,
 *                     so there is change);
 *   --low-change      the machine starts with 2 coins of each value and no notes;
 *   --out-of-service  every request is refused with error 23.
 *
 * Protocol: one connection per request. The till writes one JSON line
 *   {"opérations":{login, password, date, time, storeNumber, operator, pos, transaction, type, amount}}
 * (amount in cents). The machine answers JSON lines: during a payment
 *   {"status":"inserted","inserted":cents so far}
 * then one final line:
 *   ok        {"status":"ok", "reference", "inserted", "returnedCoins", "returnedNotes", "missing"}
 *             (payment / return), or the fields of the request type below;
 *   cancelled {"status":"cancelled", "inserted", "returned", "message"} (the money went back);
 *   error     {"status":"error", "error", "message", "errorCode", "gif"}.
 * Types: login, logout, payment, return (pay amount out), void (cancel the running transaction
 * given in "transaction"), counting ({"stackers":[{type coin|note, value, quantity, capacity,
 * enabled}]}), reset, pickup (notes to the collection box: {"amount"}), loan (refill: amount in
 * coins, or 10 of each coin when 0: {"inserted"}), collectHistory ({"collects":[{date, amount}]}),
 * disableDenomination / enableDenomination (amount = the value), returnCoins (gives back the money
 * held after a fault: {"amount"}), openShutter, closeShutter, openDoor (out of service until reset),
 * collectVerification ({"amount","quantity"} in the collection box).
 * Errors: 3 busy (another payment or return runs), 10 not enough change for a return, 11 another
 * till (pos) holds the session, 23 out of service, 99 hardware fault: in a payment whose cents end
 * in 99 the first piece jams (kept until returnCoins; reset clears the fault). The fault's
 * picture is served over HTTP on the same port (GET /fault.gif).
 */
package cashdevice;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class CashDeviceStandIn {

    private static final int[] COINS = {1, 2, 5, 10, 20, 50, 100, 200};
    private static final int[] NOTES = {500, 1000, 2000, 5000};
    private static final long PIECE_DELAY_MS = 700;

    /** One denomination held by the machine. */
    static class Drawer {
        final int value;
        final boolean coin;
        int quantity;
        final int capacity;
        boolean enabled = true;

        Drawer(int value, boolean coin, int quantity, int capacity) {
            this.value = value;
            this.coin = coin;
            this.quantity = quantity;
            this.capacity = capacity;
        }
    }

    private static final Object lock = new Object();
    // highest value first, the order change is paid in
    private static final TreeMap<Integer, Drawer> drawers = new TreeMap<>((a, b) -> b - a);
    private static final Map<Integer, Integer> collectBox = new TreeMap<>();
    private static final List<String[]> collects = new ArrayList<>();
    private static boolean exact = false;
    private static boolean outOfService = false;
    private static boolean doorOpen = false;
    private static boolean shutterOpen = false;
    private static String faultCode = null;
    private static int escrow = 0;
    private static String sessionPos = null;
    private static long runningTransaction = 0;
    private static boolean cancelRequested = false;

    public static void main(String[] args) throws Exception {
        List<Integer> ports = new ArrayList<>();
        boolean lowChange = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": ports.add(Integer.parseInt(args[++i])); break;
                case "--exact": exact = true; break;
                case "--low-change": lowChange = true; break;
                case "--out-of-service": outOfService = true; break;
                default:
                    System.err.println("unknown option " + args[i]);
                    System.exit(2);
            }
        }
        if (ports.isEmpty()) {
            ports.add(5000);
            ports.add(5010);
        }
        for (int value : COINS)
            drawers.put(value, new Drawer(value, true, lowChange ? 2 : 50, 200));
        for (int value : NOTES)
            drawers.put(value, new Drawer(value, false, lowChange ? 0 : (value <= 1000 ? 20 : 5), 100));

        for (int port : ports) {
            ServerSocket server = new ServerSocket(port);
            System.out.println("cash machine stand-in listening on port " + port);
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> handle(socket)).start();
                    } catch (IOException e) {
                        System.err.println("accept: " + e.getMessage());
                    }
                }
            });
            acceptor.start();
        }
    }

    // ------------------------------ connection ------------------------------ //

    private static void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = reader.readLine();
            if (line == null)
                return;
            if (line.startsWith("GET ")) {
                serveFaultPicture(s.getOutputStream());
                return;
            }
            Writer writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            Map<String, Object> request;
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> root = (Map<String, Object>) new JsonReader(line).read();
                @SuppressWarnings("unchecked")
                Map<String, Object> operations = (Map<String, Object>) root.get("opérations");
                request = operations;
            } catch (RuntimeException e) {
                send(writer, error(0, "unreadable request: " + e.getMessage()));
                return;
            }
            String type = String.valueOf(request.get("type"));
            String pos = String.valueOf(request.get("pos"));
            long transaction = number(request.get("transaction"));
            int amount = (int) number(request.get("amount"));
            System.out.println("<- " + type + " pos=" + pos + " transaction=" + transaction + " amount=" + amount);
            String faultUrl = "http://" + s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort() + "/fault.gif";
            answer(writer, type, pos, transaction, amount, faultUrl);
        } catch (IOException e) {
            System.err.println("connection: " + e.getMessage());
        }
    }

    private static void answer(Writer writer, String type, String pos, long transaction, int amount, String faultUrl) throws IOException {
        synchronized (lock) {
            if (outOfService || (doorOpen && !type.equals("reset") && !type.equals("counting"))) {
                send(writer, error(23, "the machine is out of service"));
                return;
            }
            if (sessionPos != null && !sessionPos.equals(pos) && !type.equals("counting")) {
                send(writer, error(11, "the machine is used by the till " + sessionPos));
                return;
            }
        }
        switch (type) {
            case "login":
                synchronized (lock) {
                    sessionPos = pos;
                }
                send(writer, ok());
                break;
            case "logout":
                synchronized (lock) {
                    sessionPos = null;
                }
                send(writer, ok());
                break;
            case "payment":
                payment(writer, transaction, amount, faultUrl);
                break;
            case "return":
                payOut(writer, transaction, amount);
                break;
            case "void":
                synchronized (lock) {
                    if (runningTransaction != 0 && runningTransaction == transaction) {
                        cancelRequested = true;
                        send(writer, ok());
                    } else {
                        send(writer, error(0, "no running transaction " + transaction));
                    }
                }
                break;
            case "counting":
                send(writer, ok().field("stackers", stackersJson()));
                break;
            case "reset":
                synchronized (lock) {
                    faultCode = null;
                    doorOpen = false;
                }
                send(writer, ok());
                break;
            case "pickup":
                send(writer, ok().field("amount", pickup()));
                break;
            case "collectHistory":
                send(writer, ok().field("collects", collectsJson()));
                break;
            case "loan":
                send(writer, ok().field("inserted", refill(amount)));
                break;
            case "disableDenomination":
            case "enableDenomination":
                synchronized (lock) {
                    Drawer drawer = drawers.get(amount);
                    if (drawer == null) {
                        send(writer, error(0, "no denomination of " + amount));
                    } else {
                        drawer.enabled = type.equals("enableDenomination");
                        send(writer, ok());
                    }
                }
                break;
            case "returnCoins":
                synchronized (lock) {
                    int returned = escrow;
                    escrow = 0;
                    send(writer, ok().field("amount", returned));
                }
                break;
            case "openShutter":
            case "closeShutter":
                synchronized (lock) {
                    shutterOpen = type.equals("openShutter");
                }
                send(writer, ok().field("shutterOpen", shutterOpen));
                break;
            case "openDoor":
                synchronized (lock) {
                    doorOpen = true;
                }
                send(writer, ok());
                break;
            case "collectVerification":
                synchronized (lock) {
                    int total = 0;
                    int quantity = 0;
                    for (Map.Entry<Integer, Integer> entry : collectBox.entrySet()) {
                        total += entry.getKey() * entry.getValue();
                        quantity += entry.getValue();
                    }
                    send(writer, ok().field("amount", total).field("quantity", quantity));
                }
                break;
            default:
                send(writer, error(0, "unknown request type " + type));
        }
    }

    // ------------------------------ payments ------------------------------ //

    private static void payment(Writer writer, long transaction, int amount, String faultUrl) throws IOException {
        List<Integer> pieces;
        synchronized (lock) {
            if (runningTransaction != 0) {
                send(writer, error(3, "another transaction is running"));
                return;
            }
            if (faultCode != null) {
                send(writer, fault(faultUrl));
                return;
            }
            runningTransaction = transaction;
            cancelRequested = false;
            pieces = clientPieces(amount);
        }
        try {
            int inserted = 0;
            List<Integer> taken = new ArrayList<>();
            for (int piece : pieces) {
                sleep();
                synchronized (lock) {
                    if (cancelRequested) {
                        for (int value : taken)
                            drawers.get(value).quantity--;
                        send(writer, new Json().field("status", "cancelled").field("inserted", inserted)
                                .field("returned", inserted).field("message", "cancelled, " + cents(inserted) + " given back"));
                        return;
                    }
                    if (amount % 100 == 99) {
                        // the first piece jams in the note module and stays in the machine
                        escrow += piece;
                        faultCode = "E-JAM";
                        send(writer, fault(faultUrl));
                        return;
                    }
                    Drawer drawer = drawers.get(piece);
                    if (drawer.quantity < drawer.capacity)
                        drawer.quantity++;
                    else
                        collectBox.merge(piece, 1, Integer::sum);
                    taken.add(piece);
                    inserted += piece;
                    send(writer, new Json().field("status", "inserted").field("inserted", inserted));
                }
            }
            synchronized (lock) {
                int[] given = dispense(inserted - amount);
                send(writer, ok().field("reference", "CD-" + transaction).field("inserted", inserted)
                        .field("returnedCoins", given[0]).field("returnedNotes", given[1]).field("missing", given[2]));
            }
        } finally {
            synchronized (lock) {
                runningTransaction = 0;
            }
        }
    }

    private static void payOut(Writer writer, long transaction, int amount) throws IOException {
        synchronized (lock) {
            if (runningTransaction != 0) {
                send(writer, error(3, "another transaction is running"));
                return;
            }
            if (!canDispense(amount)) {
                send(writer, error(10, "not enough change to give " + cents(amount)));
                return;
            }
            runningTransaction = transaction;
        }
        try {
            sleep();
            synchronized (lock) {
                int[] given = dispense(amount);
                send(writer, ok().field("reference", "CD-" + transaction).field("inserted", 0)
                        .field("returnedCoins", given[0]).field("returnedNotes", given[1]).field("missing", given[2]));
            }
        } finally {
            synchronized (lock) {
                runningTransaction = 0;
            }
        }
    }

    /**
     * What the client puts in: the exact amount (--exact), or notes up to the amount rounded up to
     * the next 5 (then coins when no note is enabled).
     */
    private static List<Integer> clientPieces(int amount) {
        List<Integer> pieces = new ArrayList<>();
        int remaining = amount;
        if (!exact) {
            for (int value : drawers.keySet()) {
                Drawer drawer = drawers.get(value);
                if (drawer.coin || !drawer.enabled)
                    continue;
                while (remaining >= value) {
                    pieces.add(value);
                    remaining -= value;
                }
            }
            if (remaining > 0) {
                Integer smallestNote = null;
                for (Drawer drawer : drawers.values())
                    if (!drawer.coin && drawer.enabled && drawer.value >= remaining)
                        smallestNote = drawer.value;
                if (smallestNote != null) {
                    pieces.add(smallestNote);
                    remaining = 0;
                }
            }
        }
        for (Drawer drawer : drawers.values()) {
            if (!drawer.enabled)
                continue;
            while (remaining >= drawer.value) {
                pieces.add(drawer.value);
                remaining -= drawer.value;
            }
        }
        // no enabled piece small enough for the rest: the client rounds up with the smallest one
        if (remaining > 0) {
            for (Drawer drawer : drawers.descendingMap().values()) {
                if (drawer.enabled) {
                    pieces.add(drawer.value);
                    break;
                }
            }
        }
        return pieces;
    }

    private static boolean canDispense(int amount) {
        int remaining = amount;
        for (Drawer drawer : drawers.values()) {
            if (!drawer.enabled)
                continue;
            remaining -= Math.min(drawer.quantity, remaining / drawer.value) * drawer.value;
        }
        return remaining == 0;
    }

    /**
     * Pays amount out, highest values first; returns {coins, notes, missing} in cents.
     */
    private static int[] dispense(int amount) {
        int coins = 0;
        int notes = 0;
        int remaining = amount;
        for (Drawer drawer : drawers.values()) {
            if (!drawer.enabled)
                continue;
            int count = Math.min(drawer.quantity, remaining / drawer.value);
            drawer.quantity -= count;
            remaining -= count * drawer.value;
            if (drawer.coin)
                coins += count * drawer.value;
            else
                notes += count * drawer.value;
        }
        return new int[]{coins, notes, remaining};
    }

    private static int pickup() {
        synchronized (lock) {
            int amount = 0;
            for (Drawer drawer : drawers.values()) {
                if (drawer.coin || drawer.quantity == 0)
                    continue;
                collectBox.merge(drawer.value, drawer.quantity, Integer::sum);
                amount += drawer.value * drawer.quantity;
                drawer.quantity = 0;
            }
            collects.add(new String[]{LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), String.valueOf(amount)});
            return amount;
        }
    }

    private static int refill(int amount) {
        synchronized (lock) {
            int inserted = 0;
            if (amount > 0) {
                int remaining = amount;
                for (Drawer drawer : drawers.values()) {
                    if (!drawer.coin || !drawer.enabled)
                        continue;
                    int count = Math.min(drawer.capacity - drawer.quantity, remaining / drawer.value);
                    drawer.quantity += count;
                    remaining -= count * drawer.value;
                    inserted += count * drawer.value;
                }
            } else {
                for (Drawer drawer : drawers.values()) {
                    if (!drawer.coin || !drawer.enabled)
                        continue;
                    int count = Math.min(10, drawer.capacity - drawer.quantity);
                    drawer.quantity += count;
                    inserted += count * drawer.value;
                }
            }
            return inserted;
        }
    }

    // ------------------------------ answers ------------------------------ //

    private static Json ok() {
        return new Json().field("status", "ok");
    }

    private static Json error(int code, String message) {
        return new Json().field("status", "error").field("error", code).field("message", message)
                .field("errorCode", "").field("gif", "");
    }

    private static Json fault(String faultUrl) {
        return new Json().field("status", "error").field("error", 99)
                .field("message", "note jammed in the note module").field("errorCode", faultCode).field("gif", faultUrl);
    }

    private static String stackersJson() {
        synchronized (lock) {
            StringBuilder array = new StringBuilder("[");
            for (Drawer drawer : drawers.descendingMap().values()) {
                if (array.length() > 1)
                    array.append(',');
                array.append(new Json().field("type", drawer.coin ? "coin" : "note").field("value", drawer.value)
                        .field("quantity", drawer.quantity).field("capacity", drawer.capacity).field("enabled", drawer.enabled));
            }
            return array.append(']').toString();
        }
    }

    private static String collectsJson() {
        synchronized (lock) {
            StringBuilder array = new StringBuilder("[");
            for (String[] collect : collects) {
                if (array.length() > 1)
                    array.append(',');
                array.append(new Json().field("date", collect[0]).field("amount", Integer.parseInt(collect[1])));
            }
            return array.append(']').toString();
        }
    }

    private static void send(Writer writer, Json json) throws IOException {
        String line = json.toString();
        System.out.println("-> " + line);
        writer.write(line);
        writer.write('\n');
        writer.flush();
    }

    private static void serveFaultPicture(OutputStream out) throws IOException {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 200);
        g.setColor(new Color(198, 40, 40));
        g.fillRect(110, 40, 100, 60);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString("Fault " + (faultCode != null ? faultCode : "-"), 20, 140);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        g.drawString("Open the note module, remove the note,", 20, 165);
        g.drawString("close it and reset the machine.", 20, 182);
        g.dispose();
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", gif);
        byte[] body = gif.toByteArray();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/gif\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static void sleep() {
        try {
            Thread.sleep(PIECE_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String cents(int value) {
        return String.format("%d.%02d", value / 100, value % 100);
    }

    private static long number(Object value) {
        if (value instanceof Number)
            return ((Number) value).longValue();
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------ JSON ------------------------------ //

    /** Builds one JSON object; a String value that starts with [ is taken as an array already written. */
    static class Json {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        Json field(String name, Object value) {
            fields.put(name, value);
            return this;
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                if (out.length() > 1)
                    out.append(',');
                out.append(quote(entry.getKey())).append(':');
                Object value = entry.getValue();
                if (value instanceof Number || value instanceof Boolean)
                    out.append(value);
                else if (value instanceof String && ((String) value).startsWith("["))
                    out.append(value);
                else
                    out.append(quote(String.valueOf(value)));
            }
            return out.append('}').toString();
        }

        private static String quote(String text) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\')
                    out.append('\\').append(c);
                else if (c < 0x20)
                    out.append(String.format("\\u%04x", (int) c));
                else
                    out.append(c);
            }
            return out.append('"').toString();
        }
    }

    /** Reads the request line: objects, arrays, strings, numbers, true, false, null. */
    static class JsonReader {
        private final String text;
        private int index = 0;

        JsonReader(String text) {
            this.text = text;
        }

        Object read() {
            skipSpaces();
            char c = text.charAt(index);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                index++;
                skipSpaces();
                if (text.charAt(index) == '}') {
                    index++;
                    return object;
                }
                while (true) {
                    skipSpaces();
                    String key = (String) read();
                    skipSpaces();
                    expect(':');
                    object.put(key, read());
                    skipSpaces();
                    if (text.charAt(index) == ',') {
                        index++;
                    } else {
                        expect('}');
                        return object;
                    }
                }
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                index++;
                skipSpaces();
                if (text.charAt(index) == ']') {
                    index++;
                    return array;
                }
                while (true) {
                    array.add(read());
                    skipSpaces();
                    if (text.charAt(index) == ',') {
                        index++;
                    } else {
                        expect(']');
                        return array;
                    }
                }
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                index++;
                while (text.charAt(index) != '"') {
                    char d = text.charAt(index++);
                    if (d == '\\') {
                        char e = text.charAt(index++);
                        switch (e) {
                            case 'n': out.append('\n'); break;
                            case 't': out.append('\t'); break;
                            case 'r': out.append('\r'); break;
                            case 'b': out.append('\b'); break;
                            case 'f': out.append('\f'); break;
                            case 'u': out.append((char) Integer.parseInt(text.substring(index, index + 4), 16)); index += 4; break;
                            default: out.append(e);
                        }
                    } else {
                        out.append(d);
                    }
                }
                index++;
                return out.toString();
            }
            int start = index;
            while (index < text.length() && ",}] \t".indexOf(text.charAt(index)) < 0)
                index++;
            String word = text.substring(start, index);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default:
                    return word.contains(".") || word.contains("e") || word.contains("E")
                            ? (Object) Double.parseDouble(word) : (Object) Long.parseLong(word);
            }
        }

        private void skipSpaces() {
            while (index < text.length() && Character.isWhitespace(text.charAt(index)))
                index++;
        }

        private void expect(char c) {
            if (text.charAt(index) != c)
                throw new IllegalArgumentException("expected " + c + " at " + index);
            index++;
        }
    }
}
