/*
 * Builds request packet 14, which carries no fields beyond those inherited. toBytes writes the
 * header and then the transaction id. The parcel round trip relies entirely on Packet's
 * writeToParcel and Parcel constructor.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.VolumeHeader;

public final class SoundTuneRequest14 extends Packet {
	private static final String TAG = "ASP[" + SoundTuneRequest14.class.getSimpleName() + "]";


    public static final Parcelable.Creator<SoundTuneRequest14> CREATOR = new Parcelable.Creator<SoundTuneRequest14>() {
		public SoundTuneRequest14 createFromParcel(Parcel source) {
			return new SoundTuneRequest14(source);
		}

		public SoundTuneRequest14[] newArray(int size) {
			return new SoundTuneRequest14[size];
		}
	};

	@Override
	public short getCode() {
		return 14;
	}

	public SoundTuneRequest14() {
	}

	@Override
	public int getLength() {
		return VolumeHeader.VolumeHeaderFields.totalBitLength();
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
		// VolumeHeader.headerLength is the initial capacity only; the buffer expands if the output
		// is longer.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(VolumeHeader.headerLength);
		// The header comes before the transaction id, and these two writes are the whole byte
		// layout.
		writeHeader(bout);
		bout.write(ByteConverter.fromLong(transactionId));
		byte[] data = bout.toByteArray();
		bout.close();
        // The toString summary is logged only while debugging is enabled.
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
			sb.append(", Class: ").append(SoundTuneRequest14.class.getSimpleName());

		} catch (Exception e) {
			Logger2.logError(TAG, e.toString(), e);
		}
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Nothing beyond Packet's state is written; any new field needs a matching read, in the
		// same order, in the Parcel constructor.
		super.writeToParcel(dest, flags);
	}

	public SoundTuneRequest14(Parcel in) {
		super(in);
	}
}
