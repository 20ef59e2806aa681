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
import com.evvador.adapter.HistoryFidelityAdapter;
import com.evvador.datas.clients.HistoryFidelity;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fidelity points history of a saved client (argument CLIENT): for each ticket line that
 * earned or spent points, the balance before and after. GET /fidelity_history {id_client}, "list"
 * of {date, id_ticket, n_document, quantity, name, old_points, new_points, points}.
 */
public class EditHistoryFidelity extends Fragment {

    public static final String TAG = "EditHistoryFidelity";

    private final List<HistoryFidelity> history = new ArrayList<>();
    private HistoryFidelityAdapter adapter;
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
        adapter = new HistoryFidelityAdapter(requireActivity(), history);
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
                history.clear();
                JSONArray list = result.optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject line = list.optJSONObject(i);
                    if (line == null)
                        continue;
                    history.add(new HistoryFidelity(
                            line.optString("date"),
                            line.optString("id_ticket"),
                            line.optString("n_document"),
                            line.isNull("quantity") ? "" : line.optString("quantity"),
                            line.optString("name"),
                            line.optString("old_points"),
                            line.optString("new_points"),
                            line.optString("points")));
                }
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.executeRoutine(new ApiFulleAppsRequest("GET", "/fidelity_history", params), null);
    }
}
