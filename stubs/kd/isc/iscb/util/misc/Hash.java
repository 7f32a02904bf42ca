// Stand-in for the integration platform: MurmurHash-style (64A) hashes.
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

public class Hash {
    public static long mur64(byte[] data) {
        final long m = 0xc6a4a7935bd1e995L;
        final int r = 47;
        int len = data.length;
        long h = 0xe17a1465L ^ (len * m);
        int n = len / 8;
        for (int i = 0; i < n; i++) {
            long k = 0;
            for (int j = 7; j >= 0; j--) {
                k = (k << 8) | (data[i * 8 + j] & 0xffL);
            }
            k *= m;
            k ^= k >>> r;
            k *= m;
            h ^= k;
            h *= m;
        }
        int rest = len & 7;
        if (rest > 0) {
            for (int j = rest - 1; j >= 0; j--) {
                h ^= (data[n * 8 + j] & 0xffL) << (8 * j);
            }
            h *= m;
        }
        h ^= h >>> r;
        h *= m;
        h ^= h >>> r;
        return h;
    }

    /** The 64-bit hash of the value's text as 16 hex digits. */
    public static String mur16(Object value) {
        return String.format("%016x", mur64(String.valueOf(value).getBytes(StandardCharsets.UTF_8)));
    }
}
