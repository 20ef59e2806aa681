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
import com.evvador.adapter.TicketRecyclerAdapter;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tickets and invoices of a saved client (argument CLIENT), GET /tickets filtered on the
 * client; each one can be printed again.
 */
public class EditClientHistoryFragment extends Fragment {

    public static final String TAG = "EditClientHistoryFrag";

    /** How many documents are asked for. */
    private static final int LIMIT = 100;

    private final ArrayList<JSONObject> tickets = new ArrayList<>();
    private TicketRecyclerAdapter adapter;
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
        adapter = new TicketRecyclerAdapter(requireActivity(), tickets);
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
            params.put("limit", LIMIT);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        progressBar.setVisibility(View.VISIBLE);
        new ApiFulleAppsAsyncTask(requireActivity()) {
            @Override
            public void onSuccess(JSONObject result) {
                progressBar.setVisibility(View.GONE);
                tickets.clear();
                JSONArray list = result.optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    if (list.optJSONObject(i) != null)
                        tickets.add(list.optJSONObject(i));
                }
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.executeRoutine(new ApiFulleAppsRequest("GET", "/tickets", params), null);
    }
}
