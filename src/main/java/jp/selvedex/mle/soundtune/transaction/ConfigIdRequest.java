/*
 * Builds request packet 0x06, which carries one int configId. toBytes writes the inherited header,
 * the transaction id and then configId. The parcel path writes and reads configId right after
 * Packet's own fields. The value stays 0 unless setConfigId is called before serialising.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.messages.ConfigIdHeader;

public final class ConfigIdRequest extends Packet {
	private static final String TAG = "ASP[" + ConfigIdRequest.class.getSimpleName() + "]";


    @Override
	public short getCode() {
		return 0x06;
	}

	/**
	 * Defaults to 0, so a request serialised before setConfigId sends zero.
	 */
	private int configId;

	public ConfigIdRequest() {
	}

	@Override
	public int getLength() {
		return ConfigIdHeader.ConfigIdHeaderFields.totalBitLength();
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
		// ConfigIdHeader.headerLength only sizes the initial buffer; the stream expands if the
		// written bytes exceed it.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(ConfigIdHeader.headerLength);

		// The order header, transaction id, configId is the byte layout on the wire, so reordering
		// these writes changes what the receiver decodes.
		writeHeader(bout);
		bout.write(ByteConverter.fromLong(transactionId));
		bout.write(ByteConverter.fromInt(configId));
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
			sb.append(", Class: ").append(ConfigIdRequest.class.getSimpleName());
			sb.append(", ConfigId: ").append(configId);
		} catch (Exception e) {
			Logger2.logError(TAG, e.toString(), e);
		}
		return sb.toString();
	}

	public static final Parcelable.Creator<ConfigIdRequest> CREATOR =
			new Parcelable.Creator<ConfigIdRequest>() {
		public ConfigIdRequest createFromParcel(Parcel source) {
			return new ConfigIdRequest(source);
		}

		public ConfigIdRequest[] newArray(int size) {
			return new ConfigIdRequest[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// writeInt here pairs with readInt in the Parcel constructor; both must stay after the
		// super calls so the positions line up.
		dest.writeInt(configId);
	}

	public ConfigIdRequest(Parcel in) {
		super(in);
		// Reads configId from the position following Packet's fields, matching writeToParcel.
		configId = in.readInt();
	}

	/**
	 * ConfigIdを設定する。
	 * @param configId configId
	 */
	public void setConfigId(int configId) {
		this.configId = configId;
	}
}
