/*
 * Converts tuning values from the app into the codes and arrays that the OpalParameter library
 * accepts, and turns some of those codes back into app values. Every method is static, and no
 * state is shared except TAG. The three filter builders fill five parallel cutoff and slope slots
 * from CrossoverFilter settings, using toOpalCutoff and toOpalSlope, then pass them to an
 * OpalParameter Make method that returns the send data. The split and combine helpers come in
 * pairs. Each split writes a signed value into two one-element byte arrays, and the matching
 * combine rebuilds the signed value. The remaining helpers clamp, sum or rescale values into fixed
 * ranges before they reach the library.
 */
package jp.selvedex.mle.soundtune.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.selvedex.mle.pmg.util.OpalParameter;
import jp.selvedex.mle.pmg.util.OpalSendData;
import jp.selvedex.mle.soundtune.config.PresetTables;
import jp.selvedex.mle.soundtune.convert.UnitConverter;
import jp.selvedex.mle.soundtune.model.equalizer.CrossoverFilter;
import jp.selvedex.mle.soundtune.model.equalizer.MultiBandEq;
import jp.selvedex.mle.soundtune.model.equalizer.SourceCalibration;
import jp.selvedex.mle.soundtune.model.equalizer.SourceType;
import jp.selvedex.mle.soundtune.model.equalizer.SpeakerLayout;
import jp.selvedex.mle.soundtune.sys.Logger2;

/**
 * SpeakerFilterHelper
 */
public class SpeakerFilterHelper {

    /**
     * Prefix used by every Logger2 call in this class, so log lines from these conversions can be
     * filtered together.
     */
    private static final String TAG = "SoundTune[" + SpeakerFilterHelper.class.getSimpleName() + "]";

    /**
     * ライブラリバージョン取集
     *
     * @return String  OPALライブラリバージョン取集
     */
    public static String getLibraryVersion() {
        // When PresetTables.forceDefault is set, an empty string is returned and OpalParameter is
        // not queried.
        if (PresetTables.forceDefault) {
            return "";
        }
        return OpalParameter.GetVersion();
    }

    /**
     * ゲイン調整
     * -12[dB]～+12[dB]
     *
     * @param value float  ゲイン値
     * @return float  変換後のゲイン調整
     */
    public static float clampGain(final float value) {
        float res = value;
        // The result is limited to -12..12. NaN fails both comparisons and comes back unchanged.
        // For example, -15.5 becomes -12, 12.0 stays 12.0 and 3.2 passes through.
        if (value < -12f) {
            res = -12f;
        } else if (value > 12f) {
            res = 12f;
        }
        return res;
    }

    /**
     * 周波数調整
     * 0[Hz]～3.5[kHz]
     *
     * @param value int  周波数値
     * @return int  変換後の周波数調整
     */
    public static int clampFrequency(int value){
        int res = value;
        // The result is limited to 0..3500. clampAll relies on this to bound every element of an
        // int array in place.
        if (value < 0) {
            res = 0;
        } else if (value > 3500) {
            res = 3500;
        }
        return res;
    }

    /**
     * 角度を Opal ライブラリ用コードに変更
     *
     * @param value float  角度
     * @return int   角度変換後コード
     */
    public static int toAngleCode(final float value){
        final float angle;
        // The angle is limited to 0..350 before conversion, so negative input behaves like 0 and
        // 400 behaves like 350.
        if(value < 0f){
            angle = 0f;
        } else if(value > 350f){
            angle = 350f;
        }
        else{
            angle = value;
        }
        // The float returned by UnitConverter.cmToMm is cast to int, which drops any fraction
        // toward zero.
        return (int)UnitConverter.cmToMm(angle);
    }

    /**
     * FilterNetwork_Mode を作成
     *
     * @param front1 {@link CrossoverFilter}  クロスオーバーフィルタ設定(フロント)
     * @param front2 {@link CrossoverFilter}  クロスオーバーフィルタ設定
     * @return アプリストレージパラメータ送信データ
     */
    public static OpalSendData[] buildFilterNetworkData(@NonNull final CrossoverFilter front1, @NonNull final CrossoverFilter front2){
        // Delegates with no rear filter and normal phase. Slot 4 therefore gets the 25 Hz /
        // SLOPE_PASS default, and the sub-woofer phase flag sent to the library is false.
        return buildSpeakerFilterNetworkData(front1, front2, null, true);
    }

    /**
     * 減衰量を Opal ライブラリ用コードに変更
     *
     * @param value float  減衰量
     * @return byte  減衰量変換後コード
     */
    public static byte toLevelCode(final float value){
        final float level;
        // -128 is a sentinel. It is passed through unchanged even though it lies outside the
        // -24..10 range applied to every other value.
        if(value == -128f){
            level = -128f;
        }
        else{
            final float val;
            if(value < -24f){
                val = -24f;
            } else if(value > 10f){
                val = 10f;
            }
            else{
                val = value;
            }
            // This rescales -24..10 onto the same -24..10 range, so res equals val apart from
            // float rounding. The second clamp keeps any rounding drift inside the range.
            float res = ((val - -24f) * (10f - -24f) / (10f - -24f)) + -24f;
            if (res < -24f) {
                level = -24f;
            }
            else if (res > 10f) {
                level = 10f;
            }
            else{
                level = res;
            }
        }
        // The byte cast truncates toward zero. For example, -3.7 becomes -3, 9.9 becomes 9 and the
        // sentinel -128 fits a byte exactly.
        return (byte)level;
    }

