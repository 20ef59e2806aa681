/*
 * Shows the name of an order line's orderable above a list of its selected menu products. init
 * supplies the ticket, order line and selection callback, which onCreateView then uses directly to
 * build a SelectedMenuProductAdapter; it must therefore run before the view is created. The public
 * adapter field is replaced with a new adapter each time the view is recreated.
 */
package com.evvador.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.productoptions.SelectedMenuProductAdapter;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.dialogs.productoptions.MenuSelectionInterface;
import com.evvador.utility.Debug;

public class MenuSelectionFragment extends Fragment {

    public static final String TAG = "MenuSelectionFragment";

    private TextView textViewName;
    private RecyclerView listViewSelected;
    public SelectedMenuProductAdapter selectedMenuProductAdapter;
    private OrderDetail item;
    private MenuSelectionInterface menuSelectionInterface;
    private NoteTicket noteTicket;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.d(TAG, "onCreateView() is called " + this);
        View view = inflater.inflate(R.layout.fragment_menu_selection, container, false);

        textViewName = view.findViewById(R.id.textViewName);
        listViewSelected = view.findViewById(R.id.listViewSelected);

        // item comes from init and is dereferenced here, so creating the view before init throws.
        textViewName.setText(item.getOrderable().getShortName());
        listViewSelected.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets the same ticket, line and callback that init stored.
        selectedMenuProductAdapter = new SelectedMenuProductAdapter(getContext(), noteTicket, item, menuSelectionInterface);
        listViewSelected.setAdapter(selectedMenuProductAdapter);

        return view;
    }

    /**
     * Only stores references; nothing is drawn until onCreateView runs.
     */
    public void init(final NoteTicket noteTicket, final OrderDetail item, MenuSelectionInterface menuSelectionInterface) {
        Debug.d(TAG, "init is called " + this);
        this.item = item;
        this.noteTicket = noteTicket;
        this.menuSelectionInterface = menuSelectionInterface;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
