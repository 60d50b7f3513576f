/*
 * Round-trips requests without a session. exchange() gives each request the next transaction id,
 * frames it with PacketPacker.pack2, lets ProcessorCore.handle answer it and decodes the single
 * answer with PacketUnpacker.unpack2. ProcessorCore keeps its state across calls within a test, so
 * a write followed by a read returns what was written. Status notices are built directly by
 * ProcessorCore and decoded. Frames altered by hand check that unpack2 gives null when it cannot
 * decode.
 */
package jp.selvedex.mle.soundtune.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.mle.soundtune.model.UserConfigurationData;
import jp.selvedex.mle.soundtune.model.equalizer.Bank;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorErrorFlags;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.response.AspMessage;
import jp.selvedex.mle.soundtune.response.BankTargetMessage;
import jp.selvedex.mle.soundtune.response.BasicResponse;
import jp.selvedex.mle.soundtune.response.BasicStatusResponse;
import jp.selvedex.mle.soundtune.response.ChannelMuteResponse;
import jp.selvedex.mle.soundtune.response.ClashReportResponse;
import jp.selvedex.mle.soundtune.response.ConfigResponse;
import jp.selvedex.mle.soundtune.response.ConfigurationTableMessage;
import jp.selvedex.mle.soundtune.response.DeviceIdResponse;
import jp.selvedex.mle.soundtune.response.DrivingStateResponse;
import jp.selvedex.mle.soundtune.response.ExtendedStatusResponse;
import jp.selvedex.mle.soundtune.response.FwVersionResponse;
import jp.selvedex.mle.soundtune.response.ModeResponse;
import jp.selvedex.mle.soundtune.response.ModeVolumeStateResponse;
import jp.selvedex.mle.soundtune.response.MuteStateMessage;
import jp.selvedex.mle.soundtune.response.MuteStateResponse;
import jp.selvedex.mle.soundtune.response.MuteStateResponse2;
import jp.selvedex.mle.soundtune.response.OpenStatusResponse;
import jp.selvedex.mle.soundtune.response.ReplyResponse;
import jp.selvedex.mle.soundtune.response.SimpleAckResponse;
import jp.selvedex.mle.soundtune.response.SimpleStatusResponse;
import jp.selvedex.mle.soundtune.response.SpeakerMuteResponse;
import jp.selvedex.mle.soundtune.response.SpeakerMuteStatus;
import jp.selvedex.mle.soundtune.response.StatusMessage;
import jp.selvedex.mle.soundtune.response.StatusOnlyResponse;
import jp.selvedex.mle.soundtune.response.SyncStateResponse;
import jp.selvedex.mle.soundtune.response.SystemErrorResponse;
import jp.selvedex.mle.soundtune.response.UserConfigurationResponse;
import jp.selvedex.mle.soundtune.response.UserLogResponse;
import jp.selvedex.mle.soundtune.response.VolumeMessage;
import jp.selvedex.mle.soundtune.response.VolumeResponse;
import jp.selvedex.mle.soundtune.status.DrivingStateStatus;
import jp.selvedex.mle.soundtune.status.MuteStatus;
import jp.selvedex.mle.soundtune.status.SystemErrorStatus;
import jp.selvedex.mle.soundtune.status.VolumeStatus;
import jp.selvedex.mle.soundtune.transaction.AlertRequest;
import jp.selvedex.mle.soundtune.transaction.BasicRequestPacket;
import jp.selvedex.mle.soundtune.transaction.ChannelListPacket;
import jp.selvedex.mle.soundtune.transaction.ConfigIdRequest;
import jp.selvedex.mle.soundtune.transaction.EnableFlagTransaction;
import jp.selvedex.mle.soundtune.transaction.GetBytesDataTransaction;
import jp.selvedex.mle.soundtune.transaction.GetVolumeTransaction;
import jp.selvedex.mle.soundtune.transaction.MuteStatePacket;
import jp.selvedex.mle.soundtune.transaction.MuteStateReplyPacket;
import jp.selvedex.mle.soundtune.transaction.Packet;
import jp.selvedex.mle.soundtune.transaction.ReadRequestPacket;
import jp.selvedex.mle.soundtune.transaction.ReadStatusTransaction;
import jp.selvedex.mle.soundtune.transaction.ResetRequestPacket;
import jp.selvedex.mle.soundtune.transaction.SetMuteTransaction;
import jp.selvedex.mle.soundtune.transaction.SetPresetTransaction;
import jp.selvedex.mle.soundtune.transaction.SetStringTransaction;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest03;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest04;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest10;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest12;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest14;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest16;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest20;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest23;
import jp.selvedex.mle.soundtune.transaction.SoundTuneRequest28;
import jp.selvedex.mle.soundtune.transaction.SoundTuneTransaction;
import jp.selvedex.mle.soundtune.transaction.SourceModeTransaction;
import jp.selvedex.mle.soundtune.transaction.StatusRequestPacket2;
import jp.selvedex.mle.soundtune.transaction.SyncWordPacket;
import jp.selvedex.mle.soundtune.transaction.TimeoutRequestPacket;
import jp.selvedex.mle.soundtune.transaction.UserConfigurationPacket;
import jp.selvedex.mle.soundtune.transaction.VolumePacket;
import jp.selvedex.mle.standin.processor.ProcessorCore;

