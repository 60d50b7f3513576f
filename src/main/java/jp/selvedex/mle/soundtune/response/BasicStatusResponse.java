/*
 * Decodes a response packet into a transaction id and an integer status, and carries both across
 * Android process boundaries as a Parcelable. parse skips the shared packet header, then reads
 * fixed-width fields in order, with widths taken from the ProbeResponse field descriptors.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, after
 * the superclass data.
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
import jp.selvedex.mle.soundtune.messages.ProbeResponse;

public final class BasicStatusResponse extends AspMessage {

    private static final String TAG = "ASP[" + BasicStatusResponse.class.getSimpleName() + "]";
    
    /**
     * Keeps its default of 0 when parse gets a null array, because it is only assigned inside the
     * null check.
     */
    private int status = 0;

    @Override
    public short getCode() {
		return 30;
	}

	/**
	 * Fields are read one after another from a single stream, so each buffer's length decides
	 * where the next field starts; a null array leaves every field unchanged and still returns
	 * this.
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
			// Positions the stream just past the common header so the next read starts at the
			// transaction id.
			decodeOutStream.skip(PacketLayout.FieldSize.totalSize());
			
			// transactionID
			byte[] buf = new byte[ProbeResponse.ProbeResponseFields.TRANSACTION_ID.getBitLength()];
			decodeOutStream.read(buf);
			this.transactionId = ByteConverter.readLong(buf);
				
			// status
			buf = new byte[ProbeResponse.ProbeResponseFields.STATUS.getBitLength()];
			decodeOutStream.read(buf);
			this.status = ByteConverter.readInt(buf);
		}

		if(getDebugEnabled()) {
			Logger2.log(TAG, "Summary[" + this.toString() + "]");
		}
		
		return this;
	}

	/**
	 * Answer comes from a static ProbeResponse check rather than from the parsed fields; the
	 * parsed code is available through getStatus.
	 */
	@Override
    public boolean isSuccess() {
        return ProbeResponse.isResponse();
    }
	
    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder(100);
    	
        // An exception while appending is logged, and whatever text was built up to that point is
        // still returned.
        try {
        	sb.append("TransactionID: "); sb.append(this.transactionId); 
        	sb.append(", Class: "); sb.append(BasicStatusResponse.class.getSimpleName());
            sb.append(", Status: "); sb.append(this.status);
        } catch (Exception ex) {
        	Logger2.log(TAG, ex.toString(), ex);
        }
        
        return sb.toString();
    }

    public BasicStatusResponse() {
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data is written first because the Parcel constructor calls super(in) before
        // reading status.
        super.writeToParcel(dest, flags);
        dest.writeInt(status);
    }

    public BasicStatusResponse(Parcel in) {
        super(in);
        status = in.readInt();
    }

    /**
     * Android uses this static creator to rebuild instances from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<BasicStatusResponse> CREATOR =
    		new Parcelable.Creator<BasicStatusResponse>() {
        public BasicStatusResponse createFromParcel(Parcel in) {
            return new BasicStatusResponse(in);
        }

        public BasicStatusResponse[] newArray(int size) {
            return new BasicStatusResponse[size];
        }
    };

}
