/*
 * XOR-scrambles a byte array with a key stream drawn from the 32-bit seed, one big-endian seed
 * byte per input byte. Encode and decode share one loop and feed the same scrambled byte back into
 * the state, so decode(encode(b, s), s) gives b back.
 */
package jp.selvedex.mle.soundtune.crypto;

import jp.selvedex.mle.soundtune.sys.Logger2;

public class ByteScrambler {
    private static final String TAG = "SoundTune[" + ByteScrambler.class.getSimpleName() + "]";

    private static byte[] transform(boolean decrypt, byte[] input, int seed) {
        Logger2.log(TAG, "_scramble()");

        final int len = input.length;
        final byte[] result = new byte[len];

        int x = len;
        for (int i = 0; i < len; ++i) {
            final int pos = i & 0x03;
            if (pos == 0) {
                // Every fourth byte the seed is rotated by x, read as unsigned, mod 31, so by 0 to
                // 30 bits; for the first group x is still the length, e.g. 5 bytes rotate by 5.
                seed = Integer.rotateLeft(seed, (byte)((x & 0x00000000FFFFFFFFL) % 31L));
            }
            final byte y = (byte)(input[i] ^ (byte)(seed >> (3 - pos) * Byte.SIZE));
            result[i] = y;
            // the scrambled byte is fed back into the state
            x <<= Byte.SIZE;
            x |= (0x00FF & (byte)(decrypt ? input[i] : y));
        }
        return result;
    }

    public static byte[] encode(byte[] input, int seed) {
        return transform(false, input, seed);
    }

    public static byte[] decode(byte[] input, int seed) {
        return transform(true, input, seed);
    }
}
