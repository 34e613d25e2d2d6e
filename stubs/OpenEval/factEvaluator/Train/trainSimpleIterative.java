// Stand-in for the OpenEval program's trainer (OpenEval is not served by any registry). Instead of
// web search it reads the text files under OpenEvalHome/corpus.
package OpenEval.factEvaluator.Train;

import OpenEval.factEvaluator.test.bernoulli.testBernoulliStatic;
import OpenEval.user.userInfo;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the predicate's concept vector (conceptVectors/CV-pred): the words around its positive
 * training instances (Predicates/posTrpred.txt, one "arg1[,arg2]" per line) in the corpus, less
 * those around its negative ones (negTrpred.txt).
 */
public class trainSimpleIterative {
    protected userInfo user;

    public trainSimpleIterative(userInfo user, Object unused, int a, int b) {
        this.user = user;
    }

    public void callEachCatRel(int iterations, int pages, int maxFeatures, boolean verbose) throws Exception {
        File dir = user.dataDir();
        String pred = user.getPredicate();
        Map<String, Double> cv = new TreeMap<String, Double>();
        add(cv, new File(dir, "Predicates/posTr" + pred + ".txt"), 1.0);
        add(cv, new File(dir, "Predicates/negTr" + pred + ".txt"), -1.0);
        new File(dir, "conceptVectors").mkdirs();
        PrintStream ps = new PrintStream(new File(dir, "conceptVectors/CV-" + pred));
        // at most maxFeatures words, the strongest first
        List<Map.Entry<String, Double>> pos = new ArrayList<Map.Entry<String, Double>>();
        for (Map.Entry<String, Double> e : cv.entrySet())
            if (e.getValue() > 0) pos.add(e);
        pos.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        for (Map.Entry<String, Double> e : pos.subList(0, Math.min(maxFeatures, pos.size())))
            ps.println(e.getKey() + "\t" + e.getValue());
        ps.close();
    }

    protected void add(Map<String, Double> cv, File instances, double sign) throws Exception {
        if (!instances.isFile()) return;
        for (String inst : Files.readAllLines(instances.toPath())) {
            if (inst.trim().isEmpty()) continue;
            for (Map.Entry<String, Integer> e : testBernoulliStatic.contextWords(inst).entrySet()) {
                Double v = cv.get(e.getKey());
                cv.put(e.getKey(), (v == null ? 0.0 : v) + sign * e.getValue());
            }
        }
    }
}
