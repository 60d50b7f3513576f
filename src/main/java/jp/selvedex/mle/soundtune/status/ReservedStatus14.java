/*
 * Placeholder for notification code 0x0E with no payload. parse ignores the packet, and only the
 * base size field goes into a Parcel.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReservedStatus14 extends AspStatus {
	private static final String TAG = "ASP[" + ReservedStatus14.class.getSimpleName() + "]";

	public ReservedStatus14() {
	}

	// ###########################
	// for Parcelable interface
	// ############################
	public static final Parcelable.Creator<ReservedStatus14> CREATOR = new Parcelable.Creator<ReservedStatus14>() {
		@Override
		public ReservedStatus14 createFromParcel(Parcel in) {
			return new ReservedStatus14(in);
		}

		@Override
		public ReservedStatus14[] newArray(int size) {
			return new ReservedStatus14[size];
		}
	};

	@Override
	public short getCode() {
		return 0x0E;
	}

	/**
	 * Leaves aData unread and size untouched, so a freshly built instance keeps size 0 after
	 * parsing.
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
		return "Class: " + ReservedStatus14.class.getSimpleName();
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
	 * Only the base size is in the parcel, matching writeToParcel, which adds nothing.
	 */
	public ReservedStatus14(Parcel in) {
		super(in);
	}
}
