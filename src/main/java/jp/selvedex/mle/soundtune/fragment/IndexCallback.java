/*
 * Callback contract that reports a new integer index to its implementer.
 */
package jp.selvedex.mle.soundtune.fragment;

public interface IndexCallback extends BaseCallback {

  public void onIndexChanged(int index);

}
