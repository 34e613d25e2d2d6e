package edu.cmu.ml.rtw.micro.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import scala.Tuple2;
import scala.collection.JavaConversions;

/**
 * The linear model of the factorie-based reader: one template scoring category mentions and one
 * scoring relation mentions. A template's weights are indexed featureIndex * numLabels +
 * labelIndex, the index written after "0-#-" (category) or "1-#-" (relation) in
 * model.parameters.gz.
 */
public class Model {
    static CategoryTemplate catMentionTemplate;
    static RelationTemplate relMentionTemplate;

    public static CategoryTemplate catMentionTemplate() { return catMentionTemplate; }
    public static RelationTemplate relMentionTemplate() { return relMentionTemplate; }

    /** New zero-weight templates over the given label domains (index 0 is the NONE label). */
    public static void init(List<String> catLabels, List<String> relLabels) {
        catMentionTemplate = new CategoryTemplate(catLabels);
        relMentionTemplate = new RelationTemplate(relLabels);
    }

    /** Reads "T-#-index TAB weight" lines from a gzip file (several gzip members may follow each other). */
    public static void loadParameters(String file) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.split("\t");
            if (parts.length != 2) continue;
            Template t = parts[0].startsWith("0-#-") ? catMentionTemplate : relMentionTemplate;
            t.weights.w.put(Integer.parseInt(parts[0].substring(4)), Double.parseDouble(parts[1]));
        }
        in.close();
    }

    /** Sparse weights; activeElements gives the (index, weight) pairs as Factorie's dot templates do. */
    public static class Weights {
        Map<Integer, Double> w = new HashMap<Integer, Double>();

        public scala.collection.Iterator<Tuple2<Object, Object>> activeElements() {
            final Iterator<Map.Entry<Integer, Double>> it = w.entrySet().iterator();
            return JavaConversions.asScalaIterator(new Iterator<Tuple2<Object, Object>>() {
                public boolean hasNext() { return it.hasNext(); }
                public Tuple2<Object, Object> next() {
                    Map.Entry<Integer, Double> e = it.next();
                    return new Tuple2<Object, Object>(e.getKey(), e.getValue());
                }
                public void remove() { it.remove(); }
            });
        }

        public double apply(int i) {
            Double d = w.get(i);
            return d == null ? 0 : d;
        }
    }

    /** Scores a label of a mention as the sum of the weights of (feature, label). */
    public static class Template {
        final List<String> labels;
        final Weights weights = new Weights();

        Template(List<String> labels) { this.labels = labels; }

        public Weights weights() { return weights; }
        public List<String> labels() { return labels; }

        public double score(int label, int[] featInds) {
            double s = 0;
            for (int f : featInds) s += weights.apply(f * labels.size() + label);
            return s;
        }

        /** The best scoring label; ties go to the lower index, so NONE (index 0) wins a tie. */
        public int predict(int[] featInds) {
            int best = 0;
            double bestScore = score(0, featInds);
            for (int l = 1; l < labels.size(); l++) {
                double s = score(l, featInds);
                if (s > bestScore) { best = l; bestScore = s; }
            }
            return best;
        }

        public void update(int label, int[] featInds, double delta) {
            for (int f : featInds) {
                int i = f * labels.size() + label;
                weights.w.put(i, weights.apply(i) + delta);
            }
        }
    }
}
