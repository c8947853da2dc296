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

import java.util.function.Consumer;

/**
 * Base of the dialogs that list items for selection. The listener gets the chosen item, or null
 * when the user cancels; the dialog then closes.
 */
public abstract class SelectItemDialogFragment<T> extends DialogFragment {

    private final int layout;
    private final int listId;
    private RecyclerView mItems;

    protected SelectItemDialogFragment(int layout, int listId) {
        this.layout = layout;
        this.listId = listId;
    }

    /** The adapter over the items, handing the tapped one to onPick. */
    protected abstract RecyclerView.Adapter<?> createAdapter(Consumer<T> onPick);

    /** Tells the listener, if any, about the chosen item (null when cancelled). */
    protected abstract void notifyListener(T item);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (rotation, process restore) through the empty constructor, so
        // the data and listener it was shown with are gone: it closes instead.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(layout, container, false);

        mItems = v.findViewById(listId);
        Button cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> {
            notifyListener(null);
            dismiss();
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mItems.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mItems.setAdapter(createAdapter(item -> {
            notifyListener(item);
            dismiss();
        }));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
