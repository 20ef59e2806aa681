package com.solvovex;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.interfaces.Connections;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.solvovex.cashspeed.ManagerCashSpeed.Companion.TypesTransactions;
import com.solvovex.cashspeed.PreferenceManagerCashspeed;
import com.solvovex.payment.TransactionParameters;
import com.solvovex.utility.CoinAcceptorModel;
import com.solvovex.utility.CoinAcceptorTypeConstant;
import com.solvovex.utility.preference.PreferenceFieldConstant;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The cash machine (coin and note recycler) of the till, reached over TCP at the address of its
 * settings. Each operation opens its own connection and writes one request line, the JSON body
 * ManagerCashSpeed describes ({"opérations":{login, password, date, time, storeNumber, operator,
 * pos, transaction, type, amount in minor units}}). The machine answers with JSON lines: progress
 * lines {"status":"inserted","inserted"} while a client puts money in, then one final line whose
 * status is "ok", "cancelled" or "error" ({"error" code, "message", "errorCode", "gif"}).
 * Answers are handed to the caller on the main thread.
 */
public class CoinAcceptor {

    private static final String TAG = "CoinAcceptor";

    // The Glory settings have no port field: the machine is reached on this one.
    public static final String GLORY_PORT = "5010";

    private static final int CONNECT_TIMEOUT = 500;

    public static final String STATUS_INSERTED = "inserted";
    public static final String STATUS_OK = "ok";
    public static final String STATUS_CANCELLED = "cancelled";
    public static final String STATUS_ERROR = "error";

    // The error given when the machine cannot be reached, the one the machine uses when it is out of
    // service.
    public static final int ERROR_OUT_OF_SERVICE = 23;

    public static final String TYPE_LOGIN = TypesTransactions.LOGIN.getTypes();
    public static final String TYPE_LOGOUT = TypesTransactions.LOGOUT.getTypes();
    public static final String TYPE_PAYMENT = TypesTransactions.PAYMENT.getTypes();
    public static final String TYPE_VOID = TypesTransactions.VOID.getTypes();
    public static final String TYPE_RETURN = TypesTransactions.RETURN.getTypes();
    public static final String TYPE_PICKUP = TypesTransactions.PICKUP.getTypes();
    public static final String TYPE_LOAN = TypesTransactions.LOAN.getTypes();
    public static final String TYPE_RESET = TypesTransactions.RESET.getTypes();
    public static final String TYPE_COUNTING = TypesTransactions.COUNTING.getTypes();
    // maintenance requests of the Glory menu
    public static final String TYPE_COLLECT_HISTORY = "collectHistory";
    public static final String TYPE_DISABLE_DENOMINATION = "disableDenomination";
    public static final String TYPE_ENABLE_DENOMINATION = "enableDenomination";
    public static final String TYPE_RETURN_COINS = "returnCoins";
    public static final String TYPE_OPEN_SHUTTER = "openShutter";
    public static final String TYPE_CLOSE_SHUTTER = "closeShutter";
    public static final String TYPE_OPEN_DOOR = "openDoor";
    public static final String TYPE_COLLECT_VERIFICATION = "collectVerification";

    /**
     * Receives the machine's answer lines on the main thread.
     */
    public abstract static class Reply {
        public void onProgress(JSONObject line) {
        }

        public abstract void onAnswer(JSONObject answer);

        /**
         * The machine could not be reached, or closed the connection without a final answer.
         */
        public abstract void onFailure();
    }

    private final JSONObject parameters;
    private final PreferenceManagerCashspeed preference;
    private final CoinAcceptorModel model;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicLong transactionNumber = new AtomicLong(System.currentTimeMillis() / 1000);

    private volatile boolean online = false;
    private volatile long currentTransaction = 0;
    private volatile Socket transactionSocket;

    private TextView widget;

