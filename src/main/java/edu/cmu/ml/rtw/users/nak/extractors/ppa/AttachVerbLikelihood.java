/*
 * Checks whether a prepositional phrase's verb attachment is backed by subject-verb-object triples
 * stored in Lucene indices. Fielded strings such as sbj:x go through getField and RunQuery, which
 * build a query of required phrase clauses and return the stored triple text of each hit.
 * processGoldStandard reads gold lines and keeps those whose preposition is in its test list. For
 * each, it queries with N0's annotated types as subject, then with N1's types as object, and, only
 * if neither matched, with the plain words against a second index. Searchers come from
 * getIndexSearcher and are released by closeSearcher once all queries are done.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.nlp.LuceneSVOIndexLookup;
import edu.cmu.ml.rtw.nlp.NLPUtils;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.users.nak.inference.NounPhraseAnnotations;
import edu.cmu.ml.rtw.users.nak.util.CastingGenerics;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scala.actors.threadpool.Arrays;

/**
 * Looks up verb attachment evidence for prepositional phrases
 * in Lucene SVO triple indices.
 */
public class AttachVerbLikelihood {
    /**
     * Each query collects at most this many hits; triples beyond the best-scored 3,000,000 are
     * dropped.
     */
    private static int maxNumHits = 3000000;
    /**
     * Messages are logged under the LuceneSVOIndexLookup category rather than this class's.
     */
    private static org.apache.log4j.Logger log = Logger.getLogger(LuceneSVOIndexLookup.class);
    /**
     * Maps a field label (SBJ, VERB, OBJ) to the
     * name of the index field; dies on any other label.
     */

    private static String getField(String field) {
        String f = "";
        // Labels are compared case-sensitively, which is why callers uppercase the label first.
        if (field.equals("SBJ"))
            f = "sbj";
        else if (field.equals("VERB"))
            f = "verb";
        else if (field.equals("OBJ"))
            f = "obj";
        else
            MessagePrinter.PrintAndDie("Invalid field: " + field);
        return f;
    }

