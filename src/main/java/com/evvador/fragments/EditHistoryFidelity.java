/*
 * Shows the client's fidelity history in the shared list tab. request() sends the base class's
 * {id_client} params unchanged to /fidelity_history. show() maps each object entry of the reply to
 * a HistoryFidelity in the history list, which the adapter displays.
 */
package com.evvador.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.evvador.adapter.HistoryFidelityAdapter;
import com.evvador.datas.clients.HistoryFidelity;
import com.evvador.http.api.ApiFulleAppsRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fidelity points history of a saved client (argument CLIENT): for each ticket line that
 * earned or spent points, the balance before and after. GET /fidelity_history {id_client}, "list"
 * of {date, id_ticket, n_document, quantity, name, old_points, new_points, points}.
 */
public class EditHistoryFidelity extends EditClientListFragment {

    public static final String TAG = "EditHistoryFidelity";

    private final List<HistoryFidelity> history = new ArrayList<>();
    private HistoryFidelityAdapter adapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        adapter = new HistoryFidelityAdapter(requireActivity(), history);
        return adapter;
    }

    @Override
    protected ApiFulleAppsRequest request(JSONObject params) {
        // No limit is added here, unlike the tickets tab, so the params hold only id_client.
        return new ApiFulleAppsRequest("GET", "/fidelity_history", params);
    }

    @Override
    protected int show(JSONArray list) {
        history.clear();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject line = list.optJSONObject(i);
            // Entries that aren't objects are skipped rather than shown as blank rows.
            if (line == null)
                continue;
            // A JSON null quantity becomes an empty string, because optString would give the text
            // "null". The other fields use optString, so a missing key gives an empty string and a
            // number such as 120 arrives as "120".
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
        // Only the entries kept are counted, so the empty view shows when no entry was an object.
        return history.size();
    }

    @Override
    protected int count() {
        return history.size();
    }
}
