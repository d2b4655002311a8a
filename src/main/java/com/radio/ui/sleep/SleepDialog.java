package com.radio.ui.sleep;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priveria.radiosverige.MainActivity;
import com.priveria.radiosverige.R;

import java.util.Arrays;

/**
 * Chooses the minutes after which playback stops and the app exits. The arguments are "title"
 * and "sleepTime", the minutes chosen before (0 for none).
 */
public class SleepDialog extends DialogFragment {

    public SleepListener listener;

    public static SleepDialog newInstance(SleepListener listener, Bundle args) {
        SleepDialog dialog = new SleepDialog();
        dialog.listener = listener;
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] minutes = getResources().getStringArray(R.array.sleep_minutes);
        int checked = Arrays.asList(minutes).indexOf(String.valueOf(getArguments().getInt("sleepTime")));
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getArguments().getString("title"))
                .setSingleChoiceItems(minutes, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        start(Integer.parseInt(minutes[which]));
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Starts the timer on MainActivity's handler, replacing any that runs; when it ends, playback
     * stops and the app exits as the exit dialog's exit does.
     */
    public void start(int sleepMinutes) {
        final MainActivity activity = (MainActivity) listener;
        activity.handler.removeCallbacks(activity.sleepRunnable);
        activity.sleepMinutes = sleepMinutes;
        activity.sleepActive = true;
        activity.sleepRunnable = new Runnable() {
            @Override
            public void run() {
                activity.exiting = true;
                activity.exitApp();
                listener.onSleepFinished();
            }
        };
        activity.handler.postDelayed(activity.sleepRunnable, sleepMinutes * 60000L);
        activity.invalidateOptionsMenu();
    }

    /**
     * Closed with or without a choice: the drawer's switch shows whether sleep is on.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        ((MainActivity) listener).syncSleepSwitch();
    }
}
