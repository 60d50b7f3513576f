/*
 * Holds one source's calibration state, made of an enabled flag, an availability flag, and
 * cancelling EQ and cancelling TA objects, and carries it through an Android Parcel or Java
 * serialization. The two data objects start as fresh default instances and can be replaced through
 * the chaining with-methods. writeToParcel and the Parcel constructor share the order enabled,
 * available, EQ, TA. ChannelSide maps integer codes to left or right.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * ソースごとのキャリブレーション設定を保持するモデルクラス.
 */
public class SourceCalibration implements Parcelable, Serializable {
    private static final long serialVersionUID = -7899624030358561025L;

    /**
     * 左右の区別
     */
    public enum ChannelSide {
        // 左
        LEFT(0),

        // 右
        RIGHT(1);

        private final int value;

        ChannelSide(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over both constants. Any code other than 0 or 1, for example 7, falls back
         * to LEFT, so callers never get null.
         */
        public static ChannelSide fromValue(int value) {
            ChannelSide v = null;
            for (ChannelSide channelSide : values()) {
                if (channelSide.getValue() == value) {
                    v = channelSide;
                    break;
                }
            }
            return v == null ? LEFT : v;
        }
    }

    // Calibration機能有効無効フラグ
    private boolean enabled = false;

    // Calibration機能が利用可能か
    private boolean available = false;

    // キャンセリングEQ情報
    private CancellingEq cancellingEq = new CancellingEq();

    // キャンセリングTA情報
    private CancellingTa cancellingTa = new CancellingTa();

    public SourceCalibration() {
    }

    /**
     * Calibration機能の有効無効を設定する.
     *
     * @param enabled 有効無効
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Calibration機能が利用可能かを設定する.
     *
     * @param available 利用可能
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /**
     * キャンセリングEQ情報を取得する.
     *
     * @return キャンセリングEQ
     */
    public CancellingEq getCancellingEq() {
        return cancellingEq;
    }

    /**
     * キャンセリングTA情報を取得する.
     *
     * @return キャンセリングTA
     */
    public CancellingTa getCancellingTa() {
        return cancellingTa;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);

        try {
            sb.append("SourceCalibrationData{\n");
            sb.append("Enabled: ").append(enabled).append("\n");
            sb.append("Available: ").append(available).append("\n");
            sb.append("CancellingEQ: ").append(cancellingEq).append("\n");
            sb.append("CancellingTA: ").append(cancellingTa).append("\n");
            sb.append("}\n");
        } catch (Exception e) {
            // On failure the stack trace is printed and the partly built text is still returned.
            e.printStackTrace();
        }

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag ahead of each boolean, so the constructor must read them
        // back with readValue and a Boolean cast.
        dest.writeValue(this.enabled);
        dest.writeValue(this.available);
        dest.writeParcelable(this.cancellingEq, flags);
        dest.writeParcelable(this.cancellingTa, flags);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * キャンセリングEQ情報を設定する.
     *
     * @param cancellingEq キャンセリングEQ情報
     * @return インスタンス自身
     */
    public SourceCalibration withCancellingEq(@NonNull CancellingEq cancellingEq) {
        // Returns this so calls can chain, e.g. new
        // SourceCalibration().withCancellingEq(eq).withCancellingTa(ta).
        this.cancellingEq = cancellingEq;
        return this;
    }

    /**
     * キャンセリングTA情報を設定する.
     *
     * @param cancellingTa キャンセリングTA情報
     * @return インスタンス自身
     */
    public SourceCalibration withCancellingTa(@NonNull CancellingTa cancellingTa) {
        this.cancellingTa = cancellingTa;
        return this;
    }

    @SuppressLint("ParcelClassLoader")
    protected SourceCalibration(Parcel in) {
        // readValue(null) uses the default class loader, which is enough for a Boolean; the
        // SuppressLint above silences lint's warning about that null loader. The cast unboxes into
        // the primitive field.
        this.enabled = (Boolean) in.readValue(null);
        this.available = (Boolean) in.readValue(null);
        // From API level TIRAMISU the type-checked readParcelable overload is used, and earlier
        // levels use the class-loader-only form. Both branches read EQ before TA, matching the
        // write order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.cancellingEq = in.readParcelable(CancellingEq.class.getClassLoader(), CancellingEq.class);
            this.cancellingTa = in.readParcelable(CancellingTa.class.getClassLoader(), CancellingTa.class);
        } else {
            this.cancellingEq = in.readParcelable(CancellingEq.class.getClassLoader());
            this.cancellingTa = in.readParcelable(CancellingTa.class.getClassLoader());
        }
    }

    public static final Creator<SourceCalibration> CREATOR = new Creator<SourceCalibration>() {
        @Override
        public SourceCalibration createFromParcel(Parcel source) {
            return new SourceCalibration(source);
        }

        @Override
        public SourceCalibration[] newArray(int size) {
            return new SourceCalibration[size];
        }
    };
}
