/*
 * Builds request packet 12, which has no payload of its own. toBytes emits the inherited header
 * followed by the transaction id. Parcelable handling passes through only Packet's state.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.ModeHeader;

public final class SoundTuneRequest12 extends Packet {
	private static final String TAG = "ASP[" + SoundTuneRequest12.class.getSimpleName() + "]";


    public static final Parcelable.Creator<SoundTuneRequest12> CREATOR = new Parcelable.Creator<SoundTuneRequest12>() {
		public SoundTuneRequest12 createFromParcel(Parcel source) {
			return new SoundTuneRequest12(source);
		}

		public SoundTuneRequest12[] newArray(int size) {
			return new SoundTuneRequest12[size];
		}
	};

	@Override
	public short getCode() {
		return 12;
	}

	public SoundTuneRequest12() {
	}

	@Override
	public int getLength() {
		return ModeHeader.ModeHeaderFields.totalBitLength();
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
		// ModeHeader.headerLength only sets the starting buffer size; the stream grows if more
		// bytes are written.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(ModeHeader.headerLength);
		// The header is written before the transaction id; together they are the whole packet, as
		// nothing else follows.
		writeHeader(bout);
		bout.write(ByteConverter.fromLong(transactionId));
		byte[] data = bout.toByteArray();
		bout.close();
        // The summary via toString is logged only when debugging is enabled.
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
			sb.append(", Class: ").append(SoundTuneRequest12.class.getSimpleName());

		} catch (Exception e) {
			Logger2.logError(TAG, e.toString(), e);
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only Packet's fields go into the parcel; adding one here requires reading it back at the
		// same position in the Parcel constructor.
		super.writeToParcel(dest, flags);
	}

	public SoundTuneRequest12(Parcel in) {
		super(in);
	}
}
