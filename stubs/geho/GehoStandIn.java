/*
 * Stand-in for the GEHO hotel software's restaurant SOAP service (IGeHoRestaurant), for trying the
 * PMS code (com.galvivan.geho) on this machine. Plain JDK: it listens on 127.0.0.1:<port> for
 * POST /soap/IGeHoRestaurant (SOAP 1.1, any SOAPAction), dispatches on the Body's first element and
 * answers untyped (document/literal), in the shapes the app reads:
 *  - GetHotelInvoices: its bookings whose room number starts with RoomNo and whose customer name
 *    contains CustomerName (case ignored; a criterion left out matches all), as Invoice elements.
 *  - TransferToHotel: keeps the invoice and answers Code 0 when RoomNo and FactKey name one of its
 *    bookings, otherwise Code 1 and keeps nothing.
 *  - SendInvoicesList: keeps every RestaurantInvoice and answers Code 0.
 * What it kept is logged on stdout and listed by GET /received (XML, in order of arrival).
 * Point the app's GEHO IP / port preferences at 127.0.0.1 and <port>.
 *
 * Usage: java geho.GehoStandIn <port> [bookings file]
 * Bookings file (UTF-8): one booking a line, fields separated by ';'
 *   RoomNo;CustomerName;InvoiceType;BoardType;FactKey;NbAdults;NbChilds
 * e.g. "101;Martin Paul;Stay;Half board;5012;2;0". Blank lines and lines starting with '#' are
 * skipped. Without a file it starts with no bookings.
 */
