package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import edu.cmu.ml.rtw.users.nak.extractors.Hit;
import edu.cmu.ml.rtw.users.nak.util.MongoDBAccess;
import edu.cmu.ml.rtw.users.nak.util.SetOps;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.stanford.nlp.classify.LinearClassifier;
import edu.stanford.nlp.classify.LinearClassifierFactory;
import edu.stanford.nlp.classify.RVFDataset;
import edu.stanford.nlp.io.IOUtils;
import edu.stanford.nlp.ling.BasicDatum;
import edu.stanford.nlp.ling.Datum;
import edu.stanford.nlp.ling.RVFDatum;
import edu.stanford.nlp.stats.ClassicCounter;
import edu.stanford.nlp.stats.Counter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import org.apache.lucene.search.IndexSearcher;

public class NounAttributeModel {



    /**
     * Builds per-preposition relation priors and gathers verb-side and noun-side relation evidence
     * for each training instance whose preposition equals prep. It then trains a linear classifier
     * on the attachment label and writes both a weight dump and a serialized model. A malformed
     * score column raises NumberFormatException.
     */
    public void computeClassifierForNounAttachments(String prep) throws NumberFormatException, IOException {


        MongoDBAccess dbAccess = new MongoDBAccess();
        DB db = dbAccess.getDB();
        DBCollection coll_verbsim = db.getCollection("ppa_verb_similarity");

        HashMap<String, HashMap<String, Double>> prepToRelations = new HashMap<String, HashMap<String, Double>>();

        for (String prepr : Preposition.mostFrequentPrepositions)
            prepToRelations.put(prepr, new HashMap<String, Double>());

        String dir = "/home/someuser/PPA/data/svo_prep_prior3";


        File[] files = new File(dir).listFiles();

        for (File file : files) {

            // Only files whose name contains "spec" are read; all others in the directory are
            // ignored.
            if (!(file.getName().indexOf("spec") >= 0))
                continue;

            List<String> lines = FileUtility.readFileIntoList(file);

            for (String line : lines) {
                String[] parts = line.split("\t");
                String rel = parts[0];
                // In these files the score is the last tab-separated column.
                double score = Double.parseDouble(parts[parts.length - 1]);
                // parts[1] must be one of Preposition.mostFrequentPrepositions, or get returns
                // null and put throws.
                prepToRelations.get(parts[1]).put(rel, score);
            }

        }


        HashMap<String, HashMap<String, Double>> prepToNounAttachRelations = new HashMap<String, HashMap<String, Double>>();

        for (String prepr : Preposition.mostFrequentPrepositions)
            prepToNounAttachRelations.put(prepr, new HashMap<String, Double>());


        dir = "/home/someuser/PPA/data/svo_prep_prior2";

        files = new File(dir).listFiles();

        for (File file : files) {

            if (!(file.getName().indexOf("spec") >= 0))
                continue;

            List<String> lines = FileUtility.readFileIntoList(file);

            for (String line : lines) {
                String[] parts = line.split("\t");
                String rel = parts[0];

                // This directory uses a different layout: the score is column 2 and the
                // specificity is the second-to-last column.
                double score = Double.parseDouble(parts[2]);
                double specificity = Double.parseDouble(parts[parts.length - 2]);
                // keep only relations that are specific enough to the preposition
                if (specificity < 0.25) continue;
                prepToNounAttachRelations.get(parts[1]).put(rel, score);
            }

        }

        String instance = null;

        dir = "/home/someuser/PPA/data/Robin/latentNounSimSelective";


        files = new File(dir).listFiles();

        HashMap<String, PriorityQueue<Hit>> nounToSimilarNouns = new HashMap<String, PriorityQueue<Hit>>();


        for (File file : files) {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {

                String[] parts = line.split("\t");
                String n1 = parts[0];
                String n2 = parts[1];
                // Self-pairs are skipped so a noun never lists itself as its own similar noun.
                if (n1.equals(n2)) continue;
                if (nounToSimilarNouns.get(n1) == null)
                    nounToSimilarNouns.put(n1, new PriorityQueue<Hit>());
                nounToSimilarNouns.get(n1).add(new Hit(n2, Double.parseDouble(parts[2])));
            }
        }


        HashMap<String, HashSet<String>> ppaPairsToRelations = new HashMap<String, HashSet<String>>();
        File file = new File("/home/someuser/PPA/data/all-ppa-pairs-to-relations.tsv");
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line = null;

        while ((line = br.readLine()) != null) {

            // The whole line is lowercased, so keys and relations match the lowercased instances
            // below.
            line = line.toLowerCase();

            String[] items = line.split("\t");

            if (!ppaPairsToRelations.containsKey(items[0]))
                ppaPairsToRelations.put(items[0], new HashSet<String>());

            // Duplicate relations for the same pair collapse in the set.
            ppaPairsToRelations.get(items[0]).add(items[1]);
        }



        DBCollection coll = db.getCollection("ppa_noun_attributes");

        String[] testinstances_data_files = {"/home/someuser/PPA/data/wsj/ppa/training"};


        String indexDir2 = "/nell/data/svo/indices/hazy_ClueWebParsed_svo_v+prep-IDX";
        IndexSearcher rawSVOSearcher = this.getIndexSearcher(indexDir2);

        int insId = 0;
        int foundins = 0;

        List<Datum<String, String>> trainingData = new ArrayList<Datum<String, String>>();

        RVFDataset<String, String> trainingData2 = new RVFDataset<String, String>();


        for (String testinstances_data_file : testinstances_data_files) {

            BufferedReader bf = new BufferedReader(new FileReader(new File(testinstances_data_file)));

            instance = null;
            while ((instance = bf.readLine()) != null) {
                // Because instances are lowercased, prep must be given in lower case to match any
                // line.
                instance = instance.toLowerCase();

                // columns: id verb noun1 preposition noun2 attachment
                String[] parts = instance.split(" ");
                // Index 1 skips the id column, so every line needs at least six space-separated
                // tokens.
                int i = 1;
                String V = parts[i++].trim();
                String N1 = parts[i++].trim();
                String P = parts[i++].trim();
                String N2 = parts[i++].trim();

                String attachSite = parts[i++].trim();


                if (!P.equals(prep)) continue;

                // charAt(0) requires both nouns to be non-empty.
                if (Preposition.istoBeVerb(V) || Character.isDigit(N1.charAt(0)) || Character.isDigit(N2.charAt(0)))
                    continue;


                if (!Preposition.isFrequentPreposition(P))
                    continue;


                PriorityQueue<Hit> similarN1s = nounToSimilarNouns.get(N1);
                PriorityQueue<Hit> similarN2s = nounToSimilarNouns.get(N2);

                findVerbSimilarity(V, coll_verbsim);


                ClassicCounter counter = new ClassicCounter();

                double total_verbScore = 0.0;

                HashMap<String, Integer> resultQ = runQueryVerbNounRelations(coll, V, N2);

                Set<String> intersectVerbs = SetOps.getSetIntersection(prepToRelations.get(P).keySet(), resultQ.keySet());

                for (String rel : intersectVerbs) {
                    total_verbScore += prepToRelations.get(P).get(rel) * resultQ.get(rel);
                    // The counter keys are bare relation names shared with the noun loop below, so
                    // a relation found on both sides gets the sum of both priors. The query count
                    // in resultQ weights only total_verbScore, not the counter.
                    counter.incrementCount(rel, prepToRelations.get(P).get(rel));
                }

                List<String> features = new ArrayList<String>();

                double totalNounScore = 0.0;
                String[] svoquery = {"sbj:" + N1, "obj:" + N2};

                StringBuilder sb = new StringBuilder();
                HashSet<String> resultQNounAttach = runQueryNounNounRelations(svoquery, rawSVOSearcher, N1, N2);



                Set<String> intersect = SetOps.getSetIntersection(prepToNounAttachRelations.get(P).keySet(), resultQNounAttach);

                PriorityQueue<Hit> sortInterset = new PriorityQueue<Hit>();

                for (String rel : intersect) {
                    sortInterset.add(new Hit(rel, prepToNounAttachRelations.get(P).get(rel)));
                    totalNounScore += prepToNounAttachRelations.get(P).get(rel);
                    counter.incrementCount(rel, prepToNounAttachRelations.get(P).get(rel));

                }

                while (!sortInterset.isEmpty()) {
                    Hit hit = sortInterset.remove();
                    sb.append(hit.seedHit + ":" + hit.similarity + "\t");
                }

                double mainVerbScore = total_verbScore;
                double mainNounScore = totalNounScore;


                // The V- and N- prefixes keep a relation seen on both sides as two distinct binary
                // features, unlike the shared counter keys.
                for (String rel : intersectVerbs) {
                    features.add("V-" + rel);
                }

                for (String rel : intersect) {
                    features.add("N-" + rel);
                }

                insId++;

                // only instances with some verb or noun evidence become training data
                if (mainVerbScore > 0.0 || mainNounScore > 0.0) {

                    foundins++;

                    BasicDatum<String, String> traini = new BasicDatum<String, String>(features, attachSite);
                    trainingData.add(traini);

                    RVFDatum<String, String> datatum = new RVFDatum<String, String>(counter, attachSite);

                    trainingData2.add(datatum);

                    System.out.println(insId + "].\t[" + foundins + "]\t" + instance
                            + "\t" + mainVerbScore + "\t" + mainNounScore + "\t" + features.size());

                }
            }

        }


        System.out.println("Training classifier ..." + prep);

        LinearClassifierFactory<String, String> factory = new LinearClassifierFactory<String, String>();
        // Conjugate gradient optimizes the likelihood with a Gaussian prior. A sigma of 10 gives a
        // wide prior and so weak regularization of the weights.
        factory.useConjugateGradientAscent();
        factory.setSigma(10.0);

        // Only the binary-feature list is used for training.
        LinearClassifier<String, String> classifier = factory.trainClassifier(trainingData);


           PrintWriter pw = new PrintWriter
           ("/home/someuser/PPA/data/attrib/classifiers_wsj_train/mweights_"+prep);
           classifier.dump(pw);
          pw.close();

        // With prep "from", the model is written as modelfrom.lcf.
        String writePath = "/home/someuser/PPA/data/attrib/classifiers_wsj_train/model" + prep + ".lcf";
        IOUtils.writeObjectToFile(classifier, writePath);
    }


    public static void main(String[] args) throws Exception {
        NounAttributeModel me = new NounAttributeModel();

        String prep = "from";

        // At least one command-line argument is required because args[0] is read.
        String todo = args[0];

        me.getNounSimilary();
    }
}
