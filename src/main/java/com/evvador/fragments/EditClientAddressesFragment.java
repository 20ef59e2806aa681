/*
 * onViewCreated reads the client id from the arguments and binds the adapter to a list the
 * fragment owns and refills in place. It then prepares a progress dialog and a main-thread Handler
 * whose EditDataHandler callbacks receive delete results, and loads the addresses. load replaces
 * the list from the server reply and toggles the empty view. editAddress and delete are public
 * entry points that take an address, and after a successful save or removal both reload from the
 * server.
 */
package com.evvador.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.evvador.adapter.ClientAddressRecyclerAdapter;
import com.evvador.datas.clients.Addresse;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.NewAddressDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The addresses of a saved client (argument CLIENT), read from /client_addresses/{id}; adding and
 * editing go through NewAddressDialog, removal through /client_addresses DELETE.
 */
public class EditClientAddressesFragment extends Fragment {

    public static final String TAG = "EditClientAddressesFrag";

    /**
     * Stays -1 until the arguments give an id. load and editAddress do nothing while it is not
     * positive, for example when CLIENT is missing.
     */
    private long idClient = -1;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place and
     * notifyDataSetChanged shows the change.
     */
    private final ArrayList<Addresse> addresses = new ArrayList<>();
    private ClientAddressRecyclerAdapter adapter;
    private TextView emptyView;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private Handler handler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_client_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null)
            idClient = getArguments().getLong("CLIENT", -1);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        emptyView = view.findViewById(R.id.emptyView);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        adapter = new ClientAddressRecyclerAdapter(this, addresses);
        recyclerView.setAdapter(adapter);

        progressDialog = new ProgressDialog(requireActivity(), getString(R.string.is_removing));
        // Delete results reach this Handler on the main looper, so its callbacks may touch views.
        // Only onDeleted and onAddError act: each closes the progress dialog, then onDeleted
        // reloads and onAddError shows an alert.
        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(requireActivity(), progressDialog) {
            @Override
            public void onAdded(JSONObject result) {
            }

            @Override
            public void onDeleted(JSONObject result) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                load();
            }

            @Override
            public void onAddError(JSONObject result) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // A reply without a message string falls back to the generic retry text. Catching
                // Exception also covers a null result.
                try {
                    AlertView.showAlert(getString(R.string.error), result.getString("message"), requireActivity(), null);
                } catch (Exception e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), requireActivity(), null);
                }
            }

            @Override
            public void onSynchronized(JSONObject result) {
            }

            @Override
            public void onSynchronizeError(JSONObject result) {
            }

            @Override
            public void onShowMessage(int message) {
            }
        });

        load();
    }

    private void load() {
        // Returns early with no client id or when the fragment is detached, since requireActivity
        // below would throw.
        if (idClient <= 0 || getActivity() == null)
            return;
        progressBar.setVisibility(View.VISIBLE);
        new ApiFulleAppsAsyncTask(requireActivity()) {
            @Override
            public void onSuccess(JSONObject result) {
                progressBar.setVisibility(View.GONE);
                // The list is cleared before parsing, so a reply whose list is missing or fails to
                // parse shows as empty rather than keeping old rows.
                addresses.clear();
                try {
                    addresses.addAll(Addresse.fromArrayJSON(result.getJSONArray("list")));
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException " + e.getMessage());
                }
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                // On error the previous rows stay, and the empty view shows only when there were
                // none.
                emptyView.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.executeRoutine(new ApiFulleApps(requireActivity()).getClientAddresses(idClient), null);
    }

    /**
     * Opens the address form; null adds a new address to the client.
     */
    public void editAddress(Addresse address) {
        if (idClient <= 0 || getActivity() == null)
            return;
        // Only a successful save reacts, by reloading from the server; a failed save leaves the
        // list as it is.
        new NewAddressDialog(requireActivity(), idClient, address) {
            @Override
            public void onAddressAdded() {
                load();
            }

            @Override
            public void onAddressAddError() {
            }
        }.show();
    }

    public void delete(Addresse address) {
        // Nothing is sent until the user confirms. The progress dialog then shows until onDeleted
        // or onAddError closes it.
        AlertView.confirmAlert(R.string.ok, R.string.action_cancel, getString(R.string.delete), getString(R.string.confirm_delete), requireActivity(), () -> {
            progressDialog.show();
            try {
                JSONObject data = new JSONObject();
                // The body carries both the address id and the client id. The reply goes to the
                // Handler built in onViewCreated.
                data.put("id", address.getId());
                data.put("id_client", idClient);
                Synchronization.operateNewAPI(requireActivity(), "DELETE", "/client_addresses", handler, data, null);
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
            return null;
        }, null);
    }
}
