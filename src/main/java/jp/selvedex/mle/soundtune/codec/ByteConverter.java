/*
 * Converts between little-endian byte arrays and Java primitives, booleans, two-byte BCD numbers
 * and strings. The read methods for short, int, long and unsigned int copy their input into static
 * buffers. Those buffers are allocated once in the static block and reused on every call, while
 * readFloat and the from methods build a new buffer each time. Strings are stored byte-reversed:
 * encode and encodeFixed reverse the charset bytes, and decodeTrimmed reverses them back before
 * dropping the trailing NUL padding, so the two form a round trip.
 */
package jp.selvedex.mle.soundtune.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.messages.PacketLayout;

/** バイト列とJavaのデータ型を変換するユーティリティ。
 *
 * <p>目次:</p>
 * <ul>
 *   <li>基本 Java 型 ↔ バイト列の変換</li>
 *   <li>文字列 ↔ バイト列（{@code encode}／{@code decode}）</li>
 *   <li>{@link #decodeTrimmed(byte[], java.nio.charset.Charset) decodeTrimmed} —
 *       末尾の NUL パディングを取り除くユーティリティ</li>
 * </ul>
 *
 * <p>リトルエンディアン前提で設計されている。</p>
 */
public final class ByteConverter {

    private static final String TAG = "ASP[" + ByteConverter.class.getSimpleName() + "]";

    public static final ByteOrder NATIVE_ORDER = ByteOrder.nativeOrder();
    public static final ByteOrder LITTLE_ORDER = ByteOrder.LITTLE_ENDIAN;

    /**
     * Four-byte little-endian forms of 1 and 0, handed out by toBytes(boolean).
     */
    private static final byte[] TRUE_BYTES = new byte[]{0x01, 0x00, 0x00, 0x00};
    private static final byte[] FALSE_BYTES = new byte[]{0x00, 0x00, 0x00, 0x00};
    /**
     * Fixed-capacity buffers reused by the read methods; each call clears and overwrites them, so
     * their contents only mean something during that call.
     */
    private static ByteBuffer sbuf;
    private static ByteBuffer ibuf;
    private static ByteBuffer lbuf;
    private static ByteBuffer unsignedIntBuf;
    /**
     * Only indexes 0 to 3 are ever written, by readUnsignedInt; indexes 4 to 7 keep their initial
     * zeros, and those zeros supply the upper half of the long that is read back.
     */
    private static byte[] ubuf;

    private static final byte ZERO = (byte) 0x0;

    static {
        // リトルエンディアン前提
        sbuf = ByteBuffer.allocate(Short.BYTES).order(LITTLE_ORDER);     // 2
        ibuf = ByteBuffer.allocate(Integer.BYTES).order(LITTLE_ORDER);   // 4
        lbuf = ByteBuffer.allocate(Long.BYTES).order(LITTLE_ORDER);      // 8
        // Eight bytes wide so that a four-byte value can be read back as a non-negative long.
        unsignedIntBuf = ByteBuffer.allocate(Long.BYTES).order(LITTLE_ORDER);
        ubuf = new byte[8];
    }

    /** @noinspection PointlessBooleanExpressionCheck*/
    public static byte toByte(boolean param) {
        return param ? (byte) 0x01 : (byte) 0x00;
    }

    /** shared cache */
    public static byte[] toBytes(boolean param) {
        // Returns the same array instance on every call, so a caller that writes into it changes
        // what later calls return.
        return param ? TRUE_BYTES : FALSE_BYTES;
    }

    /** リトルエンディアン前提 */
    public static short readShort(byte[] bytes) {
        ((Buffer) sbuf).clear();    // pos/lim/mark reset
        // Expects exactly two bytes; a longer array throws BufferOverflowException. For example,
        // {0x34, 0x12} reads as 0x1234.
        sbuf.put(bytes);
        ((Buffer) sbuf).rewind();   // pos=0
        return sbuf.getShort();
    }

    /** リトルエンディアン前提 */
    public static int readInt(byte[] bytes) {
        if (bytes.length == 1) {
            // A one-byte input is sign-extended, so {0xFF} gives -1 rather than 255; any other
            // input must be four bytes long to fit ibuf.
            return bytes[0];
        }
        ((Buffer) ibuf).clear();    // pos/lim/mark reset
        ibuf.put(bytes);
        ((Buffer) ibuf).rewind();   // pos=0
        return ibuf.getInt();
    }

    /** リトルエンディアン前提 */
    public static long readLong(byte[] bytes) {
        ((Buffer) lbuf).clear();
        lbuf.put(bytes);
        ((Buffer) lbuf).rewind();
        return lbuf.getLong();
    }

