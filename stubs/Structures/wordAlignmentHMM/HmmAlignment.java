// Stand-in for Structures.wordAlignmentHMM.HmmAlignment (outside geocoding program no registry
// serves): the log probability of the best alignment of a LocationPair.
package Structures.wordAlignmentHMM;

public class HmmAlignment {
    private final double logProbability;

    public HmmAlignment(double logProbability) {
        this.logProbability = logProbability;
    }

    public double getLogProbability() {
        return logProbability;
    }
}