    /**
     * キャンセリングEQの左右の値を平均してアレイに変換
     *
     * @param map マップ
     * @return アレイ
     */
    @NonNull
    public static float[] cancellingEqToArray(final HashMap<SourceCalibration.ChannelSide, ArrayList<Float>> map){
        // The output always has the BAND_13 band count and starts zero-filled, so every error path
        // below returns an array of zeros rather than null.
        int cnt = MultiBandEq.BandType.BAND_13.getBandCount();
        float[] res = new float[cnt];
        for(int i = 0; i < cnt; ++i){
            res[i] = 0.0f;
        }
        String strInvalidError = "convertCancellingEQToArray() size error.";
        String strNullError = "convertCancellingEQToArray null error.";
        // A null map, or a map missing either the LEFT or the RIGHT list, only logs an error and
        // leaves the zeros in place.
        if(map == null){
            Logger2.error(TAG, strNullError);
        }
        else{
            ArrayList<Float> l = map.get(SourceCalibration.ChannelSide.LEFT);
            ArrayList<Float> r = map.get(SourceCalibration.ChannelSide.RIGHT);

            if(l == null || r == null){
                Logger2.error(TAG, strNullError);
            }
            else{
                // Both lists must hold exactly the band count. A longer or shorter list is
                // rejected as a whole, not truncated.
                if(l.size() != cnt || r.size() != cnt){
                    Logger2.error(TAG, strInvalidError);
                }
                else{
                    for(int i = 0; i < cnt; ++i){
                        // Each band is the mean of the left and right values. For example, 2.0 and
                        // -1.0 give 0.5. A null element in either list throws NullPointerException
                        // on unboxing.
                        float val = l.get(i) + r.get(i);
                        if(val != 0.0f){
                            val /= 2.0f;
                        }
                        res[i] = val;
                    }
                }
            }
        }
        return res;
    }

    /**
     * スピーカーフィルタ設定を作成
     *
     * @param front1 {@link CrossoverFilter}  クロスオーバーフィルタ設定(フロント)
     * @param front2 {@link CrossoverFilter}  クロスオーバーフィルタ設定
     * @param rear {@link CrossoverFilter}  クロスオーバーフィルタ設定(リア)
     * @param isSpeakersNormalPhase 各スピーカーの位相が正相であるか否か
     * @return アプリストレージパラメータ送信データ
     */
    public static OpalSendData[] buildSpeakerFilterNetworkData(@NonNull final CrossoverFilter front1, @NonNull final CrossoverFilter front2, @Nullable final CrossoverFilter rear, final boolean isSpeakersNormalPhase){
        // The five slots hold one front-1 HPF, one front-2 HPF, the front-2 LPF twice, and the
        // woofer output. Their order is what MakeSpeakerFilterNetworkMode receives.
        OpalParameter.APP_FILTER_CUTOFF_FREQUENCY[ ] freq = new OpalParameter.APP_FILTER_CUTOFF_FREQUENCY[5];
        OpalParameter.APP_FILTER_SLOPE[] slope = new OpalParameter.APP_FILTER_SLOPE[5];
        {
            // Only the HPF of front1 is used, and its LPF is ignored. If toOpalCutoff or
            // toOpalSlope returns null, that null is stored in the slot.
            freq[0] = toOpalCutoff(front1.getHpfFrequency());  // FrontLeftHpfFreq
            slope[0] = toOpalSlope(front1.getHpfSlope());
        }
        {
            // The front-2 LPF is converted once and shared by slots 2 and 3, so both slots always
            // carry the same cutoff and slope.
            OpalParameter.APP_FILTER_CUTOFF_FREQUENCY lpfFreq = toOpalCutoff(front2.getLpfFrequency());
            freq[1] = toOpalCutoff(front2.getHpfFrequency());
            freq[2] = lpfFreq;
            freq[3] = lpfFreq;
            OpalParameter.APP_FILTER_SLOPE lpfSlope = toOpalSlope(front2.getLpfSlope());
            slope[1] = toOpalSlope(front2.getHpfSlope());
            slope[2] = lpfSlope;
            slope[3] = lpfSlope;
        }
        // Woofer Filterの設定を作成
        {
            OpalParameter.APP_FILTER_CUTOFF_FREQUENCY subOutFreq;
            OpalParameter.APP_FILTER_SLOPE subOutSlope;

            // Without a rear filter, the woofer slot gets the fixed 25 Hz cutoff with SLOPE_PASS,
            // so the array never holds a missing entry for slot 4.
            if(rear == null){
                subOutFreq = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_25HZ;
                subOutSlope = OpalParameter.APP_FILTER_SLOPE.SLOPE_PASS;
            }
            else{
                subOutFreq =toOpalCutoff(rear.getLpfFrequency());
                subOutSlope = toOpalSlope(rear.getLpfSlope());
            }

            freq[4] = subOutFreq;
            slope[4] = subOutSlope;
        }
        {
            // The library takes a "change phase" flag, which is the inverse of the caller's
            // normal-phase flag. Passing true here sends false.
            boolean changeSwPhase = !isSpeakersNormalPhase;

            // A fresh OpalParameter is made for each call, and the input arrays are logged before
            // the library builds the send data.
            OpalParameter param = new OpalParameter();
            {
                String strFreq = Arrays.toString(freq);
                String strSlope = Arrays.toString(slope);
                Logger2.debug(TAG, "[OPAL INPUT] MakeSpeakerFilterNetworkMode" + "\n" +
                        "ChangeSWPhase : " + changeSwPhase + "\n" +
                        "Freq          : " + strFreq + "\n" +
                        "slope         : " + strSlope);
            }
            //スピーカーNetworkモードコードのアレイを作成
            OpalSendData[] res = param.MakeSpeakerFilterNetworkMode(changeSwPhase, freq, slope);

            return res;
        }
    }