/**
 * Requests framed by PacketPacker, answered by the processor stand-in, and the answers unframed
 * and decoded by PacketUnpacker into the reply and status kinds.
 */
@RunWith(RobolectricTestRunner.class)
public class AspPacketCodecTest {

    private final ProcessorCore processor = new ProcessorCore();
    /**
     * Incremented before use, so the first request gets 101. The tests read this field after
     * exchange() to compare it with the id the reply echoes.
     */
    private long transactionId = 100;

    private AspMessage exchange(Packet request) throws IOException {
        request.setTransactionId(++transactionId);
        List<byte[]> answers = processor.handle(PacketPacker.pack2(request));
        // Each request must get exactly one answer frame; the failure message names the request
        // class.
        assertEquals(request.getClass().getSimpleName(), 1, answers.size());
        return PacketUnpacker.unpack2(answers.get(0));
    }

    @Test
    public void everyRequestGetsTheReplyOfItsCodeDecoded() throws IOException {
        // the reads that find nothing stored say so with status -9
        assertEquals(-9, exchange(new ReadRequestPacket()).getStatus());
        assertEquals(-9, exchange(new GetVolumeTransaction()).getStatus());
        // The pairs run in order against the one ProcessorCore, so the table's order counts:
        // UserConfigurationPacket stores a record just before GetVolumeTransaction, which earlier
        // found nothing, is expected to decode to a user configuration.
        Object[][] pairs = {
                {new SyncWordPacket(), SyncStateResponse.class},
                {new SetStringTransaction(), OpenStatusResponse.class},
                {new ReadStatusTransaction(), BasicResponse.class},
                {new SoundTuneRequest03(), FwVersionResponse.class},
                {new SoundTuneRequest04(), DeviceIdResponse.class},
                {rearSwitch(), jp.selvedex.mle.soundtune.response.ConfigStatusResponse.class},
                {new ConfigIdRequest(), ConfigResponse.class},
                {new SetMuteTransaction(), SimpleStatusResponse.class},
                {new UserConfigurationPacket(), BankTargetMessage.class},
                {new GetVolumeTransaction(), UserConfigurationResponse.class},
                {new SoundTuneRequest10(), UserLogResponse.class},
                {new SourceModeTransaction(), ModeVolumeStateResponse.class},
                {new SoundTuneRequest12(), ModeResponse.class},
                {new VolumePacket(), VolumeMessage.class},
                {new SoundTuneRequest14(), VolumeResponse.class},
                {new MuteStatePacket(), MuteStateResponse2.class},
                {new SoundTuneRequest16(), ChannelMuteResponse.class},
                {new ResetRequestPacket(), DrivingStateResponse.class},
                {new ChannelListPacket(), SpeakerMuteStatus.class},
                {new SoundTuneRequest20(), SpeakerMuteResponse.class},
                {new ReadRequestPacket(), ClashReportResponse.class},
                {new BasicRequestPacket(), StatusOnlyResponse.class},
                {new SoundTuneRequest23(), SystemErrorResponse.class},
                {new EnableFlagTransaction(), ExtendedStatusResponse.class},
                {new SetPresetTransaction(), ReplyResponse.class},
                {new MuteStateReplyPacket(), MuteStateMessage.class},
                {new SoundTuneRequest28(), MuteStateResponse.class},
                {new AlertRequest(), SimpleAckResponse.class},
                {new GetBytesDataTransaction(), BasicStatusResponse.class},
                {new StatusRequestPacket2(), ConfigurationTableMessage.class},
                {new TimeoutRequestPacket(), StatusMessage.class},
        };
        for (Object[] pair : pairs) {
            Packet request = (Packet) pair[0];
            AspMessage reply = exchange(request);
            assertNotNull(request.getClass().getSimpleName(), reply);
            // assertSame on the class requires the exact reply class, not a subclass.
            assertSame(pair[1], reply.getClass());
            // The reply carries the request's code and echoes the id exchange() just assigned.
            assertEquals(request.getCode(), reply.getCode());
            assertEquals(transactionId, reply.getTransactionId());
        }
    }

