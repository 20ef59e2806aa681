/*
 * Runs a websocket server for the client tills and answers their requests from this till's
 * database, one request at a time. Two maps keyed by connection hold the shared state: the
 * connected tills and the note each client has locked. Both are filled and cleared by the Server
 * callbacks and read by the public methods. A request is parsed in onMessage and routed by answer
 * on its "action/type" pair. Handlers that change notes end with notesChanged, which pushes a
 * reload to every client and to this till. start must run before the dispatch methods do anything,
 * and stop hands the old server to a thread that closes it.
 */
package com.evvador.multipos;

import android.content.Context;
import android.content.Intent;

import com.evvador.BuildConfig;
import com.evvador.R;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._TicketSync;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.model.Justificatif;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server side of the multi-till link: a websocket server on PORT that answers the client
 * tills' requests from this till's database and sends them the changes ({"request": {"action":
 * "update", "type"}}). A request carrying "id_request" gets {"id_request", "response"[,
 * "message"]}; "message" is a text for the client's user. Changes made by a client are also
 * broadcast here (action ACTION, extra "json"), for the home screen and MultiPosActivity.
 */
public class MultiPosServerService {
    private static final String TAG = "MultiPosServerService";

    public static final String ACTION = "com.service.MultiPosServerService";
    public static final int PORT = 8887;

    private final Context ctx;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * An entry is added in onOpen with an empty model and name, filled in by register, and removed
     * in onClose. These are concurrent maps because the websocket threads and the app's own calls
     * use them at the same time.
     */
    private final Map<WebSocket, DeviceMultipos> devices = new ConcurrentHashMap<>();
    /** The note each client has open, locked for the other tills. */
    private final Map<WebSocket, Long> openedNotes = new ConcurrentHashMap<>();
    /**
     * Null before start and again after stop.
     */
    private Server server;

    public MultiPosServerService(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    public static boolean isMultiposServerActive(Context ctx) {
        return LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.MULTIPOS_MODE, false);
    }

    public void start() {
        // Each start creates a new Server. setReuseAddr lets a restart bind PORT again while the
        // previous socket is still lingering.
        server = new Server();
        server.setReuseAddr(true);
        // Returns at once. The server runs on its own thread, and its onStart traces the start and
        // broadcasts this till's address.
        server.start();
    }

    /**
     * Closes the clients' connections and the server, on a thread of its own.
     */
    public void stop() {
        // The field is cleared before the thread runs, so a later start gets a fresh Server while
        // the old one is closing. stop(1000) blocks for up to a second while connections close,
        // which is why it runs on a separate thread.
        final Server stopped = server;
        server = null;
        trace(CustomEvents.MULTIPOS_SERVER_STOP);
        new Thread(() -> {
            try {
                stopped.stop(1000);
            } catch (InterruptedException e) {
                Debug.e(TAG, "InterruptedException " + e.getMessage());
            }
        }).start();
    }

    /**
     * Tells the clients to reload their notes.
     */
    public void dispatch_all_notes() {
        // update builds {"action":"update","type":"notify_notes"}, and dispatch wraps it in
        // {"request": ...} and sends it to every connected client.
        dispatch(update("notify_notes"), null);
    }

    /**
     * Tells the clients to run a full synchronization.
     */
    public void dispatch_sync() {
        dispatch(update("sync"), null);
    }

    /**
     * Tells the clients to fetch the shared settings again.
     */
    public void dispatch_settings_sync() {
        dispatch(update("settings"), null);
    }

    /**
     * The client till that has the note open, or null.
     */
    public DeviceMultipos isOpenedOnAnotherDevice(long idNote) {
        // The scan covers client locks only. This till's own open note is never in the map;
        // getUser checks it separately.
        for (Map.Entry<WebSocket, Long> opened : openedNotes.entrySet()) {
            // The Long is unboxed, so ids are compared by value and not by reference.
            if (opened.getValue() == idNote)
                return devices.get(opened.getKey());
        }
        return null;
    }