    /**
     * ゲイン調整
     * -12[dB]～+12[dB]
     *
     * @param value float  ゲイン値
     * @return float  変換後のゲイン調整
     */
    public static float clampGainValue(final float value) {
        // Plain alias of clampGain, with the same -12..12 range and the same NaN behaviour.
        return clampGain(value);
    }

    /**
     * ゲイン値を加算
     *
     * @param bandType {@link MultiBandEq.BandType}  バンドタイプ
     * @param target1 float[]  ターゲット
     * @param tune2 float[]  チューン
     * @param izort3 float[]  アイソルト
     * @return 演算結果
     */
    public static float[] mixEqCurves3(@NonNull final MultiBandEq.BandType bandType, @NonNull final float[] target1, @NonNull final float[] tune2, @Nullable final float[] izort3) {
        int bandCount = bandType.getBandCount();
        float[] res;

        // A null third curve falls back to the two-curve sum, so the result matches mixEqCurves
        // exactly.
        if(izort3 == null){
            res = mixEqCurves(bandType, target1, tune2);
        }
        else{
            res = new float[bandCount];
            // Each input is clamped to ±12 before summing, and the sum is clamped again. For
            // example, 10, 8 and -3 sum to 15 and give 12. Arrays shorter than the band count
            // throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < bandCount; i++) {
                float t1 = clampGainValue(target1[i]);
                float t2 = clampGainValue(tune2[i]);
                float t3 = clampGainValue(izort3[i]);
                float sum = t1 + t2 + t3;
                float sumRes = clampGainValue(sum);
                res[i] = sumRes;
            }
        }

