/*
 * This picker lists the favourite lines and builds on SelectItemDialogFragment. It provides the
 * layout that holds the lines list and a DialogUserLinesAdapter over the given results and current
 * selection. The base forwards a tapped line, or null on cancel, to notifyListener and then closes
 * the dialog.
 */
package com.tormemex.app.android.ui.dialogs;

import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.DialogUserLinesAdapter;
import com.tormemex.app.android.models.UserLine;

import java.util.function.Consumer;

import io.realm.RealmResults;

/**
 * Dialog listing the favourite lines for selection.
 */
public class SelectUserLineDialogFragment extends SelectItemDialogFragment<UserLine> {

    /**
     * These results are given only through the two-argument constructor, and the empty constructor
     * leaves them null.
     */
    private RealmResults<UserLine> items;
    private UserLine selected;
    private OnActionPerformedListener mListener;

    public interface OnActionPerformedListener {
        void lineSelected(UserLine line);
    }

    public SelectUserLineDialogFragment() {
        super(R.layout.dialog_select_user_line, R.id.lines);
    }

    public SelectUserLineDialogFragment(RealmResults<UserLine> items, UserLine selected) {
        // The empty constructor is called first to pass the layout and the list id up to the base.
        this();
        this.items = items;
        this.selected = selected;
    }

    public void setOnActionPerformedListener(OnActionPerformedListener listener) {
        mListener = listener;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(Consumer<UserLine> onPick) {
        DialogUserLinesAdapter adapter = new DialogUserLinesAdapter(getContext(), items, selected);
        // A tapped line goes to onPick, which notifies the listener before the dialog is
        // dismissed.
        adapter.setOnActionPerformed(onPick::accept);
        return adapter;
    }

    @Override
    protected void notifyListener(UserLine line) {
        // The line is null when the user cancelled, and the call is skipped if no listener was
        // set.
        if (mListener != null) {
            mListener.lineSelected(line);
        }
    }
}