    /** リトルエンディアン前提
     * @noinspection Java9ReducedVisibility*/
    public static long readUnsignedInt(byte[] bytes) {
        // Only the first four bytes are used and any further bytes are ignored. Because ubuf[4..7]
        // stay zero, {0xFF, 0xFF, 0xFF, 0xFF} reads as 4294967295 rather than -1.
        ubuf[0] = bytes[0];
        ubuf[1] = bytes[1];
        ubuf[2] = bytes[2];
        ubuf[3] = bytes[3];

        ((Buffer) unsignedIntBuf).clear();
        unsignedIntBuf.put(ubuf);
        ((Buffer) unsignedIntBuf).rewind();
        return unsignedIntBuf.getLong();
    }

    /**
     * リトルエンディアン前提
     * @noinspection WeakerAccess*/
    public static float readFloat(byte[] bytes) {
        // Wraps the array in a new buffer rather than a shared one and reads its first four bytes
        // as an IEEE 754 float; fewer than four bytes throws BufferUnderflowException.
        return ByteBuffer.wrap(bytes).order(LITTLE_ORDER).getFloat();
    }

    /** @noinspection WeakerAccess*/
    public static byte readByte(byte[] bytes) {
        return bytes[0];
    }

    public static byte[] reverseIfLittleEndian(byte[] aBuffer) {
        // LITTLE_ORDER is always LITTLE_ENDIAN, so this returns a reversed copy made by reverse
        // rather than the input array itself.
        return (LITTLE_ORDER == ByteOrder.LITTLE_ENDIAN) ? reverse(aBuffer) : aBuffer;
    }

    public static byte[] reverseIfLittleEndianCopy(byte[] aBuffer) {
        // Behaves exactly like reverseIfLittleEndian: it returns a reversed copy made by reverse.
        return (LITTLE_ORDER == ByteOrder.LITTLE_ENDIAN) ? reverse(aBuffer) : aBuffer;
    }

    /** 2 バイトの BCD（bytes[1] が整数 2 桁、bytes[0] が小数 2 桁）を float に変換する。 */
    public static float parseBcdFloat(byte[] bytes) {

        // Null, or any length other than two, yields 0 rather than an error.
        if (bytes == null || bytes.length != 2) { return 0f; }

        byte head = bytes[0];
        byte msb = (byte) (((head & 0xf0) >> 4) & 0xf);   // dec1
        byte lsb = (byte) (head & 0xf);                   // dec2
        head = bytes[1];
        byte msb2 = (byte) (((head & 0xf0) >> 4) & 0xf);  // dec3
        byte lsb2 = (byte) (head & 0xf);                  // dec4

        // 9 を超える桁は 0 として扱う
        if (9 < msb) { msb = 0x00; }
        if (9 < msb2) { msb2 = 0x00; }
        if (9 < lsb2) { lsb2 = 0x00; }
        if (9 < lsb) { lsb = 0x00; }

        float result = 0f;
        // From {0x50, 0x12} this builds "12.50", because bytes[1] gives the integer digits and
        // bytes[0] the fraction, and that parses to 12.5. Every nibble has been forced into 0..9,
        // so the text is always a valid number.
        String csv = String.valueOf(msb2) + String.valueOf(lsb2) + "." + msb + lsb;
        try {
            result = Float.parseFloat(csv);
        } catch (NumberFormatException e) {
            // never
            e.printStackTrace();
        }
        return result;
    }

    /**
     * (US)ASCII コードで文字列を取得する。
     *
     * @param bytes 型データ
     * @return {@link String}
     */
    public static String readAscii(byte[] bytes) {
        return decodeTrimmed(bytes, StandardCharsets.US_ASCII);
    }

    public static byte[] toByteArray(byte param) {
        return new byte[]{param};
    }

    public static boolean readBoolean(byte[] aBuffer) {
        // Any non-zero first byte counts as true and the rest of the array is ignored; an empty
        // array throws.
        return (aBuffer[0] != (byte) 0x0);
    }

    /**
     * {@link PacketLayout#DEFAULT_CHARSET} で文字列をエンコードする。
     * @param input 入力
     * @return {@code byte[]}
     */
    public static byte[] encodeDefault(String input) {
        return encode(input, PacketLayout.DEFAULT_CHARSET);
    }

    /**
     * 32 バイト固定の ASCII エンコード。入力が短ければ残りを {@code 0x00} で詰める。
     *
     * @param bytes 文字列
     * @return 取り出されたバイト配列
     */
    public static byte[] toAsciiFixed32(@Nullable String bytes) {
        return encodeFixed(bytes, StandardCharsets.US_ASCII, 32);
    }

