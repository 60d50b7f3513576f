/*
 * Enumerates the audio source modes with integer codes, classifies them as Genuine or Pure
 * Genuine, and defines the order in which one source steps to the next. fromValue maps a code back
 * to a constant, with UNKNOWN as the fallback. nextSourceType picks the successor from the current
 * constant, a connection flag and the connection type.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.selvedex.mle.soundtune.sys.usb.ConnectionType;

/**
 * ソースの種類.
 */
public enum SourceType {
    // 不明
    UNKNOWN(-1),

    // stand aloneモード
    STAND_ALONE(0),

    // SPR内Genuineソース
    SP_GENUINE_SOURCE(1),

    // Mixed Source機能のGenuineソース
    MIX_GENUINE_SOURCE(2),

    // Car Sourceモード
    CAR_SOURCE(3),

    // Throughモード
    THROUGH(4),

    // SPR内の非Genuineソース
    SP_OTHER_SOURCE(5),

    // Mixed Source機能の非Genuineソース
    MIX_OTHER_SOURCE(6),

    // SPR内Pure Genuineソース
    SP_GENUINE_PURE_SOURCE(7),

    // Mixed Source機能のPure Genuineソース
    MIX_GENUINE_PURE_SOURCE(8);

    private final int value;

    SourceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * ソースの種類がGenuineソースかどうかを判定する
     *
     * @return Genuineの場合はtrue それ以外の場合はfalse
     */
    public boolean isGenuine() {
        // All four Genuine variants return true, including the two Pure ones, so every Pure
        // Genuine source also counts as Genuine.
        switch (this) {
            case SP_GENUINE_SOURCE:
            case MIX_GENUINE_SOURCE:
            case SP_GENUINE_PURE_SOURCE:
            case MIX_GENUINE_PURE_SOURCE:
                return true;
            default:
                return false;
        }
    }

    /**
     * ソースの種類がPure Genuineソースかどうかを判定する
     *
     * @return Pure Genuineの場合はtrue
     */
    public boolean isPureGenuine() {
        switch (this) {
            case SP_GENUINE_PURE_SOURCE:
            case MIX_GENUINE_PURE_SOURCE:
                return true;
            default:
                return false;
        }
    }

    /**
     * コードから該当するソースの種類を取得する
     *
     * @param code ソースの種類のコード
     * @return コードに該当するソースの種類
     */
    public static SourceType fromValue(int code) {
        // Unmatched codes such as 9 or -2 give UNKNOWN, and -1 gives UNKNOWN by a direct match.
        SourceType t = null;
        for (SourceType type : values()) {
            if (type.getValue() == code) {
                t = type;
                break;
            }
        }
        return t == null ? UNKNOWN : t;
    }

    /**
     * 次のソースの種類を取得する
     *
     * @param spConnected       true の場合は非Genuineソースを次のソースとする
     * @param connectionType    SPとの接続種別
     * @return 取得したソースの種類
     */
    @Nullable
    public SourceType nextSourceType(boolean spConnected, @NonNull ConnectionType connectionType) {
        // The cycle runs STAND_ALONE or THROUGH to an SP source, SP to the matching MIX source,
        // MIX to THROUGH on an AOA connection or to CAR_SOURCE otherwise, and CAR_SOURCE back to
        // THROUGH. Example: SP_GENUINE_SOURCE with spConnected false gives MIX_GENUINE_SOURCE.
        // UNKNOWN and both Pure Genuine constants take the default branch and return null.
        // connectionType matters only in the MIX cases.
        SourceType source = null;
        switch (this) {
            case CAR_SOURCE:
                source = THROUGH;
                break;
            case STAND_ALONE:
            case THROUGH:
                source = spConnected ? SP_OTHER_SOURCE : SP_GENUINE_SOURCE;
                break;
            case SP_GENUINE_SOURCE:
            case SP_OTHER_SOURCE:
                source = spConnected ? MIX_OTHER_SOURCE : MIX_GENUINE_SOURCE;
                break;
            case MIX_GENUINE_SOURCE:
            case MIX_OTHER_SOURCE:
                source = connectionType == ConnectionType.AOA ? THROUGH : CAR_SOURCE;
                break;
            default:
                break;
        }
        return source;
    }
}
