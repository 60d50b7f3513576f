/*
 * Callback that receives either the loaded tuning records or a failure.
 */
package jp.selvedex.mle.soundtune.tuning;

import java.util.List;

public interface TuningDataListener
{
    void onSuccess(List<TuningData> extensionTuningData);
    void onFailure();
}
