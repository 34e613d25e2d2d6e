// Stand-in for OpenCCG (opennlp.ccg), which no package registry serves: only what the project calls.
package opennlp.ccg.hylo;

/** A variable over formulas. */
public class HyloVar extends HyloAtom {
    public HyloVar(String name) {
        super(name);
    }
}
