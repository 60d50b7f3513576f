package jp.selvedex.mle.soundtune.model;

/**
 * Enumerations of the activation state codes.
 */

public enum ActivationState {

    DEACTIVATED(-1),
    ACTIVATE_IN_PROGRESS(1),
    /**
     * The codes skip 0, so 0, like any other unknown value, maps to DEACTIVATED in fromCode.
     */
    ACTIVATED(2);


    /**
     * Instantiates a new ActivationState enum with a defined <code>int</code> value.
     *
     * @param code the <code>int</code> state value.
     */
    private ActivationState(int code) {
        activationState = code;
    }

    /**
     * Gets the enum code for this state.
     *
     * @return the <code>int</code> code for this state.
     */
    public int getCode() {
        return activationState;
    }

    /**
     * Get activation state based on the int value, or DEACTIVATED if none matches.
     */
    public static ActivationState fromCode(int code) {
        ActivationState activationResult = null;
        for (ActivationState  activationstate : ActivationState.values()) {
            if(activationstate.getCode() == code) {
                activationResult = activationstate;
                break;
            }
        }

        return (activationResult != null)
                ? activationResult
                : DEACTIVATED;
    }

    /**
     * Enum member variables
     **/
    private final int activationState;

}
