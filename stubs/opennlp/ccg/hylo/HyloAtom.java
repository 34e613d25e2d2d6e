// Stand-in for OpenCCG (opennlp.ccg), which no package registry serves: only what the project calls.
package opennlp.ccg.hylo;

/** A named atom, e.g. a proposition or a nominal. */
public class HyloAtom extends HyloFormula {
    protected String name;

    public HyloAtom(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
