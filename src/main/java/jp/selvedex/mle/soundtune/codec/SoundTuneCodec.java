/*
 * Converts a sound-tuning bank and its configuration record to and from a fixed-order binary
 * layout. On the write path, tryWriteRecord calls writeRecord, which writes a format version and
 * then the body built by encode; encode walks the bank field by field through the write helpers.
 * On the read path, decode reads the same fields in the same order from a ByteArrayInputStream and
 * fills the caller's UserConfigurationData and its bank in place, using the read helpers and
 * throwing SettingsException on any short read. The speaker group of the bank's layout decides
 * which crossover channels and speaker positions appear in the stream. Reader and writer must stay
 * in step field by field, or every later field is misread.
 */
package jp.selvedex.mle.soundtune.codec;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.selvedex.mle.soundtune.b.buffer.GrowableByteBuffer;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.model.Manufacturer;
import jp.selvedex.mle.soundtune.model.InstallationType;
import jp.selvedex.mle.soundtune.model.UserConfigurationData;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.CancellingEq;
import jp.selvedex.mle.soundtune.model.equalizer.CancellingTa;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.FoundationPreset;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorMode;
import jp.selvedex.mle.soundtune.model.equalizer.SourceCalibration;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerSelection;

/**
 * A single-constant enum. decode is the only instance method, so it is reached through INSTANCE;
 * every other member is static.
 */
public enum SoundTuneCodec {
    INSTANCE;

    /**
     * Evaluates to "ASP[SoundTuneCodec]" and is used as the tag for every log call in this class.
     */
    private static final String logTag = "ASP[" + SoundTuneCodec.class.getSimpleName() + "]";

    /**
     * Writes the record prefix that decode reads first: a format version taken from the
     * configuration, followed by the body from encode. encode does not write the version itself,
     * so this method is what makes the output start the way decode expects.
     */
    private static void writeRecord(@NonNull GrowableByteBuffer buffer, @NonNull UserConfigurationData configurationData) throws IOException {
        int version = configurationData.getFormatVersion();
        // A stored version of zero or below is replaced by 3. For example, version 0 writes 3 and
        // version 5 writes 5. Because decode reads the lock flag and password only when the
        // version is 3 or above, this fallback keeps those trailing fields readable.
        if (version > 0) {
            buffer.writeBytes(ByteConverter.fromInt(version));
        } else {
            buffer.writeBytes(ByteConverter.fromInt(3));
        }

        // Passes false for useSyncTime, so the time field in the record comes from the bank's
        // timestamp and not from its sync time.
        buffer.writeBytes(encode(configurationData.getBank(), false, configurationData));
    }

    /**
     * Never throws. Any exception from writeRecord or encode is logged and turned into false. The
     * version bytes are written before encode runs, so on failure the buffer may already hold a
     * partial record.
     */
    public static boolean tryWriteRecord(@NonNull GrowableByteBuffer buffer, @NonNull UserConfigurationData configurationData) {
        boolean result = true;

        try {
            writeRecord(buffer, configurationData);
        } catch (Exception ex) {
            result = false;
            Logger2.logException(logTag, ex.toString(), ex);
        }

        return result;
    }

