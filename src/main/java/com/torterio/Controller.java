package com.torterio;

import android.app.Activity;
import android.util.Log;

import com.torterio.io.ConnectionException;
import com.torterio.io.TransactionException;
import com.torterio.utility.ConcertModel;
import com.evvador.utility.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Concert exchange with a terminal on the LAN: one TCP connection per request, one message
 * each way.
 * <p>
 * A message is 4 ASCII digits giving the length in bytes of its body, then the body: fields of a
 * 2-letter tag, 3 ASCII digits giving the length in bytes of the value, and the value (UTF-8).
 * Request tags: AM amount in minor units, CU numeric currency code, TY "D" debit or "C" credit
 * (refund), MD terminal model, and when given ML e-mail, PH phone, PD private data.
 * Answer tags: ST status ("0" accepted, "1" refused, "2" cancelled on the terminal, anything else
 * an error), AM accepted amount in minor units, CU currency, BK bank name, MS message to show.
 */
public class Controller {
    private static final String TAG = "ConcertController";

    public static final String STATUS_ACCEPTED = "0";
    public static final String STATUS_REFUSED = "1";
    public static final String STATUS_CANCELLED = "2";

    private static final int CONNECT_TIMEOUT_MS = 5000;
    // The customer enters the card and code on the terminal while the answer is awaited.
    private static final int ANSWER_TIMEOUT_MS = 180000;

    private final Activity activity;
    private final RequestParameters parameters;
    private final Result result;
    private final boolean logs;

    public Controller(Activity activity, RequestParameters parameters, Result result, boolean logs) {
        this.activity = activity;
        this.parameters = parameters;
        this.result = result;
        this.logs = logs;
    }

    /**
     * The models offered in the settings.
     */
    public static List<ConcertModel> getModels() {
        return Arrays.asList(ConcertModel.values());
    }

    /**
     * Runs the exchange on its own thread; the Result is called on the main thread.
     */
    public void sendRequest() {
        new Thread(this::exchange, TAG).start();
    }

    private void exchange() {
        try {
            Map<String, String> answer = send(buildRequest());
            String status = answer.get("ST");
            if (STATUS_ACCEPTED.equals(status)) {
                float amount = parseAmount(answer.get("AM"));
                String currency = answer.containsKey("CU") ? answer.get("CU") : parameters.getCurrency();
                String bank = answer.containsKey("BK") ? answer.get("BK") : "";
                activity.runOnUiThread(() -> result.onSucceed(amount, currency, bank));
            } else if (STATUS_CANCELLED.equals(status)) {
                activity.runOnUiThread(result::onCancel);
            } else {
                TransactionException e = new TransactionException("status " + status);
                String message = answer.get("MS");
                fail(e.getERROR_TRANSACTION(), message != null && !message.isEmpty() ? message : e.getMessage(activity));
            }
        } catch (ConnectionException e) {
            log("connection: " + e.getMessage());
            fail(e.getERROR_CONNECTION(), e.getMessage(activity));
        } catch (TransactionException e) {
            log("transaction: " + e.getMessage());
            fail(e.getERROR_TRANSACTION(), e.getMessage(activity));
        }
    }

    private void fail(int code, String message) {
        activity.runOnUiThread(() -> result.onFailed(code, message));
    }

    private byte[] buildRequest() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("AM", String.valueOf(Math.abs(parameters.getAmount())));
        fields.put("CU", parameters.getCurrency());
        fields.put("TY", parameters.isRefund() ? "C" : "D");
        fields.put("MD", parameters.getModelTpe().name());
        if (notEmpty(parameters.getEmail()))
            fields.put("ML", parameters.getEmail());
        if (notEmpty(parameters.getPhoneNumber()))
            fields.put("PH", parameters.getPhoneNumber());
        if (notEmpty(parameters.getPrivateData()))
            fields.put("PD", parameters.getPrivateData());
        return encode(fields);
    }

    private Map<String, String> send(byte[] request) throws ConnectionException, TransactionException {
        int port;
        try {
            port = Integer.parseInt(parameters.getPort().trim());
        } catch (NumberFormatException e) {
            throw new ConnectionException("bad port " + parameters.getPort());
        }
        try (Socket socket = new Socket()) {
            try {
                socket.connect(new InetSocketAddress(parameters.getIpAddress().trim(), port), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(ANSWER_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                log("-> " + new String(request, StandardCharsets.UTF_8));
                out.write(request);
                out.flush();
            } catch (IOException e) {
                throw new ConnectionException(String.valueOf(e.getMessage()));
            }
            try {
                byte[] body = readMessage(socket.getInputStream());
                log("<- " + new String(body, StandardCharsets.UTF_8));
                return decode(body);
            } catch (SocketTimeoutException e) {
                throw new TransactionException("no answer from the terminal");
            } catch (IOException e) {
                throw new TransactionException(String.valueOf(e.getMessage()));
            }
        } catch (IOException e) {
            // closing the socket
            throw new ConnectionException(String.valueOf(e.getMessage()));
        }
    }

    static byte[] encode(Map<String, String> fields) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            byte[] value = field.getValue().getBytes(StandardCharsets.UTF_8);
            byte[] head = (field.getKey() + String.format("%03d", value.length)).getBytes(StandardCharsets.US_ASCII);
            body.write(head, 0, head.length);
            body.write(value, 0, value.length);
        }
        byte[] length = String.format("%04d", body.size()).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(length, 0, length.length);
        byte[] bytes = body.toByteArray();
        message.write(bytes, 0, bytes.length);
        return message.toByteArray();
    }

    static byte[] readMessage(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] length = new byte[4];
        data.readFully(length);
        byte[] body;
        try {
            body = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII))];
        } catch (NumberFormatException e) {
            throw new IOException("bad message length");
        }
        data.readFully(body);
        return body;
    }

    static Map<String, String> decode(byte[] body) throws TransactionException {
        Map<String, String> fields = new LinkedHashMap<>();
        int i = 0;
        try {
            while (i < body.length) {
                String tag = new String(body, i, 2, StandardCharsets.US_ASCII);
                int length = Integer.parseInt(new String(body, i + 2, 3, StandardCharsets.US_ASCII));
                fields.put(tag, new String(body, i + 5, length, StandardCharsets.UTF_8));
                i += 5 + length;
            }
        } catch (RuntimeException e) {
            throw new TransactionException("malformed answer");
        }
        return fields;
    }

    private static float parseAmount(String minorUnits) throws TransactionException {
        try {
            return (float) (Long.parseLong(minorUnits) / Math.pow(10, MyApplication.getDecimals()));
        } catch (RuntimeException e) {
            throw new TransactionException("bad amount " + minorUnits);
        }
    }

    private static boolean notEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    private void log(String text) {
        if (logs)
            Log.d(TAG, text);
    }
}
