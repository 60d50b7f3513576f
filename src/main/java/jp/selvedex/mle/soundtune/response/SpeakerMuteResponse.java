/*
 * Decodes a reply that holds a per-speaker bit mask and applies that mask to a list of Speaker
 * objects. parse() skips the shared header, reads a transaction ID and a status, and reads the
 * mask as an int only when hasStatus() is false. applySpeakerMutes() then asks SpeakerMaskMapper,
 * for each speaker's position, whether the mask enables it, and switches the speaker to match. The
 * raw mask travels through a Parcel right after the status.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.codec.SpeakerMaskMapper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.SpeakerMuteResponse.SpeakerMuteResponseFields;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;

public final class SpeakerMuteResponse extends AspMessage {
	
	private static final String TAG = "ASP[" + SpeakerMuteResponse.class.getSimpleName() + "]";
	
	public static final Parcelable.Creator<SpeakerMuteResponse> CREATOR = new Parcelable.Creator<SpeakerMuteResponse>() {
		
		@Override
		public SpeakerMuteResponse createFromParcel(Parcel source) {
			return new SpeakerMuteResponse(source);
		}
		
		@Override
		public SpeakerMuteResponse[] newArray(int size) {
			return new SpeakerMuteResponse[size];
		}
	};
	
	/**
	 * Status
	 */
	private int status = 0;
	
	/**
	 * Raw mask, read as SpeakerMaskMapper interprets it per speaker position; it stays zero until
	 * a reply without a status is parsed.
	 */
	private int speakerMuteBits;
	
	/**
	 * Constructor
	 */
	public SpeakerMuteResponse() {
	}
	
	@Override
	public short getCode() {
		return 20;
	}
	
	@Override
	public AspMessage parse(byte[] bytes) throws IOException {
		if (AspMessage.getDebugEnabled()) {
			HexDumper.dumpBytes(TAG, bytes);
		}
		
		if (bytes != null) {
			final ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			length = bytes.length;
			
			// Skips the shared header; the transaction ID, status and mask that follow are read
			// sequentially in this order.
			is.skip(PacketLayout.FieldSize.totalSize());
			
			// Transaction ID
			{
				final int size = SpeakerMuteResponseFields.TRANSACTION_ID.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				transactionId = ByteConverter.readLong(data);
			}
			
			// Status
			{
				final int size = SpeakerMuteResponseFields.STATUS.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				status = ByteConverter.readInt(data);
			}
			
			if (!hasStatus()) {
				final int size = SpeakerMuteResponseFields.SPEAKER_MUTE_STATES.getBitLength();
				final byte[] data = new byte[size];
				is.read(data);
				// Kept as the raw integer, and only decoded per speaker when applySpeakerMutes
				// runs.
				this.speakerMuteBits = ByteConverter.readInt(data);
			}
		}
		
		if (AspMessage.getDebugEnabled()) {
			Logger2.log(TAG, "Summary[" + toString() + "]");
		}
		
		return this;
	}
	
	@Override
	public boolean isSuccess() {
		// Fully qualified because of the clashing simple name; the result ignores the parsed
		// status.
		return jp.selvedex.mle.soundtune.messages.SpeakerMuteResponse.isSupported();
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
			sb.append(SpeakerMuteResponse.class.getSimpleName());
			sb.append(", Status: ");
			sb.append(this.status);
			sb.append(", Bit: ");
			// Printed in binary so each bit is visible, with leading zeros dropped: a mask of 5
			// prints as 101.
			sb.append(Integer.toBinaryString(this.speakerMuteBits));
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
		dest.writeInt(speakerMuteBits);
	}
	
	/**
	 * Updates the speakers in place and returns true only when none needed changing, so an empty
	 * list returns true. For example, if the mask enables a speaker whose isOn() is false,
	 * setOn(true) is called and the method returns false. Speakers at REAR_L_SW are skipped and
	 * never affect the result.
	 */
	public boolean applySpeakerMutes(List<Speaker> list) {
		boolean isApplied = true;
		for (final Speaker speaker : list) {
			if (speaker.getPosition() == Speaker.SpeakerPosition.REAR_L_SW) {
				continue; // Rear left SW is left unchanged.
			}
			
			// Apply Speaker mute
			boolean mute = SpeakerMaskMapper.isSpeakerEnabled(speakerMuteBits, speaker.getPosition());
			if (speaker.isOn() != mute) {
				speaker.setOn(mute);
				isApplied = false;
			}
		}
		return isApplied;
	}
	
	public SpeakerMuteResponse(Parcel in) {
		super(in);
		
		this.status = in.readInt();
		this.speakerMuteBits = in.readInt();
	}
}
