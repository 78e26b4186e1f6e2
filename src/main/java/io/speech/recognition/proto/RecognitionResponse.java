/*
 * Nano protobuf message for one speech-recognition answer: the recognized text and whether it is
 * final. RecognitionResponseObserver reads both fields to choose between final and partial
 * results. Serialization leaves out default values, and parsing reads by tag until the input ends.
 */
package io.speech.recognition.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * message RecognitionResponse { string text = 1; bool is_final = 2; }
 */
public final class RecognitionResponse extends MessageNano {
    public String text;
    public boolean isFinal;

    public RecognitionResponse() {
        clear();
    }

    public RecognitionResponse clear() {
        text = "";
        isFinal = false;
        // -1 marks the cached size as unknown, so the next getSerializedSize recomputes it.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // An empty text and a false flag produce no bytes, so a message holding only defaults
        // serializes to zero bytes and parses back through clear()'s values.
        if (!this.text.equals("")) {
            output.writeString(1, this.text);
        }
        if (this.isFinal != false) {
            output.writeBool(2, this.isFinal);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!this.text.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(1, this.text);
        }
        if (this.isFinal != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, this.isFinal);
        }
        return size;
    }

    @Override
    public RecognitionResponse mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // Tag 10 is field 1 length-delimited (1<<3|2) and tag 16 is field 2 varint (2<<3|0);
            // tag 0 means the input has ended.
            switch (tag) {
                case 0:
                    return this;
                default:
                    // Unknown fields are skipped so newer senders can add fields; an end-group tag
                    // makes parseUnknownField return false and ends the message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                case 10:
                    this.text = input.readString();
                    break;
                case 16:
                    this.isFinal = input.readBool();
                    break;
            }
        }
    }
}
