/*
 * Placeholder for notification code 0x07 without payload. parse ignores the packet, and only the
 * base size field is parceled and restored.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;
import android.os.Parcelable;

public final class ReservedStatus7 extends AspStatus {
	private static final String TAG = "ASP[" + ReservedStatus7.class.getSimpleName() + "]";

	public ReservedStatus7() {
	}

	// ###########################
	// for Parcelable interface
	// ############################
	public static final Parcelable.Creator<ReservedStatus7> CREATOR = new Parcelable.Creator<ReservedStatus7>() {
		@Override
		public ReservedStatus7 createFromParcel(Parcel in) {
			return new ReservedStatus7(in);
		}

		@Override
		public ReservedStatus7[] newArray(int size) {
			return new ReservedStatus7[size];
		}
	};

	@Override
	public short getCode() {
		return 0x07;
	}

	/**
	 * Ignores aData, leaving size as it was; that is 0 for an instance made with the no-arg
	 * constructor.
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
		return "Class: " + ReservedStatus7.class.getSimpleName();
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
	 * Restores only size; writeToParcel adds nothing after the base field.
	 */
	public ReservedStatus7(Parcel in) {
		super(in);
	}
}
