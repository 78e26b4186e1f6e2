package com.melnevan.niapp.speech;

import android.os.Handler;

/**
 * Sends the audio recorded since the last send, every 100 ms, on the send thread.
 */
class AudioSendTask implements Runnable {
    private final NIVoiceRecognitionService service;

    AudioSendTask(NIVoiceRecognitionService service) {
        this.service = service;
    }

    @Override
    public void run() {
        a.a.a.a.a.c_2 recognizer = service.recognizer;
        Handler handler = service.sendHandler;
        if (recognizer == null || handler == null) {
            return;
        }
        NIVoiceRecognitionService.sendAudioChunk(service, recognizer.c(), false);
        handler.postDelayed(this, 100);
    }
}
