/*
 * Shows the level history of one item in a list: on construction it fetches a JSON document with a
 * GET request to levelPath followed by the id, then turns each entry of its "list" array into one
 * multi-line text row. Observable.fromCallable ties the two steps together, passing the response
 * of requestLevel to the callback that fills the ListView. The dialog has no positive button; the
 * negative one dismisses it.
 */
package com.evvador.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.http.MyHttpConnection;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryBookingDialog extends MyDialog {
    public static final String TAG = "HistoryBookingDialog";
    protected Context activity;
    private final ListView listViewLevels;
    private final long id;
    private final String levelPath;

    /**
     * Uses the booking path, so id 42 is fetched from /bookings/level/42.
     */
    public HistoryBookingDialog(Context activity, long id) {
        this(activity, id, "/bookings/level/");
    }

    /** The same list for another kind of item: levelPath + id is the API path of its history. */
    protected HistoryBookingDialog(Context activity, long id, String levelPath) {
        super(activity, View.inflate(activity, R.layout.dialog_order, null));
        this.levelPath = levelPath;
        this.activity = activity;
        this.id = id;
        setTitle(R.string.history);
        listViewLevels = getView().findViewById(R.id.listViewLevels);
        // The ListView gets its adapter only inside the callback, so it has no rows until the
        // response has been handled.
        Observable
                .Companion
                .fromCallable(this::requestLevel,
                        result -> {
                            // Any failure here, including a null response or a missing "list"
                            // array, is logged and leaves the list without an adapter.
                            try {
                                JSONArray list = result.getJSONArray("list");
                                ArrayList<String> levelNames = new ArrayList<>();

                                for (int l = 0; l < list.length(); l++) {
                                    JSONObject jsonObject = list.getJSONObject(l);
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Tools.DEFAULT_DATE_PATTERN, Locale.getDefault());
                                    // Kept when the date is missing or does not parse with
                                    // DEFAULT_DATE_PATTERN.
                                    String date = "N/A";
                                    try {
                                        // Parses the server date, then reformats it with
                                        // STRING_FULL_DATE_HOUR_PATTERN and capitalizes its first
                                        // letter.
                                        Date d = simpleDateFormat.parse(jsonObject.getString("date"));
                                        if (d != null)
                                            date = StringUtils.capitalize(Tools.millisToString(d.getTime(), Tools.STRING_FULL_DATE_HOUR_PATTERN));
                                    } catch (java.text.ParseException ex) {
                                        Debug.e(TAG, "ParseException", ex);
                                    } catch (NullPointerException ex) {
                                        Debug.e(TAG, "NullPointerException", ex);
                                    }
                                    // Row text is the level name, the date and the comment on
                                    // separate lines; a missing order_level, name or comment
                                    // throws to the outer catch, so no rows are shown at all.
                                    String fullName = jsonObject.getJSONObject("order_level").getString("name") + "\n" + date + "\n" + jsonObject.getString("comment");
                                    // The reason is optional: without it the row keeps three lines
                                    // and the miss is only logged.
                                    try {
                                        JSONObject jsonReason = jsonObject.getJSONObject("reason");
                                        fullName += "\n" + jsonReason.getString("description");
                                    } catch (JSONException exception) {
                                        Debug.e(TAG, "JSONException " + exception.getMessage());
                                    }
                                    levelNames.add(fullName);
                                }

                                listViewLevels.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, levelNames));
                            } catch (Exception e) {
                                Debug.e(TAG, "Exception " + e.getMessage());
                            }
                            return null;
                        }
                );

        setPositiveVisibility(View.GONE);
        setNegativeListener(v -> dismiss());
    }

    /**
     * Sends an empty JSON body; the returned object is what the callback in the constructor
     * parses.
     */
    private JSONObject requestLevel() {
        Debug.d(TAG, "requestLevel() is called");
        JSONObject jsonObject = new JSONObject();
        MyHttpConnection myHttpConnection = new MyHttpConnection(activity);
        return myHttpConnection.apiFulleApps(activity, "GET", levelPath + id, jsonObject);
    }
}
