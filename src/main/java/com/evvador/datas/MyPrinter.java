/*
 * Describes one configured printer and moves it to and from JSON: the JSON constructor reads the
 * keys that getJSONObject writes and supplies defaults for absent ones. The name and activated
 * state are observable for data binding, and the row switch updates activated through setActivated
 * so bound views refresh. Stored type names decide what the printer handles through isType and
 * getTypesString. The command string is tested by three exclusive checks.
 */
package com.evvador.datas;

import android.content.Context;
import android.text.TextUtils;
import android.widget.CompoundButton;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.evvador.BR;
import com.evvador.R;
import com.evvador.datas.logs.UserLog;
import com.evvador.printing.DevicePrinter;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A printer (or terminal) configured on the till: how to reach it, which documents it prints
 * (DevicePrinter.DeviceType names) and which command set it speaks.
 */
public class MyPrinter extends BaseObservable {
    private static final String TAG = "MyPrinter";

    /**
     * Compared with access and command, and used as defaults when the JSON lacks those keys.
     */
    public static final String ACCESS_LOCAL = "LOCAL";
    public static final String COMMAND_STAR = "STAR";
    public static final String COMMAND_ESC_POS = "ESCPOS";
    public static final String COMMAND_PAX = "PAX";

    /**
     * Fixed at construction. Name, address, connection, idLog and width are public and can be
     * edited in place.
     */
    private final long id;
    public String name;
    private final String model;
    public String address;
    /**
     * A DevicePrinter.ConnectionMode name.
     */
    public String connection;
    /**
     * ACCESS_LOCAL for a printer driven by this device, else the device that shares it.
     */
    private final String access;
    /**
     * Stored as DeviceType names. A name that matches no known type is kept and shown as is by
     * getTypesString.
     */
    private final ArrayList<String> types;
    /**
     * Change it through setActivated so bound views are notified.
     */
    private boolean activated;
    private final long originId;
    /**
     * Operator who configured the printer; -999 is the super-admin.
     */
    public long idLog;
    /**
     * Printable width in dots.
     */
    public int width;
    private final String command;
    private final boolean buzzer;

    /**
     * The types list is kept as passed, not copied, so later changes made by the caller show up
     * here.
     */
    public MyPrinter(long id, String name, String model, String address, String connection, String access, ArrayList<String> types,
                     boolean activated, long originId, long idLog, int width, String command, boolean buzzer) {
        this.id = id;
        this.name = name;
        this.model = model;
        this.address = address;
        this.connection = connection;
        this.access = access;
        this.types = types;
        this.activated = activated;
        this.originId = originId;
        this.idLog = idLog;
        this.width = width;
        this.command = command;
        this.buzzer = buzzer;
    }

    /**
     * The form getJSONObject writes. name, connection and types are required.
     */
    public MyPrinter(JSONObject object) throws JSONException {
        // Defaults for absent keys: id -99, access ACCESS_LOCAL, activated true, width 576 dots
        // (48 characters through getWidth), command ESCPOS, buzzer off. A missing name, connection
        // or types key throws.
        this(object.optLong("id", -99),
                object.getString("name"),
                object.optString("model", ""),
                object.optString("address", ""),
                object.getString("connection"),
                object.optString("access", ACCESS_LOCAL),
                readTypes(object.getJSONArray("types")),
                object.optInt("activated", 1) == 1,
                object.optLong("origin_id", 0),
                object.optLong("id_log", 0),
                object.optInt("width", 576),
                object.optString("command", COMMAND_ESC_POS),
                object.optInt("buzzer", 0) == 1);
    }

