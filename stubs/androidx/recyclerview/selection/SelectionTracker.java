// Stand-in for androidx.recyclerview:recyclerview-selection's SelectionTracker (not served here).
// It keeps the selected keys, selects the item under a single tap (through the ItemDetailsLookup),
// tells the observers and rebinds the changed rows, and saves the selection in a Bundle.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectionTracker<K> {

    public abstract void addObserver(@NonNull SelectionObserver<K> observer);

    @NonNull
    public abstract Selection<K> getSelection();

    public abstract boolean isSelected(@Nullable K key);

    public abstract void onSaveInstanceState(@NonNull Bundle state);

    public abstract void onRestoreInstanceState(@Nullable Bundle state);

    public abstract static class SelectionObserver<K> {

        public void onItemStateChanged(@NonNull K key, boolean selected) {
        }

        public void onSelectionRefresh() {
        }

        public void onSelectionChanged() {
        }

        public void onSelectionRestored() {
        }

        public void onSelectionCleared() {
        }
    }

    public abstract static class SelectionPredicate<K> {

        public abstract boolean canSetStateForKey(@NonNull K key, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public static final class Builder<K> {

        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;
        /**
         * Without withSelectionPredicate, only one item can be selected at a time here. The
         * library's Builder instead defaults to SelectionPredicates.createSelectAnything(), which
         * allows several items to be selected.
         */
        private SelectionPredicate<K> predicate = SelectionPredicates.createSelectSingleAnything();

        public Builder(@NonNull String selectionId, @NonNull RecyclerView recyclerView,
                       @NonNull ItemKeyProvider<K> keyProvider, @NonNull ItemDetailsLookup<K> detailsLookup,
                       @NonNull StorageStrategy<K> storageStrategy) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storageStrategy;
        }

        @NonNull
        public Builder<K> withSelectionPredicate(@NonNull SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        @NonNull
        public SelectionTracker<K> build() {
            DefaultSelectionTracker<K> tracker = new DefaultSelectionTracker<>(selectionId, recyclerView, keyProvider, predicate, storage);
            GestureDetector detector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(@NonNull MotionEvent e) {
                    ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
                    if (details == null || details.getSelectionKey() == null) {
                        return false;
                    }
                    tracker.select(details.getSelectionKey());
                    return true;
                }
            });
            recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    detector.onTouchEvent(e);
                    return false;
                }
            });
            return tracker;
        }
    }

    private static final class DefaultSelectionTracker<K> extends SelectionTracker<K> {

        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final SelectionPredicate<K> predicate;
        private final StorageStrategy<K> storage;
        private final Selection<K> selection = new Selection<>();
        private final List<SelectionObserver<K>> observers = new ArrayList<>();

        DefaultSelectionTracker(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                                SelectionPredicate<K> predicate, StorageStrategy<K> storage) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.predicate = predicate;
            this.storage = storage;
        }

        @Override
        public void addObserver(@NonNull SelectionObserver<K> observer) {
            observers.add(observer);
        }

        @NonNull
        @Override
        public Selection<K> getSelection() {
            return selection;
        }

        @Override
        public boolean isSelected(@Nullable K key) {
            return selection.contains(key);
        }

        // A key already selected stays selected; in single mode the previous key is dropped first.
        void select(@NonNull K key) {
            if (selection.contains(key) || !predicate.canSetStateForKey(key, true)) {
                return;
            }
            if (!predicate.canSelectMultiple()) {
                for (K old : new ArrayList<>(selection.mSelection)) {
                    selection.mSelection.remove(old);
                    onItemStateChanged(old, false);
                }
            }
            selection.mSelection.add(key);
            onItemStateChanged(key, true);
            for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
                observer.onSelectionChanged();
            }
        }

        private void onItemStateChanged(K key, boolean selected) {
            int position = keyProvider.getPosition(key);
            if (position != RecyclerView.NO_POSITION && recyclerView.getAdapter() != null) {
                // The row is rebound here without a payload. The library instead passes
                // SelectionTracker.SELECTION_CHANGED_MARKER, so adapters can tell a selection
                // change from a data change.
                recyclerView.getAdapter().notifyItemChanged(position);
            }
            for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
                observer.onItemStateChanged(key, selected);
            }
        }

        private String getInstanceStateKey() {
            return "androidx.recyclerview.selection:" + selectionId;
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle state) {
            if (selection.size() == 0) {
                return;
            }
            state.putBundle(getInstanceStateKey(), storage.asBundle(selection));
        }

        @Override
        public void onRestoreInstanceState(@Nullable Bundle state) {
            if (state == null) {
                return;
            }
            Bundle saved = state.getBundle(getInstanceStateKey());
            if (saved == null) {
                return;
            }
            Selection<K> restored = storage.asSelection(saved);
            if (restored == null || restored.size() == 0) {
                return;
            }
            for (K key : restored) {
                if (predicate.canSetStateForKey(key, true)) {
                    selection.mSelection.add(key);
                    onItemStateChanged(key, true);
                }
            }
            for (SelectionObserver<K> observer : new ArrayList<>(observers)) {
                observer.onSelectionRestored();
            }
        }
    }
}
