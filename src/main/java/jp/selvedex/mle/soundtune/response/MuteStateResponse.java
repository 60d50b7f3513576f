/*
 * Decodes a mute-state report into a transaction ID, a status and a SoundSwitch. The field order
 * is the same as in the other response parsers: the shared header is skipped, then come the
 * transaction ID and the status, and the state is read only when hasStatus() is false. The decoded
 * state is held in a private field, and is exposed only through toString() and the Parcel, where
 * it is stored as its integer code.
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
import jp.selvedex.mle.soundtune.messages.MuteStateReport;
import jp.selvedex.mle.soundtune.messages.MuteStateReport.MuteStateReportFields;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;

public final class MuteStateResponse extends AspMessage {
	
	private static final String TAG = "ASP[" + MuteStateResponse.class.getSimpleName() + "]";
	
	public static final Parcelable.Creator<MuteStateResponse> CREATOR = new Parcelable.Creator<MuteStateResponse>() {
		
		@Override
		public MuteStateResponse createFromParcel(Parcel source) {
			return new MuteStateResponse(source);
		}
		
		@Override
		public MuteStateResponse[] newArray(int size) {
			return new MuteStateResponse[size];
		}
	};
	
	/**
	 * Status
	 */
	private int status = 0;
	/**
	 * Stays UNKNOWN until a reply without a status is parsed.
	 */
	private SoundSwitch muteState = SoundSwitch.UNKNOWN;
	
	public MuteStateResponse() {
	}
	
	@Override
	public short getCode() {
		return 28;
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
			
			// The header is skipped without inspection, so the field widths below must add up to
			// the packet layout for the state to line up.
			is.skip(PacketLayout.FieldSize.totalSize());
			
			// Transaction ID
			{
				final int size = MuteStateReportFields.TRANSACTION_ID.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				transactionId = ByteConverter.readLong(data);
			}
			
			// Status
			{
				final int size = MuteStateReportFields.STATUS.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				status = ByteConverter.readInt(data);
			}
			
			if (!hasStatus()) {
				final int size = MuteStateReportFields.MUTE_STATE.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				// The state field is read as a boolean and converted to a SoundSwitch by
				// SoundStateMapper.
				muteState = SoundStateMapper.toSoundState(ByteConverter.readBoolean(data));
			}
		}
		
		if (AspMessage.getDebugEnabled()) {
			Logger2.log(TAG, "Summary[" + toString() + "]");
		}
		
		return this;
	}
	
	@Override
	public boolean isSuccess() {
		// Success depends only on MuteStateReport.isSupported(), not on the status decoded above.
		return MuteStateReport.isSupported();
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
			sb.append(MuteStateResponse.class.getSimpleName());
			sb.append(", Status: ");
			sb.append(this.status);
			sb.append(", MuteState: ");
			sb.append(this.muteState);
			// @formatter:on
		} catch (Exception e) {
			// A failure while formatting is logged, and the partly built text is still returned.
			Logger2.logException(TAG, e.toString(), e);
		}
		return sb.toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		dest.writeInt(status);
		dest.writeInt(muteState.getCode());
	}
	
	/**
	 * Protected, unlike the public Parcel constructors of the sibling responses, but CREATOR
	 * inside this class still reaches it. It reads the status and then the state code in the order
	 * writeToParcel wrote them.
	 */
	protected MuteStateResponse(Parcel in) {
		super(in);
		
		this.status = in.readInt();
		this.muteState = SoundSwitch.fromCode(in.readInt());
	}
	
}
