/*
 * This stop picker builds on SelectItemDialogFragment. It supplies the layout that holds the stops
 * list and a DialogStopsAdapter over the given results and current stop. The base then sends the
 * tapped stop, or null on cancel, through notifyListener and closes the dialog.
 */
package com.tormemex.app.android.ui.dialogs;

import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.DialogStopsAdapter;
import com.tormemex.app.android.models.ItineraryStop;

import java.util.function.Consumer;

import io.realm.RealmResults;

/**
 * Dialog listing the stops of one direction for selection; with no stored itinerary the list is empty.
 */
public class SelectStopDialogFragment extends SelectItemDialogFragment<ItineraryStop> {

    /**
     * Only the two-argument constructor sets these results, and the empty constructor leaves them
     * null.
     */
    private RealmResults<ItineraryStop> items;
    private ItineraryStop selected;
    private OnActionPerformedListener mListener;

    public interface OnActionPerformedListener {
        void stopSelected(ItineraryStop stop);
    }

    public SelectStopDialogFragment() {
        super(R.layout.dialog_select_stop, R.id.stops);
    }

    public SelectStopDialogFragment(RealmResults<ItineraryStop> items, ItineraryStop selected) {
        // Delegating to the empty constructor is what passes the stop layout and the list id to
        // the base.
        this();
        this.items = items;
        this.selected = selected;
    }

    public void setOnActionPerformedListener(OnActionPerformedListener listener) {
        mListener = listener;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(Consumer<ItineraryStop> onPick) {
        DialogStopsAdapter adapter = new DialogStopsAdapter(getContext(), items, selected);
        // A tap reaches onPick, and the base then notifies and dismisses in that order.
        adapter.setOnActionPerformed(onPick::accept);
        return adapter;
    }

    @Override
    protected void notifyListener(ItineraryStop stop) {
        // A null stop here means the user cancelled, and with no listener set, nothing is
        // reported.
        if (mListener != null) {
            mListener.stopSelected(stop);
        }
    }
}