    public ArrayList<DeviceMultipos> getConns() {
        // Returns a copy, so the caller can iterate over it while clients connect and leave.
        return new ArrayList<>(devices.values());
    }

    /**
     * Broadcasts this till's address ({"ip"}), the one the clients connect to.
     */
    public void displayLoggingInfo() {
        JsonObject json = new JsonObject();
        // The value is an empty string when no active, non-loopback IPv4 address is found.
        json.addProperty("ip", getIpAddress());
        broadcastLocal(json);
    }

    private static JsonObject update(String type) {
        JsonObject request = new JsonObject();
        request.addProperty("action", "update");
        request.addProperty("type", type);
        return request;
    }

    /**
     * The text is built once and sent to each connection. except skips the client that made a
     * change, so it is not told about its own lock. A connection that is already closed is only
     * logged, so the other clients still get the message.
     */
    private void dispatch(JsonObject request, WebSocket except) {
        JsonObject message = new JsonObject();
        message.add("request", request);
        String text = message.toString();
        for (WebSocket conn : devices.keySet()) {
            if (conn == except)
                continue;
            try {
                conn.send(text);
            } catch (WebsocketNotConnectedException e) {
                Debug.e(TAG, "dispatch WebsocketNotConnectedException " + e.getMessage());
            }
        }
    }

    private void broadcastLocal(JsonObject json) {
        // Setting the package keeps the broadcast inside this app. The payload travels as a JSON
        // string in the extra "json".
        Intent intent = new Intent(ACTION);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("json", json.toString());
        ctx.sendBroadcast(intent);
    }

    private void notifyLocal(JsonObject request) {
        JsonObject json = new JsonObject();
        json.add("request", request);
        broadcastLocal(json);
    }

    /**
     * A client changed notes: every client and this till reload them.
     */
    private void notesChanged() {
        // Clients get the update over their sockets. This till is not in devices, so it gets the
        // same update as a local broadcast.
        dispatch_all_notes();
        notifyLocal(update("notify_notes"));
    }

    /**
     * Records the note a client has open (none when idNote <= 0) and sends the lock changes to
     * the other tills.
     */
    private void setOpenedNote(WebSocket conn, long idNote) {
        // Example: a client holding note 5 asks for 8; put returns 5, so 5 is unlocked and 8
        // locked. Asking for 5 again sends nothing. Asking for -99 removes the entry and unlocks 5
        // without locking anything.
        Long previous = idNote > 0 ? openedNotes.put(conn, idNote) : openedNotes.remove(conn);
        if (previous != null && previous != idNote)
            dispatchLock(conn, previous, false);
        if (idNote > 0 && (previous == null || previous != idNote))
            dispatchLock(conn, idNote, true);
    }

    private void dispatchLock(WebSocket conn, long idNote, boolean locked) {
        JsonObject request = update("lock");
        request.addProperty("id_note", idNote);
        request.addProperty("locked", locked);
        // The client taking or releasing the lock is skipped; every other client and this till are
        // told.
        dispatch(request, conn);
        notifyLocal(request);
    }

