// Stand-in for OpenCCG (opennlp.ccg), which no package registry serves: only what the project calls.
package opennlp.ccg.hylo;

/** A nominal variable. */
public class NominalVar extends HyloVar implements Nominal {
    public NominalVar(String name) {
        super(name);
    }
}
