// Stand-in for the sound processor on the far side of the USB link (a device); not the real firmware.
package jp.selvedex.mle.standin.processor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The processor's side of the ASP protocol, at byte level: a request comes in as one SysEx frame,
 * and what goes out is the reply of the same code (same transaction id), built from the state
 * the earlier requests left: what was written is what is read back. Changes made on the device
 * itself (volume knob, mute key, driving, a system error) go out as status notices.
 *
 * <p>Frame: 0xF0, the model id (1 byte, or 3 starting with 0x00), a 4-byte command tag, the packet
 * split into 4-bit nibbles (high first), 0xF7; a frame whose size is a multiple of 512 gets one
 * 0x00 after it. Packet: type (2 bytes), code (2), body length (4), body, little-endian. A request
 * body starts with the 8-byte transaction id; a reply body is the transaction id, a 4-byte status
 * (0 = done, {@link #NO_ENTRY} = nothing stored, {@link #REJECTED} = bad request), then the fields
 * of its code when the status is 0. A status notice body is its fields alone.</p>
 *
 * <p>Thread-safe; {@link AccessoryLink} puts it behind a pair of streams.</p>
 */
public final class ProcessorCore {

    public static final short TYPE_REQUEST = 0x0001;
    public static final short TYPE_REPLY = 0x0002;
    public static final short TYPE_STATUS = 0x0003;

    public static final int NO_ENTRY = -9;
    public static final int REJECTED = -1;

    /** The key request 0 must carry (the connect handshake); it is echoed as the sync word. */
    public static final byte[] SYNC_KEY = new byte[]{
            0x41, 0x53, 0x50, 0x2D, 0x53, 0x59, 0x4E, 0x43,
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07};

    public static final int STATUS_DRIVING = 0x00;
    public static final int STATUS_VOLUME = 0x09;
    public static final int STATUS_MUTE = 0x0A;
    public static final int STATUS_SYSTEM_ERROR = 0x0B;

    /** Requests after which the processor sends nothing back. */
    private static final int ONE_WAY_INPUT = 18;
    private static final int ONE_WAY_KEEP_ALIVE = 24;

    private static final int CRASH_REPORT_SIZE = 256;
    private static final int CONFIGURATION_TABLE_SIZE = 12;

    private byte[] modelId = new byte[]{0x40};
    private byte[] commandTag = new byte[]{0x00, 0x00, 0x00, 0x01};

    private boolean responsive = true;

    // State, kept as the wire values the requests carried.
    private int volume = 0;
    private boolean muted = false;
    private boolean systemMuted = false;
    private boolean driving = false;
    private int sourceMode = 0;
    private int speakerMuteMask = 0;
    private int systemErrorFlags = 0;
    private boolean enabled = false;
    private boolean alert = false;
    private int timeoutInterval = 0;
    private int enumerationTimeout = 10000;
    private int speakerMode = 0;
    private boolean opalSaved = false;
    private long bootUpCount = 0;
    private byte[] firmwareVersion = new byte[]{0x00, 0x01};
    private byte[] deviceId = new byte[]{0x53, 0x54, 0x41, 0x4E, 0x44, 0x49, 0x4E, 0x30, 0x30, 0x30, 0x30, 0x31};
    private byte[] configurationTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    private byte[] userConfiguration = null;
    private byte[] crashReport = null;
    private final Map<Integer, byte[]> configurations = new HashMap<>();
    private final StringBuilder receivedText = new StringBuilder();
    private final Map<Integer, Integer> requestCounts = new HashMap<>();

    // ---------------------------------------------------------------- requests

    /**
     * Takes one request frame and returns what the processor sends back: the reply, or nothing
     * for a one-way request, a frame that does not unpack, a request that is not one, or while
     * the processor does not answer.
     */
    public synchronized List<byte[]> handle(byte[] sysex) {
        List<byte[]> out = new ArrayList<>();
        byte[] packet = unframe(sysex);
        if (packet == null || packet.length < 16) {
            return out;
        }
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        short type = in.getShort();
        int code = in.getShort();
        in.getInt();
        if (type != TYPE_REQUEST) {
            return out;
        }
        rememberFraming(sysex);
        long transactionId = in.getLong();
        Integer count = requestCounts.get(code);
        requestCounts.put(code, count == null ? 1 : count + 1);
        if (!responsive) {
            return out;
        }
        byte[] reply = answer(code, transactionId, in);
        if (reply != null) {
            out.add(reply);
        }
        return out;
    }

    private byte[] answer(int code, long transactionId, ByteBuffer in) {
        Body body = new Body();
        int status = 0;
        switch (code) {
            case 0: { // connect handshake: sync word and the state
                byte[] key = take(in, SYNC_KEY.length);
                if (!Arrays.equals(key, SYNC_KEY)) {
                    status = REJECTED;
                    break;
                }
                bootUpCount++;
                body.bytes(key).i32(volume).bool(muted).bool(driving);
                break;
            }
            case 1: // a string to keep
                receivedText.append(new String(reverse(take(in, in.remaining())), java.nio.charset.StandardCharsets.UTF_8));
                break;
            case 2: // keep-alive read
            case 26:
            case 30:
                break;
            case 3: // firmware version (BCD)
                body.bytes(firmwareVersion);
                break;
            case 4: // hardware information
                body.bytes(deviceId).i32(0).i32(speakerMode);
                break;
            case 5: { // configuration write: config id and its frame
                int configId = in.remaining() >= 4 ? in.getInt() : 0;
                configurations.put(configId, take(in, in.remaining()));
                opalSaved = false;
                body.i32(configId);
                break;
            }
            case 6: { // configuration read
                int configId = in.remaining() >= 4 ? in.getInt() : 0;
                byte[] frame = configurations.get(configId);
                body.i32(configId).bytes(frame == null ? new byte[0] : frame);
                break;
            }
            case 7: // save the configuration
                opalSaved = true;
                break;
            case 8: // user configuration write
                userConfiguration = take(in, in.remaining());
                break;
            case 9: // user configuration read
                if (userConfiguration == null) {
                    status = NO_ENTRY;
                } else {
                    body.bytes(userConfiguration);
                }
                break;
            case 10: // user log
                body.u32(bootUpCount);
                for (int i = 0; i < 10; i++) {
                    body.u32(0);
                }
                break;
            case 11: // set source mode, answered with the state
                sourceMode = in.getInt();
                body.i32(sourceMode).i32(volume).bool(muted).bool(driving);
                break;
            case 12:
                body.i32(sourceMode);
                break;
            case 13:
                volume = in.getInt();
                body.i32(volume);
                break;
            case 14:
                body.i32(volume);
                break;
            case 15:
                muted = in.getInt() != 0;
                body.bool(muted);
                break;
            case 16:
                body.bool(muted);
                break;
            case 17:
                body.bool(driving);
                break;
            case 19:
                speakerMuteMask = in.getInt();
                body.i32(speakerMuteMask);
                break;
            case 20:
                body.i32(speakerMuteMask);
                break;
            case 21: // crash report read
                if (crashReport == null) {
                    status = NO_ENTRY;
                } else {
                    body.bytes(crashReport);
                }
                break;
            case 22: // crash report erase
                crashReport = null;
                break;
            case 23:
                body.i32(systemErrorFlags);
                break;
            case 25:
                enabled = in.getInt() != 0;
                break;
            case 27:
                systemMuted = in.getInt() != 0;
                body.bool(systemMuted);
                break;
            case 28:
                body.bool(systemMuted);
                break;
            case 29:
                alert = in.getInt() != 0;
                break;
            case 31: // configuration table write
                configurationTable = take(in, CONFIGURATION_TABLE_SIZE);
                enumerationTimeout = in.remaining() >= 4 ? in.getInt() : enumerationTimeout;
                break;
            case 32: // configuration table read
                body.bytes(configurationTable).i32(enumerationTimeout).i32(0);
                break;
            case 33:
                timeoutInterval = in.getInt();
                break;
            case ONE_WAY_INPUT:
            case ONE_WAY_KEEP_ALIVE:
                return null;
            default:
                status = REJECTED;
                break;
        }
        Body reply = new Body().i64(transactionId).i32(status);
        if (status == 0) {
            reply.bytes(body.toByteArray());
        }
        return frame(packet(TYPE_REPLY, code, reply.toByteArray()));
    }

    // ---------------------------------------------------------------- device-side changes

    /** The volume knob: the new wire volume code, told by status notice 09h. */
    public synchronized byte[] turnVolume(int wireVolume) {
        volume = wireVolume;
        return notice(STATUS_VOLUME, new Body().i32(volume));
    }

    /** The mute key, told by status notice 0Ah. */
    public synchronized byte[] pressMute(boolean mute) {
        muted = mute;
        return notice(STATUS_MUTE, new Body().bool(muted));
    }

    /** The car starts or stops moving, told by status notice 00h. */
    public synchronized byte[] setDriving(boolean running) {
        driving = running;
        return notice(STATUS_DRIVING, new Body().bool(driving));
    }

    /** A fault, told by status notice 0Bh; the flags stay for request 23. */
    public synchronized byte[] raiseSystemError(int flags) {
        systemErrorFlags = flags;
        return notice(STATUS_SYSTEM_ERROR, new Body().i32(systemErrorFlags));
    }

    /** A crash the processor logged (256 bytes kept), read by request 21 until request 22. */
    public synchronized void logCrash(byte[] report) {
        crashReport = Arrays.copyOf(report, CRASH_REPORT_SIZE);
    }

    /** 0 for a standard speaker layout, 1 for a network one (reported by request 4). */
    public synchronized void setSpeakerMode(int mode) {
        speakerMode = mode;
    }

    /** A processor that hangs: requests still arrive, nothing goes back. */
    public synchronized void setResponsive(boolean answers) {
        responsive = answers;
    }

    // ---------------------------------------------------------------- state, as written

    public synchronized int getVolume() { return volume; }

    public synchronized boolean isMuted() { return muted; }

    public synchronized boolean isSystemMuted() { return systemMuted; }

    public synchronized int getSourceMode() { return sourceMode; }

    public synchronized int getSpeakerMuteMask() { return speakerMuteMask; }

    public synchronized boolean isEnabled() { return enabled; }

    public synchronized boolean isAlerting() { return alert; }

    public synchronized boolean isConfigurationSaved() { return opalSaved; }

    public synchronized int getTimeoutInterval() { return timeoutInterval; }

    public synchronized byte[] getConfigurationTable() { return configurationTable.clone(); }

    public synchronized byte[] getConfiguration(int configId) {
        byte[] frame = configurations.get(configId);
        return frame == null ? null : frame.clone();
    }

    /** The ids of the configurations written so far (code 5). */
    public synchronized List<Integer> getConfigurationIds() {
        return new ArrayList<>(configurations.keySet());
    }

    /** The user configuration record as written (padded to its field size), or null. */
    public synchronized byte[] getUserConfiguration() {
        return userConfiguration == null ? null : userConfiguration.clone();
    }

    public synchronized String getReceivedText() { return receivedText.toString(); }

    /** How many requests of the code came in, answered or not. */
    public synchronized int getRequestCount(int code) {
        Integer count = requestCounts.get(code);
        return count == null ? 0 : count;
    }

    // ---------------------------------------------------------------- framing

    /**
     * The packet inside a SysEx frame, or null when the bytes are not one (no 0xF0 start, no
     * 0xF7 end, or nothing between the header and the end).
     */
    public static byte[] unframe(byte[] sysex) {
        if (sysex == null || sysex.length < 2 || (sysex[0] & 0xFF) != 0xF0) {
            return null;
        }
        int end = sysex.length - 1;
        while (end > 0 && (sysex[end] & 0xFF) != 0xF7) {
            end--;
        }
        int start = sysex[1] == 0 ? 1 + 3 + 4 : 1 + 1 + 4;
        int nibbles = end - start;
        if (end <= 0 || nibbles <= 0 || nibbles % 2 != 0) {
            return null;
        }
        byte[] packet = new byte[nibbles / 2];
        for (int i = 0; i < packet.length; i++) {
            packet[i] = (byte) (((sysex[start + 2 * i] & 0x0F) << 4) | (sysex[start + 2 * i + 1] & 0x0F));
        }
        return packet;
    }

    /** A packet put in a SysEx frame with the model id and command tag last seen. */
    public synchronized byte[] frame(byte[] packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(packet.length * 2 + 8);
        out.write(0xF0);
        out.write(modelId, 0, modelId.length);
        out.write(commandTag, 0, commandTag.length);
        for (byte b : packet) {
            out.write((b >> 4) & 0x0F);
            out.write(b & 0x0F);
        }
        out.write(0xF7);
        // A transfer of a whole number of 512-byte USB packets is ended by a short one.
        if (out.size() % 512 == 0) {
            out.write(0x00);
        }
        return out.toByteArray();
    }

    private void rememberFraming(byte[] sysex) {
        int idLength = sysex[1] == 0 ? 3 : 1;
        modelId = Arrays.copyOfRange(sysex, 1, 1 + idLength);
        commandTag = Arrays.copyOfRange(sysex, 1 + idLength, 1 + idLength + 4);
    }

    private byte[] notice(int code, Body body) {
        return frame(packet(TYPE_STATUS, code, body.toByteArray()));
    }

    private static byte[] packet(short type, int code, byte[] body) {
        return new Body().i16(type).i16((short) code).i32(body.length).bytes(body).toByteArray();
    }

    private static byte[] take(ByteBuffer in, int count) {
        byte[] bytes = new byte[Math.min(count, in.remaining())];
        in.get(bytes);
        return bytes;
    }

    private static byte[] reverse(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }

    /** Little-endian body builder. */
    private static final class Body {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body i16(short value) {
            return bytes(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array());
        }

        Body i32(int value) {
            return bytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
        }

        Body u32(long value) {
            return i32((int) value);
        }

        Body i64(long value) {
            return bytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
        }

        Body bool(boolean value) {
            return i32(value ? 1 : 0);
        }

        Body bytes(byte[] value) {
            out.write(value, 0, value.length);
            return this;
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }
    }
}
