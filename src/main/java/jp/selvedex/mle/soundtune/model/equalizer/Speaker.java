/*
 * Models one speaker channel: its position, on/off state, level, extended level, time alignment in
 * centimetres and phase, carried through an Android Parcel or Java serialization. createSpeaker
 * builds a default-configured speaker at a position, and createSpeakerList builds one such speaker
 * for each distinct position of a SpeakerGroup. mirror swaps a left/right position, and
 * isSubwooferPositivePhase reads the subwoofer phase out of a speaker list. writeToParcel and the
 * Parcel constructor share one field order.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Speaker implements Parcelable, Serializable {
    private static final long serialVersionUID = 2576230804919288481L;

    public enum SpeakerPosition {
        // スピーカーの位置 左前
        FRONT_L(0),

        // スピーカーの位置 右前
        FRONT_R(1),

        // スピーカーの位置 左後
        REAR_L(2),

        // スピーカーの位置 右後
        REAR_R(3),

        // スピーカーの位置 左後サブウーファ
        REAR_L_SW(4),

        // スピーカーの位置 右後サブウーファ
        REAR_R_SW(5),

        // スピーカーの位置 左ハイ
        HIGH_L(6),

        // スピーカーの位置 右ハイ
        HIGH_R(7),

        // スピーカーの位置 左ミッド
        MID_L(8),

        // スピーカーの位置 右ミッド
        MID_R(9),

        // スピーカーの位置 サブウーファ
        SW(10);

        private final int value;

        SpeakerPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown codes such as 11 or -1 map to FRONT_L rather than null.
         */
        public static SpeakerPosition fromValue(int value) {
            SpeakerPosition speakerPosition = null;
            for (SpeakerPosition sp : values()) {
                if (sp.getValue() == value) {
                    speakerPosition = sp;
                    break;
                }
            }
            return speakerPosition == null ? FRONT_L : speakerPosition;
        }

    }

    // 位置
    private SpeakerPosition position = SpeakerPosition.FRONT_L;

    // 使用状態
    private boolean on = true;

    // レベル
    private float level = 0.0f;

    // Level Extended
    private float levelExtended = 0.0f;


    // Time Alignment
    private float timeAlignmentCm = 0.0f;

    // 正逆相
    private boolean positivePhase = true;

    public Speaker() {
    }

    public void setPosition(SpeakerPosition position) {
        this.position = position;
    }

    public boolean isOn() {
        return on;
    }

    public float getLevel() {
        return level;
    }

    public float getTimeAlignmentCm() {
        return timeAlignmentCm;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isPositivePhase() {
        return positivePhase;
    }

    /**
     * 拡張レベル値を取得します.
     *
     * @return 拡張レベル値
     */
    public float getLevelExtended() {
        return levelExtended;
    }

    /**
     * スピーカー位置を左右反転します.
     * 左右ペア以外は位置を反転しません.
     */
    public void mirror() {
        // Only the FRONT, REAR, HIGH and MID left/right pairs swap. REAR_L_SW, REAR_R_SW and SW
        // match no case and keep their position. Calling mirror twice restores the original
        // position.
        switch (position) {
            case FRONT_L:
                position = SpeakerPosition.FRONT_R;
                break;
            case FRONT_R:
                position = SpeakerPosition.FRONT_L;
                break;
            case REAR_L:
                position = SpeakerPosition.REAR_R;
                break;
            case REAR_R:
                position = SpeakerPosition.REAR_L;
                break;
            case HIGH_L:
                position = SpeakerPosition.HIGH_R;
                break;
            case HIGH_R:
                position = SpeakerPosition.HIGH_L;
                break;
            case MID_L:
                position = SpeakerPosition.MID_R;
                break;
            case MID_R:
                position = SpeakerPosition.MID_L;
                break;
        }
    }

    @Override
    public String toString() {
        return "Speaker: " + position + "{\n" +
                "isOn: " + on + "\n" +
                "isPositivePhase: " + positivePhase + "\n" +
                "level: " + level + "dB\n" +
                "levelExtended: " + levelExtended + "dB\n" +
                "timeAlignmentCM: " + timeAlignmentCm + "cm\n" +
                "}\n";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is position code, on (boxed, with type tag), level, levelExtended,
        // timeAlignmentCm, positivePhase (boxed). The Parcel constructor reads exactly this
        // sequence, so both must change together.
        dest.writeInt(this.position.getValue());
        dest.writeValue(this.on);
        dest.writeFloat(this.level);
        dest.writeFloat(levelExtended);
        dest.writeFloat(this.timeAlignmentCm);
        dest.writeValue(this.positivePhase);
    }

    public SpeakerPosition getPosition() {
        return position;
    }

    public void setTimeAlignmentCm(float timeAlignmentCm) {
        this.timeAlignmentCm = timeAlignmentCm;
    }

    /**
     * 拡張レベル値を設定します.
     *
     * @param levelExtended 拡張レベル値
     */
    public void setLevelExtended(float levelExtended) {
        this.levelExtended = levelExtended;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public void setPositivePhase(boolean positivePhase) {
        this.positivePhase = positivePhase;
    }

    public static Speaker createSpeaker(SpeakerPosition speakerPosition) {
        // Sets every field explicitly to the same values the field initializers give: on, 0 dB
        // level and extended level, 0 cm time alignment and positive phase.
        Speaker speaker = new Speaker();
        speaker.setPosition(speakerPosition);
        speaker.setOn(true);
        speaker.setLevel(0.0f);
        speaker.setLevelExtended(0.0f);
        speaker.setTimeAlignmentCm(0.0f);
        speaker.setPositivePhase(true);
        return speaker;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    /**
     * Sub-woofer用の正逆相を取得します.
     *
     * @param speakers スピーカーリスト
     * @param hasSplit リアSPを独立して持つか否か
     *                 true = リアSPを独立して持つ
     *                 false = リアSPを独立して持たない
     * @return 正逆相
     * true = 正相
     * false = 逆相
     */
    public static boolean isSubwooferPositivePhase(List<Speaker> speakers, boolean hasSplit) {
        // With a split rear the phase is taken from the REAR_R_SW speaker, otherwise from SW; the
        // first matching speaker in list order wins. For example, SpeakerLayout
        // STANDARD_FL_FR_RLSW_RRSW lists REAR_R_SW and no SW, and it is the layout whose
        // hasRearSwSplit returns true.
        if (hasSplit) {
            for (Speaker speaker : speakers) {
                if (speaker.getPosition() == SpeakerPosition.REAR_R_SW) {
                    return speaker.isPositivePhase();
                }
            }
        } else {
            for (Speaker speaker : speakers) {
                if (speaker.getPosition() == SpeakerPosition.SW) {
                    return speaker.isPositivePhase();
                }
            }
        }
        // 該当するスピーカーが無い場合はデフォルト値「true」を返却する
        return true;
    }

    @SuppressLint("ParcelClassLoader")
    protected Speaker(Parcel in) {
        this.position = SpeakerPosition.fromValue(in.readInt());
        // readValue(null) with the default class loader reads the boxed Boolean written by
        // writeValue, and the cast unboxes it into the primitive field.
        this.on = (Boolean) in.readValue(null);
        this.level = in.readFloat();
        this.levelExtended = in.readFloat();
        this.timeAlignmentCm = in.readFloat();
        this.positivePhase = (Boolean) in.readValue(null);
    }

    /**
     * Parcelable requires this CREATOR. createFromParcel hands the Parcel to the protected
     * constructor, which reads fields in write order.
     */
    public static final Creator<Speaker> CREATOR = new Creator<Speaker>() {
        @Override
        public Speaker createFromParcel(Parcel source) {
            return new Speaker(source);
        }

        @Override
        public Speaker[] newArray(int size) {
            return new Speaker[size];
        }
    };


    /**
     * スピーカー部品リストを生成します.
     *
     * @param speakerGroup スピーカー部品リスト生成に使用するスピーカーグループ
     * @return スピーカー部品リスト
     */
    public static ArrayList<Speaker> createSpeakerList(SpeakerGroup speakerGroup) {
        // Output order follows getSpeakerPositions. STANDARD gives six speakers (FRONT_L, FRONT_R,
        // REAR_L, REAR_R, REAR_R_SW, SW), and UNKNOWN gives an empty list. The result is a new
        // mutable ArrayList, unlike the fixed-size list it is built from.
        ArrayList<Speaker> speakers = new ArrayList<>();
        List<SpeakerPosition> positions = speakerGroup.getSpeakerPositions();

        // 同じ位置のスピーカーが重複しないようにチェックするためのリスト
        List<SpeakerPosition> check = new ArrayList<>();

        for (SpeakerPosition position : positions) {
            // A position already seen is skipped, so each position yields at most one speaker even
            // if the source list repeats it.
            boolean checked = check.contains(position);
            // 未だリストにない場合のみ新しいスピーカーを追加
            if (!checked) {
                speakers.add(createSpeaker(position));
                check.add(position);
            }
        }
        return speakers;
    }
}
