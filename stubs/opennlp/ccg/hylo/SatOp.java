// Stand-in for OpenCCG (opennlp.ccg), which no package registry serves: only what the project calls.
package opennlp.ccg.hylo;

import opennlp.ccg.synsem.LF;

/** @nominal(arg): arg holds at the nominal. */
public class SatOp extends HyloFormula {
    private Nominal nominal;
    private LF arg;

    public SatOp(Nominal nominal, LF arg) {
        this.nominal = nominal;
        this.arg = arg;
    }

    public Nominal getNominal() {
        return nominal;
    }

    public LF getArg() {
        return arg;
    }

    public String toString() {
        return "@" + nominal + "(" + arg + ")";
    }
}
