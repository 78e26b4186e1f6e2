/*
 * Robolectric tests of NIActivity's two ways of starting. Started plainly, it listens at once and
 * shows the recognizer's callbacks on the card. Started with a card text and start_listening
 * false, it waits for a START_NI local broadcast and ignores that broadcast after destroy.
 * ShadowSpeechRecognizer keeps the latest recognizer in static state, so it is reset before each
 * test, keeping one test's recognizer out of the next.
 */
package com.melnevan.niapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NIActivityTest {

    @Before
    public void resetRecognizer() {
        ShadowSpeechRecognizer.reset();
    }

    @Test
    public void listensAndShowsTheResultsOnTheCard() {
        // setup runs create through resume, and by then the recognizer must exist and have been
        // started with ACTION_RECOGNIZE_SPEECH.
        NIActivity activity = Robolectric.buildActivity(NIActivity.class).setup().get();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(recognizer);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(recognizer).getLastRecognizerIntent().getAction());

        // Partial and final results each replace the card text rather than adding to it. Appending
        // would have given the partial text twice.
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("open the")));
        shadowOf(recognizer).triggerOnPartialResults(partial);
        assertEquals("open the", activity.cardText.getText().toString());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("open the map")));
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("open the map", activity.cardText.getText().toString());

        // An error code is formatted into the recognition_error string, here with ERROR_NETWORK.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals(activity.getString(R.string.recognition_error, SpeechRecognizer.ERROR_NETWORK), activity.cardText.getText().toString());
    }

    @Test
    public void showsTheCardTextAndWaitsForStartNiWhenNotToListen() {
        // With card_text and start_listening false, the text is shown and no recognizer is made at
        // all.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NIActivity.class)
                .putExtra("card_text", "Learned the command").putExtra("start_listening", false);
        ActivityController<NIActivity> controller = Robolectric.buildActivity(NIActivity.class, intent).setup();
        assertEquals("Learned the command", controller.get().cardText.getText().toString());
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // The broadcast is delivered on the main looper, so idling it is what makes and starts the
        // recognizer.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("com.melnevan.niapp.START_NI"));
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());

        // After destroy, the recognizer is destroyed and START_NI no longer reacts. A further
        // broadcast makes no new recognizer, so the latest one is still the same object.
        controller.destroy();
        assertTrue(shadowOf(recognizer).isDestroyed());
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("com.melnevan.niapp.START_NI"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
