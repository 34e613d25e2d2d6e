package edu.cmu.ml.rtw.kbp2013.sf;

import cc.mallet.types.Token;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.util.FileLineIterable;
import edu.cmu.ml.rtw.util.Properties;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Static utilities that turn rule-based relation extractions into
 * features (and optionally direct slot-fill answers) for sentences.
 * 
 * The rule files are expected to hold one line per extraction,
 * followed by one provenance line per matched token, like so:
 * 
 * DOC_ID	1	STRING(relation([tok1, tok2],[tok3]))
 * matched token: word=tok1, lemma=tok1
 * matched token: word=tok2, lemma=tok2
 * 
 * The extraction line has three tab-separated columns: the
 * document ID, the 1-based sentence number, and the payload.  The
 * payload may hold several relations separated by ", ".  The
 * provenance words are joined with spaces and stored after the
 * relation and its two token lists.
 * 
 * The accumulate...() function can be used to build a
 * TCHStoreMap for persistent disk storage of the rule data, keyed
 * by document ID and 0-based sentence index.  Then init() can be
 * called to get read access during training/testing/un-annotated-
 * runs/etc.  Then, addRuleFeatures() is called to actually add
 * features to a particular sentence.
 */

public class RuleFeatures
{
	// Constants/Data members/Initialization

	private static final Logger log = Logger.getLogger(RuleFeatures.class);

	protected static TCHStoreMap ruleMap;
	protected static Properties inverseRelations;
	protected static Pattern provPattern;
	protected static Pattern stringPattern;
	protected static Pattern relationPattern;

	static
	{
		ruleMap = null;
		inverseRelations = null;
		// The greedy group takes the word up to the last ", lemma=", so a word holding commas is
		// kept whole.
		provPattern = Pattern.compile("^matched token: word=(.*), lemma=.*$");
		stringPattern = Pattern.compile("^STRING\\((.*)\\)$");
		relationPattern = Pattern.compile("^(.*)\\(\\[(.*)\\],\\[(.*)\\]\\)$");
	} // static


	// Private methods

