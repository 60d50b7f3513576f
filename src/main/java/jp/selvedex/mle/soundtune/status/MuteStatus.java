/*
 * Decodes the mute notification (code 0x0A) into a SoundSwitch and carries it across a Parcel.
 * parse skips the packet header, reads the mute field, and maps its boolean through
 * SoundStateMapper.toSoundState. When parceled, the switch is kept only as one sound-off byte
 * after the base size, so unparceling rebuilds it from that boolean alone.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.SoundStateMapper;
import jp.selvedex.mle.soundtune.messages.MuteStateCode;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;

public final class MuteStatus extends AspStatus {
	private static final String TAG = "ASP[" + MuteStatus.class.getSimpleName() + "]";

	/**
	 * UNKNOWN from the no-arg constructor until parse reads a non-null packet.
	 */
	private SoundSwitch soundSwitch;

	public MuteStatus() {
		soundSwitch = SoundSwitch.UNKNOWN;
	}

	// ###########################
	// for Parcelable interface
	// ############################
	public static final Parcelable.Creator<MuteStatus> CREATOR = new Parcelable.Creator<MuteStatus>() {

		@Override
		public MuteStatus createFromParcel(Parcel in) {
			return new MuteStatus(in);
		}

		@Override
		public MuteStatus[] newArray(int size) {
			return new MuteStatus[size];
		}
	};

	@Override
	public short getCode() {
		return 0x0A;
	}

	@Override
	public int getStatus() {
		return 0;
	}

	public SoundSwitch getSoundSwitch() {
		return soundSwitch;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		try {
			sb.append("Class: ").append(MuteStatus.class.getSimpleName());
			sb.append("MuteState: ").append(soundSwitch);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Must follow super.writeToParcel so it lands after size, in the order the Parcel
		// constructor reads.
		dest.writeByte((byte) (SoundStateMapper.isSoundOff(soundSwitch) ? 1 : 0));
	}

	@Override
	public AspStatus parse(final byte[] aData) throws IOException {
		if (AspStatus.isDebug()) {
			HexDumper.dumpBytes(TAG, aData);
		}

		// With null input nothing is read and soundSwitch keeps its previous value.
		if (aData != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(aData);
			// Records the full packet length, header included.
			size = aData.length;

			// skip head
			in.skip(PacketLayout.FieldSize.totalSize());

			// MuteState
			byte[] valData = new byte[MuteStateCode.MUTE_STATE.getBitLength()];
			// A packet shorter than header plus field leaves the unread tail of valData as zero
			// bytes.
			in.read(valData);

			// The same boolean is later what writeToParcel stores, through isSoundOff.
			soundSwitch = SoundStateMapper.toSoundState(ByteConverter.readBoolean(valData));
		}

		if (AspStatus.isDebug()) {
			Logger2.debug(TAG, "Summary[" + this.toString() + "]");
		}

		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public MuteStatus(Parcel in) {
		super(in);
		// Non-zero means sound off, matching the 1 written by writeToParcel.
		boolean isOff = in.readByte() != 0 ? true: false;
		soundSwitch = SoundStateMapper.toSoundState(isOff);
	}

}
