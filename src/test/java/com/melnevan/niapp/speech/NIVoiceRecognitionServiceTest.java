/*
 * Drives NIVoiceRecognitionService as the system would, calling onStartListening, onStopListening
 * and onCancel with a RecognitionService.Callback. That callback's Listener turns every callback
 * into a string in the events queue. ShadowAudioRecord supplies generated audio at a real-time
 * pace, and the BackendStandIn, where a test starts one, receives the speech stream and answers.
 * Tests read events in order with poll, or skip ahead with await, which also moves the main
 * looper's clock. Each test ends by destroying the service, clearing the audio source and stopping
 * any backend.
 */
package com.melnevan.niapp.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import backend.BackendStandIn;

import io.grpc.ManagedChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NIVoiceRecognitionServiceTest {
    /**
     * Filled by the Listener, which may be called off the test thread, so a thread-safe queue is
     * used. A poll without timeout takes only what has already arrived.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private NIVoiceRecognitionService service;
    private RecognitionService.Callback callback;
    private BackendStandIn backend;

    /** Audio as the microphone gives it: a loud square wave, in real time. */
    @Before
    public void setUp() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Writes only the second byte of each two-byte sample, alternating between 0x10
                // and 0xf0 every 40 bytes, that is every 20 samples. The other bytes of the buffer
                // are left as passed in.
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    audioData[offsetInBytes + i + 1] = (byte) ((i / 40) % 2 == 0 ? 0x10 : 0xf0);
                }
                try {
                    // One millisecond per 32 bytes, so a 3200-byte read takes 100 ms. The recorder
                    // gets no more than 32000 bytes a second, like a live microphone.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again, so a reading thread that is being stopped
                    // still sees it.
                    Thread.currentThread().interrupt();
                }
                // Every read reports the full size asked for, so the recorder never sees a short
                // or failed read.
                return sizeInBytes;
            }
        });
        // As on a device, the app starts with an ANDROID_ID; Robolectric gives none of its own.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9e0d41b7c6");
        // Run again after the ID is written, so the application picks up this value.
        RuntimeEnvironment.getApplication().onCreate();
        service = Robolectric.setupService(NIVoiceRecognitionService.class);
        // RecognitionService.Callback's constructor is not public, so the callback is built
        // reflectively from the service, the test Listener and a null AttributionSource.
        Constructor<RecognitionService.Callback> constructor = RecognitionService.Callback.class.getDeclaredConstructor(
                RecognitionService.class, IRecognitionListener.class, android.content.AttributionSource.class);
        constructor.setAccessible(true);
        callback = constructor.newInstance(service, new Listener(), null);
    }

    @After
    public void tearDown() {
        // Called directly, because the setupService controller is not kept, so nothing else would
        // destroy the service.
        service.onDestroy();
        ShadowAudioRecord.clearSource();
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Waits for the next callback that starts with prefix, passing over others. The main looper's
     * clock moves on while waiting, as time would on a device.
     */
    private String await(String prefix) throws InterruptedException {
        // Gives up after ten seconds of wall time. Each empty 50 ms poll also advances the main
        // looper by 100 ms, so delayed main-thread work, such as the recording time limit, can run
        // while the test waits.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            String event = events.poll(50, TimeUnit.MILLISECONDS);
            if (event == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            } else if (event.startsWith(prefix)) {
                return event;
            }
        }
        throw new AssertionError("no " + prefix + " in time");
    }

    @Test
    public void streamsTheSpeechAndGivesTheFinalResult() throws Exception {
        backend = BackendStandIn.start();
        service.onStartListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), callback);
        // Taken while the session is open, so the test can check afterwards that the channel was
        // shut down.
        ManagedChannel channel = service.channel;
        // Plain polls with no wait: ready and begin must already be queued when onStartListening
        // returns, in this order.
        assertEquals("ready", events.poll());
        assertEquals("begin", events.poll());
        await("rms ");
        await("partial ");

        // Stopping ends the speech: end comes first, and then the final result from the backend.
        service.onStopListening(callback);
        await("end");
        String result = await("results ");
        BackendStandIn.SpeechStream stream = backend.speechStreams.get(0);
        // The final text must equal the backend's description of exactly the audio it received.
        // The pattern requires one decimal in the seconds and a level of at least 10, since it
        // needs two or more digits starting with a nonzero one.
        assertEquals("results " + BackendStandIn.SpeechStream.describe(stream.audio()), result);
        assertTrue(result, result.matches("results \\d+\\.\\d seconds of speech at level [1-9]\\d+"));
        // The stream's firstDeviceId is the ANDROID_ID written in setUp, and once the results are
        // in, the service has dropped its recognizer.
        assertEquals("5f3c2a9e0d41b7c6", stream.firstDeviceId);
        assertNull(service.recognizer);
        // The session's end closes its channel.
        assertTrue(channel.awaitTermination(5, TimeUnit.SECONDS));
    }

    @Test
    public void recordingStopsAfterThirtySeconds() throws Exception {
        backend = BackendStandIn.start();
        service.onStartListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), callback);
        // 29 seconds of looper time bring no end. Two more pass the 30-second limit, and then end
        // and results both follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(events.stream().noneMatch(event -> event.equals("end")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await("end");
        await("results ");
    }

    @Test
    public void recorderInErrorGivesAudioError() throws Exception {
        // A recorder is placed on the service before listening. The expected outcome is ready
        // followed by ERROR_AUDIO, with no begin, and the recognizer cleared.
        service.recognizer = new a.a.a.a.a.f((byte) 0);
        service.recognizer.f();
        service.onStartListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), callback);
        assertEquals("ready", events.poll());
        assertEquals("error " + SpeechRecognizer.ERROR_AUDIO, events.poll());
        assertNull(service.recognizer);
    }

    @Test
    public void noBackendGivesNetworkError() throws Exception {
        // No backend is started, so the stream cannot connect. ready and begin still come first,
        // then ERROR_NETWORK arrives later and the recognizer is cleared.
        service.onStartListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), callback);
        assertEquals("ready", events.poll());
        assertEquals("begin", events.poll());
        await("error " + SpeechRecognizer.ERROR_NETWORK);
        assertNull(service.recognizer);
    }

    @Test
    public void cancelReleasesTheRecorder() throws Exception {
        backend = BackendStandIn.start();
        service.onStartListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), callback);
        // Kept before cancelling because onCancel sets service.recognizer to null; its state is
        // read from this reference afterwards.
        a.a.a.a.a.c_2 recorder = service.recognizer;
        assertEquals(a.a.a.a.a.c_2.a_2.RECORDING$3cb6b3dd, recorder.b());
        service.onCancel(callback);
        assertNull(service.recognizer);
        assertEquals(a.a.a.a.a.c_2.a_2.ERROR$3cb6b3dd, recorder.b());
    }

    /**
     * Turns each IRecognitionListener callback into one string. results and partial carry the
     * first recognized text, and callbacks the tests do not check are left empty.
     */
    private final class Listener extends IRecognitionListener.Stub {
        @Override
        public void onReadyForSpeech(Bundle params) {
            events.add("ready");
        }

        @Override
        public void onBeginningOfSpeech() {
            events.add("begin");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            events.add("rms " + rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            events.add("end");
        }

        @Override
        public void onError(int error) {
            events.add("error " + error);
        }

        @Override
        public void onResults(Bundle results) {
            events.add("results " + results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0));
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            events.add("partial " + partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0));
        }

        @Override
        public void onSegmentResults(Bundle segmentResults) {
        }

        @Override
        public void onEndOfSegmentedSession() {
        }

        @Override
        public void onLanguageDetection(Bundle results) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
