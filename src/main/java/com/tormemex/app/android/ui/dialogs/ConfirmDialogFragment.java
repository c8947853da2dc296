package com.tormemex.app.android.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.tormemex.app.android.R;

/**
 * Asks the user to confirm an action. Cancel closes it; on accept the listener runs and closes it.
 */
public class ConfirmDialogFragment extends DialogFragment {

    private String title;
    private String text;
    private String buttonText;
    private OnActionPerformedListener mListener;

    public interface OnActionPerformedListener {
        void onConfirm();
    }

    public ConfirmDialogFragment() { }

    public ConfirmDialogFragment(String title, String text, String buttonText) {
        this.title = title;
        this.text = text;
        this.buttonText = buttonText;
    }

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
        View v = inflater.inflate(R.layout.dialog_confirm, container, false);

        ((TextView) v.findViewById(R.id.title)).setText(title);
        ((TextView) v.findViewById(R.id.message)).setText(text);
        Button acceptButton = v.findViewById(R.id.accept_button);
        acceptButton.setText(buttonText);
        acceptButton.setOnClickListener(view -> mListener.onConfirm());
        v.findViewById(R.id.cancel_button).setOnClickListener(view -> dismiss());

        return v;
    }

    public void setOnActionPerformedListener(OnActionPerformedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
}
