package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.OldSourceProb;
import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWDeleteCommand;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationPairIterator;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandCollectionWriter;
import edu.cmu.ml.rtw.kb.TheoCommandDiskBuffer;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.StringUtility;
import edu.cmu.ml.rtw.util.XmlUtility;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Runs as a TinkerToy with tinkerToyRun as its entry point. Its helpers either parse text or queue
 * commands in putQ, delQ or a stream passed to them, and they depend on per-run fields that
 * tinkerToyRun initializes. Reads of the knowledge base go through KbManipulation and KbUtility,
 * while all writes are deferred until the whole input file has been handled.
 */
public class SpreadsheetEdits implements TinkerToy
    {
    private static Logger log = Logger.getLogger(SpreadsheetEdits.class);
    protected Properties properties;
    protected int line;
    /**
     * Source name passed with most probability-bearing puts built here. It comes from the
     * sourceName property and falls back to tts.getTTName().
     */
    protected String sourceName;
    protected String sourceDate;
    /**
     * Iteration recorded on generated values. importRow may replace it for a single row with the
     * Iteration of Promotion cell.
     */
    protected int iteration;
    /**
     * Provenance comment for the current row. It is rebuilt for each row in tinkerToyRun and read
     * by the example-making methods, and after the loop it is reset to commentSuffix for the
     * latestFBDate put.
     */
    protected String comment;
    /**
     * Holds the Action Source cell plus ": ", or "<anonymous>: " when the row has no such cell. It
     * is used only to build comment.
     */
    protected String commentPrefix;
    protected String commentSuffix;
    /**
     * Disk-backed buffer of delete commands. At the end the whole buffer becomes one
     * RTWDeleteCommand, written after all puts.
     */
    protected TheoCommandDiskBuffer delQ;
    /**
     * Collects every put command in memory until the end of tinkerToyRun, when its input stream is
     * written to the output ahead of the deletes.
     */
    protected TheoCommandCollectionWriter putQ;
    /**
     * Filled by relation RIE actions while rows are read, with at most one entry per relation.
     * processRelationRIE consumes it only after the input file is closed.
     */
    protected HashMap<String, Integer> relationDeleteMap;    // relation -> RIE iteration
    /**
     * Category/instance pairs that have already been given a decandidateCatDesc command, so
     * decandidateCategory does not queue that delete twice.
     */
    protected HashSet<Pair<RTWValue, RTWValue>> decandidateCatDescSet;
    /**
     * Pairs that have been given any decandidate command, with or without descendants. A plain
     * decandidateCat is queued only for a pair found in neither set.
     */
    protected HashSet<Pair<RTWValue, RTWValue>> decandidateCatSet;
    /**
     * Names of entities this run has already queued puts for. importRow checks it so that an
     * entity or value introduced on an earlier row need not repeat its literal strings.
     */
    protected HashSet<String> newEntities;

    // Crude parser that collects the contents of each double-quoted string.  Escaped quotes
    // are not handled.
    protected List<String> parseStringList(String str)
        {
        // Walks from pos to each next pair of quotes, and characters between a closing quote and
        // the next opening quote are skipped without checks. Example: the cell "a" "b" yields a
        // from quotes at 0 and 2, then b from quotes at 4 and 6, leaving pos at 7; that equals the
        // length, so the loop ends. An empty cell returns an empty list.
        try
            {
            List<String> list = new ArrayList<String>();
            int pos = 0;
            while (true)
                {
                int openQuote = str.indexOf("\"", pos);
                if (openQuote < 0)
                    {
                    // No quote remains, and the rest is accepted only if pos has reached the end.
                    // Anything after the last closing quote, such as "a"x, is rejected.
                    if (pos >= str.length())
                        break;
                    throw new RuntimeException("Junk outside of quotes after position " + pos);
                    }

                int closeQuote = str.indexOf("\"", openQuote+1);
                // An odd number of quotes leaves the last opening quote unmatched, and the parse
                // fails here.
                if (closeQuote < 0)
                    throw new RuntimeException("Missing closing quote after position " + openQuote);

                list.add(str.substring(openQuote+1, closeQuote));
                pos = closeQuote+1;
                }

            return list;
            }
        catch (Exception e)
            {
            // Wraps any failure, including the two above, together with the whole input, so the
            // caller's log shows which cell was bad.
            throw new RuntimeException("parseStringList(\"" + str + "\")", e);
            }
        }


    /**
     * Handles the i action. It queues literal strings for a new entity and value, then writes the
     * Relation value for the Entity in one of four forms, chosen by which of Source, Probability
     * and Candidate Comment are present. It reads the raw cells, so entity, slot and value keep
     * the spreadsheet's case here, unlike tinkerToyRun's lowercased copies. Every validation
     * failure throws, and the caller logs it and skips the action. All checks run before the first
     * put, so a rejected row queues nothing from this method.
     */
    protected void importRow(String [] cols, Map<String, Integer> colMap)
        {
        String entity = cols[colMap.get("Entity")];
        String slot = cols[colMap.get("Relation")];
        String value = cols[colMap.get("Value")];

        // Parse entity literal strings
        List<String> entityLiterals = null;
        // An Entity already equal to its normalized form skips this block, so no entity literal
        // strings are read or required for it.
        if (!entity.equals(KbUtility.normalizeEntityName(entity)))
            {
            Integer i = colMap.get("Entity literalStrings");
            if ((i != null) && (i < cols.length))
                entityLiterals = parseStringList(cols[i]);
            // Some text content is required here (and also for the value below), so fail if
            // it's missing.
            if (((entityLiterals == null) || (entityLiterals.size() == 0)) && !slot.equals("generalizations") && !newEntities.contains(entity) && !KbManipulation.isEntity(entity))
                throw new RuntimeException("Entity literalStrings are assumed to be required for this entity");
            }

        // Parse value literal strings
        List<String> valueLiterals = null;
        // Value literal strings matter only when Value is neither an entity in the KB nor one
        // created by an earlier row of this run.
        if (!newEntities.contains(value) && !KbManipulation.isEntity(value))
            {
            Integer i = colMap.get("Value literalStrings");
            if ((i != null) && (i < cols.length))
                valueLiterals = parseStringList(cols[i]);

            // They are required unless the slot is comment, specializations or generalizations, or
            // is a relation that does not entify its instances. A slot that is not a relation at
            // all still requires them.
            if (((valueLiterals == null) || (valueLiterals.size() == 0)) && !slot.equals("comment") && !slot.equals("specializations") && !slot.equals("generalizations") &&
                    (!KbUtility.isRelation(KbManipulation.gpe(slot)) || KbUtility.doesRelationEntifyInstances(KbManipulation.gpe(slot))))
                throw new RuntimeException("Value literalStrings are required for nonexistent entity \"" + value + "\"");
            }

        // Parse iteration
        int ourIteration = this.iteration;
        // A missing or blank Iteration of Promotion cell keeps the run's iteration, and
        // non-numeric text throws.
        Integer i = colMap.get("Iteration of Promotion");
        if ((i != null) && (i < cols.length) && !cols[i].equals(""))
            {
            try
                {
                ourIteration = Integer.valueOf(cols[i]);
                }
            catch (Exception e)
                {
                throw new RuntimeException("Unparsable iteration of promotion", e);
                }
            }

        // Parse source
        String source = null;
        // A Source cell must be wrapped in brackets, and the inner text is the compound source.
        // For example [foo] becomes foo, while both [] and [NO_THEO_VALUE] mean no source.
        i = colMap.get("Source");
        if ((i != null) && (i < cols.length))
            {
            source = cols[i];
            int len = source.length();
            if ((source.charAt(0) != '[') || (source.charAt(len-1) != ']'))
                throw new RuntimeException("Malformed source isn't bracketed");
            source = source.substring(1, len-1);
            if (source.equals(""))
                source = null;
            else if (source.equals("NO_THEO_VALUE"))
                source = null;
            }

        // Parse probability
        Double probability = null;
        i = colMap.get("Probability");
        // Probability is optional: a blank cell leaves it null, and non-numeric text throws.
        if ((i != null) && (i < cols.length) && !cols[i].equals(""))
            {
            try
                {
                probability = Double.valueOf(cols[i]);
                }
            catch (Exception e)
                {
                throw new RuntimeException("Unparsable probability", e);
                }
            }
        // A Source without a Probability throws. A Probability without a Source is allowed and
        // selects the string-value branch below.
        if ((source != null) && (probability == null))
            throw new RuntimeException("Missing probability (source is \"" + source + "\")");

        String candSource = null;
        // Candidate Source is parsed the same way, but only to insist that it is empty; any
        // non-empty bracketed text rejects the row.
        i = colMap.get("Candidate Source");
        if ((i != null) && (i < cols.length))
            {
            candSource = cols[i];
            int len = candSource.length();
            if ((candSource.charAt(0) != '[') || (candSource.charAt(len-1) != ']'))
                throw new RuntimeException("Malformed candSource isn't bracketed");
            candSource = candSource.substring(1, len-1);
            if (candSource.equals(""))
                candSource = null;
            else if (candSource.equals("NO_THEO_VALUE"))
                candSource = null;
            }
        if (candSource != null)
            throw new RuntimeException("Candidate source information is not supported");

        String candComment = null;
        // When the Candidate Comment column exists and reaches this row, candComment is non-null
        // even for an empty cell. Such rows therefore cannot carry a Source, must carry a
        // Probability, and take the candidateValues branch below.
        i = colMap.get("Candidate Comment");
        if ((i != null) && (i < cols.length))
            {
            candComment = cols[i];
            if ((candSource != null) || (source != null))
                throw new RuntimeException("Cannot specify Candidate Comment when Source or Candidate Source is also supplied");
            if (probability == null)
                throw new RuntimeException("Must supply Probability when supplying Candidate Comment");
            }

        // Each parsed literal becomes its own literalString put on the entity. For example, the
        // cell "nyc" "new york city" yields two puts.
        if (entityLiterals != null)
            for (String l : entityLiterals)
                {
                RTWPutValueCommand cmd = new RTWPutValueCommand(
                    "literalString",
                    KbManipulation.getLoc(entity),
                    new RTWStringValue(l));
                cmd.setEntityIsLiteral(false);
                cmd.setValueIsLiteral(false);
                putQ.write(cmd);
                }

        // Value literals are handled the same way. The value is also added to newEntities, so
        // later rows naming it as Entity or Value pass the literal-string checks above.
        if (valueLiterals != null)
            for (String l : valueLiterals)
                {
                RTWPutValueCommand cmd = new RTWPutValueCommand(
                    "literalString",
                    KbManipulation.getLoc(value),
                    new RTWStringValue(l));
                cmd.setEntityIsLiteral(false);
                cmd.setValueIsLiteral(false);
                putQ.write(cmd);
                newEntities.add(value);
                }

        // Chooses the form of the put. With no Source, a Candidate Comment gives an EVIDENCE
        // candidateValues entry, no Probability gives a plain slot value, and a Probability gives
        // a GOLD string value. A Source uses the compound-source path instead.
        if (source == null)
            {
            if (candComment != null)
                { // User specified "candComment" as the source comment for the candidacy
                // (rather than specifying probability and source directly)
                if (KbUtility.isConceptEntity(entity))
                    candComment = "<token=>-" + candComment; // Add this in so users don't need to
                RTWPutValueCommand cmd = new RTWPutValueCommand(
                    "candidateValues",
                    KbManipulation.getLoc(entity, slot),
                    KbManipulation.gpe(value),
                    probability,
                    sourceName, SourceProb.AgentType.EVIDENCE, sourceDate, ourIteration, candComment);
                cmd.setEntityIsLiteral(false);
                cmd.setValueIsLiteral(false);
                putQ.write(cmd);
                }
            else if (probability == null)
                { // Plain value without source or probability
                RTWPutValueCommand cmd = new RTWPutValueCommand(
                    slot,
                    KbManipulation.getLoc(entity),
                    KbManipulation.gpe(value));
                cmd.setEntityIsLiteral(false);
                cmd.setValueIsLiteral(false);
                putQ.write(cmd);
                }
            else
                { // Some string value that the user specified a probability for.
                // Here the value is stored as a string rather than looked up as an entity, and its
                // comment is only commentSuffix rather than the per-row comment.
                RTWPutValueCommand cmd = new RTWPutValueCommand(
                    slot,
                    KbManipulation.getLoc(entity),
                    new RTWStringValue(value),
                    probability,
                    sourceName, SourceProb.AgentType.GOLD, sourceDate, ourIteration, commentSuffix);
                putQ.write(cmd);
                }
            }
        else
            {
            // Regular old provenance/probability spreadsheet values
            SourceProb sp = OldSourceProb.fromCompoundSource(probability, source, true);
            // The probability and the bracketed source text are turned into a SourceProb, which
            // KbUtility.writePutValueWithSourceProb writes along with the value.
            KbUtility.writePutValueWithSourceProb(putQ, slot, KbManipulation.getLoc(entity), new RTWStringValue(value), sp);
            }

        // The entity is recorded even when no literals were parsed, so a later row that names it
        // as Value skips the literal-string requirement.
        newEntities.add(entity);
        }


    /**
     * Screens every candidate arg2 of one arg1 under one relation. Candidacies backed by
     * isNELLDefinition are left alone. Every other candidacy with an EVIDENCE source at or after
     * rieIteration is decandidated through delQ, and orphanEntity deletes for arg1 and any entity
     * arg2 are written to out. Unlike processCategoryRIE, an earlier source does not protect a
     * candidacy here; a single late source is enough. Any failure is rethrown with the arguments
     * attached.
     */
    protected void processRelationRIE(String arg1, RTWValue relation, int rieIteration,
                TheoCommandOutputStream out) throws Exception
        {
        try
            {
            RTWLocation arg2s = KbManipulation.getCandidateValues(KbManipulation.gpe(arg1), relation);
            // There is nothing to check when arg1 has no candidate values for this relation.
            if (arg2s.isEmpty())
                return;

            List<RTWValue> tokenArg1s = null;
            List<RTWValue> tokenArg2s = null;
            // When the relation has a tokenRelation, definitions are checked on that relation
            // between the token forms of arg1 and arg2, instead of on the relation itself.
            RTWValue tokenRelation = KbManipulation.getValue("tokenRelation", relation).intoScalar();
            if (!tokenRelation.isNull())
                {
                // Prepare for NELLDefinition checks
                tokenArg1s = new ArrayList<RTWValue>();
                // Token forms of arg1 are gathered once, outside the arg2 loop, because arg1 is
                // fixed for the whole call.
                for (RTWValue v : KbManipulation.getValue("referredToByToken", arg1).iter())
                    tokenArg1s.add(v);
                }

            for (RTWValue arg2 : arg2s.iter())
                {
                // Computed once per arg2. It decides both how the token forms of arg2 are built
                // and whether an orphanEntity delete is queued for arg2.
                boolean arg2IsEntity = KbManipulation.isEntity(arg2);

                if (!tokenRelation.isNull())
                    {
                    // Prepare for NELLDefinition checks
                    if (arg2IsEntity)
                        {
                        // An entity arg2 is replaced by the tokens that refer to it, while a
                        // non-entity arg2 stands for itself as its only token form. The list is
                        // rebuilt for each arg2.
                        tokenArg2s = new ArrayList<RTWValue>();
                        for (RTWValue v : KbManipulation.getValue("referredToByToken", arg2).iter())
                            tokenArg2s.add(v);
                        }
                    else
                        {
                        tokenArg2s = new ArrayList<RTWValue>(1);
                        tokenArg2s.add(arg2);
                        }
                    }

                // Check NELLDefinition
                boolean nellDefinition = false;
                // Tries every token-arg1/token-arg2 pair and stops at the first definition found;
                // with 2 arg1 tokens and 3 arg2 tokens, up to 6 locations are checked. Without a
                // tokenRelation, only the single pair arg1/arg2 is checked, directly on relation.
                if (!tokenRelation.isNull())
                    {
                    for (RTWValue tokenArg1 : tokenArg1s)
                        {
                        for (RTWValue tokenArg2 : tokenArg2s)
                            {
                            if (KbUtility.isNELLDefinition(KbManipulation.getLoc(tokenArg1, tokenRelation), tokenArg2))
                                {
                                nellDefinition = true;
                                break;
                                }
                            if (nellDefinition)
                                break;
                            }
                        if (nellDefinition)
                            break;
                        }
                    }
                else
                    if (KbUtility.isNELLDefinition(KbManipulation.getLoc(arg1, relation), arg2))
                        nellDefinition = true;

                // A definition on any token pair keeps the whole candidacy, whatever the
                // iterations of its sources.
                if (nellDefinition)
                    {
                    // NELLDefinitions are kept as candidates
                    log.debug("RIE not touching " + arg1 + " " + relation + " " + arg2 + " because of NELLDefinition");
                    continue;
                    }

                // Check source of candidacy
                for (SourceProb sp : KbManipulation.getSourceProbs(KbManipulation.getLoc(arg1, relation),
                                    arg2, SourceProb.AgentType.EVIDENCE))
                    {
                    // Example: with rieIteration 400 and EVIDENCE sources from iterations 350 and
                    // 420, only the 420 source qualifies, but that alone queues the decandidate
                    // and the orphan deletes. Each qualifying source repeats these writes.
                    if (sp.getIteration() >= rieIteration)
                        {
                        decandidateRelation(arg1, relation, arg2.asString(), false, false);
                        // In tinkerToyRun, out is delQ itself, so these orphan deletes end up in
                        // the same batched delete as the decandidate.
                        out.write(new RTWDeleteCommand("orphanEntity", arg1, null, null));
                        if (arg2IsEntity)
                            out.write(new RTWDeleteCommand("orphanEntity", arg2, (RTWLocation)null, null));
                        }
                    }
                }
            }
        catch (Exception e)
            {
            throw new RuntimeException("processRelationRIE(\"" + arg1 + "\", " + relation + ", " + rieIteration + ", <out>)", e);
            }
        }


    /**
     * Runs relation RIE over the whole KB in two passes. The first covers pairs from
     * KbUtility.getRelationPairIterator rooted at relatedto, and the second covers pairs rooted at
     * the conceptRelation value of relatedto. The per-pair overload is called for each pair whose
     * relation name is a key of rieMap, using that relation's iteration. It returns at once when
     * rieMap is empty, so runs without relation RIE actions skip both scans.
     */
    protected void processRelationRIE(HashMap<String, Integer> rieMap, TheoCommandOutputStream out) throws Exception
        {
        if (rieMap.keySet().size() == 0)
            return;

        log.info("Starting slow token relation iteration...");
        int cnt = 0;
        RelationPairIterator rit = KbUtility.getRelationPairIterator(KbManipulation.gpe("relatedto"), true, true, true);
        while (rit.hasNext())
            {
            cnt++;
            // cnt counts every pair visited, skipped ones included. A progress line is logged
            // every 50000 pairs; for example, the 100000th pair logs "100k relations...".
            if ((cnt % 50000) == 0)
                log.info((cnt/1000) + "k relations...");
            RTWLocation rp = rit.next();
            String arg1 = rp.getPrimitiveEntity();
            String relation = rp.lastAsSlot();
            // The pair's relation is matched by its slot name against the relation names that RIE
            // actions stored as keys.
            Integer rieIteration = rieMap.get(relation);
            if (rieIteration == null)
                continue;
            processRelationRIE(arg1, KbManipulation.gpe(relation), rieIteration, out);
            }
        log.info("Done with " + cnt + " relations");

        log.info("Starting slow concept relation iteration...");
        cnt = 0;
        // The second pass uses the relation found under relatedto's conceptRelation slot as the
        // root, so relations under it that appear in rieMap are reached as well.
        rit = KbUtility.getRelationPairIterator(KbManipulation.getValue("conceptRelation","relatedto").needScalar(), true, true, true);
        while (rit.hasNext())
            {
            cnt++;
            if ((cnt % 50000) == 0)
                log.info((cnt/1000) + "k relations...");
            RTWLocation rp = rit.next();
            String arg1 = rp.getPrimitiveEntity();
            String relation = rp.lastAsSlot();
            Integer rieIteration = rieMap.get(relation);
            if (rieIteration == null)
                continue;
            processRelationRIE(arg1, KbManipulation.gpe(relation), rieIteration, out);
            }
        log.info("Done with " + cnt + " relations");
        }


    /**
     * Applies RIE to one category. Each instance or candidate yielded for it keeps its membership
     * if one of its token forms has an isNELLDefinition of generalizations to the token category,
     * or if it was promoted before rieIteration. Otherwise its EVIDENCE sources on the
     * generalizations candidacy are split into those before rieIteration and the rest. With none
     * before, the candidacy is removed and orphanEntity deletes are queued; with some before, only
     * the late sources are deleted. All commands go to delQ, and errors are rethrown naming the
     * candidate.
     */
    protected void processCategoryRIE(RTWValue category, int rieIteration)
        {
        RTWValue tokenCategory = category;
        // Definitions and promotions are looked up against the category's tokenCategory when it
        // has one, while candidacy sources are read under the category itself.
        RTWValue tc = KbManipulation.getValue("tokenCategory", category).intoScalar();
        if (!tc.isNull())
            tokenCategory = tc;

        int cnt = 0;
        log.info("RIE for " + category + "...");
        Iterator<RTWValue> specs = KbUtility.getCategoryInstanceIterator(category, true, true, false);
        while (specs.hasNext())
            {
            RTWValue cand = specs.next();
            cnt++;
            // Progress is logged every 10000 candidates.
            if ((cnt % 10000) == 0)
                log.info("RIE for " + category + " " + cnt + "...");
            try
                {
                // Check promotedness first.
                boolean isPromoted = false;
                boolean promotednessOK = false;
                boolean candidacyOK = false;

                // A candidate with no referring tokens is checked as its own token form.
                RTWListValue tokenCands = new RTWArrayListValue(KbManipulation.getValue("referredtoByToken", cand));
                if (tokenCands.size() == 0)
                    tokenCands.add(cand);

                for (RTWValue tokenCand : tokenCands)
                    if (KbUtility.isNELLDefinition(KbManipulation.getLoc(tokenCand, "generalizations"), tokenCategory))
                        promotednessOK = true;

                if (promotednessOK)
                    {
                    // NELLDefinitions are kept
                    continue;
                    }

                // Promoted before the RIE iteration: keep it.
                SourceProb promotedSP = KbManipulation.getPromoterSourceProb(
                            KbManipulation.getLoc(cand, "generalizations"), tokenCategory);
                // A promotion at or after rieIteration only sets isPromoted. That flag forces the
                // candidacy removal below even when an early source exists.
                if (promotedSP != null)
                    {
                    isPromoted = true;
                    if (promotedSP.getIteration() < rieIteration)
                        {
                        promotednessOK = true;
                        continue;
                        }
                    }

                List<String> badSources = new ArrayList<String>();
                // A candidate that is not an entity skips this loop, so candidacyOK stays false
                // and the candidate is removed.
                if (!promotednessOK && KbManipulation.isEntity(cand))
                    {
                    // Not promoted.  Look at the candidacy sources now
                    for (SourceProb sp : KbManipulation.getSourceProbs(KbManipulation.getLoc(cand, "generalizations"),
                                        category, SourceProb.AgentType.EVIDENCE))
                        {
                        if (sp.getIteration() < rieIteration)
                            candidacyOK = true;
                        else
                            badSources.add(sp.getCompoundSource());
                        }
                    }

                // Example: with rieIteration 500, no definition, a promotion at 520 and sources at
                // 300 and 510, isPromoted is true. The 300 source sets candidacyOK and the 510
                // source goes to badSources, so decandidateTokenCategory is called and then a
                // candsp delete is queued for the 510 source.
                if (!promotednessOK)
                    {
                    // Remove candidacy if no source predates the RIE iteration, or if it is promoted.
                    if (!candidacyOK || isPromoted)
                        decandidateTokenCategory(cand, category, false, candidacyOK);

                    // Remove orphans
                    if (!candidacyOK)
                        {
                        // Orphan deletes are queued only for the referring token entities, and
                        // only when the category has a distinct tokenCategory. The continue skips
                        // the per-source deletes below.
                        if (!tokenCategory.equals(category))
                            for (RTWValue tokenEntity : KbManipulation.getValue("referredToByToken", cand).iter())
                                delQ.write(new RTWDeleteCommand("orphanEntity", tokenEntity, (RTWLocation)null, null));
                        continue;
                        }

                    // Remove the offending candidacy sources
                    for (String source : badSources)
                        {
                        // Each late source is deleted from the candidacy by its compound source
                        // string, which leaves the early sources in place.
                        RTWDeleteCommand cmd = new RTWDeleteCommand("candsp",
                            new RTWStringValue(source),
                            KbManipulation.getLoc(cand, "generalizations", "candidateValues", category),
                            null);
                        delQ.write(cmd);
                        }
                    }
                }
            catch (Exception e)
                {
                throw new RuntimeException("While considering candidate " + cand, e);
                }
            }
        }


    /**
     * Queues one delete command for an instance/category pair. It first checks that concept
     * entities go with concept categories and token entities with plain categories; a mismatch
     * throws. decandidateDesc selects the Desc variant of the command, and depromoteInstead
     * selects depromote over decandidate. Decandidate commands are deduplicated across the run
     * through the two sets, but depromote commands are not.
     */
    protected void decandidateCategory(RTWValue instance, RTWValue category, boolean decandidateDesc, boolean depromoteInstead)
        {
        try
            {
            // A non-entity instance is logged and ignored rather than failing the row.
            if (!KbManipulation.isEntity(instance))
                {
                // Don't delete stuff that isn't supposed to exist
                log.error(instance + " is not an entity -- ignoring decandidate/depromote from " + category);
                return;
                }

            if (KbUtility.isConceptEntity(instance))
                {
                if (!KbUtility.isConceptCategory(category))
                    throw new RuntimeException(instance + " is a concept entity, but " + category + " is not a concept category.");
                }
            else
                {
                if (KbUtility.isConceptCategory(category))
                    throw new RuntimeException(instance + " is not a concept entity, but " + category + " is.");
                if (!KbUtility.isCategory(category))
                    throw new RuntimeException(category + " is not a category");
                }

            // A pair that is neither promoted nor a candidate is only logged, together with the
            // input line number, and queues nothing.
            if (!KbManipulation.isCandidateAncestor(category, instance))
                log.error("Line " + line + ": " + instance + " is not a promoted or candidate instance of " + category);
            else
                {
                // Pairs are keyed as (category, instance) in both sets.
                Pair<RTWValue, RTWValue> pair = new Pair<RTWValue, RTWValue>(category, instance);
                if (depromoteInstead)
                    {
                    if (decandidateDesc)
                        delQ.write(new RTWDeleteCommand("depromoteCatDesc", instance, category, null));
                    else
                        delQ.write(new RTWDeleteCommand("depromoteCat", instance, category, null));
                    }
                else
                    {
                    if (decandidateDesc)
                        {
                        // The Desc variant is queued once per pair and also recorded in
                        // decandidateCatSet, so a later plain request for the same pair is
                        // dropped. The reverse order still writes both commands: the plain one
                        // first, then the Desc one.
                        if (decandidateCatDescSet.add(pair))
                            {
                            decandidateCatSet.add(pair);
                            delQ.write(new RTWDeleteCommand("decandidateCatDesc", instance, category, null));
                            }
                        }
                    else
                        if ((!decandidateCatDescSet.contains(pair)) && decandidateCatSet.add(pair))
                            delQ.write(new RTWDeleteCommand("decandidateCat", instance, category, null));
                    }
                }
            }
        catch (Exception e)
            {
            throw new RuntimeException("decandidateCategory(" + instance + ", " + category + ", " + decandidateDesc + ", " + depromoteInstead + ")", e);
            }
        }


    // Input: (conceptEntity,tokenCategory),(conceptEntity,conceptCategory),(tokenEntity,tokenCategory)
    // Output: (tokenEntity,tokenCategory)
    protected void decandidateTokenCategory(RTWValue instance, RTWValue category, boolean decandidateDesc, boolean depromoteInstead)
        {
        // Annoying sanity checks
        if (KbUtility.isConceptCategory(category))
            {
            // Mismatched input is corrected before any work is done. A token entity paired with a
            // concept category is moved to that category's tokenCategory, and a concept entity
            // paired with a token category is moved to its conceptCategory, each with a warning.
            // Any category that is not a concept category must pass isCategory.
            if (!KbUtility.isConceptEntity(instance))
                {
                // Common mistake: token entity given with a concept category
                RTWValue tokenCategory = KbManipulation.getValue("tokenCategory", category).needScalar();
                log.warn("decandidating " + instance + " from " + tokenCategory + " rather than " + category + " because " + instance + " is not a concept entity");
                category = tokenCategory;
                }
            }
        else
            {
            if (!KbUtility.isCategory(category))
                throw new RuntimeException(category + " is not a category");
            if (KbUtility.isConceptEntity(instance))
                {
                // Common mistake: decandidating a conceptEntity from a tokenCategory
                RTWValue conceptCategory = KbManipulation.getValue("conceptCategory", category).needScalar();
                log.warn("decandidating " + instance + " from " + conceptCategory + " rather than " + category + " because " + instance + " is a concept entity");
                category = conceptCategory;
                }
            }

        // Do the real work
        if (KbUtility.isTokenCategory(category))
            decandidateCategory(instance, category, decandidateDesc, false);
        else
            {
            // A concept category is applied to every token that refers to the instance, under the
            // concept category's tokenCategory. An instance with no referring tokens queues
            // nothing, while a token category is passed straight to decandidateCategory.
            RTWValue tokenCategory = KbManipulation.getValue("tokenCategory", category).needScalar();
            for (RTWValue tokenInstance : KbManipulation.getValue("referredToByToken", instance).iter())
                decandidateCategory(tokenInstance, tokenCategory, decandidateDesc, false);
            }
        }
    
    
    /**
     * Makes one instance a known negative of a category. It checks the entity/category pairing,
     * can turn raw instance text into a normalized entity with a literal string, and queues a
     * decandidate of the instance and its descendants. It then puts a GOLD knownNegatives value
     * with probability 1.0 on the category. Concept categories pass the checks but throw once the
     * decandidate has been queued.
     */
    protected void makeCategoryNegativeExample(String instance, RTWValue category, boolean virtualCategory)
        {
        try
            {
            // Sanity checks
            if (KbUtility.isConceptEntity(instance))
                {
                if (!KbUtility.isConceptCategory(category))
                    throw new RuntimeException(instance + " is a concept entity, but " + category + " is not a concept category.");
                }
            else
                {
                if (KbUtility.isConceptCategory(category))
                    throw new RuntimeException(instance + " is not a concept entity, but " + category + " is.");
                if (!KbUtility.isCategory(category))
                    throw new RuntimeException(category + " is not a category");
                }

            // virtualCategory means instance is raw text rather than an entity name. The
            // normalized name gets a literal string holding the original text and is used from
            // here on.
            if (virtualCategory)
                {
                String normalized = KbUtility.normalizeEntityName(instance);
                RTWPutValueCommand cmd = new RTWPutValueCommand("literalString", KbManipulation.getLoc(normalized),
                                                                new RTWStringValue(instance));
                cmd.setEntityIsLiteral(false);
                cmd.setValueIsLiteral(false);
                putQ.write(cmd);

                instance = normalized;
                newEntities.add(normalized);
                }

            RTWValue instanceEntity = KbManipulation.gpe(instance);

            // Errors are logged only for non-virtual instances. A virtual instance whose
            // normalized entity is not yet in the KB ends here quietly, keeping only the queued
            // literal string.
            if (!KbManipulation.isEntity(instanceEntity))
                {
                if (!virtualCategory)
                    log.error("\"" + instanceEntity + "\" (alleged instance of " + category + ") does not exist as an entity in the KB.  No knownNegative will be created!");
                return;
                }

            // Redbot
            decandidateCategory(instanceEntity, category, true, false);

            if (KbUtility.isConceptCategory(category))
                throw new RuntimeException("We can't make concept knownNegatives because we need for them to generalize to something because we can't tolerate orphan concepts.  And they should exist as knownNegatives for only their natural life, right?  Which means that the orphanEntity command should not avoid deleting a concept due to participation in a knownNegative?");

            RTWPutValueCommand cmd = new RTWPutValueCommand(
                "knownNegatives", KbManipulation.getLoc(category),
                instanceEntity,
                1.0,
                sourceName, SourceProb.AgentType.GOLD, sourceDate, iteration, comment);
            cmd.setEntityIsLiteral(false);
            cmd.setValueIsLiteral(false);
            putQ.write(cmd);
            }
        catch (Exception e)
            {
            throw new RuntimeException("makeCategoryNegativeExample(\"" + instance + "\", " + category + ", " + virtualCategory + ")", e);
            }
        }


    // Input: (tokenEntity,tokenCategory),(conceptEntity,conceptCategory),(conceptEntity,tokenCategory)
    // Output: (tokenEntity,tokenCategory)
    protected void makeTokenCategoryNegativeExample(String instance, RTWValue category, boolean virtualCategory)
        {
        // Maps the input onto token-side pairs and hands each to makeCategoryNegativeExample. A
        // token entity with a concept category is moved to the tokenCategory with a warning, while
        // a concept entity with a token category is moved to the conceptCategory without one. A
        // token category is then used directly. For a concept category, each referring token of
        // the instance gets a negative under the tokenCategory; when the instance is not a concept
        // entity, the instance itself does. Errors are rethrown with the arguments.
        try
            {
            // Annoying sanity checks
            if (KbUtility.isConceptCategory(category))
                {
                if (!KbUtility.isConceptEntity(instance))
                    {
                    // Common mistake: token entity given with a concept category
                    RTWValue tokenCategory = KbManipulation.getValue("tokenCategory", category).needScalar();
                    log.warn("Making negative example " + instance + " for " + tokenCategory + " rather than " + category + " because " + instance + " is not a concept entity");
                    category = tokenCategory;
                    }
                }
            else
                {
                if (!KbUtility.isTokenCategory(category))
                    throw new RuntimeException(category + " is not a category");
                if (KbUtility.isConceptEntity(instance))
                    {
                    // Common mistake: concept entity given with a token category
                    RTWValue conceptCategory = KbManipulation.getValue("conceptCategory", category).needScalar();
                    category = conceptCategory;
                    }
                }

            // Do the real work
            if (KbUtility.isTokenCategory(category))
                makeCategoryNegativeExample(instance, category, virtualCategory);
            else
                {
                RTWListValue tokenEntities;
                if (!KbUtility.isConceptEntity(instance))
                    {
                    // Not a concept entity: use the instance itself as the token entity
                    if (instance.startsWith("concept:"))
                        throw new RuntimeException("virtualCategory=true but " + instance + " appears to name a concept entity.  How did that get there?");
                    // A non-concept instance is its own single token entity, but a name starting
                    // with concept: is rejected even so.
                    tokenEntities = new RTWArrayListValue();
                    tokenEntities.add(KbManipulation.gpe(instance));
                    }
                else
                    tokenEntities = new RTWArrayListValue(KbManipulation.getValue("referredToByToken", instance));
                RTWValue tokenCategory = KbManipulation.getValue("tokenCategory", category).needScalar();
                for (RTWValue tokenEntity : tokenEntities)
                    makeCategoryNegativeExample(tokenEntity.asString(), tokenCategory, virtualCategory);
                }
            }
        catch (Exception e)
            {
            throw new RuntimeException("makeTokenCategoryNegativeExample(\"" + instance + "\", " + category + ", " + virtualCategory + ")", e);
            }
        }


    /**
     * Queues a GOLD candidateValues entry of category under the instance's generalizations, with
     * probability 1.0 and the row comment. Only a concept instance paired with a non-concept
     * category is rejected; the opposite mismatch is not checked here. A name that is not an
     * entity is logged and skipped rather than failing the row.
     */
    protected void makeCategoryPositiveExample(String instance, RTWValue category)
        {
        // Sanity check
        if (KbUtility.isConceptEntity(instance) && !KbUtility.isConceptCategory(category))
            throw new RuntimeException("\"" + instance + "\" is a concept instance but \"" + category + "\" is not a concept category");

        if (!KbManipulation.isEntity(instance))
            {
            log.error("\"" + instance + "\" does not exist as an entity in the KB (and thus has no literalStrings).  Positive instance of " + category + " will not be created!");
            return;
            }

        RTWPutValueCommand cmd = new RTWPutValueCommand(
            "candidateValues",
            KbManipulation.getLoc(instance, "generalizations"),
            category,
            1.0,
            sourceName, SourceProb.AgentType.GOLD, sourceDate, iteration, comment);
        cmd.setEntityIsLiteral(false);
        cmd.setValueIsLiteral(false);
        putQ.write(cmd);

        // The instance is recorded as created, as importRow does for its entities.
        newEntities.add(instance);
        }


    // Input: (conceptEntity,conceptCategory),(conceptEntity,tokenCategory),(tokenEntity,tokenCategory)
    // Output: (tokenEntity,tokenCategory)
    protected void makeTokenCategoryPositiveExample(String instance, RTWValue category)
        {
        // A concept instance with a non-concept category is moved to that category's
        // conceptCategory, without a warning. A token category is then used directly. A concept
        // category becomes one positive per referring token under its tokenCategory, and it throws
        // when no token refers to the instance.
        if (KbUtility.isConceptEntity(instance) && !KbUtility.isConceptCategory(category))
            {
            // Common mistake?
            category = KbManipulation.getValue("conceptCategory", category).needScalar();
            }

        // Do the real work
        if (KbUtility.isTokenCategory(category))
            makeCategoryPositiveExample(instance, category);
        else
            {
            if (!KbUtility.isConceptCategory(category))
                throw new RuntimeException(category + " is not a category");
            RTWValue tokenCategory = KbManipulation.getValue("tokenCategory", category).needScalar();
            RTWLocation tokenInstances = KbManipulation.getValue("referredToByToken", instance);
            if (tokenInstances.isEmpty())
                throw new RuntimeException(instance + " has no tokens referring to it.  It must be an entified instance becasue we don't really know how to make a token-side non-entified instance from a concept-side one.");
            for (RTWValue tokenInstance : tokenInstances.iter())
                makeCategoryPositiveExample(tokenInstance.asString(), tokenCategory);
            }
        }


    // relation can be a concept relation or a token relation
    protected void decandidateRelation(String arg1, RTWValue relation, String arg2, boolean decandidateDesc, boolean depromoteInstead)
        {
        // Checks that a concept relation has a concept arg1 and a plain relation has a non-concept
        // arg1. It then queues one delete whose name combines the flags: decandidateRel,
        // decandidateRelDesc, depromoteRel or depromoteRelDesc; for example, depromoteInstead true
        // with decandidateDesc false gives depromoteRel. Unlike the category deletes, these are
        // not deduplicated.
        if (KbUtility.isConceptRelation(relation))
            {
            if (!KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is a concept relation, but " + arg1 + " is not a concept entity.");
            }
        else
            {
            if (!KbUtility.isRelation(relation))
                throw new RuntimeException(relation + " is not a relation");
            if (KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is not a concept relation, but " + arg1 + "is.");
            }

        String cmdName;
        if (depromoteInstead)
            cmdName = "depromoteRel";
        else
            cmdName = "decandidateRel";
        if (decandidateDesc)
            cmdName += "Desc";

        // The command's arguments are ordered arg2, then arg1, then relation.
        delQ.write(new RTWDeleteCommand(cmdName, KbManipulation.gpe(arg2), KbManipulation.gpe(arg1), relation));
        }


    // Input: (conceptEntity,conceptRelation),(conceptEntity,tokenRelation),(tokenEntity,tokenRelation)
    // Output: (tokenEntity,tokenRelation)
    protected void decandidateTokenRelation(String arg1, RTWValue relation, String arg2, boolean decandidateDesc, boolean depromoteInstead)
        {
        // Applies the same entity/relation checks as decandidateRelation, then passes a token
        // relation straight through. For any other relation lacking populate=true whose inverse
        // has it, the work moves to the inverse with arg1 and arg2 swapped; if neither has
        // populate=true, nothing is swapped. The call then fans out over each referring token of
        // arg1 times each token of arg2, or times arg2 itself when it is not an entity. Example: 2
        // tokens for arg1 and 3 for arg2 give 6 decandidateRelation calls on the tokenRelation.
        if (KbUtility.isConceptRelation(relation))
            {
            if (!KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is a concept relation, but " + arg1 + " is not a concept entity.");
            }
        else
            {
            if (!KbUtility.isRelation(relation))
                throw new RuntimeException(relation + " is not a relation");
            if (KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is not a concept relation, but " + arg1 + "is.");
            }

        if (KbUtility.isTokenRelation(relation))
            decandidateRelation(arg1, relation, arg2, decandidateDesc, depromoteInstead);
        else
            {
            // Check master/slaveness
            if (!KbManipulation.getValue("populate", relation).needScalar().equals("true"))
                {
                RTWValue inv = KbManipulation.getValue("inverse", relation).needScalar();
                if (KbManipulation.getValue("populate", inv).needScalar().equals("true"))
                    {
                    relation = inv;
                    String arg3 = arg1;
                    arg1 = arg2;
                    arg2 = arg3;
                    }
                }

            RTWValue tokenRelation = KbManipulation.getValue("tokenRelation", relation).needScalar();
            RTWListValue tokenArg2s;
            if (KbManipulation.isEntity(arg2))
                tokenArg2s = new RTWArrayListValue(KbManipulation.getValue("referredToByToken", arg2));
            else
                {
                tokenArg2s = new RTWArrayListValue();
                tokenArg2s.add(KbManipulation.gpe(arg2));
                }
            for (RTWValue tokenArg1 : KbManipulation.getValue("referredToByToken", arg1).iter())
                for (RTWValue tokenArg2 : tokenArg2s)
                    decandidateRelation(tokenArg1.asString(), tokenRelation, tokenArg2.asString(), decandidateDesc, depromoteInstead);
            }
        }


    /**
     * Makes arg1/arg2 a GOLD known negative of the relation. After the entity/relation checks and
     * the populate/inverse swap, the pair is decandidated, a non-entified arg2 is turned into a
     * normalized entity with a literal string, and the knownNegatives value is put on the
     * relation. Concept relations get as far as the decandidate and then throw.
     */
    protected void makeRelationNegativeExample(String arg1, RTWValue relation, String arg2)
        {
        if (KbUtility.isConceptRelation(relation))
            {
            if (!KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is a concept relation, but " + arg1 + " is not a concept entity.");
            }
        else
            {
            if (!KbUtility.isRelation(relation))
                throw new RuntimeException(relation + " is not a relation");
            if (KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is not a concept relation, but " + arg1 + "is.");
            }

        // Check master/slaveness
        if (!KbManipulation.getValue("populate", relation).needScalar().equals("true"))
            {
            RTWValue inv = KbManipulation.getValue("inverse", relation).needScalar();
            if (KbManipulation.getValue("populate", inv).needScalar().equals("true"))
                {
                relation = inv;
                String arg3 = arg1;
                arg1 = arg2;
                arg2 = arg3;
                // The log reports the swapped triple, which is the one actually stored.
                log.info("Adding knownNegative " + arg1 + " " + relation + " " + arg2 + " because that is the master relation, even though we were asked to do the inverse slave.");
                }
            }

        // Redbot
        decandidateRelation(arg1, relation, arg2, false, false);

        // For a relation that does not entify its instances, arg2 is raw text. Its normalized name
        // gets a literal string holding that text and replaces arg2 in the stored pair; a concept
        // relation throws here before this block queues anything.
        if (!KbUtility.doesRelationEntifyInstances(relation))
            {
            if (KbUtility.isConceptRelation(relation))
                throw new RuntimeException("Not implemented: adding concept-side knownNegative relations when the arg2 is a non-entified instance");
            String normalized = KbUtility.normalizeEntityName(arg2);
            RTWPutValueCommand cmd = new RTWPutValueCommand("literalString", KbManipulation.getLoc(normalized),
                                                            new RTWStringValue(arg2));
            cmd.setEntityIsLiteral(false);
            cmd.setValueIsLiteral(false);
            putQ.write(cmd);

            arg2 = normalized;
            newEntities.add(normalized);
            }

        if (KbUtility.isConceptRelation(relation))
            throw new RuntimeException("We can't make concept knownNegatives because we need for them to generalize to something because we can't tolerate orphan concepts.  And they should exist as knownNegatives for only their natural life, right?  Which means that the orphanEntity command should not avoid deleting a concept due to participation in a knownNegative?");
        else
            {
            // The knownNegative value is the (arg1, arg2) pair
            RTWArrayListValue val = new RTWArrayListValue();
            val.add(new RTWStringValue(arg1));
            val.add(new RTWStringValue(arg2));
            // The value is stored on the relation itself with probability 1.0, the GOLD agent type
            // and the row comment. The order of the pair follows the arguments after any swap.
            RTWPutValueCommand cmd = new RTWPutValueCommand(
                "knownNegatives", KbManipulation.getLoc(relation),
                val,
                1.0,
                sourceName, SourceProb.AgentType.GOLD, sourceDate, iteration, comment);
            cmd.setEntityIsLiteral(false);
            cmd.setValueIsLiteral(false);
            putQ.write(cmd);
            }
        }


    // Input: (tokenEntity,tokenRelation),(conceptEntity,conceptRelation),(conceptEntity,tokenRelation)
    // Output: (tokenEntity,tokenRelation)
    protected void makeTokenRelationNegativeExample(String arg1, RTWValue relation, String arg2)
        {
        // Uses the same dispatch as decandidateTokenRelation. Token relations go straight to
        // makeRelationNegativeExample. Other relations may switch to their populated inverse with
        // swapped arguments, then fan out over each referring token of arg1 times each token of
        // arg2, or times arg2 itself when it is not an entity.
        if (KbUtility.isConceptRelation(relation))
            {
            if (!KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is a concept relation, but " + arg1 + " is not a concept entity.");
            }
        else
            {
            if (!KbUtility.isRelation(relation))
                throw new RuntimeException(relation + " is not a relation");
            if (KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is not a concept relation, but " + arg1 + "is.");
            }

        if (KbUtility.isTokenRelation(relation))
            makeRelationNegativeExample(arg1, relation, arg2);
        else
            {
            // Check master/slaveness
            if (!KbManipulation.getValue("populate", relation).needScalar().equals("true"))
                {
                RTWValue inv = KbManipulation.getValue("inverse", relation).needScalar();
                if (KbManipulation.getValue("populate", inv).needScalar().equals("true"))
                    {
                    relation = inv;
                    String arg3 = arg1;
                    arg1 = arg2;
                    arg2 = arg3;
                    }
                }

            RTWValue tokenRelation = KbManipulation.getValue("tokenRelation", relation).needScalar();
            RTWListValue tokenArg2s;
            if (KbManipulation.isEntity(arg2))
                tokenArg2s = new RTWArrayListValue(KbManipulation.getValue("referredToByToken", arg2));
            else
                {
                tokenArg2s = new RTWArrayListValue();
                tokenArg2s.add(KbManipulation.gpe(arg2));
                }

            for (RTWValue tokenArg1 : KbManipulation.getValue("referredToByToken", arg1).iter())
                for (RTWValue tokenArg2 : tokenArg2s)
                    makeRelationNegativeExample(tokenArg1.asString(), tokenRelation, tokenArg2.asString());
            }
        }


    /**
     * Records a conditioned known negative. This is a new entity generalizing to
     * conditionedknownnegative, whose kNArg1, kNArg2 and kNSlot, plus kNDomain and kNRange when
     * given, describe a token-side triple. All inputs must be token-side, while domain and range
     * may be null. The relation may switch to its populated inverse, which swaps the arguments and
     * also swaps domain with range. Nothing new is written when an entry listed under the
     * relation's kNSlotOf already matches all five parts.
     */
    protected void makeRelationConditionedNegativeExample(String arg1, RTWValue relation, String arg2, RTWValue domain, RTWValue range)
        {
        try
            {
            if (KbUtility.isConceptEntity(arg1) || KbUtility.isConceptEntity(arg2) || !KbUtility.isTokenRelation(relation) ||
                    ((domain != null) && !KbUtility.isTokenCategory(domain)) ||
                    ((range != null) && !KbUtility.isTokenCategory(range)))
                throw new RuntimeException("Arguments must all be token entities / relation / categories");

            // Check master/slaveness
            if (!KbManipulation.getValue("populate", relation).needScalar().equals("true"))
                {
                RTWValue inv = KbManipulation.getValue("inverse", relation).needScalar();
                if (KbManipulation.getValue("populate", inv).needScalar().equals("true"))
                    {
                    relation = inv;
                    String arg3 = arg1;
                    arg1 = arg2;
                    arg2 = arg3;
                    RTWValue tmp = domain;
                    domain = range;
                    range = tmp;
                    log.info("Adding conditionedKnownNegative " + arg1 + " " + relation + " " + arg2 + " because that is the master relation, even though we were asked to do the inverse slave.");
                    }
                }

            // A non-entified arg2 becomes a normalized entity with a literal string, as in
            // makeRelationNegativeExample, and that normalized name is what the duplicate check
            // compares.
            if (!KbUtility.doesRelationEntifyInstances(relation))
                { // Make a non-entified instance be an entified, literalStringed entity
                String normalized = KbUtility.normalizeEntityName(arg2);
                RTWPutValueCommand lscmd = new RTWPutValueCommand("literalString", KbManipulation.getLoc(normalized),
                                                                new RTWStringValue(arg2));
                lscmd.setEntityIsLiteral(false);
                lscmd.setValueIsLiteral(false);
                putQ.write(lscmd);

                arg2 = normalized;
                newEntities.add(normalized);
                }

            //
            // Write the conditionedKnownNegative if we don't
            // already have an identical one
            //

            for (RTWValue ckn : KbManipulation.getValue("kNSlotOf", relation).iter())
                {
                // An existing entry matches only if arg1 and arg2 agree and its kNDomain and
                // kNRange equal the values given, where a null value given must meet an absent
                // one. For example, an entry with range city does not match a request that has no
                // range.
                if (!KbManipulation.getValue("kNArg1", ckn).intoScalar().equals(arg1))
                    continue;

                if (!KbManipulation.getValue("kNArg2", ckn).intoScalar().equals(arg2))
                    continue;

                RTWValue tmp = KbManipulation.getValue("kNDomain", ckn).intoScalar();
                if ((domain == null) && !tmp.isNull())
                    continue;
                if ((domain != null) && !tmp.equals(domain))
                    continue;

                tmp = KbManipulation.getValue("kNRange", ckn).intoScalar();
                if ((range == null) && !tmp.isNull())
                    continue;
                if ((range != null) && !tmp.equals(range))
                    continue;

                log.debug("conditionedKnownNegative " + ckn + " is already " + domain + " / " + arg1 + " " + relation + " " + range + " / " + arg2);
                return;
                }

            // Automatically name the CKN
            String cknName = "conditionedknownnegative-" + UUID.randomUUID().toString();

            // A random UUID suffix gives each new conditioned negative its own entity name.
            RTWPutValueCommand cmd = new RTWPutValueCommand("generalizations", KbManipulation.getLoc(cknName),
                            KbManipulation.gpe("conditionedknownnegative"),
                            1.0,
                            sourceName, SourceProb.AgentType.GOLD, sourceDate, iteration, comment);
            cmd.setEntityIsLiteral(false);
            cmd.setValueIsLiteral(false);
            putQ.write(cmd);

            newEntities.add(cknName);

            // The same command object is reused for every attribute. It keeps its probability,
            // source and comment, and only its slot and value change before each write.
            cmd.setEntity(KbManipulation.getLoc(cknName));
            cmd.setSlot("kNArg1");
            cmd.setValue(KbManipulation.gpe(arg1));
            putQ.write(cmd);

            cmd.setSlot("kNArg2");
            cmd.setValue(KbManipulation.gpe(arg2));
            putQ.write(cmd);

            cmd.setSlot("kNSlot");
            cmd.setValue(relation);
            putQ.write(cmd);

            if (domain != null)
                {
                cmd.setSlot("kNDomain");
                cmd.setValue(domain);
                putQ.write(cmd);
                }

            if (range != null)
                {
                cmd.setSlot("kNRange");
                cmd.setValue(range);
                putQ.write(cmd);
                }
            }
        catch (Exception e)
            {
            throw new RuntimeException("makeRelationConditionedNegativeExample(\"" + arg1 + "\", " + relation + ", \"" + arg2 + "\", " + domain + ", " + range + ")", e);
            }
        }


    /**
     * Queues a GOLD candidateValues entry of arg2 under arg1's relation with probability 1.0,
     * after the entity/relation checks and the populate/inverse swap. It then makes arg1 a
     * positive of the relation's domain and arg2 a positive of its range. The domain and range are
     * those of the relation after any swap, and makeCategoryPositiveExample just logs and skips an
     * argument that is not an entity.
     */
    protected void makeRelationPositiveExample(String arg1, RTWValue relation, String arg2)
        {
        if (KbUtility.isConceptRelation(relation))
            {
            if (!KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is a concept relation, but " + arg1 + " is not a concept entity.");
            }
        else
            {
            if (!KbUtility.isRelation(relation))
                throw new RuntimeException(relation + " is not a relation");
            if (KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is not a concept relation, but " + arg1 + "is.");
            }

        // Check master/slaveness
        if (!KbManipulation.getValue("populate", relation).needScalar().equals("true"))
            {
            RTWValue inv = KbManipulation.getValue("inverse", relation).needScalar();
            if (KbManipulation.getValue("populate", inv).needScalar().equals("true"))
                {
                relation = inv;
                String arg3 = arg1;
                arg1 = arg2;
                arg2 = arg3;
                log.info("Adding positive instance " + arg1 + " " + relation + " " + arg2 + " because that is the master relation, even though we were asked to do the inverse slave.");
                }
            }

        RTWPutValueCommand cmd = new RTWPutValueCommand(
            "candidateValues",
            KbManipulation.getLoc(arg1, relation),
            KbManipulation.gpe(arg2),
            1.0,
            sourceName, SourceProb.AgentType.GOLD, sourceDate, iteration, comment);
        cmd.setEntityIsLiteral(false);
        cmd.setValueIsLiteral(false);
        putQ.write(cmd);

        // Assert domain/range category instances for the extremes of the relation example.
        makeCategoryPositiveExample(arg1, KbManipulation.getValue("domain", relation).needScalar());
        makeCategoryPositiveExample(arg2, KbManipulation.getValue("range", relation).needScalar());
        }


    // Input: (conceptEntity,conceptRelation),(conceptEntity,tokenRelation),(tokenEntity,tokenRelation)
    // Output: (tokenEntity,tokenRelation)
    protected void makeTokenRelationPositiveExample(String arg1, RTWValue relation, String arg2)
        {
        // Uses the same dispatch as makeTokenRelationNegativeExample, except that each resulting
        // token triple goes to makeRelationPositiveExample.
        if (KbUtility.isConceptRelation(relation))
            {
            if (!KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is a concept relation, but " + arg1 + " is not a concept entity.");
            }
        else
            {
            if (!KbUtility.isRelation(relation))
                throw new RuntimeException(relation + " is not a relation");
            if (KbUtility.isConceptEntity(arg1))
                throw new RuntimeException(relation + " is not a concept relation, but " + arg1 + "is.");
            }

        if (KbUtility.isTokenRelation(relation))
            makeRelationPositiveExample(arg1, relation, arg2);
        else
            {
            // Check master/slaveness
            if (!KbManipulation.getValue("populate", relation).needScalar().equals("true"))
                {
                RTWValue inv = KbManipulation.getValue("inverse", relation).needScalar();
                if (KbManipulation.getValue("populate", inv).needScalar().equals("true"))
                    {
                    relation = inv;
                    String arg3 = arg1;
                    arg1 = arg2;
                    arg2 = arg3;
                    }
                }

            RTWValue tokenRelation = KbManipulation.getValue("tokenRelation", relation).needScalar();
            RTWListValue tokenArg2s;
            if (KbManipulation.isEntity(arg2))
                tokenArg2s = new RTWArrayListValue(KbManipulation.getValue("referredToByToken", arg2));
            else
                {
                tokenArg2s = new RTWArrayListValue();
                tokenArg2s.add(KbManipulation.gpe(arg2));
                }
            for (RTWValue tokenArg1 : KbManipulation.getValue("referredToByToken", arg1).iter())
                for (RTWValue tokenArg2 : tokenArg2s)
                    makeRelationPositiveExample(tokenArg1.asString(), tokenRelation, tokenArg2.asString());
            }
        }


    /**
     * Passes the literal strings and the score straight to KbUtility.makeConceptSynonym, along
     * with the run's GOLD source data and the current row comment. The l action supplies 0.0 for
     * l- and 1.0 for l+.
     */
    protected void makeConceptSynonym(RTWValue category, List<String> literals, double score)
        {
        KbUtility.makeConceptSynonym(putQ, category, literals, score,
                                    sourceName, SourceProb.AgentType.GOLD, sourceDate, iteration, comment);
        }


    /**
     * Entry point. It reads the settings, turns every row into queued commands, runs the deferred
     * relation RIE, records the feedback date unless importing, and finally writes all queued puts
     * followed by one batched delete. A failing i action only skips that action, but any other
     * failure closes the reader and aborts before anything is written.
     */
    @Override
    public void tinkerToyRun(TinkerToyServices tts) throws Exception
        {
        properties = tts.getProperties();

        // inputFile is required. It names a tab-separated file whose first row holds the column
        // names.
        String inputFile = properties.getProperty("inputFile");
        if (inputFile == null)
            throw new RuntimeException("intputFile not specified in properties (you can also use use -DinputFile=whatever.csv on the command line)");

        log.info("Processing " + inputFile);

        // With import set, every row is treated as an i action, and the Action column must be
        // blank.
        boolean massImport = properties.getPropertyBooleanValue("import", Boolean.valueOf(false));

        // Strips any directory from the name. For /data/fb.csv, lastSlash becomes 6 and the suffix
        // is " (from fb.csv)"; with no slash, the whole name is kept.
        int lastSlash = inputFile.lastIndexOf("/");
        if (lastSlash < 0)
            lastSlash = 0;
        else
            lastSlash++;
        commentSuffix = " (from " + inputFile.substring(lastSlash) + ")";

        // Iteration and date come from the services object, while sourceName can be overridden by
        // the sourceName property.
        iteration = tts.getIteration();
        sourceName = properties.getProperty("sourceName", tts.getTTName());
        sourceDate = tts.getDateString();
        // All per-run state is created fresh here, so the helper methods may only run after this
        // point.
        delQ = new TheoCommandDiskBuffer();
        putQ = new TheoCommandCollectionWriter();
        relationDeleteMap = new HashMap<String, Integer>();
        decandidateCatDescSet = new HashSet<Pair<RTWValue, RTWValue>>();
        decandidateCatSet = new HashSet<Pair<RTWValue, RTWValue>>();
        newEntities = new HashSet<String>();

        Date oldestFBDate = null;

        BufferedReader reader = new BufferedReader(new FileReader(inputFile));
        HashMap<String, Integer> colMap = new HashMap<String, Integer>();
        // Header row: each column name maps to its index, and when a name repeats, the later
        // column wins.
        String [] cols = FileUtility.readTSVRow(reader);
        for (int i = 0; i < cols.length; i++)
            colMap.put(cols[i], i);
        for (String col : new String [] { "Action", "Relation", "Entity", "Value" })
            if (!colMap.containsKey(col) && (col.equals("Action") && !massImport))
                throw new RuntimeException("Input lacks column named \"" + col + "\"");
        line = 1;
        while (true)
            {
            try
                {
                line++;
                cols = FileUtility.readTSVRow(reader);
                if (cols == null)
                    break;
                // Lowercase these puppies
                String relation = cols[colMap.get("Relation")].toLowerCase();
                // Only these local copies are lowercased; importRow reads the original cells from
                // cols.
                String entity = cols[colMap.get("Entity")].toLowerCase();
                String value = cols[colMap.get("Value")].toLowerCase();

                // Parse the action string.  A single row might have more than one of these actions.
                String action = "";
                // Action and Action Source are optional columns, and a row shorter than their
                // index counts as not having them.
                if ((colMap.get("Action") != null) && colMap.get("Action") < cols.length)
                    action = cols[colMap.get("Action")];

                String actionSource = null;
                if ((colMap.get("Action Source") != null) && (colMap.get("Action Source") < cols.length))
                    actionSource = cols[colMap.get("Action Source")];
                if (actionSource == null)
                    commentPrefix = "<anonymous>: ";
                else
                    commentPrefix = actionSource + ": ";
                // Example: entity foo, relation bar, value baz, action + and no Action Source give
                // <anonymous>: "foo bar baz", Action=(+) followed by the file suffix.
                comment = commentPrefix + "\"" + entity + " " + relation + " " + value + "\"" +
                                ", Action=(" + action + ")" + commentSuffix;

                if (massImport)
                    {
                    if (!action.equals(""))
                        throw new RuntimeException("It is not sensible to perform a mass-import on a spreadsheet with a populated Action column");
                    action = "i";
                    }

                if ((colMap.get("Action Date") != null) && (colMap.get("Action Date") < cols.length))
                    {
                    Date actionDate = StringUtility.parseDate(cols[colMap.get("Action Date")]);
                    // Holds the latest Action Date found in the file, because a parsed date
                    // replaces it only when it compares greater.
                    if ((actionDate != null) && ((oldestFBDate == null) || (actionDate.compareTo(oldestFBDate) > 0)))
                        oldestFBDate = actionDate;
                    }

                // Actions are separated by single spaces. Empty pieces from doubled or edge spaces
                // are skipped, and uppercase X is accepted as x. The order of the tests matters: l
                // is checked first, generalizations rows are handled apart, and the two-character
                // forms -1, -2, +1 and +2 are tested before plain - and +.
                for (String act : action.split(" "))
                    {
                    if (act.equals("X"))
                        act = "x";

                    if (act.equals(""))
                        continue;

                    if (act.equals("i"))
                        { // Import a non-derived value from the spreadsheet
                        try
                            {
                            // Import errors are logged, and the row's other actions still run; a
                            // failure in any other action aborts the run.
                            importRow(cols, colMap);
                            }
                        catch (Exception e)
                            {
                            log.error("Ignoring line " + line, e);
                            }

                        continue;
                        }

                    // Any action starting with y or n is accepted and ignored.
                    if (act.startsWith("y") || act.startsWith("n"))
                        { // "y" and "n" need no theo commands
                        continue;
                        }

                    // Example: l+<nyc><ny> reads nyc between positions 2 and 6, then ny between 7
                    // and 10, stops at length 11, and asserts the two as synonyms for the concept
                    // named in Value with score 1.0. Bracketed text is XML-unescaped, and it
                    // cannot contain spaces because actions were split on them.
                    if (act.startsWith("l"))
                        { // Concept Synonym feedback on a concept entity
                        double score;
                        if (act.startsWith("l-"))
                            score = 0.0;
                        else if (act.startsWith("l+"))
                            score = 1.0;
                        else
                            throw new RuntimeException("Unrecognized literalString command \"" + act + "\"");

                        List<String> literals = new ArrayList<String>();
                        int endpos;
                        for (int pos = 2; pos < act.length(); pos = endpos+1)
                            {
                            if (act.charAt(pos) != '<')
                                throw new RuntimeException("Expected '<' at position " + pos + " of " + act);

                            endpos = act.indexOf(">", pos+1);
                            if (endpos < 0)
                                throw new RuntimeException("Expected closing '>' after position " + pos + " of " + act);

                            literals.add(XmlUtility.unescapeXmlString(act.substring(pos+1, endpos)));
                            }

                        if (literals.size() < 2)
                            throw new RuntimeException("literalString feedback needs at least two literalStrings");

                        makeConceptSynonym(KbManipulation.gpe(value), literals, score);
                        continue;
                        }

                    // On category rows, Entity is the instance and Value the category. A suffix on
                    // the action, such as xcity or +city, names another category to use instead.
                    if (relation.equals("generalizations"))
                        { // "value" names a category here
                        if (act.startsWith("x"))
                            {
                            RTWValue pred = KbManipulation.gpe(value);
                            if (act.length() > 1) // "x2" etc
                                pred = KbManipulation.gpe(act.substring(1).toLowerCase());
                            decandidateTokenCategory(KbManipulation.gpe(entity), pred, false, false);
                            }
                        else if (act.startsWith("-"))
                            { // Note that "value" actually names a category.
                            // With -, the instance becomes a known negative of the category and is
                            // also decandidated from it.
                            RTWValue pred = KbManipulation.gpe(value);
                            if (act.length() > 1)
                                pred = KbManipulation.gpe(act.substring(1).toLowerCase());
                            // -1 and -2 are refused here, since they only apply to relation rows.
                            if (pred.equals("1") || pred.equals("2"))
                                throw new RuntimeException("-1 and -2 can only be used on relation instances");

                            RTWValue entityEntity = KbManipulation.gpe(entity);
                            makeTokenCategoryNegativeExample(entity, pred, false);
                            decandidateTokenCategory(entityEntity, pred, false, false);
                            }
                        else if (act.startsWith("+"))
                            { // "value" is a category name already
                            // + moves the instance to another category. Both categories are first
                            // brought to the token side. A known negative is then made for the old
                            // category unless it equals the new one or
                            // KbManipulation.isAncestor(val, pred) holds, and finally the new
                            // category gets a positive.
                            RTWValue val = KbManipulation.gpe(value);
                            RTWValue pred = val;
                            if (act.length() > 1) // "+category"
                                pred = KbManipulation.gpe(act.substring(1).toLowerCase());

                            if (KbUtility.isConceptCategory(pred))
                                pred = KbManipulation.getValue("tokenCategory", pred).needScalar();
                            if (KbUtility.isConceptCategory(val))
                                val = KbManipulation.getValue("tokenCategory", val).needScalar();
    
                            // Make a knownNegative if the type difference is not a specialization.
                            KbManipulation.gpe(entity);
                            if (!pred.equals(val) && !KbManipulation.isAncestor(val, pred))
                                makeTokenCategoryNegativeExample(entity, val, false);

                            // Make candidate if needed
                            makeTokenCategoryPositiveExample(entity, pred);
                            }
                        else if (act.equals("RIE"))
                            { // Redbot is part of RIE.
                            // Category RIE runs at once for the category in Value, using the
                            // Iteration of Promotion cell. Unlike relation RIE, it is not deferred
                            // to the end.
                            String rieIterationStr = cols[colMap.get("Iteration of Promotion")];
                            Integer rieIteration = Integer.valueOf(rieIterationStr);
                            if (rieIteration == null)
                                throw new RuntimeException("Unable to parse iteration " + rieIterationStr);
                            // Scan through all promotions of this category.
                            processCategoryRIE(KbManipulation.gpe(value.toLowerCase()), rieIteration);
                            }
                        else
                            throw new RuntimeException("Unknown action \"" + act + "\"");
                        }

                    else if (act.startsWith("x"))
                        { // Do redbot on the value.
                        // On relation rows, an x action decandidates Value from Entity under the
                        // Relation column, or under the relation named before the first comma. For
                        // example, xlocatedin,foo uses locatedin, while x,foo keeps the column's
                        // relation.
                        RTWValue pred = KbManipulation.gpe(relation);
                        if (act.length() > 1) // "xrelation" or "xrelation,..."
                            { // Text before an optional comma names the relation to redbot
                            int pos = act.indexOf(",");
                            if (pos < 0)
                                pos = act.length();
                            if (pos > 1)
                                pred = KbManipulation.gpe(act.substring(1, pos).toLowerCase());
                            }
                        decandidateTokenRelation(entity, pred, value, false, false);
                        // For a concept relation, the concept-side triple is decandidated as well
                        // as the token-side ones.
                        if (KbUtility.isConceptRelation(pred))
                            decandidateRelation(entity, pred, value, false, false);
                        }
                    else if (act.startsWith("-1"))
                        {
                        // -1 makes Entity a known negative of the relation's domain, or of the
                        // category written after -1, as in -1city.
                        RTWValue domain = KbManipulation.getValue("domain", relation).needScalar();
                        if (act.length() > 2) // "-1category"
                            domain = KbManipulation.gpe(act.substring(2).toLowerCase());
                        makeTokenCategoryNegativeExample(entity, domain, false);
                        }
                    else if (act.startsWith("-2"))
                        {
                        // -2 does the same for Value against the range. Value is passed as raw
                        // text when the range's instancesEntified is false.
                        RTWValue range = KbManipulation.getValue("range", relation).needScalar();
                        if (act.length() > 2) // "-2category"
                            range = KbManipulation.gpe(act.substring(2).toLowerCase());
                        makeTokenCategoryNegativeExample(value, range,
                            KbManipulation.getValue("instancesEntified", range).intoScalar().equals("false"));
                        }
                    else if (act.startsWith("-"))
                        { // "-relation,domain,range"
                        // A plain - builds a conditioned negative from -relation,domain,range,
                        // where every part is optional. For -,city, split drops the trailing empty
                        // piece, giving the Relation column's relation, domain city and no range;
                        // a bare - uses the column relation with neither domain nor range.
                        String pred = relation;
                        RTWValue domain = null;
                        RTWValue range = null;
                        String [] ar = act.substring(1).split(",");
                        if (ar.length > 0)
                            {
                            if (ar[0].length() > 0)
                                pred = ar[0].toLowerCase();
                            if (ar.length > 1)
                                {
                                if (ar[1].length() > 0)
                                    domain = KbManipulation.gpe(ar[1].toLowerCase());
                                if ((ar.length > 2) && (ar[2].length() > 0))
                                    range = KbManipulation.gpe(ar[2].toLowerCase());
                                }
                            }
                        makeRelationConditionedNegativeExample(entity, KbManipulation.gpe(pred), value, domain, range);
                        }
                    else if (act.startsWith("+1"))
                        {
                        // +1category moves Entity to a new category. Entity is depromoted from the
                        // relation's domain and its descendants, the relation instance is
                        // depromoted, and Entity becomes a positive of the named category. The
                        // category text is used as written, without lowercasing.
                        RTWValue pred = KbManipulation.gpe(act.substring(2));
                        if (pred.equals(""))
                            throw new RuntimeException("Missing category name on \"+1\" action");
                        RTWValue domain = KbManipulation.getValue("domain", relation).needScalar();

                        // Depromote the instance from the domain and its descendants.
                        RTWValue entityEntity = KbManipulation.gpe(entity);
                        decandidateCategory(entityEntity, domain, true, true);

                        // Depromote the relation instance as well.
                        decandidateRelation(entity, KbManipulation.gpe(relation), value, false, true);

                        makeTokenCategoryPositiveExample(entity, pred);
                        }
                    else if (act.startsWith("+2"))
                        {
                        // +2category does the same for Value against the relation's range.
                        RTWValue pred = KbManipulation.gpe(act.substring(2));
                        if (pred.equals(""))
                            throw new RuntimeException("Missing category name on \"+2\" action");
                        RTWValue range = KbManipulation.getValue("range", relation).needScalar();

                        // Depromote the value from the range and its descendants.
                        RTWValue valueEntity = KbManipulation.gpe(value);
                        decandidateCategory(valueEntity, range, true, true);

                        // Depromote the relation instance as well.
                        decandidateRelation(entity, KbManipulation.gpe(relation), value, false, true);

                        makeTokenCategoryPositiveExample(value, pred);
                        }

                    else if (act.startsWith("+"))
                        {
                        // + moves the triple to another relation, by default the Relation
                        // column's, brought to the same concept or token side as the column's
                        // relation. A known negative is made on the original relation unless the
                        // new one equals it or isAncestor finds it, and then the new relation gets
                        // a positive.
                        RTWValue pred = KbManipulation.gpe(relation);
                        if (act.length() > 1) // "+relation2"
                            pred = KbManipulation.gpe(act.substring(1));

                        if (KbUtility.isConceptRelation(KbManipulation.gpe(relation)))
                            {
                            if (!KbUtility.isConceptRelation(pred))
                                pred = KbManipulation.getValue("conceptRelation", pred).needScalar();
                            }
                        else
                            if (!KbUtility.isTokenRelation(pred))
                                pred = KbManipulation.getValue("tokenRelation", pred).needScalar();
    
                        // Make a knownNegative if the type difference is not
                        // a specialization.
                        if (!pred.equals(relation) && !KbManipulation.isAncestor(KbManipulation.gpe(relation), pred))
                            makeTokenRelationNegativeExample(entity, KbManipulation.gpe(relation), value);

                        // Make candidate if needed
                        makeTokenRelationPositiveExample(entity, pred, value);
                        }
                    else if (act.equals("RIE"))
                        { // Redbot is part of RIE
                        // Relation RIE is only recorded here and runs after all rows, and a second
                        // RIE row for the same relation aborts the run. A non-numeric Iteration of
                        // Promotion cell throws from Integer.valueOf.
                        String rieIterationStr = cols[colMap.get("Iteration of Promotion")];
                        Integer rieIteration = Integer.valueOf(rieIterationStr);
                        if (rieIteration == null)
                            throw new RuntimeException("Unable to parse iteration " + rieIterationStr);

                        if (relationDeleteMap.containsKey(relation))
                            throw new RuntimeException("Dupilcate RIE command for relation " + relation);
                        relationDeleteMap.put(relation, rieIteration);
                        }
                    else
                        throw new RuntimeException("Unknown action \"" + act + "\"");
                    }
                }
            catch (Exception e)
                {
                // Closes the input before aborting. Nothing queued so far is written, because
                // output happens only after the loop.
                reader.close();
                throw new RuntimeException("Processing line " + line, e);
                }
            }

        reader.close();

        // The deferred relation RIE runs once all rows are read, writing its deletes into delQ
        // alongside the rest.
        processRelationRIE(relationDeleteMap, delQ);

        if (!massImport)
            { // We're doing timestamped feedback.
            if (oldestFBDate == null)
                {
                log.warn("No 'Action Date' column values found in input file.  Using current date as date of last feedback command.  Feedback given between the generation of the input file and now may be lost.");
                oldestFBDate = new Date();
                }

            // The date is formatted with milliseconds and a numeric time-zone offset, and stored
            // on the history event entity supplied by tts.
            String oldestFBDateStr = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(oldestFBDate);
            // The per-row comment is replaced by the file suffix alone for this final put.
            comment = commentSuffix;
            RTWPutValueCommand cmd = new RTWPutValueCommand(
                "latestFBDate",
                KbManipulation.getLoc(tts.getNELLHistoryEventEntity()),
                new RTWStringValue(oldestFBDateStr),
                1.0,
                sourceName, SourceProb.AgentType.GOLD, sourceDate, iteration, comment);
            cmd.setEntityIsLiteral(false);
            cmd.setValueIsLiteral(false);
            putQ.write(cmd);
            }

        // Flush all pending commands from memory
        System.gc();
        // These memory figures are in megabytes and only feed the progress log.
        long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
        long usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;
        log.info("Writing queued Theo commands... (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        TheoCommandOutputStream out = tts.getTheoCommandOutputStream();
        // Puts are written first, and all deletes follow as one command built from the disk
        // buffer, so every put precedes every delete in the output.
        out.write(putQ.getInputStream());
        RTWDeleteCommand batchDelete = new RTWDeleteCommand(delQ.getInputStream());
        out.write(batchDelete);
        // Dropping the buffers lets the collected commands be reclaimed before the second memory
        // reading.
        putQ = null;
        delQ = null;
        System.gc();
        totalMemory = Runtime.getRuntime().totalMemory()/1048576;
        usedMemory = totalMemory-Runtime.getRuntime().freeMemory()/1048576;
        log.info("Done writing Theo commands. (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }


    public String getName()
        {
        return "SpreadsheetEdits";
        }

    /**
     * Command-line entry point: passes a new instance and the arguments to
     * TinkerToyServices.runTinkerToy, then exits with status 0 once it returns.
     */
    public static void main(String[] args) throws Exception
        {
        TinkerToyServices.runTinkerToy(new SpreadsheetEdits(), args);
        System.exit(0);
        }
    }