    /**
     * Given fielded query strings of the form field:term,
     * find the matching triples in the lucene index
     */
    private List<String> RunQuery(String[] args, IndexSearcher searcher) {
        List<String> result = new ArrayList<String>();
        try {
            // Every argument becomes a MUST clause, so a triple has to match all the given fields
            // at once.
            BooleanQuery q = new BooleanQuery();
            for (int ai = 0; ai < args.length; ai++) {
                PhraseQuery q2 = new PhraseQuery();
                // The part before ':' is the field label and fields[1] is the text; an argument
                // with no ':' throws, is caught below, and the method returns an empty list.
                String[] fields = args[ai].split(":");
                String f = getField(fields[0].toUpperCase());
                // The lowercased text is tokenized and the tokens are added in order, so the
                // phrase must appear in that field in that order; "sbj:Horse" becomes the single
                // term horse in field sbj.
                for (String t : NLPUtils.Tokenize(fields[1].toLowerCase())) {
                    q2.add(new Term(f, t));
                }
                q.add(q2, BooleanClause.Occur.MUST);

            }
            TopScoreDocCollector collector = TopScoreDocCollector.
                    create(maxNumHits, true);
            searcher.search(q, collector);
            // scoreDocs holds at most maxNumHits entries, ordered by score.
            ScoreDoc[] hits = collector.topDocs().scoreDocs;
            for (int i = 0; i < hits.length; ++i) {
                int docId = hits[i].doc;
                Document d = searcher.doc(docId);
                // Only the stored "triple" field is read; a document without it adds null to the
                // list.
                String svoTriple = d.get("triple");
                result.add(svoTriple);
            }
        } catch (Exception e) {
            // A failure is only logged, and whatever was gathered so far is returned, so callers
            // treat a failed lookup the same as few or no hits.
            log.info("Lookup failed ...");
            log.info(e.getLocalizedMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns lucene index searcher for a given
     * index directory
     */
    private static IndexSearcher getIndexSearcher(String indexDir) {
        IndexSearcher searcher = null;
        try {
            // The index is opened read-only; a corrupt or unreadable index ends the process
            // instead of returning null.
            searcher = new IndexSearcher(FSDirectory.open(new File(indexDir)), true);
        } catch (CorruptIndexException e1) {
            log.info("Corrupt index file " + indexDir);
            e1.printStackTrace();
            System.exit(1);
        } catch (IOException e1) {
            log.info("IO Exception at index file " + indexDir);
            e1.printStackTrace();
            System.exit(1);
        }
        return searcher;
    }

    /**
     * Closes a searcher opened by getIndexSearcher and its directory
     */
    private static void closeSearcher(IndexSearcher searcher) throws IOException {
        // The directory is reached through the searcher's reader, so it must be fetched before the
        // searcher is closed; it is then closed separately because closing the searcher does not
        // close it.
        Directory dir = searcher.getIndexReader().directory();
        searcher.close();
        dir.close();
    }

    /**
     * Use Nell's API to obtain the entity types
     * of a fixed list of entities
     */
    public void getEntityTypes() throws IOException, JSONException {
        String HTTP_REFERER = "http://www.referer.example/";
        HashMap<String, HashSet<String>> entityTypes = new HashMap<String, HashSet<String>>();
        String lit1 = "";
        String predicate = "";
        // Each entity in this fixed list is queried once and gets its own type set.
        List<String> entities = CastingGenerics.castList(String.class,
                Arrays.asList(new String[]{"NASA", "Mrs. Smith", "Dr. Sanders", "mrs . smith", "John Doe", "Obama"}));
        for (String entity : entities) {
            entityTypes.put(entity, new HashSet<String>());
            // Spaces become underscores to form the lit1 parameter.
            lit1 = entity.replaceAll(" ", "_");
            predicate = "*";

            String query = "lit1=" + lit1 +
                    "&predicate=" + predicate;

            URL url = new URL("http://rtw.ml.cmu.edu/rtw/api/json0?" + query);
            URLConnection connection = url.openConnection();
            // The Referer header must be set before getInputStream opens the connection.
            connection.addRequestProperty("Referer", HTTP_REFERER);
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {
                String line2;
                while ((line2 = reader.readLine()) != null) {
                    // Lines are joined without separators, which is enough because the body is
                    // parsed as a single JSON object.
                    builder.append(line2);
                }
            } finally {
                reader.close();
            }
            // A response that is not JSON or has no "items" array only prints a trace; that entity
            // keeps an empty set and is left out of the output.
            try {
                String response = builder.toString();
                JSONObject json = new JSONObject(response);
                JSONArray ja = json.getJSONArray("items");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject j = ja.getJSONObject(i);
                    // The set collapses repeated predicate names for the same entity.
                    entityTypes.get(entity).add(j.getString("predicate"));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Prints one tab-separated line per entity that has at least one type, in HashMap order
        // rather than list order.
        for (String arg : entityTypes.keySet()) {
            if (entityTypes.get(arg).size() == 0)
                continue;
            System.out.print(arg);
            for (String type : entityTypes.get(arg)) {
                System.out.print("\t" + type);
            }
            System.out.println();
        }
    }

    /**
     * Makes an argument LuceneReady
     * - Puts multi-word strings in ""
     */
    private String getArgReadyForLucence(String N0) {
        String arg1 = "";
        N0 = N0.trim();
        // A trimmed string with a space is wrapped in double quotes: "  new york " becomes "new
        // york" inside quotes, while "horse" is returned unchanged; an empty string stays empty.
        if (N0.split(" ").length > 1) {
            arg1 = N0.replaceAll(" ", "\\ ");
            arg1 = "\"" + arg1 + "\"";
        } else {
            arg1 = N0;
        }
        return arg1.trim();
    }

    /**
     * Process the gold standard
     */
    public void processGoldStandard(String filename) throws NumberFormatException, IOException {
        // Each line is one gold instance; the first tab-separated column is skipped.
        List<String> lines = FileUtility.readFileIntoList(filename);
        int foundGold = 0;
        int correctGold = 0;
        String indexDir = "/home/user1/PPA/slots/index";
        String indexDir2 = "/nell/data/svo/indices/hazy_ClueWebParsed_svo_v+prep-IDX";
        IndexSearcher searcher = getIndexSearcher(indexDir);
        IndexSearcher rawSVOSearcher = getIndexSearcher(indexDir2);
        // Only lines whose preposition is in this list (here just "from") are tested and counted.
        List<String> testPrepositions = CastingGenerics.castList(String.class,
                Arrays.asList(new String[]{"from"}));
        boolean printLines = false;
        /**
         * Read noun phrase type annotations
         */
        HashMap<String, HashSet<String>> np_type_annotations = NounPhraseAnnotations.getNounPhraseTypes();
        String qverb;
        HashSet<String> found = new HashSet<String>();
        int totalTriplesSeens = 0;
        for (String line : lines) {
            // After the skipped column come answer, N0, verb, N1, preposition and N2; a line with
            // fewer than seven columns throws out of the method before the searchers are closed.
            String[] parts = line.split("\t");
            int i = 1;
            String[] query;
            String answer = parts[i++];
            String N0 = parts[i++];
            String Verb = parts[i++];
            String N1 = parts[i++];
            String Prep = parts[i++];
            String N2 = parts[i++];
            if (!testPrepositions.contains(Prep))
                continue;
            totalTriplesSeens++;
            String arg1 = getArgReadyForLucence(N0);
            String arg2 = "";
            qverb = getArgReadyForLucence(Verb);
            arg2 = getArgReadyForLucence(N1);

            /**
             * Getting and testing attachment for N0s type
             */
            HashSet<String> arg1Types = np_type_annotations.get(N0);
            HashSet<String> arg2Types = np_type_annotations.get(N1);

            boolean foundMatch = false;
            boolean foundCorrectMatch = false;
            if (arg1Types != null) {
                for (String type1 : arg1Types) {
                    String typeArg1 = getArgReadyForLucence(type1);
                    // With an N0 type such as person, the query is sbj:person verb:<verb>
                    // obj:<N1>, run on the type-slot index.
                    query = new String[] {"sbj:" + typeArg1,
                                          "verb:" + qverb,
                                          "obj:" + arg2};
                    List<String> rawQueryResult = RunQuery(query, searcher);
                    if (rawQueryResult.size() > 0) {
                        // An answer of "V" marks gold verb attachment, so a hit on such a line
                        // counts as correct; a hit on any other line only counts as found.
                        if (answer.compareTo("V") == 0) {
                            foundCorrectMatch = true;
                        }
                        foundMatch = true;
                        StringBuilder provenance = new StringBuilder();
                        for (String prov : rawQueryResult) {
                            provenance.append("\n\t\t" + prov);
                        }
                        // Results go into a HashSet, so identical match lines collapse and print
                        // order is arbitrary; the provenance lists each returned triple on its own
                        // indented line.
                        found.add("Match1:V: " + answer + "\t" + rawQueryResult.size() + "\t" + N0 + "\t" + Verb + "\t" + N1 + "\t" + Prep + "\t" + N2 +
                                "\t\t" + query[0] + "\t" + query[1] + "\t" + query[2] +
                                provenance);
                    }
                }
            }
            /**
             * Get and test attchment for N1's type
             *
             */
            if (arg2Types != null && !foundMatch) {
                for (String type2 : arg2Types) {
                    String typeArg2 = getArgReadyForLucence(type2);
                    query = new String[] {"sbj:" + arg1,
                                          "verb:" + qverb,
                                          "obj:" + typeArg2};
                    List<String> rawQueryResult = RunQuery(query, searcher);
                    if (rawQueryResult.size() > 0) {
                        if (answer.compareTo("V") == 0) {
                            foundCorrectMatch = true;
                        }
                        foundMatch = true;
                        StringBuilder provenance = new StringBuilder();
                        for (String prov : rawQueryResult) {
                            provenance.append("\n\t\t" + prov);
                        }
                        found.add("Match2:V: " + answer + "\t" + rawQueryResult.size() + "\t" + N0 + "\t" + Verb + "\t" + N1 + "\t" + Prep + "\t" + N2 +
                                "\t\t" + query[0] + "\t" + query[1] + "\t" + query[2] +
                                provenance);
                    }
                }
            }
            /**
             * If the previous two find nothing,
             * test using the raw triple index
             */
            if (!foundMatch) {
                // The last stage queries the plain words against the raw SVO index.
                query = new String[] {"sbj:" + arg1,
                                      "verb:" + qverb,
                                      "obj:" + arg2};
                List<String> rawQueryResult = RunQuery(query, rawSVOSearcher);
                if (rawQueryResult.size() > 0) {
                    if (answer.compareTo("V") == 0) {
                        foundCorrectMatch = true;
                    }
                    foundMatch = true;
                    StringBuilder provenance = new StringBuilder();
                    for (String prov : rawQueryResult) {
                        provenance.append("\n\t\t" + prov);
                    }
                    found.add("Match3:V: " + answer + "\t" + rawQueryResult.size() + "\t" + N0 + "\t" + Verb +
                            "\t" + N1 + "\t" + Prep + "\t" + N2 +
                            "\t\t" + query[0] + "\t" + query[1] + "\t" + query[2] +
                            provenance);
                }
            }
            // Each line adds at most one to each counter however many types matched, and
            // correctGold never exceeds foundGold because a correct match is always also a found
            // one.
            if (foundMatch)
                foundGold++;
            if (foundCorrectMatch)
                correctGold++;
        }
        for (String fg : found) {
            // Match lines are printed only when printLines is set.
            if (printLines)
                System.out.println(fg);
        }
        // Prints the number of lines tested, how many any stage matched, and how many of those
        // were gold verb attachments.
        System.out.println("Total seen : " + totalTriplesSeens + "\tIndex found them" + foundGold + "\tVerbattachment: " + correctGold);
        closeSearcher(searcher);
        closeSearcher(rawSVOSearcher);
    }
    /**
     * Runs a sample query against the raw SVO index
     */
    public void searchIndex() {
        String indexDir = "/home/user1/PPA/slots/index";
        String indexDir2 = "/nell/data/svo/indices/hazy_ClueWebParsed_svo_v+prep-IDX";
        // The searcher is only closed again, but opening this index still makes the run exit if it
        // cannot be read.
        IndexSearcher searcher = getIndexSearcher(indexDir);
        IndexSearcher rawSVOSearcher = getIndexSearcher(indexDir2);
        // Splitting on spaces gives three fielded arguments, so the query requires subject horse,
        // verb eats and object hay together.
        String query = "sbj:horse verb:eats obj:hay";
        RunQuery(query.split(" "), rawSVOSearcher);
        try {
            closeSearcher(searcher);
            closeSearcher(rawSVOSearcher);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Repeats RunQuery's query building and hit loop but prints each triple instead of collecting
     * it.
     */
    public void findAttributesFromHazyData() {
        String indexDir = "/home/user1/PPA/slots/index";
        String indexDir2 = "/nell/data/svo/indices/hazy_ClueWebParsed_svo_v+prep-IDX";
        IndexSearcher rawSVOSearcher = getIndexSearcher(indexDir2);
        // The list holds only the raw SVO searcher, so the loop runs once.
        List<IndexSearcher> searchers = new ArrayList<IndexSearcher>();
        searchers.add(rawSVOSearcher);
        for (IndexSearcher iSearch : searchers) {
            // A single verb-field clause, so every triple whose verb phrase contains this token is
            // printed, up to maxNumHits.
            String query = "verb:s";
            String[] args = query.split(" ");
            try {
                BooleanQuery q = new BooleanQuery();
                for (int ai = 0; ai < args.length; ai++) {
                    PhraseQuery q2 = new PhraseQuery();
                    String[] fields = args[ai].split(":");
                    String f = getField(fields[0].toUpperCase());
                    for (String t : NLPUtils.Tokenize(fields[1].toLowerCase())) {
                        q2.add(new Term(f, t));
                    }
                    q.add(q2, BooleanClause.Occur.MUST);
                }
                TopScoreDocCollector collector = TopScoreDocCollector.
                        create(maxNumHits, true);
                iSearch.search(q, collector);
                ScoreDoc[] hits = collector.topDocs().scoreDocs;
                for (int i = 0; i < hits.length; ++i) {
                    int docId = hits[i].doc;
                    Document d = iSearch.doc(docId);
                    String svoTriple = d.get("triple");
                    System.out.println(svoTriple);
                }
            } catch (Exception e) {
                log.info("Lookup failed ...");
                log.info(e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }
    public static void getVerbNetVerbs() {
        
    }
    public static void main(String[] args) throws NumberFormatException, IOException, JSONException {
        AttachVerbLikelihood me = new AttachVerbLikelihood();
        // Only this method runs; the gold-standard evaluation is not called from main.
        me.findAttributesFromHazyData();
    }
}
