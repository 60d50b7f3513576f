/*
 * Decodes a reply that reports the current source mode, and carries it across Parcels. parse()
 * skips the shared header, reads a transaction ID and a status, and reads an integer only when
 * hasStatus() is false; SourceMapper turns that integer into a SourceType, and otherwise the mode
 * stays UNKNOWN. The class shares its simple name with the message-definition class in the
 * messages package, which is why isSuccess() names that class in full.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.SourceMapper;
import jp.selvedex.mle.soundtune.messages.ModeResponse.ModeResponseFields;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;

public final class ModeResponse extends AspMessage {
	
	private static final String TAG = "ASP[" + ModeResponse.class.getSimpleName() + "]";
	
	public static final Parcelable.Creator<ModeResponse> CREATOR = new Parcelable.Creator<ModeResponse>() {
		
		@Override
		public ModeResponse createFromParcel(Parcel source) {
			return new ModeResponse(source);
		}
		
		@Override
		public ModeResponse[] newArray(int size) {
			return new ModeResponse[size];
		}
	};
	
	/**
	 * Status
	 */
	private int status = 0;
	
	/**
	 * UNKNOWN until a reply without a status is parsed.
	 */
	private SourceType mode = SourceType.UNKNOWN;
	
	/**
	 * Constructor
	 */
	public ModeResponse() {
	}
	
	@Override
	public short getCode() {
		return 12;
	}
	
	@Override
	public AspMessage parse(byte[] bytes) throws IOException {
		if (AspMessage.getDebugEnabled()) {
			HexDumper.dumpBytes(TAG, bytes);
		}
		
		// A null array leaves every field at its default, and parse() still returns this.
		if (bytes != null) {
			final ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			length = bytes.length;
			
			// Skips the shared header; the blocks below then read the transaction ID, the status
			// and the mode in that fixed order.
			is.skip(PacketLayout.FieldSize.totalSize());
			
			// Transaction ID
			{
				final int size = ModeResponseFields.TRANSACTION_ID.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				transactionId = ByteConverter.readLong(data);
			}
			
			// Status
			{
				final int size = ModeResponseFields.STATUS.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				status = ByteConverter.readInt(data);
			}
			
			if (!hasStatus()) {
				final int size = ModeResponseFields.MODE.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				// The raw integer goes through SourceMapper here, while the Parcel path does not
				// use that mapping: it stores mode.getValue() and restores it with
				// SourceType.fromValue.
				final int value = ByteConverter.readInt(data);
				mode = SourceMapper.toSourceType(value);
			}
		}
		
		if (AspMessage.getDebugEnabled()) {
			Logger2.log(TAG, "Summary[" + toString() + "]");
		}
		
		return this;
	}
	
	public SourceType getMode() {
		return mode;
	}
	
	@Override
	public boolean isSuccess() {
		// Fully qualified because this class has the same simple name, and the result depends only
		// on that definition's isSupported(), not on the parsed status.
		return jp.selvedex.mle.soundtune.messages.ModeResponse.isSupported();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public int getStatus() {
		return status;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(100);
		try {
			// @formatter:off
			sb.append("TransactionID: ");
			sb.append(this.transactionId);
			sb.append(", Class: ");
			sb.append(ModeResponse.class.getSimpleName());
			sb.append(", Status: ");
			sb.append(this.status);
			sb.append(", Mode: ");
			sb.append(this.mode);
			// @formatter:on
		} catch (Exception e) {
			Logger2.logException(TAG, e.toString(), e);
		}
		return sb.toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeInt(status);
		// Follows the status so that the Parcel constructor can read both back in the same order.
		dest.writeInt(mode.getValue());
	}
	
	public ModeResponse(Parcel in) {
		super(in);
		
		this.status = in.readInt();
		this.mode = SourceType.fromValue(in.readInt());
	}
}
