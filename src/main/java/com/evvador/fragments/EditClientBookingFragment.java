/*
 * Fills the shared client-list tab with bookings. The base class sends request() with {id_client};
 * show() turns the reply into Booking objects and replaces the adapter's items and selections. A
 * tap or a long tap opens the adapter's contextual menu for that row. A level change from that
 * menu runs load() again so the list reflects it.
 */
package com.evvador.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.BookingAdapter;
import com.evvador.datas.bookings.Booking;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.ClickBookingAdapterListener;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bookings of a saved client (argument CLIENT), GET /bookings {id_client}. A tap opens the
 * booking menu (level, print, mail, history...); a level change reloads the list.
 */
public class EditClientBookingFragment extends EditClientListFragment implements ClickBookingAdapterListener {

    public static final String TAG = "EditClientBookingFrag";

    private BookingAdapter adapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        adapter = new BookingAdapter(requireActivity(), R.layout.adapter_booking, this);
        return adapter;
    }

    @Override
    protected ApiFulleAppsRequest request(JSONObject params) {
        // The params already hold id_client, which load() in the base class put there.
        return new ApiFulleApps(requireActivity()).getBookings(params);
    }

    @Override
    protected int show(JSONArray list) {
        ArrayList<Booking> bookings = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            try {
                // Each entry is turned back into text because the Booking constructor used here
                // takes a JSON string; an entry that fails is logged and left out.
                bookings.add(new Booking(list.getJSONObject(i).toString()));
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        }
        // Items and selections are both reset before the new bookings are added, so nothing from
        // the previous load remains.
        adapter.clearAllItems();
        adapter.clearSelections();
        adapter.addAllItems(bookings);
        adapter.notifyDataSetChanged();
        // The parsed count is returned, not the reply's length, so the empty view shows when every
        // entry failed to parse.
        return bookings.size();
    }

    @Override
    protected int count() {
        return adapter.getItemCount();
    }

    @Override
    public void onRowClicked(int position) {
        // Positions outside the current item range are ignored, for example a tap that arrives
        // after a reload has shortened the list.
        if (position >= 0 && position < adapter.getItemCount())
            adapter.contextualMenu(adapter.getPosition(position), requireActivity());
    }

    @Override
    public void onRowLongClicked(int position) {
        onRowClicked(position);
    }

    @Override
    public void onLevelChange() {
        load();
    }
}
