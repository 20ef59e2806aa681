package com.evvador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.datas.MyDataMenu;

import java.util.List;
import java.util.Locale;

/**
 * Adaptateur pour afficher les données dans une liste déroulante
 */
public class MyDataAdapter extends BaseAdapter {

    /**
     * Liste d'objet contenant les données à afficher
     */
    private final List<MyDataMenu> mobileValues;
    /**
     * Used to inflate each row in getView.
     */
    private final Context context;

    /**
     * Set in the constructor, but getView inflates the same resource directly.
     */
    private final int layout;

    /**
     * Constructeur
     *
     * @param context      le contexte de l'application
     * @param mobileValues une liste d'objet contenant les données à afficher
     */
    public MyDataAdapter(Context context, List<MyDataMenu> mobileValues) {
        this.layout = R.layout.adapter_spinner_activities;
        this.mobileValues = mobileValues;
        this.context = context;
    }

    /**
     * Used only to look up the row's views. BaseAdapter never recycles it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public TextView textView2;
        /**
         * Une image
         */
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.adapter_datas_title);
            this.textView2 = (TextView) itemView.findViewById(R.id.adapter_datas_subtitle);
            this.imageView = (ImageView) itemView.findViewById(R.id.imageView1);
        }
    }

    /**
     * Retourne une vue contenant les éléments à afficher dans la liste déroulante
     *
     * @param position    la position de l'élément
     * @param convertView la vue recyclée (non utilisée)
     * @param parent      le conteneur
     * @return une vue contenant les éléments à afficher dans la liste déroulante
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Création d'une vue depuis un layout
        ViewHolder viewHolder = new ViewHolder(View.inflate(context, R.layout.adapter_spinner_activities, null));

        //Définition du texte n°2
        if (viewHolder.textView2 != null) {
            // Each call inflates a new view with no parent and ignores convertView. The subtitle
            // is hidden only when the layout has one.
            viewHolder.textView2.setVisibility(View.GONE);
        }

        //Définition du texte principal
        viewHolder.textView.setText(mobileValues.get(position).getTitle().toUpperCase(Locale.getDefault()));

        //Définition de l'image
        viewHolder.imageView.setImageDrawable(mobileValues.get(position).getImg());
        //Retourne la vue
        return viewHolder.itemView;
    }

    @Override
    public int getCount() {
        return mobileValues.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the MyDataMenu entry itself.
        return mobileValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable if the list changes.
        return position;
    }
}
