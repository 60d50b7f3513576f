/*
 * Decodes a response packet into a transaction id and an integer status and makes the result
 * Parcelable. parse skips the shared header and reads both fields in order, with widths from the
 * DataResponse field descriptors. writeToParcel and the Parcel constructor handle superclass data
 * first and status after it.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.DataResponse;
import jp.selvedex.mle.soundtune.messages.PacketLayout;

public final class OpenStatusResponse extends AspMessage {

    private static final String TAG = "ASP[" + OpenStatusResponse.class.getSimpleName() + "]";
    
    /**
     * Stays 0 unless a non-null packet is parsed.
     */
    private int status = 0;

    @Override
    public short getCode() {
		return 1;
	}

	/**
	 * The two reads share one stream, so the transaction id must be read first for status to start
	 * at the right offset; a null array skips decoding and returns this.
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
			// Moves past the common header whose size is defined in PacketLayout.
			decodeOutStream.skip(PacketLayout.FieldSize.totalSize());
			
			// transactionID
			byte[] buf = new byte[DataResponse.DataResponseFields.TRANSACTION_ID.getSize()];
			decodeOutStream.read(buf);
			this.transactionId = ByteConverter.readLong(buf);

			// status
			buf = new byte[DataResponse.DataResponseFields.STATUS.getSize()];
			decodeOutStream.read(buf);
			this.status = ByteConverter.readInt(buf);
		}

		if(getDebugEnabled()) {
			Logger2.log(TAG, "Summary[" + this.toString() + "]");
		}
		
		return this;
	}

	/**
	 * Returns a static DataResponse check rather than anything decoded from the packet.
	 */
	@Override
    public boolean isSuccess() {
        return DataResponse.isResponse();
    }
	
    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder(100);
    	
        // An exception while appending is logged, and the partial text is returned instead of
        // propagating.
        try {
        	sb.append("TransactionID: "); sb.append(this.transactionId); 
        	sb.append(", Class: "); sb.append(OpenStatusResponse.class.getSimpleName());
            sb.append(", Status: "); sb.append(this.status);
        } catch (Exception ex) {
        	Logger2.log(TAG, ex.toString(), ex);
        }
        
        return sb.toString();
    }

    public OpenStatusResponse() {
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must mirror the Parcel constructor: super data, then status.
        super.writeToParcel(dest, flags);
        dest.writeInt(status);
    }

    public OpenStatusResponse(Parcel in) {
        super(in);
        status = in.readInt();
    }

    /**
     * Static creator Android uses to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<OpenStatusResponse> CREATOR =
    		new Parcelable.Creator<OpenStatusResponse>() {
        public OpenStatusResponse createFromParcel(Parcel in) {
            return new OpenStatusResponse(in);
        }

        public OpenStatusResponse[] newArray(int size) {
            return new OpenStatusResponse[size];
        }
    };
}
