/*
 * Lists up to LIMIT tickets and invoices of the client in the shared client-list tab. request()
 * adds the limit to the {id_client} params from the base class and sends them to /tickets. show()
 * keeps each object entry of the reply in the list the adapter was built on.
 */
package com.evvador.fragments;

import androidx.recyclerview.widget.RecyclerView;

import com.evvador.adapter.TicketRecyclerAdapter;
import com.evvador.http.api.ApiFulleAppsRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tickets and invoices of a saved client (argument CLIENT), GET /tickets filtered on the
 * client; each one can be printed again.
 */
public class EditClientHistoryFragment extends EditClientListFragment {

    public static final String TAG = "EditClientHistoryFrag";

    /** How many documents are asked for. */
    private static final int LIMIT = 100;

    private final ArrayList<JSONObject> tickets = new ArrayList<>();
    private TicketRecyclerAdapter adapter;

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        adapter = new TicketRecyclerAdapter(requireActivity(), tickets);
        return adapter;
    }

    @Override
    protected ApiFulleAppsRequest request(JSONObject params) throws JSONException {
        // put returns the same JSONObject, so the request carries both keys, for example
        // {id_client: 42, limit: 100}.
        return new ApiFulleAppsRequest("GET", "/tickets", params.put("limit", LIMIT));
    }

    @Override
    protected int show(JSONArray list) {
        tickets.clear();
        for (int i = 0; list != null && i < list.length(); i++) {
            // Entries that aren't objects are skipped, so the returned count can be lower than the
            // reply's length.
            if (list.optJSONObject(i) != null)
                tickets.add(list.optJSONObject(i));
        }
        adapter.notifyDataSetChanged();
        return tickets.size();
    }

    @Override
    protected int count() {
        return tickets.size();
    }
}
