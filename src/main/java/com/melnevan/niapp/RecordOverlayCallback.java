package com.melnevan.niapp;

import android.view.View;

/**
 * What a caller drives a demonstration recording through; NIAccessibilityService implements it.
 */
public interface RecordOverlayCallback {
    /** Makes the attached overlay let key events and touches pass (not focusable). */
    void showOverlay();

    /** Makes the attached overlay focusable again, so that the back key reaches it. */
    void hideOverlay();

    /** Attaches the overlay with the given transparency (0..1) and touch listener. */
    void showOverlay(float transparency, View.OnTouchListener listener);

    void removeOverlay();

    void showStatusBar(String text, View.OnClickListener listener);

    void hideStatusBar();

    /** Starts a demonstration of the command; tracking starts paused until record_btn is clicked. */
    void startRecording(String command);

    /** Ends the demonstration; on success it is uploaded and the finish card shown. */
    void stopRecording(boolean success);
}
