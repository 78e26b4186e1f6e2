/*
 * Drives one speech recognition session on Android. The constructor stores credentials, audio
 * settings and listeners, fetches the telephony and connectivity services and sets up the shared
 * error-log directory; startListening checks the network and runs a new RecognitionTask on its own
 * thread. With external audio enabled, callers push samples through feedAudioData, which forwards
 * them to the task's handler with a running sequence number, and stopListening marks the end with
 * a final chunk numbered negatively. setRecognizingListener must be called before startListening,
 * because the network check reports failure through that listener.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evrovan.speech.net.NetworkChecker;
import com.evrovan.speech.listener.AudioStateListener;
import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.utils.ErrorLogConfig;
import com.evrovan.speech.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class CoreControl
{
    /**
     * Error codes delivered through OutsideCallListener.onError; of these, this class itself sends
     * only ERROR_NETWORK_UNAVAILABLE.
     */
    public final static int ERROR_NETWORK_TIMEOUT = 1;
    public final static int ERROR_NETWORK_STATUS_CODE = 2;
    public final static int ERROR_AUDIO = 3;
    public final static int ERROR_SERVER = 4;
    public final static int ERROR_CLIENT = 5;
    public final static int ERROR_SPEECH_TIMEOUT = 6;
    public final static int ERROR_NO_MATCH = 7;
    public final static int ERROR_RECOGNIZER_BUSY = 8;
    public final static int ERROR_INSUFFICIENT_PERMISSIONS = 9;
    public final static int ERROR_PREPROCESS = 10;
    public final static int ERROR_NETWORK_UNAVAILABLE = 11;
    public final static int ERROR_NETWORK_PROTOCOL = 12;
    public final static int ERROR_NETWORK_IO = 13;

    private Context context;
    private int audioSource;
    private int audioFormat;
    private String appId;
    private String appKey;
    private String city = "北京市";
    private String location = "北京市";
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	private boolean saveAudio;
	private boolean enableVad;
	
	private RecognitionTask recognitionTask;
    private OutsideCallListener recognizingListener;
    private boolean useExternalAudio;
    /**
     * Counter of external audio chunks, reset to 0 for each session and incremented before each
     * send, so the first chunk goes out as 1.
     */
    private int audioSequenceNo;
    private Handler mainProcessHandler;
    private double beginSpeechDelayDuration;
    private AudioStateListener audioStateListener;

    public CoreControl(String appId, String appKey, Context context, boolean saveAudio, boolean enableVad, String city, String location, AudioStateListener audioStateListener) {
        // With a missing or empty id or key, or no context, construction returns early and every
        // field keeps its default, so context and services stay null.
        if (appId == null || appId.equals("") || appKey == null || appKey.equals("") || context == null) {
            return;
        }
        this.audioSource = MediaRecorder.AudioSource.DEFAULT;
        this.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        this.saveAudio = saveAudio;
        this.enableVad = enableVad;
        this.city = city;
        this.location = location;
        this.audioStateListener = audioStateListener;

        String errorFileDir = Environment.getExternalStorageDirectory().getPath();

        //获取手机信息
        telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // ErrorLogConfig is static and shared, so only the first instance initializes it; the
        // toast appears if initialization still left no directory.
        if (ErrorLogConfig.errorFileDir == null) {
            ErrorLogConfig.init(errorFileDir, this.context.getPackageName());
        }
        if (ErrorLogConfig.errorFileDir == null) {
            Toast.makeText(this.context, "Please set network_audio_err_file_dir", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 开始录音
     */
    public void startListening() {

		// Fails fast with ERROR_NETWORK_UNAVAILABLE through the recognizing listener, before any
		// task is created.
		if(!NetworkChecker.isNetworkAvailable(connectivityManager)){
            recognizingListener.onError(ERROR_NETWORK_UNAVAILABLE);
            return;
        }

        // Each call builds a fresh task from the current settings, including the delay given to
        // setBeginSpeechDelayDuration, so changes take effect from the next session.
        recognitionTask = new RecognitionTask(appId, appKey, this, audioSource, audioFormat, context, telephonyManager, connectivityManager, saveAudio, enableVad, city, location, audioStateListener, beginSpeechDelayDuration);
        audioSequenceNo = 0;
        try
        {
            new Thread(recognitionTask).start();
        }
        catch (IllegalThreadStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A chunk is posted only when the task exists, has a handler and reports ready; earlier chunks
     * are dropped, not queued, and are not counted. Message 4 carries the sequence number as arg1
     * and the samples as obj.
     */
    public synchronized void feedAudioData(short[] data) {
        if (!useExternalAudio || data == null || data.length == 0) {
            return;
        }
        LogUtil.log("feedAudioData(short[]:" + data.length);
        if (recognitionTask != null && recognitionTask.getHandler() != null && recognitionTask.isReady()) {
            ++audioSequenceNo;
            recognitionTask.getHandler().obtainMessage(4, audioSequenceNo, 1, data).sendToTarget();
        }
    }

    /**
     * Same gating as the one-argument form; a last chip is sent with its sequence number negated,
     * so the fifth chunk goes out as -5, which marks the end of the stream.
     */
    public synchronized void feedAudioData(short[] data, boolean lastChip) {
        if (!useExternalAudio || data == null || data.length == 0) {
            return;
        }
        if (recognitionTask != null && recognitionTask.getHandler() != null && recognitionTask.isReady()) {
            ++audioSequenceNo;
            if (lastChip) {
                LogUtil.log("feed last audio chip, sequence no:" + (-audioSequenceNo));
                recognitionTask.getHandler().obtainMessage(4, -audioSequenceNo, 1, data).sendToTarget();
            } else {
                recognitionTask.getHandler().obtainMessage(4, audioSequenceNo, 1, data).sendToTarget();
            }
        }
    }

    public synchronized void feedAudioData(byte[] data) {
        // Bytes are read two per sample in the device's native order; an odd trailing byte is
        // dropped, so 5 bytes give 2 samples and a single byte gives nothing.
        if (!useExternalAudio || data == null || data.length <= 1) {
            return;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
        short[] shorts = new short[data.length / 2];
        shortBuffer.get(shorts);
        feedAudioData(shorts);
    }

    public void cancelListening() {
        if (recognitionTask != null && recognitionTask.getHandler() != null && recognitionTask.isReady()) {
            recognitionTask.getHandler().obtainMessage(3).sendToTarget();
        }
    }

    public void stopListening() {
        // In external mode, stopping means sending 50 zero samples flagged as the last chip, so
        // the end marker reaches the handler after the chunks already queued; otherwise the task
        // stops its own recording.
        if (useExternalAudio) {
            feedAudioData(new short[50], true);
            return;
        }
        if (recognitionTask != null) {
            recognitionTask.stopListening();
        }
    }

    public double getBeginSpeechDelayDuration() {
        return beginSpeechDelayDuration;
    }
    public boolean isUseExternalAudio() {
        return useExternalAudio;
    }
    public void setUseExternalAudio(boolean useExternalAudio) {
        this.useExternalAudio = useExternalAudio;
    }
    public void setRecognizingListener(OutsideCallListener listener) {
        this.recognizingListener = listener;
    }
    public OutsideCallListener getRecognizingListener() {
        return recognizingListener;
    }

	/**
	 * Pending messages are removed before message 8 is posted so it does not wait behind queued
	 * audio; clearing the references afterwards turns later feed, cancel and stop calls into
	 * no-ops until startListening runs again.
	 */
	public synchronized void destroy() {
		if (recognitionTask != null && recognitionTask.getHandler() != null && recognitionTask.isReady()) {
			recognitionTask.getHandler().removeCallbacksAndMessages(null);
			recognitionTask.getHandler().obtainMessage(8).sendToTarget();
		}
		recognitionTask = null;
		mainProcessHandler = null;
        telephonyManager = null;
	}

	public void stopRecordTask() {
		if (recognitionTask != null)
			recognitionTask.stopRecord();
	}

    public void setBeginSpeechDelayDuration(double beginSpeechDelayDuration)
    {
        this.beginSpeechDelayDuration = beginSpeechDelayDuration;
    }

    public void setMainProcessHandler(Handler handler)
    {
        mainProcessHandler = handler;
    }
}
