/*
 * Builds request packet 20, which has no fields of its own. toBytes writes the inherited header
 * followed by the transaction id. The Parcelable path carries only what Packet handles.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.SpeakerHeader;

public final class SoundTuneRequest20 extends Packet {
	private static final String TAG = "ASP[" + SoundTuneRequest20.class.getSimpleName() + "]";


    public static final Parcelable.Creator<SoundTuneRequest20> CREATOR = new Parcelable.Creator<SoundTuneRequest20>() {
		public SoundTuneRequest20 createFromParcel(Parcel source) {
			return new SoundTuneRequest20(source);
		}

		public SoundTuneRequest20[] newArray(int size) {
			return new SoundTuneRequest20[size];
		}
	};

	@Override
	public short getCode() {
		return 20;
	}

	public SoundTuneRequest20() {
	}

	@Override
	public int getLength() {
		return SpeakerHeader.SpeakerHeaderFields.totalBitLength();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 各構文をbyte配列にする。
	 *
	 * @return byte[]
	 * @throws IOException
	 *             書き込み時のエラー
	 */
	@Override
	public byte[] toBytes() throws IOException {
		// SpeakerHeader.headerLength is used only as the initial buffer size; the stream grows as
		// needed.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(SpeakerHeader.headerLength);
		// The header precedes the transaction id, and these two writes form the complete packet.
		writeHeader(bout);
		bout.write(ByteConverter.fromLong(transactionId));
		byte[] data = bout.toByteArray();
		bout.close();
        // The summary is logged only when isDebugEnabled returns true.
        if (isDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + toString() + "]");
        }
		return data;
	}

	@Override
	public int getMaxSize() {
		return 2000;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		try {
			sb.append("TransactionID: ").append(transactionId);
			sb.append(", Class: ").append(SoundTuneRequest20.class.getSimpleName());

		} catch (Exception e) {
			Logger2.logError(TAG, e.toString(), e);
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only Packet's state is written; any new field must also be read, in the same order, in
		// the Parcel constructor.
		super.writeToParcel(dest, flags);
	}

	public SoundTuneRequest20(Parcel in) {
		super(in);
	}
}
