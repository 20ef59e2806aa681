// Stand-in for androidx.recyclerview:recyclerview-selection's ItemKeyProvider (not served here):
// maps adapter positions to selection keys and back.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ItemKeyProvider<K> {

    /** Keys are known for every item of the adapter. */
    public static final int SCOPE_MAPPED = 0;
    // The tracker here only asks for keys and positions, so the scope is not kept.
    protected ItemKeyProvider(int scope) {
    }

    @Nullable
    public abstract K getKey(int position);

    public abstract int getPosition(@NonNull K key);
}
