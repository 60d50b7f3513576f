/*
 * Decodes the driving-state notification (code 0x00) into an EngineState and carries it across a
 * Parcel. parse skips the packet header, reads the state field, and maps its boolean through
 * RunStateMapper.toRunState. When parceled, the state is reduced to one running/not-running byte
 * after the base size. Unparceling therefore yields only what toRunState returns for that boolean,
 * whatever the state was before.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.RunStateMapper;
import jp.selvedex.mle.soundtune.messages.DrivingStateCode;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.EngineState;

public final class DrivingStateStatus extends AspStatus {
	private static final String TAG = "ASP[" + DrivingStateStatus.class.getSimpleName() + "]";

	/**
	 * Stays UNKNOWN from the no-arg constructor until parse reads a non-null packet.
	 */
	private EngineState drivingState;

	public DrivingStateStatus() {
		drivingState = EngineState.UNKNOWN;
	}

	// ###########################
	// for Parcelable interface
	// ############################
	public static final Parcelable.Creator<DrivingStateStatus> CREATOR = new Parcelable.Creator<DrivingStateStatus>() {

		@Override
		public DrivingStateStatus createFromParcel(Parcel in) {
			return new DrivingStateStatus(in);
		}

		@Override
		public DrivingStateStatus[] newArray(int size) {
			return new DrivingStateStatus[size];
		}
	};

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public short getCode() {
		return 0x00;
	}

	public EngineState getDrivingState() {
		return drivingState;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		try {
			sb.append("Class: ").append(DrivingStateStatus.class.getSimpleName());
			sb.append(", DrivingState: ").append(drivingState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the base size so the byte order matches the Parcel constructor: int size,
		// then this flag.
		dest.writeByte((byte) (RunStateMapper.isRunning(drivingState) ? 1 : 0));
	}

	@Override
	public AspStatus parse(final byte[] aData) throws IOException {
		if (AspStatus.isDebug()) {
			HexDumper.dumpBytes(TAG, aData);
		}

		// A null packet leaves size and drivingState unchanged, and the same instance is still
		// returned.
		if (aData != null) {
			ByteArrayInputStream in = new ByteArrayInputStream(aData);
			// size is the whole packet length, header included, not just the payload.
			size = aData.length;

			// skip head
			in.skip(PacketLayout.FieldSize.totalSize());

			// DrivingState
			byte[] valData = new byte[DrivingStateCode.DRIVING_STATE.getBitLength()];
			// If the packet ends early, read fills fewer bytes and the rest of valData stays zero,
			// which is then decoded like any other value.
			in.read(valData);

			drivingState = RunStateMapper.toRunState(ByteConverter.readBoolean(valData));
		}

		if (AspStatus.isDebug()) {
			Logger2.debug(TAG, "Summary[" + this.toString() + "]");
		}

		// Returns this instance, so the caller gets the same object it called parse on.
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public DrivingStateStatus(Parcel in) {
		super(in);
		// Any non-zero byte counts as running; only the value written by writeToParcel is expected
		// here.
		boolean isRunning = in.readByte() != 0 ? true: false;
		drivingState = RunStateMapper.toRunState(isRunning);
	}

}
