/*
 * Shows the client's ticket pictures as a three-column grid in the shared list tab. It replaces
 * the base class's linear layout manager with a grid, sends the client id through ApiFulleApps and
 * keeps each object entry of the reply in pictures. The inner adapter reads that list directly.
 * Each cell loads its image with Glide, and a tap opens a dialog showing the same image large.
 */
package com.evvador.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evvador.R;
import com.evvador.dialogs.MyDialog;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pictures taken on the tickets of a saved client (argument CLIENT), GET /ticket_pictures:
 * "list" of {image_link, date}. A tap shows the picture large.
 */
public class EditClientPictureFragment extends EditClientListFragment {

    public static final String TAG = "EditClientPictureFrag";

    private static final int COLUMNS = 3;

    private final ArrayList<JSONObject> pictures = new ArrayList<>();
    private PictureAdapter adapter;

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(requireActivity(), COLUMNS);
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        adapter = new PictureAdapter();
        return adapter;
    }

    @Override
    protected ApiFulleAppsRequest request(JSONObject params) throws JSONException {
        // Only id_client is taken from the params, and getLong can't fail here because load()
        // always puts that key.
        return new ApiFulleApps(requireActivity()).getClientPictures(params.getLong("id_client"));
    }

    @Override
    protected int show(JSONArray list) {
        pictures.clear();
        // Entries that aren't objects are skipped, and the returned count is the number of
        // pictures kept.
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i) != null)
                pictures.add(list.optJSONObject(i));
        }
        adapter.notifyDataSetChanged();
        return pictures.size();
    }

    @Override
    protected int count() {
        return pictures.size();
    }

    private void showPicture(JSONObject picture) {
        // The positive button is hidden, so the dialog only shows the picture, with its date as
        // the title.
        MyDialog dialog = new MyDialog(requireActivity(), View.inflate(requireActivity(), R.layout.dialog_client_picture, null));
        dialog.setTitle(picture.optString("date"));
        dialog.setPositiveVisibility(View.GONE);
        // Glide.with(this) ties the load to the fragment's lifecycle, so it stops when the
        // fragment does.
        Glide.with(this).load(picture.optString("image_link")).into((ImageView) dialog.getView().findViewById(R.id.imageView1));
        dialog.show();
    }

    /**
     * The class is inner rather than static because it reads the fragment's pictures list and
     * calls showPicture.
     */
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
            // Rows read pictures when they are bound; show() replaces the list's content before
            // notifying, so positions stay within range.
            JSONObject picture = pictures.get(position);
            holder.date.setText(picture.optString("date"));
            // A recycled holder gets a new load, and Glide replaces any earlier request on the
            // same ImageView.
            Glide.with(EditClientPictureFragment.this).load(picture.optString("image_link")).into(holder.image);
            // The listener is set again on each bind, so a recycled cell opens the picture it
            // shows now.
            holder.image.setOnClickListener(v -> showPicture(picture));
        }

        @Override
        public int getItemCount() {
            return pictures.size();
        }
    }
}