        return res;
    }

    /**
     * 角度を Opal ライブラリ用コードに変更
     *
     * @param value int  角度
     * @return 角度変換後コード
     */
    public static int toOffsetCode(final int value) {
        final int res;
        // -128 is passed through as a sentinel. Every other input maps into the 0..62 range.
        if(value == -128){
            res = -128;
        }
        else{
            final int v;

            // Input is limited to -62..0, so positive values act as 0 and values below -62 act as
            // -62.
            if(value < -62){
                v = -62;
            }
            else if(value > 0){
                v = 0;
            }
            else{
                v = value;
            }

            // This reduces to v + 62, so -62..0 maps onto 0..62. For example, -20 gives 42, and
            // toNegativeOffsetCode(42) gives -20 back.
            int calcVal = ((v - -62) * (62 - 0) / (62 - 0)) + 0;

            if(calcVal < 0){
                res = 0;
            }
            else if(calcVal > 62){
                res = 62;
            }
            else{
                res = calcVal;
            }
        }
        return res;
    }

    /**
     * ゲイン値を加算
     * （固定で二つのみ加算する場合に使用）
     *
     * @param target1 float[]  ターゲット
     * @param tune2 float[]  チューン
     * @return 演算結果
     */
    @NonNull
    public static float[] mixEqCurves(@NonNull final MultiBandEq.BandType bandType, @NonNull final float[] target1, @NonNull final float[] tune2){
        int bandCount = bandType.getBandCount();
        float[] res = new float[bandCount];

        // Each band is the clamped sum of two clamped gains. For example, 9 and 7 give 12, and -5
        // and 3 give -2. Only the first bandCount entries of each array are read.
        for(int i = 0; i < bandCount; ++i) {
            float t = clampGainValue(target1[i]);
            float m = clampGainValue(tune2[i]);
            float sum = t + m;
            res[i] = clampGainValue(sum);
        }
        return res;
    }

    /**
     * 与えたパラメータでの値を元に計算し，結果を四捨五入した値
     *
     * @param value int  値
     * @param sourceType {@link SourceType}  音源
     * @return 計算結果（四捨五入）
     */
    public static int roundGainForSource(final int value, final SourceType sourceType) {

        double val = value;
        double result;

        // The sentinel -128 maps straight to -4, the bottom of the output range, without the
        // source-type lookup.
        if(val == -128){
            result = -4.0;
        }
        else{
            final double x0 = -4.0;

            final double y0;
            final double y1;

            // Each source type defines an input range y0..y1 that maps onto -4..4. The ranges
            // match those in toSourceLevelCode, which performs the reverse mapping.
            switch (sourceType) {
                case CAR_SOURCE:
                    y0 = 6.0;
                    y1 = 22.0;
                    break;
                case SP_GENUINE_SOURCE:
                    y0 = -8.0;
                    y1 = 8.0;
                    break;
                case SP_OTHER_SOURCE:
                    y0 = -22.0;
                    y1 = -6.0;
                    break;
                case MIX_GENUINE_SOURCE:
                    y0 = -6.0;
                    y1 = 10.0;
                    break;
                case MIX_OTHER_SOURCE:
                    y0 = -6.0;
                    y1 = 10.0;
                    break;
                default:
                    Logger2.error(TAG, "invalid parameter sourceMode : " + sourceType);
                    // For an unexpected source type, both bounds and the value become 0, so b
                    // below is zero and the result is 0.
                    val = 0.0;
                    y0 = 0.0;
                    y1 = 0.0;
                    break;
            }

            final double x1 = 4.0;

            // The input is clamped to the source range before mapping, so for CAR_SOURCE any value
            // above 22 behaves like 22.
            if (val < y0) {
                val = y0;
            } else if (val > y1) {
                val = y1;
            }

            // The mapping is linear: result = 8 * (val - y0) / (y1 - y0) - 4. For CAR_SOURCE, 14
            // gives 8*8/16 - 4 = 0, 10 gives -2 and 22 gives 4.
            double a = ((x1 - x0) * (val - y0));
            double b = ((y1 - y0));

            // b is zero only on the default path, where val was already set to 0, so the error
            // path returns 0.
            if (b == 0.0) {
                Logger2.error(TAG, "by zero");
                result = val;
            } else {
                double c = a / b;
                result = c + x0;
            }
            if (result < -4.0) {
                result = -4.0;
            } else if (result > 4.0) {
                result = 4.0;
            }
        }
        // Math.round rounds halves upward. For example, -2.5 becomes -2 and 1.5 becomes 2.
        return (int)Math.round(result);
    }

    /**
     * バランスを分離して L/R に格納
     *
     * @param value int  バランス値
     * @param left byte[]  バランス値（Left）
     * @param right byte[]  バランス値（right）
     */
    public static void splitBalanceBytes(final int value, final byte[] left, final byte[] right) {
        // The balance is limited to -15..15 before splitting.
        int valueM = value;
        if (valueM < -15) {
            valueM = -15;
        } else if (valueM > 15) {
            valueM = 15;
        }
        int localLeft;
        int localRight;

        // A negative balance goes to the right side as is, and zero or a positive balance goes to
        // the left side negated. Each side ends up 0 or negative: 5 gives left -5 and right 0,
        // while -7 gives left 0 and right -7.
        if (valueM * -1 > 0) {
            localRight = valueM;
            localLeft = 0;
        } else {
            localLeft = valueM * -1;
            localRight = 0;
        }

        // A side at the full -15 is written as the sentinel -128. The checks for values above 0
        // never fire after the split above, because each side is already 0 or negative.
        if (localLeft <= -15) {
            localLeft = -128;
        } else if (localLeft > 0) {
            localLeft = 0;
        }

        if (localRight <= -15) {
            localRight = -128;
        } else if (localRight > 0) {
            localRight = 0;
        }

        // Only index 0 of each array is written. Both arrays must be non-null and hold at least
        // one element.
        left[0] = (byte) localLeft;
        right[0] = (byte) localRight;
    }

    /**
     * OPAL内部の周波数種別への変換
     *
     * @param frequency {@link CrossoverFilter.FilterFrequency}  クロスオーバーフィルタ周波数
     * @return OPALが使用する周波数データ {@link OpalParameter.APP_FILTER_CUTOFF_FREQUENCY}
     */
    public static OpalParameter.APP_FILTER_CUTOFF_FREQUENCY toOpalCutoff (final CrossoverFilter.FilterFrequency frequency) {
        final OpalParameter.APP_FILTER_CUTOFF_FREQUENCY res;

        // An enum switch on a null frequency throws NullPointerException. Any constant not listed
        // here returns null, and the filter builders store that null in their arrays.
        switch (frequency) {
            case  FREQ_25HZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_25HZ  ; break ;
            case  FREQ_31_5HZ : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_31_5HZ ; break ;
            case  FREQ_40HZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_40HZ  ; break ;
            case  FREQ_50HZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_50HZ  ; break ;
            case  FREQ_63HZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_63HZ  ; break ;
            case  FREQ_80HZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_80HZ  ; break ;
            case  FREQ_100HZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_100HZ ; break ;
            case  FREQ_125HZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_125HZ ; break ;
            case  FREQ_160HZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_160HZ ; break ;
            case  FREQ_200HZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_200HZ ; break ;
            case  FREQ_250HZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_250HZ ; break ;
            case  FREQ_1_25KHZ : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_1_25KHZ; break ;
            case  FREQ_1_6KHZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_1_6KHZ ; break ;
            case  FREQ_2KHZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_2KHZ  ; break ;
            case  FREQ_2_5KHZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_2_5KHZ ; break ;
            case  FREQ_3_15KHZ : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_3_15KHZ; break ;
            case  FREQ_4KHZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_4KHZ  ; break ;
            case  FREQ_5kHZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_5kHZ  ; break ;
            case  FREQ_6_3KHZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_6_3KHZ ; break ;
            case  FREQ_8KHZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_8KHZ  ; break ;
            case  FREQ_10KHZ  : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_10KHZ ; break ;
            case  FREQ_12_5KHZ : res = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_12_5KHZ; break ;

            default :
                res = null;

        }
        return res;
    }

    /**
     * 左右のバランス値から値を計算
     *
     * @param left byte  バランス値（Left）
     * @param right byte  バランス値（right）
     * @return 計算結果
     */
    public static int combineLeftRight(final byte left, final byte right) {
        final int l;
        final int r;
        final int res;

        // Each side is limited to -15..0, so the sentinel -128 written by splitBalanceBytes reads
        // back as -15.
        if (left < -15) {
            l = -15;
        } else if (left > 0) {
            l = 0;
        } else {
            l = left;
        }

        if (right < -15) {
            r = -15;
        } else if (right > 0) {
            r = 0;
        } else {
            r = right;
        }

        // At most one side may be non-zero. Left 0 with right -7 gives -7, and left -5 with right
        // 0 gives 5, which inverts splitBalanceBytes. If both sides are non-zero, the error is
        // logged and 0 is returned.
        if (l == 0) {
            res = r;
        }
        else if (r == 0) {
            res = l * -1;
        }
        else{
            Logger2.error(TAG, "invalid parameter error. left: " + l + " right: " + r);
            res = 0;
        }

        if (res < -15) {
            return -15;
        } else if (res > 15) {
            return 15;
        }

        return res;
    }

    /**
     * OPAL内部のスロープ特性への変換
     *
     * @param slope {@link CrossoverFilter.FilterSlope}  クロスオーバーフィルタスロープ
     * @return OPALが使用するスロープデータ {@link OpalParameter.APP_FILTER_SLOPE}
     */
    public static OpalParameter.APP_FILTER_SLOPE toOpalSlope(final CrossoverFilter.FilterSlope slope) {
        final OpalParameter.APP_FILTER_SLOPE res;

        // Like toOpalCutoff, this throws on a null slope and returns null for any constant not
        // listed.
        switch (slope) {
            case SLOPE_PASS: res = OpalParameter.APP_FILTER_SLOPE.SLOPE_PASS; break;
            case SLOPE_6DB: res = OpalParameter.APP_FILTER_SLOPE.SLOPE_6DB; break;
            case SLOPE_12DB: res = OpalParameter.APP_FILTER_SLOPE.SLOPE_12DB; break;
            case SLOPE_18DB: res = OpalParameter.APP_FILTER_SLOPE.SLOPE_18DB; break;
            case SLOPE_24DB: res = OpalParameter.APP_FILTER_SLOPE.SLOPE_24DB; break;
            case SLOPE_30DB: res = OpalParameter.APP_FILTER_SLOPE.SLOPE_30DB; break;
            case SLOPE_36DB: res = OpalParameter.APP_FILTER_SLOPE.SLOPE_36DB; break;
            default:
                res = null;
        }
        return res;
    }

    /**
     * FilterMode を作成
     *
     * @param front1 {@link CrossoverFilter}  クロスオーバーフィルタ設定
     * @param front2 {@link CrossoverFilter}  クロスオーバーフィルタ設定（front2）
     *
     * @return アプリストレージパラメータ送信データ
     */
    public static OpalSendData[] buildStandardFilterNetworkData(@NonNull final CrossoverFilter front1, @Nullable final CrossoverFilter front2){
        // Delegates with no rear filter and normal phase, so the woofer slot gets the default and
        // the phase flag sent is false.
        return buildStandardFilterModeData(front1, front2, null, true);
    }

    public static OpalSendData[] buildStandardFilterModeData(@NonNull final CrossoverFilter front1, @Nullable final CrossoverFilter front2, @Nullable final CrossoverFilter rear, final boolean isSpeakersNormalPhase){


        // The same five-slot layout as the network builder, but only slots 0, 1 and 4 take caller
        // settings.
        OpalParameter.APP_FILTER_CUTOFF_FREQUENCY[ ] freq = new OpalParameter.APP_FILTER_CUTOFF_FREQUENCY[5];;
        OpalParameter.APP_FILTER_SLOPE[] slope = new OpalParameter.APP_FILTER_SLOPE[5];

        {
            freq[0] = toOpalCutoff(front1.getHpfFrequency());  // FrontLeftHpfFreq
            slope[0] = toOpalSlope(front1.getHpfSlope());
        }

        {
            OpalParameter.APP_FILTER_CUTOFF_FREQUENCY rearFreq;
            OpalParameter.APP_FILTER_SLOPE rearSlope;

            // front2 is optional here. Without it, slot 1 gets the 25 Hz / SLOPE_PASS default, and
            // only the HPF of front2 is read.
            if(front2 == null){
                rearFreq = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_25HZ;
                rearSlope = OpalParameter.APP_FILTER_SLOPE.SLOPE_PASS;
            }
            else{
                rearFreq = toOpalCutoff(front2.getHpfFrequency());
                rearSlope = toOpalSlope(front2.getHpfSlope());
            }

            freq[1] = rearFreq;
            slope[1] = rearSlope;

            // Slots 2 and 3 are always the 25 Hz / SLOPE_PASS default in standard mode. Any LPF in
            // front2 is not used.
            OpalParameter.APP_FILTER_CUTOFF_FREQUENCY f = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_25HZ;
            OpalParameter.APP_FILTER_SLOPE s = OpalParameter.APP_FILTER_SLOPE.SLOPE_PASS;

            freq[2] = f;
            freq[3] = f;
            slope[2] = s;
            slope[3] = s;
        }

        // Woofer Filterの設定を作成
        {
            OpalParameter.APP_FILTER_CUTOFF_FREQUENCY subOutFreq;
            OpalParameter.APP_FILTER_SLOPE subOutSlope;

            // The woofer slot reads the LPF of rear, or falls back to the default when rear is
            // null.
            if(rear == null){
                subOutFreq = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_25HZ;
                subOutSlope = OpalParameter.APP_FILTER_SLOPE.SLOPE_PASS;
            }
            else{
                subOutFreq =toOpalCutoff(rear.getLpfFrequency());
                subOutSlope = toOpalSlope(rear.getLpfSlope());
            }
            freq[4] = subOutFreq;
            slope[4] = subOutSlope;
        }

        {
            // As in the other builders, the library flag is the inverse of isSpeakersNormalPhase.
            boolean changeSwPhase = !isSpeakersNormalPhase;

            {
                String strFreq = Arrays.toString(freq);
                String strSlope = Arrays.toString(slope);
                Logger2.debug(TAG, "[OPAL INPUT] MakeSpeakerFilterStandardMode" + "\n" +
                        "ChangeSWPhase : " + changeSwPhase + "\n" +
                        "Freq          : " + strFreq + "\n" +
                        "slope         : " + strSlope);
            }
            // This goes to MakeSpeakerFilterStandardMode rather than the network-mode call, with
            // arrays of the same shape.
            OpalParameter param = new OpalParameter();
            //スピーカーStandardモードコードのアレイを作成
            OpalSendData[] res = param.MakeSpeakerFilterStandardMode(changeSwPhase, freq, slope);

            return res;

        }
    }

    /**
     * スタンダードモード リアフィルタデータ
     *
     * @param frontFactor {@link CrossoverFilter}  クロスオーバーフィルタファクター（フロント）
     * @param rearFactor {@link CrossoverFilter}  クロスオーバーフィルタファクター（リア）
     * @param isSpeakersNormalPhase boolean  スピーカー位相のフラグ（true:正位相）
     * @return OpalSendData  リアフィルタ送信データ {@link OpalSendData}
     */
    public static OpalSendData[] buildStandardRearFilterData(@NonNull final CrossoverFilter frontFactor, @NonNull final CrossoverFilter rearFactor, final boolean isSpeakersNormalPhase){

        OpalParameter.APP_FILTER_CUTOFF_FREQUENCY[ ] freq = new OpalParameter.APP_FILTER_CUTOFF_FREQUENCY[5];;
        OpalParameter.APP_FILTER_SLOPE[] slope = new OpalParameter.APP_FILTER_SLOPE[5];

        // Slot 0 takes the HPF of the front filter. Slots 1 to 3 are fixed defaults, and slot 4
        // always comes from the LPF of the rear filter, which is required here.
        freq[0] = toOpalCutoff(frontFactor.getHpfFrequency());  // FrontLeftHpfFreq
        slope[0] = toOpalSlope(frontFactor.getHpfSlope());

        // One default cutoff and one default slope are shared by slots 1, 2 and 3.
        OpalParameter.APP_FILTER_CUTOFF_FREQUENCY f = OpalParameter.APP_FILTER_CUTOFF_FREQUENCY.FREQUENCY_25HZ;
        OpalParameter.APP_FILTER_SLOPE s = OpalParameter.APP_FILTER_SLOPE.SLOPE_PASS;
        freq[1] = f;
        slope[1] = s;

        freq[2] = f;
        freq[3] = f;
        slope[2] = s;
        slope[3] = s;

        // Woofer Filterの設定を作成
        OpalParameter.APP_FILTER_CUTOFF_FREQUENCY subOutFreq = toOpalCutoff(rearFactor.getLpfFrequency());
        // Because rearFactor is never null here, slot 4 is always derived from the caller's rear
        // LPF.
        OpalParameter.APP_FILTER_SLOPE subOutSlope = toOpalSlope(rearFactor.getLpfSlope());
        freq[4] = subOutFreq;
        slope[4] = subOutSlope;

        {
            boolean changeSwPhase = !isSpeakersNormalPhase;
            {
                String strFreq = Arrays.toString(freq);
                String strSlope = Arrays.toString(slope);
                Logger2.debug(TAG, "[OPAL INPUT] MakeSpeakerFilterStandardRearMode" + "\n" +
                        "ChangeSWPhase : " + changeSwPhase + "\n" +
                        "Freq          : " + strFreq + "\n" +
                        "slope         : " + strSlope);
            }
            // The arrays are passed to MakeSpeakerFilterStandardRearMode, and that call's result
            // is returned as is.
            OpalParameter param = new OpalParameter();
            //スピーカーStandardRearモードコードのアレイを作成
            OpalSendData[] res = param.MakeSpeakerFilterStandardRearMode(changeSwPhase, freq, slope);
        return res;
        }
    }

    /**
     * 角度を Opal ライブラリ用コードに変更
     *
     * @param value int  角度
     * @return int  角度変換後コード
     */
    public static int toNegativeOffsetCode(final int value) {
        final int res;
        // -128 is passed through as a sentinel. Every other input maps into the -62..0 range.
        if(value == -128){
            res = -128;
        }
        else{
            final int v;

            // Input is limited to 0..62.
            if(value < 0){
                v = 0;
            }
            else if(value > 62){
                v = 62;
            }
            else{
                v = value;
            }

            // This reduces to v - 62, so 0..62 maps onto -62..0. For example, 20 gives -42, and
            // toOffsetCode(-42) returns 20.
            int localRes = ((v - 0) * (62 - 0) / (62 - 0)) - 62;

            if(localRes < -62){
                res = -62;
            }
            else if(localRes > 0){
                res = 0;
            }
            else{
                res = localRes;
            }
        }
        return res;
    }

    /**
     * 与えたパラメータでの値を元に計算した値
     *
     * @param value int  値
     * @param sourceType {@link SourceType}  音源タイプ
     * @return byte  変換結果
     */
    public static byte toSourceLevelCode(final int value, final SourceType sourceType) {

        double res;
        double val = value;

        // The sentinel -128 passes straight through and fits the byte result.
        if(val == -128.0){
            res = -128.0;
        }
        else{
            // The input is limited to -4..4, the output range of roundGainForSource.
            if (val < -4.0) {
                val = -4.0;
            } else if (val > 4.0) {
                val = 4.0;
            }

            double x0 = -4.0;
            double x1 = 4.0;
            double y0;
            double y1;
            // The source ranges are the same as in roundGainForSource. For an unexpected type,
            // everything is zeroed and the result is 0.
            switch (sourceType) {
                case CAR_SOURCE:
                    y0 = 6.0;
                    y1 = 22.0;
                    break;
                case SP_GENUINE_SOURCE:
                    y0 = -8.0;
                    y1 = 8.0;
                    break;
                case SP_OTHER_SOURCE:
                    y0 = -22.0;
                    y1 = -6.0;
                    break;
                case MIX_GENUINE_SOURCE:
                    y0 = -6.0;
                    y1 = 10.0;
                    break;
                case MIX_OTHER_SOURCE:
                    y0 = -6.0;
                    y1 = 10.0;
                    break;
                default:
                    Logger2.error(TAG, "invalid parameter sourceMode : " + sourceType);
                    val = 0.0;
                    y0 = 0.0;
                    y1 = 0.0;
                    break;
            }

        // The mapping is linear from -4..4 onto y0..y1. For CAR_SOURCE, 0 gives 16*4/8 + 6 = 14,
        // which roundGainForSource maps back to 0. For SP_GENUINE_SOURCE, 1 gives 2.
        res = (((y1 - y0) * (val - x0)) / (x1 - x0)) + y0;

            if (res < y0) {
                res = y0;
            } else if (res > y1) {
                res = y1;
            }
        }

        // The byte cast truncates any fraction toward zero.
        return (byte)res;
    }

    /**
     * 値を分離して FL/FR と RL/RR に格納
     *
     * @param value int  値
     * @param flfr byte[]  値（FL/FR）
     * @param rlrr byte[]  値（RL/RR）
     */
    public static void splitLevelBytes(final int value, final byte[] flfr, final byte[] rlrr) {
        // The value is limited to -15..15 before splitting between front and rear.
        int valueM = value;
        if (valueM < -15) {
            valueM = -15;
        } else if (valueM > 15) {
            valueM = 15;
        }

        int localFlFr;
        int localRlRr;

        // A positive value goes to the rear negated, and zero or a negative value goes to the
        // front. For example, 7 gives front 0 and rear -7, and -4 gives front -4 and rear 0.
        if (valueM > 0) {
            localRlRr = valueM * -1;
            localFlFr = 0;
        } else {
            localFlFr = valueM;
            localRlRr = 0;
        }

        // The full -15 is written as the sentinel -128. The checks for values above 0 never
        // trigger after the split above.
        if (localFlFr <= -15) {
            localFlFr = -128;
        } else if (localFlFr > 0) {
            localFlFr = 0;
        }

        if (localRlRr <= -15) {
            localRlRr = -128;
        } else if (localRlRr > 0) {
            localRlRr = 0;
        }

        // Only index 0 of each array is written. Both arrays must be non-null and hold at least
        // one element.
        flfr[0] = (byte)localFlFr;
        rlrr[0] = (byte)localRlRr;
    }

    /**
     * 値の計算
     *
     * @param front byte  値（front）
     * @param rear byte  値（rear）
     * @return 計算結果
     */
    public static int combineFrontRear(final byte front, final byte rear) {

        final int localFront;
        final int localRear;

        // Each side is limited to -15..0, so a -128 sentinel reads back as -15.
        if (front < -15) {
            localFront = -15;
        } else if (front > 0) {
            localFront = 0;
        } else {
            localFront = front;
        }

        if (rear < -15) {
            localRear = -15;
        } else if (rear > 0) {
            localRear = 0;
        } else {
            localRear = rear;
        }

        // 排他
        final int localRes;
        // This inverts splitLevelBytes. Front 0 with rear -7 gives 7, and front -4 with rear 0
        // gives -4. When both are zero, the first branch yields 0.
        if (localFront == 0) {
            localRes = localRear * -1;
        }
        else if (localRear == 0) {
            localRes = localFront;
        }
        else {
            // あり得ない
            Logger2.error(TAG, "invalid parameter error. front: " + localFront + " rear: " + localRear);
            // Both sides non-zero is treated as invalid and is logged, and 0 is returned.
            localRes = 0;
        }

        // 範囲調整
        final int res;
        // The combined value already lies within -15..15 because each side was clamped, so this
        // step only guards the stated range.
        if (localRes < -15) {
            res = -15;
        } else if (localRes > 15) {
            res = 15;
        } else {
            res = localRes;
        }

        return res;

    }

    /**
     * To add TA
     *
     * @param array int[]  アレイ
     * @param calibration {@link SourceCalibration}  校正
     * @param layout {@link SpeakerLayout}  レイアウト
     */
    public static void addTargetAdjustments(@NonNull final int[] array, @NonNull final SourceCalibration calibration, @NonNull final SpeakerLayout layout) {
        // Each channel entry of the cancelling calibration values is added into the array. A null
        // Float value throws NullPointerException on unboxing.
        for (Map.Entry<SourceCalibration.ChannelSide, Float> entry : calibration.getCancellingTa().getValues().entrySet()) {
            SourceCalibration.ChannelSide channel = entry.getKey();
            float value = entry.getValue();
            // The value goes through UnitConverter.cmToMm, and the compound += onto an int element
            // drops the fraction toward zero.
            float v = UnitConverter.cmToMm(value);
            switch (channel) {
                case LEFT:
                    // Left values land in index 0, plus index 2 in the layouts with a second
                    // speaker pair. Those layouts need an array of at least four elements.
                    switch (layout) {
                        case STANDARD_FL_FR:
                            array[0] += v;
                            break;
                        case STANDARD_FL_FR_RL_RR:
                            array[0] += v;
                            array[2] += v;
                            break;
                        case STANDARD_FL_FR_RL_RR_SW:
                            array[0] += v;
                            array[2] += v;
                            break;
                        case STANDARD_FL_FR_RLSW_RRSW:
                            array[0] += v;
                            array[2] += v;
                            break;
                        case STANDARD_FL_FR_SW:
                            array[0] += v;
                            break;
                        case NETWORK_HL_HR_ML_MR:
                            array[0] += v;
                            array[2] += v;
                            break;
                        case NETWORK_HL_HR_ML_MR_SW:
                            array[0] += v;
                            array[2] += v;
                            break;
                        case UNKNOWN:
                            // UNKNOWN only logs. Any layout not listed also leaves the array
                            // unchanged.
                            Logger2.error(TAG, "addTA() invalid parameter error.");
                            break;
                    }
                    break;
                case RIGHT:
                    // Right values mirror the left case, using index 1 and, for the same layouts,
                    // index 3.
                    switch (layout) {
                        case STANDARD_FL_FR:
                            array[1] += v;
                            break;
                        case STANDARD_FL_FR_RL_RR:
                        case STANDARD_FL_FR_RLSW_RRSW:
                            array[1] += v;
                            array[3] += v;
                            break;
                        case STANDARD_FL_FR_RL_RR_SW:
                            array[1] += v;
                            array[3] += v;
                            break;
                        case STANDARD_FL_FR_SW:
                            array[1] += v;
                            break;
                        case NETWORK_HL_HR_ML_MR:
                            array[1] += v;
                            array[3] += v;
                            break;
                        case NETWORK_HL_HR_ML_MR_SW:
                            array[1] += v;
                            array[3] += v;
                            break;
                        case UNKNOWN:
                            Logger2.error(TAG, "addTA() invalid parameter error.");
                            break;
                    }
                    break;
                // Channel sides other than LEFT and RIGHT are ignored.
                default:
                    break;
            }
        }
    }

    /**
     *   To clamp
     *
     *  @param array int[]  アレイ のインデックス範囲設定
     *
     */
    public static void clampAll(int[] array){
      // Every element is clamped in place to 0..3500 by clampFrequency. An empty array is left
      // untouched, and a null array throws NullPointerException.
      final int count = array.length;
      for(int i = 0; i < count; ++i){
          array[i] = clampFrequency(array[i]);
      }
    }
}
