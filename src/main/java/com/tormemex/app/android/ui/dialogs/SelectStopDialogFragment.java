package com.tormemex.app.android.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.DialogStopsAdapter;
import com.tormemex.app.android.models.ItineraryStop;

import io.realm.RealmResults;

/**
 * Dialog listing the stops of one direction for selection; with no stored itinerary the list is empty. The listener gets the chosen one, or null when the user cancels; the dialog then closes.
 */
public class SelectStopDialogFragment extends DialogFragment {

    private RealmResults<ItineraryStop> items;
    private ItineraryStop selected;
    private OnActionPerformedListener mListener;

    private RecyclerView mItems;

    public interface OnActionPerformedListener {
        void stopSelected(ItineraryStop item);
    }

    public SelectStopDialogFragment() { }

    public SelectStopDialogFragment(RealmResults<ItineraryStop> items, ItineraryStop selected) {
        this.items = items;
        this.selected = selected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_select_stop, container, false);

        mItems = v.findViewById(R.id.stops);
        Button cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.stopSelected(null);
            }
            dismiss();
        });

        return v;
    }

    public void setOnActionPerformedListener(OnActionPerformedListener listener) {
        mListener = listener;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DialogStopsAdapter adapter = new DialogStopsAdapter(getContext(), items, selected);
        adapter.setOnActionPerformed(item -> {
            mListener.stopSelected(item);
            dismiss();
        });
        mItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mItems.setAdapter(adapter);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
