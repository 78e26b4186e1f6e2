/*
 * Android speech recognition service that records audio and streams it to a remote recognizer over
 * a bidirectional gRPC call. onStartListening checks and starts the recorder, schedules a start
 * task after 500 ms and a timeout task after 1 s, opens the channel and stream, and posts a send
 * task to a background handler thread after 100 ms. onStopListening takes the remaining audio,
 * frees the recorder and hands the audio to a separate sender thread. onCancel, onDestroy and
 * errors all go through release.
 */
package com.melnevan.niapp.speech;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.melnevan.niapp.AppState;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.StreamObserver;
import io.speech.recognition.proto.AudioRequest;
import io.speech.recognition.proto.SpeechRecognizerGrpc;

import java.io.IOException;

public class NIVoiceRecognitionService extends RecognitionService {

    a.a.a.a.a.c_2 recognizer;
    Callback callback;

    Handler startHandler = new Handler();
    private Runnable startRecordingRunnable;
    Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable;
    volatile Handler sendHandler;
    private volatile Looper looper;
    private Runnable sendRunnable;
    private Bundle params;

    ManagedChannel channel;
    StreamObserver<AudioRequest> requestObserver = null;
    /**
     * Counts the chunks passed to the stream in the current session; 0 marks the next chunk as the
     * first.
     */
    int sentCount = 0;

    /** Sends one chunk of recorded audio; the first chunk also carries the device id. */
    static void sendAudioChunk(NIVoiceRecognitionService service, byte[] data, boolean isLast) {
        AudioRequest request = new AudioRequest();
        request.audio = a.a.a.a.a.a.c_2.a(data);
        request.isLast = isLast;
        try {
            if (service.sentCount == 0) {
                request.deviceId = AppState.Holder.getInstance().deviceId;
            }
            // Exceptions are swallowed, and sentCount advances only after onNext succeeds, so if
            // the first chunk fails the device id goes on the next one.
            service.requestObserver.onNext(request);
            service.sentCount++;
            if (isLast) {
                // onCompleted ends the request side after the last chunk, and responses can still
                // arrive.
                service.requestObserver.onCompleted();
            }
        } catch (Exception e) {
        }
    }

    private void cancelSendRunnable() {
        // Removes only a pending post; a send already running on the worker thread carries on.
        if (sendHandler != null) {
            sendHandler.removeCallbacks(sendRunnable);
        }
    }
    /** quit worker looper */
    final void quitLooper() {
        cancelSendRunnable();

        // quit drops messages not yet delivered, and nulling the field makes a second call do
        // nothing.
        if (looper != null) {
            looper.quit();
            looper = null;
        }
    }

