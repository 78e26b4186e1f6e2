/*
 * Nano protobuf message carrying one chunk of audio, a flag for the last chunk, and the device id.
 * writeTo and computeSerializedSize skip exactly the same default-valued fields, so the two must
 * stay in step. mergeFrom reads fields by tag until input ends.
 */
package io.speech.recognition.proto;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;
import java.util.Arrays;

/**
 * message AudioRequest { bytes audio = 1; bool is_last = 2; string device_id = 3; }
 */
public final class AudioRequest extends MessageNano {
    public byte[] audio;
    public boolean isLast;
    public String deviceId;

    public AudioRequest() {
        clear();
    }

    public AudioRequest clear() {
        audio = WireFormatNano.EMPTY_BYTES;
        isLast = false;
        deviceId = "";
        // -1 marks the cached size as unknown, so the next getSerializedSize recomputes it.
        cachedSize = -1;
        return this;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        // Default values produce no bytes: an empty audio array, false and an empty id are all
        // left out. A reader starting from clear() gets those same values back.
        if (!Arrays.equals(this.audio, WireFormatNano.EMPTY_BYTES)) {
            output.writeBytes(1, this.audio);
        }
        if (this.isLast != false) {
            output.writeBool(2, this.isLast);
        }
        if (!this.deviceId.equals("")) {
            output.writeString(3, this.deviceId);
        }
        super.writeTo(output);
    }

    @Override
    protected int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (!Arrays.equals(this.audio, WireFormatNano.EMPTY_BYTES)) {
            size += CodedOutputByteBufferNano.computeBytesSize(1, this.audio);
        }
        if (this.isLast != false) {
            size += CodedOutputByteBufferNano.computeBoolSize(2, this.isLast);
        }
        if (!this.deviceId.equals("")) {
            size += CodedOutputByteBufferNano.computeStringSize(3, this.deviceId);
        }
        return size;
    }

    @Override
    public AudioRequest mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            // A tag is the field number shifted left by 3, OR the wire type. 10 is field 1
            // length-delimited (1<<3|2), 16 is field 2 varint (2<<3|0), and 26 is field 3
            // length-delimited (3<<3|2). Tag 0 means the input has ended.
            switch (tag) {
                case 0:
                    return this;
                default:
                    // Unknown fields are skipped; parseUnknownField returns false for an end-group
                    // tag, which also ends this message.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                case 10:
                    // If field 1 appears more than once, each occurrence replaces the previous
                    // audio, so the last one wins.
                    this.audio = input.readBytes();
                    break;
                case 16:
                    this.isLast = input.readBool();
                    break;
                case 26:
                    this.deviceId = input.readString();
                    break;
            }
        }
    }
}