    /** 入力を指定された文字コードでエンコードし、目標バイト数に制限する。不足分は {@code 0x00} で充填。
     * @param value 文字列 or 文字
     * @param cs ASCIIなど
     * @param targetBytes バイト数制限
     * @return byte array
     */
    public static byte[] encodeFixed(@Nullable String value, @NonNull Charset cs, int targetBytes) {
        if (targetBytes == -1) {
            // -1 means no fixed size: the reversed bytes come back at their own length, and a null
            // or empty value gives an empty array.
            return encode(value, cs);
        }
        byte[] bytes = new byte[targetBytes];
        if (value == null || value.isEmpty()) {
            // Null or empty input yields targetBytes zero bytes.
            return bytes;
        }
        // ch is already reversed, so when it is longer than targetBytes the bytes kept are the
        // last characters of the string. For example, "ABCDE" into 4 bytes keeps E, D, C, B.
        byte[] ch = encode(value, cs);
        // 不足分ゼロを補う
        int len = Math.min(ch.length, bytes.length);
        if (LITTLE_ORDER == ByteOrder.BIG_ENDIAN) {
            // ビッグエンディアン
            for (int i = 0; 0 < len; i++) {
                bytes[i] = ch[i];
                len--;
            }
        } else {
            // リトルエンディアン
            final int offset = targetBytes-len;
            // Right-aligns the reversed bytes behind the zero padding: "AB" in 4 bytes becomes
            // {0x00, 0x00, 'B', 'A'}, which decodeTrimmed turns back into "AB".
            for (int i = 0; i < len; i++) {
                bytes[offset+i] = ch[i];
            }
        }
        return bytes;
    }

    /**
     * 文字列を指定されたキャラセットとエンディアン設定でエンコードする。
     * <ul>
     * <li><b>BIG_ENDIAN</b> 設定ではそのまま</li>
     * <li><b>LITTLE_ENDIAN</b> 設定では逆転される</li>
     * </ul>
     * @param value     文字データ
     * @param cs 文字コードセット
     * @return byte[] エンコード済みバイト配列
     */
    public static byte[] encode(@Nullable String value, @NonNull Charset cs) {
        if (value != null && !value.isEmpty()) {
            final byte[] ch = value.getBytes(cs);
            // Reverses the charset bytes, so "AB" in US-ASCII becomes {0x42, 0x41}.
            return (LITTLE_ORDER == ByteOrder.LITTLE_ENDIAN) ? reverse(ch) : ch;
        }
        // Null and empty strings both reach this warning and give an empty array.
        Logger2.warn(TAG, "Not a valid ByteOrder sequence");
        return new byte[0];
    }

    public static byte[] reverse(byte[] aBuffer) {
        // Works on a clone, so the caller's array is left unchanged. Swapping from both ends stops
        // when the indexes meet, which leaves the middle byte of an odd-length array in place.
        byte[] reverse = aBuffer.clone();
        int length = reverse.length - 1;
        int start = 0;
        while (length > start) {
            byte temp = reverse[length];
            reverse[length] = reverse[start];
            reverse[start] = temp;
            ++start;
            --length;
        }
        return reverse;
    }

    /** バイト順を反転した後、末尾の `0` バイトを取り除いて文字列にする。
     * 戻り値は null にはなりえない（全て `0` なら空文字列）。
     *
     * @param bytes     (固定長バイナリデータ)
     * @param charset   ASCII/UTF-8/等
     * @return 余白を削られた文字列
     */
    @NonNull
    public static String decodeTrimmed(byte[] bytes, Charset charset) {
        if (LITTLE_ORDER != ByteOrder.BIG_ENDIAN) {
            // Undoes the reversal done by encode, so padding that encodeFixed put in front now
            // sits at the end: {0x00, 0x00, 'B', 'A'} becomes {'A', 'B', 0x00, 0x00}.
            bytes = reverse(bytes);
        }
        int end = bytes.length - 1;
        // Checks down to index 0, so an all-zero array makes end -1 and yields "".
        while (0 <= end) {
            if (bytes[end] != ZERO) {
                break;
            }
            end--;
        }
        // ++end turns the index of the last non-zero byte into a length. Zero bytes inside the
        // text are kept; only the trailing run is dropped.
        return new String(bytes, 0, ++end, charset);
    }

    /** {@link ByteOrder#LITTLE_ENDIAN} であると仮定して構築されるバイトパック化。
     */
    public static byte[] fromShort(short aShort) {
        // Each from method allocates a fresh little-endian array: fromShort((short) 0x1234) gives
        // {0x34, 0x12}, and fromInt(1) gives {1, 0, 0, 0}.
        return ByteBuffer.allocate(Short.BYTES).order(LITTLE_ORDER).putShort(aShort).array();
    }

    /** {@link ByteOrder#LITTLE_ENDIAN} であると仮定して構築されるバイトパック化。
     */
    public static byte[] fromInt(int aInt) {
        return ByteBuffer.allocate(Integer.BYTES).order(LITTLE_ORDER).putInt(aInt).array();
    }

    /** {@link ByteOrder#LITTLE_ENDIAN} であると仮定して構築されるバイトパック化。
     */
    public static byte[] fromLong(long aLong) {
        return ByteBuffer.allocate(Long.BYTES).order(LITTLE_ORDER).putLong(aLong).array();
    }

    /** {@link ByteOrder#LITTLE_ENDIAN} であると仮定して構築されるバイトパック化。
     */
    public static byte[] fromFloat(float aFloat) {
        return ByteBuffer.allocate(Float.BYTES).order(LITTLE_ORDER).putFloat(aFloat).array();
    }

}
