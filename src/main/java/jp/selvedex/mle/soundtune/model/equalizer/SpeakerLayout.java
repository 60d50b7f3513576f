/*
 * Enumerates concrete speaker configurations, each with an integer code. From each constant it
 * derives the family, whether there is a subwoofer, whether the rear and subwoofer form a split
 * pair, and the lists of channel kinds and speaker positions. The two lists agree for every
 * constant: STANDARD_FRONT goes with FRONT_L/FRONT_R, STANDARD_REAR with REAR_L/REAR_R,
 * STANDARD_REARSW with REAR_R_SW, NETWORK_HIGH and NETWORK_MID with the high and mid pairs, and
 * SUBWOOFER with SW. fromValue maps a code back, with UNKNOWN as the fallback.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import java.util.Arrays;
import java.util.List;

/**
 * スピーカーレイアウト
 * {@link Speaker} のサブセットのスピーカーの組み合わせ.
 */
public enum SpeakerLayout {
    // 不明
    UNKNOWN(0),

    // 標準 フロントLR のみ
    STANDARD_FL_FR(1),

    // 標準 フロントLR + リアLR
    STANDARD_FL_FR_RL_RR(2),

    // 標準 フロントLR + リアLR + サブウーファ
    STANDARD_FL_FR_RL_RR_SW(3),

    // 標準 フロントLR + リアLR サブウーファ
    STANDARD_FL_FR_RLSW_RRSW(4),

    // 標準 フロントLR + サブウーファ
    STANDARD_FL_FR_SW(5),

    // ネットワーク ハイLR + ミッドLR
    NETWORK_HL_HR_ML_MR(6),

    // ネットワーク ハイLR + ミッドLR + サブウーファ
    NETWORK_HL_HR_ML_MR_SW(7);

    private final int value;

