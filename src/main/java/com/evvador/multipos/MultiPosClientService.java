package com.evvador.multipos;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evvador.BuildConfig;
import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.asynctask.multipos.WebSocketTask;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.TracingDatabaseManager;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The client side of the multi-till link: a websocket to the server till (MultiPosServerService)
 * whose address is the preference SERVER_IP. Requests carry an "id_request" that the server echoes
 * in its reply; the server's own messages come as {"request": {"action": "update", "type"}}.
 * Events reach the screens as broadcasts read by BroadcastMultiPosClient.
 */
public class MultiPosClientService {
    private static final String TAG = "MultiPosClientService";

    /** Address of the server till; a till with one set (and not a server itself) is a client. */
    public static final String SERVER_IP = "MULTIPOS_SERVER_IP";

    private final Context ctx;
    private final AtomicInteger lastIdRequest = new AtomicInteger();
    private volatile Client socket;

    public MultiPosClientService(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * The server role wins: a till set as server is never a client.
     */
    public static boolean isMultiposClientActive(Context ctx) {
        return !MultiPosServerService.isMultiposServerActive(ctx)
                && !LocalPreferenceManager.getInstance(ctx).getString(SERVER_IP, "").isEmpty();
    }

    /**
     * Connects to the server till, unless a connection is open or under way. The result comes as
     * a registered or error event.
     */
    public synchronized void startSocket() {
        if (socket != null && (socket.isOpen() || socket.getReadyState() == ReadyState.NOT_YET_CONNECTED))
            return;
        String ip = LocalPreferenceManager.getInstance(ctx).getString(SERVER_IP, "");
        Debug.d(TAG, "startSocket " + ip);
        trace(CustomEvents.MULTIPOS_CLIENT_START, ip);
        broadcastHandling(true);
        try {
            socket = new Client(ip);
        } catch (URISyntaxException e) {
            Debug.e(TAG, "URISyntaxException " + e.getMessage());
            socket = null;
            broadcastHandling(false);
            broadcastError(-1, ctx.getString(R.string.multipos_error_connection, ip));
            return;
        }
        socket.connect();
    }

    /**
     * Closes the connection without reporting an error; requests waiting for a reply get null.
     */
    public synchronized void stopSocket() {
        Client client = socket;
        socket = null;
        if (client != null) {
            Debug.d(TAG, "stopSocket");
            client.closing = true;
            trace(CustomEvents.MULTIPOS_CLIENT_STOP, client.ip);
            client.close();
        }
    }

    /**
     * Sends the task's request. Without a connection, or once it is lost, the task gets null.
     */
    public void sendTask(Context ctx, WebSocketTask task) {
        sendTask(socket, task);
    }

    /**
     * Sends a request that expects no reply.
     */
    public void send(Context ctx, JsonObject request) {
        Client client = socket;
        if (client == null)
            return;
        try {
            client.send(request.toString());
        } catch (WebsocketNotConnectedException e) {
            Debug.e(TAG, "send WebsocketNotConnectedException " + e.getMessage());
        }
    }

    private void sendTask(Client client, WebSocketTask task) {
        if (client == null) {
            task.onResponseCallback(null);
            return;
        }
        int idRequest = lastIdRequest.incrementAndGet();
        JsonObject message = task.getRequest().deepCopy();
        message.addProperty("id_request", idRequest);
        client.pending.put(idRequest, task);
        try {
            client.send(message.toString());
        } catch (WebsocketNotConnectedException e) {
            Debug.e(TAG, "sendTask WebsocketNotConnectedException " + e.getMessage());
            // onClose may have answered it already.
            if (client.pending.remove(idRequest) != null)
                task.onResponseCallback(null);
        }
    }

    private void register(Client client) {
        JsonObject request = new JsonObject();
        request.addProperty("action", "register");
        request.addProperty("n_log", MyApplication.getInstance().getUserLogManager().getLoggedOperatorName());
        request.addProperty("model", Build.MANUFACTURER + " " + Build.MODEL);
        request.addProperty("device_name", LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.DEVICE_NAME, ""));
        request.addProperty("version_code", BuildConfig.VERSION_CODE);
        sendTask(client, new WebSocketTask(request) {
            @Override
            public void onResponseCallback(JsonObject jsonObject) {
                // A lost connection is reported by onClose.
                if (jsonObject != null)
                    onRegistered(client, jsonObject);
            }
        });
    }

    /**
     * A server of another version refuses the till (-7): the connection is closed. Otherwise the
     * printers and settings are to be synchronized, now if the home screen is shown or when it
     * starts.
     */
    private void onRegistered(Client client, JsonObject jsonObject) {
        broadcastHandling(false);
        try {
            JsonObject response = jsonObject.getAsJsonObject("response");
            if (response.get("code").getAsInt() == -7) {
                client.closing = true;
                client.close();
                broadcastError(-7, ctx.getString(R.string.multipos_error_version, BuildConfig.VERSION_NAME, response.get("version_name").getAsString()));
                return;
            }
            HomeActivity.MULTIPOS_PRINTERS_SYNC = true;
            HomeActivity.MULTIPOS_SETTINGS_SYNC = true;
            Intent intent = newIntent(BroadcastMultiPosClient.TYPE_REGISTERED);
            intent.putExtra(BroadcastMultiPosClient.EXTRA_SERVER_NAME, response.get("server_name").getAsString());
            intent.putExtra(BroadcastMultiPosClient.EXTRA_SERVER_ID, response.get("server_id").getAsLong());
            ctx.sendBroadcast(intent);
        } catch (Exception e) {
            Debug.e(TAG, "onRegistered Exception " + e.getMessage());
        }
    }

