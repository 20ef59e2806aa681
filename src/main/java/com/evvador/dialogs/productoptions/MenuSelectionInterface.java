package com.evvador.dialogs.productoptions;

import com.evvador.datas.Category;
import com.evvador.datas.OrderDetail;

/**
 * What the panes of a menu (the products offered and the products chosen) ask of the dialog that
 * holds the menu being composed.
 */
public interface MenuSelectionInterface {

    /**
     * Ends the composition of the menu.
     */
    void onValid();

    /**
     * True, after telling the user, when adding orderDetail to the menu item would pass the
     * maximum of its category.
     */
    boolean isExceed(OrderDetail item, OrderDetail orderDetail);

    /**
     * How many more products of orderDetail's category the menu item still allows.
     */
    int getMaxQtyForCategory(OrderDetail item, OrderDetail orderDetail);

    /**
     * Quantity already chosen in the category.
     */
    int exceedCategoryMax(Category category);

    void onSelect(OrderDetail orderDetail);

    void onUpdate(OrderDetail orderDetail);

    void onDelete(OrderDetail orderDetail);
}
