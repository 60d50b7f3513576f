/*
 * Formats byte arrays as hexadecimal text, either writing it to the log through Logger2 or
 * returning it as a string, and also tests for all-zero arrays and renders arrays as ASCII.
 * dumpBytes and dumpMidi both pull bytes from a ByteArrayInputStream and gather lines in a
 * StringBuilder. For long input they log that builder in pieces, so each log call carries a
 * bounded chunk. dumpMidiSend and dumpMidiReceive differ only in the header name they pass to
 * dumpMidi.
 */
package jp.selvedex.mle.soundtune.codec;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import jp.selvedex.mle.soundtune.sys.Logger2;

/** 16 進ダンプユーティリティ。
 */
@SuppressLint("DefaultLocale")
public final class HexDumper {

    /**
     * Every separator is a space followed by the platform line separator.
     */
    private static final String LINE_SEPARATOR = " " + System.getProperty("line.separator");

    /**
     * 任意のバイナリ内容を 1 行 8 バイトずつダンプする。
     *
     * @param tag    ロガー用のタグ
     * @param bytes  ダンプ対象のバイト配列
     */
    public static void dumpBytes(final String tag, final byte[] bytes) {
        if (bytes != null) {
            final int length = bytes.length;
            StringBuilder insert = new StringBuilder();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            insert.append(LINE_SEPARATOR);
            insert.append("======== dump begin ========");
            insert.append(LINE_SEPARATOR);
            insert.append("length = ").append(length);
            insert.append(LINE_SEPARATOR);

            int available = byteArrayInputStream.available();
            StringBuilder hexLine = new StringBuilder();
            int count = 0;
            // Each pass of the outer loop emits one line; an empty array logs only the begin
            // marker, "length = 0" and the end marker.
            while (0 < available) {
                int localPos = 8;
                // The inner loop reads min(8, remaining) bytes. When more than 8 remain, available
                // is first capped at 8; after that, each pass reads one byte and the next pass
                // lowers available to localPos, which is one less. With 20 bytes left it reads 8,
                // and with 3 left it reads 3.
                boolean isMax = (localPos < available) ? true : false;
                // 1 行につき最大 8 バイトを読む
                while (true) {
                    if (isMax) {
                        isMax = false;
                        available = localPos;
                        continue;
                    }
                    localPos = available - 1;
                    if (available <= 0) {
                        break;
                    }
                    hexLine.append(
                            String.format(Locale.ENGLISH, "0x%02X ", (byte) byteArrayInputStream.read())
                    );
                    isMax = true;
                }

                // Every 64 lines, or 512 bytes, the text gathered so far is logged and the builder
                // restarts, so a single log call holds at most 64 hex lines.
                if(count != 0 && count % 64 == 0){
                    insert.append(LINE_SEPARATOR);

                    Logger2.debug(tag, insert.toString());
                    insert.setLength(0);
                    insert.append(LINE_SEPARATOR);
                }
                // The label is the byte offset of the line's first byte, so the third line starts
                // with [0016~].
                insert.append(String.format(Locale.ENGLISH, "[%04d~]:%s\n",  8*count, hexLine.toString()));
                hexLine.setLength(0);
                available = byteArrayInputStream.available();
                count++;
            }
            insert.append("======== dump end ==========").append(LINE_SEPARATOR);
            Logger2.debug(tag, insert.toString());
        } else {
            Logger2.error(tag, "Data is NULL");
        }
    }


    /**
     * MIDI 送信ペイロードを読解しやすい形式でダンプする。
     * ヘッダは「送信」方向を示す {@code dumpMIDISendData}。
     * @param tag ダンプを出力するロガーのタグ
     * @param msgbytes 送信ペイロード
     */
    public static void dumpMidiSend(final String tag, final byte[] msgbytes) {
        dumpMidi(tag, msgbytes, true);
    }

    /**
     * MIDI 受信ペイロードを読解しやすい形式でダンプする。
     * ヘッダは「受信」方向を示す {@code dumpMIDIReceiveData}。
     * @param tag ダンプを出力するロガーのタグ
     * @param msgbytes 受信ペイロード
     */
    public static void dumpMidiReceive(final String tag, final byte[] msgbytes) {
        dumpMidi(tag, msgbytes, false);
    }