    /**
     * "device / operator" of the till, other than conn, that has the note open (this one
     * included), or null.
     */
    private String getUser(WebSocket conn, long idNote) {
        // A note held by conn itself does not count, so a client can reopen its own note. An entry
        // with no device is skipped as well.
        for (Map.Entry<WebSocket, Long> opened : openedNotes.entrySet()) {
            DeviceMultipos device = devices.get(opened.getKey());
            if (opened.getKey() != conn && opened.getValue() == idNote && device != null)
                return device.deviceName + " / " + device.nLog;
        }
        // Checked last: the note open on this server till, as recorded in
        // TakeNoteActivity.NOTE_OPENED.
        if (TakeNoteActivity.NOTE_OPENED == idNote)
            return LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.DEVICE_NAME, "") + " / " + MyApplication.getInstance().getUserLogManager().getLoggedOperatorName();
        return null;
    }

    private String getIpAddress() {
        try {
            // The first active, non-loopback interface that has an IPv4 address wins. With several
            // networks, the address returned depends on the order of the enumeration.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            Debug.e(TAG, "SocketException " + e.getMessage());
        }
        return "";
    }

    private void trace(CustomEvents event) {
        HashMap<String, String> data = new HashMap<>();
        data.put("data_1", getIpAddress());
        MyApplication.getInstance().getTracing().addCustomOperation(ctx, event, TracingDatabaseManager.getJsonLine(ctx, event, data).toString());
    }

    /**
     * Requests are handled one at a time. A failure is answered with a null response and the
     * error as message.
     */
    private synchronized void onMessage(WebSocket conn, String text) {
        Debug.d(TAG, "onMessage " + text);
        // reply is handed to answer so a handler can add a "message" beside the response.
        JsonObject reply = new JsonObject();
        // Stays 0 when the request has no id_request. In that case no reply is sent at all, even
        // after an error.
        int idRequest = 0;
        try {
            JsonObject request = JsonParser.parseString(text).getAsJsonObject();
            if (request.has("id_request"))
                idRequest = request.get("id_request").getAsInt();
            DeviceMultipos device = devices.get(conn);
            // Any request can carry the operator's name, so nLog follows whoever is currently
            // logged on that till.
            if (device != null && request.has("n_log"))
                device.nLog = request.get("n_log").getAsString();
            reply.add("response", answer(conn, request, reply));
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
            // Every failure ends here, including a missing field (get returns null and the getter
            // then throws) and an unknown action. String.valueOf turns a null exception message
            // into the text "null".
            reply.add("response", JsonNull.INSTANCE);
            reply.addProperty("message", ctx.getString(R.string.multipos_error_request, String.valueOf(e.getMessage())));
        }
        if (idRequest > 0) {
            reply.addProperty("id_request", idRequest);
            try {
                conn.send(reply.toString());
            } catch (WebsocketNotConnectedException e) {
                Debug.e(TAG, "reply WebsocketNotConnectedException " + e.getMessage());
            }
        }
    }

    private JsonElement answer(WebSocket conn, JsonObject request, JsonObject reply) throws Exception {
        // register is checked before "type" is read, because a register request has no type.
        String action = request.get("action").getAsString();
        if (action.equals("register"))
            return register(conn, request);
        String type = request.get("type").getAsString();
        _MainDatabaseHelper database = MyApplication.getInstance().getDatabase();
        JsonObject response = new JsonObject();
        // Example: {"action":"get","type":"notes"} selects "get/notes". A pair with no case
        // reaches the throw below, and onMessage answers it with a null response and an error
        // message.
        switch (action + "/" + type) {
            case "get/justificatif_cumul":
                // The cumulative amount is sent as a string, not as a number.
                response.addProperty("amount", String.valueOf(database.justificatifSignatureHelper.getCumulForTicket(request.get("r_ticket").getAsString())));
                return response;
            case "get/stock":
                response.add("list", gson.toJsonTree(database.stockModelHelper.getCurrent(request.get("only_minimum").getAsBoolean(), request.get("id_product").getAsLong(), false)));
                return response;
            case "get/notes":
                // The client lists its notes, so it has at most the note it says open.
                setOpenedNote(conn, request.get("note_opened").getAsLong());
                response.add("list", gson.toJsonTree(database.sharedNoteHelper.get(request.get("level").getAsInt(), request.get("sort").getAsInt(), false, request.get("id_user_log").getAsLong())));
                return response;
            case "get/note":
                return getNote(conn, request, reply);
            case "get/table":
                return getTable(request);
            case "get/ticket": {
                // An unknown ticket id gives an empty object rather than an error.
                NoteTicket ticket = database.noteHelper.get(request.get("id_ticket").getAsLong());
                if (ticket != null)
                    response.add("note", gson.toJsonTree(ticket));
                return response;
            }
            case "get/settings":
                response.add("list", JsonParser.parseString(LocalPreferenceManager.getInstance(ctx).getAll().toString()));
                return response;
            case "get/printer":
                return getPrinter(request);
            case "add/justificatif":
                return addJustificatifs(request);
            case "add/note":
                return addNote(conn, request);
            case "update/note_information": {
                NoteTicket note = gson.fromJson(request.get("note"), NoteTicket.class);
                database.sharedNoteHelper.updateNoteInformations(note);
                // Clients are told to reload before the note is read back, and the reply carries
                // the note as the database now holds it.
                notesChanged();
                NoteTicket stored = database.sharedNoteHelper.get(note.getIdNote());
                if (stored != null)
                    response.add("note", gson.toJsonTree(stored));
                return response;
            }
            case "update/duplicata":
                // The reply is always an empty object, whatever printNote did.
                printNote(request);
                return response;
            case "transfer/operator":
                return transferOperator(request);
            case "join/note":
                return joinNote(request);
        }
        throw new IllegalArgumentException(action + "/" + type);
    }

    /**
     * Records the client's till. A till of another version is refused with -7.
     */
    private JsonObject register(WebSocket conn, JsonObject request) {
        JsonObject response = new JsonObject();
        // Version codes must match exactly. A refused client gets -7 and this server's version
        // name for its message, and its devices entry keeps an empty model and name.
        if (request.get("version_code").getAsInt() != BuildConfig.VERSION_CODE) {
            response.addProperty("code", -7);
            response.addProperty("version_name", BuildConfig.VERSION_NAME);
            return response;
        }
        DeviceMultipos device = devices.get(conn);
        if (device != null) {
            device.model = request.get("model").getAsString();
            device.deviceName = request.get("device_name").getAsString();
        }
        // Local listeners refresh their list of connections when a client joins, registers or
        // leaves.
        notifyLocal(update("connections"));
        PointOfSale pointOfSale = MyApplication.getPointOfSaleInfos();
        response.addProperty("code", 1);
        response.addProperty("server_name", LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.DEVICE_NAME, ""));
        // 0 when no point of sale is set.
        response.addProperty("server_id", pointOfSale != null ? pointOfSale.getId() : 0L);
        return response;
    }

    /**
     * With lock_note the client opens the note: refused while another till has it open, then
     * locked for the others.
     */
    private JsonObject getNote(WebSocket conn, JsonObject request, JsonObject reply) {
        long idNote = request.get("id_note").getAsLong();
        boolean lock = request.get("lock_note").getAsBoolean();
        JsonObject response = new JsonObject();
        // Without lock_note the note is only read: no lock is checked and none is taken.
        if (lock) {
            String user = getUser(conn, idNote);
            if (user != null) {
                // A refusal still returns an empty response object, and the client reads the
                // message beside it.
                reply.addProperty("message", ctx.getString(R.string.multipos_error_note_used, user));
                return response;
            }
        }
        NoteTicket note = MyApplication.getInstance().getDatabase().sharedNoteHelper.get(idNote);
        if (note == null) {
            reply.addProperty("message", ctx.getString(R.string.multipos_error_note_not_found));
            return response;
        }
        // The lock is taken only after the note is found, so a missing note leaves the client's
        // previous lock in place.
        if (lock)
            setOpenedNote(conn, idNote);
        response.add("note", gson.toJsonTree(note));
        return response;
    }

    /**
     * The other open note of the sale method that holds one of the tables, if any.
     */
    private JsonObject getTable(JsonObject request) {
        ArrayList<Integer> tables = new ArrayList<>();
        for (JsonElement table : request.getAsJsonArray("tables"))
            tables.add(table.getAsInt());
        JsonObject response = new JsonObject();
        // A result of -99 is treated as "no other note holds these tables", and the response stays
        // empty.
        long idNote = MyApplication.getInstance().getDatabase().sharedNoteHelper.issetTable(request.get("id_sale_method").getAsLong(), tables, request.get("id_note").getAsLong());
        if (idNote != -99) {
            NoteTicket note = MyApplication.getInstance().getDatabase().sharedNoteHelper.get(idNote);
            if (note != null)
                response.add("note", gson.toJsonTree(note));
        }
        return response;
    }

    /**
     * This till's printer the client's copy comes from, as MyPrinter.getJSONObject(); none when it
     * no longer exists.
     */
    private JsonObject getPrinter(JsonObject request) throws Exception {
        long idPrinter = request.get("id_printer").getAsLong();
        JsonObject response = new JsonObject();
        for (MyPrinter printer : MyApplication.getInstance().getDatabase().printerHelper.get(false)) {
            if (printer.getId() == idPrinter) {
                // Parsing the printer's text again gives a Gson tree that can go into the reply.
                response.add("printer", JsonParser.parseString(printer.getJSONObject().toString()));
                break;
            }
        }
        return response;
    }

    /**
     * Stores the justificatifs of a ticket and returns them as stored.
     */
    private JsonArray addJustificatifs(JsonObject request) {
        // The ticket is looked up once and attached to each justificatif before that justificatif
        // is inserted.
        NoteTicket ticket = MyApplication.getInstance().getDatabase().noteHelper.get(request.get("id_ticket").getAsLong());
        ArrayList<Justificatif> justificatifs = new ArrayList<>();
        for (JsonElement item : request.getAsJsonArray("items")) {
            Justificatif justificatif = gson.fromJson(item, Justificatif.class);
            justificatif.setTicket(ticket);
            MyApplication.getInstance().getDatabase().justificatifSignatureHelper.insert(ctx, justificatif);
            justificatifs.add(justificatif);
        }
        return gson.toJsonTree(justificatifs).getAsJsonArray();
    }

    /**
     * Stores the note as InsertNoteTask does on a till without link, and returns it as stored.
     * With unlock_note the client has left the note.
     */
    private JsonElement addNote(WebSocket conn, JsonObject request) {
        _MainDatabaseHelper database = MyApplication.getInstance().getDatabase();
        NoteTicket note = gson.fromJson(request.get("note"), NoteTicket.class);
        // Above PAYABLE, the note is stored both as a shared note and as a ticket, and tickets are
        // sent in the background. Otherwise only the shared note is stored, and its id comes from
        // the insert.
        if (note.getLevel() > NoteTicket.PAYABLE) {
            database.sharedNoteHelper.insert(ctx, note);
            // When the print counter is -1 and there is no ticket id yet, an
            // AUDIT_NOT_PRINTING_NOTE event is traced with rNote as its data.
            if (note.getNbPrintN() == -1 && note.getIdTicket() <= 0) {
                HashMap<String, String> map = new HashMap<>();
                map.put("data_1", String.valueOf(note.getrNote()));
                MyApplication.getInstance().getTracing().addNF525Operation(ctx, NF525_Events.AUDIT_NOT_PRINTING_NOTE, TracingDatabaseManager.getJsonLine(ctx, NF525_Events.AUDIT_NOT_PRINTING_NOTE, map).toString());
            }
            database.noteHelper.insert(ctx, note);
            // The HTTP send runs on its own thread, so the reply to the client does not wait for
            // it.
            new Thread(() -> _TicketSync.send(ctx, new MyHttpConnection(ctx), null)).start();
        } else {
            note.setIdNote(database.sharedNoteHelper.insert(ctx, note));
        }
        // The note is read back by ticket id when stored as a ticket, and by note id otherwise.
        NoteTicket stored = note.getLevel() > NoteTicket.PAYABLE
                ? database.noteHelper.get(note.getIdTicket())
                : database.sharedNoteHelper.get(note.getIdNote());
        // Passing -99 removes conn's lock, which unlocks the note for the other tills.
        if (request.get("unlock_note").getAsBoolean())
            setOpenedNote(conn, -99L);
        notesChanged();
        // When the read-back finds nothing, the client gets a null response with no message.
        return stored != null ? gson.toJsonTree(stored) : JsonNull.INSTANCE;
    }

    /**
     * A print of a note on a client (type_print 0): one more on the note's print counter.
     */
    private void printNote(JsonObject request) {
        // Any other print type leaves the counter unchanged.
        if (request.get("type_print").getAsInt() != 0)
            return;
        NoteTicket note = MyApplication.getInstance().getDatabase().sharedNoteHelper.get(request.get("id_note").getAsLong());
        if (note != null) {
            note.setNbPrintN(note.getNbPrintN() + 1);
            MyApplication.getInstance().getDatabase().sharedNoteHelper.updateNbPrintN(ctx, note);
        }
    }

    /**
     * As TransferOperatorTask on a till without link: a note above PAYABLE is refused (-1).
     */
    private JsonObject transferOperator(JsonObject request) {
        long idNote = request.get("id_note").getAsLong();
        JsonObject response = new JsonObject();
        // An idNote of 0 or less skips the level check, and the operator update still runs with
        // that id.
        if (idNote > 0) {
            NoteTicket note = MyApplication.getInstance().getDatabase().sharedNoteHelper.get(idNote);
            if (note != null && note.getLevel() > NoteTicket.PAYABLE) {
                response.addProperty("code", -1);
                return response;
            }
        }
        MyApplication.getInstance().getDatabase().sharedNoteHelper.updateOperator(request.get("old_operator").getAsLong(), request.get("new_operator").getAsLong(), idNote);
        notesChanged();
        response.addProperty("code", 1);
        return response;
    }

    /**
     * Joins the whole note, or the listed lines: each id in itemsDetails is one unit of that line.
     */
    private JsonObject joinNote(JsonObject request) {
        _MainDatabaseHelper database = MyApplication.getInstance().getDatabase();
        long from = request.get("from").getAsLong();
        long to = request.get("to").getAsLong();
        int result;
        if (request.has("itemsDetails")) {
            NoteTicket fromNote = database.sharedNoteHelper.get(from);
            ArrayList<OrderDetail> items = new ArrayList<>();
            Set<Long> added = new HashSet<>();
            for (JsonElement id : request.getAsJsonArray("itemsDetails")) {
                // Ids that are not on the source note are skipped.
                OrderDetail detail = fromNote.getDetail(id.getAsLong());
                if (detail == null)
                    continue;
                // joinItems adds one unit for each repeat of a line.
                if (added.add(detail.getId()))
                    detail.setRQuantity(1);
                // Example: ids [7, 7, 9] give the list 7, 7, 9. The second 7 is the same object as
                // the first, and its quantity is set to 1 only the first time it is seen.
                items.add(detail);
            }
            result = database.sharedNoteHelper.joinItems(ctx, from, to, items);
        } else {
            result = database.sharedNoteHelper.join(ctx, from, to);
        }
        notesChanged();
        JsonObject response = new JsonObject();
        // The code returned by join or joinItems is passed to the client unchanged.
        response.addProperty("code", result);
        return response;
    }

    private class Server extends WebSocketServer {

        private Server() {
            // Binds PORT on every local address.
            super(new InetSocketAddress(PORT));
        }

        @Override
        public void onStart() {
            Debug.d(TAG, "onStart " + getPort());
            trace(CustomEvents.MULTIPOS_SERVER_START);
            displayLoggingInfo();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The peer's address is known as soon as it connects; its model and name stay empty
            // until register.
            String ip = conn.getRemoteSocketAddress().getAddress().getHostAddress();
            Debug.d(TAG, "onOpen " + ip);
            devices.put(conn, new DeviceMultipos("", ip, ""));
            notifyLocal(update("connections"));
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Debug.d(TAG, "onClose " + code + " " + reason);
            // The client's note is unlocked for the other tills first, and only then is the device
            // forgotten.
            setOpenedNote(conn, -99L);
            devices.remove(conn);
            notifyLocal(update("connections"));
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            // The call goes to the synchronized onMessage, so requests from several clients are
            // processed one after another.
            MultiPosServerService.this.onMessage(conn, message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            Debug.e(TAG, "onError " + ex.getMessage());
        }
    }
}
