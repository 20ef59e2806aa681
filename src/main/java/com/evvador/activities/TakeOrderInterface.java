package com.evvador.activities;

import android.view.View;

import com.evvador.adapter.OrderableRecyclerAdapter;

/**
 * A screen that sells products: RubricListFragment, LoadOrderableTask and RubricRecyclerAdapter
 * fill its product grid. getContext().getTicket() must hold the note being taken.
 */
public interface TakeOrderInterface {
    MyAppCompatActivity getContext();

    View getProgressBar();

    OrderableRecyclerAdapter getRecyclerViewAdapterForProducts();
}