    private static SoundTuneTransaction rearSwitch() {
        SoundTuneTransaction request = new SoundTuneTransaction();
        request.setRearSwitch(true);
        return request;
    }

    @Test
    public void whatTheRequestsWriteTheRepliesReadBack() throws IOException {
        VolumePacket volume = new VolumePacket();
        volume.setVolume(20);
        // The volume written comes back both in the write's own reply and in the reply to request
        // 14.
        assertEquals(20, ((VolumeMessage) exchange(volume)).getVolume());
        assertEquals(20, ((VolumeResponse) exchange(new SoundTuneRequest14())).getVolume());

        MuteStatePacket mute = new MuteStatePacket();
        mute.setMuteState(SoundSwitch.SOUND_OFF);
        exchange(mute);
        assertEquals(SoundSwitch.SOUND_OFF, ((ChannelMuteResponse) exchange(new SoundTuneRequest16())).getMuteState());

        SourceModeTransaction mode = new SourceModeTransaction();
        mode.setSourceMode(SourceType.CAR_SOURCE);
        // The mode reply also carries the volume 20 and the sound-off state set earlier in this
        // test, because ProcessorCore keeps its state between exchanges.
        ModeVolumeStateResponse state = (ModeVolumeStateResponse) exchange(mode);
        assertEquals(SourceType.CAR_SOURCE, state.getMode());
        assertEquals(20, state.getVolume());
        assertEquals(SoundSwitch.SOUND_OFF, state.getMuteState());
        assertEquals(SourceType.CAR_SOURCE, ((ModeResponse) exchange(new SoundTuneRequest12())).getMode());

        assertEquals(0, exchange(rearSwitch()).getStatus());
        // Turning the rear switch on stores {1, 0, 0, 0} under configuration 9, which a
        // ConfigIdRequest for id 9 then reads back.
        assertArrayEquals(new byte[]{1, 0, 0, 0}, processor.getConfiguration(9));
        ConfigIdRequest read = new ConfigIdRequest();
        read.setConfigId(9);
        ConfigResponse config = (ConfigResponse) exchange(read);
        assertEquals(0, config.getStatus());
        assertEquals(9L, config.getConfigId());
    }

