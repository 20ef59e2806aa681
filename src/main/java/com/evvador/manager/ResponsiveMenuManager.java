package com.evvador.manager;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

/**
 * Inflates an options menu. On the wide screens of landscape tills every visible item becomes a
 * text button in the action bar (its title, its click going to onOptionsItemSelected); elsewhere
 * the menu stays as declared.
 */
public class ResponsiveMenuManager {

    private final Activity activity;
    private final SparseArray<Button> buttons = new SparseArray<>();

    public ResponsiveMenuManager(Activity activity) {
        this.activity = activity;
    }

    public void inflate(int menuLayoutId, Menu menu) {
        activity.getMenuInflater().inflate(menuLayoutId, menu);
        buttons.clear();
        if (!OrientationManager.isLandscape720p(activity))
            return;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible() || item.getTitle() == null || item.getActionView() != null)
                continue;
            Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            button.setText(item.getTitle());
            if (item.getIcon() != null)
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            button.setOnClickListener(v -> activity.onOptionsItemSelected(item));
            item.setActionView(button);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            buttons.put(item.getItemId(), button);
        }
    }

    /**
     * The text button of an item, or null when the item is shown the standard way.
     */
    public Button getActionViewButton(int itemId) {
        return buttons.get(itemId);
    }
}
