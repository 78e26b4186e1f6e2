/*
 * Stand-in: the outside encoding recorder (see c_2). NIVoiceRecognitionService never picks it;
 * i() gives the recorded bytes as they are.
 */
package a.a.a.a.a;

public class d_2 extends c_2 {
    public d_2(byte unused) {
        super();
    }

    public byte[] i() {
        return c();
    }
}