    @Test
    public void aBankRecordWrittenToTheProcessorDecodesBackToTheBank() throws IOException {
        Bank bank = new Bank();
        bank.setSpeakerLayout(SpeakerLayout.STANDARD_FL_FR_RL_RR_SW);
        bank.setName("Evening drive");
        bank.getFaderBalance().setFader(-3);
        bank.setTaEnabled(false);
        UserConfigurationData data = new UserConfigurationData();
        data.setBank(bank);
        data.setFormatVersion(3);
        UserConfigurationPacket write = new UserConfigurationPacket();
        // loadFromState reports whether the bank could be encoded into the record.
        assertTrue(write.loadFromState(data));
        assertEquals(0, exchange(write).getStatus());

        UserConfigurationData read = ((UserConfigurationResponse) exchange(new GetVolumeTransaction())).getUserConfiguration();
        assertNotNull(read);
        assertEquals(3, read.getFormatVersion());
        assertEquals("Evening drive", read.getBank().getName());
        assertEquals(SpeakerLayout.STANDARD_FL_FR_RL_RR_SW, read.getBank().getSpeakerLayout());
        assertEquals(-3, read.getBank().getFaderBalance().getFader());
        assertFalse(read.getBank().isTaEnabled());
        // The decoded bank's type is PROCESSOR; the written bank never set one.
        assertEquals(Bank.BankType.PROCESSOR, read.getBank().getBankType());
    }

    @Test
    public void statusNoticesDecodeToTheirKinds() {
        // wire code -42 is volume 20 (the wire counts from -62 up to 0)
        assertEquals(20, ((VolumeStatus) PacketUnpacker.unpack2(processor.turnVolume(-42))).getVolume());
        assertEquals(SoundSwitch.SOUND_OFF, ((MuteStatus) PacketUnpacker.unpack2(processor.pressMute(true))).getSoundSwitch());
        assertEquals(EngineState.RUNNING, ((DrivingStateStatus) PacketUnpacker.unpack2(processor.setDriving(true))).getDrivingState());
        assertEquals(5, ((SystemErrorStatus) PacketUnpacker.unpack2(processor.raiseSystemError(5))).getSystemErrorId());
    }

    @Test
    public void systemErrorFlagsOfOneReplyDoNotCarryIntoTheNext() throws IOException {
        // Raising error 1 makes the next reply's flags include OPAL_WRITE_ERROR. After raising 0,
        // the next reply must not still show it.
        processor.raiseSystemError(1);
        ProcessorErrorFlags first = ((SystemErrorResponse) exchange(new SoundTuneRequest23())).getSystemErrorFlags();
        assertTrue(first.includesFlags(ProcessorErrorFlags.OPAL_WRITE_ERROR));
        processor.raiseSystemError(0);
        ProcessorErrorFlags second = ((SystemErrorResponse) exchange(new SoundTuneRequest23())).getSystemErrorFlags();
        assertFalse(second.includesFlags(ProcessorErrorFlags.OPAL_WRITE_ERROR));
    }

    @Test
    public void malformedOrUnknownFramesDecodeToNothing() throws IOException {
        // A real status frame, used as the base for the damaged variants below.
        byte[] reply = processor.pressMute(false);
        // only the frame header and the end byte: no packet at all
        assertNull(PacketUnpacker.unpack2(new byte[]{(byte) 0xF0, 0x40, 0, 0, 0, 1, (byte) 0xF7}));
        // cut off inside the packet header
        assertNull(PacketUnpacker.unpack2(Arrays.copyOf(reply, 9)));
        // a request echoed back is not a reply
        SoundTuneRequest14 request = new SoundTuneRequest14();
        assertNull(PacketUnpacker.unpack2(PacketPacker.pack2(request)));
        // a reply code with no reply kind (18)
        byte[] unknown = reply.clone();
        unknown[7] = 0x2;   // packet type 3 (status) -> 2 (reply): low nibble of its first byte
        unknown[10] = 0x1;  // code 0x0A -> 0x12: the two nibbles of the code's first byte
        unknown[11] = 0x2;
        assertNull(PacketUnpacker.unpack2(unknown));
    }
}
