/*
 * Callback contract with one method that reports the user confirmed.
 */
package jp.selvedex.mle.soundtune.fragment;

public interface ActionCallback extends BaseCallback {

  public void onConfirm();

}
