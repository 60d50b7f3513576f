/*
 * Callback that receives the single combined outcome when finalization completes.
 */
package jp.selvedex.mle.soundtune.analyzer;

public interface FinalizeListener {
  void onResult( FinalizeResult result );
}
