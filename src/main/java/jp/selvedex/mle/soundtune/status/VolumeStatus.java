/*
 * Decodes the volume notification (code 0x09) into an int and carries it across a Parcel. parse
 * skips the packet header, reads VOLUME.getSize() bytes as an int, and stores the result of
 * SpeakerFilterHelper.toOffsetCode rather than the raw field. Parceling writes that converted
 * value after the base size, and unparceling restores it without converting again.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.VolumeField;
import jp.selvedex.mle.soundtune.service.SpeakerFilterHelper;

public final class VolumeStatus extends AspStatus {
	private static final String TAG = "ASP[" + VolumeStatus.class.getSimpleName() + "]";

	/**
	 * Holds the value returned by toOffsetCode, not the raw packet field; 0 until a non-null
	 * packet is parsed.
	 */
	private int volume;

	public VolumeStatus() {
		volume = 0;
	}

	// ############################
	// for Parcelable methods
	// ############################
	public static final Parcelable.Creator<VolumeStatus> CREATOR =
		new Parcelable.Creator<VolumeStatus>() {
		@Override
		public VolumeStatus createFromParcel(Parcel in) {
			return new VolumeStatus(in);
		}

		@Override
		public VolumeStatus[] newArray(int size) {
			return new VolumeStatus[size];
		}
	};

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public short getCode() {
		return 0x09;
	}

	public int getVolume() {
		return this.volume;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		try {
			sb.append("Class: ").append(VolumeStatus.class.getSimpleName());
			sb.append("Volume: ").append(volume);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Stores the already converted volume, so the receiver must not apply toOffsetCode again.
		dest.writeInt(volume);
	}

	@Override
	public AspStatus parse(final byte[] aData) throws IOException {
		if (AspStatus.isDebug()) {
			HexDumper.dumpBytes(TAG, aData);
		}

		// With null input the previous volume and size are kept.
		if (aData != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(aData);
			// Covers the full packet, header included.
			size = aData.length;

			// skip head
			in.skip(PacketLayout.FieldSize.totalSize());

			// Volume
			byte[] valData = new byte[VolumeField.VOLUME.getSize()];
			// A short packet leaves the unread bytes of valData at zero.
			in.read(valData);

			// The raw int is converted once here; getVolume and the Parcel both expose only the
			// converted value.
			volume = SpeakerFilterHelper.toOffsetCode(ByteConverter.readInt(valData));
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

	public VolumeStatus(Parcel in) {
		super(in);
		// Read directly after the base size, giving back the converted value exactly as written.
		volume = in.readInt();
	}


}
