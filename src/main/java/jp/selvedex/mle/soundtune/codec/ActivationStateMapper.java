/*
 * Converts the activation state from the asp package into the model's ActivationState of the same
 * name. Constants are matched by name, and any asp constant without a case here falls back to
 * DEACTIVATED.
 */
package jp.selvedex.mle.soundtune.codec;

import androidx.annotation.NonNull;

import jp.selvedex.mle.soundtune.model.ActivationState;

public class ActivationStateMapper {
    @NonNull
    public static ActivationState toActivationStatus(
            @NonNull jp.selvedex.mle.soundtune.asp.ActivationState actState) {
        // Anything other than the three listed states is read as not active, so the caller never
        // gets null.
        switch (actState) {
            case DEACTIVATED:
                return ActivationState.DEACTIVATED;
            case ACTIVATE_IN_PROGRESS:
                return ActivationState.ACTIVATE_IN_PROGRESS;
            case ACTIVATED:
                return ActivationState.ACTIVATED;
            default:
                return ActivationState.DEACTIVATED;
        }
    }
}
