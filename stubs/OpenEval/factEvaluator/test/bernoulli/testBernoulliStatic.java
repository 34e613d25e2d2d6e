// Stand-in for the OpenEval program's evaluator (OpenEval is not served by any registry). Instead of
// web search it reads the text files under OpenEvalHome/corpus.
package OpenEval.factEvaluator.test.bernoulli;

import OpenEval.factEvaluator.parseAndExtract.retTestResult;
import OpenEval.user.userInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scores an instance by the cosine between the words around it in the corpus and the
 * predicate's concept vector; the sentences that mention it are the reasons.
 */
public class testBernoulliStatic {
    protected Map<String, Double> cv = new HashMap<String, Double>();

    public testBernoulliStatic(userInfo user, Object unused) throws FileNotFoundException {
        File f = new File(user.dataDir(), "conceptVectors/CV-" + user.getPredicate());
        if (!f.isFile()) throw new FileNotFoundException(f.toString());
        try {
            for (String line : Files.readAllLines(f.toPath())) {
                String[] p = line.split("\t");
                if (p.length == 2) cv.put(p[0], Double.parseDouble(p[1]));
            }
        } catch (Exception e) {
            throw new RuntimeException("testBernoulliStatic(" + f + ")", e);
        }
    }

    public retTestResult evaluateSingleInstanceTime(String instance, String pred, int pages, long time) {
        retTestResult r = new retTestResult();
        Map<String, Integer> words = contextWords(instance);
        double dot = 0, n1 = 0, n2 = 0;
        for (Map.Entry<String, Integer> e : words.entrySet()) {
            Double w = cv.get(e.getKey());
            if (w != null) dot += w * e.getValue();
            n1 += e.getValue() * e.getValue();
        }
        for (double w : cv.values()) n2 += w * w;
        r.prob = (n1 == 0 || n2 == 0) ? 0.0 : dot / Math.sqrt(n1 * n2);
        for (String[] s : sentences(instance)) {
            if (r.reasons.size() >= pages) break;
            r.reasons.add(s);
        }
        return r;
    }

    /** Sentences of the corpus (OpenEvalHome/corpus/*.txt) holding every argument of the instance. */
    public static List<String[]> sentences(String instance) {
        List<String[]> out = new java.util.ArrayList<String[]>();
        File[] files = new File(userInfo.home() + "/corpus").listFiles();
        if (files == null) return out;
        String[] args = instance.toLowerCase().split(",");
        try {
            for (File f : files) {
                for (String s : new String(Files.readAllBytes(f.toPath()), "UTF-8").split("[.!?\n]")) {
                    boolean all = true;
                    for (String a : args) all &= s.toLowerCase().contains(a.trim());
                    if (all && !s.trim().isEmpty()) out.add(new String[] {s.trim(), f.toURI().toString()});
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("sentences(" + instance + ")", e);
        }
        return out;
    }

    /** Word counts of those sentences, the instance's own words left out. */
    public static Map<String, Integer> contextWords(String instance) {
        Map<String, Integer> m = new HashMap<String, Integer>();
        String inst = " " + instance.toLowerCase().replace(',', ' ') + " ";
        for (String[] s : sentences(instance)) {
            for (String w : s[0].toLowerCase().split("\\W+")) {
                if (w.isEmpty() || inst.contains(" " + w + " ")) continue;
                Integer c = m.get(w);
                m.put(w, c == null ? 1 : c + 1);
            }
        }
        return m;
    }
}
