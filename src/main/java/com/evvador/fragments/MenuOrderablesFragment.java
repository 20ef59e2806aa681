/*
 * Builds the screen for choosing the orderables that make up one menu order line. init must supply
 * the ticket, order line and selection callback before the view is created, because onCreateView
 * reads them without null checks. onCreateView routes comment editing through a prompt dialog, can
 * show a kitchen-level spinner, ties the quantity picker to the order line and starts
 * LoadProducts. LoadProducts queries the products for the line's orderable and sale method, then
 * hands them to initList, which builds the grid adapter, may run automatic selection and refreshes
 * the data. The chosen kitchen level is stored in local preferences as a spinner index, and
 * getKitchenLevelSelected reads it back from there.
 */
package com.evvador.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.productoptions.MenuProductGridAdapter;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.KitchenLevel;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.dialogs.PromptDialog;
import com.evvador.dialogs.productoptions.MenuSelectionInterface;
import com.evvador.manager.OrientationManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.NumberPickerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class MenuOrderablesFragment extends Fragment {
    public static final String TAG = "MenuOrderablesFragment";

    private RecyclerView listViewMenuProducts;
    /**
     * Stays null until the product query finishes and initList runs, so the quantity listeners
     * check it before asking the grid to redraw.
     */
    public MenuProductGridAdapter menuProductGridAdapter;
    private NumberPickerView numberPickerView;
    private OrderDetail item;
    private MenuSelectionInterface menuSelectionInterface;
    private NoteTicket noteTicket;
    /**
     * The empty list set in onCreateView only lasts until initList swaps in the loaded list.
     */
    private ArrayList<Orderable> options;
    private Spinner spinnerKitchenLevels;
    /**
     * Database levels with an automatic entry added at index 0, so spinner positions and the
     * stored preference index both index this list directly.
     */
    private List<KitchenLevel> kitchenLevels;
    private ViewGroup spinnerKitchenLevelsLayout;
    private LinearLayout commentLayout;
    public EditText editTextComment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debug.d(TAG, "onCreateView() is called");
        View view = inflater.inflate(R.layout.fragment_menu_orderables, container, false);

        listViewMenuProducts = view.findViewById(R.id.listViewMenuProducts);
        numberPickerView = view.findViewById(R.id.numberPickerView);
        spinnerKitchenLevels = view.findViewById(R.id.spinnerKitchenLevels);
        spinnerKitchenLevelsLayout = view.findViewById(R.id.spinnerKitchenLevelsLayout);
        commentLayout = view.findViewById(R.id.commentLayout);
        editTextComment = view.findViewById(R.id.editTextComment);

        // The comment is not typed in place: focus is turned off, and a click opens a PromptDialog
        // prefilled with the current text, whose OK writes the result back and returns true.
        editTextComment.setText(item.getComment());
        editTextComment.setFocusable(false);
        editTextComment.setClickable(false);
        editTextComment.setOnClickListener(v -> {
            PromptDialog promptDialog = new PromptDialog(requireContext(), R.string.comment, editTextComment.getText().toString(), InputType.TYPE_CLASS_TEXT, 0) {
                @Override
                public boolean onOkClicked(String result, boolean edit) {
                    editTextComment.setText(result);
                    return true;
                }
            };
            promptDialog.show();
        });

        kitchenLevels = MyApplication.getInstance().getDatabase().kitchenLevelHelper.get();
        // Inserting the automatic entry (id -99) at index 0 shifts every database level up by one,
        // so the default stored index 0 means automatic.
        kitchenLevels.add(0, new KitchenLevel(-99L, "", getString(R.string.automatic_kitchen_level), -1));

        // kitchen level 2: chosen manually
        if (    spinnerKitchenLevelsLayout != null &&
                (noteTicket.getSaleMethod().getKitchenLevel() == 2) &&
                LocalPreferenceManager.getInstance(getActivity()).getBoolean(LocalPreferenceConstant.MANUAL_KITCHEN_LEVEL, false))
        {
            // The adapter is built over the same kitchenLevels list, so the spinner position saved
            // on each selection is the index getKitchenLevelSelected later uses on that list.
            ArrayAdapter<KitchenLevel> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, kitchenLevels);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerKitchenLevels.setAdapter(dataAdapter);
            // Restores the last stored index, defaulting to 0, the automatic entry.
            spinnerKitchenLevels.setSelection(LocalPreferenceManager.getInstance(getActivity()).getInteger(LocalPreferenceConstant.CURRENT_SELECT_KITCHEN_LEVEL, 0));
            spinnerKitchenLevels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    LocalPreferenceManager.getInstance(getActivity()).putInt(LocalPreferenceConstant.CURRENT_SELECT_KITCHEN_LEVEL, i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            spinnerKitchenLevelsLayout.setVisibility(View.VISIBLE);

            // Whenever the spinner is shown, the comment row is hidden.
            if (commentLayout != null) {
                commentLayout.setVisibility(View.GONE);
            }
        }

        // Both buttons copy the picker value into the order line and, once the grid exists, redraw
        // it; before loading finishes only the order line changes.
        numberPickerView.setValue(item.getQuantity());
        numberPickerView.setOnLessClickListener(v -> {
            item.setRQuantity(numberPickerView.getValue());
            if (menuProductGridAdapter != null) {
                menuProductGridAdapter.notifyDataSetChanged();
            }
        });

        numberPickerView.setOnMoreClickListener(v -> {
            item.setRQuantity(numberPickerView.getValue());
            if (menuProductGridAdapter != null) {
                menuProductGridAdapter.notifyDataSetChanged();
            }
        });

        options = new ArrayList<>();
        // Loading starts only after all views are bound, since its result step builds the grid
        // into listViewMenuProducts.
        new LoadProducts(this, noteTicket.getSaleMethod().getId(), item).execute();

        return view;
    }

    /**
     * Builds the adapter from whatever options holds at call time, so it is meant to run after the
     * product list has been loaded.
     */
    public void initListView() {
        menuProductGridAdapter = new MenuProductGridAdapter(
                getContext(),
                noteTicket,
                item,
                options,
                menuSelectionInterface
        );
        listViewMenuProducts.setAdapter(menuProductGridAdapter);

        // Eight columns on a 720p landscape screen, two otherwise; a header row spans the whole
        // row, e.g. 8 spans in the 8-column grid, while each product takes 1.
        GridLayoutManager gridLayoutManagerForProducts = new GridLayoutManager(getContext(), OrientationManager.isLandscape720p(getContext()) ? 8 : 2);
        gridLayoutManagerForProducts.setOrientation(GridLayoutManager.VERTICAL);
        gridLayoutManagerForProducts.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return menuProductGridAdapter.isItemHeader(position) ? gridLayoutManagerForProducts.getSpanCount() : 1;
            }
        });
        listViewMenuProducts.setLayoutManager(gridLayoutManagerForProducts);

        // setting some attributes so our RecyclerView performs well
        listViewMenuProducts.setHasFixedSize(true);
        listViewMenuProducts.setItemViewCacheSize(20);
        listViewMenuProducts.setDrawingCacheEnabled(true);
        listViewMenuProducts.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    }

    /**
     * Reads the index from preferences rather than asking the spinner, so with nothing stored it
     * returns entry 0, the automatic level. It returns null when the spinner view is absent, and
     * when the lookup throws, such as for an index past the end of the list.
     */
    public KitchenLevel getKitchenLevelSelected() {
        try {
            if (spinnerKitchenLevels != null) {
                return kitchenLevels.get(LocalPreferenceManager.getInstance(getContext()).getInteger(LocalPreferenceConstant.CURRENT_SELECT_KITCHEN_LEVEL, 0));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Only stores references; the fragment relies on this running before onCreateView.
     */
    public void init(NoteTicket noteTicket, OrderDetail item, MenuSelectionInterface menuSelectionInterface) {
        Debug.d(TAG, "init is called");
        this.item = item;
        this.noteTicket = noteTicket;
        this.menuSelectionInterface = menuSelectionInterface;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Automatic selection runs only for an order line that has no attributes yet; updateData runs
     * in both cases.
     */
    private void initList(ArrayList<Orderable> options) {
        this.options = options;
        initListView();

        if (item.getAttributes().isEmpty()) {
            menuProductGridAdapter.automaticSelection();
        }

        menuProductGridAdapter.updateData();
    }

    /**
     * Static, so it keeps the fragment only as an explicit field and touches it only in the result
     * step.
     */
    private static class LoadProducts {

        private final ArrayList<Orderable> options = new ArrayList<>();
        private final OrderDetail item;
        private final MenuOrderablesFragment fragment;
        private final long idSaleMethod;

        LoadProducts(MenuOrderablesFragment fragment, long idSaleMethod, OrderDetail item) {
            this.item = item;
            this.fragment = fragment;
            this.idSaleMethod = idSaleMethod;
        }

        /**
         * Observable.fromCallable calls doInBackground and passes its result to onPostExecute.
         */
        public void execute() {
            Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute);
        }

        /**
         * The returned 1 is ignored by onPostExecute, which reads the filled options list instead.
         */
        protected Integer doInBackground() {
            options.addAll(MyApplication.getInstance().getDatabase().productCategoryHelper.getProducts(
                    this.item.getOrderable(), idSaleMethod));
            return 1;
        }

        protected Unit onPostExecute(Integer result) {
            // The fragment may have been detached or lost its view while the query ran; in that
            // case the loaded list is dropped.
            if (this.fragment.isAdded() && this.fragment.getView() != null) {
                this.fragment.initList(this.options);
            }
            // The callback type returns a Kotlin Unit, and returning null satisfies that signature
            // from Java.
            return null;
        }
    }

}
