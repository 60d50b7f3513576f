/*
 * Declares a per-index source of label text and an enabled flag; no implementation of it appears
 * here.
 */
package jp.selvedex.mle.soundtune.widget;

public interface CurveLabelProvider {
    String getLabel(int index);

    boolean isEnabled(int index);
}
