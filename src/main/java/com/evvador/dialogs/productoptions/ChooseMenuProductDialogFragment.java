/*
 * Dialog fragment for building the contents of a menu order item. One page lists orderables to
 * pick from and the other lists the current selection; they appear side by side when the layout
 * has both containers, or as two tabs otherwise. Both child fragments are given the same note
 * ticket and item, plus this fragment as their MenuSelectionInterface. Through it they report
 * selections and ask for quantity limits, which are counted against the selection adapter's items.
 * Validation checks compulsory categories, copies the comment into the item, hands the item to the
 * host activity and closes. Keystrokes from a barcode scanner are buffered and passed to the
 * orderables grid when tab or enter arrives.
 */
package com.evvador.dialogs.productoptions;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.evvador.R;
import com.evvador.adapter.productoptions.SelectedMenuProductAdapter;
import com.evvador.datas.Category;
import com.evvador.datas.KitchenLevel;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.dialogs.MyDialogFragment;
import com.evvador.fragments.MenuOrderablesFragment;
import com.evvador.fragments.MenuSelectionFragment;
import com.evvador.manager.ScannerManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ChooseMenuProductDialogFragment extends MyDialogFragment implements MenuSelectionInterface {

    public static String TAG = "ChooseMenuProductDialog";
    private MenuSelectionFragment menuSelectionFragment;
    private MenuOrderablesFragment menuOrderablesFragment;
    private TabLayout tabLayout;
    /**
     * Set in onCreateView. In two-pane mode tabLayout is never assigned, so refresh checks this
     * flag first.
     */
    private boolean twoPaneMode = false;

    public OrderDetail item;
    public NoteTicket noteTicket;
    /**
     * Passed back unchanged to the host activity with the item.
     */
    public boolean UPDATE = false;
    /**
     * Filled by the key listener and emptied on each dispatch.
     */
    private final ScannerManager scanner = new ScannerManager();

    /**
     * The host activity must implement this; onValid casts getActivity() to it.
     */
    public interface DialogMenuSelectionInterface {
        void onValidMenuSelection(boolean UPDATE, OrderDetail item);
    }

    /**
     * Use newInstance. Only layout options go into the arguments; item, noteTicket and UPDATE are
     * plain fields.
     */
    // Used by the system when the fragment is recreated; without an item the dialog closes.
    public ChooseMenuProductDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closed before its views and its restored pages, which all read item, are created.
        if (this.item == null) {
            dismiss();
        }
    }

    /**
     * The neutral and negative buttons both get the cancel label; onCreateView hides the negative
     * button and makes the neutral one dismiss. The dialog is anchored at the top and spans the
     * full width.
     */
    public static ChooseMenuProductDialogFragment newInstance(NoteTicket noteTicket, OrderDetail item, boolean UPDATE) {

        ChooseMenuProductDialogFragment dialogFragment = new ChooseMenuProductDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layout", R.layout.product_menu_list);
        bundle.putInt("positive", R.string.valid);
        bundle.putInt("negative", R.string.action_cancel);
        bundle.putInt("neutral", R.string.action_cancel);
        bundle.putInt("gravity", Gravity.TOP);
        bundle.putBoolean("full_width", true);
        dialogFragment.setArguments(bundle);
        dialogFragment.item = item;
        dialogFragment.noteTicket = noteTicket;
        dialogFragment.UPDATE = UPDATE;
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Debug.d(TAG, "onCreateView() is called");

        View v = super.onCreateView(inflater,container,savedInstanceState);

        // Both child fragments are rebuilt on each view creation and share the same item and note
        // ticket, so their edits meet in one OrderDetail.
        menuSelectionFragment = new MenuSelectionFragment();
        menuSelectionFragment.init(noteTicket, item,this);
        menuOrderablesFragment = new MenuOrderablesFragment();
        menuOrderablesFragment.init(noteTicket, item,this);


        // The layout variant decides the mode: only the two-pane layout contains this container.
        twoPaneMode = v.findViewById(R.id.menu_selection_fragment) != null;

        if (twoPaneMode) {
            getChildFragmentManager().beginTransaction().add(R.id.menu_selection_fragment, menuSelectionFragment).commit();
            getChildFragmentManager().beginTransaction().add(R.id.menu_orderables_fragment, menuOrderablesFragment).commit();
        } else {
            tabLayout = (TabLayout)  v.findViewById(R.id.tabs);
            ViewPager2 viewPager = v.findViewById(R.id.viewpager);

            // Page order is orderables first and selection second; refresh relies on the selection
            // being tab index 1.
            ViewPagerAdapter adapter = new ViewPagerAdapter(this);
            adapter.addFragment(menuOrderablesFragment, item.getOrderable().getShortName());
            adapter.addFragment(menuSelectionFragment, getString(R.string.your_selection));
            viewPager.setAdapter(adapter);
            // With only two pages, this limit keeps both created, so fields such as
            // menuProductGridAdapter and editTextComment stay reachable from either tab.
            viewPager.setOffscreenPageLimit(3);
            new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> {
                        Debug.d(TAG, "TabLayoutMediator " + position);
                        adapter.createTabIcon(tab, position);
                    }).attach();
        }

        // The neutral button acts as cancel, the negative one is hidden, and the positive one runs
        // onValid.
        setNeutralVisibility(View.VISIBLE);
        setNeutralListener(view -> dismiss());
        setNegativeVisibility(View.GONE);
        setPositiveVisibility(View.VISIBLE);
        setPositiveListener(v1 -> onValid());

        return v;
    }

    //function qui capte le code de barre
    public void _handleBarCode(String code){
        if (menuOrderablesFragment != null && menuOrderablesFragment.menuProductGridAdapter != null) {
            Debug.d(TAG, "_handleBarCode() is called = " + code);
            menuOrderablesFragment.menuProductGridAdapter._handleBarCode(code);
        }
    }

    @Override
    public void onValid() {

        // A non-null result names a compulsory category that still has no selection. In that case
        // a toast is shown and the dialog stays open.
        Category unselectedCompulsoryCategory = ChooseProductOptionDialog.checkCompulsory(item, menuSelectionFragment.selectedMenuProductAdapter.getItems());
        if (unselectedCompulsoryCategory != null) {
            Context c = getContext().getApplicationContext();
            Toast.makeText(c, unselectedCompulsoryCategory.getName() + " / " + getContext().getString(R.string.error_compulsory), Toast.LENGTH_LONG).show();
            return;
        }

        // The comment typed on the orderables page is copied into the item before it is handed
        // over.
        item.setComment(menuOrderablesFragment.editTextComment.getText().toString());

        ((DialogMenuSelectionInterface) getActivity()).onValidMenuSelection(UPDATE, item);
        dismiss();
    }

    /**
     * Returns true, with a toast, when one more product would pass the category's limit. The limit
     * is the category's per-menu quantity times the menu item's quantity. For example, 2 per menu
     * times 3 menus gives 6, and 6 already selected makes this return true.
     */
    @Override
    public boolean isExceed(OrderDetail item, OrderDetail orderDetail) {

        Category category = MyApplication.getInstance().getDatabase().productCategoryHelper.getCategory(orderDetail.getOrderable().getCategory());
        int max = category.getQuantity() * item.getQuantity();

        int cumul = exceedCategoryMax(category);
        if (cumul >= max) {
            String message = category.getName() + " / " + getContext().getString(R.string.maximum_entry_exceed);
            Context c = getContext().getApplicationContext();
            Toast.makeText(c, message, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Remaining room in the category, using the same limit as isExceed. For example, 6 minus 4
     * selected gives 2. The result goes negative if the selection already exceeds the limit.
     */
    @Override
    public int getMaxQtyForCategory(OrderDetail item, OrderDetail orderDetail) {
        Category category = MyApplication.getInstance().getDatabase().productCategoryHelper.getCategory(orderDetail.getOrderable().getCategory());
        int max = category.getQuantity() * item.getQuantity();

        int cumul = exceedCategoryMax(category);
        return max - cumul;
    }

    /**
     * Sums quantities, not rows, of the selected products in this category. For example, rows of
     * quantity 1 and 3 give 4.
     */
    @Override
    public int exceedCategoryMax(Category category) {
        Debug.d(TAG, "exceedCategoryMax() is called");
        Debug.d(TAG, category.getName());
        int cumul = 0;
        for (OrderDetail o : menuSelectionFragment.selectedMenuProductAdapter.getItems()) {
            if (category.getId() == o.getOrderable().getCategory()) {
                cumul += o.getQuantity();
            }
        }
        return cumul;
    }

    /**
     * Syncs the grid with the selection. In tab mode it also relabels the selection tab with its
     * row count, such as "(3)", which counts rows rather than quantities.
     */
    public void refresh() {
        menuOrderablesFragment.menuProductGridAdapter.updateWithCurrentSelection();

        if (!twoPaneMode && tabLayout.getTabAt(1) != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            Objects.requireNonNull(tab);
            tab.setText(getString(R.string.your_selection) + " (" + menuSelectionFragment.selectedMenuProductAdapter.getItems().size() + ")");
        }
    }

    /**
     * Any exception reads as no level chosen, so onSelect leaves the orderable's kitchen level as
     * it was.
     */
    private KitchenLevel getKitchenLevelSelected() {
        try {
            return menuOrderablesFragment.getKitchenLevelSelected();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onSelect(OrderDetail orderDetail) {
        Debug.d(TAG, "onSelect() is called");
        Debug.d(TAG, orderDetail.getOrderable().getShortName());

        // Kitchen level
        if (noteTicket.getSaleMethod().getKitchenLevel() == 2) {
            KitchenLevel kl = getKitchenLevelSelected();
            if (kl != null && kl.getId() > 0) {
                orderDetail.getOrderable().setKitchenLevel(kl);
            }
        }

        // A matching existing row has its quantity raised by one and only that row is redrawn.
        // Otherwise the product is added as an attribute of the base item, and the last position
        // is notified as the place of the new row.
        int pos = testCumul(orderDetail);
        if (pos >= 0) {
            menuSelectionFragment.selectedMenuProductAdapter.getItems().get(pos).setRQuantity(menuSelectionFragment.selectedMenuProductAdapter.getItems().get(pos).getQuantity() + 1);
            menuSelectionFragment.selectedMenuProductAdapter.cNotifyDataSetChanged(pos);
        } else {
            menuSelectionFragment.selectedMenuProductAdapter.getBaseItem().addAttribute(orderDetail);
            menuSelectionFragment.selectedMenuProductAdapter.cNotifyDataSetChanged(menuSelectionFragment.selectedMenuProductAdapter.getItems().size() - 1);
        }

        refresh();
    }

    @Override
    public void onUpdate(OrderDetail orderDetail) {
        Debug.d(TAG, "onUpdate() is called");
        Debug.d(TAG, orderDetail.getOrderable().getShortName());
        refresh();
    }

    @Override
    public void onDelete(OrderDetail orderDetail) {
        Debug.d(TAG, "onDelete() is called");
        Debug.d(TAG, orderDetail.getOrderable().getShortName());
        refresh();
    }

    // test cumul et renvoi la position du produit cumulable, -1 sinon
    private int testCumul(OrderDetail item) {
        Orderable z = item.getOrderable(); // produit du bas
        Debug.d(TAG, "testCumul() is called");
        Debug.d(TAG, z.getShortName());

        int pos = -1;
        SelectedMenuProductAdapter adapter = menuSelectionFragment.selectedMenuProductAdapter;

        try {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                OrderDetail b = adapter.getItems().get(i); // produit du haut
                if (!b.isFree() && b.isNotSended() && b.getComment().isEmpty() && b.getAttributes().isEmpty() && item.getAttributes().isEmpty() && z.getBasePrice() == b.getOrderable().getBasePrice() && z.getCategory() == b.getOrderable().getCategory() && b.getLog() == MyApplication.getInstance().getUserLogManager().getLoggedOperatorID() && z.getId() == b.getOrderable().getId()) {
                    pos = i;
                    break;
                }
            }
        } catch (Exception e) {
            Debug.e(TAG, e.getMessage());
        }
        return pos;
    }

    /**
     * The buffer is read and reset before handling, so a failing handler leaves no stale
     * characters. An empty buffer, such as enter pressed with nothing scanned, is ignored.
     */
    private void dispatchBarCode() {
        String code = scanner.getSequence().toString();
        scanner.reset();

        try {
            if (!code.isEmpty()) {
                _handleBarCode(code);
            }
        } catch (ClassCastException e) {
            Debug.e(TAG, "ClassCastException " + e.getMessage());
        }
    }

    /**
     * The window is stretched to fill the screen on each start, and the key listener is set again
     * each time.
     */
    @Override
    public void onStart() {
        Debug.d(TAG, "onStart() is called");
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setOnKeyListener((d, key, keyEvent) -> {

                Debug.d(TAG, "setOnKeyListener() is called / keyCode = " + key);

                // Only key releases are handled. Tab or enter ends a scan and dispatches it, and
                // any other key with a Unicode character is appended and consumed. Every other
                // event returns false, so the dialog's default handling, such as back, still runs.
                // For example, "1", "2", "3" then enter dispatches "123".
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (key == ScannerManager.H_TAB || key == ScannerManager.ENTER) {
                        dispatchBarCode();
                        return true;
                    } else if (keyEvent.getUnicodeChar() != 0) {
                        char key_ = (char) keyEvent.getUnicodeChar();
                        Debug.d(TAG, "append : " + key_);
                        scanner.getSequence().append(key_);
                        return true;
                    }
                }

                return false;
            });

        }
    }

    /**
     * Titles and fragments are held in parallel lists indexed by page. createFragment returns the
     * prebuilt instances, so the pages are the same objects the dialog keeps references to.
     */
    static class ViewPagerAdapter extends FragmentStateAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<TabHomeItem> CONTENT = new ArrayList<>();

        public ViewPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        public ViewPagerAdapter(Fragment f) {
            super(f);
        }

        /**
         * Call order sets page order, and all pages must be added before the adapter is attached.
         */
        public void addFragment(Fragment fragment, String title) {
            CONTENT.add(new TabHomeItem(title));
            mFragmentList.add(fragment);
        }

        /**
         * Sets only the tab text, taken from the title stored at that page index.
         */
        public void createTabIcon(TabLayout.Tab tab, int position) {
            tab.setText(CONTENT.get(position).title);
        }

        @Override
        public Fragment createFragment(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            return mFragmentList.size();
        }

        public static class TabHomeItem {
            public String title;

            public TabHomeItem(String title) {
                this.title = title;
            }
        }
    }
}
