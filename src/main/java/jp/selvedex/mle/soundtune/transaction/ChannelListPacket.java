/*
 * Request packet that carries speakers and their on/off state as one bit mask. toBytes writes the
 * shared header, the transaction id and the mask SpeakerMaskMapper computes from the current list.
 * The parcel form keeps each Speaker object instead, so a copied or unparcelled packet rebuilds
 * the same mask. The list starts empty and setChannels replaces it whole.
 */
package jp.selvedex.mle.soundtune.transaction;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.selvedex.mle.soundtune.sys.Logger2;
import jp.selvedex.mle.soundtune.codec.ByteConverter;
import jp.selvedex.mle.soundtune.codec.SpeakerMaskMapper;
import jp.selvedex.mle.soundtune.messages.SpeakerMuteRequest;
import jp.selvedex.mle.soundtune.model.equalizer.Speaker;

public final class ChannelListPacket
        extends Packet {
    private static final String TAG = "ASP[" + ChannelListPacket.class.getSimpleName() + "]";
    private List<Speaker> channels = new ArrayList();

    public short getCode() {
        return 19;
    }

    public int getLength() {
        // The header length is the speaker mute request layout's total size, which also sizes the
        // stream in toBytes.
        return SpeakerMuteRequest.SpeakerMuteRequestFields.totalSize();
    }


    public int describeContents() {
        return 0;
    }


    public byte[] toBytes()
            throws IOException {
        Logger2.log(TAG, "getBytesData");
        // The capacity is only a starting size; the stream grows if more is written.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(SpeakerMuteRequest.TOTAL_LENGTH);

        // Order is fixed: header, transaction id, then the mask.
        writeHeader(stream);
        stream.write(ByteConverter.fromLong(this.transactionId));
        stream.write(ByteConverter.fromInt(SpeakerMaskMapper.toSpeakerMask(this.channels)));

        byte[] result = stream.toByteArray();
        stream.close();
        if (isDebugEnabled()) {
            Logger2.log(TAG, "Summary[" + toString() + "]");
        }
        return result;
    }

    public int getMaxSize() {
        return 2000;
    }


    public String toString() {
        StringBuilder msgStringBuffer = new StringBuilder(100);
        try {
            msgStringBuffer.append("TransactionID: ").append(this.transactionId);
            msgStringBuffer.append(", Class: ").append(ChannelListPacket.class.getSimpleName());
            // An exception here, such as from a null entry, is logged and the text built so far is
            // returned, so the debug summary can't make toBytes fail.
            for (Speaker channel : this.channels) {
                msgStringBuffer.append(", ");
                msgStringBuffer.append(channel.getPosition()).append(": ").append(channel.isOn());
            }
            msgStringBuffer.append(", Bit: ").append(Integer.toBinaryString(SpeakerMaskMapper.toSpeakerMask(this.channels)));
        } catch (Exception e) {
            Logger2.logException(TAG, e.toString(), e);
        }
        return msgStringBuffer.toString();
    }


    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The count comes before the entries so the parcel constructor knows how many Speakers to
        // read; channels must be non-null here.
        dest.writeInt(this.channels.size());
        for (Speaker channel : this.channels) {
            dest.writeParcelable(channel, 0);
        }
    }

    public static final Parcelable.Creator<ChannelListPacket> CREATOR = new Parcelable.Creator<ChannelListPacket>() {
        public ChannelListPacket createFromParcel(Parcel source) {
            return new ChannelListPacket(source);
        }


        public ChannelListPacket[] newArray(int size) {
            return new ChannelListPacket[size];
        }
    };

    public ChannelListPacket() {
    }

    public ChannelListPacket(Parcel in) {
        super(in);
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            Speaker channel;

            // On API 33 and later the typed overload is used, which checks that each entry is a
            // Speaker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                channel = in.readParcelable(Speaker.class.getClassLoader(), Speaker.class);
            } else {
                channel = in.readParcelable(Speaker.class.getClassLoader());
            }

            this.channels.add(channel);
        }
    }

    /**
     * Keeps the caller's list itself, so later changes to it show up in the next toBytes or
     * writeToParcel.
     */
    public void setChannels(List<Speaker> channels) {
        this.channels = channels;
    }
}
