package com.radio.ui.dialogs;

import android.os.Bundle;

/**
 * "Do you like the app?": yes leads to the rate dialog, no stops the prompts.
 */
public class LikeDialogListener implements ConfirmDialog.DialogListener {
    public final RateAppHelper rateApp;

    public LikeDialogListener(RateAppHelper rateApp) {
        this.rateApp = rateApp;
    }

    @Override
    public void onPositive(Bundle args) {
        rateApp.preferences.edit().putBoolean("dont_show_like_again", true).apply();
        rateApp.showRateDialog();
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onNegative() {
        rateApp.preferences.edit().putBoolean("dont_show_again", true).apply();
    }
}
