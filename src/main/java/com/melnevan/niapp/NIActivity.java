/*
 * Shows a card text and runs speech recognition through the app's own NIVoiceRecognitionService.
 * The top hypothesis of both partial and final results goes into the same text view. Listening
 * starts at creation unless the launching intent turns it off, and starts again whenever a local
 * START_NI broadcast arrives. One SpeechRecognizer is created lazily and reused for every listen,
 * and onDestroy unregisters the receiver and destroys it.
 */
package com.melnevan.niapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.melnevan.niapp.speech.NIVoiceRecognitionService;

import java.util.ArrayList;

/**
 * The launcher: shows a card text and listens for a command through NIVoiceRecognitionService.
 */
public class NIActivity extends android.support.v7.a.m implements RecognitionListener {
    TextView cardText;
    SpeechRecognizer speechRecognizer;

    /**
     * Lets other components in the process restart listening while this activity is alive; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    final BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startListening();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ni_activity);
        cardText = findViewById(R.id.card_text);

        // A card_text extra replaces the layout's text; without one, the layout's own text stays.
        String text = getIntent().getStringExtra("card_text");
        if (text != null) {
            cardText.setText(text);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(startReceiver, new IntentFilter("com.melnevan.niapp.START_NI"));
        // The default is true, so an intent with no extra starts listening at once.
        if (getIntent().getBooleanExtra("start_listening", true)) {
            startListening();
        }
    }

    void startListening() {
        // Created on first use and bound by component name to NIVoiceRecognitionService, so audio
        // goes to that service rather than the system default; later calls reuse it.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this, new ComponentName(this, NIVoiceRecognitionService.class));
            speechRecognizer.setRecognitionListener(this);
        }
        speechRecognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    }

    private void showResults(Bundle results) {
        // Only the first string is shown; a null or empty list leaves the current text as it was.
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (texts != null && !texts.isEmpty()) {
            cardText.setText(texts.get(0));
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        showResults(partialResults);
    }

    @Override
    public void onResults(Bundle results) {
        showResults(results);
    }

    @Override
    public void onError(int error) {
        // The numeric SpeechRecognizer error code is formatted into the recognition_error string.
        cardText.setText(getString(R.string.recognition_error, error));
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startReceiver);
        // The null check covers an activity destroyed before it ever listened, for example with
        // start_listening false and no broadcast received.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        super.onDestroy();
    }
}
