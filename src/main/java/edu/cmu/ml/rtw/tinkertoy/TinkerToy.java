package edu.cmu.ml.rtw.tinkertoy;

/**
 * A component that runs once per iteration on a KB, reading its settings and writing its output
 * as Theo commands through the TinkerToyServices it is handed.
 */
public interface TinkerToy
{
    public void tinkerToyRun(TinkerToyServices tts) throws Exception;

    /**
     * Name under which the component is known; the simple class name unless a component says
     * otherwise (MBLCore is "MBL").
     */
    public default String getName()
    {
        return getClass().getSimpleName();
    }
}
