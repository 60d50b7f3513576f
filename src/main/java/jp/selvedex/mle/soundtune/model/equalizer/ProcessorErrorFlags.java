/*
 * Wraps a BitSet of processor error flags built from an integer mask, with single-bit constants
 * for the three known errors. Flags can be merged with addFlags, tested for inclusion, printed by
 * name, and sent through a Parcel as a serialized BitSet.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;

public class ProcessorErrorFlags implements Parcelable {

    public static ProcessorErrorFlags NO_FLAGS = new ProcessorErrorFlags(0x0);

    public static ProcessorErrorFlags OPAL_WRITE_ERROR = new ProcessorErrorFlags(0x1);

    public static ProcessorErrorFlags EEPROM_WRITE_ERROR = new ProcessorErrorFlags(0x2);

    public static ProcessorErrorFlags SPEAKER_DC_OFFSET_ERROR = new ProcessorErrorFlags(0x4);

    /**
     * Same zero mask as NO_FLAGS, but a separate object.
     */
    public static ProcessorErrorFlags EMPTY = new ProcessorErrorFlags(0x0);

    private BitSet flags;

    /** Sets one bit of the set for each set bit of the given mask. */
    public ProcessorErrorFlags(int param){
        flags = new BitSet();
        // Bit idx of the set mirrors bit idx of the mask, e.g. 0x5 (binary 101) sets bits 0 and 2.
        int idx = 0;
        // The unsigned shift makes a negative mask stop after 32 steps, and the remainder test is
        // non-zero for both 1 and -1, so the sign does not matter.
        for(int i = param; i!= 0; i >>>= 1){
            if(i % 2 != 0)
                flags.set(idx);
            idx++;
        }
    }

    private ProcessorErrorFlags(Parcel source){
        // The typed readSerializable overload exists from Android 13 (TIRAMISU) on; older versions
        // use the untyped call and a cast.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            flags = (BitSet) source.readSerializable();
        else
            flags = source.readSerializable(BitSet.class.getClassLoader(), BitSet.class);
    }

    /** True if every flag of the other set is also set here; an empty other set is never included. */
    public boolean includesFlags(ProcessorErrorFlags anotherFlags) {
        // Clones so that andNot can strip this set's bits without changing the argument; anything
        // left over is a flag the other set has and this one lacks. E.g. ours {0,2} and other {2}
        // leave nothing, so the result is true.
        BitSet oppFlags = (BitSet) anotherFlags.flags.clone();
        if (!oppFlags.isEmpty()) {
            oppFlags.andNot(flags);
            if (oppFlags.isEmpty())
                return true;
        }
        return false;
    }

    public void addFlags(ProcessorErrorFlags anotherFlags){
        // Mutates this set in place, including when this object is one of the shared static
        // constants.
        flags.or(anotherFlags.flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder(100);
        sb.append("ProcessorSystemErrorFlag{\n");
        if (flags.isEmpty())
            sb.append("NO_ERROR\n");
        else
            appendFlagNames(sb);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Reports only the three known bits, each as true or false; any higher bits set by the mask
     * are not listed.
     */
    public void appendFlagNames(StringBuilder sb) {
        sb.append("WRITE_ERROR_OPAL: ");
        sb.append(includesFlags(OPAL_WRITE_ERROR));
        sb.append("\n");

        sb.append("WRITE_ERROR_EEPROM: ");
        sb.append(includesFlags(EEPROM_WRITE_ERROR));
        sb.append("\n");

        sb.append("DETECTED_SPEAKER_OUT_DC_OFFSET: ");
        sb.append(includesFlags(SPEAKER_DC_OFFSET_ERROR));
        sb.append("\n");
    } // appendFlagNames

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeSerializable(flags);
    }

    public static final Creator<ProcessorErrorFlags> CREATOR = new Creator<ProcessorErrorFlags>() {
        @Override
        public ProcessorErrorFlags createFromParcel(Parcel source) {
            return new ProcessorErrorFlags(source);
        }

        @Override
        public ProcessorErrorFlags[] newArray(int size) {
            return new ProcessorErrorFlags[size];
        }
    };


}