	protected static void accumulateRulePredictions(TCHStoreMap dst, String filename)
	{
		try
		{
			int cnt = 0;
			int lineCnt = 0;
			boolean errors = false;

			String nextKey = null;
			List<RTWArrayListValue> nextValue = null;
			String provenance = null;

			FileLineIterable fli = new FileLineIterable(filename);
			for (String line : fli)
			{
				try
				{

					lineCnt++;

					Matcher m = provPattern.matcher(line);
					if (m.matches()) // this line is a provenance reference
					{
						if (nextKey == null)
							throw new RuntimeException("Provenance line found without having first found an extraction.");

						// Provenance words are joined in file order with single spaces.
						if (provenance == null)
							provenance = m.group(1);
						else 
							provenance = provenance+" "+m.group(1);

						cnt++;
						if (cnt % 100000 == 0)
							log.info(filename+": "+(cnt/1000)+"k read...");
						continue;
					} // provenance line

					// since we matched a new extraction, but were left over from a previous extraction,
					// have the accumulated value in the database before we begin work on the next one.
					if (nextKey != null)
					{
						// Any line that is not provenance, even a header or a blank line, ends the
						// pending extraction, so its provenance lines must come right after it.
						if (provenance == null)
							throw new RuntimeException("No provenance for key="+nextKey+", value="+nextValue);

						for (RTWArrayListValue value : nextValue)
						{
						value.add(new RTWStringValue(provenance));

						// Existing entries are extended rather than replaced, so the same sentence
						// key can gather extractions across lines, files and earlier runs of
						// "create".
						List<RTWValue> lst = dst.get(nextKey);
						if (lst == null)
							lst = Collections.emptyList();

						dst.put(nextKey, RTWArrayListValue.append(lst, value));
						}
						nextKey = null;
						nextValue = null;
						provenance = null;
					} // write accumulated key & value

					// try to match the extraction before the provenance.  we
					// split on tabs since the line should consist of
					// <doc-id>\t<sentence-number>\t<extraction>

					String[] cols = line.split("\t");
					// Lines that do not have exactly three tab-separated columns are skipped
					// without error.
					if (cols.length!=3)
					{
						continue; // not an extraction line
					}

					// hopefully these lines allow you to detect when we are parsing
					// the correct part of the file.

					int sentenceID;
					try
					{
						// A sentence number that is not an integer marks a non-extraction line,
						// such as a header, and is skipped.
						sentenceID = Integer.valueOf(cols[1]);
					} // try to infer sentence number
					catch (Exception e)
					{
						continue; // sentence-number was not-an integer (header?)
					} // not-a-sentence-count

					String docID = cols[0];
					sentenceID--; // file is 1-based, keys are 0-based

					m = stringPattern.matcher(cols[2]);
					if (!m.matches())
						throw new RuntimeException("Failed to match stringPattern");

					String mainPayload = m.group(1);
					// Splitting on "]), " strips the closing "])" from every piece but the last,
					// e.g. "a([x],[y]), b([z],[w])" gives "a([x],[y" and "b([z],[w])".
					String[] relations = mainPayload.split("\\]\\), ");

					// restore the closing brackets removed by the split
					for (int i = 0; i < relations.length-1; ++i)
						relations[i] = relations[i] + "])";

					nextValue = new ArrayList<RTWArrayListValue>();
					for (String relation : relations) // one or more relations
					{
						m = relationPattern.matcher(relation);
						if (!m.matches())
							throw new RuntimeException("Failed to match relationPattern: \""+relation+"\"");
						String r = m.group(1);
						String arg1 = m.group(2);
						String arg2 = m.group(3);

						RTWListValue tokens1 = new RTWArrayListValue();
						// Splitting an empty string yields one empty token, so each token list
						// always has at least one element and get(0) later has something to
						// return.
						for (String token : arg1.split(", "))
							tokens1.add(new RTWStringValue(token));

						RTWListValue tokens2 = new RTWArrayListValue();
						for (String token : arg2.split(", "))
							tokens2.add(new RTWStringValue(token));

						// This key format must match the lookup key built in addRuleFeatures().
						nextKey = docID+"\t"+sentenceID;
						nextValue.add(new RTWArrayListValue(new RTWStringValue(r), tokens1, tokens2));
					} // foreach relation-instance

					cnt++;
					if (cnt % 100000 == 0)
						log.info(filename+": "+(cnt/1000)+"k read...");
				} // try parsing a line
				catch (Exception e)
				{
					log.error("At line "+lineCnt+": "+line, e);
					errors = true;
				} // error parsing a line
			} // foreach line
			fli.close();

			// store the last extraction of the file
			if (nextKey != null && provenance != null)
			{
				for (RTWArrayListValue value : nextValue)
				{
				value.add(new RTWStringValue(provenance));
				List<RTWValue> lst = dst.get(nextKey);
				if (lst == null)
					lst = Collections.emptyList();
				dst.put(nextKey, RTWArrayListValue.append(lst, value));
				}
			} // write final key & value

			// Errors are only raised after the whole file is read, so every bad line gets logged;
			// entries already put into dst stay there.
			if (errors)
				throw new RuntimeException("Aborting due to parsing errors"); // stop when we're done
			// cnt counts provenance lines as well as extraction lines.
			if (cnt == 0)
				throw new RuntimeException("No predictions found in "+filename);
			else
				log.info("Loaded "+cnt+" predictions from "+filename);
		} // try reading a rule-file
		catch (Exception e)
		{
			// Every failure, including the deferred parse abort, comes out wrapped with the file
			// name.
			throw new RuntimeException("readRulePredictions(<dst>, \""+filename+"\")", e);
		} // label any errors
	} // accumulateRulePredictions()


	// Public methods

