/*
 * Lets the user pick a rubric (category) and then asks LoadOrderableTask to load the matching
 * orderables, either for a rubric id, a list of child rubrics or a search text. If the layout
 * contains the rubric button, rubrics are chosen through a dialog. Otherwise they appear in a grid
 * RecyclerView, where a rubric with children is replaced by its children plus a -5 back entry.
 * initialize must run after onCreateView, because it uses the views and the host found there. The
 * inner LoadRubricsTask builds the rubric list once, with a virtual "view all" entry, an optional
 * favorites entry and the rubrics from the database. It then passes the list and a default index
 * either to a callback or to the grid.
 */
package com.evvador.activities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.RubricRecyclerAdapter;
import com.evvador.asynctask.LoadOrderableTask;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.Rubric;
import com.evvador.dialogs.RubricListDialogFragment;
import com.evvador.utility.CustomBrands;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

public class RubricListFragment extends Fragment {

    private static final String TAG = "RubricListFragment";

    private RecyclerView recyclerViewForRubrics;
    private MaterialButton buttonForRubrics;
    private LoadRubricsTask loadRubricTask;
    private TakeOrderInterface rootActivity;
    /**
     * Holds the rubric picked last, from the button's callback, the dialog or the grid;
     * getSelected reads it when the list is reset.
     */
    private Rubric rubricChoosen;
    /**
     * Stored by initialize; the dialog uses it, and a value above zero narrows rubric queries to
     * one sale method.
     */
    private long saleMethod;

    private SearchView searchView;

