/*
 * Builds request packet 0x04, which has no payload. toBytes writes the inherited header followed
 * by the transaction id. Parcel support delegates entirely to Packet.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.DeviceHeader;

public final class SoundTuneRequest04 extends Packet {
	private static final String TAG = "ASP[" + SoundTuneRequest04.class.getSimpleName() + "]";


    public static final Parcelable.Creator<SoundTuneRequest04> CREATOR = new Parcelable.Creator<SoundTuneRequest04>() {
		public SoundTuneRequest04 createFromParcel(Parcel source) {
			return new SoundTuneRequest04(source);
		}

		public SoundTuneRequest04[] newArray(int size) {
			return new SoundTuneRequest04[size];
		}
	};

	@Override
	public short getCode() {
		return 0x04;
	}

	public SoundTuneRequest04() {
	}

	@Override
	public int getLength() {
		return DeviceHeader.DeviceHeaderFields.totalBitLength();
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
		// DeviceHeader.headerLength only sizes the initial buffer; the stream grows as needed.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(DeviceHeader.headerLength);
		// The header precedes the transaction id, and these two writes form the entire byte
		// layout.
		writeHeader(bout);
		bout.write(ByteConverter.fromLong(transactionId));
		byte[] data = bout.toByteArray();
		bout.close();
        // The summary from toString is produced and logged only when debugging is on.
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
			sb.append(", Class: ").append(SoundTuneRequest04.class.getSimpleName());

		} catch (Exception e) {
			Logger2.logError(TAG, e.toString(), e);
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nothing is added beyond Packet's fields; a new field here needs a matching read, in the
		// same order, in the Parcel constructor.
		super.writeToParcel(dest, flags);
	}

	public SoundTuneRequest04(Parcel in) {
		super(in);
	}
}
