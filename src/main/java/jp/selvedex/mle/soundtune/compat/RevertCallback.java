package jp.selvedex.mle.soundtune.compat;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Callback interface for receiving revert actions
 * after audio configuration validation.
 */
public interface RevertCallback {

    /**
     * Adds rollback actions to be executed by the caller if revert is required.
     *
     * @param revertActions list of Runnable rollback actions to execute later.
     */
    void addRevertActions(@Nullable List<Runnable> revertActions);
}
