/*
 * Builds an AlertDialog from its arguments and sends each button press to the DialogListener set
 * on the fragment. The positive press hands back the same arguments, so a caller can carry data
 * through the dialog.
 */
package com.radio.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog with a title, a message and two or three buttons, told to its listener. The arguments
 * are "title", "message", "positiveButtonText", "negativeButtonText" and, when given,
 * "neutralButtonText".
 */
public class ConfirmDialog extends DialogFragment {

    /**
     * Set by the caller after newInstance; it is not part of the arguments.
     */
    public DialogListener listener;

    public interface DialogListener {
        void onPositive(Bundle args);

        void onNeutral();

        void onNegative();
    }

    public static ConfirmDialog newInstance(Bundle args) {
        ConfirmDialog dialog = new ConfirmDialog();
        // Arguments are kept in the fragment's saved state, so the texts survive recreation.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onPositive(args);
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    listener.onNeutral();
                } else {
                    listener.onNegative();
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("positiveButtonText"), onClick)
                .setNegativeButton(args.getString("negativeButtonText"), onClick);
        // Without this key the dialog has two buttons.
        if (args.containsKey("neutralButtonText")) {
            builder.setNeutralButton(args.getString("neutralButtonText"), onClick);
        }
        return builder.create();
    }
}
