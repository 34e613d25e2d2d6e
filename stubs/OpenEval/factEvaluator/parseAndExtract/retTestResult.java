// Stand-in for the OpenEval program's test result (OpenEval is not served by any registry).
package OpenEval.factEvaluator.parseAndExtract;

import java.util.ArrayList;
import java.util.List;

/** A probability and the reasons (snippet, source) behind it, printed as OpenEval prints them. */
public class retTestResult {
    public double prob;
    public List<String[]> reasons = new ArrayList<String[]>();

    public String toString(String what) {
        StringBuilder sb = new StringBuilder("prob: " + prob + "\n");
        int i = 0;
        for (String[] r : reasons)
            sb.append("(" + (++i) + ")Reason: " + r[0] + "<a href=\"" + r[1] + "\"> Link </a>\n");
        return sb.toString();
    }
}
