/*
 * Builds request packet 16, which has no payload of its own. toBytes outputs the inherited header
 * followed by the transaction id. Parceling passes through only what Packet writes and reads, so
 * this class adds no state to the round trip.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.MuteHeader;

public final class SoundTuneRequest16 extends Packet {
	private static final String TAG = "ASP[" + SoundTuneRequest16.class.getSimpleName() + "]";


    public static final Parcelable.Creator<SoundTuneRequest16> CREATOR = new Parcelable.Creator<SoundTuneRequest16>() {
        public SoundTuneRequest16 createFromParcel(Parcel source) {
            return new SoundTuneRequest16(source);
        }

        public SoundTuneRequest16[] newArray(int size) {
            return new SoundTuneRequest16[size];
        }
    };

    @Override
    public short getCode() {
        return 16;
    }

    public SoundTuneRequest16() {
    }

    @Override
    public int getLength() {
        return MuteHeader.MuteHeaderFields.totalBitLength();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 各構文をbyte配列にする。
     *
     * @return byte[]
     * @throws IOException 書き込み時のエラー
     */
    @Override
    public byte[] toBytes() throws IOException {
        // MuteHeader.headerLength only sets the starting capacity of the stream; longer output
        // grows the buffer automatically.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(MuteHeader.headerLength);
        // The header is written first and the transaction id second; with no payload, these two
        // make up the entire packet.
        writeHeader(bout);
        bout.write(ByteConverter.fromLong(transactionId));
        byte[] data = bout.toByteArray();
        bout.close();
        // The summary from toString is built and logged only when debugging is enabled, after the
        // byte array is already taken.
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
            sb.append(", Class: ").append(SoundTuneRequest16.class.getSimpleName());
        } catch (Exception e) {
            Logger2.logError(TAG, e.toString(), e);
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only Packet's fields are written; a field added here must be read back at the same
        // position in the Parcel constructor.
        super.writeToParcel(dest, flags);
    }

    public SoundTuneRequest16(Parcel in) {
        super(in);
    }
}
