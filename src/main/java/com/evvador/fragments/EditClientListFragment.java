/*
 * Base class for the client editor's list tabs. onViewCreated finds the views, installs the
 * subclass's layout manager and adapter, then calls load(). load sends the subclass's request
 * asynchronously and hands the reply's list to show(); the empty view appears when show() returns
 * 0. Subclasses may call load() again to refresh. emptyView and progressBar are set in
 * onViewCreated, so load() needs the view to exist.
 */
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
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tab of the client editor listing what the back office holds for a saved client (argument
 * CLIENT): request() is sent with {id_client}, and the reply's "list" is shown.
 */
public abstract class EditClientListFragment extends Fragment {

    private static final String TAG = "EditClientListFragment";

    private TextView emptyView;
    private ProgressBar progressBar;

    protected abstract RecyclerView.Adapter<?> createAdapter();

    /**
     * The default is a vertical list; a subclass overrides this, for example to use a grid.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(requireActivity());
    }

    protected abstract ApiFulleAppsRequest request(JSONObject params) throws JSONException;

    /** Shows the items of the list; returns how many are shown. */
    protected abstract int show(JSONArray list);

    /** How many items are shown. */
    protected abstract int count();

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
        // The adapter is created before load() runs, because show() writes through it.
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(createAdapter());
        load();
    }

    protected void load() {
        long idClient = getArguments() != null ? getArguments().getLong("CLIENT", -1) : -1;
        // Without a positive client id nothing is sent and the progress bar is not shown.
        if (idClient <= 0)
            return;
        ApiFulleAppsRequest request;
        try {
            // Subclasses receive {id_client: id} and may add to it; a JSONException they throw is
            // logged and stops the load.
            request = request(new JSONObject().put("id_client", idClient));
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        new ApiFulleAppsAsyncTask(requireActivity()) {
            @Override
            public void onSuccess(JSONObject result) {
                progressBar.setVisibility(View.GONE);
                // A missing list passes null to show(); each implementation shown treats null as
                // empty, so the empty view appears.
                emptyView.setVisibility(show(result.optJSONArray("list")) == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                // On failure the items from an earlier load stay, and count() decides whether the
                // empty view shows.
                emptyView.setVisibility(count() == 0 ? View.VISIBLE : View.GONE);
            }
        }.executeRoutine(request, null);
    }
}
