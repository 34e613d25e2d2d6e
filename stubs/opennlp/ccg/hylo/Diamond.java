// Stand-in for OpenCCG (opennlp.ccg), which no package registry serves: only what the project calls.
package opennlp.ccg.hylo;

import opennlp.ccg.synsem.LF;

/** <mode>arg: the argument reached through the mode. */
public class Diamond extends HyloFormula {
    private Mode mode;
    private LF arg;

    public Diamond(Mode mode, LF arg) {
        this.mode = mode;
        this.arg = arg;
    }

    public Mode getMode() {
        return mode;
    }

    public LF getArg() {
        return arg;
    }

    public String toString() {
        return "<" + mode + ">" + arg;
    }
}