    /**
     * Builds the settings JSON of a machine, the one given to MyApplication.initControllerCoinAcceptor.
     */
    public static JSONObject setConnectionParameters(String ipAddress, String port, String shopId, CoinAcceptorModel model, String currency, String deviceName) throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put(PreferenceFieldConstant.IPSERVERADDRESS.toString(), ipAddress);
        parameters.put(PreferenceFieldConstant.PORTSERVERADDRESS.toString(), port);
        parameters.put(PreferenceFieldConstant.SHOP_ID.toString(), shopId != null ? shopId : "");
        parameters.put(PreferenceFieldConstant.MODEL.toString(), model.name());
        parameters.put(PreferenceFieldConstant.CURRENCY.toString(), currency);
        parameters.put(PreferenceFieldConstant.DEVICE_NAME.toString(), deviceName);
        return parameters;
    }

    public CoinAcceptor(JSONObject parameters) {
        this.parameters = parameters;
        this.preference = new PreferenceManagerCashspeed(parameters);
        CoinAcceptorModel savedModel;
        try {
            savedModel = CoinAcceptorModel.valueOf(parameters.optString(PreferenceFieldConstant.MODEL.toString(), CoinAcceptorModel.Cashspeed.name()));
        } catch (IllegalArgumentException e) {
            savedModel = CoinAcceptorModel.Cashspeed;
        }
        this.model = savedModel;
    }

    /**
     * Opens the till's session on the machine (login) and reports the result on the main thread;
     * connections may be null.
     */
    public void connect(Connections connections) {
        request(TYPE_LOGIN, 0, new Reply() {
            @Override
            public void onAnswer(JSONObject answer) {
                if (STATUS_OK.equals(answer.optString("status"))) {
                    if (connections != null)
                        connections.onSuccessConnection();
                } else {
                    Debug.e(TAG, "login refused: " + answer.optString("message"));
                    setOnline(false);
                    if (connections != null)
                        connections.onErrorConnection();
                }
            }

            @Override
            public void onFailure() {
                if (connections != null)
                    connections.onErrorConnection();
            }
        });
    }

    /**
     * Closes the session (logout, sent only while the machine is reached) and takes the offline
     * widget off the screen.
     */
    public void deconnect() {
        if (online) {
            request(TYPE_LOGOUT, 0, new Reply() {
                @Override
                public void onAnswer(JSONObject answer) {
                    Debug.d(TAG, "logout " + answer.optString("status"));
                }

                @Override
                public void onFailure() {
                }
            });
        }
        online = false;
        removeWidget();
    }

    /**
     * True once the machine answered, until a request fails to reach it.
     */
    public boolean coinAcceptorIsOnline() {
        return online;
    }

    public CoinAcceptorTypeConstant getTypeCoinAcceptor() {
        return model.getType();
    }

    public CoinAcceptorModel getModel() {
        return model;
    }

    /**
     * Takes the client's money (amount > 0) or pays money out (amount < 0). Only one such
     * transaction runs at a time; cancelPayment ends it.
     */
    public void payment(float amount, Reply reply) {
        long transaction = transactionNumber.incrementAndGet();
        currentTransaction = transaction;
        send(amount >= 0 ? TYPE_PAYMENT : TYPE_RETURN, transaction, Math.abs(Tools.getAmountInt(amount)), reply, true);
    }

    /**
     * Asks the machine to void the running transaction; the machine then gives back what was put
     * in and ends it as cancelled. If the machine cannot be reached the transaction's connection is
     * closed, which ends it as a failure.
     */
    public void cancelPayment() {
        long transaction = currentTransaction;
        if (transaction == 0)
            return;
        send(TYPE_VOID, transaction, 0, new Reply() {
            @Override
            public void onAnswer(JSONObject answer) {
                Debug.d(TAG, "void " + answer.optString("status"));
            }

            @Override
            public void onFailure() {
                closeTransactionSocket();
            }
        }, false);
    }

    /**
     * Any other request (counting, reset, maintenance); amount in minor units.
     */
    public void request(String type, int amount, Reply reply) {
        send(type, transactionNumber.incrementAndGet(), amount, reply, false);
    }

    /**
     * An amount of the machine (minor units) in the account currency.
     */
    public static float toAmount(long minorUnits) {
        return (float) (minorUnits / Math.pow(10, MyApplication.getDecimals()));
    }

    private void send(String type, long transaction, int amount, Reply reply, boolean isTransaction) {
        final JSONObject request;
        try {
            request = buildRequest(type, transaction, amount);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
            mainHandler.post(reply::onFailure);
            return;
        }
        new Thread(() -> exchange(type, request, reply, isTransaction)).start();
    }

    private void exchange(String type, JSONObject request, Reply reply, boolean isTransaction) {
        Socket socket = new Socket();
        JSONObject answer = null;
        try {
            if (isTransaction)
                transactionSocket = socket;
            socket.connect(new InetSocketAddress(preference.getIpServerAddress(), Integer.parseInt(preference.getPortServerAddress().trim())), CONNECT_TIMEOUT);
            socket.setSoTimeout(getTimeout() * 1000);

            Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(request.toString());
            writer.write('\n');
            writer.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while (answer == null && (line = reader.readLine()) != null) {
                if (line.trim().isEmpty())
                    continue;
                JSONObject received = new JSONObject(line);
                if (STATUS_INSERTED.equals(received.optString("status")))
                    mainHandler.post(() -> reply.onProgress(received));
                else
                    answer = received;
            }
        } catch (IOException | JSONException | NumberFormatException e) {
            Debug.e(TAG, type + " failed: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Debug.e(TAG, "IOException " + e.getMessage());
            }
            if (isTransaction) {
                transactionSocket = null;
                currentTransaction = 0;
            }
        }

        if (answer == null) {
            setOnline(false);
            mainHandler.post(reply::onFailure);
        } else {
            // a logout answer must not bring the machine back online after deconnect()
            if (!TYPE_LOGOUT.equals(type))
                setOnline(true);
            final JSONObject finalAnswer = answer;
            mainHandler.post(() -> reply.onAnswer(finalAnswer));
        }
    }

    private JSONObject buildRequest(String type, long transaction, int amount) throws JSONException {
        Date date = new Date();
        String operator = MyApplication.getInstance().getUserLogManager().getLoggedOperatorName();
        TransactionParameters parameters = new TransactionParameters(
                new SimpleDateFormat(Tools.DATE_PATTERN, Locale.US).format(date),
                new SimpleDateFormat(Tools.HOUR_PATTERN, Locale.US).format(date),
                getStoreNumber(),
                operator != null ? operator : "",
                this.parameters.optString(PreferenceFieldConstant.DEVICE_NAME.toString(), ""),
                transaction,
                amount);

        JSONObject operations = new JSONObject();
        operations.put("login", preference.getLoginServer());
        operations.put("password", preference.getPasswordServer());
        operations.put("date", parameters.getDate());
        operations.put("time", parameters.getTime());
        operations.put("storeNumber", parameters.getStoreNumber());
        operations.put("operator", parameters.getOperator());
        operations.put("pos", parameters.getPos());
        operations.put("transaction", parameters.getIdTransaction());
        operations.put("type", type);
        operations.put("amount", parameters.getAmountInCentime());

        JSONObject root = new JSONObject();
        root.put("opérations", operations);
        return root;
    }

    private int getStoreNumber() {
        try {
            return Integer.parseInt(parameters.optString(PreferenceFieldConstant.SHOP_ID.toString(), "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Seconds to wait for each answer line; 0 waits without limit.
     */
    private int getTimeout() {
        try {
            return Math.max(0, Integer.parseInt(parameters.optString(PreferenceFieldConstant.TIMEOUT.toString(), "0").trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void closeTransactionSocket() {
        Socket socket = transactionSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Debug.e(TAG, "IOException " + e.getMessage());
            }
        }
    }

    private void setOnline(boolean value) {
        online = value;
        mainHandler.post(this::refreshWidget);
    }

    // ------------------------- offline widget ------------------------- //

    /**
     * Puts the machine's widget on the activity: a label shown while the machine is offline; a tap
     * on it logs in again.
     */
    public void setActivity(Activity activity) {
        removeWidget();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null)
            return;

        TextView view = new TextView(activity);
        view.setText(R.string.coin_acceptor_offline_widget);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(198, 40, 40));
        int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(v -> connect(null));

        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        widget = view;
        refreshWidget();
    }

    /**
     * True when the touch falls on the widget while it is shown.
     */
    public boolean getIsWidgetEvent(MotionEvent event) {
        if (widget == null || widget.getVisibility() != View.VISIBLE || !widget.isAttachedToWindow())
            return false;
        int[] location = new int[2];
        widget.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x < location[0] + widget.getWidth()
                && y >= location[1] && y < location[1] + widget.getHeight();
    }

    /**
     * Handles a touch that an activity kept from its own views: a touch released on the widget
     * clicks it. Returns true when the widget took the touch.
     */
    public boolean getMotionEventFromSolvovex(MotionEvent event) {
        if (!getIsWidgetEvent(event))
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            widget.performClick();
        return true;
    }

    private void refreshWidget() {
        if (widget != null)
            widget.setVisibility(online ? View.GONE : View.VISIBLE);
    }

    private void removeWidget() {
        if (widget != null && widget.getParent() instanceof ViewGroup)
            ((ViewGroup) widget.getParent()).removeView(widget);
        widget = null;
    }
}
