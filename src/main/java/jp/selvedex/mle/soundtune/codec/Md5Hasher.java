/*
 * Computes MD5 digests of bytes or UTF-8 text. digest2 does the hashing, and the other two methods
 * wrap it. If the MD5 algorithm is unavailable, the error is logged and callers get null, or an
 * empty string from digestHex.
 */
package jp.selvedex.mle.soundtune.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.selvedex.mle.soundtune.sys.Logger2;

public class Md5Hasher {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private static final String TAG = "SoundTune[" + Md5Hasher.class.getSimpleName() + "]";

    @NonNull
    public static String digestHex(byte[] data) {
        // A null digest is turned into an empty string rather than passed on, so callers must
        // treat an empty string as a failure.
        byte[] bytes = Md5Hasher.digest2(data);
        return bytes != null ? HexDumper.toHexString(bytes) : "";
    }

    @Nullable
    public static byte[] digest2(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            Logger2.error(TAG, e.toString());
            return null;
        }
    }

    @Nullable
    public static byte[] digestString(String data) {
        // Text is encoded with CHARSET (UTF-8), so the same string hashes the same on every
        // platform default.
        return Md5Hasher.digest2(data.getBytes(Md5Hasher.CHARSET));
    }
}