    public static boolean isAllZero(byte[] bytes) {
        int zeroCount = 0;
        for (byte b : bytes) {
            if (b == (byte)0x0) {
                zeroCount++;
            }
        }
        // An empty array counts as all zero, since both counts are 0.
        return zeroCount == bytes.length;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // %02x applied to a Byte prints negative values as unsigned, so {0x0A, (byte) 0xFF}
            // gives "0aff".
            builder.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return builder.toString();
    }

    /**
     * 配列の全ビットが(0x0)の場合、同じバイト数の "0" のみを並べた文字列に置換して戻す。
     * @param bytes  配列
     * @return bytes配列の全ビットが(0x0)の場合に Stringの "0" を配列サイズと同じ数だけ
     * 連ねた文字列それ以外はASCIIエンコードした文字列が返る。
     * @noinspection CharsetObjectCanBeUsed
     */
    public static String toAsciiOrZeros(byte[] bytes) {
        boolean isZeros = isAllZero(bytes);
        String asciiText = "";
        if (!isZeros) {
            try {
                // Reached only when at least one byte is non-zero; if decoding throws, the string
                // of zeros is used instead.
                asciiText = new String(bytes, "US-ASCII");
            } catch (Exception e) {
                isZeros = true;
            }
        }
        if (isZeros) {
            final StringBuilder builder = new StringBuilder();
            for (byte ignored : bytes) {
                // One "0" per byte, so three zero bytes give "000" and an empty array gives "".
                builder.append("0");
            }
            asciiText = builder.toString();
        }
        return asciiText;
    }

    /**
     * 任意のバイナリ内容を16進数的に可読化する文字列を返す。
     * @param data  ダンプ対象のバイト配列
     * @return 可読化されたデータ
     */
    public static String toHexDump(byte[] data) {
        if (data != null) {
            final StringBuilder insert = new StringBuilder();
            insert.append(LINE_SEPARATOR);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            int available = byteArrayInputStream.available();
            // All bytes go on one line after the leading separator: {0x01, (byte) 0xAB} gives
            // "0x01 0xAB ".
            while (0 < available) {
                insert.append(String.format(Locale.ENGLISH, "0x%02X ", (byte) byteArrayInputStream.read()));
                available = byteArrayInputStream.available();
            }
            return insert.toString();
        }
        return "";
    }


    private static void dumpMidi(final String tag, final byte[] msgbytes, boolean sending) {
        final String filterName;
        if (sending) {
            filterName = "dumpMIDISendData";
        } else {
            filterName = "dumpMIDIReceiveData";
        }

        final long length = msgbytes.length;
        StringBuilder insert = new StringBuilder();

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(msgbytes);
        insert.append(LINE_SEPARATOR);
        insert.append(String.format(Locale.ENGLISH, "======== %s begin ========", filterName));
        insert.append(LINE_SEPARATOR);
        insert.append("length = ").append(length);
        insert.append(LINE_SEPARATOR);

        // The first 8 bytes are always printed on one line; when the input is shorter, read()
        // returns -1, which prints as 0xFF.
        for (int i = 0; i < 8; i++) {
            insert.append(String.format(Locale.ENGLISH, "0x%02X ", (byte) byteArrayInputStream.read()));
        }
        insert.append(LINE_SEPARATOR);

        // Prints every remaining byte except the last, 16 per line, and logs and restarts the
        // builder every 512 bytes. With 12 bytes in all, 8 go on the first line, 3 come from this
        // loop and 1 is printed below.
        long remaining = length - 8;
        for (int count = 0; count < remaining - 1; count++) {
            if (count % 16 == 0) {
                insert.append(LINE_SEPARATOR);

                if (count != 0 && count % 512 == 0) {
                    insert.append(LINE_SEPARATOR);
                    Logger2.debug(tag, insert.toString());
                    insert.setLength(0);
                    insert.append(LINE_SEPARATOR);
                }
            }
            insert.append(String.format(Locale.ENGLISH, "0x%02X ", (byte) byteArrayInputStream.read()));
        }
        insert.append(LINE_SEPARATOR);
        insert.append(LINE_SEPARATOR);
        // The last byte of the array is set apart on its own line before the end marker.
        insert.append(String.format(Locale.ENGLISH, "0x%02X ",
                (byte) byteArrayInputStream.read())).append(LINE_SEPARATOR);
        insert.append(String.format(Locale.ENGLISH, "======== %s end ==========", filterName));
        Logger2.debug(tag, insert.toString());
    }

}
