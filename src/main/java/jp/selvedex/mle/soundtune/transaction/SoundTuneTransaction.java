/*
 * Builds the payload of one outbound configuration packet for a sound-tuning device and carries it
 * between Android components as a Parcelable. Each public setter first stores a numeric configId
 * and then fills the shared frame buffer through a private builder. Some builders write bytes in a
 * fixed order themselves, and others turn settings into OpalSendData buffers through OpalParameter
 * and append their contents. toBytes later writes the Packet header, transactionId, configId and
 * the frame, and it sizes its stream from the same configId, so a setter has to run before
 * toBytes.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.selvedex.mle.pmg.util.OpalParameter;
import jp.selvedex.mle.pmg.util.OpalSendData;
import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.b.buffer.GrowableByteBuffer;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.ConfigurationRequests;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.FaderBalance;
import jp.selvedex.mle.soundtune.model.equalizer.SourceLevelAdjuster;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerChannel;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerGroup;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.service.SpeakerFilterHelper;

public final class SoundTuneTransaction extends Packet {
    private static final String TAG = "ASP[" + SoundTuneTransaction.class.getSimpleName() + "]";
    /**
     * Selects the request layout: resolvePacketSize and resolveTransactionId both switch on it,
     * and toBytes writes it right after the transactionId. It stays 0 until a setter or the Parcel
     * constructor changes it.
     */
    private int configId = 0;
    /**
     * Payload bytes that toBytes writes after configId. The SLA, rear-switch and default-config
     * builders replace it with a new buffer, while the OPAL-based builders append to whatever it
     * already holds, so two OPAL setters on one instance leave both payloads in it.
     */
    private GrowableByteBuffer frame = new GrowableByteBuffer();

    /**
     * Orders OpalSendData blocks by ascending configID; buildChannelPacket uses it so blocks are
     * concatenated in that order whatever order the helper returned them in.
     */
    private static final class OpalDataComparator implements Comparator<OpalSendData> {
        @Override
        public int compare(OpalSendData lhs, OpalSendData rhs) {
            // A negative result puts lhs first, so configID 2 sorts before configID 5.
            return lhs.configID - rhs.configID;
        }
    }

    private OpalDataComparator comparator = new OpalDataComparator();

    /**
     * Android calls this to rebuild a transaction from a Parcel; it delegates to the Parcel
     * constructor below.
     */
    public static final Parcelable.Creator<SoundTuneTransaction> CREATOR = new Parcelable.Creator<SoundTuneTransaction>() {
        @Override
        public SoundTuneTransaction createFromParcel(Parcel in) {
            return new SoundTuneTransaction(in);
        }

        @Override
        public SoundTuneTransaction[] newArray(int size) {
            return new SoundTuneTransaction[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: Packet's own fields through
     * super, then configId, then frame. Changing either side alone misaligns every later read.
     */
    public SoundTuneTransaction(Parcel in) {
        super(in);

        this.configId = in.readInt();
        // The typed readParcelable overload exists only from API 33 (TIRAMISU); older platforms
        // need the untyped overload, which returns the same GrowableByteBuffer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.frame = in.readParcelable(GrowableByteBuffer.class.getClassLoader(), GrowableByteBuffer.class);
        } else {
            this.frame = in.readParcelable(GrowableByteBuffer.class.getClassLoader());
        }
    }

    /**
     * Leaves configId at 0 and frame as an empty buffer until a setter runs.
     */
    public SoundTuneTransaction() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first because the Parcel constructor calls super(in) before
        // reading configId and frame.
        super.writeToParcel(dest, flags);

        dest.writeInt(this.configId);
        // Flags are written as 0 here, not passed on from the caller.
        dest.writeParcelable(this.frame, 0);
    }

    @Override
    public short getCode() {
        return 5;
    }

    @Override
    public byte[] toBytes() throws IOException {
        Logger2.debug(TAG, "getBytesData");
        final byte[] bytes;
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(resolvePacketSize());
        writeHeader(outputStream);

        outputStream.write(ByteConverter.fromLong(transactionId));
        outputStream.write(ByteConverter.fromInt(this.configId));

        outputStream.write(this.frame.toByteArray());
        bytes = outputStream.toByteArray();
        // Closing a ByteArrayOutputStream has no effect on the bytes already taken from it; the
        // array is copied out first.
        outputStream.close();

        // Builds the summary string only when debug output is on, so normal sends skip the string
        // building.
        if (isDebugEnabled()) {
            Logger2.debug(TAG, "Summary[" + toString() + "]");
        }
        return bytes;
    }

    @Override
    public int getMaxSize() {
        return 2000;
    }

    @Override
    public int getLength() {
        return resolveTransactionId();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(100);
        // Any exception while appending is logged, and whatever text was built up to that point is
        // still returned.
        try {
            builder.append("TransactionID: ");
            builder.append(transactionId);
            builder.append(", Class: ");
            builder.append(SoundTuneTransaction.class.getSimpleName());
            builder.append(", ConfigId: ");
            builder.append(configId);
        } catch (Exception e) {
            Logger2.debug(TAG, e.toString(), e);
        }
        return builder.toString();
    }

    /**
     * LRFB、Balanceの音場補正設定を送信する、configID は 0
     * @param sla SourceLevelAdjustor
     * @param faderBalance FaderBalance
     * @param speaker Speaker ArrayList
     */
    public void setSpeakerSettings(SourceLevelAdjuster sla, FaderBalance faderBalance, List<Speaker> speaker, SourceType sourceType){
        // An IOException from the builder is only logged, so frame may hold a partly written
        // payload while configId is already 0.
        try {
            configId = 0;
            buildSlaPacket(sla, faderBalance, speaker, sourceType);
        } catch (IOException e) {
            Logger2.error(TAG, e.toString());
        }
    }

    public void setRearSwitch(boolean isRearOn){
        // configId 9 sizes the packet with TOGGLE_CONFIG_LENGTH; the builder replaces frame with
        // four bytes.
        configId = 9;
        sendRearSwitchPacket(isRearOn);
    }

    /**
     * TA時間補正設定をキャンセル値と共に送信する、configID は 10
     * @param time_cancel キャンセル値
     * @param time_restore 設定値
     */
    public void setTimeAlignmentWithCancel(@NonNull int[] time_cancel, @NonNull int[] time_restore){
        // The cancel values go into the frame ahead of the restore values, in one concatenated
        // write, and configId 10 selects SPEAKER_CONFIG_LENGTH.
        configId = 10;
        buildTimeAlignmentPair(time_cancel, time_restore);
    }

    /**
     * TA時間補正設定を送信する、configID は 2
     * @param setting_tms 設定値
     */
    public void setTimeAlignmentSp(@NonNull int[] setting_tms){
        // configIds 1 and 2 share the same builder and the same size constants, so only the
        // configId written by toBytes tells the two requests apart.
        configId = 2;
        sendTimeAlignment(setting_tms);
    }

    /**
     * TA時間補正設定を送信する、configID は 1
     * @param setting 設定値
     */
    public void setTimeAlignment(@NonNull int[] setting){
        configId = 1;
        sendTimeAlignment(setting);
    }

    /**
     * EQ設定をキャンセル値と共に送信する、configID は 13
     * @param cut_cancel キャンセル値
     * @param cut_restore 設定値
     */
    public void setEqBandsWithCancel(@NonNull float[] cut_cancel, @NonNull float[] cut_restore){
        configId = 13;
        buildEqPair(cut_cancel, cut_restore);
    }

    /**
     * EQ設定を送信する、configID は 6
     * @param setting 設定
     */
    public void setEqBands(@NonNull float[] setting){
        // configIds 6 and 7 both run the 13-band EQ conversion and both map to FULL_CONFIG_LENGTH;
        // the float array is passed through unchanged.
        configId = 6;
        sendEqBands(setting);
    }

    /**
     * EQ設定を送信する、configID は 7
     * @param setting 設定
     */
    public void setEqGains(@NonNull float[] setting) {
        configId = 7;
        sendEqBands(setting);
    }

    /**
     * channel設定を送信する、configID はSTANDARD(11) or NETWORK(12)
     * @param speakerLayout alignment
     * @param spChannelCrossoverFilterMap filterData
     * @param speakerList speakerList
     */
    public void setChannelConfig(
            @NonNull SpeakerLayout speakerLayout, @NonNull HashMap<SpeakerChannel, CrossoverFilter> spChannelCrossoverFilterMap, @NonNull ArrayList<Speaker> speakerList){
        // A group other than STANDARD or NETWORK matches no case and leaves configId at whatever
        // an earlier call set.
        switch(speakerLayout.getGroup()){
            case STANDARD:
                configId = 11;
                break;
            case NETWORK:
                configId = 12;
                break;
        }
        buildChannelPacket(speakerLayout, spChannelCrossoverFilterMap, speakerList);
    }

    /**
     * 設定フレームを送信する、configID は 8
     */
    public void applyDefaultConfig(){
        // configId 8 selects FLAG_CONFIG_LENGTH; the builder replaces the frame and ignores any
        // earlier payload.
        configId = 8;
        sendConfigurationFrame();
    }

    /**
     * Maps configId to the packet length constant that toBytes uses as the stream's starting
     * capacity. No setter here assigns 3, 4 or 5; those values can only come in through the Parcel
     * constructor. Any other unlisted value is logged and gives 0.
     */
    private int resolvePacketSize() {
        int packetSize = 0;
        switch (this.configId) {
            case 0:
                packetSize = ConfigurationRequests.READ_CONFIG_LENGTH;
                break;
            case 2:
            case 1:
                packetSize = ConfigurationRequests.WRITE_CONFIG_LENGTH;
                break;
            case 3:
                packetSize = ConfigurationRequests.SAVE_CONFIG_LENGTH;
                break;
            case 4:
                packetSize = ConfigurationRequests.LOAD_CONFIG_LENGTH;
                break;
            case 5:
                packetSize = ConfigurationRequests.EXTENDED_CONFIG_LENGTH;
                break;
            case 6:
            case 7:
                packetSize = ConfigurationRequests.FULL_CONFIG_LENGTH;
                break;
            case 8:
                packetSize = ConfigurationRequests.FLAG_CONFIG_LENGTH;
                break;
            case 9:
                packetSize = ConfigurationRequests.TOGGLE_CONFIG_LENGTH;
                break;
            case 10:
                packetSize = ConfigurationRequests.SPEAKER_CONFIG_LENGTH;
                break;
            case 11:
                packetSize = ConfigurationRequests.EQ_CONFIG_LENGTH;
                break;
            case 12:
                packetSize = ConfigurationRequests.CROSSOVER_CONFIG_LENGTH;
                break;
            case 13:
                packetSize = ConfigurationRequests.BULK_CONFIG_LENGTH;
                break;
            default:
                Logger2.error(TAG, "configID is invalid.");
                break;
        }
        Logger2.debug(TAG, "packet size: " + packetSize);
        return packetSize;
    }

    /**
     * Maps configId to the totalSize of the matching request-field layout; this is what getLength
     * reports. The local named transactionId hides the inherited field of the same name inside
     * this method only. Unknown values are logged and give 0.
     */
    private int resolveTransactionId() {
        int transactionId = 0;
        switch (this.configId) {
            case 0:
                transactionId = ConfigurationRequests.ConfigReadRequestFields.totalSize();
                break;
            case 1:
            case 2:
                transactionId = ConfigurationRequests.ConfigWriteRequestFields.totalSize();
                break;
            case 3:
                transactionId = ConfigurationRequests.ConfigSaveRequestFields.totalSize();
                break;
            case 4:
                transactionId = ConfigurationRequests.ConfigLoadRequestFields.totalSize();
                break;
            case 5:
                transactionId = ConfigurationRequests.ConfigExtendedRequestFields.totalSize();
                break;
            case 6:
            case 7:
                transactionId = ConfigurationRequests.ConfigFullRequestFields.totalSize();
                break;
            case 8:
                transactionId = ConfigurationRequests.ConfigFlagRequestFields.totalSize();
                break;
            case 9:
                transactionId = ConfigurationRequests.ConfigToggleRequestFields.totalSize();
                break;
            case 10:
                transactionId = ConfigurationRequests.ConfigSpeakerRequestFields.totalSize();
                break;
            case 11:
                transactionId = ConfigurationRequests.ConfigEqRequestFields.totalSize();
                break;
            case 12:
                transactionId = ConfigurationRequests.ConfigCrossoverRequestFields.totalSize();
                break;
            case 13:
                transactionId = ConfigurationRequests.ConfigBulkRequestFields.totalSize();
                break;
            default:
                Logger2.error(TAG, "configID is invalid.");
                break;
        }
        return transactionId;
    }

    public int getConfigId() {
        return this.configId;
    }

    /**
     * Packs source levels, per-speaker levels, fader and balance into a new frame in a fixed byte
     * order. Positions with no speaker in the list keep 0x00 in both their level slot and their
     * extended slot.
     */
    private void buildSlaPacket(SourceLevelAdjuster sla, FaderBalance faderBalance, List<Speaker> speaker, SourceType sourceType) throws IOException {
        // Each source level is converted with its own SourceType, so the same numeric level can
        // map to different codes for car, SP and mix sources.
        byte carLevel = SpeakerFilterHelper.toSourceLevelCode(sla.getCarSourceLevel(), SourceType.CAR_SOURCE);
        byte spLevel = SpeakerFilterHelper.toSourceLevelCode(sla.getSpGenuineSourceLevel(), SourceType.SP_GENUINE_SOURCE);
        // The mix slot is encoded as MIX_OTHER_SOURCE only when the caller passes that type; every
        // other sourceType, null included, uses MIX_GENUINE_SOURCE.
        byte mixLevel = sourceType == SourceType.MIX_OTHER_SOURCE
                ? SpeakerFilterHelper.toSourceLevelCode(sla.getMixSourceLevel(), SourceType.MIX_OTHER_SOURCE)
                : SpeakerFilterHelper.toSourceLevelCode(sla.getMixSourceLevel(), SourceType.MIX_GENUINE_SOURCE);
        byte spOtherLevel = SpeakerFilterHelper.toSourceLevelCode(sla.getSpOtherSourceLevel(), SourceType.SP_OTHER_SOURCE);

        byte speakerFL = 0x00;
        byte speakerFR = 0x00;
        byte speakerRL = 0x00;
        byte speakerRR = 0x00;
        byte speakerSW = 0x00;
        byte speakerRearSW = 0x00;
        byte speakerExtendFL = 0x00;
        byte speakerExtendFR = 0x00;
        byte speakerExtendRL = 0x00;
        byte speakerExtendRR = 0x00;
        byte speakerExtendRearSW = 0x00;
        byte speakerExtendSW = 0x00;
        // Paired positions share one slot: FRONT_L and HIGH_L both fill FL, REAR_L and MID_L both
        // fill RL. If both of a pair appear, the later one in the list wins; with [FRONT_L,
        // HIGH_L], the HIGH_L level is written. Positions not listed are ignored.
        for (Speaker s : speaker) {
            switch (s.getPosition()) {
                case FRONT_L:
                case HIGH_L:
                    speakerFL = SpeakerFilterHelper.toLevelCode(s.getLevel());
                    // The cast keeps only the low 8 bits of the extended level, so 300 (0x12C) is
                    // sent as 0x2C, which is 44.
                    speakerExtendFL = (byte) s.getLevelExtended();
                    break;
                case FRONT_R:
                case HIGH_R:
                    speakerFR = SpeakerFilterHelper.toLevelCode(s.getLevel());
                    speakerExtendFR = (byte) s.getLevelExtended();
                    break;
                case REAR_L:
                case MID_L:
                    speakerRL = SpeakerFilterHelper.toLevelCode(s.getLevel());
                    speakerExtendRL = (byte) s.getLevelExtended();
                    break;
                case REAR_R:
                case MID_R:
                    speakerRR = SpeakerFilterHelper.toLevelCode(s.getLevel());
                    speakerExtendRR = (byte) s.getLevelExtended();
                    break;
                case REAR_R_SW:
                    speakerRearSW = SpeakerFilterHelper.toLevelCode(s.getLevel());
                    speakerExtendRearSW = (byte) s.getLevelExtended();
                    break;
                case SW:
                    speakerSW = SpeakerFilterHelper.toLevelCode(s.getLevel());
                    speakerExtendSW = (byte) s.getLevelExtended();
                    break;
                default:
                    break;
            }
        }
        int fader = faderBalance.getFader();
        byte faderFront = 0;
        byte faderRear = 0;
        byte[] splResult1 = new byte[1];
        byte[] splResult2 = new byte[1];
        // The one-element arrays serve as output parameters; the helper writes the front and rear
        // halves into them, and they are read back right after the call.
        SpeakerFilterHelper.splitLevelBytes(fader, splResult1, splResult2);
        faderFront = splResult1[0];
        faderRear = splResult2[0];

        byte balanceLeft = 0;
        byte balanceRight = 0;
        int balance = faderBalance.getBalance();
        byte[] splResult3 = new byte[1];
        byte[] splResult4 = new byte[1];
        // Balance is split the same way into left and right bytes, but through a separate helper
        // from the one used for the fader.
        SpeakerFilterHelper.splitBalanceBytes(balance, splResult3, splResult4);
        balanceLeft = splResult3[0];
        balanceRight = splResult4[0];

        // Starts a new buffer sized from the CONFIGURATION field of the read layout, which
        // discards any earlier frame content before the bytes below are appended in order.
        this.frame = new GrowableByteBuffer(ConfigurationRequests.ConfigReadRequestFields.CONFIGURATION.getSize());
        this.frame.writeBytes(ByteConverter.toByteArray(carLevel));
        this.frame.writeBytes(ByteConverter.toByteArray(spLevel));
        this.frame.writeBytes(ByteConverter.toByteArray(mixLevel));
        this.frame.writeBytes(ByteConverter.toByteArray(spOtherLevel));
        this.frame.writeBytes(ByteConverter.toByteArray(speakerFL));  //fl
        this.frame.writeBytes(ByteConverter.toByteArray(speakerFR));  //fr
        this.frame.writeBytes(ByteConverter.toByteArray(speakerRL));  //rl
        this.frame.writeBytes(ByteConverter.toByteArray(speakerRR));  //rr
        this.frame.writeBytes(ByteConverter.toByteArray(speakerSW)); //sw
        this.frame.writeBytes(ByteConverter.toByteArray(speakerRearSW)); //rearsw
        this.frame.writeBytes(ByteConverter.toByteArray(faderFront));   //fader front
        this.frame.writeBytes(ByteConverter.toByteArray(faderRear));    //fader rear
        this.frame.writeBytes(ByteConverter.toByteArray(balanceLeft));  //balancel
        this.frame.writeBytes(ByteConverter.toByteArray(balanceRight));  //balancer
        this.frame.writeBytes(ByteConverter.toByteArray(speakerExtendFL));  //FL extend
        this.frame.writeBytes(ByteConverter.toByteArray(speakerExtendFR));  //FR extend
        this.frame.writeBytes(ByteConverter.toByteArray(speakerExtendRL));  //RL extend
        this.frame.writeBytes(ByteConverter.toByteArray(speakerExtendRR));  //RR extend
        this.frame.writeBytes(ByteConverter.toByteArray(speakerExtendSW)); //Pextend
        this.frame.writeBytes(ByteConverter.toByteArray(speakerExtendRearSW)); //RearPextend
        // The values from here to the end of the frame are constants that no argument changes; the
        // last write adds three zero bytes.
        this.frame.writeBytes(ByteConverter.fromShort((short)16));     //beep A N
        this.frame.writeBytes(ByteConverter.fromShort((short)62));     //beep A D
        this.frame.writeBytes(ByteConverter.toByteArray((byte)-20));   //beep B
        this.frame.writeBytes(new byte[3]);

        // The log repeats each byte in the order it was written, so a captured frame can be
        // matched field by field.
        Logger2.debug(TAG, "[OPAL INPUT] ConfigID : " + configId
                + "\nSLA Car       : " + carLevel
                + "\nSLA SP        : " + spLevel
                + "\nSLA MIX       : " + mixLevel
                + "\nSLA SP OTHER  : " + spOtherLevel
                + "\nSpeaker FL    : " + speakerFL
                + "\nSpeaker FR    : " + speakerFR
                + "\nSpeaker RL    : " + speakerRL
                + "\nSpeaker RR    : " + speakerRR
                + "\nSpeaker P     : " + speakerSW
                + "\nSpeaker PRear : " + speakerRearSW
                + "\nFader Front   : " + faderFront
                + "\nFader Rear    : " + faderRear
                + "\nBalance Left  : " + balanceLeft
                + "\nBalance Right : " + balanceRight
                + "\nExtend FL     : " + speakerExtendFL
                + "\nExtend FR     : " + speakerExtendFR
                + "\nExtend RL     : " + speakerExtendRL
                + "\nExtend RR     : " + speakerExtendRR
                + "\nExtend P      : " + speakerExtendSW
                + "\nExtend PRear  : " + speakerExtendRearSW
                + "\nBeep A N      : 16"
                + "\nBeep A D      : 62"
                + "\nBeep B        : -20");
    }

    /**
     * Replaces the frame with a new buffer sized from the flag layout's CONFIGURATION field; the
     * payload ignores all earlier state.
     */
    private void sendConfigurationFrame() {
        this.frame = new GrowableByteBuffer(ConfigurationRequests.ConfigFlagRequestFields.CONFIGURATION.getSize());
        // ten fixed 4-byte values; stops at the first write error
        for(int i = 0; i< 10; i++){
            try {
                // The same constant is converted on every pass, so all ten entries are identical.
                byte[] bumode = ByteConverter.fromInt(134217728);
                this.frame.writeBytes(bumode);
            } catch (IOException e) {
                Logger2.error(TAG, e.toString());
                break;
            }
        }
        Logger2.debug(TAG, "[OPAL INPUT] ConfigID : "+configId);
    }

    /**
     * When Make13BandEQ returns null, only an error is logged and the frame is left as it was, so
     * a later toBytes sends the earlier frame under the new configId.
     */
    private void sendEqBands(@NonNull float[] eqBands){
        OpalParameter opalParameter = new OpalParameter();
        OpalSendData opalSendData = opalParameter.Make13BandEQ(eqBands);
        if (opalSendData == null) {
            Logger2.error(TAG, "Make13BandEQ() return null");
        } else {
            String eqBandsStr = Arrays.toString(eqBands);
            Logger2.debug(TAG, "[OPAL INPUT] ConfigID : " + configId);
            Logger2.debug(TAG, "[OPAL INPUT] EQ gains : " + eqBandsStr);
            // The EQ bytes are appended, not written to a new frame, so the frame must be empty
            // beforehand for the payload to hold only this EQ block.
            sendOpalData(opalSendData);
        }
    }

    /**
     * Same flow as sendEqBands, but through MakeTimeAlignment: a null result logs and leaves the
     * frame unchanged, and a good one is appended.
     */
    private void sendTimeAlignment(@NonNull int[] timeAlignment){
        OpalParameter opalParameter = new OpalParameter();
        OpalSendData opalSendData = opalParameter.MakeTimeAlignment(timeAlignment);
        if (opalSendData == null) {
            Logger2.error(TAG, "MakeTimeAlignment() return null");
        } else {
            String timeAlignmentArray = Arrays.toString(timeAlignment);
            Logger2.debug(TAG, "[OPAL INPUT] ConfigID : " + configId);
            Logger2.debug(TAG, "[OPAL INPUT] ChannelArray : " + timeAlignmentArray);
            sendOpalData(opalSendData);
        }
    }

    /**
     * Replaces the frame with four bytes: 1 or 0 for the switch, then three zero bytes. On an
     * IOException the frame keeps only the bytes written before the failure.
     */
    private void sendRearSwitchPacket(boolean isEnable){
        this.frame = new GrowableByteBuffer(ConfigurationRequests.ConfigToggleRequestFields.CONFIGURATION.getSize());
        try {
            this.frame.writeBytes(ByteConverter.toByteArray((isEnable) ? (byte) 1 : (byte) 0)); //rear switch state
            this.frame.writeBytes(ByteConverter.toByteArray((byte)0));   //multi iir state
            this.frame.writeBytes(ByteConverter.toByteArray((byte)0));   //multi iir selector A
            this.frame.writeBytes(ByteConverter.toByteArray((byte)0));   //multi iir selector B
        } catch (IOException e) {
            Logger2.error(TAG, e.toString());
        }

        Logger2.debug(TAG, "[OPAL INPUT] ConfigID : " + this.configId
                + "\nRearSWEnabled     : "+(isEnable ? 1 : 0)
                + "\nMultiIIREnabled   : " + 0
                + "\nMultiIIRSelectorA : " + 0
                + "\nMultiIIRSelectorB : " + 0
                + "\n");
    }

    /**
     * Copies capacity() bytes with a relative get, which starts at the buffer's current position
     * and throws BufferUnderflowException if fewer bytes remain. The buffer must therefore still
     * be at position 0, and the read advances it, so the same OpalSendData cannot be copied twice.
     */
    private void sendOpalData(OpalSendData opalSendData) {
        try {
            ByteBuffer buffer = opalSendData.data;
            byte[] bufArray = new byte[buffer.capacity()];
            buffer.get(bufArray);
            this.frame.writeBytes(bufArray);
        } catch (IOException e) {
            Logger2.error(TAG, e.toString());
        }
    }

    /**
     * Joins all blocks into one array before a single write. With capacities 20 and 30 the array
     * holds 50 bytes: the first block at 0–19 and the second at 20–49. An empty list writes zero
     * bytes.
     */
    private void sendOpalDataList(List<OpalSendData> dataList){
        int totalLength = 0;
        for(OpalSendData data: dataList){
            totalLength += data.data.capacity();
        }
        int pos = 0;
        byte[] bufArray = new byte[totalLength];
        for(OpalSendData data: dataList){
            ByteBuffer buffer = data.data;
            int dataSize = buffer.capacity();
            // Same precondition as sendOpalData: each buffer's remaining bytes must equal its
            // capacity, or this get throws before anything reaches the frame.
            buffer.get(bufArray, pos, dataSize);
            pos += dataSize;
        }
        try {
            this.frame.writeBytes(bufArray);
        } catch (IOException e) {
            Logger2.error(TAG, e.toString());
        }
    }

    /**
     * Both conversions must succeed; if either returns null, nothing is written, so the frame
     * never holds a cancel block without its restore block.
     */
    private void buildTimeAlignmentPair(@NonNull int[] timeAlignmentCancel, @NonNull int[] timeAlignment){
        OpalParameter opalParameter = new OpalParameter();
        OpalSendData dataCancel = opalParameter.MakeTimeAlignment(timeAlignmentCancel);
        OpalSendData data = opalParameter.MakeTimeAlignment(timeAlignment);
        if (dataCancel == null || data == null) {
            Logger2.error(TAG, "MakeTimeAlignment() return null");
        } else {
            String arrayCancel = Arrays.toString(timeAlignmentCancel);
            String array = Arrays.toString(timeAlignment);
            Logger2.debug(TAG, "[OPAL INPUT] ConfigID  : " + configId);
            Logger2.debug(TAG, "[OPAL INPUT] TA Cancel : " + arrayCancel);
            Logger2.debug(TAG, "[OPAL INPUT] TA        : " + array);
            List<OpalSendData> dataList = new ArrayList<>();
            dataList.add(dataCancel);
            dataList.add(data);
            sendOpalDataList(dataList);
        }
    }

    /**
     * Same pairing rule as buildTimeAlignmentPair, for EQ gains: cancel first, then restore, or
     * nothing at all.
     */
    private void buildEqPair(@NonNull float[] gainsCancel, @NonNull float[] gains){
        OpalParameter opalParameter = new OpalParameter();
        OpalSendData dataCancel = opalParameter.Make13BandEQ(gainsCancel);
        OpalSendData data = opalParameter.Make13BandEQ(gains);
        if (dataCancel == null || data == null) {
            Logger2.error(TAG, "Make13BandEQ() return null");
        } else {
            String arrayCancel = Arrays.toString(gainsCancel);
            String array = Arrays.toString(gains);
            Logger2.debug(TAG, "[OPAL INPUT] ConfigID  : " + configId);
            Logger2.debug(TAG, "[OPAL INPUT] EQ Cancel : " + arrayCancel);
            Logger2.debug(TAG, "[OPAL INPUT] EQ        : " + array);
            List<OpalSendData> dataList = new ArrayList<>();
            dataList.add(dataCancel);
            dataList.add(data);
            sendOpalDataList(dataList);
        }
    }

    /**
     * Picks a SpeakerFilterHelper builder by group and layout, then sorts the resulting blocks by
     * configID and appends them. A layout no branch matches gives null; that is logged and nothing
     * is written. A channel missing from the map is passed to the helper as null.
     */
    private void buildChannelPacket(@NonNull SpeakerLayout speakerLayout, @NonNull HashMap<SpeakerChannel, CrossoverFilter> spChannelCrossoverFilterMap, @NonNull ArrayList<Speaker> speakerList){
        SpeakerGroup sg = speakerLayout.getGroup();
        List<OpalSendData>dataList;
        final OpalSendData[] opalSendDataArray;
        // Subwoofer phase comes from the speaker list and the layout's rear-split flag; only the
        // builders that take a subwoofer receive it.
        boolean isPositive = Speaker.isSubwooferPositivePhase(speakerList, speakerLayout.hasRearSwSplit());
        if (sg == SpeakerGroup.NETWORK) {
            final CrossoverFilter ct = spChannelCrossoverFilterMap.get(SpeakerChannel.NETWORK_HIGH);
            final CrossoverFilter it = spChannelCrossoverFilterMap.get(SpeakerChannel.NETWORK_MID);
            switch (speakerLayout) {
                case NETWORK_HL_HR_ML_MR: {
                    opalSendDataArray = SpeakerFilterHelper.buildFilterNetworkData(ct, it);
                    break;
                }
                case NETWORK_HL_HR_ML_MR_SW: {
                    final CrossoverFilter subwoofer = spChannelCrossoverFilterMap.get(SpeakerChannel.SUBWOOFER);
                    opalSendDataArray = SpeakerFilterHelper.buildSpeakerFilterNetworkData(ct, it, subwoofer, isPositive);
                    break;
                }
                default: {
                    opalSendDataArray = null;
                    break;
                }
            }
        }else {
            // A layout with the rear subwoofer split uses STANDARD_FRONT and STANDARD_REARSW
            // whatever its specific layout value is, so the switch below never sees such layouts.
            if (speakerLayout.hasRearSwSplit()){
                //standard layout with split rear subwoofer
                final CrossoverFilter filter =  spChannelCrossoverFilterMap.get(SpeakerChannel.STANDARD_REARSW);
                opalSendDataArray = SpeakerFilterHelper.buildStandardRearFilterData(spChannelCrossoverFilterMap.get(SpeakerChannel.STANDARD_FRONT), filter, isPositive);
            }else{
                switch (speakerLayout) {
                    case STANDARD_FL_FR: {
                        opalSendDataArray = SpeakerFilterHelper.buildStandardFilterNetworkData(spChannelCrossoverFilterMap.get(SpeakerChannel.STANDARD_FRONT), null);
                        break;
                    }
                    case STANDARD_FL_FR_RL_RR: {
                        opalSendDataArray = SpeakerFilterHelper.buildStandardFilterNetworkData(spChannelCrossoverFilterMap.get(SpeakerChannel.STANDARD_FRONT), spChannelCrossoverFilterMap.get(SpeakerChannel.STANDARD_REAR));
                        break;
                    }
                    case STANDARD_FL_FR_RL_RR_SW:{
                        opalSendDataArray = SpeakerFilterHelper.buildStandardFilterModeData(spChannelCrossoverFilterMap.get(SpeakerChannel.STANDARD_FRONT), spChannelCrossoverFilterMap.get(SpeakerChannel.STANDARD_REAR),spChannelCrossoverFilterMap.get(SpeakerChannel.SUBWOOFER), isPositive);
                        break;
                    }
                    case STANDARD_FL_FR_SW:{
                        opalSendDataArray = SpeakerFilterHelper.buildStandardFilterModeData(spChannelCrossoverFilterMap.get(SpeakerChannel.STANDARD_FRONT), null, spChannelCrossoverFilterMap.get(SpeakerChannel.SUBWOOFER), isPositive);
                        break;
                    }
                    default: {
                        opalSendDataArray = null;
                        break;
                    }
                }
            }
        }
        if (opalSendDataArray == null) {
            Logger2.error(TAG, "opalSendDataArray == null");
        }
        else{
            // Arrays.asList is backed by the array, so the sort reorders the array in place;
            // blocks with configIDs 5, 2, 9 are written as 2, 5, 9.
            dataList = Arrays.asList(opalSendDataArray);
            Collections.sort(dataList, this.comparator);
            sendOpalDataList(dataList);
        }
    }

    /**
     * Converts each speaker's time alignment in cm with toAngleCode and writes the codes into
     * fixed slots of the caller's array: 0 and 1 front or high, 2 and 3 rear or mid, 4 subwoofer.
     * Slots a layout doesn't use keep their old values, and layouts not listed leave the array
     * unchanged.
     */
    public static void fillChannelArray(int[] array, List<Speaker> speakerArrayList, SpeakerLayout speakerLayout) {
        HashMap<Speaker.SpeakerPosition, Integer> timeAlignmentMap = new HashMap<>();
        int vol;
        for (Speaker s : speakerArrayList) {
            vol = SpeakerFilterHelper.toAngleCode(s.getTimeAlignmentCm());
            // A later speaker with the same position replaces the earlier entry, so only the last
            // one's value is used.
            timeAlignmentMap.put(s.getPosition(), vol);
        }

        switch (speakerLayout) {
            case STANDARD_FL_FR:
                // If the list has no speaker for a slot this layout needs, get returns null and
                // unboxing it throws NullPointerException; the array also needs at least five
                // elements for layouts that write slot 4.
                array[0] = timeAlignmentMap.get(Speaker.SpeakerPosition.FRONT_L);
                array[1] = timeAlignmentMap.get(Speaker.SpeakerPosition.FRONT_R);
                break;
            case STANDARD_FL_FR_SW:
                array[0] = timeAlignmentMap.get(Speaker.SpeakerPosition.FRONT_L);
                array[1] = timeAlignmentMap.get(Speaker.SpeakerPosition.FRONT_R);
                array[4] = timeAlignmentMap.get(Speaker.SpeakerPosition.SW);
                break;
            // Only FL, FR and the subwoofer are filled for this layout; slots 2 and 3 keep
            // whatever the caller put there.
            case STANDARD_FL_FR_RLSW_RRSW:
                array[0] = timeAlignmentMap.get(Speaker.SpeakerPosition.FRONT_L);
                array[1] = timeAlignmentMap.get(Speaker.SpeakerPosition.FRONT_R);
                array[4] = timeAlignmentMap.get(Speaker.SpeakerPosition.SW);
                break;
            case STANDARD_FL_FR_RL_RR:
                array[0] = timeAlignmentMap.get(Speaker.SpeakerPosition.FRONT_L);
                array[1] = timeAlignmentMap.get(Speaker.SpeakerPosition.FRONT_R);
                array[2] = timeAlignmentMap.get(Speaker.SpeakerPosition.REAR_L);
                array[3] = timeAlignmentMap.get(Speaker.SpeakerPosition.REAR_R);
                break;
            case STANDARD_FL_FR_RL_RR_SW:
                array[0] = timeAlignmentMap.get(Speaker.SpeakerPosition.FRONT_L);
                array[1] = timeAlignmentMap.get(Speaker.SpeakerPosition.FRONT_R);
                array[2] = timeAlignmentMap.get(Speaker.SpeakerPosition.REAR_L);
                array[3] = timeAlignmentMap.get(Speaker.SpeakerPosition.REAR_R);
                array[4] = timeAlignmentMap.get(Speaker.SpeakerPosition.SW);
                break;
            case NETWORK_HL_HR_ML_MR:
                array[0] = timeAlignmentMap.get(Speaker.SpeakerPosition.HIGH_L);
                array[1] = timeAlignmentMap.get(Speaker.SpeakerPosition.HIGH_R);
                array[2] = timeAlignmentMap.get(Speaker.SpeakerPosition.MID_L);
                array[3] = timeAlignmentMap.get(Speaker.SpeakerPosition.MID_R);
                break;
            case NETWORK_HL_HR_ML_MR_SW:
                array[0] = timeAlignmentMap.get(Speaker.SpeakerPosition.HIGH_L);
                array[1] = timeAlignmentMap.get(Speaker.SpeakerPosition.HIGH_R);
                array[2] = timeAlignmentMap.get(Speaker.SpeakerPosition.MID_L);
                array[3] = timeAlignmentMap.get(Speaker.SpeakerPosition.MID_R);
                array[4] = timeAlignmentMap.get(Speaker.SpeakerPosition.SW);
                break;
        }
    }
}
