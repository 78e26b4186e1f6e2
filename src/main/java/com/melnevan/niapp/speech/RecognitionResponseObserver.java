/*
 * Receives streamed recognition responses and passes each one's text to the service's callback. A
 * response marked final goes out as final results, any other as partial results. A stream error is
 * reported to the caller as ERROR_NETWORK, and the end of the stream releases the service's
 * resources.
 */
package com.melnevan.niapp.speech;

import android.os.Bundle;
import android.os.RemoteException;
import android.speech.SpeechRecognizer;

import io.grpc.stub.StreamObserver;
import io.speech.recognition.proto.RecognitionResponse;

import java.util.ArrayList;

/**
 * Hands the speech service's answers to the caller.
 */
class RecognitionResponseObserver implements StreamObserver<RecognitionResponse> {
    private final NIVoiceRecognitionService service;

    RecognitionResponseObserver(NIVoiceRecognitionService service) {
        this.service = service;
    }

    @Override
    public void onNext(RecognitionResponse response) {
        // Each response carries one text, so the list always holds exactly one entry, under the
        // RESULTS_RECOGNITION key that SpeechRecognizer clients read.
        ArrayList<String> texts = new ArrayList<>();
        texts.add(response.text);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
        try {
            if (response.isFinal) {
                service.callback.results(results);
            } else {
                service.callback.partialResults(results);
            }
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onError(Throwable t) {
        service.reportError(SpeechRecognizer.ERROR_NETWORK);
    }

    @Override
    public void onCompleted() {
        service.release();
    }
}
