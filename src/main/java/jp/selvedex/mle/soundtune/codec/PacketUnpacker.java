/*
 * Turns one received MIDI System Exclusive packet into a typed message object. unpack2 first logs
 * a hex dump of the raw packet, then calls parseMidiPacket to split off the start byte, model ID
 * and four-byte command tag and to rebuild the payload from 4-bit halves. getResponseClass then
 * reads a packet type and a message ID from the first four payload bytes and picks the matching
 * message class. unpack2 creates that class through its no-argument constructor and passes the
 * payload to its parse method. When no class matches, the caller gets null.
 */
package jp.selvedex.mle.soundtune.codec;

import android.net.ParseException;
import android.os.Build;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.asp.PacketTemplate;
import jp.selvedex.mle.soundtune.b.config.SysExHeader;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.response.SyncStateResponse;
import jp.selvedex.mle.soundtune.response.OpenStatusResponse;
import jp.selvedex.mle.soundtune.response.BasicResponse;
import jp.selvedex.mle.soundtune.response.FwVersionResponse;
import jp.selvedex.mle.soundtune.response.DeviceIdResponse;
import jp.selvedex.mle.soundtune.response.ConfigStatusResponse;
import jp.selvedex.mle.soundtune.response.ConfigResponse;
import jp.selvedex.mle.soundtune.response.SimpleStatusResponse;
import jp.selvedex.mle.soundtune.response.BankTargetMessage;
import jp.selvedex.mle.soundtune.response.UserConfigurationResponse;
import jp.selvedex.mle.soundtune.response.UserLogResponse;
import jp.selvedex.mle.soundtune.response.ModeVolumeStateResponse;
import jp.selvedex.mle.soundtune.response.ModeResponse;
import jp.selvedex.mle.soundtune.response.VolumeMessage;
import jp.selvedex.mle.soundtune.response.VolumeResponse;
import jp.selvedex.mle.soundtune.response.MuteStateResponse2;
import jp.selvedex.mle.soundtune.response.ChannelMuteResponse;
import jp.selvedex.mle.soundtune.response.DrivingStateResponse;
import jp.selvedex.mle.soundtune.response.SpeakerMuteStatus;
import jp.selvedex.mle.soundtune.response.SpeakerMuteResponse;
import jp.selvedex.mle.soundtune.response.ClashReportResponse;
import jp.selvedex.mle.soundtune.response.StatusOnlyResponse;
import jp.selvedex.mle.soundtune.response.SystemErrorResponse;
import jp.selvedex.mle.soundtune.response.ExtendedStatusResponse;
import jp.selvedex.mle.soundtune.response.ReplyResponse;
import jp.selvedex.mle.soundtune.response.MuteStateMessage;
import jp.selvedex.mle.soundtune.response.MuteStateResponse;
import jp.selvedex.mle.soundtune.response.SimpleAckResponse;
import jp.selvedex.mle.soundtune.response.BasicStatusResponse;
import jp.selvedex.mle.soundtune.response.PlainResponse;
import jp.selvedex.mle.soundtune.response.ConfigurationTableMessage;
import jp.selvedex.mle.soundtune.response.StatusMessage;
import jp.selvedex.mle.soundtune.status.DrivingStateStatus;
import jp.selvedex.mle.soundtune.status.MuteStatus;
import jp.selvedex.mle.soundtune.status.ReservedStatus12;
import jp.selvedex.mle.soundtune.status.ReservedStatus14;
import jp.selvedex.mle.soundtune.status.ReservedStatus3;
import jp.selvedex.mle.soundtune.status.ReservedStatus4;
import jp.selvedex.mle.soundtune.status.ReservedStatus6;
import jp.selvedex.mle.soundtune.status.ReservedStatus7;
import jp.selvedex.mle.soundtune.status.ReservedStatus8;
import jp.selvedex.mle.soundtune.status.SystemErrorStatus;
import jp.selvedex.mle.soundtune.status.VolumeStatus;

/**
 * 受信した sysex を展開し、データのバイナリを {@link AspMessage} と呼ばれる、
 * 配列・フィールド構造に再構築する。
 *
 * <ul>
 *   <li>sysex データの内部構築</li>
 *   <li>{@link ByteConverter} が利用される</li>
 *   <li>message を構築するために{@link AspMessage}の ID に対応するClassを、<b>ただ一つ</b>呼び出す。</li>
 * </ul>
 */
public final class PacketUnpacker {
    private static final String TAG = "SoundTune[" + PacketUnpacker.class.getSimpleName() + "]";

    private static SysExHeader sysExHeader = new SysExHeader();

    /**
     * ヘッダ設定を差し替える。
     * @param override ヘッダ設定
     */
    public static void setSysExHeader(SysExHeader override) {
        sysExHeader = override;
    }

