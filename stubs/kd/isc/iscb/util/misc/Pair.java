// Stand-in for the integration platform: a key and a value, as the host's pair.
package kd.isc.iscb.util.misc;

public class Pair<A, B> extends kd.bos.util.Pair<A, B> {
    public Pair(A key, B value) {
        super(key, value);
    }
}
