package jp.selvedex.mle.soundtune.codec;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.b.config.SysExHeader;
import jp.selvedex.mle.soundtune.transaction.Packet;

/**
 * {@link Packet} を sysex に pack する。
 *
 */
public final class PacketPacker {

    private static final String TAG = "SoundTune[" + PacketPacker.class.getSimpleName() + "]";

    private static SysExHeader sysExHeader = new SysExHeader();

    /**
     * ヘッダ設定を差し替える。
     * @param override ヘッダ設定
     */
    public static void setSysExHeader(SysExHeader override) {
        sysExHeader = override;
    }

    /**
     * <p>sysex パッキング</p>
     *
     * <ul>
     *   <li>{@code 0xF0} とヘッダ・ID の後に、各バイトを上位・下位 4bit に分けて 1 バイトずつ書き込む</li>
     *   <li>バイト配列データの末尾に{@code 0xF7 endOfPoint}を付加したものを出力する</li>
     * </ul>
     *
     * @param packet 送信する {@link Packet}
     * @return sysex packed bytes
     * @throws IOException ストリームのクローズに失敗した場合
     */
    public static byte[] pack2(@NonNull Packet packet) throws IOException {
        final ByteArrayOutputStream aBuffer = new ByteArrayOutputStream();
        try {
            final byte[] values = packet.toBytes();
            if (values.length > 0) {
                aBuffer.write(0xF0);                        // sysex:0xF0 start of point
                // The header and ID bytes are written unsplit; only the payload is split into
                // nibbles.
                aBuffer.write(sysExHeader.getHeaderBytes());
                aBuffer.write(sysExHeader.getIdBytes());
                for (final byte valueByte : values) {
                    // 上位 4bit
                    aBuffer.write((byte) ((valueByte >> 4) & 0xF));
                    // 下位 4bit
                    aBuffer.write((byte) (valueByte & 0xF));
                }
                aBuffer.write(0xF7);  // sysex:0xF7 end of point
                // サイズが 512 の倍数になる場合は 0x00 を 1 バイト追加する
                if (aBuffer.size() % 512 == 0) {
                    aBuffer.write((byte) 0x0);
                }
            } else {
                // An empty packet yields an empty array, not a bare sysex frame.
                Logger2.error(TAG, "pack() Invalid Data Size: Size = 0");
            }
        } catch (IOException e) {
            // A write failure is only printed; the partial buffer is still returned.
            e.printStackTrace();
        }
        byte[] result = aBuffer.toByteArray();
        aBuffer.close();
        return result;
    }

}
