/*
 * Declares an empty class that TuningDataParser extends.
 */
package jp.selvedex.mle.soundtune.preset.provider;

public class TuningBase {
}
