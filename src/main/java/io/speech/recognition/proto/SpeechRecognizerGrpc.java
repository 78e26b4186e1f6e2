/*
 * Declares the client side of one bidirectional-streaming call, Recognize, on the
 * speech.recognition.SpeechRecognizer service. METHOD_RECOGNIZE ties the call's full name to
 * nano-protobuf marshallers. These marshallers build an empty AudioRequest or RecognitionResponse
 * and then parse each wire message into it. newStub wraps a Channel in a SpeechRecognizerStub,
 * whose build override lets AbstractStub hand back copies that carry changed CallOptions.
 */
package io.speech.recognition.proto;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.nano.MessageNanoFactory;
import io.grpc.protobuf.nano.NanoUtils;
import io.grpc.stub.AbstractStub;

/**
 * service SpeechRecognizer { rpc Recognize(stream AudioRequest) returns (stream RecognitionResponse); }
 */
public final class SpeechRecognizerGrpc {

    /**
     * Private, so the holder class is never instantiated; every member is static.
     */
    private SpeechRecognizerGrpc() {
    }

    public static final String SERVICE_NAME = "speech.recognition.SpeechRecognizer";

    /**
     * Built once when the class loads. The full name is the service name, a slash, then Recognize,
     * and it must match what the server registers, or calls are rejected as unimplemented.
     */
    public static final MethodDescriptor<AudioRequest, RecognitionResponse> METHOD_RECOGNIZE =
            MethodDescriptor.<AudioRequest, RecognitionResponse>newBuilder()
                    .setType(MethodDescriptor.MethodType.BIDI_STREAMING)
                    .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Recognize"))
                    .setRequestMarshaller(NanoUtils.marshaller(new MessageNanoFactory<AudioRequest>() {
                        // Gives the marshaller a new empty message to parse into. A shared
                        // instance would let one parsed message overwrite another.
                        @Override
                        public AudioRequest newInstance() {
                            return new AudioRequest();
                        }
                    }))
                    .setResponseMarshaller(NanoUtils.marshaller(new MessageNanoFactory<RecognitionResponse>() {
                        @Override
                        public RecognitionResponse newInstance() {
                            return new RecognitionResponse();
                        }
                    }))
                    .build();

    public static SpeechRecognizerStub newStub(Channel channel) {
        return new SpeechRecognizerStub(channel);
    }

    public static final class SpeechRecognizerStub extends AbstractStub<SpeechRecognizerStub> {
        private SpeechRecognizerStub(Channel channel) {
            super(channel);
        }

        private SpeechRecognizerStub(Channel channel, CallOptions callOptions) {
            super(channel, callOptions);
        }

        @Override
        protected SpeechRecognizerStub build(Channel channel, CallOptions callOptions) {
            return new SpeechRecognizerStub(channel, callOptions);
        }
    }
}
