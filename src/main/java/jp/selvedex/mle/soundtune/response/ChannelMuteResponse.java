/*
 * Decodes a mute reply packet into a transaction ID, a status and an on/off state, and carries
 * those values across Android Parcels. parse() skips the shared header sized by
 * PacketLayout.FieldSize.totalSize() and then reads fixed-width fields in order. It reads the mute
 * state only when hasStatus() is false, so a reply that carries a status leaves muteState at
 * UNKNOWN. writeToParcel and the Parcel constructor must handle status and state in the same
 * order, after the superclass part.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.SoundStateMapper;
import jp.selvedex.mle.soundtune.messages.MuteReport;
import jp.selvedex.mle.soundtune.messages.MuteReport.MuteReportFields;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;

public final class ChannelMuteResponse extends AspMessage {
	
	private static final String TAG = "ASP[" + ChannelMuteResponse.class.getSimpleName() + "]";
	
	public static final Parcelable.Creator<ChannelMuteResponse> CREATOR = new Parcelable.Creator<ChannelMuteResponse>() {
		
		@Override
		public ChannelMuteResponse createFromParcel(Parcel source) {
			return new ChannelMuteResponse(source);
		}
		
		@Override
		public ChannelMuteResponse[] newArray(int size) {
			return new ChannelMuteResponse[size];
		}
	};
	
	/**
	 * Status
	 */
	private int status = 0;
	/**
	 * Stays UNKNOWN until parse() decodes a state field, and a reply carrying a status never
	 * changes it.
	 */
	private SoundSwitch muteState = SoundSwitch.UNKNOWN;
	
	/**
	 * Constructor
	 */
	public ChannelMuteResponse() {
	}
	
	@Override
	public short getCode() {
		return 16;
	}
	
	@Override
	public AspMessage parse(byte[] bytes) throws IOException {
		if (AspMessage.getDebugEnabled()) {
			HexDumper.dumpBytes(TAG, bytes);
		}
		
		// A null array skips decoding but still returns this, so every field keeps its default and
		// length is not updated.
		if (bytes != null) {
			final ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			// Records the whole packet length, header included, in the inherited field.
			length = bytes.length;
			
			// The header is skipped, not read, and each block below reads straight on from the
			// previous one, so their order must match the packet layout. If the packet runs short,
			// read() fills less, and the rest of a freshly allocated array stays zero.
			is.skip(PacketLayout.FieldSize.totalSize());
			
			// Transaction ID
			{
				final int size = MuteReportFields.TRANSACTION_ID.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				transactionId = ByteConverter.readLong(data);
			}
			
			// Status
			{
				final int size = MuteReportFields.STATUS.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				status = ByteConverter.readInt(data);
			}
			
			if (!hasStatus()) {
				final int size = MuteReportFields.MUTE_STATE.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				// The field is read as a boolean and then mapped to a SoundSwitch through
				// SoundStateMapper.
				muteState = SoundStateMapper.toSoundState(ByteConverter.readBoolean(data));
			}
		}
		
		if (AspMessage.getDebugEnabled()) {
			Logger2.log(TAG, "Summary[" + toString() + "]");
		}
		
		return this;
	}
	
	public SoundSwitch getMuteState() {
		return muteState;
	}
	
	@Override
	public boolean isSuccess() {
		// Success depends only on MuteReport.isSupported(), not on the parsed status.
		return MuteReport.isSupported();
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
			sb.append(ChannelMuteResponse.class.getSimpleName());
			sb.append(", Status: ");
			sb.append(this.status);
			sb.append(", MuteState: ");
			sb.append(this.muteState);
			// @formatter:on
		} catch (Exception e) {
			// Any exception while building the summary is logged, and whatever text was built up
			// to that point is still returned.
			Logger2.logException(TAG, e.toString(), e);
		}
		return sb.toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeInt(status);
		// Stored as its integer code, which the Parcel constructor turns back into a SoundSwitch
		// with SoundSwitch.fromCode.
		dest.writeInt(muteState.getCode());
	}
	
	public ChannelMuteResponse(Parcel in) {
		super(in);
		
		this.status = in.readInt();
		this.muteState = SoundSwitch.fromCode(in.readInt());
	}
}
