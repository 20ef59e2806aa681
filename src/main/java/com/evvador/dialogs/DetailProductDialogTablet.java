/*
 * Changes only the layout manager; the choices and validation stay those of
 * DetailProductDialogPocket.
 */
package com.evvador.dialogs;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.datas.Category;

/**
 * Tablet layout of DetailProductDialogPocket: the same choices, three products per row.
 */
public abstract class DetailProductDialogTablet extends DetailProductDialogPocket {

    private static final int COLUMNS = 3;

    public DetailProductDialogTablet(Context context, Category category) {
        super(context, category);
    }

    /**
     * Runs from the parent constructor, so it relies on the static constant and not on an instance
     * field.
     */
    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new GridLayoutManager(context, COLUMNS);
    }
}
