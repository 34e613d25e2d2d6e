/*
 * Loads slot-filling queries from XML, attaches answer rows read from tab-separated annotation
 * files, writes queries and answers back out in several tab layouts, and builds synonym lists for
 * query names. The constructor reads every setting from Properties and obtains the synonym index
 * searchers, so later calls reuse them. readQueries creates the answer lists, addAnswers (through
 * readAnnotations) fills them, and dedupAnswers and the writers then work on the same SFQuery
 * objects. getSynSet queries every synonym searcher, filters and ranks the candidates, and stores
 * the result in a per-phrase-type LRU cache reached only through getSynCache.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import edu.cmu.ml.rtw.kbp2013.document.LuceneDocIndexLookup;
import edu.cmu.ml.rtw.kbp2013.document.LuceneEntitySynonymIndexLookup;
import edu.cmu.ml.rtw.util.FasterLRUCache;
import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.XmlUtility;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.search.IndexSearcher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class SFUtils {
    private static final Logger log = Logger.getLogger(SFUtils.class);

    /**
     * When true, readAnnotations logs at debug level each row dropped for an unknown relation and
     * each answer it adds.
     */
    protected boolean verboseLogging;
    /**
     * Caps how many query elements readQueries examines; 0 (the default) or a negative value means
     * no cap.
     */
    protected int maxQueries;
    /**
     * Entity types whose queries readQueries drops; they are compared with the upper-cased
     * enttype, so only upper-case entries can match.
     */
    protected List<String> filterQueryTypes;
    protected boolean automaticPERSyns;
    /**
     * When 0 or more, getSynSet reads the second field of each index line as a score and drops
     * lines scoring at or above it; the default -1 turns this off.
     */
    protected double synIndexThreshold;
    /**
     * Written as the filler_id column by writeAnnotations2013, writeAnnotations2014 and
     * writeAnnotations2015.
     */
    protected String runID;
    /**
     * Exact strings rejected as synonyms; getSynSet checks them against lowercased candidates, so
     * only lowercase entries take effect.
     */
    protected Set<String> synBlacklist;
    /**
     * Slot names readAnnotations keeps after renaming; rows with any other relation are skipped.
     */
    protected List<String> allRelations;
    /**
     * One searcher per configured synIndexDir; getSynSet queries them all and merges the results
     * into one set.
     */
    protected List<IndexSearcher> synSearcherList;
    /**
     * Maps a phrase type to a cache of lowercased phrase to finished synonym list; filled lazily
     * by getSynCache.
     */
    protected Map<String, FasterLRUCache<String, List<String>>> synCacheMap;

    // One synonym cache per phrase type, created on first use
    protected synchronized FasterLRUCache<String, List<String>> getSynCache(String phraseType) {
        // null and "" share one cache. The method is synchronized, so two threads can't each
        // create and store a separate cache for the same type.
        if (phraseType == null)
            phraseType = "";
        FasterLRUCache<String, List<String>> synCache = synCacheMap.get(phraseType);
        if (synCache == null) {
            synCache = new FasterLRUCache<String, List<String>>(200);
            synCacheMap.put(phraseType, synCache);
        }
        return synCache;
    }

    /**
     * Every setting is read here once, and each synonym index directory is turned into a searcher
     * now rather than on each getSynSet call.
     */
    public SFUtils(Properties properties) {
        this.verboseLogging = properties.getPropertyBooleanValue("verboseLogging", false);
        // The default 0 leaves readQueries without a cap.
        this.maxQueries = properties.getPropertyIntegerValue("maxQueries", 0);
        this.runID = properties.getProperty("runID");
        // The default -1 leaves score filtering off in getSynSet.
        this.synIndexThreshold = properties.getPropertyDoubleValue("synIndexThreshold", -1.0);
        this.automaticPERSyns = properties.getPropertyBooleanValue("automaticPERSyns");

        this.filterQueryTypes = new ArrayList<String>();
        for (String s : properties.getPropertyValueArray("filterQueryTypes")) {
            this.filterQueryTypes.add(s);
        }

        this.synBlacklist = new HashSet<String>();
        for (String s : properties.getPropertyValueArray("synBlacklist")) {
            this.synBlacklist.add(s);
        }

        this.allRelations = new ArrayList<String>();
        for (String s : properties.getPropertyValueArray("allRelations")) {
            this.allRelations.add(s);
        }

        this.synSearcherList = new ArrayList<IndexSearcher>();
        for (String synIndexDir : properties.getPropertyValueArray("synIndexDir")) {
            synSearcherList.add(LuceneDocIndexLookup.getIndexSearcher(synIndexDir));
        }

        // Starts empty; getSynCache adds one cache per phrase type on first use.
        this.synCacheMap = new HashMap<String, FasterLRUCache<String, List<String>>>();
    }

    /**
     * The XML is converted to JSON by org.json, and the root may be kbpslotfill or query_set. A
     * missing id, name, docid or enttype, a missing root, or an unknown slot entity type raises an
     * exception that is rethrown as a RuntimeException naming the file.
     */
    public List<SFQuery> readQueries(String filename,
            Map<String, Set<String>> enttypeMap) {  // map of entity types onto relation slot names
        try {
            log.info("Reading queries from " + filename + "...");
            List<SFQuery> sfQueryList = new ArrayList<SFQuery>();

            String input = FileUtility.readFileIntoString(filename);
            JSONObject root = XML.toJSONObject(input);
            // optJSONObject yields null when the element is absent, so the query_set fallback
            // runs; getJSONObject throws if that is also absent.
            JSONObject qroot = root.optJSONObject("kbpslotfill");
            if (qroot == null)
                qroot = root.getJSONObject("query_set");
            // org.json's XML conversion turns a lone query element into an object, not an array,
            // so such an object is wrapped in a one-element array here.
            JSONArray queries = qroot.optJSONArray("query");
            if (queries == null)
                queries = new JSONArray().put(qroot.getJSONObject("query"));
            // i counts every query element, including ones dropped by the type filter below. With
            // maxQueries 10, if 3 of the first 10 are filtered, only 7 queries are returned.
            for (int i=0; i<queries.length() && (this.maxQueries<=0 || i<this.maxQueries); i++) {
                JSONObject query = queries.getJSONObject(i);
                SFQuery sfQuery = new SFQuery();
                sfQuery.id = query.getString("id").trim();
                sfQuery.arg1 = query.getString("name").trim();
                sfQuery.docid = query.getString("docid").trim();
                // Upper-cased so the filter, the enttypeMap lookup and getSynSet's PER check all
                // see the same form, for example "per" becomes "PER".
                sfQuery.entType = query.getString("enttype").trim().toUpperCase();
                // optString gives "" and optInt gives 0 when the element is absent, so nodeID is
                // never null and missing offsets become 0.
                sfQuery.nodeID = query.optString("nodeid").trim();
                sfQuery.arg1Begin = query.optInt("beg");
                sfQuery.arg1End = query.optInt("end");
                if (this.filterQueryTypes!=null && this.filterQueryTypes.contains(sfQuery.entType))
                    continue;
                // The ignore element holds space-separated relation names. When it is absent, the
                // set is an immutable empty set, so later code must replace it rather than add to
                // it.
                String ignore = query.optString("ignore");
                if (ignore!=null && ignore.length()>0) {
                    sfQuery.ignoreRelations = new HashSet<String>();
                    for (String ir : ignore.split(" ")) {
                        sfQuery.ignoreRelations.add(ir);
                    }
                }
                else {
                    sfQuery.ignoreRelations = Collections.emptySet();
                }

                // A query may name a single slot to be filled.  In this case, simply build a set that will
                // ignore all relations but the relation that we're interested in.
                String slot = query.optString("slot");
                // A slot replaces any ignore set read above. Every relation listed for the entity
                // type except the slot is ignored, matched without regard to case. Example: PER
                // mapped to {per:age, per:title} with slot per:age gives ignore {per:title}.
                // enttypeMap must hold the upper-cased type, or iterating null throws.
                if (slot != null && slot.length() > 0) {
                    sfQuery.ignoreRelations = new HashSet<String>();
                    for (String s : enttypeMap.get(sfQuery.entType)) {
                        if (!slot.equalsIgnoreCase(s))
                            sfQuery.ignoreRelations.add(s);
                    }
                }

                // Empty lists are created so callers can add to them without null checks;
                // predictions is left for addAnswers to create.
                sfQuery.answers = new ArrayList<SFAnswer>();
                sfQuery.evalOnlyAnswers = new ArrayList<SFAnswer>();
                sfQuery.wrongAnswers = new ArrayList<SFAnswer>();
                sfQueryList.add(sfQuery);
            }

            return sfQueryList;
        }
        catch (Exception e) {
            throw new RuntimeException("readQueries(\"" + filename + "\")", e);
        }
    }

    /**
     * Writes XML in the kbpslotfill form that readQueries accepts. The slot element is not
     * written, but the ignore set derived from it is, so reading the file back gives the same
     * ignore set. ignoreRelations must be non-null.
     */
    public void writeQueries(String filename, Collection<SFQuery> queries) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(filename));
            out.println("<?xml version='1.0' encoding='UTF-8' ?>");
            out.println("<kbpslotfill>");
            for (SFQuery query : queries) {
                out.println("  <query id=\"" + XmlUtility.escapeXmlString(query.id) + "\">");
                out.println("    <name>" + XmlUtility.escapeXmlString(query.arg1) + "</name>");
                out.println("    <docid>" + XmlUtility.escapeXmlString(query.docid) + "</docid>");
                out.println("    <beg>" + query.arg1Begin + "</beg>");
                out.println("    <end>" + query.arg1End + "</end>");
                out.println("    <enttype>" + XmlUtility.escapeXmlString(query.entType) + "</enttype>");
                out.println("    <nodeid>" + XmlUtility.escapeXmlString(query.nodeID) + "</nodeid>");
                // Joins the ignored relations with single spaces in the set's iteration order; an
                // empty set writes an empty ignore element.
                String ignoreString = null;
                for (String ignore : query.ignoreRelations) {
                    if (ignoreString == null)
                        ignoreString = ignore;
                    else
                        ignoreString = ignoreString + " " + ignore;
                }
                if (ignoreString == null)
                    ignoreString = "";
                out.println("    <ignore>" + XmlUtility.escapeXmlString(ignoreString) + "</ignore>");
                out.println("  </query>");
            }
            out.println("</kbpslotfill>");
            out.close();
        }
        catch (Exception e) {
            throw new RuntimeException("writeQueries(\"" + filename + "\", <queries>)", e);
        }
    }

    /**
     * Reads queries without an instance. Unlike readQueries, the root must be kbpslotfill, and
     * there is no cap, type filter or slot handling. enttype keeps its case, nodeid is required,
     * answers is null, and the other answer lists are not set. Only JSONException is wrapped;
     * other runtime exceptions pass through unchanged.
     */
    public static List<SFQuery> readQueriesStatic(String filename) {
        try {
            List<SFQuery> sfQueryList = new ArrayList<SFQuery>();

            String input = FileUtility.readFileIntoString(filename);
            JSONObject root = XML.toJSONObject(input);
            JSONObject qroot = root.getJSONObject("kbpslotfill");
            JSONArray queries = qroot.optJSONArray("query");
            if (queries == null)
                queries = new JSONArray().put(qroot.getJSONObject("query"));
            for (int i=0; i<queries.length(); i++) {
                JSONObject query = queries.getJSONObject(i);
                SFQuery sfQuery = new SFQuery();
                sfQuery.id = query.getString("id").trim();
                sfQuery.arg1 = query.getString("name").trim();
                sfQuery.docid = query.getString("docid").trim();
                sfQuery.entType = query.getString("enttype").trim();
                sfQuery.nodeID = query.getString("nodeid").trim();
                sfQuery.arg1Begin = query.optInt("beg");
                sfQuery.arg1End = query.optInt("end");
                String ignore = query.optString("ignore");
                if (ignore!=null && ignore.length()>0) {
                    sfQuery.ignoreRelations = new HashSet<String>();
                    for (String ir : ignore.split(" ")) {
                        sfQuery.ignoreRelations.add(ir);
                    }
                }
                else {
                    sfQuery.ignoreRelations = Collections.emptySet();
                }
                sfQuery.answers = null;
                sfQueryList.add(sfQuery);
            }

            return sfQueryList;
        }
        catch (JSONException e) {
            throw new RuntimeException("readQueries(\"" + filename + "\")", e);
        }
    }

    /**
     * The first line is a tab-separated header, and each column is then found by name, so the
     * column order in the file doesn't matter. Each later row becomes an SFAnswer grouped under
     * its sf_id. An empty file gives an empty map. Any failing row aborts the whole read with the
     * row text in the message, and the file is closed in the finally block either way.
     */
    public Map<String, List<SFAnswer>> readAnnotations(String filename) {
        try {
            Map<String, List<SFAnswer>> answerMap = new HashMap<String, List<SFAnswer>>();

            FileLineIterable fli = FileLineIterable.fromFilename(filename);
            try {
            Iterator<String> it = fli.iterator();
            if (!it.hasNext())
                return answerMap;

            Map<String, Integer> colNameMap = new HashMap<String, Integer>();
            // Process header line
            int colNum = 0;
            // If a column name repeats, the later index replaces the earlier one.
            for (String colName : it.next().split("\t")) {
                colNameMap.put(colName, colNum++);
            }
            // The filler text may sit in a filler or a response column. If neither exists, the
            // first non-NIL row fails when the null index is unboxed.
            Integer fillerCol = colNameMap.get("filler");
            if (fillerCol == null)
                fillerCol = colNameMap.get("response");
            Integer arg2BeginCol = colNameMap.get("fill_start_char");
            Integer arg1ProvCol = colNameMap.get("CMUMLarg1");
            Integer provCol = colNameMap.get("CMUMLprov");
            Integer sentenceCol = colNameMap.get("CMUMLSentence");
            Integer normArg2Col = colNameMap.get("CMUMLNormArg2");
            Integer scoreCol = colNameMap.get("score");
            Integer docIDCol = colNameMap.get("docid");

            while (it.hasNext()) {
                String line = it.next();
                try {
                    // String.split drops trailing empty fields, so a row can be shorter than the
                    // header; reading a column past its end throws and is rethrown with the row.
                    String[] cols = line.split("\t");

                    SFAnswer answer = new SFAnswer();
                    String id = cols[colNameMap.get("sf_id")].trim();
                    answer.relation = cols[colNameMap.get("slot_name")].trim();

                    boolean isNIL;
                    // Some formats have the docid as a separate column, some as part of the "just_offsets" column.
                    if (docIDCol != null) { // 2013 style
                        answer.docID = cols[colNameMap.get("docid")].trim();
                        // A NIL docid marks a row with no filler, so arg2, arg1, provenance, score
                        // and sentence text are not read for it.
                        isNIL = answer.docID.equals("NIL");
                    }
                    else if (colNameMap.get("just_offsets") != null) {  // 2014 style
                        // The docID is the text before the first colon, for example "D1:10-20"
                        // gives "D1"; a non-NIL value without a colon makes substring throw.
                        String justification = cols[colNameMap.get("just_offsets")].trim();
                        isNIL = justification.equals("NIL");
                        if (isNIL)
                            answer.docID = justification;
                        else {
                            int pos = justification.indexOf(":");
                            answer.docID = justification.substring(0, pos);
                        }
                    }
                    else {  // 2015 style, with "filler_just" and "filler_type" columns
                        // This layout never marks a row as NIL and also reads the filler type.
                        isNIL = false;
                        String justification = cols[colNameMap.get("filler_just")].trim();
                        int pos = justification.indexOf(":");
                        answer.docID = justification.substring(0, pos);
                        answer.typeString = cols[colNameMap.get("filler_type")].trim();
                    }

                    // Get the rest of the information from the annotations file
                    if (!isNIL)
                        answer.arg2 = cols[fillerCol].replace("&amp;", "&").replace("- ", "-").trim();

                    // Slashes become underscores before the renames below, so those checks compare
                    // against the underscore form.
                    answer.relation = answer.relation.replace("/", "_");
                    // Maps older slot names onto current ones; employee_of and member_of both
                    // become employee_or_member_of, so their rows merge under one relation.
                    if (answer.relation.equals("per:stateorprovinces_of_residence"))
                        answer.relation = "per:statesorprovinces_of_residence";
                    // Map older slot names onto their current equivalents
                    else if (answer.relation.equals("org:founded"))
                        answer.relation = "org:date_founded";
                    else if (answer.relation.equals("org:dissolved"))
                        answer.relation = "org:date_dissolved";
                    else if (answer.relation.equals("per:employee_of") || answer.relation.equals("per:member_of"))
                        answer.relation = "per:employee_or_member_of";
                    // The allRelations check runs after renaming, so an old name is kept when its
                    // new form is listed.
                    if (!allRelations.contains(answer.relation)) {
                        if (this.verboseLogging)
                            log.debug("Inapplicable relation \"" + answer.relation + "\" in answer id " + id + " in " + filename);
                        continue;
                    }

                    // Both columns are read together, so a file with CMUMLarg1 must also have
                    // CMUMLprov, or the null index fails when unboxed.
                    if (!isNIL && arg1ProvCol != null) {
                        answer.arg1 = cols[arg1ProvCol].trim();
                        answer.provenance = cols[provCol].trim();
                    }
                    else {
                        answer.arg1 = null;
                        answer.provenance = null;
                    }
                    // The file doesn't supply these offsets here, so -1 marks each as unknown.
                    answer.arg1Begin = -1;
                    answer.arg1End = -1;
                    answer.arg2Begin = -1;
                    answer.arg2End = -1;
                    answer.provenanceBegin = -1;
                    answer.provenanceEnd = -1;
                    //Find score
                    answer.score = Double.NaN;
                    if (!isNIL && scoreCol != null) {
                        String str = cols[scoreCol].trim();
                        if (str.length()>0)
                            answer.score = Double.valueOf(str);
                    }

                    if (!isNIL && sentenceCol != null) {
                        answer.sentenceText = cols[sentenceCol].trim();
                    } else {
                        answer.sentenceText = null;
                    }

                    if (!isNIL && normArg2Col != null) {
                        answer.arg2Normalized = cols[normArg2Col].trim();
                        // Both an empty cell and the literal text "null" mean no normalized value;
                        // the 2013 and 2014 writers print a null value as "null", so this reads it
                        // back as null.
                        if (answer.arg2Normalized.equals("") || answer.arg2Normalized.equals("null"))
                            answer.arg2Normalized = null;
                    }

                    if (this.verboseLogging)
                        log.debug("Adding SFAnswer to " + id + ": (" + answer.docID + ", " + answer.arg1 + ", " + answer.relation + ", " + answer.arg2 + ")");
                    // Answers for one query keep the order of their rows in the file.
                    List<SFAnswer> list = answerMap.get(id);
                    if (list == null) {
                        list = new ArrayList<SFAnswer>();
                        answerMap.put(id, list);
                    }
                    list.add(answer);
                }
                catch (Exception e) {
                    throw new RuntimeException("Exception caught during processing of line: " + line, e);
                }
            }

            return answerMap;
            } finally {
                fli.close();
            }
        }
        catch (Exception e) {
            throw new RuntimeException("readAnnoatations(\"" + filename + "\")", e);
        }
    }

    /**
     * Keeps the first answer for each (relation, arg2) pair and drops later repeats, keeping
     * order; queries with a null answers list are skipped. An answer with a null arg2 is always
     * kept, since the inner loop breaks before comparing. Example: [(r,"X"), (r,"X"), (s,"X")]
     * becomes [(r,"X"), (s,"X")]. The cost is quadratic in the number of answers per query.
     */
    public void dedupAnswers(List<SFQuery> queries) {
        for (SFQuery query : queries) {
            if (query.answers == null)
                continue;
            List<SFAnswer> newAnswers = new ArrayList<SFAnswer>();
            for (SFAnswer answer : query.answers) {
                boolean exactMatchFound = false;
                for (SFAnswer existingAnswer : newAnswers) {
                    if (answer.arg2 == null)
                        break;
                    if (existingAnswer.arg2 == null)
                        continue;
                    if (existingAnswer.relation.equals(answer.relation) && existingAnswer.arg2.equals(answer.arg2)) {
                        exactMatchFound = true;
                        break;
                    }
                }
                if (!exactMatchFound)
                    newAnswers.add(answer);
            }
            query.answers = newAnswers;
        }
    }

    /**
     * predictions chooses query.predictions instead of query.answers; a null list is skipped. Each
     * row gets the constants 12345 and LDC for filler_id and system_id, and "---" for the last
     * three filled columns.
     */
    public void writeAnnotations2012(String filename, Collection<SFQuery> queries, boolean predictions) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(filename));
            out.println("filler_id\tsf_id\tsystem_id\tslot_name\tdocid\tfill_start_char\tfill_end_char\t" +
                    "filler\tjust_start_char\tjust_end_char\tjustification\tnorm_response\tequiv_class_id\t" +
                    "judgment\tCMUMLarg1\tCMUMLprov");
            for (SFQuery query : queries) {
                Collection<SFAnswer> answers = query.answers;
                if (predictions)
                    answers = query.predictions;
                if (answers == null)
                    continue;
                for (SFAnswer answer : answers) {
                    out.println("12345\t" + query.id + "\tLDC\t" + answer.relation + "\t" + answer.docID + "\t" + answer.arg2Begin + "\t" + answer.arg2End + "\t" +
                            answer.arg2 + "\t" + answer.provenanceBegin + "\t" + answer.provenanceEnd + "\t" + answer.provenance + "\t---\t---\t---");
                }
            }
            out.close();
        }
        catch (Exception e) {
            throw new RuntimeException("writeAnnotations2012(\"" + filename + "\", <queries>)", e);
        }
    }


    /**
     * predictions picks the list: 0 answers, 1 predictions, 2 unassessablePredictions; any other
     * value throws, and the error is wrapped. Offsets print as "begin-end", for example 10 and 25
     * give "10-25", and unset offsets give "-1--1". Rows use the docid and filler columns, so
     * readAnnotations reads them back with the separate-docid layout, including score (NaN prints
     * as "NaN" and parses back) and the CMUML columns.
     */
    public void writeAnnotations2013(String filename, Collection<SFQuery> queries, int predictions) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(filename));
            try {
            out.println("sf_id\tslot_name\tfiller_id\tdocid\tfiller\tfill_offsets\tentity_offsets\tjust_offsets\tscore\t" +
                    "CMUMLarg1\tCMUMLprov\tCMUMLqarg1\tCMUMLSentence\tCMUMLNormArg2");
            for (SFQuery query : queries) {
                Collection<SFAnswer> answers;
                if (predictions==0)
                    answers = query.answers;
                else if (predictions==1)
                    answers = query.predictions;
                else if (predictions==2)
                    answers = query.unassessablePredictions;
                else
                    throw new RuntimeException("Unrecognized predictions value " + predictions);
                if (answers == null)
                    continue;
                for (SFAnswer answer : answers) {
                    String mainProv = String.format("%d-%d", answer.provenanceBegin, answer.provenanceEnd);
                    String arg1Prov = String.format("%d-%d", answer.arg1Begin, answer.arg1End);
                    String arg2Prov = String.format("%d-%d", answer.arg2Begin, answer.arg2End);
                    String line = query.id + "\t" + answer.relation + "\t" + this.runID + "\t" + answer.docID;
                    // A NIL row gets five empty fields for filler through score, and again for the
                    // five CMUML columns, so every row has the header's 14 columns.
                    if (answer.docID.equals("NIL"))
                        line += "\t\t\t\t\t";
                    else
                        line += "\t" + answer.arg2 + "\t" + arg2Prov + "\t" + arg1Prov + "\t" + mainProv + "\t" + answer.score;
                    if (answer.docID.equals("NIL"))
                        line += "\t\t\t\t\t";
                    else
                        line += "\t" + answer.arg1 + "\t" + answer.provenance + "\t" + query.arg1 +
                                "\t" + answer.sentenceText + "\t" + answer.arg2Normalized;
                    out.println(line);
                }
            }
            } finally {
                // Closing in finally releases the file even when an unknown predictions value
                // throws partway through.
                out.close();
            }
        }
        catch (Exception e) {
            throw new RuntimeException("writeAnnotations2013(\"" + filename + "\", <queries>)", e);
        }
    }

    /**
     * Uses the same predictions selector as writeAnnotations2013. The provenance and filler_just
     * columns carry "doc:begin-end" spans, and filler_type comes from typeString. readAnnotations
     * reads these rows back through its filler_just layout, taking the docID from that span.
     */
    public void writeAnnotations2015(String filename, Collection<SFQuery> queries, int predictions) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(filename));
            out.println("sf_id\tslot_name\tfiller_id\tprovenance\tfiller\tfiller_type\tfiller_just\tscore\t" +
                    "CMUMLarg1\tCMUMLprov\tCMUMLqarg1\tCMUMLSentence\tCMUMLNormArg2");
            for (SFQuery query : queries) {
                Collection<SFAnswer> answers;
                if (predictions==0)
                    answers = query.answers;
                else if (predictions==1)
                    answers = query.predictions;
                else if (predictions==2)
                    answers = query.unassessablePredictions;
                else
                    throw new RuntimeException("Unrecognized predictions value " + predictions);
                if (answers == null)
                    continue;
                for (SFAnswer answer : answers) {
                    // This layout has no NIL form, so such rows are skipped, and readAnnotations
                    // treats every row of this layout as non-NIL.
                    if (answer.docID.equals("NIL"))
                        continue;  // NIL answers are not written in this format

                    // Make sure NYT and newswire document IDs are uppercase
                    String docID = answer.docID;
                    // Only these two lowercase prefixes are upper-cased, for example "nyt_eng_x"
                    // becomes "NYT_ENG_X"; other IDs are written unchanged.
                    if (docID.startsWith("nyt_eng_"))
                        docID = docID.toUpperCase();
                    else if (docID.startsWith("eng_nw_"))
                        docID = docID.toUpperCase();
                    String line = query.id + "\t" + answer.relation + "\t" + this.runID + "\t";
                    String mainProv = String.format("%s:%d-%d", docID, answer.provenanceBegin, answer.provenanceEnd);
                    String arg2Prov = String.format("%s:%d-%d", docID, answer.arg2Begin, answer.arg2End);
                    line += mainProv + "\t" + answer.arg2 + "\t" + answer.typeString + "\t" + arg2Prov + "\t" + answer.score;
                    line += "\t" + answer.arg1 + "\t" + answer.provenance + "\t" + query.arg1 +
                        "\t" + answer.sentenceText + "\t" + answer.arg2Normalized;
                    out.println(line);
                }
            }
            out.close();
        }
        catch (Exception e) {
            throw new RuntimeException("writeAnnotations2015(\"" + filename + "\", <queries>)", e);
        }
    }

    /**
     * Uses the same predictions selector as writeAnnotations2013. The just_offsets column holds
     * "doc:begin-end" or NIL, which readAnnotations reads back through its just_offsets layout,
     * taking the docID before the first colon.
     */
    public void writeAnnotations2014(String filename, Collection<SFQuery> queries, int predictions) {
        try {
            PrintStream out = new PrintStream(new FileOutputStream(filename));
            out.println("sf_id\tslot_name\tfiller_id\tjust_offsets\tfiller\tfiller_just\tscore\t" +
                    "CMUMLarg1\tCMUMLprov\tCMUMLqarg1\tCMUMLSentence\tCMUMLNormArg2");
            for (SFQuery query : queries) {
                Collection<SFAnswer> answers;
                if (predictions==0)
                    answers = query.answers;
                else if (predictions==1)
                    answers = query.predictions;
                else if (predictions==2)
                    answers = query.unassessablePredictions;
                else
                    throw new RuntimeException("Unrecognized predictions value " + predictions);
                if (answers == null)
                    continue;
                for (SFAnswer answer : answers) {
                    String line = query.id + "\t" + answer.relation + "\t" + this.runID + "\t";
                    if (answer.docID.equals("NIL"))
                        line += "NIL\t\t\t\t";
                    else {
                        String mainProv = String.format("%s:%d-%d", answer.docID, answer.provenanceBegin, answer.provenanceEnd);
                        String arg2Prov = String.format("%s:%d-%d", answer.docID, answer.arg2Begin, answer.arg2End);
                        line += mainProv + "\t" + answer.arg2 + "\t" + arg2Prov + "\t" + answer.score;
                    }
                    if (answer.docID.equals("NIL"))
                        line += "\t\t\t\t\t";
                    else
                        line += "\t" + answer.arg1 + "\t" + answer.provenance + "\t" + query.arg1 +
                                "\t" + answer.sentenceText + "\t" + answer.arg2Normalized;
                    out.println(line);
                }
            }
            out.close();
        }
        catch (Exception e) {
            throw new RuntimeException("writeAnnotations2014(\"" + filename + "\", <queries>)", e);
        }
    }

    // Matches the answers to queries based on id
    public int addAnswers(List<SFQuery> queries, String annotationsFilename, boolean predictions) {
        // Answers are appended, not replaced, so calling twice with one file adds each row twice;
        // dedupAnswers then removes repeats that have an arg2. The result counts appended answers,
        // for example queries with 2, 0 and 1 rows return 3. Queries sharing an id each get the
        // same SFAnswer objects and are each counted.
        Map<String, List<SFAnswer>> answerMap = readAnnotations(annotationsFilename);
        Set<String> queryIDs = new HashSet<String>();
        int numAnswers = 0;
        for (SFQuery query : queries) {
            queryIDs.add(query.id);
            List<SFAnswer> answers = answerMap.get(query.id);
            if (answers == null || answers.size()==0) {
                log.debug("No answers for query " + query.id);
                answers = new ArrayList<SFAnswer>();
            }
            // The target list is created on first use, so this works both after readQueries, which
            // creates answers but not predictions, and after readQueriesStatic, which leaves
            // answers null.
            if (predictions) {
                if (query.predictions == null)
                    query.predictions = new ArrayList<SFAnswer>();
                query.predictions.addAll(answers);
            }
            else {
                if (query.answers == null)
                    query.answers = new ArrayList<SFAnswer>();
                query.answers.addAll(answers);

            }
            numAnswers += answers.size();
        }
        // Rows whose sf_id matches no query are only logged, never attached.
        for (String id : answerMap.keySet()) {
            if (!queryIDs.contains(id))
                log.info("Answer found for unknown query " + id);
        }
        return numAnswers;
    }

    public boolean isPhraseInSynBlacklist(String phrase) {
        // The match is exact and case-sensitive.
        return this.synBlacklist.contains(phrase);
    }

    /**
     * Returns a list that starts with the lowercased phrase, then index synonyms sorted longest
     * first, then a last name for PER or an acronym for other types. Results are cached per type
     * by lowercased phrase, so a hit returns the stored list without any index lookups. Two
     * threads missing at the same time both compute, and the later put wins.
     */
    public List<String> getSynSet(String phrase, String phraseType) {
        String lcPhrase = phrase.toLowerCase();

        List<String> list = new ArrayList<String>();
        list.add(lcPhrase);
        FasterLRUCache<String, List<String>> synCache = getSynCache(phraseType);
        List<String> finalList;
        synchronized(synCache) {
            finalList = synCache.get(lcPhrase);
        }
        if (finalList != null)
            return finalList;
        finalList = list;

        int lcPhraseLen = lcPhrase.length();
        Set<String> syns = new HashSet<String>();
        for (IndexSearcher synSearcher : this.synSearcherList) {
            // Each result line is tab-separated; every field is a candidate, including the phrase
            // itself, which the equality check below drops.
            for (String line : LuceneEntitySynonymIndexLookup.RunQuery(synSearcher, lcPhrase)) {
                ArrayList<String> synList = new ArrayList<String>(Arrays.asList(line.split("\t")));
                if (synList.size() == 0)
                    continue;

                try {
                    // Lower scores are kept: with threshold 0.5, a line scored 0.3 stays and one
                    // scored 0.7 is skipped. The score is removed so it isn't taken as a synonym.
                    // If the field is missing or not numeric, the exception is logged and the
                    // whole line is kept. With the threshold off, the second field is treated as a
                    // candidate.
                    if (synIndexThreshold >= 0) {
                        double score = Double.valueOf(synList.get(1));
                        if (score>= synIndexThreshold)
                            continue;
                        synList.remove(1);
                    }
                }
                catch (Exception e) {
                    log.debug("No score found for synset entry " + synList);
                }
                for (String syn : synList) {
                    int synlen = syn.length();
                    if (synlen == 0)
                        continue;
                    syn = syn.toLowerCase();
                    if (syn.equals(lcPhrase))
                        continue;
                    // Skip synonyms that contain the phrase as a whole-word match
                    int pos = syn.indexOf(lcPhrase);
                    if (pos >= 0) {
                        if (((pos == 0) || (syn.charAt(pos - 1) == ' ')) && ((pos + lcPhraseLen == synlen) || ((pos + lcPhraseLen < synlen) && (syn.charAt(pos + lcPhraseLen) == ' '))))
                            continue;
                    }
                    if (this.isPhraseInSynBlacklist(syn))
                        continue;

                    // Drops single characters, candidates whose second character is a space, and
                    // those starting or ending with the listed words.
                    if ((synlen == 1) || (syn.charAt(1) == ' ') || syn.startsWith("in ") || syn.startsWith("of ") || syn.startsWith("list ") || syn.startsWith("for ") || syn.startsWith("about ") || syn.startsWith("and ") || syn.endsWith(" of"))
                        continue;
                    char c;
                    c = syn.charAt(0);
                    // The first and last characters must be a to z. Since the candidate is already
                    // lowercased, this rejects leading or trailing digits, punctuation and
                    // non-ASCII letters.
                    if ((c < 'a') || (c > 'z'))
                        continue;
                    c = syn.charAt(synlen - 1);
                    if ((c < 'a') || (c > 'z') || (syn.indexOf(':') >= 0) || (syn.indexOf('+') >= 0) || (syn.indexOf('$') >= 0) || (syn.contains(" - ")) || (syn.contains(" i ")))
                        continue;
                    // Padding with spaces lets the word checks match at either end, for example
                    // "was here" becomes " was here ", which contains " was ".
                    String ssyn = " " + syn + " ";
                    if ((ssyn.contains(" by "))
                            || (ssyn.contains(" was "))
                            || (ssyn.contains(" its "))
                            || (ssyn.contains(" wikipedia "))
                            || (ssyn.contains(" as "))
                            || (ssyn.contains(" you "))
                            || (ssyn.contains(" your "))
                            || (ssyn.contains(" has "))
                            || (ssyn.contains(" would "))
                            || (ssyn.contains(" be "))
                            || (ssyn.contains(" became "))
                            || (ssyn.contains(" thanks ")))
                        continue;

                    // Counts spaces from index 1; index 0 is already known to be a letter. More
                    // than 3 spaces or more than 24 characters drops the candidate, so "the new
                    // york times co" (4 spaces) is dropped.
                    int numSpaces = 0;
                    pos = 0;
                    while (pos >= 0) {
                        pos = syn.indexOf(" ", pos + 1);
                        if (pos >= 0)
                            numSpaces++;
                    }
                    if ((numSpaces > 3) || (synlen > 24))
                        continue;

                    // The set removes repeats across lines and across searchers.
                    syns.add(syn);
                }
            }
        }
        List<String> synList = new ArrayList<String>(syns.size());
        synList.addAll(syns);
        syns = null;
        // Longest first. Equal lengths keep the HashSet's iteration order, which is not defined.
        Collections.sort(synList, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return ((String) o2).length() - ((String) o1).length();
            } });
        finalList.addAll(synList);
        synList = null;

        // phraseType is compared exactly, so an entType of "per" from readQueriesStatic takes the
        // acronym branch instead.
        if (phraseType.equals("PER")) {
            // Use the last word of a PERSON as a synonym for it
            int pos = lcPhrase.lastIndexOf(" ");
            // pos > 0 means single-word names add nothing; "john smith" adds "smith" unless it is
            // already listed.
            if (pos > 0) {
                String last = lcPhrase.substring(pos + 1);
                if (!finalList.contains(last))
                    finalList.add(last);
            }
        }
        else {
            // Look for an acronym as a possible synonym.
            String[] words = phrase.split(" ");  // not the lowercase version of the phrase
            // Uses the original-case phrase and takes the first letter of each capitalized word.
            // Words must be separated by single spaces, since an empty word makes charAt(0) throw.
            StringBuilder acronymBuilder = new StringBuilder();
            for (int i=0; i<words.length; i++) {
                String word = words[i];
                if (Character.isUpperCase(word.charAt(0)))  // only grab capitalized words
                    acronymBuilder.append(word.charAt(0));
            }
            // Needs more than two words and more than two letters. "Federal Bureau of
            // Investigation" gives "FBI", which is added in upper case, unlike the other entries.
            if ((words.length>2) && (acronymBuilder.toString().length() > 2)) {  // only add 3-letter or greater acronyms
                String acronym = acronymBuilder.toString().trim();
                if (!finalList.contains(acronym))
                    finalList.add(acronym);
            }
        }

        synchronized(synCache) {
            // The list returned to this caller is the one cached, under the same lowercased key
            // that the lookup above uses.
            synCache.put(lcPhrase, finalList);
        }
        return finalList;
    }

    public List<String> getSynSet(SFQuery query) {
        // Uses the query's name and entity type, so the PER branch depends on enttype having been
        // upper-cased, as readQueries does.
        return getSynSet(query.arg1, query.entType);
    }
}
