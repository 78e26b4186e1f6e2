package com.melnevan.niapp.speech;

/**
 * Sends the rest of the audio as the last chunk.
 */
class FinalChunkSender extends Thread {
    private final NIVoiceRecognitionService service;
    private final byte[] data;

    FinalChunkSender(NIVoiceRecognitionService service, byte[] data) {
        this.service = service;
        this.data = data;
    }

    @Override
    public void run() {
        NIVoiceRecognitionService.sendAudioChunk(service, data, true);
    }
}
