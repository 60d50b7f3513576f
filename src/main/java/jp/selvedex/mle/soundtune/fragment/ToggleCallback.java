/*
 * Callback contract reporting a reset and each toggle with its new boolean state.
 */
package jp.selvedex.mle.soundtune.fragment;

public interface ToggleCallback extends BaseCallback {

  public void onReset();

  public void onToggled(boolean toggled);

}