    SpeakerLayout(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * リアスピーカとサブウーファが独立しているか否か
     *
     * @return true = 独立している
     * false = 独立していない
     */
    public boolean hasRearSwSplit() {
        // STANDARD_FL_FR_RLSW_RRSW is the only layout whose positions include REAR_R_SW. A true
        // result therefore means the subwoofer phase sits on REAR_R_SW rather than SW, as
        // Speaker.isSubwooferPositivePhase expects.
        return this == STANDARD_FL_FR_RLSW_RRSW;
    }

    /**
     * スピーカグループ を取得します.
     *
     * @return スピーカグループ
     */
    public SpeakerGroup getGroup() {
        // There is no default branch; UNKNOWN matches no case and falls through to the return
        // after the switch.
        switch (this) {
            case STANDARD_FL_FR:
            case STANDARD_FL_FR_RL_RR:
            case STANDARD_FL_FR_RL_RR_SW:
            case STANDARD_FL_FR_RLSW_RRSW:
            case STANDARD_FL_FR_SW:
                return SpeakerGroup.STANDARD;
            case NETWORK_HL_HR_ML_MR:
            case NETWORK_HL_HR_ML_MR_SW:
                return SpeakerGroup.NETWORK;
        }
        return SpeakerGroup.UNKNOWN;
    }

    /**
     * サブウーファーが有るか否か
     *
     * @return true = 有る
     * false = 無い
     */
    public boolean hasSubwoofer() {
        // True for exactly the three layouts whose position list contains SW.
        // STANDARD_FL_FR_RLSW_RRSW returns false even though it has REAR_R_SW, so this method and
        // hasRearSwSplit are never both true.
        switch (this) {
            case STANDARD_FL_FR_RL_RR_SW:
            case STANDARD_FL_FR_SW:
            case NETWORK_HL_HR_ML_MR_SW:
                return true;
        }
        return false;
    }

    /**
     * スピーカーの構成要素リストを取得します.
     *
     * @return スピーカーの構成要素リスト
     */
    public List<SpeakerChannel> getSpeakerKinds() {
        // Each list is fixed-size from Arrays.asList, and UNKNOWN gives an empty one. Example:
        // STANDARD_FL_FR_SW gives STANDARD_FRONT followed by SUBWOOFER.
        SpeakerChannel[] channels;
        switch (this) {
            case STANDARD_FL_FR:
                channels = new SpeakerChannel[]{
                        SpeakerChannel.STANDARD_FRONT
                };
                break;

            case STANDARD_FL_FR_RL_RR:
                channels = new SpeakerChannel[]{
                        SpeakerChannel.STANDARD_FRONT,
                        SpeakerChannel.STANDARD_REAR
                };
                break;

            case STANDARD_FL_FR_RL_RR_SW:
                channels = new SpeakerChannel[]{
                        SpeakerChannel.STANDARD_FRONT,
                        SpeakerChannel.STANDARD_REAR,
                        SpeakerChannel.SUBWOOFER
                };
                break;

            case STANDARD_FL_FR_RLSW_RRSW:
                channels = new SpeakerChannel[]{
                        SpeakerChannel.STANDARD_FRONT,
                        SpeakerChannel.STANDARD_REARSW
                };
                break;

            case STANDARD_FL_FR_SW:
                channels = new SpeakerChannel[]{
                        SpeakerChannel.STANDARD_FRONT,
                        SpeakerChannel.SUBWOOFER
                };
                break;

            case NETWORK_HL_HR_ML_MR:
                channels = new SpeakerChannel[]{
                        SpeakerChannel.NETWORK_HIGH,
                        SpeakerChannel.NETWORK_MID
                };
                break;

            case NETWORK_HL_HR_ML_MR_SW:
                channels = new SpeakerChannel[]{
                        SpeakerChannel.NETWORK_HIGH,
                        SpeakerChannel.NETWORK_MID,
                        SpeakerChannel.SUBWOOFER
                };
                break;
            default:
                channels = new SpeakerChannel[0];
                break;
        }
        return Arrays.asList(channels);
    }

    /**
     * スピーカーの位置リストを取得します.
     *
     * @return スピーカーの位置リスト
     */
    public List<Speaker.SpeakerPosition> getSpeakerPositions() {
        // Each list puts front or high positions first, then rear or mid, then the subwoofer
        // entry. Example: STANDARD_FL_FR_RLSW_RRSW gives three positions, FRONT_L, FRONT_R and
        // REAR_R_SW, with no REAR_L_SW. UNKNOWN gives an empty fixed-size list.
        Speaker.SpeakerPosition[] positions;
        switch (this) {
            case STANDARD_FL_FR:
                positions = new Speaker.SpeakerPosition[]{
                        Speaker.SpeakerPosition.FRONT_L,
                        Speaker.SpeakerPosition.FRONT_R
                };
                break;

            case STANDARD_FL_FR_RL_RR:
                positions = new Speaker.SpeakerPosition[]{
                        Speaker.SpeakerPosition.FRONT_L,
                        Speaker.SpeakerPosition.FRONT_R,
                        Speaker.SpeakerPosition.REAR_L,
                        Speaker.SpeakerPosition.REAR_R
                };
                break;

            case STANDARD_FL_FR_RL_RR_SW:
                positions = new Speaker.SpeakerPosition[]{
                        Speaker.SpeakerPosition.FRONT_L,
                        Speaker.SpeakerPosition.FRONT_R,
                        Speaker.SpeakerPosition.REAR_L,
                        Speaker.SpeakerPosition.REAR_R,
                        Speaker.SpeakerPosition.SW
                };
                break;

            case STANDARD_FL_FR_RLSW_RRSW:
                positions = new Speaker.SpeakerPosition[]{
                        Speaker.SpeakerPosition.FRONT_L,
                        Speaker.SpeakerPosition.FRONT_R,
                        Speaker.SpeakerPosition.REAR_R_SW
                };
                break;

            case STANDARD_FL_FR_SW:
                positions = new Speaker.SpeakerPosition[]{
                        Speaker.SpeakerPosition.FRONT_L,
                        Speaker.SpeakerPosition.FRONT_R,
                        Speaker.SpeakerPosition.SW
                };
                break;

            case NETWORK_HL_HR_ML_MR:
                positions = new Speaker.SpeakerPosition[]{
                        Speaker.SpeakerPosition.HIGH_L,
                        Speaker.SpeakerPosition.HIGH_R,
                        Speaker.SpeakerPosition.MID_L,
                        Speaker.SpeakerPosition.MID_R
                };
                break;

            case NETWORK_HL_HR_ML_MR_SW:
                positions = new Speaker.SpeakerPosition[]{
                        Speaker.SpeakerPosition.HIGH_L,
                        Speaker.SpeakerPosition.HIGH_R,
                        Speaker.SpeakerPosition.MID_L,
                        Speaker.SpeakerPosition.MID_R,
                        Speaker.SpeakerPosition.SW
                };
                break;
            default:
                positions = new Speaker.SpeakerPosition[0];
                break;
        }
        return Arrays.asList(positions);
    }

    /**
     * スピーカーレイアウトを値から取得します.
     *
     * @param value 値
     * @return スピーカーレイアウト
     */
    public static SpeakerLayout fromValue(int value) {
        // Codes 0 to 7 match a constant directly; any other code, for example 8, gives UNKNOWN.
        SpeakerLayout v = null;
        for (SpeakerLayout layout : values()) {
            if (layout.getValue() == value) {
                v = layout;
                break;
            }
        }
        return v == null ? UNKNOWN : v;
    }
}
