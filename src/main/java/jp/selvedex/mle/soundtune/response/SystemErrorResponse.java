/*
 * Decodes a reply that carries processor error flags and passes them through Parcels. Unlike the
 * sibling parsers, parse() reads the flag field right after the status without checking
 * hasStatus(), so the flags are decoded from every non-null packet. ChannelSetMapper.toChannelSet
 * turns the integer field into a ProcessorErrorFlags value, which writeToParcel stores as a nested
 * Parcelable after the status.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.ChannelSetMapper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.SystemErrorResponse.SystemErrorResponseFields;
import jp.selvedex.mle.soundtune.model.equalizer.ProcessorErrorFlags;

public final class SystemErrorResponse extends AspMessage {
	
	private static final String TAG = "ASP[" + SystemErrorResponse.class.getSimpleName() + "]";
	
	public static final Parcelable.Creator<SystemErrorResponse> CREATOR = new Parcelable.Creator<SystemErrorResponse>() {
		
		@Override
		public SystemErrorResponse createFromParcel(Parcel source) {
			return new SystemErrorResponse(source);
		}
		
		@Override
		public SystemErrorResponse[] newArray(int size) {
			return new SystemErrorResponse[size];
		}
	};
	
	/**
	 * Status
	 */
	private int status = 0;
	
	/**
	 * Holds EMPTY until parse() runs on a non-null array.
	 */
	private ProcessorErrorFlags systemErrorFlags = ProcessorErrorFlags.EMPTY;
	
	/**
	 * Constructor
	 */
	public SystemErrorResponse() {
	}
	
	@Override
	public short getCode() {
		return 23;
	}
	
	@Override
	public AspMessage parse(byte[] bytes) throws IOException {
		if (AspMessage.getDebugEnabled()) {
			HexDumper.dumpBytes(TAG, bytes);
		}
		
		if (bytes != null) {
			final ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			// Stores the full packet length, header included, in the inherited field.
			length = bytes.length;
			
			// The header is skipped, and the transaction ID, status and flags are then read back
			// to back in packet order.
			is.skip(PacketLayout.FieldSize.totalSize());
			
			// Transaction ID
			{
				final int size = SystemErrorResponseFields.TRANSACTION_ID.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				transactionId = ByteConverter.readLong(data);
			}
			
			// Status
			{
				final int size = SystemErrorResponseFields.STATUS.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				status = ByteConverter.readInt(data);
			}
			
			{
				// Read in every case, even when a status is present; the integer goes through
				// ChannelSetMapper, which yields the ProcessorErrorFlags value stored below.
				final int size = SystemErrorResponseFields.SYSTEM_ERROR_FLAGS.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				final int value = ByteConverter.readInt(data);
				systemErrorFlags = ChannelSetMapper.toChannelSet(value);
			}
		}
		
		if (AspMessage.getDebugEnabled()) {
			Logger2.log(TAG, "Summary[" + toString() + "]");
		}
		
		return this;
	}
	
	public ProcessorErrorFlags getSystemErrorFlags() {
		return systemErrorFlags;
	}
	
	@Override
	public boolean isSuccess() {
		// Fully qualified because of the clashing simple name, and the result depends only on that
		// definition's isSupported().
		return jp.selvedex.mle.soundtune.messages.SystemErrorResponse.isSupported();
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
		// There is no try block here, unlike the other responses, so an exception from the flags'
		// toString reaches the caller; the flags follow the status after a single space, without a
		// label.
		final StringBuilder sb = new StringBuilder(100);
		// @formatter:off
			sb.append("TransactionID: ");
			sb.append(this.transactionId);
			sb.append(", Class: ");
			sb.append(SystemErrorResponse.class.getSimpleName());
			sb.append(", Status: ");
			sb.append(this.status);
			sb.append(" ");
			sb.append(this.systemErrorFlags);
			// @formatter:on
		
		return sb.toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeInt(status);
		// Written with flags 0 right after the status, in the order the Parcel constructor reads
		// it back.
		dest.writeParcelable(systemErrorFlags, 0);
	}
	
	public SystemErrorResponse(Parcel in) {
		super(in);
		
		this.status = in.readInt();
		// From API 33 on, the typed readParcelable overload is used, and older releases use the
		// class-loader-only form to read the same nested value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.systemErrorFlags = in.readParcelable(ProcessorErrorFlags.class.getClassLoader(), ProcessorErrorFlags.class);
		} else {
			this.systemErrorFlags = in.readParcelable(ProcessorErrorFlags.class.getClassLoader());
		}
	}
}
