/*
 * Callback that receives an analysis outcome together with an AppErrorCode.
 */
package jp.selvedex.mle.soundtune.analyzer;

import jp.selvedex.mle.soundtune.model.AppErrorCode;

public interface AnalyzeListener {
  void onResult( AnalyzeResult result, AppErrorCode eCode );
}
