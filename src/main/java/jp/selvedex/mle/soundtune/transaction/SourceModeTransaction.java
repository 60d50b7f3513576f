/*
 * Builds a request carrying a transaction id and a source setting, and lets it be passed through a
 * Parcel. The setting is held as a SourceType that defaults to UNKNOWN. toBytes maps it to a wire
 * code with SourceMapper.toSourceCode and writes that code as an int after the Packet header and
 * the id. For parceling, the enum is stored through its own getValue and restored with
 * SourceType.fromValue, so the wire code and the parcel value come from two separate mappings.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.SourceMapper;
import jp.selvedex.mle.soundtune.messages.ModeRequest;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;

public final class SourceModeTransaction extends Packet {
    private static final String tag =
            "ASP[" + SourceModeTransaction.class.getSimpleName() + "]";

    /**
     * Android's factory for rebuilding instances; it calls the public parcel constructor, which
     * restores the source setting.
     */
    public static final Parcelable.Creator<SourceModeTransaction> CREATOR =
            new Parcelable.Creator<SourceModeTransaction>() {
        @Override
        public SourceModeTransaction createFromParcel(Parcel source) {
            return new SourceModeTransaction(source);
        }

        @Override
        public SourceModeTransaction[] newArray(int size) {
            return new SourceModeTransaction[size];
        }
    };

    /**
     * Starts at UNKNOWN, so toBytes and writeToParcel have a value to map even if setSourceMode
     * was never called.
     */
    private SourceType sourceMode = SourceType.UNKNOWN;

    public SourceModeTransaction() {
    }

    @Override
    public int getMaxSize() {
        return 2000;
    }

    @Override
    public short getCode() {
        return 11;
    }


    @Override
    public int getLength() {
        return ModeRequest.ModeRequestFields.getSize();
    }

    /**
     * Serializes this transaction prior to packet transmission.
     *
     * @return the serialized bytes
     * @throws IOException if writing fails
     */
    @Override
    public byte[] toBytes() throws IOException {
        // Only the starting capacity of the stream; the stream grows if more bytes are written.
        int totalBytes = ModeRequest.TOTAL_LENGTH;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(totalBytes);
        // The layout is the header, then the id, then the source code; the receiver reads them in
        // that order.
        writeHeader(buffer);
        buffer.write(ByteConverter.fromLong(transactionId));
        // The wire value comes from SourceMapper, not from getValue, which serves only the parcel
        // form.
        buffer.write(ByteConverter.fromInt(SourceMapper.toSourceCode(sourceMode)));
        final byte[] bytes = buffer.toByteArray();
        buffer.close();
        // The summary, which includes the enum name, is only built when debug logging is on.
        if(isDebugEnabled()) {
            Logger2.log(tag, "Summary[" + this.toString() + "]");
        }
        return bytes;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(100);
        // If appending throws, the exception is logged and the partial text is returned.
        try {
            buffer.append("TransactionID: ").append(transactionId);
            buffer.append(", Class: ").append(SourceModeTransaction.class.getSimpleName());
            buffer.append(", SourceMode: ").append(this.sourceMode);
        }
        catch (Exception e) {
            Logger2.logException(tag, e.toString(), e);
        }
        return buffer.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the Packet fields as the enum's getValue int; the parcel constructor reads
        // it back from the same position.
        dest.writeInt(sourceMode.getValue());
    }

    public void setSourceMode(SourceType mode) {
        // The new value is used by the next toBytes or writeToParcel call.
        this.sourceMode = mode;
    }

    public SourceModeTransaction(Parcel in) {
        super(in);
        // fromValue turns the parceled int back into the enum; what it gives for an int with no
        // matching constant is decided in SourceType.
        this.sourceMode = SourceType.fromValue(in.readInt());
    }
}
