package com.evvador.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.BookingAdapter;
import com.evvador.datas.bookings.Booking;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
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
public class EditClientBookingFragment extends Fragment implements ClickBookingAdapterListener {

    public static final String TAG = "EditClientBookingFrag";

    private BookingAdapter adapter;
    private TextView emptyView;
    private ProgressBar progressBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_client_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(R.id.emptyView);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        adapter = new BookingAdapter(requireActivity(), R.layout.adapter_booking, this);
        recyclerView.setAdapter(adapter);
        load();
    }

    private void load() {
        long idClient = getArguments() != null ? getArguments().getLong("CLIENT", -1) : -1;
        if (idClient <= 0)
            return;
        JSONObject params = new JSONObject();
        try {
            params.put("id_client", idClient);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        progressBar.setVisibility(View.VISIBLE);
        new ApiFulleAppsAsyncTask(requireActivity()) {
            @Override
            public void onSuccess(JSONObject result) {
                progressBar.setVisibility(View.GONE);
                ArrayList<Booking> bookings = new ArrayList<>();
                JSONArray list = result.optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    try {
                        bookings.add(new Booking(list.getJSONObject(i).toString()));
                    } catch (JSONException e) {
                        Debug.e(TAG, "JSONException " + e.getMessage());
                    }
                }
                adapter.clearAllItems();
                adapter.clearSelections();
                adapter.addAllItems(bookings);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(bookings.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }.executeRoutine(new ApiFulleApps(requireActivity()).getBookings(params), null);
    }

    @Override
    public void onRowClicked(int position) {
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
