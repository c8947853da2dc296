/*
 * Lets the user pick one Line from a Realm result list shown in a vertical RecyclerView, with the
 * currently selected line handed to the adapter as well. Choosing a row reports that line to the
 * optional listener, and the cancel button reports null; both then dismiss the dialog. Callers
 * must use the two-argument constructor and register the listener with
 * setOnActionPerformedListener; a copy recreated by the system dismisses itself in onCreate. The
 * window setup mirrors the notification dialog: no title, transparent 32 px inset background, and
 * full-screen size in onResume.
 */
package com.tormemex.app.android.ui.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

public class SelectLineDialogFragment extends DialogFragment {

    public static final String TAG = "SelectLineDialog";

    /**
     * Live query results passed straight to the adapter; null when the empty constructor was used.
     */
    private RealmResults<Line> lines;
    /**
     * May be null when nothing has been chosen yet; it is only handed on to the adapter.
     */
    private Line selectedLine;
    /**
     * Optional; every place that calls it checks for null first.
     */
    private OnActionPerformedListener mListener;

    private DialogLinesAdapter linesAdapter;

    private Button mAcceptButton;
    private Button mCancelButton;
    private RecyclerView mLines;

    /**
     * lineSelected gets the chosen line, or null when the user cancelled, so a receiver can tell
     * the two apart.
     */
    public interface OnActionPerformedListener {
        void lineSelected(Line line);
    }

    public SelectLineDialogFragment() { }

    public SelectLineDialogFragment(RealmResults<Line> lines, Line selectedLine) {
        this.lines = lines;
        this.selectedLine = selectedLine;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set style and theme before onCreateDialog builds the dialog
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_theme);
        // Recreated by the system (rotation, process restore) through the empty constructor, so
        // the data and listener it was shown with are gone: it closes instead.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Get layout
        View v = inflater.inflate(R.layout.dialog_select_line, container, false);

        // Init UI elements
        mLines = v.findViewById(R.id.lines);
        mAcceptButton = v.findViewById(R.id.accept_button);
        mCancelButton = v.findViewById(R.id.cancel_button);

        // Notify no selection and dismiss when cancel button is clicked
        mCancelButton.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.lineSelected(null);
            }
            dismiss();
        });

        return v;
    }

    /**
     * The click handlers read mListener when a click happens, so it only needs to be set before
     * the user acts.
     */
    public void setOnActionPerformedListener(OnActionPerformedListener listener) {
        mListener = listener;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Set adapter to recycler view
        linesAdapter = new DialogLinesAdapter(getContext(), lines, selectedLine);
        linesAdapter.setOnActionPerformed(line -> {
            // As on cancel, the listener is optional.
            if (mListener != null) {
                mListener.lineSelected(line);
            }
            dismiss();
        });
        // Vertical list, not reversed, so rows appear in the order of the query results.
        mLines.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mLines.setAdapter(linesAdapter);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Built with the theme set in onCreate.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Remove title and set transparent inset background
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 32 px transparent inset on each side.
        dialog.getWindow().setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), 32));

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set full screen width
        Window window = getDialog().getWindow();
        if (window != null) {
            // Copies the current attributes so only the size changes.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }
}