    /**
     * A reply goes to the task waiting for it. A server message
     * becomes the matching event; a sync request also sets HomeActivity's flag, so it runs when
     * the home screen starts if it is not shown now.
     */
    private void onMessage(Client client, String text) {
        Debug.d(TAG, "onMessage " + text);
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            if (json.has("id_request")) {
                // A task gets the message of a refusal; the one of a failure (no response) is
                // shown here.
                if (json.has("message") && (!json.has("response") || json.get("response").isJsonNull()))
                    broadcastMessage(json.get("message").getAsString());
                WebSocketTask task = client.pending.remove(json.get("id_request").getAsInt());
                if (task != null)
                    task.onResponseCallback(json);
            } else if (json.has("request")) {
                JsonObject request = json.getAsJsonObject("request");
                switch (request.get("type").getAsString()) {
                    case "notify_notes":
                        ctx.sendBroadcast(newIntent(BroadcastMultiPosClient.TYPE_NOTIFY_NOTES));
                        break;
                    case "lock":
                        Intent intent = newIntent(BroadcastMultiPosClient.TYPE_LOCK);
                        intent.putExtra(BroadcastMultiPosClient.EXTRA_ID_NOTE, request.get("id_note").getAsLong());
                        intent.putExtra(BroadcastMultiPosClient.EXTRA_LOCKED, request.get("locked").getAsBoolean());
                        ctx.sendBroadcast(intent);
                        break;
                    case "sync":
                        HomeActivity.MULTIPOS_CLIENT_SYNC = true;
                        ctx.sendBroadcast(newIntent(BroadcastMultiPosClient.TYPE_SYNC));
                        break;
                    case "settings":
                        HomeActivity.MULTIPOS_SETTINGS_SYNC = true;
                        ctx.sendBroadcast(newIntent(BroadcastMultiPosClient.TYPE_SETTINGS));
                        break;
                }
            }
        } catch (Exception e) {
            Debug.e(TAG, "onMessage Exception " + e.getMessage());
        }
    }

    /**
     * Requests still waiting get null. Unless the close was asked for, it is an error: -1 when
     * the server till was never reached, -2 when the connection was lost.
     */
    private void onClose(Client client) {
        for (Integer idRequest : client.pending.keySet()) {
            WebSocketTask task = client.pending.remove(idRequest);
            if (task != null)
                task.onResponseCallback(null);
        }
        if (client.closing)
            return;
        broadcastHandling(false);
        if (client.opened)
            broadcastError(-2, ctx.getString(R.string.multipos_error_connection_lost));
        else
            broadcastError(-1, ctx.getString(R.string.multipos_error_connection, client.ip));
    }

    private Intent newIntent(String type) {
        Intent intent = new Intent(BroadcastMultiPosClient.ACTION);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(BroadcastMultiPosClient.EXTRA_TYPE, type);
        return intent;
    }

    private void broadcastHandling(boolean handling) {
        Intent intent = newIntent(BroadcastMultiPosClient.TYPE_HANDLING);
        intent.putExtra(BroadcastMultiPosClient.EXTRA_HANDLING, handling);
        ctx.sendBroadcast(intent);
    }

    private void broadcastError(int code, String message) {
        Intent intent = newIntent(BroadcastMultiPosClient.TYPE_ERROR);
        intent.putExtra(BroadcastMultiPosClient.EXTRA_CODE, code);
        intent.putExtra(BroadcastMultiPosClient.EXTRA_MESSAGE, message);
        ctx.sendBroadcast(intent);
    }

    private void broadcastMessage(String message) {
        Intent intent = newIntent(BroadcastMultiPosClient.TYPE_MESSAGE);
        intent.putExtra(BroadcastMultiPosClient.EXTRA_MESSAGE, message);
        ctx.sendBroadcast(intent);
    }

    private void trace(CustomEvents event, String ip) {
        HashMap<String, String> data = new HashMap<>();
        data.put("data_1", ip);
        MyApplication.getInstance().getTracing().addCustomOperation(ctx, event, TracingDatabaseManager.getJsonLine(ctx, event, data).toString());
    }

    /**
     * One connection attempt; the requests waiting for a reply belong to it.
     */
    private class Client extends WebSocketClient {
        private final String ip;
        private final Map<Integer, WebSocketTask> pending = new ConcurrentHashMap<>();
        private volatile boolean opened;
        private volatile boolean closing;

        private Client(String ip) throws URISyntaxException {
            super(new URI("ws://" + ip + ":" + MultiPosServerService.PORT));
            this.ip = ip;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            Debug.d(TAG, "onOpen " + ip);
            opened = true;
            register(this);
        }

        @Override
        public void onMessage(String message) {
            MultiPosClientService.this.onMessage(this, message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            Debug.d(TAG, "onClose " + code + " " + reason);
            MultiPosClientService.this.onClose(this);
        }

        @Override
        public void onError(Exception ex) {
            Debug.e(TAG, "onError " + ex.getMessage());
        }
    }
}
