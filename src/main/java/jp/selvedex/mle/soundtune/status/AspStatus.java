/*
 * Base for notification messages decoded from byte packets: subclasses fill size in parse and add
 * their own fields, and parceling always puts size first, which the Parcel constructor reads back
 * first.
 */
package jp.selvedex.mle.soundtune.status;

import android.os.Parcel;

import java.io.IOException;

import jp.selvedex.mle.soundtune.response.AspMessage;

public abstract class AspStatus extends AspMessage {
	protected int size = 0;
	private static boolean debug = false;

	public AspStatus() {
	}

	public static boolean isDebug() {
		return debug;
	}

	/* コード:00h〜0Fhのステータスは存在しない。*/
	@Override
	public boolean isStatus() {
		return false;
	}

	/* 通知にはステータスコードが無いので、常に成功として扱う。*/
	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	abstract public AspStatus parse(byte[] aData) throws IOException;

	// ############################
	// for Parcelable methods
	// ############################
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Subclasses call this before writing their own fields, so their constructors must call
		// super(in) before reading theirs.
		dest.writeInt(size);
	}

	public AspStatus(Parcel in) {
		size = in.readInt();
	}
}
