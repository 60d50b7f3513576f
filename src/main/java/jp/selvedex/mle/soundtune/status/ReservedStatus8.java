/*
 * Placeholder for notification code 0x08 that has no payload. parse ignores the packet, so a
 * Parcel carries just the base size field.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReservedStatus8 extends AspStatus {
	private static final String TAG = "ASP[" + ReservedStatus8.class.getSimpleName() + "]";

	public ReservedStatus8() {
	}

	// ###########################
	// for Parcelable interface
	// ############################
	public static final Parcelable.Creator<ReservedStatus8> CREATOR = new Parcelable.Creator<ReservedStatus8>() {
		@Override
		public ReservedStatus8 createFromParcel(Parcel in) {
			return new ReservedStatus8(in);
		}

		@Override
		public ReservedStatus8[] newArray(int size) {
			return new ReservedStatus8[size];
		}
	};

	@Override
	public short getCode() {
		return 0x08;
	}

	/**
	 * Never reads aData, so size is not derived from the packet and stays 0 for a new instance.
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
		return "Class: " + ReservedStatus8.class.getSimpleName();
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
	 * Only the size int is present, as written by the base writeToParcel.
	 */
	public ReservedStatus8(Parcel in) {
		super(in);
	}
}
