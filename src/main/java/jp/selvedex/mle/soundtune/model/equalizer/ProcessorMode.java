package jp.selvedex.mle.soundtune.model.equalizer;

/**
 * Processor mode: off or one of the three modes mode1, mode2 and mode3.
 *
 * 
 */
public enum ProcessorMode
{
    /**
     * OFF is -1 so the three modes keep codes 0 to 2.
     */
    OFF(-1), MODE_1(0), MODE_2(1), MODE_3(2);

    private final int value;

    private ProcessorMode(int val)
    {
        this.value = val;
    }

    public int getValue()
    {
        return this.value;
    }

    /**
     * Any unlisted code yields OFF.
     */
    public static ProcessorMode fromValue(int value)
    {
        ProcessorMode result = null;
        for (ProcessorMode l : ProcessorMode.values())
            if (l.getValue() == value)
            {
                result = l;
                break;
            }
        return result != null ? result : OFF;
    }

}