    /**
     * Built once and kept until releaseRecorder sets it back to null, so each session after a
     * release gets a new one.
     */
    final a.a.a.a.a.c_2 getRecognizer() {
        if (recognizer == null) {
            if ("audio/x-flac".equals("audio/raw") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recognizer = new a.a.a.a.a.d_2((byte) 0);
            } else {
                recognizer = new a.a.a.a.a.f((byte) 0);
            }
        }
        return recognizer;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    protected void onStartListening(final Intent intent, final Callback callback) {
        this.callback = callback;
        params = intent.getExtras();

        // An intent without extras gets an empty Bundle, so params is never null after this.
        if (params == null) {
            params = new Bundle();
        }
        try {
            // 通知开始识别，可以说话了
            Bundle readyForSpeechBundle = new Bundle();
            try {
                callback.readyForSpeech(readyForSpeechBundle);
            } catch (RemoteException e) {
            }


            recognizer = getRecognizer();

            if (recognizer.b() == a.a.a.a.a.c_2.a_2.ERROR$3cb6b3dd) {
                throw new IOException();
            }

            // The recorder must report READY$3cb6b3dd before g() and RECORDING$3cb6b3dd after it.
            // Any other state becomes ERROR_AUDIO through reportError, which releases everything
            // before a stream is opened.
            if (recognizer.b() != a.a.a.a.a.c_2.a_2.READY$3cb6b3dd) {
                throw new IOException();
            }


            recognizer.g();


            if (recognizer.b() != a.a.a.a.a.c_2.a_2.RECORDING$3cb6b3dd) {
                throw new IOException();
            } else {
                startRecordingRunnable = new StartRecordingTask(this);
                startHandler.postDelayed(startRecordingRunnable, 500);

                // 定制一个定时器处理录音超时情况
                final long time = SystemClock.uptimeMillis() + 30000;
                timeoutRunnable = new RecordingTimeoutTask(this, time);
                timeoutHandler.postDelayed(timeoutRunnable, 1000);
            }
        } catch (IOException e) {
            reportError(SpeechRecognizer.ERROR_AUDIO);
            return;
        }

        try {
            callback.beginningOfSpeech();
        } catch (RemoteException e) {
        }

        HandlerThread handlerThread = new HandlerThread("HttpSendHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        looper = handlerThread.getLooper();
        sendHandler = new Handler(looper);
        channel = ManagedChannelBuilder.forAddress("backend.example", 32421).useTransportSecurity().build();
        SpeechRecognizerGrpc.SpeechRecognizerStub stub = SpeechRecognizerGrpc.newStub(channel);
        // Reset before the stream opens, so the first chunk of this session carries the device id
        // again.
        sentCount = 0;
        StreamObserver receiveObserver = new RecognitionResponseObserver(this);
        // The stream is opened before the send task is posted, so requestObserver is already in
        // place for the first chunk.
        requestObserver = ClientCalls.asyncBidiStreamingCall(stub.getChannel().newCall(SpeechRecognizerGrpc.METHOD_RECOGNIZE, stub.getCallOptions()), receiveObserver);
        sendRunnable = new AudioSendTask(this);

        sendHandler.postDelayed(sendRunnable, 100);
    }

    @Override
    protected void onStopListening(final Callback listener) {
        stopAndSend();
    }

    @Override
    protected void onCancel(final Callback listener) {
        release();
    }

    protected final void reportError(final int error) {
        // Resources are released before the client is told, and a failed callback is ignored.
        release();
        try {
            callback.error(error);
        } catch (RemoteException re) {
        }
    }

    /**
     * stopAndSend 停录音、发送数据。释放录音资源，如果有需要的话，开线程继续上传数据。
     */
    protected final void stopAndSend() {

        if (recognizer != null && recognizer.b() == a.a.a.a.a.c_2.a_2.RECORDING$3cb6b3dd) {
            byte[] data;
            // The audio is read before releaseRecorder, which sets recognizer to null.
            if (recognizer instanceof a.a.a.a.a.d_2) {
                data = ((a.a.a.a.a.d_2) recognizer).i();
            } else {
                data = recognizer.c();
            }
            // 释放录音资源
            releaseRecorder();

            try {
                callback.endOfSpeech();
            } catch (RemoteException e) {
            }

            // The pending send is cancelled before the data goes to a separate FinalChunkSender
            // thread. The worker looper stays alive until release.
            cancelSendRunnable();
            new FinalChunkSender(this, data).start();
        }
    }
    /** 释放语音资源 */
    private void releaseRecorder() {

        if (recognizer != null) {
            recognizer.f();
            recognizer = null;
        }

        if (startHandler != null)
            startHandler.removeCallbacks(startRecordingRunnable);

        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Stops the worker first so no queued send runs, then frees the recorder, then closes the
     * request stream. Exceptions at that step, such as when no stream was opened, are swallowed.
     */
    final void release() {
        quitLooper();
        releaseRecorder();
        try{
            requestObserver.onCompleted();
        } catch (Exception e) {
        }
        // The session's call may still finish; the channel then closes its transport and threads.
        if (channel != null) {
            channel.shutdown();
            channel = null;
        }
    }
}
