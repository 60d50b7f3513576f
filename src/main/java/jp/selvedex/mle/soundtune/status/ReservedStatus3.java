/*
 * Placeholder for notification code 0x03 that holds no payload. parse ignores the packet, and
 * parceling writes and reads only the base size field.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReservedStatus3 extends AspStatus {
	private static final String TAG = "ASP[" + ReservedStatus3.class.getSimpleName() + "]";

	public ReservedStatus3() {
	}

	// ###########################
	// for Parcelable interface
	// ############################
	public static final Parcelable.Creator<ReservedStatus3> CREATOR = new Parcelable.Creator<ReservedStatus3>() {
		@Override
		public ReservedStatus3 createFromParcel(Parcel in) {
			return new ReservedStatus3(in);
		}

		@Override
		public ReservedStatus3[] newArray(int size) {
			return new ReservedStatus3[size];
		}
	};

	@Override
	public short getCode() {
		return 0x03;
	}

	/**
	 * Ignores aData entirely, so size is not set from the packet and stays 0 for a new instance.
	 */
	@Override
	public AspStatus parse(byte[] aData) {
		return this;
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public String toString() {
		return "Class: " + ReservedStatus3.class.getSimpleName();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The base constructor reads the single size int, which is everything writeToParcel wrote.
	 */
	public ReservedStatus3(Parcel in) {
		super(in);
	}
}
