// Stand-in for OpenCCG (opennlp.ccg), which no package registry serves: only what the project calls.
package opennlp.ccg.hylo;

import java.util.ArrayList;
import java.util.List;

import opennlp.ccg.synsem.LF;

/** An operator (e.g. conjunction) over a list of formulas. */
public class Op extends HyloFormula {
    private String name;
    private List<LF> args;

    public Op(String name, List<LF> args) {
        this.name = name;
        this.args = new ArrayList<LF>(args);
    }

    public List<LF> getArguments() {
        return args;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < args.size(); i++) {
            sb.append(i == 0 ? "" : " " + name + " ").append(args.get(i));
        }
        return sb.append(")").toString();
    }
}
