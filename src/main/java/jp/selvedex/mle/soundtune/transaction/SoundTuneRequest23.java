/*
 * Builds request packet 23, which carries no payload. toBytes writes the inherited header and then
 * the transaction id. Parcel writing and reading both delegate to Packet alone.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.SystemHeader;

public final class SoundTuneRequest23 extends Packet {
	private static final String TAG = "ASP[" + SoundTuneRequest23.class.getSimpleName() + "]";


    public static final Parcelable.Creator<SoundTuneRequest23> CREATOR = new Parcelable.Creator<SoundTuneRequest23>() {
		public SoundTuneRequest23 createFromParcel(Parcel source) {
			return new SoundTuneRequest23(source);
		}

		public SoundTuneRequest23[] newArray(int size) {
			return new SoundTuneRequest23[size];
		}
	};

	@Override
	public short getCode() {
		return 23;
	}

	public SoundTuneRequest23() {
	}

	@Override
	public int getLength() {
		return SystemHeader.SystemHeaderFields.totalBitLength();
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
		// SystemHeader.headerLength only sizes the initial buffer; more output simply enlarges it.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(SystemHeader.headerLength);
		// The header goes first, then the transaction id; these two writes are the whole layout.
		writeHeader(bout);
		bout.write(ByteConverter.fromLong(transactionId));
		byte[] data = bout.toByteArray();
		bout.close();
        // The toString summary is logged only when debugging is enabled.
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
			sb.append(", Class: ").append(SoundTuneRequest23.class.getSimpleName());

		} catch (Exception e) {
			Logger2.logError(TAG, e.toString(), e);
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nothing beyond Packet's state is written; an added field needs a matching read, in the
		// same order, in the Parcel constructor.
		super.writeToParcel(dest, flags);
	}

	public SoundTuneRequest23(Parcel in) {
		super(in);
	}
}
