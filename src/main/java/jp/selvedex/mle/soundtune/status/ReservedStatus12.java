/*
 * Placeholder for notification code 0x0C that carries no payload. parse ignores the packet, so
 * only the base size field crosses a Parcel.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReservedStatus12 extends AspStatus {
	private static final String TAG = "ASP[" + ReservedStatus12.class.getSimpleName() + "]";

	public ReservedStatus12() {
	}

	// ###########################
	// for Parcelable interface
	// ############################
	public static final Parcelable.Creator<ReservedStatus12> CREATOR = new Parcelable.Creator<ReservedStatus12>() {
		@Override
		public ReservedStatus12 createFromParcel(Parcel in) {
			return new ReservedStatus12(in);
		}

		@Override
		public ReservedStatus12[] newArray(int size) {
			return new ReservedStatus12[size];
		}
	};

	@Override
	public short getCode() {
		return 0x0C;
	}

	/**
	 * Does not read aData or update size, so a new instance still reports size 0 after parsing.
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
		return "Class: " + ReservedStatus12.class.getSimpleName();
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
	 * Reads only the size written by the base writeToParcel; nothing else follows it.
	 */
	public ReservedStatus12(Parcel in) {
		super(in);
	}
}
