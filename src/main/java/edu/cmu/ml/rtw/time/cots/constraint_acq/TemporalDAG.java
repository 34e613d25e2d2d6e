package edu.cmu.ml.rtw.time.cots.constraint_acq;

/**
 * Edge types of a temporal ordering graph, as written in DAG_EDGE lines.
 */
public class TemporalDAG {
    public static final String _kBefore = "BEFORE";
    public static final String _kDuring = "DURING";
}
