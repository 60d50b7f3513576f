/*
 * Decodes the system-error notification (code 0x0B) into an integer error id and carries it across
 * a Parcel. parse skips the packet header, reads SYSTEM_ERROR_ID.getSize() bytes, and converts
 * them with ByteConverter.readInt. Parceling writes the base size followed by the id as a plain
 * int, so the raw id survives unchanged.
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
import jp.selvedex.mle.soundtune.messages.SystemErrorCode;

public final class SystemErrorStatus extends AspStatus {
	private static final String TAG = "ASP[" + SystemErrorStatus.class.getSimpleName() + "]";

	/**
	 * Stays 0 until parse reads a non-null packet, so 0 also results when no packet was parsed.
	 */
	private int systemErrorId;

	public SystemErrorStatus() {
		systemErrorId = 0;
	}

	// ############################
	// for Parcelable methods
	// ############################
	public static final Parcelable.Creator<SystemErrorStatus> CREATOR =
		new Parcelable.Creator<SystemErrorStatus>() {
		@Override
		public SystemErrorStatus createFromParcel(Parcel in) {
			return new SystemErrorStatus(in);
		}

		@Override
		public SystemErrorStatus[] newArray(int size) {
			return new SystemErrorStatus[size];
		}
	};

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public short getCode() {
		return 0x0B;
	}

	public int getSystemErrorId() {
		return this.systemErrorId;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		try {
			// The leading line break puts the summary on its own line when it is embedded in the
			// debug log message.
			sb.append("\n");
			sb.append("Class: ").append(SystemErrorStatus.class.getSimpleName());
			sb.append(", SystemErrorId: ").append(systemErrorId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after size, matching the read order in the Parcel constructor.
		dest.writeInt(systemErrorId);
	}

	@Override
	public AspStatus parse(final byte[] aData) throws IOException {
		if (AspStatus.isDebug()) {
			HexDumper.dumpBytes(TAG, aData);
		}

		// A null packet leaves systemErrorId and size unchanged.
		if (aData != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(aData);
			// Length of the whole packet including the header.
			size = aData.length;

			// skip head
			in.skip(PacketLayout.FieldSize.totalSize());

			// SystemErrorId
			byte[] valData = new byte[SystemErrorCode.SYSTEM_ERROR_ID.getSize()];
			// If the packet ends before the field, the missing bytes of valData stay zero before
			// readInt decodes them.
			in.read(valData);

			systemErrorId = ByteConverter.readInt(valData);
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

	public SystemErrorStatus(Parcel in) {
		super(in);
		// Read after super(in) has consumed size, mirroring writeToParcel.
		systemErrorId = in.readInt();
	}


}