    /**
     * Reads entries in order. A JSONException from any entry propagates out of the JSON
     * constructor, so the whole printer fails to load.
     */
    private static ArrayList<String> readTypes(JSONArray array) throws JSONException {
        ArrayList<String> types = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            types.add(array.getString(i));
        }
        return types;
    }

    /**
     * Writes booleans as 1 or 0 so they read back with optInt. A JSONException is logged, and the
     * object filled up to that point is returned.
     */
    public JSONObject getJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("name", name);
            object.put("model", model);
            object.put("address", address);
            object.put("connection", connection);
            object.put("access", access);
            // Builds the JSON array from the strings of the list.
            object.put("types", new JSONArray(types));
            object.put("activated", activated ? 1 : 0);
            object.put("origin_id", originId);
            object.put("id_log", idLog);
            object.put("width", width);
            object.put("command", command);
            object.put("buzzer", buzzer ? 1 : 0);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        return object;
    }

    /**
     * A printer set up by the super-admin can only be removed by the super-admin.
     */
    public static boolean isSuperAdminSecured(long idLog) {
        // True only when the printer's idLog equals the super-admin id and the logged operator's
        // id differs from it. The super-admin can always remove it, and anyone can remove a
        // printer set up by another operator.
        long superAdmin = UserLog.SUPER_ADMIN_OBJECT.getId();
        return idLog == superAdmin && MyApplication.getInstance().getUserLogManager().getLoggedOperatorID() != superAdmin;
    }

    public long getId() {
        return id;
    }

    @Bindable
    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getAddress() {
        return address;
    }

    public String getConnection() {
        return connection;
    }

    public String getAccess() {
        return access;
    }

    public boolean isAccessLocal() {
        return ACCESS_LOCAL.equals(access);
    }

    @Bindable
    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
        // Fires a change for the activated property so the bound switch and any views that use it
        // refresh.
        notifyPropertyChanged(BR.activated);
    }

    /**
     * Switch listener of the printer row.
     */
    public void executeOnStatusChanged(CompoundButton button, boolean checked) {
        // The guard skips the setter when the switch already shows the stored state, so no
        // redundant notification is sent.
        if (checked != activated)
            setActivated(checked);
    }

    /**
     * Id of the printer this one was copied from (multi-till sharing), 0 for none.
     */
    @Bindable
    public long getOriginId() {
        return originId;
    }

    /**
     * Characters per line in the standard font (12 dots each).
     */
    public int getWidth() {
        // Integer division: 576 dots gives 48 characters and 384 gives 32, with any leftover dots
        // dropped. The public width field stays in dots.
        return width / 12;
    }

    public boolean isType(DevicePrinter.DeviceType type) {
        // Matches on the enum name, so a stored string must be spelled exactly as the constant.
        return types.contains(type.name());
    }

    public String getTypesString(Context context) {
        ArrayList<String> labels = new ArrayList<>();
        for (String type : types) {
            // Known types get localized labels, and unknown names pass through. For example,
            // [Ticket, Order] gives both labels joined by ", ". An empty list gives an empty
            // string.
            if (DevicePrinter.DeviceType.Ticket.name().equals(type))
                labels.add(context.getString(R.string.models_printer_type_ticket));
            else if (DevicePrinter.DeviceType.Order.name().equals(type))
                labels.add(context.getString(R.string.models_printer_type_order));
            else if (DevicePrinter.DeviceType.Prepare.name().equals(type))
                labels.add(context.getString(R.string.models_printer_type_prepare));
            else if (DevicePrinter.DeviceType.Barcode.name().equals(type))
                labels.add(context.getString(R.string.models_printer_type_barcode));
            else
                labels.add(type);
        }
        return TextUtils.join(", ", labels);
    }

    /**
     * The command matches at most one of the three checks. Any other command string makes all
     * three false.
     */
    public boolean isStarCommand() {
        return COMMAND_STAR.equals(command);
    }

    public boolean isEscPosCommand() {
        return COMMAND_ESC_POS.equals(command);
    }

    public boolean isPaxCommand() {
        return COMMAND_PAX.equals(command);
    }

    public boolean isBuzzer() {
        return buzzer;
    }
}
