/*
 * Shows up to LIMIT advance payments of the client in a list bound through data binding.
 * onCreateView builds the adapter over the advancePayments list once per view. onResume then runs
 * load(), which reads the CLIENT argument, sends the request asynchronously and refills that same
 * list on success. Rows reach the screen when entries are added to the list and
 * notifyDataSetChanged is called.
 */
package com.evvador.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.evvador.adapter.AdvancePaymentRecyclerAdapter;
import com.evvador.databinding.FragmentAdvancePaymentBinding;
import com.evvador.datas.payment.AdvancePayment;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.utility.Debug;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The last advance payments of a saved client (argument CLIENT), GET /advance_payments; each one
 * can be printed again. Reloaded on every resume, so a payment made meanwhile shows up.
 */
public class EditClientAdvancePaymentFragment extends Fragment {

    public static final String TAG = "EditClientAdvPaytFrag";

    /** How many advance payments are asked for. */
    private static final int LIMIT = 50;

    private FragmentAdvancePaymentBinding binding;
    private final ArrayList<AdvancePayment> advancePayments = new ArrayList<>();
    private AdvancePaymentRecyclerAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentAdvancePaymentBinding.inflate(inflater, container, false);
        // The adapter is given advancePayments, the list that load() fills; new rows appear only
        // after the notifyDataSetChanged call in onSuccess.
        adapter = new AdvancePaymentRecyclerAdapter(this, advancePayments);
        binding.listAdvancePayment.setLayoutManager(new LinearLayoutManager(requireActivity()));
        binding.setAdvancePaymentRecyclerAdapter(adapter);
        binding.listAdvancePayment.setAdapter(adapter);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        // -1 stands for a missing argument or a missing Bundle; any id of 0 or less skips the
        // request and leaves the list as it was.
        long idClient = getArguments() != null ? getArguments().getLong("CLIENT", -1) : -1;
        if (idClient <= 0)
            return;
        new ApiFulleAppsAsyncTask(requireActivity()) {
            @Override
            public void onSuccess(JSONObject result) {
                // Clearing comes first because load runs on every resume and the loop below
                // appends to advancePayments.
                adapter.clear();
                JSONArray list = result.optJSONArray("list");
                // A reply with no array under list gives null, so the loop runs zero times and the
                // list stays empty after the clear.
                for (int i = 0; list != null && i < list.length(); i++) {
                    // A malformed entry is logged and skipped, so the other payments are still
                    // shown.
                    try {
                        advancePayments.add(new AdvancePayment(list.getJSONObject(i)));
                    } catch (Exception e) {
                        Debug.e(TAG, "Exception " + e.getMessage());
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError() {
                // On failure the rows from the previous load stay on screen and only a log entry
                // is written.
                Debug.e(TAG, "no advance payment");
            }
        }.executeRoutine(new ApiFulleApps(requireActivity()).getAdvancePayments(idClient, LIMIT), null);
    }
}