    /**
     * Splits the raw sysex into fields in stream order and returns them in a new PacketTemplate.
     * For example, F0, 41, four tag bytes, 04 01 06 02, F7 gives modelId {0x41}, payload {0x41,
     * 0x62} and endByte 0xF7.
     */
    private static PacketTemplate parseMidiPacket(byte[] in) throws IOException {
        Logger2.debug(TAG, "_getRecieveMIDIData()");

        final PacketTemplate result = new PacketTemplate();
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(in);
        final int available = in.length;
        int position = 0;
        byte[] bytes;

        /* [START]System Exclusive Message */
        bytes = new byte[1];
        inputStream.read(bytes);
        result.startByte = bytes[0];
        position += bytes.length;

        /* [ModelID] (1byte or 3bytes) */
        bytes = new byte[1];    // 0x00でない場合は1バイト。0x00の場合は3バイト
        inputStream.read(bytes);
        if (bytes[0] == 0) {
            // 0x00 = 3バイト
            inputStream.reset();
            inputStream.skip(1);
            bytes = new byte[3];
            inputStream.read(bytes);
        }
        result.modelId = bytes;
        position += result.modelId.length;

        /* [command tag] */
        bytes = new byte[4];
        inputStream.read(bytes);
        result.commandTag = bytes;
        position += bytes.length;
        /* [END] */

        /* (4bit)データを開始するところ */
        int pos = 0;
        // position is now 6 with a one-byte model ID or 8 with a three-byte one, and the extra 1
        // subtracted is the trailing end byte. Input that leaves no bytes for data throws
        // IOException here.
        int length = available - position - 1;  // sysex: "0xF7 end of point"を除外
        if (length <= 0) {
            throw new IOException("Negative initial size: " + length);
        }
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(length / 2);
        // 4bit × 2 を 1 バイトに復元する
        while (pos < length / 2) {
            byte data = (byte) inputStream.read();
            byte msb = (byte) (data << 4 & 0xf0);

            data = (byte) inputStream.read();
            byte lsb = (byte) (data & 0xf);
            pos++;

            byte b = (byte) (msb | lsb);
            outputStream.write(b);
        }
        result.payload = outputStream.toByteArray();    // must copy

        /* [End of Exclusive] */
        if (inputStream.available() > 0) {
            // The single byte after the last pair is taken as endByte; when nothing is left,
            // endByte is not assigned here and only a warning is logged.
            bytes = new byte[1];
            inputStream.read(bytes);
            result.endByte = bytes[0];

            Logger2.debug(TAG, "EOX:" + String.format(Locale.ENGLISH, "0x%02X", result.endByte));
        } else {
            Logger2.warn(TAG, "EOX Not Found");
        }
        return result;
    }

    /**
     * ペイロード先頭 2 バイトのパケット種別と、次の 2 バイトのメッセージ ID から、
     * 対応する {@linkplain Class} を返す。
     *
     * <p>バイト列が短い・パケット種別が想定と違う場合、または未対応の ID の
     * 場合は {@code null} を返す。</p>
     *
     * @param bytes 展開済みペイロード
     * @return 対応するレスポンスクラス、無効な場合は {@code null}
     */
    private static Class<? extends AspMessage> getResponseClass(byte[] bytes) {
        Logger2.debug(TAG, "_getResponseClass()");
        if (bytes != null) {
            final short secondProtocolId;       // パケット種別
            final short messageId;              // メッセージ ID

            // The payload needs more than 4 bytes, so exactly 4 bytes also counts as too short.
            // Both fields are little-endian shorts, so bytes 2 and 3 of {0x05, 0x00} give message
            // ID 5.
            if (4 < bytes.length) {
                byte[] second = new byte[Short.BYTES];
                second[0] = bytes[0];
                second[1] = bytes[1];
                secondProtocolId = ByteConverter.readShort(second);

                byte[] message = new byte[Short.BYTES];
                message[0] = bytes[2];
                message[1] = bytes[3];
                messageId = ByteConverter.readShort(message);
            } else {
                Logger2.warn(TAG, "_getResponseClass:Invalid Data Size:" + bytes.length);
                // Short.MIN_VALUE stands in for both fields, so unless a header ID equals it, the
                // comparisons below fall through to the invalid-type warning and null.
                secondProtocolId = Short.MIN_VALUE;
                messageId = Short.MIN_VALUE;
            }

            // The packet type chooses which ID table applies, and the same message ID maps to
            // different classes in the two tables: 0 gives SyncStateResponse here but
            // DrivingStateStatus under thirdProtocolId.
            if (secondProtocolId == PacketLayout.Header.secondProtocolId) {
                switch (messageId) {
                    case 0:
                        return SyncStateResponse.class;
                    case 1:
                        return OpenStatusResponse.class;
                    case 2:
                        return BasicResponse.class;
                    case 3:
                        return FwVersionResponse.class;
                    case 4:
                        return DeviceIdResponse.class;
                    case 5:
                        return ConfigStatusResponse.class;
                    case 6:
                        return ConfigResponse.class;
                    case 7:
                        return SimpleStatusResponse.class;
                    case 8:
                        return BankTargetMessage.class;
                    case 9:
                        return UserConfigurationResponse.class;
                    case 10:
                        return UserLogResponse.class;
                    case 11:
                        return ModeVolumeStateResponse.class;
                    case 12:
                        return ModeResponse.class;
                    case 13:
                        return VolumeMessage.class;
                    case 14:
                        return VolumeResponse.class;
                    case 15:
                        return MuteStateResponse2.class;
                    case 16:
                        return ChannelMuteResponse.class;
                    case 17:
                        return DrivingStateResponse.class;
                    case 18:
                    // IDs 18 and 24 leave the switch without a warning and end in null.
                    case 24:
                        break;
                    case 19:
                        return SpeakerMuteStatus.class;
                    case 20:
                        return SpeakerMuteResponse.class;
                    case 21:
                        return ClashReportResponse.class;
                    case 22:
                        return StatusOnlyResponse.class;
                    case 23:
                        return SystemErrorResponse.class;
                    case 25:
                        return ExtendedStatusResponse.class;
                    case 26:
                        return ReplyResponse.class;
                    case 27:
                        return MuteStateMessage.class;
                    case 28:
                        return MuteStateResponse.class;
                    case 29:
                        return SimpleAckResponse.class;
                    case 30:
                        return BasicStatusResponse.class;
                    case 31:
                        return PlainResponse.class;
                    case 32:
                        return ConfigurationTableMessage.class;
                    case 33:
                        return StatusMessage.class;
                    default:
                        Logger2.warn(TAG, "unsupported packet received");
                        break;
                }
            } else if (secondProtocolId == PacketLayout.Header.thirdProtocolId) {
                // This table has no entries for IDs 1, 2, 5 or 0x0d, so they take the default path
                // and give null.
                switch (messageId) {
                    case 0x00000000:
                        return DrivingStateStatus.class;
                    case 0x0000000e:
                        return ReservedStatus14.class;
                    case 0x00000003:
                        return ReservedStatus3.class;
                    case 0x00000004:
                        return ReservedStatus4.class;
                    case 0x00000006:
                        return ReservedStatus6.class;
                    case 0x00000007:
                        return ReservedStatus7.class;
                    case 0x00000008:
                        return ReservedStatus8.class;
                    case 0x00000009:
                        return VolumeStatus.class;
                    case 0x0000000a:
                        return MuteStatus.class;
                    case 0x0000000b:
                        return SystemErrorStatus.class;
                    case 0x0000000c:
                        return ReservedStatus12.class;
                    default:
                        Logger2.warn(TAG, "unsupported packet received");
                        break;
                }
            } else {
                Logger2.warn(TAG, "Invalid Packet Type:" + secondProtocolId);
                // return 未対応なのでnullを返す
            }
        } else {
            Logger2.warn(TAG, "_getResponseClass: data is NULL");
        }
        return null;
    }