package geho;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class GehoStandIn {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** One stay the hotel knows, as GetHotelInvoices returns it. */
    public static final class Booking {
        public final String roomNo;
        public final String customerName;
        public final String invoiceType;
        public final String boardType;
        public final String factKey;
        public final int nbAdults;
        public final int nbChilds;

        public Booking(String roomNo, String customerName, String invoiceType, String boardType,
                       String factKey, int nbAdults, int nbChilds) {
            this.roomNo = roomNo;
            this.customerName = customerName;
            this.invoiceType = invoiceType;
            this.boardType = boardType;
            this.factKey = factKey;
            this.nbAdults = nbAdults;
            this.nbChilds = nbChilds;
        }
    }

    private final List<Booking> bookings;
    /** The kept TransferToHotel and RestaurantInvoice elements, as XML text. */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public GehoStandIn(List<Booking> bookings) {
        this.bookings = new ArrayList<>(bookings);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: GehoStandIn <port> [bookings file]");
            System.exit(2);
        }
        List<Booking> bookings = args.length == 2 ? readBookings(Paths.get(args[1])) : new ArrayList<>();
        GehoStandIn standIn = new GehoStandIn(bookings);
        standIn.start(Integer.parseInt(args[0]));
        System.out.println("GEHO stand-in on 127.0.0.1:" + standIn.getPort() + "/soap/IGeHoRestaurant, "
                + bookings.size() + " booking(s)");
    }

    public static List<Booking> readBookings(Path file) throws IOException {
        List<Booking> bookings = new ArrayList<>();
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split(";", -1);
            if (f.length != 7) {
                throw new IOException(file + ":" + n + ": 7 fields expected, " + f.length + " found");
            }
            try {
                bookings.add(new Booking(f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim(), f[4].trim(),
                        Integer.parseInt(f[5].trim()), Integer.parseInt(f[6].trim())));
            } catch (NumberFormatException e) {
                throw new IOException(file + ":" + n + ": NbAdults and NbChilds must be numbers");
            }
        }
        return bookings;
    }

    /** Port 0 takes a free one, see getPort(). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/soap/IGeHoRestaurant", this::handleSoap);
        server.createContext("/received", this::handleReceived);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handleSoap(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST only");
                return;
            }
            Element operation;
            try {
                operation = bodyElement(exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                send(exchange, 400, "text/plain", "not a SOAP envelope: " + e.getMessage());
                return;
            }
            Element request = child(operation, "Request");
            String reply;
            switch (operation.getLocalName()) {
                case "GetHotelInvoices":
                    reply = getHotelInvoices(request);
                    break;
                case "TransferToHotel":
                    reply = transferToHotel(operation, request);
                    break;
                case "SendInvoicesList":
                    reply = sendInvoicesList(request);
                    break;
                default:
                    send(exchange, 400, "text/plain", "unknown operation " + operation.getLocalName());
                    return;
            }
            send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                    + "<" + operation.getLocalName() + "Response>" + reply + "</" + operation.getLocalName() + "Response>"
                    + "</soap:Body></soap:Envelope>");
        } finally {
            exchange.close();
        }
    }

    private String getHotelInvoices(Element request) {
        String roomNo = text(child(request, "RoomNo")).trim().toLowerCase(Locale.ROOT);
        String customerName = text(child(request, "CustomerName")).trim().toLowerCase(Locale.ROOT);
        StringBuilder invoices = new StringBuilder();
        for (Booking b : bookings) {
            if (b.roomNo.toLowerCase(Locale.ROOT).startsWith(roomNo)
                    && b.customerName.toLowerCase(Locale.ROOT).contains(customerName)) {
                invoices.append("<Invoice>")
                        .append(element("RoomNo", b.roomNo))
                        .append(element("CustomerName", b.customerName))
                        .append(element("InvoiceType", b.invoiceType))
                        .append(element("BoardType", b.boardType))
                        .append(element("FactKey", b.factKey))
                        .append(element("NbAdults", String.valueOf(b.nbAdults)))
                        .append(element("NbChilds", String.valueOf(b.nbChilds)))
                        .append("</Invoice>");
            }
        }
        // An empty <return/> (no whitespace inside) means no booking found.
        return "<response>" + (invoices.length() == 0 ? "<return/>" : "<return>" + invoices + "</return>") + "</response>";
    }

    private String transferToHotel(Element operation, Element request) {
        Element header = child(request, "Header");
        String roomNo = text(child(header, "RoomNo")).trim();
        String factKey = text(child(header, "FactKey")).trim();
        for (Booking b : bookings) {
            if (b.roomNo.equals(roomNo) && b.factKey.equals(factKey)) {
                keep(operation, "TransferToHotel: invoice " + text(child(header, "InvoiceNumber"))
                        + " of POS " + text(child(header, "POS")) + ", room " + roomNo + " (" + b.customerName
                        + "), total " + text(child(header, "TotalAmountIT")));
                return result(0, "OK");
            }
        }
        return result(1, "No booking for room " + roomNo + " and FactKey " + factKey);
    }

    private String sendInvoicesList(Element request) {
        String date = text(child(request, "Date"));
        int count = 0;
        for (Node n = child(request, "Invoices") == null ? null : child(request, "Invoices").getFirstChild();
             n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "RestaurantInvoice".equals(n.getLocalName())) {
                Element header = child((Element) n, "Header");
                keep((Element) n, "SendInvoicesList " + date + ": invoice " + text(child(header, "InvoiceNumber"))
                        + " of POS " + text(child(header, "POS")) + ", total " + text(child(header, "TotalAmountIT")));
                count++;
            }
        }
        return result(0, count + " invoice(s) received");
    }

    private void handleReceived(HttpExchange exchange) throws IOException {
        try {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Received>");
            for (String item : getReceived()) {
                xml.append(item);
            }
            send(exchange, 200, "text/xml; charset=utf-8", xml.append("</Received>").toString());
        } finally {
            exchange.close();
        }
    }

    private void keep(Element element, String summary) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            received.add(out.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println(summary);
    }

    private static String result(int code, String message) {
        return "<response>" + element("Code", String.valueOf(code)) + element("Message", message) + "</response>";
    }

    private static Element bodyElement(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Element envelope = document.getDocumentElement();
        Element body = null;
        for (Node n = envelope.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ENV.equals(n.getNamespaceURI()) && "Body".equals(n.getLocalName())) {
                body = (Element) n;
            }
        }
        if (!ENV.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName()) || body == null) {
            throw new IOException("no SOAP 1.1 Envelope/Body");
        }
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IOException("empty Body");
    }

    /** The first child element of that local name, or null (also for a null parent). */
    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? "" : element.getTextContent();
    }

    /** A text element; an empty value is written as an empty element with nothing inside. */
    private static String element(String name, String value) {
        return value.isEmpty() ? "<" + name + "/>" : "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
