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
import com.tormemex.app.android.adapters.DialogLinesAdapter;
import com.tormemex.app.android.models.Line;

import io.realm.RealmResults;

/**
 * Dark dialog listing lines for selection. The listener gets the chosen one, or null when the user cancels; the dialog then closes.
 */
public class SelectLineDialogDarkFragment extends DialogFragment {

    private RealmResults<Line> items;
    private Line selected;
    private OnActionPerformedListener mListener;

    private RecyclerView mItems;

    public interface OnActionPerformedListener {
        void lineSelected(Line item);
    }

    public SelectLineDialogDarkFragment() { }

    public SelectLineDialogDarkFragment(RealmResults<Line> items, Line selected) {
        this.items = items;
        this.selected = selected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_select_line_dark, container, false);

        mItems = v.findViewById(R.id.lines);
        Button cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.lineSelected(null);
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

        DialogLinesAdapter adapter = new DialogLinesAdapter(getContext(), items, selected, DialogLinesAdapter.THEME_DARK);
        adapter.setOnActionPerformed(item -> {
            mListener.lineSelected(item);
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
