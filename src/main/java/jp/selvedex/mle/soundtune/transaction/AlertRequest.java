/*
 * Builds request packet 29, which carries one boolean alert flag, as bytes for sending and as a
 * Parcelable for handing between Android components. toBytes writes the inherited header, then the
 * transaction id, then the flag. writeToParcel and the Parcel constructor move the same flag after
 * Packet's own fields.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.AlertHeader;

public final class AlertRequest extends Packet {
	private static final String TAG = "ASP[" + AlertRequest.class.getSimpleName() + "]";

	@Override
	public short getCode() {
		return 29;
	}

	/**
	 * Starts as false, so a request serialised without calling setAlert sends false both in
	 * toBytes and through the parcel.
	 */
	private boolean alert = false;

	public AlertRequest() {
	}

	@Override
	public int getLength() {
		return AlertHeader.AlertHeaderFields.totalBitLength();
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
		Logger2.log(TAG, "getBytesData");
		// AlertHeader.headerLength only sets the starting capacity; the stream grows if the
		// header, id and flag need more room.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(AlertHeader.headerLength);

		// The header, then the transaction id, then the flag make up the wire layout, so changing
		// this order changes the bytes the receiver parses.
		writeHeader(bout);
		bout.write(ByteConverter.fromLong(transactionId));
		bout.write(ByteConverter.toBytes(alert));
		byte[] data = bout.toByteArray();
		bout.close();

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
			sb.append(", Class: ").append(AlertRequest.class.getSimpleName());
			sb.append(", alert: ").append(alert);
		} catch (Exception e) {
			Logger2.logError(TAG, e.toString(), e);
		}
		return sb.toString();
	}

	public static final Parcelable.Creator<AlertRequest> CREATOR =
			new Parcelable.Creator<AlertRequest>() {
				public AlertRequest createFromParcel(Parcel source) {
					return new AlertRequest(source);
				}

				public AlertRequest[] newArray(int size) {
					return new AlertRequest[size];
				}
			};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// This must come after super.writeToParcel, because the Parcel constructor reads Packet's
		// fields first and then this value from the next position.
		dest.writeValue(Boolean.valueOf(alert));
	}

	@SuppressLint("ParcelClassLoader")
	protected AlertRequest(Parcel in) {
		super(in);
		// readValue returns Object, so the value is cast to Boolean and unboxed; this depends on
		// writeToParcel having put a Boolean at this position.
		alert = (Boolean) in.readValue(null);
	}

	/**
	 * alertを設定する。
	 * @param alert alert
	 */
	public void setAlert(boolean alert) {
		this.alert = alert;
	}
}
