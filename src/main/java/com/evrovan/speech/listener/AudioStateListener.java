/*
 * Callbacks for two recording events: a delay reached after listening starts, and recorder
 * release.
 */
package com.evrovan.speech.listener;

public interface AudioStateListener {
    void reachDelayDurationAfterStartListening();

    void onAudioRecordReleased();
}
