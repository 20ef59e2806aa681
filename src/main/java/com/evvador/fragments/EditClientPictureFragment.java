package com.evvador.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evvador.R;
import com.evvador.dialogs.MyDialog;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The pictures taken on the tickets of a saved client (argument CLIENT), GET /ticket_pictures:
 * "list" of {image_link, date}. A tap shows the picture large.
 */
public class EditClientPictureFragment extends Fragment {

    public static final String TAG = "EditClientPictureFrag";

    private static final int COLUMNS = 3;

    private final ArrayList<JSONObject> pictures = new ArrayList<>();
    private PictureAdapter adapter;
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
        recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), COLUMNS));
        adapter = new PictureAdapter();
        recyclerView.setAdapter(adapter);
        load();
    }

    private void load() {
        long idClient = getArguments() != null ? getArguments().getLong("CLIENT", -1) : -1;
        if (idClient <= 0)
            return;
        progressBar.setVisibility(View.VISIBLE);
        new ApiFulleAppsAsyncTask(requireActivity()) {
            @Override
            public void onSuccess(JSONObject result) {
                progressBar.setVisibility(View.GONE);
                pictures.clear();
                JSONArray list = result.optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    if (list.optJSONObject(i) != null)
                        pictures.add(list.optJSONObject(i));
                }
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(pictures.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(pictures.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }.executeRoutine(new ApiFulleApps(requireActivity()).getClientPictures(idClient), null);
    }

    private void showPicture(JSONObject picture) {
        MyDialog dialog = new MyDialog(requireActivity(), View.inflate(requireActivity(), R.layout.dialog_client_picture, null));
        dialog.setTitle(picture.optString("date"));
        dialog.setPositiveVisibility(View.GONE);
        Glide.with(this).load(picture.optString("image_link")).into((ImageView) dialog.getView().findViewById(R.id.imageView1));
        dialog.show();
    }

    private class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView date;

            ViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.imageView1);
                date = view.findViewById(R.id.text1);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_client_picture, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            JSONObject picture = pictures.get(position);
            holder.date.setText(picture.optString("date"));
            Glide.with(EditClientPictureFragment.this).load(picture.optString("image_link")).into(holder.image);
            holder.image.setOnClickListener(v -> showPicture(picture));
        }

        @Override
        public int getItemCount() {
            return pictures.size();
        }
    }
}
