/*
 * Stand-in: the outside speech recorder that NIVoiceRecognitionService names under short names
 * that no registry serves. It records 16 kHz mono 16-bit PCM through android.media.AudioRecord.
 */
package a.a.a.a.a;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;

public abstract class c_2 {

    /** The recorder's states. */
    public static final class a_2 {
        public static final int ERROR$3cb6b3dd = 1;
        public static final int READY$3cb6b3dd = 2;
        public static final int RECORDING$3cb6b3dd = 3;
    }

    private static final int SAMPLE_RATE = 16000;
    /** 100 ms of audio. */
    private static final int CHUNK_BYTES = SAMPLE_RATE * 2 / 10;

    private final AudioRecord audioRecord;
    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private volatile boolean recording;
    private volatile float level;
    private Thread thread;

    protected c_2() {
        AudioRecord record = null;
        try {
            int size = Math.max(CHUNK_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        } catch (RuntimeException e) {
            // A recorder that could not be made stays in ERROR.
        }
        audioRecord = record;
    }

    /** The state, one of a_2's. */
    public final int b() {
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return a_2.ERROR$3cb6b3dd;
        }
        return recording ? a_2.RECORDING$3cb6b3dd : a_2.READY$3cb6b3dd;
    }

    /** Starts recording on a thread of its own. */
    public final void g() {
        if (b() != a_2.READY$3cb6b3dd) {
            return;
        }
        audioRecord.startRecording();
        recording = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
        if (recording) {
            thread = new Thread(this::readLoop, "recorder");
            thread.start();
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[CHUNK_BYTES];
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read < 0) {
                break;
            }
            synchronized (recorded) {
                recorded.write(buffer, 0, read);
            }
            level = rmsDb(buffer, read);
        }
    }

    /** The level of the last chunk read, in dB of its root mean square. */
    private static float rmsDb(byte[] pcm, int length) {
        double sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        return samples == 0 ? 0 : (float) (10 * Math.log10(1 + sum / samples));
    }

    /** The level for the volume callback. */
    public final float d() {
        return level;
    }

    /** The bytes recorded since the last call. */
    public final byte[] c() {
        synchronized (recorded) {
            byte[] data = recorded.toByteArray();
            recorded.reset();
            return data;
        }
    }

    /** Stops recording and releases the AudioRecord. */
    public final void f() {
        recording = false;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
    }
}
