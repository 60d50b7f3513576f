/*
 * Builds request packet 10, which carries no fields of its own. toBytes produces the inherited
 * header followed by the transaction id. The parcel path writes and reads only what Packet
 * handles.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.BootHeader;

public final class SoundTuneRequest10 extends Packet {
	private static final String TAG = "ASP[" + SoundTuneRequest10.class.getSimpleName() + "]";


    public static final Parcelable.Creator<SoundTuneRequest10> CREATOR = new Parcelable.Creator<SoundTuneRequest10>() {
		public SoundTuneRequest10 createFromParcel(Parcel source) {
			return new SoundTuneRequest10(source);
		}

		public SoundTuneRequest10[] newArray(int size) {
			return new SoundTuneRequest10[size];
		}
	};

	@Override
	public short getCode() {
		return 10;
	}

	public SoundTuneRequest10() {
	}

	@Override
	public int getLength() {
		return BootHeader.BootHeaderFields.totalBitLength();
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
		// BootHeader.headerLength is an initial capacity hint; writing more than that simply
		// enlarges the buffer.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(BootHeader.headerLength);
		// The header, then the transaction id, is the full layout of this packet.
		writeHeader(bout);
		bout.write(ByteConverter.fromLong(transactionId));
		byte[] data = bout.toByteArray();
		bout.close();
        // The summary is built and logged only when isDebugEnabled returns true.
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
			sb.append(", Class: ").append(SoundTuneRequest10.class.getSimpleName());

		} catch (Exception e) {
			Logger2.logError(TAG, e.toString(), e);
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only Packet's state is written; any added field must also be read, in the same order, by
		// the Parcel constructor.
		super.writeToParcel(dest, flags);
	}

	public SoundTuneRequest10(Parcel in) {
		super(in);
	}
}
