/*
 * Decodes a configuration reply packet. After the shared header it reads a transaction ID and a
 * status, and then, when hasStatus() is false, a configuration ID and every remaining byte as the
 * raw configuration payload. The payload is collected in a GrowableByteBuffer, handed out as a
 * byte array by getConfigBytes(), and shown as hex by toString(). writeToParcel and the Parcel
 * constructor must keep status, configId and the buffer in the same order for the object to cross
 * a Parcel intact.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.b.buffer.GrowableByteBuffer;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.ConfigurationResponse;
import jp.selvedex.mle.soundtune.messages.ConfigurationResponse.ConfigurationResponseFields;
import jp.selvedex.mle.soundtune.messages.PacketLayout;

public final class ConfigResponse extends AspMessage {
	
	private static final String TAG = "ASP[" + ConfigResponse.class.getSimpleName() + "]";
	
	public static final Parcelable.Creator<ConfigResponse> CREATOR = new Parcelable.Creator<ConfigResponse>() {
		
		@Override
		public ConfigResponse createFromParcel(Parcel source) {
			return new ConfigResponse(source);
		}
		
		@Override
		public ConfigResponse[] newArray(int size) {
			return new ConfigResponse[size];
		}
	};
	
	/**
	 * Status
	 */
	private int status = 0;
	/**
	 * Holds the raw configuration payload and stays empty when the reply carries a status.
	 */
	private GrowableByteBuffer configuration = new GrowableByteBuffer();
	/**
	 * Stays -1 until parse() reads a configuration ID, so a reply with a status leaves it at -1.
	 */
	private long configId = -1;
	
	/**
	 * Constructor
	 */
	public ConfigResponse() {
	}
	
	@Override
	public short getCode() {
		return 6;
	}
	
	@Override
	public AspMessage parse(byte[] bytes) throws IOException {
		if (AspMessage.getDebugEnabled()) {
			HexDumper.dumpBytes(TAG, bytes);
		}
		
		if (bytes != null) {
			final ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			length = bytes.length;
			
			// The header is skipped without being checked, and the fields after it are read back
			// to back in packet order.
			is.skip(PacketLayout.FieldSize.totalSize());
			
			// Transaction ID
			{
				final int size = ConfigurationResponseFields.TRANSACTION_ID.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				transactionId = ByteConverter.readLong(data);
			}
			
			// Status
			{
				final int size = ConfigurationResponseFields.STATUS.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				status = ByteConverter.readInt(data);
			}
			
			if (!hasStatus()) {
				{
					final int size = ConfigurationResponseFields.CONFIG_ID.getBitLength();
					final byte[] data = new byte[size];
					is.read(data);
					// Read with readInt and widened to long, so the stored value never exceeds the
					// int range.
					configId = ByteConverter.readInt(data);
				}
				
				{
					// The payload has no length field: whatever available() reports as left after
					// the configuration ID is taken as the configuration. A packet that ends right
					// after the ID gives a zero-length array and adds nothing to the buffer.
					final int size = is.available();
					final byte[] data = new byte[size];
					is.read(data);
					configuration.writeBytes(data);
				}
			}
		}
		
		if (AspMessage.getDebugEnabled()) {
			Logger2.log(TAG, "Summary[" + this.toString() + "]");
		}
		
		return this;
	}
	
	/**
	 * @return Returns the configId.
	 */
	public long getConfigId() {
		return configId;
	}
	
	@Override
	public boolean isSuccess() {
		// Success depends only on ConfigurationResponse.isSupported(), not on the parsed status.
		return ConfigurationResponse.isSupported();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public int getStatus() {
		return status;
	}
	
	public byte[] getConfigBytes() {
		return configuration.toByteArray();
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(100);
		try {
			// @formatter:off
			sb.append("TransactionID: ");
			sb.append(this.transactionId);
			sb.append(", Class: ");
			sb.append(ConfigResponse.class.getSimpleName());
			sb.append(", Status: ");
			sb.append(this.status);
			sb.append(", Configuration: ");
			// The payload is shown as a hex dump so binary content stays readable in the log
			// summary.
			sb.append(HexDumper.toHexDump(configuration.toByteArray()));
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
		dest.writeLong(configId);
		// Written with flags 0 as a nested Parcelable, after status and configId, which is the
		// order the Parcel constructor reads them back.
		dest.writeParcelable(configuration, 0);
	}
	
	public ConfigResponse(Parcel in) {
		super(in);
		
		this.status = in.readInt();
		this.configId = in.readLong();
		
		// From API 33 on, the typed readParcelable overload is used, and older releases fall back
		// to the class-loader-only form; both read the buffer that writeToParcel wrote.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.configuration = in.readParcelable(GrowableByteBuffer.class.getClassLoader(), GrowableByteBuffer.class);
		} else {
			this.configuration = in.readParcelable(GrowableByteBuffer.class.getClassLoader());
		}
	}
}
