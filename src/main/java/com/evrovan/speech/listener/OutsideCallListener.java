/*
 * Callbacks reporting recognition progress: speech start and end, volume, raw buffers, partial and
 * final results as nested string lists, error codes and quiet exits.
 */
package com.evrovan.speech.listener;

import android.os.Bundle;

import java.util.List;

public interface OutsideCallListener {
    void onBeginningOfSpeech();

    void onRmsChanged(float rmsdB);

    void onBufferReceived(short[] buffer);

    void onEndOfSpeech();

    void onError(int errorCode);

    void onResults(List<List<String>> results);

	void onPartResults(List<List<String>> partResults);

    void onReadyForSpeech(Bundle params);
    
    void onQuitQuietly(int errorCode);
}