	/**
	 * Accepts a pre-computed database.
	 *
	 * @param ruleDBFile The name of the TCHStoreMap file holding
	 *				the rule extractions
	 * @param inverseRelations_ If non-null, maps a relation name
	 *				(with ':' replaced by '_') to its inverse
	 *				relation; each matching rule is then also
	 *				applied with its arguments swapped.
	 */
	public static void init(String ruleDBFile, Properties inverseRelations_)
	{
		try
		{
			ruleMap = new TCHStoreMap();
			ruleMap.open(ruleDBFile, true);

			inverseRelations  = inverseRelations_;
		} // try to read the database from a given path
		catch (Exception e)
		{
			throw new RuntimeException("init(\""+ruleDBFile+"\")", e);
		} // label any errors
	} // init()


	/**
	 * Adds rule features to the sentence.  Returns the direct slot-fill
	 * answers when directSlotFill is set; the list may be empty.
	 */
	public static List<SFAnswer> addRuleFeatures(
		SFJInstance sfi, SFQuery query, boolean directSlotFill)
	{
		List<SFAnswer> directAnswers = Collections.emptyList();
		// Before init(), no features are added and an empty, immutable list is returned.
		if (ruleMap==null) return directAnswers;

		String key = sfi.docID+"\t"+sfi.sentenceIndex;
		RTWListValue ruleList = ruleMap.get(key);
		if (ruleList == null) return directAnswers;

		if (inverseRelations != null)
		{
			RTWListValue newElements = new RTWArrayListValue();
			for (RTWValue v : ruleList)
			{
				RTWListValue rule = (RTWListValue) v;
				String relation = rule.get(0).asString();
				String inverseRelation = inverseRelations.get(relation.replace(':', '_'));
				if (inverseRelation != null)
				{
					RTWListValue tokens1 = (RTWListValue) rule.get(1);
					RTWListValue tokens2 = (RTWListValue) rule.get(2);
					RTWValue prov = rule.get(3);

					// The inverse rule swaps the two token lists but keeps the provenance, so
					// get(3) still holds for it.
					newElements.add(new RTWArrayListValue(
						new RTWStringValue(inverseRelation), tokens2, tokens1, prov));
				} // match -> add inverse rule
			} // foreach relation instance
			// Inverses are built only from the stored rules, so an inverse is never inverted
			// again.
			ruleList = RTWArrayListValue.appendAll(ruleList, newElements);
		} // allow inverse relations

		// first find each rule's arg1 in the sentence, then its arg2

		log.debug(key+": Looking to apply "+ruleList+" to "+sfi.getText()+" with arg1="+sfi.arg1+" and qarg1="+query.arg1);
		for (RTWValue v : ruleList)
		{
			RTWListValue rule = (RTWListValue) v;
			String relation = rule.get(0).asString();
			RTWListValue tokens1 = (RTWListValue) rule.get(1);
			RTWListValue tokens2 = (RTWListValue) rule.get(2);

			// see if the first list of tokens exists in the sentence we're actually
			// testing.  If so, see if it overlaps/equals the arg1 we're testing for.

			int numArg1Matches = 0;

			for (int arg1Start = 0; arg1Start < sfi.instance.size(); arg1Start++)
			{
				// Token comparison ignores case, for the first token here and for the rest below.
				if (sfi.instance.get(arg1Start).getText().equalsIgnoreCase(tokens1.get(0).asString()))
				{
					// first token of arg1 matches; check the rest

					boolean matchFail = false;

					for (int i = 1; i < tokens1.size(); i++)
					{
						if (arg1Start+i >= sfi.instance.size())
						{
							// doh. off end
							matchFail = true;
							break;
						} // past end-of-sentence

						if (!sfi.instance.get(arg1Start+i).getText().equalsIgnoreCase(tokens1.get(i).asString()))
						{
							// doh. word not matched
							matchFail = true;
							break;
						} // word at offset != word we're looking for
					} // foreach additional token in arg1

					if (matchFail)
						continue;

					// found a match, but does it overlap the arg1 we're actually looking for?

					numArg1Matches++;
					// A match counts as overlapping when it shares at least one token with the
					// query arg1 span; e.g. arg1Index=4 and arg1Len=2 accept matches starting
					// before 6 and ending (exclusive) after 4.
					if (arg1Start < sfi.arg1Index+sfi.arg1Len &&
						arg1Start+tokens1.size() > sfi.arg1Index)
					{
						// found a rule match with arg1 overlapping the arg1 we're looking for
						// now, let's find some arg2!

						int numArg2Matches = 0;

						for (int arg2Start = 0; arg2Start < sfi.instance.size(); arg2Start++)
						{
							if (sfi.instance.get(arg2Start).getText().equalsIgnoreCase(tokens2.get(0).asString()))
							{
								// first token of arg2 matches; check the rest

								matchFail = false;

								for (int i = 1; i < tokens2.size(); i++)
								{
									if (arg2Start+i >= sfi.instance.size())
									{
										// doh. off end
										matchFail = true;
										break;
									} // past end-of-sentence

									if (!sfi.instance.get(arg2Start+i).getText().equalsIgnoreCase(tokens2.get(i).asString()))
									{
										// doh. word not matched
										matchFail = true;
										break;
									} // word at offset != word we're looking for
								} // foreach additional token in arg2

								if (matchFail)
									continue;

								// a rule arg2 that overlaps the arg1 we're looking for is only counted;
								// no feature is added for it.

								if ((arg2Start >= sfi.arg1Index && arg2Start < sfi.arg1Index+sfi.arg1Len) ||
									(arg2Start+tokens2.size() >= sfi.arg1Index && arg2Start+tokens2.size() < sfi.arg1Index+sfi.arg1Len))
								{
									log.debug("Rule arg2 matches query arg1: "+tokens1+" "+relation+" "+tokens2+" in: "+sfi.getText());
									numArg2Matches++;
									continue; // this only matches arg1
								} // matches arg1

								// found an arg2 elsewhere in the sentence: fill in all of
								// arg2's tokens with a rule feature.

								log.debug(sfi.docID+": Rule match with arg2 starting at "+arg2Start+": "+tokens1+" "+relation+" "+tokens2+" in: "+sfi.getText());
								numArg2Matches++;

								// Both branches add the same feature; direct slot-fill also
								// records an answer.
								if (directSlotFill)
								{
									// TODO - we should check which relations we're actually interested-in here
									SFAnswer answer = new SFAnswer();
									answer.relation = relation;
									answer.docID = sfi.docID;
									answer.arg1 = sfi.arg1;
									answer.arg1Index = sfi.arg1Index;
									answer.arg1Len = sfi.arg1Len;
									answer.arg2 = null;
									for (RTWValue token : tokens2)
									{
										if (answer.arg2 == null)
											answer.arg2 = token.asString();
										else
											answer.arg2 = answer.arg2+" "+token.asString();
									}
									// Index and length are in tokens within the sentence, not
									// characters.
									answer.arg2Index = arg2Start;
									answer.arg2Len = tokens2.size();
									// Index 3 always exists, since stored rules always get their
									// provenance appended and inverse rules copy it.
									answer.provenance = rule.get(3).asString();
									// -1 marks that no character offsets are known for the
									// provenance.
									answer.provenanceBegin = -1;
									answer.provenanceEnd = -1;
									answer.sentenceIndex = sfi.sentenceIndex;
									answer.sentenceText = sfi.getSentenceText(); // presumably populated

									// The initial list is Collections.emptyList(), which cannot be
									// added to, so it is replaced on the first answer.
									if (directAnswers.isEmpty())
										directAnswers = new ArrayList<SFAnswer>();
									directAnswers.add(answer);

									String featureName = "RULE="+relation;
									for (int i = arg2Start; i < arg2Start+tokens2.size(); i++)
										sfi.setFeatureValue(i, featureName, 1.0);
								} // implement a direct slot-fill using the rule
								else
								{
									String featureName = "RULE="+relation;
									for (int i = arg2Start; i < arg2Start+tokens2.size(); i++)
										sfi.setFeatureValue(i, featureName, 1.0);
								} // just allow the CRF to use the rule as a feature
							} // possible arg2 match
						} // foreach arg2 initial in relation

						// A count other than 1 means arg2 was missing or ambiguous; it is only
						// logged, and features for every match are kept.
						if (numArg2Matches != 1)
							log.debug("Matched arg2 "+numArg2Matches+" times: "+tokens1+" "+relation+" "+tokens2+": "+sfi.getText());
					} // arg1 is relevant arg1
				} // possible arg1 start
			} // foreach arg1 initial in relation
			// A count other than 1 means arg1 was missing or ambiguous in the sentence; it is only
			// logged.
			if (numArg1Matches != 1)
				log.debug("Matched arg1 "+numArg1Matches+" times: "+tokens1+" "+relation+" "+tokens2+": "+sfi.getText());
		} // foreach relation instance in sentence

		return directAnswers;
	} // addRuleFeatures()

	
	/**
	 * Command-line entry point: "create" builds a TCHStoreMap from rule
	 * files, "pradump" writes a TCHStoreMap out as a TSV file.
	 */
	public static void main(String[] args) throws Exception
	{
		try
		{
			if (args.length < 2)
			{
				System.err.println("Usage: RuleFeatures create <dst filename> <src filename> [<src filename> ...]");
				System.err.println("This will reads files full of rule-based extractions and add them into a TCHStoreMap file");
				System.err.println("");
				System.err.println("Usage: RuleFeatures pradump <dst filename> <src filename>");
				System.err.println("This reads a TCHStoreMap file and writes it out as a (literal1, relation, literal2) TSV file for PRA to use, in the same format as the file full of FreeBase triples");
				System.exit(1);
			} // usage
	
			if (args[0].equals("create"))
			{
				ruleMap = new TCHStoreMap();
				// Rule files are loaded in the order given, each one appending to what earlier
				// files stored.
				ruleMap.open(args[1], false);
	
				for (int i = 2; i < args.length; i++)
				{
					final String file = args[i];
					accumulateRulePredictions(ruleMap, file);
					long totalMemory = (Runtime.getRuntime().totalMemory() / 1048576);
					long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
					log.info("Done loading "+file+" (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
				} // foreach file to load
	
				ruleMap.close();
			} // mode=create
			else if (args[0].equals("pradump"))
			{
				PrintStream out = new PrintStream(new FileOutputStream(args[1]));
	
				ruleMap = new TCHStoreMap();
				ruleMap.open(args[2], true);
	
				// using the cache for iteration uses more memory than is really necessary!  so don't.
				ruleMap.setCacheSize(0);
	
				// lit #1, relation, lit#2
	
				int cnt = 0;
				for (String key : ruleMap.keySet())
				{
					for (RTWValue rv : ruleMap.get(key))
					{
					RTWListValue value = (RTWListValue) rv;
	
					String lit1 = null;
					for (RTWValue v : (RTWListValue) value.get(1))
					{
						if (lit1 == null)
							lit1 = v.asString();
						else
							lit1 = lit1 + " " + v.asString();
					}
	
					String relation = "rule:"+value.get(0).asString();
	
					String lit2 = null;
					for (RTWValue v : (RTWListValue) value.get(2))
					{
						if (lit2 == null)
							lit2 = v.asString();
						else
							lit2 = lit2 + " " + v.asString();
					}
	
					out.println(lit1+"\t"+relation+"\t"+lit2);
	
					cnt++;
					if (cnt % 100000 == 0)
						log.info("Wrote "+(cnt/1000)+"k...");
					}
				}
	
				ruleMap.close();
				out.close();
			} // mode=pradump
			else
			{
				System.err.println("Unrecogized mode.  Run with no arguments for usage information.");
			}
		} // try
		catch (Exception e)
		{
			log.fatal("Uncaught exception", e);
			System.exit(2);
		} // label all fatal errors as if we don't expect them
	} // main()
} // class RuleFeatures
