/*
 * Supplies ListView rows for a list of categories, each showing the category name, how many
 * products it has selected and its maximum entry quantity. getItem returns null and getItemId
 * returns 0, so rows are told apart only by their position.
 */
package com.evvador.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {


    private ListView sections;

    private Context context;

    private List<Category> categories = new ArrayList<Category>();


    public CategoryAdapter(Context context, List<Category> categories, ListView list_sections)
    {
        this.context = context;
        this.sections = list_sections;
        this.categories = categories;
    }

    @Override
    public int getCount()
    {
        return categories.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        // A recycled view is reused when the ListView offers one; otherwise the row layout is
        // inflated with no parent.
        if(convertView == null)
            convertView = View.inflate(context, R.layout.adapter_item_category, null);

        TextView entry = convertView.findViewById(R.id.adapter_category_entry);
        TextView name = convertView.findViewById(R.id.adapter_category_name);
        TextView selected = convertView.findViewById(R.id.adapter_category_selected);

        name.setText(categories.get(position).getName());

        // The count is the size of the category's product list, followed by the localized label.
        selected.setText(categories.get(position).getProducts().size()+" "+context.getString(R.string.selected_products));
        entry.setText(context.getString(R.string.maximum_entry)+" : "+categories.get(position).getQuantity());

        return convertView;
    }
}
