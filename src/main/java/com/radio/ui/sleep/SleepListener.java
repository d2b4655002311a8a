package com.radio.ui.sleep;

/**
 * The activity whose playback the sleep timer ends (MainActivity).
 */
public interface SleepListener {
    void onSleepFinished();
}