    public RubricListFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rubric_list, container, false);

        // The host activity must implement TakeOrderInterface, or this cast throws
        // ClassCastException.
        rootActivity = (TakeOrderInterface) getActivity();

        buttonForRubrics = v.findViewById(R.id.button_order_rubric);
        // The button exists only in some layouts, and its presence makes initialize choose dialog
        // mode over grid mode.
        if (buttonForRubrics != null) {
            buttonForRubrics.setOnClickListener(this::onClickButtonOrderRubric);
        }
        recyclerViewForRubrics = v.findViewById(R.id.listview_order_rubric);

        SearchView sv = v.findViewById(R.id.searchView);

        setCustomSearchField(sv);

        return v;
    }

    /**
     * Does nothing for a null view, so layouts without a search field leave searchView null, and
     * hideCustomSearch then returns early.
     */
    public void setCustomSearchField(SearchView sv) {
        if (sv != null) {
            searchView = sv;
            searchView.setQueryHint(rootActivity.getContext().getString(R.string.search_product));
            searchView.setOnClickListener(v -> {
                Debug.d(TAG, "setOnClickListener() is called");
                searchView.setIconified(false);
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Debug.d(TAG, "onQueryTextSubmit() is called / query = "+query);
                    searchProduct(query);
                    // Returning false in both callbacks leaves SearchView's default handling in
                    // place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Debug.d(TAG, "onQueryTextChange() is called / newText = "+newText);
                    // Runs on every keystroke, so the length rule in searchProduct decides when a
                    // query is actually sent.
                    searchProduct(newText);
                    return false;
                }
            });
        }
    }


    public void searchProduct(String text) {
        try {
            Debug.d(TAG, "searchProduct() is called = "+text);
            // Lengths 1 and 2 do nothing. For example, "ab" is ignored, "abc" starts a text
            // search, and clearing the field to "" reloads the current rubric.
            if (text.length() > 2) {
                // RECHERCHE LANCE QUAND DEPUIS LE LAYOUT DE LA CATEGORIE
                LoadOrderableTask loadOrderableTask = new LoadOrderableTask(rootActivity, text);
                loadOrderableTask.execute();
            }
            else if (text.length() == 0){
                // ON RECHARGE LA LISTE NORMALEMENT
                resetCurrentList();
            }
        } catch (Exception e) {
            // A null text fails at length() with an exception that is only logged here.
            Debug.e(TAG, "Exception "+e.getMessage());
        }
    }

    private long getSelected() {
        if (rubricChoosen != null) {
            return rubricChoosen.getId();
        }
        else {
            // -1 is also the id given to the virtual "view all" rubric, so with no rubric chosen
            // the reset loads that one.
            return -1;
        }
    }

    /**
     * Closes the search field and the keyboard first, then loads orderables for the chosen rubric
     * id.
     */
    public void resetCurrentList() {
        hideCustomSearch();
        LoadOrderableTask loadOrderableTask = new LoadOrderableTask(rootActivity, getSelected());
        loadOrderableTask.execute();
    }

    public void hideCustomSearch() {
        if (searchView == null)
            return;
        Debug.d(TAG, "hideCustomSearch() is called");
        searchView.clearFocus();
        searchView.setIconified(true);

        // Uses the search field's window token, so the keyboard closes even after clearFocus has
        // moved focus away.
        InputMethodManager imm = (InputMethodManager) rootActivity.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        //Hide the keyboard even if the searchView lost its focus
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * Creates a new LoadRubricsTask on every call; onClickButtonOrderRubric later reads that
     * task's rubric list, so initialize must have run before the button is tapped.
     */
    public void initialize(long saleMethod) {
        this.saleMethod = saleMethod;

        if (buttonForRubrics == null) {
            loadRubricTask = new LoadRubricsTask(rootActivity, saleMethod, recyclerViewForRubrics);
        }
        else {
            // In button mode the task reports the list and a default index, and this callback
            // selects that rubric, loads its orderables and colours the button.
            loadRubricTask = new LoadRubricsTask(rootActivity, saleMethod, (arrayListForRubric, selected) -> {
                rubricChoosen = arrayListForRubric.get(selected);
                LoadOrderableTask loadOrderableTask = new LoadOrderableTask(rootActivity, rubricChoosen.getId());
                loadOrderableTask.execute();
                updateRubricBtn(rubricChoosen);
            });
        }
        loadRubricTask.execute();
        hideCustomSearch();
    }

    private void updateRubricBtn(Rubric r) {
        // Each colour-dependent part of the button is set to the rubric's colour, and a stroke
        // width of 3 makes the outline visible.
        Drawable background = ContextCompat.getDrawable(rootActivity.getContext(), R.drawable.round_corner);
        if (background != null) {
            background.setColorFilter(r.getColorInt(), PorterDuff.Mode.SRC_ATOP);
        }
        buttonForRubrics.setText(r.getName());

        buttonForRubrics.setStrokeColor(ColorStateList.valueOf(r.getColorInt()));
        buttonForRubrics.setTextColor(ColorStateList.valueOf(r.getColorInt()));
        buttonForRubrics.setIconTint(ColorStateList.valueOf(r.getColorInt()));
        buttonForRubrics.setRippleColor(ColorStateList.valueOf(r.getColorInt()));
        buttonForRubrics.setStrokeWidth(3);
    }

    private void onClickButtonOrderRubric(View view) {
        // If the picked rubric has no children, orderables load by its id; otherwise they load
        // from its list of child rubrics.
        RubricListDialogFragment.Companion.newInstance(requireActivity(), saleMethod, loadRubricTask.getArrayListForRubrics(), rubric -> {
            rubricChoosen = rubric;
            // LANCE LA RECHERCHE DEPUIS LE BOUTON DE LA CATEGORIE
            if (rubricChoosen.getChilds().isEmpty()) {
                LoadOrderableTask loadOrderableTask = new LoadOrderableTask(rootActivity, rubricChoosen.getId());
                loadOrderableTask.execute();
            } else {
                LoadOrderableTask loadOrderableTask = new LoadOrderableTask(rootActivity, rubricChoosen.getChilds());
                loadOrderableTask.execute();
            }
            updateRubricBtn(rubricChoosen);
        }).show(getChildFragmentManager(), "RubricListDialog");
    }

    /**
     * Receives the finished rubric list together with the index that should start out selected.
     */
    public interface CallbackLoadRubricsTask {
        void getArrayListForRubric(List<Rubric> arrayListForRubric, int selected);
    }

    /**
     * Holds the host only through a WeakReference; its own list is built once and kept for the
     * dialog through getArrayListForRubrics.
     */
    class LoadRubricsTask {
        public static final String TAG = "LoadRubricsTask";
        private final WeakReference<TakeOrderInterface> activity;
        private RecyclerView recyclerViewForRubrics;
        private CallbackLoadRubricsTask callback;
        private List<Rubric> arrayListForRubrics;
        private int intParentSelected;
        private final long saleMethod;

        public List<Rubric> getArrayListForRubrics() {
            return arrayListForRubrics;
        }

        /**
         * A null RecyclerView is not stored; if neither a view nor a callback is set,
         * onPostExecute updates nothing.
         */
        public LoadRubricsTask(TakeOrderInterface activity, long saleMethod, RecyclerView recyclerViewForRubrics) {
            this(activity, saleMethod);
            if (recyclerViewForRubrics != null)
                this.recyclerViewForRubrics = recyclerViewForRubrics;
        }

        private LoadRubricsTask(TakeOrderInterface activity, long saleMethod) {
            this.activity = new WeakReference<>(activity);
            this.saleMethod = saleMethod;
        }

        public LoadRubricsTask(TakeOrderInterface activity, long saleMethod, CallbackLoadRubricsTask callback) {
            this(activity, saleMethod);
            this.callback = callback;
        }

        /**
         * Observable.fromCallable receives doInBackground as the work, onPostExecute as the result
         * handler and a lambda that logs any Throwable.
         */
        public void execute() {
            if (arrayListForRubrics == null) {
                arrayListForRubrics = new ArrayList<>();
            }

            Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute, error -> {
                Debug.e(TAG, "Throwable "+ error.getMessage());
                return null;
            });
        }

        protected boolean doInBackground() {
            // The list is filled only while empty, so running the same task again does not add
            // duplicate entries.
            if (arrayListForRubrics.isEmpty()) {
                // RUBRIQUE VIRTUELLE Qui correspond à "Tous"
                arrayListForRubrics.add(new Rubric(-1, activity.get().getContext().getString(R.string.view_all).toUpperCase(Locale.getDefault()), null, null));

                // RUBRIQUE FAVORITES
                if (TakeNoteActivity.HAS_FAVORITES) {
                    // The favorites entry uses id -4 and a fixed colour, and it sits directly
                    // after "view all" at index 1.
                    Rubric favoritesFake = new Rubric(-4, activity.get().getContext().getString(R.string.favorites).toUpperCase(Locale.getDefault()), null, null);
                    favoritesFake.setHexadecimal("#F8B500");
                    arrayListForRubrics.add(favoritesFake);
                }

                // RECUPERATION DES RUBRIQUES
                if (saleMethod > 0)
                    arrayListForRubrics.addAll(MyApplication.getInstance().getDatabase().rubricHelper.getForSaleMethod(saleMethod));
                else
                    arrayListForRubrics.addAll(MyApplication.getInstance().getDatabase().rubricHelper.getAll(0));
            }
            return true;
        }

        private int getRubricToSelect() {
            // Si un favori est présent, par défaut, la rubrique SELECTIONNEE est celle ci
            Debug.d(TAG, "getRubricToSelect() is called");
            // Starts at 1 when favorites are enabled, then the first rubric whose isFavorite is
            // true overrides it. For example, with favorites off and the list [view all, A, B],
            // where only B is a favorite, the result is 2. With no favorite, the result is 0.
            int selected = 0;
            if (TakeNoteActivity.HAS_FAVORITES)
                selected = 1;
            // On s'assure qu'un favori ne soit pas déjà présent
            for (int i = 0; i < arrayListForRubrics.size(); i++) {
                if (arrayListForRubrics.get(i).isFavorite()) {
                    selected = i;
                    Debug.d(TAG, "index = " + i);
                    break;
                }
            }
            return selected;
        }

        /**
         * Returns null because the Kotlin caller expects Unit; the success flag is not read.
         */
        protected Unit onPostExecute(final boolean success) {
            int rubricToSelect = getRubricToSelect();
            // A callback takes precedence over the RecyclerView when both could apply.
            if (callback != null) {
                callback.getArrayListForRubric(arrayListForRubrics, rubricToSelect);
            }
            // RECYCLER VIEW
            else if (recyclerViewForRubrics != null) {
                initializeRecyclerView(arrayListForRubrics);
                ((RubricRecyclerAdapter) recyclerViewForRubrics.getAdapter()).setSelected(rubricToSelect);
            }

            return null;
        }

        private void initializeRecyclerView(List<Rubric> arrayListCategories) {
            // Each grid cell selection is routed to onSelectRubric, which can replace this adapter
            // with a new one for child rubrics.
            RubricRecyclerAdapter listAdapter = new RubricRecyclerAdapter(activity.get(), arrayListCategories, R.layout.list_order_rubrics_adapter_layout) {
                @Override
                public void onSelected(int position, Rubric r) {
                    onSelectRubric(position, r);
                }
            };

            this.recyclerViewForRubrics.setAdapter(listAdapter);
            // The column count comes from CustomBrands for the RecyclerView's context, in a
            // vertical grid.
            GridLayoutManager o = new GridLayoutManager(recyclerViewForRubrics.getContext(), CustomBrands.INSTANCE.getRubricListColumns(recyclerViewForRubrics.getContext()));
            o.setOrientation(GridLayoutManager.VERTICAL);
            recyclerViewForRubrics.setLayoutManager(o);// set LayoutManager to RecyclerView
        }

        private void onSelectRubric(int position, Rubric r) {
            rubricChoosen = r;
            // -5 is the back entry placed at index 0 of a child list. Choosing it rebuilds the
            // top-level grid, focuses and scrolls to the remembered parent, and reloads that
            // parent's child orderables.
            if (r.getId() == -5) {
                rubricChoosen = arrayListForRubrics.get(intParentSelected);
                List<Rubric> rubrics = arrayListForRubrics;
                initializeRecyclerView(rubrics);
                ((RubricRecyclerAdapter) recyclerViewForRubrics.getAdapter()).setFocused(intParentSelected);
                recyclerViewForRubrics.smoothScrollToPosition(intParentSelected);
                try {
                    LoadOrderableTask loadOrderableTask = new LoadOrderableTask(activity.get(), arrayListForRubrics.get(intParentSelected).getChilds());
                    loadOrderableTask.execute();
                } catch (Exception e) {
                    Debug.e(TAG, "Exception "+ e.getMessage());
                }
            }
            else {
                try {
                    if (r.getChilds().isEmpty()) {
                        // SI LA RUBRIQUE N'A PAS DE CHILD, ON LANCE LA RECHERCHE
                        LoadOrderableTask loadOrderableTask = new LoadOrderableTask(activity.get(), r.getId());
                        loadOrderableTask.execute();
                    }
                    else {
                        // Remembered, from the top-level list only, so the -5 entry can return to this parent.
                        if (position < arrayListForRubrics.size() && arrayListForRubrics.get(position) == r)
                            intParentSelected = position;
                        // SINON ON NOUS AFFICHONS LES SOUS RUBRIQUES
                        LoadOrderableTask loadOrderableTask = new LoadOrderableTask(activity.get(), r.getChilds());
                        loadOrderableTask.execute();
                        // RECYCLER VIEW
                        List<Rubric> rubrics;
                        // A sale method above zero limits the children fetched from the database
                        // to that sale method.
                        if (saleMethod > 0)
                            rubrics = MyApplication.getInstance().getDatabase().rubricHelper.getChildsForSaleMethod(saleMethod, r.getId());
                        else
                            rubrics = MyApplication.getInstance().getDatabase().rubricHelper.getChildsObject(r.getId());

                        // Index 0 of every child grid becomes the -5 back entry, which shifts each
                        // real child down by one position.
                        rubrics.add(0, new Rubric(-5, "", null, null));
                        initializeRecyclerView(rubrics);
                    }
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    // Only this exception type is caught; any other exception from the database or
                    // LoadOrderableTask goes on to the caller.
                    Debug.e(TAG, "ArrayIndexOutOfBoundsException " + e.getMessage());
                }
            }
        }
    }

}
