package com.evvador.datas;

import android.content.Context;

import com.evvador.R;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service: the period between the opening and the closing of the till. Tickets and payments
 * carry its date (Tools.DATE_PATTERN); its opening and closing times use
 * Tools.DEFAULT_DATE_PATTERN.
 */
public class Service implements Serializable {
    private static final String TAG = "Service";

    @Expose
    @SerializedName("a")
    private final long id;
    @Expose
    @SerializedName("b")
    private final int number;
    @Expose
    @SerializedName("c")
    private final String date;
    @Expose
    @SerializedName("d")
    private final String dateOpened;
    @Expose
    @SerializedName("e")
    private String dateClosed;
    @Expose
    @SerializedName("f")
    private boolean opened;
    @Expose
    @SerializedName("g")
    private boolean endOfDay;
    @Expose
    @SerializedName("h")
    private double cashFlowEnd;

    public Service(long id, int number, String date, String dateOpened, String dateClosed, boolean opened, boolean endOfDay, double cashFlowEnd) {
        this.id = id;
        this.number = number;
        this.date = date;
        this.dateOpened = dateOpened;
        this.dateClosed = dateClosed;
        this.opened = opened;
        this.endOfDay = endOfDay;
        this.cashFlowEnd = cashFlowEnd;
    }

    public long getId() {
        return id;
    }

    /**
     * Number of the service within its day.
     */
    public int getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }

    public String getDateOpened() {
        return dateOpened;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public void setDateClosed(String dateClosed) {
        this.dateClosed = dateClosed;
    }

    public void setEndOfDay(boolean endOfDay) {
        this.endOfDay = endOfDay;
    }

    /**
     * Cash counted in the drawer when the service is closed.
     */
    public void setCashFlowEnd(double cashFlowEnd) {
        this.cashFlowEnd = cashFlowEnd;
    }

    /**
     * The service date at midnight. An unparsable date gives the current time.
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        try {
            calendar.setTime(new SimpleDateFormat(Tools.DATE_PATTERN, Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            Debug.e(TAG, "ParseException " + e.getMessage());
        }
        return calendar;
    }

    /**
     * "Service n - date", shown on the home screen.
     */
    public String getLabel(Context context) {
        return context.getString(R.string.models_service_label, number,
                Tools.millisToString(getCalendar().getTimeInMillis(), Tools.STRING_DATE_PATTERN));
    }

    /**
     * True once the service has been open for the given number of hours or more. An opening
     * date that cannot be read counts as exceeded, so the periodicity is never skipped.
     */
    public boolean exceedHourPeriodicity(int hours) {
        try {
            Date opening = new SimpleDateFormat(Tools.DEFAULT_DATE_PATTERN, Locale.getDefault()).parse(dateOpened);
            return System.currentTimeMillis() - opening.getTime() >= hours * 3600000L;
        } catch (ParseException | NullPointerException e) {
            Debug.e(TAG, "Exception " + e.getMessage());
            return true;
        }
    }

    /**
     * The form sent to /ticket_services.
     */
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("local_id", id);
            object.put("number", number);
            object.put("service_date", date);
            object.put("date_opened", dateOpened);
            object.put("date_closed", dateClosed);
            object.put("opened", opened ? 1 : 0);
            object.put("end_of_day", endOfDay ? 1 : 0);
            object.put("cashflow_end", cashFlowEnd);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        return object;
    }
}
