/*
 * Produces co-occurrence query lines for one predicate's candidates and references, appending them
 * to a text file, and later reads a tab-separated counts file to store hit counts and
 * co-occurrence counts on those candidates. Both public methods go through the same two managers
 * built in the constructor: one holds instances and one holds patterns. writeCooccurrenceQueries
 * only writes, and setCooccurrenceCounts only reads the counts file named by its caller. The
 * reading side parses raw bytes itself, splitting records on tab and newline, rather than reading
 * whole lines.
 */
package edu.cmu.ml.rtw.cbl.agenda;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.CandidateInstanceManager;
import edu.cmu.ml.rtw.cbl.datamodel.CandidateManager;
import edu.cmu.ml.rtw.cbl.datamodel.CandidatePatternManager;
import edu.cmu.ml.rtw.cbl.datamodel.CategoryInstance;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.datamodel.RelationInstance;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CountCooccurrences
{
private Logger log = Logger.getLogger(CountCooccurrences.class);

CandidateManager candInstanceMgr;
CandidateManager candPatternMgr;
	
	public CountCooccurrences()
	{
		candInstanceMgr = new CandidateInstanceManager();
		candPatternMgr = new CandidatePatternManager();
	}

	/**
	 * Appends to the file rather than overwriting it, and returns how many lines it wrote. Any
	 * value other than "instances" selects the pattern manager. Each candidate gets a "C" line
	 * carrying its extraction and last-assessment iterations, with 0 where the attribute is
	 * missing. A RelationInstance adds two more lines for its arguments. For example, a relation
	 * extracted at 3 with no assessment gives three lines ending "3\t0". currentIteration appears
	 * only in the error message.
	 */
	public int writeCooccurrenceQueries(String queriesFileName, Predicate p, int currentIteration, String patternsOrInstances)
	{
		// get list of all refs into allRefs.
		List<Candidate> allRefs = new ArrayList<Candidate>();
		if (patternsOrInstances.equals("instances"))
		{
			allRefs.addAll(candInstanceMgr.getBeliefs(p).values());
			allRefs.addAll(candInstanceMgr.getNegativeBeliefs(p).values());
		}
		else
		{
			allRefs.addAll(candPatternMgr.getBeliefs(p).values());
			allRefs.addAll(candPatternMgr.getNegativeBeliefs(p).values());
		}
		
		int numQueryComponents = 0;
		try
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(queriesFileName, true));
			
			Collection<? extends Candidate> cands;
			if (patternsOrInstances.equals("instances"))
				cands = candInstanceMgr.getCandidates(p).values();
			else
				cands = candPatternMgr.getCandidates(p).values();
			
			// for each candidate, query [predicate, candidate]
			for(Candidate cand : cands)
			{
				String extractedAtt = cand.getAttribute("extracted_at_iteration");
				String lastAssessmentAtt = cand.getAttribute("last_assessment_iteration");
				int candExtractionIteration = 0;
				if (extractedAtt != null)
					candExtractionIteration = Integer.parseInt(extractedAtt);
				int candLastAssessmentIteration = 0;
				if (lastAssessmentAtt != null)
					candLastAssessmentIteration = Integer.parseInt(lastAssessmentAtt);
				out.write(cand.getName() + "\t" + "C" + "\t" + candExtractionIteration + "\t" + candLastAssessmentIteration + "\n");
				numQueryComponents++;
				if (cand instanceof RelationInstance)
				{
					RelationInstance ri = (RelationInstance) cand;
					out.write(ri.getArg1() + "\t" + "C" + "\t" + candExtractionIteration + "\t" + candLastAssessmentIteration + "\n");
					numQueryComponents++;
					out.write(ri.getArg2() + "\t" + "C" + "\t" + candExtractionIteration + "\t" + candLastAssessmentIteration + "\n");
					numQueryComponents++;
				}
			}
			
			// Every "R" line carries this one predicate-level value, not a per-reference one.
			String populatedAtt = p.getAttribute("last_populate_iteration");
			int lastPredicatePopulateIteration = 0;
			if (populatedAtt != null)
				lastPredicatePopulateIteration = Integer.parseInt(populatedAtt);
			// for each ref,  query [predicate, ref]
			for(Candidate ref : allRefs)
			{
				String promotedAtt = ref.getAttribute("promoted_at_iteration");
				int candPromotionIteration = 0;
				if (promotedAtt != null)
					candPromotionIteration = Integer.parseInt(promotedAtt);
				// The pre-increment changes candPromotionIteration itself, so the argument lines
				// below reuse the raised value. For example, promoted_at_iteration 4 writes 5 on
				// all three lines, and a missing attribute writes 1.
				out.write(ref.getName() + "\t" + "R" + "\t" + ++candPromotionIteration + "\t" + lastPredicatePopulateIteration + "\n");
				numQueryComponents++;
				if (ref instanceof RelationInstance)
				{
					RelationInstance ri = (RelationInstance) ref;
					out.write(ri.getArg1() + "\t" + "R" + "\t" + candPromotionIteration + "\t" + lastPredicatePopulateIteration + "\n");
					numQueryComponents++;
					out.write(ri.getArg2() + "\t" + "R" + "\t" + candPromotionIteration + "\t" + lastPredicatePopulateIteration + "\n");
					numQueryComponents++;
				}
			}
			
			out.close();
		}
		catch (Exception e)
		{
			// Any I/O or number-format failure is rethrown unchecked, with the call's arguments in
			// the message.
			throw new RuntimeException("writeCooccurrenceQueries(\"" + queriesFileName + "\", \"" + p.getName() + "\", " + currentIteration + ", \"" + patternsOrInstances + "\")", e);
		}
		
		return numQueryComponents;
	}
	
	public void setCooccurrenceCounts(Predicate p, String countsFilename, int time, int iteration)
	{
		System.gc();
		
		// Both figures are in megabytes. freeMemory is divided separately because of operator
		// precedence, and totalMemory is already in megabytes.
		long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;  // 2^20
		long usedMemory = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;  // 2^20
		log.debug("  Setting cooccurrence counts in memory for predicate: " + p.getName() + " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
		
		// construct all the data structures needed by setCounts method
		
		log.debug("Creating allCands Map");
		// The order of putAll matters when names collide, because a later map replaces the earlier
		// entry. Pattern negative beliefs therefore win over every other map for the same name.
		Map<String, Candidate> allCands = new HashMap<String, Candidate>();
		allCands.putAll(candInstanceMgr.getCandidates(p));
		allCands.putAll(candInstanceMgr.getBeliefs(p));
		allCands.putAll(candInstanceMgr.getNegativeBeliefs(p));
		allCands.putAll(candPatternMgr.getCandidates(p));
		allCands.putAll(candPatternMgr.getBeliefs(p));
		allCands.putAll(candPatternMgr.getNegativeBeliefs(p));
		
		// These multimaps are passed in empty, and setCounts never reads them.
		Multimap<String, RelationInstance> arg1Cands = ArrayListMultimap.create();
		Multimap<String, RelationInstance> arg2Cands = ArrayListMultimap.create();
			
		log.debug("Done creating input to setCounts()");
		log.debug("num Cands: " + allCands.size());
		
		setCounts(p, allCands, arg1Cands, arg2Cands, countsFilename);
	}
	
	// processes the co-occurrence counts file. for each candidate in cands, initializes its co-occurrence hashmap
	// and assigns the co-occurrence count it finds in the counts file.
	private void setCounts(Predicate p, final Map<String, ? extends Candidate> cands, final Multimap<String, RelationInstance> arg1Cands, final Multimap<String, RelationInstance> arg2Cands, String countsFilename)
	{
		try
		{
			// Expected line layout is key TAB field TAB field ... NEWLINE, where each field is
			// "cokey-#-count". Bytes collect in recordBuffer until a tab or newline ends the
			// current token.
			FileInputStream fis = new FileInputStream(countsFilename);
			InputStream bis = new BufferedInputStream(fis);
			int BUF_SIZE = 4096;
			byte[] buf = new byte[BUF_SIZE];
			int bytesRead = 0;
			byte[] recordBuffer = new byte[BUF_SIZE];
			int recordBufferPosition = 0;
			boolean insideKey = true;
			boolean lineKeyMatched = false;
			String currentKeyString = null;
			Candidate currentCandidate = null;
			while ((bytesRead = bis.read(buf)) >= 0)
			{
				for (int i=0; i < bytesRead; i++)
				{
					if (insideKey && buf[i] == ((byte) '\t'))
					{
						insideKey = false;
						// The first tab on a line ends the key. The bytes are decoded with the
						// platform default charset, and the key is looked up by exact name.
						currentKeyString = new String(recordBuffer, 0, recordBufferPosition);
						if (cands.containsKey(currentKeyString))
						{
							lineKeyMatched = true;
							currentCandidate = cands.get(currentKeyString);
						}
						else
						{
							lineKeyMatched = false;
							currentCandidate = null;
						}
						recordBufferPosition = 0;
					}
					else if (buf[i] == ((byte) '\n') || buf[i] == ((byte) '\t'))
					{
						// Fields on lines whose key matched no candidate are dropped without being
						// parsed. Empty fields, such as two tabs in a row, are skipped as well.
						if (lineKeyMatched && recordBufferPosition > 0)
						{
							// find the last "-#-" separator between the co-occurring key and its count
							int sepIndex = recordBufferPosition - 1;
							while(!(recordBuffer[sepIndex] == ((byte) '-') && recordBuffer[sepIndex+1] == ((byte) '#') && recordBuffer[sepIndex+2] == ((byte) '-')))
							{
								sepIndex--;
							}
							String k = new String(recordBuffer, 0, sepIndex);
							String v = new String(recordBuffer, sepIndex+3, recordBufferPosition-sepIndex-3);
							// A count that is not a valid long throws, and the whole read fails
							// with the wrapped exception.
							long count = Long.parseLong(v);
							
							// assign co-occur count -- HACK: "" -> history count
							if (k.equals("") && currentCandidate.getHitCount() == 0)
								currentCandidate.setHitCount(count);
							// Instance candidates keep counts only for cokeys that are instance
							// references of the predicate, positive or negative. Pattern
							// candidates are checked against pattern references in the same way.
							if (currentCandidate instanceof RelationInstance || currentCandidate instanceof CategoryInstance)
							{
								if (candInstanceMgr.getReferences(p).containsKey(k) || candInstanceMgr.getNegativeReferences(p).containsKey(k))
								{
									currentCandidate.setCooccurrenceCount(k, count);
								}
							}
							else if (candPatternMgr.getReferences(p).containsKey(k) || candPatternMgr.getNegativeReferences(p).containsKey(k))
							{
								currentCandidate.setCooccurrenceCount(k, count);
							}
						}
						
						// Reset after every field. Only a newline restores key mode, so the next
						// tab-terminated token on that line is read as another field.
						recordBufferPosition = 0;
						if (buf[i] == ((byte) '\n'))
						{
							// done with line. prepare for next key.
							lineKeyMatched = false;
							insideKey = true;
						}
					}
					else
					{
						recordBuffer[recordBufferPosition++] = buf[i];
					}
				}
			}
			bis.close();
		}
		catch (Exception e)
		{
			throw new RuntimeException("setCounts(\"" + p.getName() + "\", <map>, <map>, <map>, \"" + countsFilename + "\")", e);
		}
	}
}
