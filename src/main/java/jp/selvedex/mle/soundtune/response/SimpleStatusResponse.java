/*
 * Decodes a status response into a transaction id and an integer status, and carries both through
 * Android Parcels. parse skips the shared header and reads the two fields with widths from the
 * StatusResponse field descriptors. Parcel writing and reading share one order: superclass data,
 * then status.
 */
package jp.selvedex.mle.soundtune.response;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.HexDumper;
import jp.selvedex.mle.soundtune.messages.PacketLayout;
import jp.selvedex.mle.soundtune.messages.StatusResponse;

public final class SimpleStatusResponse extends AspMessage {

    private static final String TAG = "ASP[" + SimpleStatusResponse.class.getSimpleName() + "]";
    
    /**
     * Left at 0 when parse is handed null.
     */
    private int status = 0;

    @Override
    public short getCode() {
		return 7;
	}

	/**
	 * Reads fields sequentially from one stream, so each buffer length fixes the next offset; null
	 * input changes nothing and still returns this.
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
			// Skipping the header lets the following reads start at the transaction id.
			decodeOutStream.skip(PacketLayout.FieldSize.totalSize());
			
			// transactionID
			byte[] buf = new byte[StatusResponse.StatusResponseFields.TRANSACTION_ID.getBitLength()];
			decodeOutStream.read(buf);
			this.transactionId = ByteConverter.readLong(buf);

			// status
			buf = new byte[StatusResponse.StatusResponseFields.STATUS.getBitLength()];
			decodeOutStream.read(buf);
			this.status = ByteConverter.readInt(buf);
		}

		if(getDebugEnabled()) {
			Logger2.log(TAG, "Summary[" + this.toString() + "]");
		}
		
		return this;
	}

	/**
	 * Unlike its siblings, this uses StatusResponse.isSupported, and it does not consider the
	 * decoded status.
	 */
	@Override
    public boolean isSuccess() {
        return StatusResponse.isSupported();
    }
	
    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder(100);
    	
        // Formatting errors are logged and the partial string is returned.
        try {
        	sb.append("TransactionID: "); sb.append(this.transactionId); 
        	sb.append(", Class: "); sb.append(SimpleStatusResponse.class.getSimpleName());
            sb.append(", Status: "); sb.append(this.status);
        } catch (Exception ex) {
        	Logger2.log(TAG, ex.toString(), ex);
        }
        
        return sb.toString();
    }

    public SimpleStatusResponse() {
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // super data comes before status, matching the read order in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(status);
    }

    public SimpleStatusResponse(Parcel in) {
        super(in);
        status = in.readInt();
    }

    /**
     * Creator that Android uses to rebuild this type through the Parcel constructor.
     */
    public static final Parcelable.Creator<SimpleStatusResponse> CREATOR =
    		new Parcelable.Creator<SimpleStatusResponse>() {
        public SimpleStatusResponse createFromParcel(Parcel in) {
            return new SimpleStatusResponse(in);
        }

        public SimpleStatusResponse[] newArray(int size) {
            return new SimpleStatusResponse[size];
        }
    };

}