    /**
     * sysex を展開し、ペイロードのパケット種別とメッセージ ID から対応する {@link AspMessage} の
     * サブクラスを選び、{@link AspMessage#parse(byte[])} で各フィールドを再構築する。
     *
     * @param midiPacket sysex データ1パケット
     * @return 再構築された `AspMessage` サブクラス、対応する {@link AspMessage}が存在しない場合や
     * 生成に失敗した場合は NULL
     */
    public static AspMessage unpack2(@NonNull byte[] midiPacket) {
        Logger2.debug(TAG, "unpack()");

        Logger2.debug(TAG, "Dump unpack begin[before parse]");
        // The raw packet is dumped before any parsing, so it reaches the log even when
        // parseMidiPacket throws.
        HexDumper.dumpMidiReceive(TAG, midiPacket);
        Logger2.debug(TAG, "Dump unpack end[before parse]");

        AspMessage message = null;
        try {
            final PacketTemplate midiMessage = parseMidiPacket(midiPacket);
            final Class<? extends AspMessage> unpacker = getResponseClass(midiMessage.payload);
            if (unpacker != null) {
                // From API 34 the no-argument constructor is called through
                // getDeclaredConstructor, and older versions use Class.newInstance. Either path
                // needs an accessible no-argument constructor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    message = unpacker.getDeclaredConstructor().newInstance();
                } else {
                    message = unpacker.newInstance();
                }

                Logger2.debug(TAG, "Dump begin[after parse]");
                Logger2.debug(TAG, "response class:" + message.getClass().getSimpleName());
                // Logs the rebuilt payload rather than the raw packet, just before parse reads it.
                HexDumper.dumpBytes(TAG, midiMessage.payload);
                Logger2.debug(TAG, "Dump end[after parse]");

                // message is assigned before parse runs, so if parse throws ParseException, the
                // constructed instance is still returned after the exception is logged.
                message.parse(midiMessage.payload);
            } else {
                Logger2.warn(TAG, "responseClass not found");
            }
        } catch (InstantiationException e) {
            Logger2.exception(TAG, e.toString(), e);
        } catch (IllegalAccessException e) {
            Logger2.exception(TAG, e.toString(), e);
        } catch (IOException e) {
            Logger2.exception(TAG, e.toString(), e);
        } catch (ParseException e) {
            Logger2.exception(TAG, e.toString(), e);
        } catch (InvocationTargetException e) {
            // These two exceptions can come from the getDeclaredConstructor path and are rethrown
            // unchecked rather than logged, so they reach the caller.
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }

        return message;
    }
}
