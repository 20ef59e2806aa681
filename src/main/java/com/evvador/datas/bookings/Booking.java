package com.evvador.datas.bookings;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.InfoNote;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Client;
import com.evvador.datas.webshop.OrderLevel;
import com.evvador.manager.ServiceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A table booking as the /bookings API sends it (date_execution, hour_execution, reference,
 * comment, n_people, client, booking_service, booking_level, already_payed, locations). The
 * booking levels follow the order levels: 1 finished, -1 cancelled.
 */
public class Booking extends JSONObject {
    private static final String TAG = "Booking";

    public static final long CANCELLED = -1;
    public static final long FINISHED = 1;
    private static final long ACCEPTED = 2;
    private static final long WAITING = 3;

    public Booking(String json) throws JSONException {
        super(json);
    }

    /**
     * The levels a booking can be moved to. Cancelling asks for a motif per booking, so it is
     * not offered for several bookings at once.
     */
    public static ArrayList<OrderLevel> getDefaultLevels(boolean multiple) {
        Context context = MyApplication.getInstance();
        ArrayList<OrderLevel> levels = new ArrayList<>();
        levels.add(new OrderLevel(WAITING, context.getString(R.string.models_booking_waiting), "#FFA500"));
        levels.add(new OrderLevel(ACCEPTED, context.getString(R.string.models_booking_accepted), "#00A8FF"));
        levels.add(new OrderLevel(FINISHED, context.getString(R.string.models_booking_finished), "#2ECC71"));
        if (!multiple)
            levels.add(new OrderLevel(CANCELLED, context.getString(R.string.models_booking_cancelled), "#E74C3C"));
        return levels;
    }

    public long getId() throws JSONException {
        return getLong("id");
    }

    public String getReference() {
        return optString("reference", "");
    }

    public int getN_people() {
        return optInt("n_people", 0);
    }

    /**
     * The booking hour without seconds; the raw value when it cannot be read.
     */
    public String getHourExecutionText() {
        String hour = optString("hour_execution", "");
        try {
            Date date = new SimpleDateFormat(Tools.HOUR_PATTERN, Locale.getDefault()).parse(hour);
            if (date != null)
                return Tools.millisToString(date.getTime(), Tools.HOUR_PATTERN_SHORT);
        } catch (ParseException e) {
            Debug.e(TAG, "ParseException " + e.getMessage());
        }
        return hour;
    }

    /**
     * The booking client, or null when the booking has none or it cannot be read.
     */
    public Client getClient() {
        try {
            if (isNull("client"))
                return null;
            return new Client(getJSONObject("client"));
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return null;
        }
    }

    private long getLevel() {
        JSONObject level = optJSONObject("booking_level");
        return level == null ? 0 : level.optLong("id", 0);
    }

    public boolean isAccepted() {
        return getLevel() == ACCEPTED;
    }

    public boolean isClosed() {
        return getLevel() == FINISHED;
    }

    public boolean isCancelled() {
        return getLevel() == CANCELLED;
    }

    /**
     * A new note for the booking, in the current service: linked to the booking, with its
     * client (stored locally when unknown), comment, number of people and tables.
     */
    public NoteTicket createNote(Context context, SaleMethod saleMethod) {
        NoteTicket note = NoteTicket.newInstance(context, ServiceManager.getInstance().getCurrent(), saleMethod, true);
        note.bookingID = optLong("id", 0);

        String comment = isNull("comment") ? "" : optString("comment", "");
        if (!comment.isEmpty())
            note.setComment(comment);

        Client bookingClient = getClient();
        if (bookingClient != null) {
            Client client = MyApplication.getInstance().getDatabase().clientHelper.getByCloudID(bookingClient.getId());
            if (client == null) {
                MyApplication.getInstance().getDatabase().clientHelper.insert(bookingClient);
                client = bookingClient;
            }
            note.setClient(context, client, false);
        }

        if (getN_people() > 0)
            note.setPeopleInformation(context, getN_people());

        JSONArray locations = optJSONArray("locations");
        if (locations != null && locations.length() > 0) {
            InfoNote tables = note.getLocations();
            if (tables == null) {
                tables = MyApplication.getInstance().getDatabase().infoNoteHelper.getInByID(MerchantAccount.Companion.getInstance().getID_TableAttribute());
                if (tables != null)
                    note.getInfoNotes().add(tables);
            }
            if (tables != null) {
                tables.getValues().clear();
                for (int i = 0; i < locations.length(); i++) {
                    tables.addValue(String.valueOf(locations.optInt(i)));
                }
            }
            note.setnTable(locations.optInt(0));
        }
        return note;
    }
}
