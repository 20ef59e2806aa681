// Stand-in for androidx.recyclerview:recyclerview-selection's StorageStrategy (not served here):
// writes a selection into a Bundle and reads it back. Only Long keys are provided.
package androidx.recyclerview.selection;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class StorageStrategy<K> {

    static final String SELECTION_ENTRIES = "androidx.recyclerview.selection.entries";

    @Nullable
    public abstract Selection<K> asSelection(@NonNull Bundle state);

    @NonNull
    public abstract Bundle asBundle(@NonNull Selection<K> selection);

    @NonNull
    public static StorageStrategy<Long> createLongStorage() {
        return new LongStorageStrategy();
    }

    private static class LongStorageStrategy extends StorageStrategy<Long> {

        @Nullable
        @Override
        public Selection<Long> asSelection(@NonNull Bundle state) {
            // Only the entries array is read and written here; the library also stores a key-type
            // string in the bundle and returns null when that string is missing or differs.
            long[] keys = state.getLongArray(SELECTION_ENTRIES);
            if (keys == null) {
                return null;
            }
            Selection<Long> selection = new Selection<>();
            for (long key : keys) {
                selection.mSelection.add(key);
            }
            return selection;
        }

        @NonNull
        @Override
        public Bundle asBundle(@NonNull Selection<Long> selection) {
            long[] keys = new long[selection.size()];
            int i = 0;
            for (Long key : selection) {
                keys[i++] = key;
            }
            Bundle bundle = new Bundle();
            bundle.putLongArray(SELECTION_ENTRIES, keys);
            return bundle;
        }
    }
}
