/*
 * Stand-in: the outside raw PCM recorder (see c_2).
 */
package a.a.a.a.a;

public class f extends c_2 {
    public f(byte unused) {
        super();
    }
}
