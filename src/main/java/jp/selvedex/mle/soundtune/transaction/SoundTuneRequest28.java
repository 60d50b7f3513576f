/*
 * Builds request packet 28, which has no fields of its own. toBytes writes the inherited header
 * followed by the transaction id. The Parcelable round trip moves only Packet's state.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.MuteStateHeader;

public final class SoundTuneRequest28 extends Packet {
	private static final String TAG = "ASP[" + SoundTuneRequest28.class.getSimpleName() + "]";


	public static final Parcelable.Creator<SoundTuneRequest28> CREATOR = new Parcelable.Creator<SoundTuneRequest28>() {
		public SoundTuneRequest28 createFromParcel(Parcel source) {
			return new SoundTuneRequest28(source);
		}

		public SoundTuneRequest28[] newArray(int size) {
			return new SoundTuneRequest28[size];
		}
	};

	@Override
	public short getCode() {
		return 28;
	}

	public SoundTuneRequest28() {
	}

	@Override
	public int getLength() {
		return MuteStateHeader.MuteStateHeaderFields.totalBitLength();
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
		// MuteStateHeader.headerLength is only the starting capacity; the stream grows if more
		// bytes are written.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(MuteStateHeader.headerLength);
		// The header is written before the transaction id, and these two writes are the entire
		// packet.
		writeHeader(bout);
		bout.write(ByteConverter.fromLong(transactionId));
		byte[] data = bout.toByteArray();
		bout.close();
        // The summary is logged only when debugging is enabled.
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
			sb.append(", Class: ").append(SoundTuneRequest28.class.getSimpleName());

		} catch (Exception e) {
			Logger2.logError(TAG, e.toString(), e);
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only Packet's fields are parcelled; a field added here must be read back at the same
		// position in the Parcel constructor.
		super.writeToParcel(dest, flags);
	}

	/**
	 * This constructor is protected, so code outside the package and subclasses rebuilds instances
	 * through CREATOR instead.
	 */
	protected SoundTuneRequest28(Parcel in) {
		super(in);
	}
}
