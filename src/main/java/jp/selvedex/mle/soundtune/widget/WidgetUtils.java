/*
 * Declares a final class with no members of its own.
 */
package jp.selvedex.mle.soundtune.widget;

public final class WidgetUtils {
}
