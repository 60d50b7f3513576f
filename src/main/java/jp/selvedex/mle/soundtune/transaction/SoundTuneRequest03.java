/*
 * Builds request packet 3, which has no fields of its own. toBytes emits only the inherited header
 * followed by the transaction id. The Parcelable support passes through only what Packet writes
 * and reads.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.FirmwareHeader;

public final class SoundTuneRequest03 extends Packet {
	private static final String TAG = "ASP[" + SoundTuneRequest03.class.getSimpleName() + "]";


    public static final Parcelable.Creator<SoundTuneRequest03> CREATOR = new Parcelable.Creator<SoundTuneRequest03>() {
		public SoundTuneRequest03 createFromParcel(Parcel source) {
			return new SoundTuneRequest03(source);
		}

		public SoundTuneRequest03[] newArray(int size) {
			return new SoundTuneRequest03[size];
		}
	};

	@Override
	public short getCode() {
		return 3;
	}

	public SoundTuneRequest03() {
	}

	@Override
	public int getLength() {
		return FirmwareHeader.FirmwareHeaderFields.totalBitLength();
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
		// FirmwareHeader.headerLength is just the starting capacity; the stream grows if the
		// header and id are longer.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(FirmwareHeader.headerLength);
		// The header comes first, then the transaction id; with no payload, these two writes are
		// the whole packet.
		writeHeader(bout);
		bout.write(ByteConverter.fromLong(transactionId));
		byte[] data = bout.toByteArray();
		bout.close();
        // The toString summary is logged only when debugging is enabled, after the bytes are
        // already captured.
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
			sb.append(", Class: ").append(SoundTuneRequest03.class.getSimpleName());

		} catch (Exception e) {
			Logger2.logError(TAG, e.toString(), e);
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only Packet's state goes into the parcel; a field added here must be read back at the
		// same position in the Parcel constructor.
		super.writeToParcel(dest, flags);
	}

	public SoundTuneRequest03(Parcel in) {
		super(in);
	}
}
