/*
 * Stand-in: the outside helper that turns recorded bytes into AudioRequest's audio field.
 */
package a.a.a.a.a.a;

import com.google.protobuf.nano.WireFormatNano;

public final class c_2 {
    public static byte[] a(byte[] data) {
        return data != null ? data : WireFormatNano.EMPTY_BYTES;
    }
}
