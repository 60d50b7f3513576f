package jp.selvedex.mle.soundtune.analyzer;

/**
 * FactoyTaEq Exception class.
 * <p/>
 * Throw if FactoryTaEq Operation failed.
 */
public class FactoryTaEqException extends Exception {

    public FactoryTaEqException(String message) {
        super(message);
    }
}
