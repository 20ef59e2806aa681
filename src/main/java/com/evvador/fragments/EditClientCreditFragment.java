package com.evvador.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.CreditRecyclerAdapter;
import com.evvador.asynctask.clients.GetClientCreditTask;
import com.evvador.datas.clients.Client;
import com.evvador.utility.MyApplication;

import org.json.JSONObject;

/**
 * The account statement of a saved client (argument CLIENT): invoices, partial invoices and
 * orders on credit. Selected documents are cashed or refunded through the button under the list.
 * Reloaded on every resume, so a payment made meanwhile shows up.
 */
public class EditClientCreditFragment extends Fragment {

    public static final String TAG = "EditClientCreditFragment";

    private CreditRecyclerAdapter adapter;
    private CheckBox selectAll;
    private Client client;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_client_credit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        long idClient = getArguments() != null ? getArguments().getLong("CLIENT", -1) : -1;
        client = MyApplication.getInstance().getDatabase().clientHelper.getByCloudID(idClient);

        Button descriptionButton = view.findViewById(R.id.descriptionButton);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        selectAll = view.findViewById(R.id.checkBoxSelectAll);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        adapter = new CreditRecyclerAdapter(requireActivity(), client, descriptionButton);
        // An empty statement prepares the selection, the task fills the real one.
        adapter.setList(new JSONObject());
        recyclerView.setAdapter(adapter);
        selectAll.setOnClickListener(v -> adapter.selectAll(selectAll.isChecked()));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (client != null) {
            selectAll.setChecked(false);
            new GetClientCreditTask(requireActivity(), client, adapter).execute();
        }
    }
}