    /**
     * Fills configurationData and the bank it already owns, and does not build new ones. Fields
     * are read strictly in the order encode writes them, with the version first. Each fixed-size
     * read is checked against its expected length, and a short read or the end of the stream (read
     * returns -1) raises SettingsException. On failure, whatever was set before the exception
     * stays set.
     */
    public void decode(@NonNull ByteArrayInputStream inputStream, @NonNull UserConfigurationData configurationData) throws IOException, SettingsException {
        int readSize = 0;
        byte[] bytes = null;
        Bank bank = configurationData.getBank();
        // The bank type is set before any bytes are read, so it holds PROCESSOR even if the read
        // fails at the first field.
        bank.setBankType(Bank.BankType.PROCESSOR);

        // u32 Format Version
        bytes = new byte[4];
        readSize = inputStream.read(bytes);
        // The version is stored before the length check. This matters because the check at the end
        // of this method reads it back to decide whether the trailing lock and password fields
        // exist.
        configurationData.setFormatVersion(ByteConverter.readInt(bytes));
        if (4 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // u64 Sync Time
        bytes = new byte[8];
        readSize = inputStream.read(bytes);
        long t = ByteConverter.readLong(bytes);
        // The stream carries whole seconds, and the bank keeps milliseconds. For example, 1000 in
        // the stream becomes 1,000,000 ms. Both the sync time and the timestamp get the same
        // value, so encode gives the same seconds back whichever one it picks.
        bank.setSyncTime(TimeUnit.SECONDS.toMillis(t));
        bank.setTimestamp(bank.getSyncTime());
        if (8 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // u8 Speaker Layout
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        byte speakerLayoutType = ByteConverter.readByte(bytes);
        // The layout read here also drives how filters and speakers are parsed further down,
        // through its speaker group.
        SpeakerLayout speakerLayout = SpeakerLayout.fromValue(speakerLayoutType);
        bank.setSpeakerLayout(speakerLayout);
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        //u8 Listening Position
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        bank.setListeningPosition(SpeakerSelection.fromCode(ByteConverter.readByte(bytes)));
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        //bool MPD Original Eq
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        boolean val = ByteConverter.readBoolean(bytes);
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        FoundationPreset preset = new FoundationPreset();

        // bool Foundation Eq Locked
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        boolean equalizerLocked = ByteConverter.readBoolean(bytes);
        preset.setLocked(equalizerLocked);
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // u8 Foundation Eq Band Type
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        // The band type is read before the gain blocks because readBandGains needs it to know how
        // many gains are real and how many are padding.
        MultiBandEq.BandType bandType = MultiBandEq.BandType.fromCode(ByteConverter.readByte(bytes));
        preset.setBandType(bandType);
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        //u8 Eq Select Bank
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        preset.setBank(MultiBandEq.EqBank.fromCode(ByteConverter.readByte(bytes)));
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // float Eq Bank A & B
        HashMap<MultiBandEq.EqBank, ArrayList<MultiBandEq.BandGain>> bankA = preset.getBankMap();
        ArrayList<MultiBandEq.BandGain> band = readBandGains(inputStream, bandType);
        bankA.put(MultiBandEq.EqBank.A, band);
        ArrayList<MultiBandEq.BandGain>  bandB= readBandGains(inputStream, bandType);
        bankA.put(MultiBandEq.EqBank.B,bandB);

        bank.setFoundationEq(preset);

        // i8 Fader
        FaderBalance fb = new FaderBalance();
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        // Fader and balance are signed single bytes, written as plain byte casts by encode.
        byte fader = ByteConverter.readByte(bytes);
        fb.setFader(fader);
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // i8 Balance
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        byte balance = ByteConverter.readByte(bytes);
        fb.setBalance(balance);
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        bank.setFaderBalance(fb);

        // bool TA Enable
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        boolean taEnabled = ByteConverter.readBoolean(bytes);
        bank.setTaEnabled(taEnabled);
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        //bool EasySoundFitEnabled
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        boolean easySoundFitModeEnabled = ByteConverter.readBoolean(bytes);
        bank.setEasySoundFitModeEnabled(easySoundFitModeEnabled);
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // Enum EasySoundFitMode
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        byte easySoundFitMode = ByteConverter.readByte(bytes);
        bank.setEasySoundFitMode(ProcessorMode.fromValue(easySoundFitMode));
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // _GetFilters
        SpeakerGroup speakerGroup = speakerLayout.getGroup();
        bank.setFilters(readFilters(inputStream, speakerGroup));

        // _GetSpeakers
        bank.setSpeakers(readSpeakers(inputStream, speakerGroup));

        // _GetTimeAlignment
        bank.setCancel(readTimeAlignment(inputStream));

        // char _Name[32]
        bytes = new byte[32];
        readSize = inputStream.read(bytes);
        // The name occupies exactly 32 bytes, matching the fixed 32-byte field that encode writes
        // with toAsciiFixed32.
        String name = ByteConverter.readAscii(bytes);
        bank.setName(name);
        if (32 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // ***************************************************************
        // Extra Information
        // ***************************************************************
        // SpeakerProductType
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        byte speakerProductType = ByteConverter.readByte(bytes);
        bank.setSpeakerProductType(InstallationType.fromValue(speakerProductType));
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // BankType
        bytes = new byte[2];
        // The bank source type is stored on configurationData, not on the bank. It comes from a
        // two-byte field.
        readSize = inputStream.read(bytes);
        short bankType = ByteConverter.readShort(bytes);
        configurationData.setBankSourceType(Bank.BankType.fromId(bankType));
        if (2 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // CarManufacturer
        bytes = new byte[4];
        readSize = inputStream.read(bytes);
        int carManufacturerNum = ByteConverter.readInt(bytes);
        Manufacturer.fromCode(carManufacturerNum);

        if (4 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // MD5
        byte[] md5 = new byte[16];
        readSize = inputStream.read(md5);
        ByteConverter.reverseIfLittleEndian(md5);

        if (16 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // Only records with version 3 or above carry the lock flag and the 32-byte password. Older
        // records end after the 16-byte MD5 field, and the bank keeps whatever lock and password
        // it had before.
        if (configurationData.getFormatVersion() >= 3) {
            // Extra Informations
            bytes = new byte[1];
            readSize = inputStream.read(bytes);
            val = ByteConverter.readBoolean(bytes);
            bank.setLocked(val);
            if (1 != readSize) {
                throw new SettingsException("buffer index out of bounds");
            }

            byte[] password = new byte[32];
            readSize = inputStream.read(password);

            // The reordered array is what gets stored as the bank's encrypted password. This
            // mirrors encode, which applies reverseIfLittleEndianCopy before writing the password.
            password = ByteConverter.reverseIfLittleEndian(password);
            bank.setEncryptedPassword(password);

            if (32 != readSize) {
                throw new SettingsException("buffer index out of bounds");
            }
        }
    }

    /**
     * Returns the size handed to the GrowableByteBuffer constructor in encode: 0x201 (513) for
     * NETWORK and 0x21B (539) for every other group, UNKNOWN included.
     */
    public  static int recordSizeFor(@NonNull SpeakerGroup speakerGroup) {
        switch (speakerGroup) {
            case NETWORK:
                return 0x201;
            default:
                return 0x21B; // 539
        }
    }

    /**
     * Builds the record body without the leading version, in the exact order decode reads it after
     * the version. useSyncTime picks which bank time is written. When configurationData is null,
     * the bank type, manufacturer and MD5 fields are left out. The lock flag and password are
     * always appended, whatever the version.
     */
    public static byte[] encode(Bank bank, boolean useSyncTime, UserConfigurationData configurationData) throws IOException {
        SpeakerLayout speakerLayout = bank.getSpeakerLayout();

        // データ容量算出
        GrowableByteBuffer growableByteBuffer = new GrowableByteBuffer(SoundTuneCodec.recordSizeFor(
                speakerLayout.getGroup()));
        long t = useSyncTime ? bank.getSyncTime() : bank.getTimestamp();

        // Milliseconds are truncated to whole seconds. For example, 1,999 ms is written as 1, and
        // decode turns that back into 1,000 ms.
        growableByteBuffer.writeBytes(ByteConverter.fromLong(TimeUnit.MILLISECONDS.toSeconds(t)));

        // u8 Speaker Layout
        growableByteBuffer.writeBytes(ByteConverter.toByteArray((byte) speakerLayout.getValue()));

        // u8 Listening Position
        growableByteBuffer.writeBytes(ByteConverter.toByteArray((byte) bank.getListeningPosition().getCode()));

        // bool MPD Original Eq
        growableByteBuffer.writeByte(ByteConverter.toByte(false));

        MultiBandEq foundationEq = bank.getFoundationEq();

        // bool Foundation Eq Locked
        growableByteBuffer.writeByte(ByteConverter.toByte(foundationEq.isLocked()));

        // u8 Foundation Eq Band Type
        MultiBandEq.BandType bandType = foundationEq.getBandType();
        growableByteBuffer.writeBytes(ByteConverter.toByteArray((byte) bandType.getCode()));

        // u8 Eq Select Band
        growableByteBuffer.writeBytes(ByteConverter.toByteArray((byte) foundationEq.getBank().getCode()));

        // Eq Band
        HashMap<MultiBandEq.EqBank, ArrayList<MultiBandEq.BandGain>> eqBankMap = foundationEq.getBankMap();
        // Bank A is written before bank B. writeBandGains pads each one to the BAND_31 slot size,
        // so the reader can find B at a fixed offset whatever the band type.
        writeBandGains(growableByteBuffer, MultiBandEq.EqBank.A, eqBankMap);
        writeBandGains(growableByteBuffer, MultiBandEq.EqBank.B, eqBankMap);

        FaderBalance faderBalance = bank.getFaderBalance();
        // i8 Fader
        growableByteBuffer.writeByte((byte) faderBalance.getFader());

        // i8 Balance
        growableByteBuffer.writeByte((byte) faderBalance.getBalance());

        // bool TA Enable
        growableByteBuffer.writeByte(ByteConverter.toByte(bank.isTaEnabled()));

        // bool EasySoundFit
        growableByteBuffer.writeByte(ByteConverter.toByte(bank.isEasySoundFitModeEnabled()));

        // Enum EasySoundFitMode
        growableByteBuffer.writeBytes(ByteConverter.toByteArray((byte) bank.getEasySoundFitMode().getValue()));

        // Crossover Filter
        HashMap<SpeakerChannel, CrossoverFilter> filterMap = bank.getFilters();
        SpeakerLayout speakerLayoutTmp = bank.getSpeakerLayout();
        SpeakerGroup speakerGroup = speakerLayoutTmp.getGroup();

        // The channel order here must match readFilters exactly. UNKNOWN logs a warning and writes
        // no filter bytes. STANDARD writes four channels and NETWORK writes three.
        switch (speakerGroup) {
            case UNKNOWN:
                Logger2.logWarning(logTag, "put() SpeakerMode invalid parameter error.");
                break;
            case STANDARD:
                writeFilter(growableByteBuffer, SpeakerChannel.STANDARD_FRONT, filterMap);
                writeFilter(growableByteBuffer, SpeakerChannel.STANDARD_REAR, filterMap);
                writeFilter(growableByteBuffer, SpeakerChannel.STANDARD_REARSW, filterMap);
                writeFilter(growableByteBuffer, SpeakerChannel.SUBWOOFER, filterMap);
                break;
            case NETWORK:
                writeFilter(growableByteBuffer, SpeakerChannel.NETWORK_HIGH, filterMap);
                writeFilter(growableByteBuffer, SpeakerChannel.NETWORK_MID, filterMap);
                writeFilter(growableByteBuffer, SpeakerChannel.SUBWOOFER, filterMap);
                break;
        }

        // Speaker
        ArrayList<Speaker> speakers = bank.getSpeakers();
        // The speaker order here must match readSpeakers. STANDARD writes seven positions and
        // NETWORK writes five. UNKNOWN logs a warning and writes none, which matches readSpeakers
        // returning an empty list without reading.
        switch (speakerGroup) {
            case UNKNOWN:
                Logger2.logWarning(logTag, "put() SpeakerMode invalid parameter error.");
                break;
            case STANDARD:
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.FRONT_L, speakers);
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.FRONT_R, speakers);
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.REAR_L, speakers);
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.REAR_R, speakers);
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.REAR_L_SW, speakers);
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.REAR_R_SW, speakers);
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.SW, speakers);
                break;
            case NETWORK:
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.HIGH_L, speakers);
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.HIGH_R, speakers);
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.MID_L, speakers);
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.MID_R, speakers);
                writeSpeaker(growableByteBuffer, Speaker.SpeakerPosition.SW, speakers);
                break;
        }

        // Time Alignment
        writeTimeAlignment(growableByteBuffer, bank.getCancel());

        // char Name[32]
        growableByteBuffer.writeBytes(ByteConverter.toAsciiFixed32(bank.getName()));

        // ********************************************************
        // Extra Information
        // ********************************************************
        // u8 Speaker Product Type
        InstallationType type = bank.getSpeakerProductType();
        growableByteBuffer.writeBytes(ByteConverter.toByteArray((byte) type.getValue()));

        // A null configuration leaves out the bank type, car manufacturer and MD5 fields entirely.
        // The output is then shorter than what decode expects at those positions, so only non-null
        // calls, as writeRecord makes, produce a record that decode can read back.
        if (configurationData != null) {
            // u16 Bank Type
            growableByteBuffer.writeBytes(ByteConverter.fromShort((short) configurationData.getBankSourceType().getId()));

            // i32 Car Manufacturer
            growableByteBuffer.writeBytes(ByteConverter.fromInt(configurationData.getCarManufacturer().getCode()));

            // u128 MD5
            String title = configurationData.getTitle();
            // An empty title writes sixteen zero bytes. Any other title writes the 16-byte digest
            // Md5Hasher computes for it. In both cases the bytes pass through
            // reverseIfLittleEndianCopy first.
            if (title.isEmpty()) {
                growableByteBuffer.writeBytes(ByteConverter.reverseIfLittleEndianCopy(new byte[16]));
            } else {
                growableByteBuffer.writeBytes(ByteConverter.reverseIfLittleEndianCopy(Md5Hasher.digestString(title)));
            }
        }

        // Extra Information
        // bool bLocked
        growableByteBuffer.writeByte(ByteConverter.toByte(bank.getLocked()));

        // u8 Password[32]
        growableByteBuffer.writeBytes(ByteConverter.reverseIfLittleEndianCopy(bank.getEncryptedPassword()));

        byte[] result = growableByteBuffer.toByteArray();
        return result;
    }

    /**
     * Writes every gain of the chosen bank as a float, then pads with zero bytes up to BAND_31's
     * band count. If the map has no entry for eqBank, bank is null and the size() call throws
     * NullPointerException.
     */
    private static void writeBandGains(GrowableByteBuffer buffer, MultiBandEq.EqBank eqBank, HashMap<MultiBandEq.EqBank, ArrayList<MultiBandEq.BandGain>> eqBankMap) throws IOException {
        ArrayList<MultiBandEq.BandGain> bank = eqBankMap.get(eqBank);
        int bankEqBandsCount = bank.size();
        int bandCount = MultiBandEq.BandType.BAND_31.getBandCount();

        for (int i = 0; i < bankEqBandsCount; i++) {
            MultiBandEq.BandGain bandGainData = bank.get(i);
            float gain = bandGainData.getGain();
            buffer.writeBytes(ByteConverter.fromFloat(gain));
        }

        // Padding is four bytes per missing band. For example, a list of 10 gains with a BAND_31
        // count of 31 gives diff 21 and 84 zero bytes. If the list is longer than the BAND_31
        // count, diff is negative and no padding is written.
        int diff = bandCount - bankEqBandsCount;
        int dummySize = diff * 4;
        if (dummySize > 0) {
            byte[] dummyData = new byte[dummySize];
            buffer.writeBytes(dummyData);
        }
    }

    /**
     * Writes a channel's crossover settings as one-byte values. A band-pass filter writes four
     * bytes (high-pass frequency and slope, then low-pass frequency and slope). A high-pass or
     * low-pass filter writes two. An UNKNOWN type writes nothing.
     */
    private static void writeFilter(GrowableByteBuffer buffer, SpeakerChannel speakerChannel, HashMap<SpeakerChannel, CrossoverFilter> filters) {
        CrossoverFilter filter = filters.get(speakerChannel);

        // With no stored filter, the byte count follows the channel's own filter type, so the
        // stream keeps the size readFilter will read for that channel. The values are FREQ_25HZ
        // and SLOPE_PASS.
        if (filter == null) {
            // データ登録無し
            switch (speakerChannel.getFilterType()) {
                case UNKNOWN:
                    Logger2.logWarning(logTag, "_putFilters() parameter error.");
                    break;
                case BPF: {
                    CrossoverFilter.FilterFrequency defaultFrequency = CrossoverFilter.FilterFrequency.FREQ_25HZ;
                    CrossoverFilter.FilterSlope defaultSlope = CrossoverFilter.FilterSlope.SLOPE_PASS;
                    buffer.writeByte((byte) defaultFrequency.getValue());
                    buffer.writeByte((byte) defaultSlope.getValue());
                    buffer.writeByte((byte) defaultFrequency.getValue());
                    buffer.writeByte((byte) defaultSlope.getValue());
                    break;
                }
                case HPF:
                case LPF: {
                    CrossoverFilter.FilterFrequency frequency = CrossoverFilter.FilterFrequency.FREQ_25HZ;
                    CrossoverFilter.FilterSlope slope = CrossoverFilter.FilterSlope.SLOPE_PASS;
                    buffer.writeByte((byte) frequency.getValue());
                    buffer.writeByte((byte) slope.getValue());
                    break;
                }
            }

        } else {
            // データ登録あり
            // Filter
            CrossoverFilter.FilterType filterType = filter.getFilterType();
            // With a stored filter, the byte count follows the filter's own type. readFilter sizes
            // its read by the channel's type instead, so the two types must agree to keep the
            // stream aligned.
            switch (filterType) {
                case UNKNOWN:
                    Logger2.logWarning(logTag, "_putFilters() parameter error.");
                    break;
                case BPF: {
                    CrossoverFilter.FilterFrequency frequency = filter.getHpfFrequency();
                    CrossoverFilter.FilterSlope slope = filter.getHpfSlope();
                    buffer.writeByte((byte) frequency.getValue());
                    buffer.writeByte((byte) slope.getValue());

                    frequency = filter.getLpfFrequency();
                    slope = filter.getLpfSlope();
                    buffer.writeByte((byte) frequency.getValue());
                    buffer.writeByte((byte) slope.getValue());
                    break;
                }
                case HPF: {
                    CrossoverFilter.FilterFrequency frequency = filter.getHpfFrequency();
                    CrossoverFilter.FilterSlope slope = filter.getHpfSlope();
                    buffer.writeByte((byte) frequency.getValue());
                    buffer.writeByte((byte) slope.getValue());
                    break;
                }
                case LPF: {
                    CrossoverFilter.FilterFrequency frequency = filter.getLpfFrequency();
                    CrossoverFilter.FilterSlope slope = filter.getLpfSlope();
                    buffer.writeByte((byte) frequency.getValue());
                    buffer.writeByte((byte) slope.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Writes one 13-byte speaker entry for the given position: a phase byte followed by level,
     * time alignment and extended level, each read back by readSpeaker as 4 bytes. Only the first
     * speaker in the list with that position is used.
     */
    private static void writeSpeaker(GrowableByteBuffer buffer, Speaker.SpeakerPosition speakerPositionType, List<Speaker> speakerList) throws IOException {

        boolean dataExists = false;
        for (Speaker speaker : speakerList) {
            Speaker.SpeakerPosition positionType = speaker.getPosition();
            if (positionType != speakerPositionType) {
                continue;
            }
            dataExists = true;

            //bool Phase
            boolean phase = speaker.isPositivePhase();
            buffer.writeByte(ByteConverter.toByte(phase));

            // float Level
            float level = speaker.getLevel();
            buffer.writeBytes(ByteConverter.fromFloat(level));

            // float Time Aliagnment
            float timeAlignment = speaker.getTimeAlignmentCm();
            buffer.writeBytes(ByteConverter.fromFloat(timeAlignment));

            // float Level Extended
            float levelExtended = speaker.getLevelExtended();
            buffer.writeBytes(ByteConverter.fromFloat(levelExtended));
            // The loop stops after the first match, so if several speakers share a position, only
            // the first one is written.
            break;
        }

        // When no speaker has this position, a placeholder entry is written (positive phase and
        // three 0.0 floats). This keeps the entry count that readSpeakers expects for the group.
        if (!dataExists) {
            // 対応するSPが見つからなかった場合
            Logger2.logWarning(logTag, "_putSpeaker Speaker is not exists. Type:" + speakerPositionType);
            buffer.writeByte(ByteConverter.toByte(true));
            buffer.writeBytes(ByteConverter.fromFloat(0.0F));
            buffer.writeBytes(ByteConverter.fromFloat(0.0F));
            buffer.writeBytes(ByteConverter.fromFloat(0.0F));
        }
    }

    /**
     * Always writes the same number of floats: BAND_13's code, which readEqBands also uses as its
     * count. A null list or a list of any other size is logged and replaced by that many zeros. A
     * null element inside a list of the right size is unboxed and throws NullPointerException.
     */
    private static void writeCancellingEq(GrowableByteBuffer buffer, ArrayList<Float> eqBandGainList) throws IOException {
        int bandCount = MultiBandEq.BandType.BAND_13.getCode();

        if ((eqBandGainList != null) && (eqBandGainList.size() == bandCount)) {
            for (int index = 0; index < bandCount; index++) {
                Float value = eqBandGainList.get(index);
                buffer.writeBytes(ByteConverter.fromFloat(value));
            }
        } else {
            // リストが無効な場合は、0で埋める
            Logger2.logError(logTag, "_putCancellingEQ() size error.");
            for (int index = 0; index < bandCount; index++) {
                buffer.writeBytes(ByteConverter.fromFloat(0.0F));
            }
        }
    }

    /**
     * Always writes exactly one float. A missing value is logged and written as 0.0 so that the
     * following field stays at its expected offset.
     */
    private static void writeCancellingTa(GrowableByteBuffer buffer, Float value) throws IOException {
        if (value == null) {
            Logger2.logError(logTag, "_putCancellingTA() CancellingTAValue is not exits.");
            buffer.writeBytes(ByteConverter.fromFloat(0.0F));

        } else {
            float timeValue = value.floatValue();
            buffer.writeBytes(ByteConverter.fromFloat(timeValue));
        }
    }

    /**
     * Writes the block in the order readTimeAlignment reads it: the enabled flag, the available
     * flag, the left and right cancelling EQ lists, then the left and right cancelling TA values.
     */
    private static void writeTimeAlignment(GrowableByteBuffer buffer, SourceCalibration timeAlignment) throws IOException {
        boolean enabled = timeAlignment.isEnabled();
        buffer.writeByte(ByteConverter.toByte(enabled));
        boolean useEasyTuneFlag = timeAlignment.isAvailable();
        buffer.writeByte(ByteConverter.toByte(useEasyTuneFlag));

        // _PutCancellingEQ
        CancellingEq cancellingEq = timeAlignment.getCancellingEq();
        HashMap<SourceCalibration.ChannelSide, ArrayList<Float>> eqMap = cancellingEq.getValues();

        ArrayList<Float> eqBandGainList = eqMap.get(SourceCalibration.ChannelSide.LEFT);
        writeCancellingEq(buffer, eqBandGainList);

        eqBandGainList = eqMap.get(SourceCalibration.ChannelSide.RIGHT);
        writeCancellingEq(buffer, eqBandGainList);

        // _PutCancellingTA
        CancellingTa cancellingTa = timeAlignment.getCancellingTa();
        HashMap<SourceCalibration.ChannelSide, Float> timeMap = cancellingTa.getValues();

        Float value = timeMap.get(SourceCalibration.ChannelSide.LEFT);
        writeCancellingTa(buffer, value);
        value = timeMap.get(SourceCalibration.ChannelSide.RIGHT);
        writeCancellingTa(buffer, value);
    }

    /**
     * Reads the gains for one bank slot. Only the first getBandCount() floats of the given band
     * type are kept. The rest of the BAND_31-sized slot is padding and is skipped.
     */
    private static ArrayList<MultiBandEq.BandGain> readBandGains(ByteArrayInputStream inputStream, MultiBandEq.BandType bandType) throws IOException, SettingsException {
        ArrayList<MultiBandEq.BandGain> gainList = new ArrayList<>();

        // BAND_31 に満たない分は0で埋められているため読み捨てる
        int activeBands = bandType.getBandCount();
        // For example, if a band type had 13 bands against a BAND_31 count of 31, this gives 18
        // bands of padding, which is 72 bytes skipped after the 13 floats.
        int clearBands = MultiBandEq.BandType.BAND_31.getBandCount() - activeBands;

        long readSize = 0;
        byte[] gainBytes = new byte[4];
        // gainBytes is reused on each pass. This works because each float is converted and stored
        // before the next read overwrites the array.
        for (int i = 0; i < activeBands; i++) {
            readSize = inputStream.read(gainBytes);
            if (4 != readSize) {
                throw new SettingsException("buffer index out of bounds");
            }

            float val = ByteConverter.readFloat(gainBytes);
            MultiBandEq.BandGain bandGain = new MultiBandEq.BandGain();
            bandGain.setGain(val);

            gainList.add(bandGain);
        }

        // パディングの読み捨て
        long skipSize = 4 * clearBands;
        // ByteArrayInputStream.skip returns fewer bytes than asked for when the stream ends early.
        // Comparing the result with skipSize turns a truncated padding area into
        // SettingsException.
        readSize = inputStream.skip(skipSize);
        if (skipSize != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        return gainList;
    }

    private static HashMap<SpeakerChannel, CrossoverFilter> readFilters(ByteArrayInputStream inputStream, SpeakerGroup speakerGroup) throws IOException, SettingsException {
        HashMap<SpeakerChannel, CrossoverFilter> filterMap = new HashMap<>();

        // UNKNOWN logs a warning and falls through, so the stream is parsed as four STANDARD
        // channels. The map keys and read order for each group are the ones encode writes.
        switch (speakerGroup) {
            case UNKNOWN:
                Logger2.logWarning(logTag, "_getFilters() SpeakerMode is invalid.");
                // falls through: read as STANDARD
            case STANDARD: {
                SpeakerChannel speakerChannel = SpeakerChannel.STANDARD_FRONT;
                CrossoverFilter crossoverFilter = readFilter(inputStream, speakerChannel);
                filterMap.put(speakerChannel, crossoverFilter);

                speakerChannel = SpeakerChannel.STANDARD_REAR;
                crossoverFilter = readFilter(inputStream, speakerChannel);
                filterMap.put(speakerChannel, crossoverFilter);

                speakerChannel = SpeakerChannel.STANDARD_REARSW;
                crossoverFilter = readFilter(inputStream, speakerChannel);
                filterMap.put(speakerChannel, crossoverFilter);

                speakerChannel = SpeakerChannel.SUBWOOFER;
                crossoverFilter = readFilter(inputStream, speakerChannel);
                filterMap.put(speakerChannel, crossoverFilter);
                break;
            }
            case NETWORK: {
                SpeakerChannel speakerChannel = SpeakerChannel.NETWORK_HIGH;
                CrossoverFilter crossoverFilter = readFilter(inputStream, speakerChannel);
                filterMap.put(speakerChannel, crossoverFilter);

                speakerChannel = SpeakerChannel.NETWORK_MID;
                crossoverFilter = readFilter(inputStream, speakerChannel);
                filterMap.put(speakerChannel, crossoverFilter);

                speakerChannel = SpeakerChannel.SUBWOOFER;
                crossoverFilter = readFilter(inputStream, speakerChannel);
                filterMap.put(speakerChannel, crossoverFilter);
                break;
            }
        }

        return filterMap;
    }

    /**
     * Reads a filter sized by the channel's filter type: four bytes for band-pass and two for
     * high-pass or low-pass. It returns null without reading anything when the type is UNKNOWN,
     * and readFilters stores that null in its map as it is.
     */
    private static CrossoverFilter readFilter(ByteArrayInputStream inputStream, SpeakerChannel speakerChannel) throws IOException, SettingsException {
        CrossoverFilter filter = null;
        CrossoverFilter.FilterType filterType = speakerChannel.getFilterType();
        long readSize = 0;
        byte[] bytes;

        switch (filterType) {
            case UNKNOWN:
                Logger2.logWarning(logTag, "_getFilter() invalid parameter.");
                break;

            case BPF: {
                filter = new CrossoverFilter();
                filter.setFilterType(filterType);

                bytes = new byte[1];
                // Each byte is converted and set on the filter before its length is checked. On a
                // short read the exception is thrown anyway, and the partly filled filter is
                // discarded with it.
                readSize = inputStream.read(bytes);
                byte hpfValue = ByteConverter.readByte(bytes);
                CrossoverFilter.FilterFrequency filterFrequency = CrossoverFilter.FilterFrequency.fromValue(hpfValue);
                filter.setHpfFrequency(filterFrequency);
                if (1 != readSize) {
                    throw new SettingsException("buffer index out of bounds");
                }

                bytes = new byte[1];
                readSize = inputStream.read(bytes);
                byte slopeValue = ByteConverter.readByte(bytes);
                CrossoverFilter.FilterSlope filterSlope = CrossoverFilter.FilterSlope.fromValue(slopeValue);
                filter.setHpfSlope(filterSlope);
                if (1 != readSize) {
                    throw new SettingsException("buffer index out of bounds");
                }

                bytes = new byte[1];
                readSize = inputStream.read(bytes);
                byte lpfValue = ByteConverter.readByte(bytes);
                CrossoverFilter.FilterFrequency lpfFrequency = CrossoverFilter.FilterFrequency.fromValue(lpfValue);
                filter.setLpfFrequency(lpfFrequency);
                if (1 != readSize) {
                    throw new SettingsException("buffer index out of bounds");
                }

                bytes = new byte[1];
                readSize = inputStream.read(bytes);
                byte lpfSlopeValue = ByteConverter.readByte(bytes);
                CrossoverFilter.FilterSlope lpfSlope = CrossoverFilter.FilterSlope.fromValue(lpfSlopeValue);
                filter.setLpfSlope(lpfSlope);
                if (1 != readSize) {
                    throw new SettingsException("buffer index out of bounds");
                }

                break;
            }
            case HPF: {
                filter = new CrossoverFilter();
                filter.setFilterType(filterType);

                bytes = new byte[1];
                readSize = inputStream.read(bytes);
                byte hpfValue = ByteConverter.readByte(bytes);
                CrossoverFilter.FilterFrequency filterFrequency = CrossoverFilter.FilterFrequency.fromValue(hpfValue);
                filter.setHpfFrequency(filterFrequency);
                if (1 != readSize) {
                    throw new SettingsException("buffer index out of bounds");
                }

                bytes = new byte[1];
                readSize = inputStream.read(bytes);
                byte slopeValue = ByteConverter.readByte(bytes);
                CrossoverFilter.FilterSlope filterSlope = CrossoverFilter.FilterSlope.fromValue(slopeValue);
                filter.setHpfSlope(filterSlope);
                if (1 != readSize) {
                    throw new SettingsException("buffer index out of bounds");
                }

                break;
            }
            case LPF: {
                filter = new CrossoverFilter();
                filter.setFilterType(filterType);

                bytes = new byte[1];
                readSize = inputStream.read(bytes);
                byte lpfValue = ByteConverter.readByte(bytes);
                CrossoverFilter.FilterFrequency filterFrequency = CrossoverFilter.FilterFrequency.fromValue(lpfValue);
                filter.setLpfFrequency(filterFrequency);
                if (1 != readSize) {
                    throw new SettingsException("buffer index out of bounds");
                }

                bytes = new byte[1];
                readSize = inputStream.read(bytes);
                byte slopeValue = ByteConverter.readByte(bytes);
                CrossoverFilter.FilterSlope filterSlope = CrossoverFilter.FilterSlope.fromValue(slopeValue);
                filter.setLpfSlope(filterSlope);
                if (1 != readSize) {
                    throw new SettingsException("buffer index out of bounds");
                }

                break;
            }
        }

        return filter;
    }

    /**
     * Reads one 13-byte speaker entry (a phase byte, then three 4-byte floats) and tags it with
     * the position the caller passes. The position itself is not stored in the stream.
     */
    private static Speaker readSpeaker(ByteArrayInputStream inputStream, Speaker.SpeakerPosition downSpeakerType) throws IOException, SettingsException {
        Speaker speaker = new Speaker();
        speaker.setPosition(downSpeakerType);

        long readSize = 0;
        byte[] bytes;

        // Phase
        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        speaker.setPositivePhase(ByteConverter.readBoolean(bytes));
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // Level
        bytes = new byte[4];
        readSize = inputStream.read(bytes);
        speaker.setLevel(ByteConverter.readFloat(bytes));
        if (4 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        bytes = new byte[4];
        readSize = inputStream.read(bytes);
        speaker.setTimeAlignmentCm(ByteConverter.readFloat(bytes));
        if (4 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        bytes = new byte[4];
        readSize = inputStream.read(bytes);
        speaker.setLevelExtended(ByteConverter.readFloat(bytes));
        if (4 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        return speaker;
    }

    /**
     * The order and count of positions follow the group: seven for STANDARD and five for NETWORK.
     * UNKNOWN reads no bytes and returns an empty list, in the same order encode writes the
     * speakers.
     */
    private static ArrayList<Speaker> readSpeakers(ByteArrayInputStream inputStream, SpeakerGroup speakerGroup) throws IOException, SettingsException {
        ArrayList<Speaker> speakerList = new ArrayList<>();

        switch (speakerGroup) {
            case STANDARD: {
                Speaker speaker1 = readSpeaker(inputStream, Speaker.SpeakerPosition.FRONT_L);
                Speaker speaker2 = readSpeaker(inputStream, Speaker.SpeakerPosition.FRONT_R);
                Speaker speaker3 = readSpeaker(inputStream, Speaker.SpeakerPosition.REAR_L);
                Speaker speaker4 = readSpeaker(inputStream, Speaker.SpeakerPosition.REAR_R);
                Speaker speaker5 = readSpeaker(inputStream, Speaker.SpeakerPosition.REAR_L_SW);
                Speaker speaker6 = readSpeaker(inputStream, Speaker.SpeakerPosition.REAR_R_SW);
                Speaker speaker7 = readSpeaker(inputStream, Speaker.SpeakerPosition.SW);
                speakerList.add(speaker1);
                speakerList.add(speaker2);
                speakerList.add(speaker3);
                speakerList.add(speaker4);
                speakerList.add(speaker5);
                speakerList.add(speaker6);
                speakerList.add(speaker7);
                break;
            }
            case NETWORK: {
                Speaker speaker1 = readSpeaker(inputStream, Speaker.SpeakerPosition.HIGH_L);
                Speaker speaker2 = readSpeaker(inputStream, Speaker.SpeakerPosition.HIGH_R);
                Speaker speaker3 = readSpeaker(inputStream, Speaker.SpeakerPosition.MID_L);
                Speaker speaker4 = readSpeaker(inputStream, Speaker.SpeakerPosition.MID_R);
                Speaker speaker5 = readSpeaker(inputStream, Speaker.SpeakerPosition.SW);
                speakerList.add(speaker1);
                speakerList.add(speaker2);
                speakerList.add(speaker3);
                speakerList.add(speaker4);
                speakerList.add(speaker5);
                break;

            }
            case UNKNOWN: {
                Logger2.logWarning(logTag, "_getSpeakers(). SpeakerMode invalid parameter error.");
                break;
            }
        }

        return speakerList;
    }

    /**
     * Reads one 4-byte float and throws SettingsException if fewer than four bytes were available.
     */
    private static float readFloat(ByteArrayInputStream inputStream) throws IOException, SettingsException {
        long readSize = 0;
        byte[] bytes;

        bytes = new byte[4];
        readSize = inputStream.read(bytes);
        float level = ByteConverter.readFloat(bytes);
        if (4 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        return level;
    }

    private static ArrayList<Float> readEqBands(ByteArrayInputStream inputStream) throws IOException, SettingsException {
        ArrayList<Float> eqList = new ArrayList<>();
        // The count is taken from BAND_13's code, the same expression writeCancellingEq uses. This
        // keeps the number of floats read equal to the number written.
        int cancelingEqCnt = MultiBandEq.BandType.BAND_13.getCode();
        long readSize = 0;
        byte[] bytes;

        for (int count = 0; count < cancelingEqCnt; count++) {
            bytes = new byte[4];
            readSize = inputStream.read(bytes);

            float val = ByteConverter.readFloat(bytes);
            eqList.add(val);

            if (4 != readSize) {
                throw new SettingsException("buffer index out of bounds");
            }
        }

        return eqList;
    }

    /**
     * Rebuilds the time-alignment block from the stream. It reads the enabled and available flags,
     * one cancelling EQ list per side (left first), then one cancelling TA float per side (left
     * first), mirroring writeTimeAlignment.
     */
    private static SourceCalibration readTimeAlignment(ByteArrayInputStream inputStream) throws IOException, SettingsException {
        SourceCalibration tAlign = new SourceCalibration();
        long readSize = 0;
        byte[] bytes;

        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        boolean tAlignActive = ByteConverter.readBoolean(bytes);
        tAlign.setEnabled(tAlignActive);
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        bytes = new byte[1];
        readSize = inputStream.read(bytes);
        boolean useEasyTuneFlag = ByteConverter.readBoolean(bytes);
        tAlign.setAvailable(useEasyTuneFlag);
        if (1 != readSize) {
            throw new SettingsException("buffer index out of bounds");
        }

        // Cancelling EQ
        HashMap<SourceCalibration.ChannelSide, ArrayList<Float>> eqMap = new HashMap<>();

        // L
        ArrayList<Float> eqList = readEqBands(inputStream);
        eqMap.put(SourceCalibration.ChannelSide.LEFT, eqList);

        // R
        eqList = readEqBands(inputStream);
        eqMap.put(SourceCalibration.ChannelSide.RIGHT, eqList);

        CancellingEq cancellingEq = new CancellingEq();
        cancellingEq.setValues(eqMap);
        // Fresh CancellingEq and CancellingTa objects are built from the maps and attached to the
        // new SourceCalibration, so no earlier values on the bank are reused.
        tAlign.withCancellingEq(cancellingEq);

        // Cancelling TA
        HashMap<SourceCalibration.ChannelSide, Float> taMap = new HashMap<>();

        // L
        float val = readFloat(inputStream);
        taMap.put(SourceCalibration.ChannelSide.LEFT, val);

        // R
        val = readFloat(inputStream);
        taMap.put(SourceCalibration.ChannelSide.RIGHT, val);

        CancellingTa cancellingTa = new CancellingTa();
        cancellingTa.setValues(taMap);
        tAlign.withCancellingTa(cancellingTa);

        return tAlign;
    }
}
