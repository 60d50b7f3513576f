/*
 * Names the two speaker families, standard and network, plus UNKNOWN, each with an integer code.
 * For each family it lists the channel kinds and speaker positions that family can use. Each
 * family's lists are the union of the lists of the SpeakerLayout constants whose getGroup returns
 * it, so a group covers every layout in its family.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import java.util.Arrays;
import java.util.List;

/**
 * スピーカーグループ
 * {@link Speaker} のサブセットのスピーカーの組み合わせ.
 */
public enum SpeakerGroup {
    // 不明
    UNKNOWN(0),

    // 標準スピーカーグループ
    STANDARD(1),

    // ネットワークスピーカーグループ
    NETWORK(2);

    private final int value;

    SpeakerGroup(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * スピーカーの構成要素リストを取得します.
     *
     * @return スピーカーの構成要素リスト
     */
    public List<SpeakerChannel> getSpeakerKinds() {
        // The lists come from Arrays.asList, so they are fixed-size: set works, but add or remove
        // throws UnsupportedOperationException. UNKNOWN returns an empty list.
        SpeakerChannel[] channel;
        switch (this) {
            case STANDARD:
                channel = new SpeakerChannel[]{
                        SpeakerChannel.STANDARD_FRONT,
                        SpeakerChannel.STANDARD_REAR,
                        SpeakerChannel.STANDARD_REARSW,
                        SpeakerChannel.SUBWOOFER
                };
                break;

            case NETWORK:
                channel = new SpeakerChannel[]{
                        SpeakerChannel.NETWORK_HIGH,
                        SpeakerChannel.NETWORK_MID,
                        SpeakerChannel.SUBWOOFER
                };
                break;

            default:
                channel = new SpeakerChannel[0];
                break;
        }
        return Arrays.asList(channel);
    }

    /**
     * スピーカーの位置リストを取得します.
     *
     * @return スピーカーの位置リスト
     */
    public List<Speaker.SpeakerPosition> getSpeakerPositions() {
        Speaker.SpeakerPosition[] positions;
        switch (this) {
            case STANDARD:
                // STANDARD includes REAR_R_SW but not REAR_L_SW, matching the only standard layout
                // that uses a rear subwoofer position.
                positions = new Speaker.SpeakerPosition[]{
                        Speaker.SpeakerPosition.FRONT_L,
                        Speaker.SpeakerPosition.FRONT_R,
                        Speaker.SpeakerPosition.REAR_L,
                        Speaker.SpeakerPosition.REAR_R,
                        Speaker.SpeakerPosition.REAR_R_SW,
                        Speaker.SpeakerPosition.SW,
                };
                break;

            case NETWORK:
                positions = new Speaker.SpeakerPosition[]{
                        Speaker.SpeakerPosition.HIGH_L,
                        Speaker.SpeakerPosition.HIGH_R,
                        Speaker.SpeakerPosition.MID_L,
                        Speaker.SpeakerPosition.MID_R,
                        Speaker.SpeakerPosition.SW,
                };
                break;

            default:
                positions = new Speaker.SpeakerPosition[0];
                break;
        }
        return Arrays.asList(positions);
    }

    /**
     * スピーカーグループを値から取得します.
     *
     * @param value 値
     * @return スピーカーグループ
     */
    public static SpeakerGroup fromValue(int value) {
        // Codes other than 0, 1 or 2, for example 3, fall back to UNKNOWN.
        SpeakerGroup v = null;
        for (SpeakerGroup group : values()) {
            if (group.getValue() == value) {
                v = group;
                break;
            }
        }
        return v == null ? UNKNOWN : v;
    }
}
