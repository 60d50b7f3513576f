/*
 * Placeholder for notification code 0x06 that carries no payload. parse ignores the packet, so
 * parceling transfers only the base size field.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReservedStatus6 extends AspStatus {
	private static final String TAG = "ASP[" + ReservedStatus6.class.getSimpleName() + "]";

	public ReservedStatus6() {
	}

	// ###########################
	// for Parcelable interface
	// ############################
	public static final Parcelable.Creator<ReservedStatus6> CREATOR = new Parcelable.Creator<ReservedStatus6>() {
		@Override
		public ReservedStatus6 createFromParcel(Parcel in) {
			return new ReservedStatus6(in);
		}

		@Override
		public ReservedStatus6[] newArray(int size) {
			return new ReservedStatus6[size];
		}
	};

	@Override
	public short getCode() {
		return 0x06;
	}

	/**
	 * aData is not read and size is not updated, so a newly built instance still reports 0.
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
		return "Class: " + ReservedStatus6.class.getSimpleName();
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
	 * The base constructor consumes the only value written, the size int.
	 */
	public ReservedStatus6(Parcel in) {
		super(in);
	}
}
