/*
 * Enumerates engine states with int codes that fromValue maps back, where any code without a
 * match, such as 5, yields UNKNOWN instead of null.
 */
package jp.selvedex.mle.soundtune.model.equalizer;

/**
 * Engine state: unknown, running or not running.
 * 
 */
public enum EngineState
{

    UNKNOWN(-1), RUNNING(0), NOT_RUNNING(1);

    private final int value;

    private EngineState(int val)
    {
        this.value = val;
    }

    public int getValue()
    {
        return this.value;
    }

    public static EngineState fromValue(int value)
    {
        EngineState result = null;
        for (EngineState l : EngineState.values())
            if (l.getValue() == value)
            {
                result = l;
                break;
            }
        return result != null ? result : UNKNOWN;
    }
}
