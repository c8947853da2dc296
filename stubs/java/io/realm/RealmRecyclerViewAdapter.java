// Stand-in for Realm's android-adapters (io.realm.RealmRecyclerViewAdapter), in-memory, for running the app under
// Robolectric. Not the real library: real Realm needs its Android-only native library, which cannot load on a desktop JVM.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a managed Realm collection (usually live RealmResults). With autoUpdate, while attached
 * to a RecyclerView it is told of each commit and posts notifyDataSetChanged() on the main Looper, as the real one
 * does through its change listener. The store holds the listener weakly, so adapters are not kept alive by it.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {
    private final boolean hasAutoUpdates;
    private final Runnable commitListener = () -> new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
    @Nullable
    private OrderedRealmCollection<T> adapterData;

    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.adapterData = data;
        this.hasAutoUpdates = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (hasAutoUpdates && isDataValid()) {
            Realm.addCommitListener(commitListener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        Realm.removeCommitListener(commitListener);
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    /** The item at the index, or null when the data is null or invalid or the index is past its end. */
    @Nullable
    public T getItem(int index) {
        if (adapterData != null && index >= adapterData.size()) {
            return null;
        }
        return isDataValid() ? adapterData.get(index) : null;
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    private boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }
}
