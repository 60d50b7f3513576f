/*
 * Callback that receives one OpenResult when an open attempt finishes.
 */
package jp.selvedex.mle.soundtune.analyzer;

public interface OpenListener {
  void onResult( OpenResult result );
}
