/*
 * Keeps the rate prompt's flags and counters in the private prefs_rate_app preferences and shows
 * the three-button rate dialog through ConfirmDialog. LikeDialogListener calls showRateDialog
 * after a yes. Each button of the rate dialog writes its result to those same preferences.
 */
package com.radio.ui.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.priveria.radiosverige.R;

/**
 * The rate prompt's settings and state (the "prefs_rate_app" preferences) and its rate dialog.
 * MainActivity counts the plays and decides when to ask.
 */
public class RateAppHelper {
    public final AppCompatActivity activity;
    /**
     * Shared with LikeDialogListener, which writes its own flags here.
     */
    public final SharedPreferences preferences;
    public long minLaunchesUntilPrompt;
    public long minDaysUntilPrompt;
    public boolean showLikeDialog;
    public boolean resetOnAppUpgrade;

    public RateAppHelper(AppCompatActivity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("prefs_rate_app", Context.MODE_PRIVATE);
    }

    /**
     * Rate opens the app's store page and stops the prompts; later starts the count again; never
     * stops the prompts.
     */
    public void showRateDialog() {
        Bundle args = new Bundle();
        args.putString("title", activity.getString(R.string.rate_dialog_title));
        args.putString("message", activity.getString(R.string.rate_dialog_message));
        args.putString("positiveButtonText", activity.getString(R.string.rate_dialog_positive));
        // Giving neutral text makes ConfirmDialog add the third button, for later.
        args.putString("neutralButtonText", activity.getString(R.string.rate_dialog_neutral));
        args.putString("negativeButtonText", activity.getString(R.string.rate_dialog_negative));
        ConfirmDialog rateDialog = ConfirmDialog.newInstance(args);
        rateDialog.listener = new ConfirmDialog.DialogListener() {
            @Override
            public void onPositive(Bundle args) {
                // Written before the store page is opened, so the prompts stop even when no app
                // can show the page.
                preferences.edit().putBoolean("dont_show_again", true).apply();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Log.e("RateApp", "No app opens the store page");
                }
            }

            @Override
            public void onNeutral() {
                // Later: launch_count goes back to 0 and date_firstlaunch to the current time in
                // milliseconds, so the wait starts over.
                preferences.edit().putLong("launch_count", 0L).putLong("date_firstlaunch", System.currentTimeMillis()).apply();
            }

            @Override
            public void onNegative() {
                preferences.edit().putBoolean("dont_show_again", true).apply();
            }
        };
        rateDialog.show(activity.getSupportFragmentManager(), "Rate");
    }
}
