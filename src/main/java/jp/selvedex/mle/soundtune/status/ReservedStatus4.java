/*
 * Placeholder for notification code 0x04 with no payload. parse discards the packet, and only the
 * base size field is parceled.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReservedStatus4 extends AspStatus {
	private static final String TAG = "ASP[" + ReservedStatus4.class.getSimpleName() + "]";

	public ReservedStatus4() {
	}

	// ###########################
	// for Parcelable interface
	// ############################
	public static final Parcelable.Creator<ReservedStatus4> CREATOR = new Parcelable.Creator<ReservedStatus4>() {
		@Override
		public ReservedStatus4 createFromParcel(Parcel in) {
			return new ReservedStatus4(in);
		}

		@Override
		public ReservedStatus4[] newArray(int size) {
			return new ReservedStatus4[size];
		}
	};

	@Override
	public short getCode() {
		return 0x04;
	}

	/**
	 * Does not look at aData, so size keeps its previous value, which is 0 for a new instance.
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
		return "Class: " + ReservedStatus4.class.getSimpleName();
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
	 * Reads back only size, the one value writeToParcel puts in the parcel.
	 */
	public ReservedStatus4(Parcel in) {
		super(in);
	}
}
