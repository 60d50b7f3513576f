/*
 * Decodes a mute-state response into a transaction id, an integer status and a SoundSwitch, and
 * lets it be passed through a Parcel. parse skips the common header and reads the three fields in
 * sequence, with widths from the MuteStateResponse field descriptors, mapping the mute flag
 * through SoundStateMapper. The mute state crosses the Parcel as its integer code and is rebuilt
 * with SoundSwitch.fromCode.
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
import jp.selvedex.mle.soundtune.messages.MuteStateResponse;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.model.equalizer.SoundSwitch;

public final class MuteStateResponse2 extends AspMessage {

	private static final String TAG = "ASP[" + MuteStateResponse2.class.getSimpleName() + "]";

	/**
	 * Remains 0 when parse receives null.
	 */
	private int status = 0;
	/**
	 * Defaults to SOUND_OFF, not UNKNOWN, so an unparsed instance reports that value.
	 */
	private SoundSwitch muteState = SoundSwitch.SOUND_OFF;

	@Override
	public short getCode() {
		return 15;
	}

	/**
	 * With null input no field is assigned and this is returned unchanged; otherwise the fields
	 * are read in packet order from one stream.
	 */
	@Override
	public AspMessage parse(byte[] byteArray) throws IOException {
		// dump byte-array
		if(getDebugEnabled()) {
			HexDumper.dumpBytes(TAG, byteArray);
		}
		
		if(byteArray != null) {
			ByteArrayInputStream decodeOutStream = new ByteArrayInputStream(byteArray);
			this.length = byteArray.length;
			// Skipping the header aligns the stream with the transaction id.
			decodeOutStream.skip(PacketLayout.FieldSize.totalSize());
			
			// transactionID
			byte[] buf = new byte[MuteStateResponse.MuteStateResponseFields.TRANSACTION_ID.getSize()];
			decodeOutStream.read(buf);
			this.transactionId = ByteConverter.readLong(buf);
				
			// status
			buf = new byte[MuteStateResponse.MuteStateResponseFields.STATUS.getSize()];
			decodeOutStream.read(buf);
			this.status = ByteConverter.readInt(buf);
				
			// MUTE_STATE
			buf = new byte[MuteStateResponse.MuteStateResponseFields.MUTE_STATE.getSize()];
			decodeOutStream.read(buf);
			// The mute byte is read as a boolean first, so only a two-way result reaches the
			// mapper.
			this.muteState = SoundStateMapper.toSoundState(ByteConverter.readBoolean(buf));
		}
		
		if(getDebugEnabled()) {
			Logger2.log(TAG, "Summary[" + this.toString() + "]");
		}
		
		return this;
	}

	public SoundSwitch getMuteState() {
		return this.muteState;
	}

	/**
	 * Delegates to a static MuteStateResponse check and ignores the decoded status.
	 */
	@Override
	public boolean isSuccess() {
		return MuteStateResponse.isResponse();
	}
	
	@Override
	public int getStatus() {
		return this.status;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		
		// Logs any formatting exception and returns the text built so far.
		try {
			sb.append("TransactionID: "); sb.append(this.transactionId); 
			sb.append(", Class: "); sb.append(MuteStateResponse2.class.getSimpleName());
			sb.append(", Status: "); sb.append(this.status);
			sb.append(", MuteState: "); sb.append(this.muteState);
		} catch(Exception ex) {
			Logger2.log(TAG, ex.toString(), ex);
		}
		
		return sb.toString();
	}
	
	public MuteStateResponse2() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass data first, then status, then the mute code; the Parcel constructor reads
		// them back in this same order.
		super.writeToParcel(dest, flags);
		dest.writeInt(this.status);
		dest.writeInt(this.muteState.getCode());
	}
	
	public MuteStateResponse2(Parcel in) {
		super(in);
		this.status = in.readInt();
		// Rebuilds the enum from the integer written by getCode in writeToParcel.
		this.muteState = SoundSwitch.fromCode(in.readInt());
	}
	
	/**
	 * Creator Android calls to unparcel instances of this type.
	 */
	public static final Parcelable.Creator<MuteStateResponse2> CREATOR =
			new Parcelable.Creator<MuteStateResponse2>() {
				public MuteStateResponse2 createFromParcel(Parcel in) {
					return new MuteStateResponse2(in);
				}

				public MuteStateResponse2[] newArray(int size) {
					return new MuteStateResponse2[size];
				}
			};

}
