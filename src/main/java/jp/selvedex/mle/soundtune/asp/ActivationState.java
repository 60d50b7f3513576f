/*
 * Activation steps in order; each code equals the constant's ordinal.
 */
package jp.selvedex.mle.soundtune.asp;

public enum  ActivationState {

    DEACTIVATED(0),
    ACTIVATE_IN_PROGRESS(1),
    ACTIVATED(2);

    private final int code;

    private ActivationState(int code) {
        this.code = code;
    }
}
