/*
 * Reads temporal-slot queries and per-mention temporal predictions through TSFUtils, merges each
 * query's predictions into at most one four-slot date tuple, and writes the result. run loads
 * settings, reads queries (optionally with gold answers) and micro-level predictions, then calls
 * aggregate. aggregate groups predictions by relation and normalized date, converts each group's
 * best answer into per-slot dates with getMapping, and bins those dates by year with
 * addMappingByVoting. findBestVotingAnswer then builds candidate tuples from the most-voted years,
 * keeping only dates that pass checkIfValid's ordering rules. The tuple with the most votes
 * replaces the query's predictions as answers T1 to T4.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import edu.cmu.ml.rtw.util.LogAndAbortOnUncaughtException;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

/**
 * main creates one instance and runs it once; run fills the fields from properties before
 * aggregation starts.
 */
public class TSFAggregator {
	
	/**
	 * Used for progress messages in run and for the fatal message in main.
	 */
	@SuppressWarnings("unchecked")
	private static final Logger log = Logger.getLogger(TSFAggregator.class);


	/**
	 * Loaded in run and also handed to TSFUtils.
	 */
	protected Properties properties;
	
	/**
	 * Reads queries, answers and predictions and writes the aggregated output; built in run from
	 * properties.
	 */
	protected TSFUtils tsfUtils;


	/**
	 * Read from property numThreads, with a default of 1.
	 */
	protected int numThreads;

	/**
	 * Destination that run writes after aggregation.
	 */
	protected String outputAnnotationsFilename;
	/**
	 * Source of the micro-level predictions that are read before aggregation.
	 */
	protected String outputMicroAnnotationsFilename;
	/**
	 * Query file; its format is chosen by the isTSF2013QueryFileType property.
	 */
	protected String queriesFilename;
	/**
	 * Optional gold answers file; null skips the answers step.
	 */
	protected String answersFilename;


	/**
	 * Prints the usage text; the caller then exits with status 0.
	 */
	protected void Usage(String progname) {
		System.out.print(
			"TODO\n"

			);
	}


	/**
	 * Accepts only -h/--help and no positional arguments, then runs read, aggregate and write in
	 * that order; aggregate needs the predictions that addTSFOutput2013 has already attached.
	 */
	protected void run(String[] args) throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(LogAndAbortOnUncaughtException.getInstance());

		// Simple class name, for example TSFAggregator, used as the program name in getopt
		// messages.
		String progname = this.getClass().getName().substring(this.getClass().getName().lastIndexOf('.') + 1);

		// Stays empty and only appears in the exception message below.
		StringBuffer longbuffer = new StringBuffer();
		LongOpt[] longopts = new LongOpt[1];

		longopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
		Getopt g = new Getopt(progname, args, "h", longopts);
		int c;
		// Only the first option is examined, and every branch ends the run: help exits 0, an
		// unknown option exits 1, and any other return throws.
		if((c = g.getopt()) != -1) {
			switch(c) {
			// A long option without a short id lands here and falls through to the exception after
			// the switch.
			case 0:
				break;
			case 'h':
				Usage(progname);
				System.exit(0);
				break;

			case '?':
				System.exit(1);
				break;
			default:
				throw new RuntimeException("Internal Error: Unforseen return '"+(char)c+"' from getopt");
			}
			throw new RuntimeException("Internal Error: Unrecognized LongOpt id '"+longbuffer+"' from getopt");
		}

		// Any argument left after the options exits with status 1 on the first iteration.
		for(int i = g.getOptind(); i < args.length ; ++i) {
			String arg = args[i];
			System.err.println("Too many commandline arguments.  Use --help for help.");
			System.exit(1);
		}


		// Properties are loaded under TSFJClassifier's class name, not this class's name.
		properties = Properties.loadFromClassName(TSFJClassifier.class.getName());
		tsfUtils = new TSFUtils(properties);
		numThreads = properties.getPropertyIntegerValue("numThreads", 1);
		queriesFilename = properties.getProperty("queriesFilename");
		// The explicit null default lets the answers step be skipped when the key is absent.
		answersFilename = properties.getProperty("answersFilename", null);
		outputMicroAnnotationsFilename = properties.getProperty("outputMicroAnnotationsFilename");
		outputAnnotationsFilename = properties.getProperty("outputAnnotationsFilename");

		log.info("Reading queries and gold annotations...");
		List<TSFQuery> queries;
		// containsKey is checked first, so the boolean lookup runs only when the key exists;
		// otherwise readQueries uses the assessmentDirectories property.
		if (properties.containsKey("isTSF2013QueryFileType") && properties.getPropertyBooleanValue("isTSF2013QueryFileType")) {
			queries = tsfUtils.readQueriesTSF2013(queriesFilename);
		} else {
			queries = tsfUtils.readQueries(queriesFilename, properties.get("assessmentDirectories"));
		}

		// Lets addAnswers find each query by id; when an id is duplicated, the last query wins.
		HashMap<String, TSFQuery> id2QueryMap = new HashMap<String, TSFQuery>();
		for (TSFQuery tsfq : queries)
			id2QueryMap.put(tsfq.id, tsfq);

		if (answersFilename != null)
			tsfUtils.addAnswers(queries, id2QueryMap, answersFilename, false);

		log.info("Reading micro-level predictions...");
		// Attaches each query's raw predictions, which aggregate later replaces.
		tsfUtils.addTSFOutput2013(queries, outputMicroAnnotationsFilename, true);

		log.info("Aggregating...");
		aggregate(queries);
		
		log.info("Writing providence-fixed predictions...");
		tsfUtils.writeTSFOutput2013(outputAnnotationsFilename, queries, true, true);

		
		log.info("Done!");
	}
	/**
	 * Replaces each query's predictions with at most four answers, one per slot T1 to T4, chosen
	 * by year voting. Any query left with no predictions gets a single NIL answer whose relation
	 * is the query's slot.
	 */
	private void aggregate(List<TSFQuery> queries) {
		SimpleDateFormat mainDateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
		for (TSFQuery query : queries) {
			if (query.predictions != null && query.predictions.size() > 0) {
				List<Pair<Pair<Date, Boolean>, TSFAnswer>> outputForQuery = new ArrayList<Pair<Pair<Date, Boolean>, TSFAnswer>>();
				// Slot i holds the chosen (date, flag) pair and the source answer for T(i+1); null
				// means no date.
				for (int i=0;i<4;i++)
					outputForQuery.add(null);
				
				// One map per slot, from calendar year to every (date, answer) vote that falls in
				// that year.
				List<Map<Integer, List<Pair<Date, TSFAnswer>>>> votingForAnswer = 
						new ArrayList<Map<Integer, List<Pair<Date, TSFAnswer>>>>();
				for (int i=0;i<4;i++)
					votingForAnswer.add(new HashMap<Integer, List<Pair<Date, TSFAnswer>>>());
				Map<TSFAnswer, Double> map = new HashMap<TSFAnswer, Double>();
				for (TSFAnswer answer : query.predictions) {
					map.put(answer, answer.score);
				}
				// Answers in descending score order, so the first answer seen for a group below is
				// its highest-scored one.
				List<TSFAnswer> list = sortMap(map);
				
				Map<String, Double> relationMap = new HashMap<String, Double>();
				Map<String, TSFAnswer> relationAnswer = new HashMap<String, TSFAnswer>();
				for (TSFAnswer answer : list) {
					// NIL answers carry no temporal value and are skipped.
					if (!answer.temporalRelation.equals("NIL")) {
						// Group key made of relation and normalized date, for example BEGINNING, a
						// tab, then 2005-03-XX.
						String s = answer.temporalRelation+"\t"+answer.temporalArgNormalized;
						// Only values of at least four characters that start with 19 or 20 are
						// kept.
						if (answer.temporalArgNormalized.length()>=4 && (answer.temporalArgNormalized.startsWith("20")
								|| answer.temporalArgNormalized.startsWith("19")
								)) {
							// Sums scores per group; for example, two BEGINNING 2005 answers
							// scoring 0.4 and 0.3 give the group 0.7.
							if (relationMap.get(s)==null) {
								relationMap.put(s, answer.score);
							} else {
								double c = relationMap.get(s) + answer.score;
								relationMap.put(s,  c);
							}
							
							// Keeps the first, highest-scored answer as the group's
							// representative.
							if (relationAnswer.get(s)==null) {
								relationAnswer.put(s, answer);
							}
						}
					}
				}
				// Groups in descending summed score; votes are added in this order, which
				// findMostVotedDate relies on when no date repeats.
				List<String> sortedAnswer = sortMapStringD(relationMap);
				for (int i=0;i<sortedAnswer.size();i++) {
					TSFAnswer answer = relationAnswer.get(sortedAnswer.get(i));
					// One vote per group, not one per prediction.
					List<Pair<Date, Boolean>> mapping = getMapping(answer);
					addMappingByVoting(votingForAnswer, mapping, answer);
				}
				// Leaves outputForQuery all null when no group produced a date.
				findBestVotingAnswer(votingForAnswer, outputForQuery);
			
				// Old predictions are dropped even when no slot gets filled; the resulting empty
				// list is handled below.
				query.predictions = new ArrayList<TSFAnswer>();
				for (int i=0;i<4;i++) {
					if (outputForQuery.get(i) != null) {
						// Slot index 0 to 3 becomes relation T1 to T4.
						int j = i+1;
						TSFAnswer tempAnswer = outputForQuery.get(i).getRight();
						// A new answer is built because one representative answer can back several
						// slots, and relabelling it in place would overwrite the earlier slot.
						TSFAnswer answer = new TSFAnswer();
						answer.arg1 = tempAnswer.arg1;
						answer.arg1Begin = tempAnswer.arg1Begin;
						answer.arg1End = tempAnswer.arg1End;
						answer.arg1Index = tempAnswer.arg1Index;
						answer.arg1Len = tempAnswer.arg1Len;
						answer.arg2 = tempAnswer.arg2;
						answer.arg2Begin = tempAnswer.arg2Begin;
						answer.arg2End = tempAnswer.arg2End;
						answer.arg2Index = tempAnswer.arg2Index;
						answer.arg2Len = tempAnswer.arg2Len;
						answer.arg2Normalized = tempAnswer.arg2Normalized;
						answer.docID = tempAnswer.docID;
						answer.provenance = tempAnswer.provenance;
						answer.provenanceBegin = tempAnswer.provenanceBegin;
						answer.provenanceEnd = tempAnswer.provenanceEnd;
						answer.queryId = tempAnswer.queryId;
						answer.relation = tempAnswer.relation;
						answer.score = tempAnswer.score;
						answer.sentenceIndex = tempAnswer.sentenceIndex;
						answer.sentenceText = tempAnswer.sentenceText;
						answer.temporalArg = tempAnswer.temporalArg;
						answer.temporalArgBegin = tempAnswer.temporalArgBegin;
						answer.temporalArgEnd = tempAnswer.temporalArgEnd;
						answer.temporalArgIndex = tempAnswer.temporalArgIndex;
						answer.temporalArgLen = tempAnswer.temporalArgLen;
						answer.temporalProvenance = tempAnswer.temporalProvenance;
						answer.origArg1 = tempAnswer.origArg1;
						answer.origArg2 = tempAnswer.origArg2;
						answer.origArg1Sentences = tempAnswer.origArg1Sentences;
						answer.origArg2Sentences = tempAnswer.origArg2Sentences;
						answer.score = tempAnswer.score;
						answer.temporalRelation = "T"+j;
						// The slot's date, not the source text, becomes the normalized value; for
						// example, BEGINNING 2005-03-XX in slot T2 gives 2005-03-31.
						answer.temporalArgNormalized = mainDateFormatDate.format(outputForQuery.get(i).getLeft().getLeft());
						query.predictions.add(answer);
					}
				}
			}
			// Covers queries that had no predictions at the start and queries whose aggregation
			// filled no slot.
			if (query.predictions==null) {
				query.predictions = new ArrayList<TSFAnswer>();
				TSFAnswer answer = new TSFAnswer();
				answer.relation = query.slot;
				answer.temporalRelation = "NIL";
				query.predictions.add(answer);
			} else if (query.predictions.size()==0) {
				TSFAnswer answer = new TSFAnswer();
				answer.relation = query.slot;
				answer.temporalRelation = "NIL";
				query.predictions.add(answer);
			}
		}
	}
	
	/**
	 * Builds candidate tuples greedily from each slot's years in descending vote count. The
	 * candidate with the largest summed count is copied into outputForQuery, which stays untouched
	 * when no slot has any votes.
	 */
	@SuppressWarnings("unchecked")
	private void findBestVotingAnswer(List<Map<Integer, List<Pair<Date, TSFAnswer>>>> votingForAnswer,
			List<Pair<Pair<Date, Boolean>, TSFAnswer>> outputForQuery) {
		List<Pair<List<Integer>, Map<Integer, Integer>>> sortedMaps = new ArrayList<Pair<List<Integer>, Map<Integer, Integer>>>();
		List<List<Pair<Pair<Date, Boolean>, TSFAnswer>>> outputs = new ArrayList<List<Pair<Pair<Date, Boolean>, TSFAnswer>>>();
		List<Integer> counts = new ArrayList<Integer>();
		// For each slot, counts votes per year and orders the years by count, highest first.
		for (int i=0;i<4;i++) {
			Map<Integer, List<Pair<Date, TSFAnswer>>> map = votingForAnswer.get(i);
			Map<Integer, Integer> mapCounts = new HashMap<Integer, Integer>();
			Iterator<Entry<Integer, List<Pair<Date, TSFAnswer>>>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Entry<Integer, List<Pair<Date, TSFAnswer>>> entry = it.next();
				int year = entry.getKey();
				int count = entry.getValue().size();
				mapCounts.put(year, count);
			}
			List<Integer> sortedYear = sortMapInt(mapCounts);
			sortedMaps.add(new Pair(sortedYear, mapCounts));
		}
		// Starts at 1 so the loop runs at least once. Each pass takes the next best year of every
		// slot in order 0 to 3, and the loop continues while any slot still has years left.
		int total = 1;
		while (total > 0) {
			total = 0;
			for (int i=0;i<4;i++) {
				Map<Integer, List<Pair<Date, TSFAnswer>>> map = votingForAnswer.get(i);
				Pair<List<Integer>, Map<Integer, Integer>> currentPair = sortedMaps.get(i);
				List<Integer> currentSortedYears = currentPair.getLeft();
				Map<Integer, Integer> currentYearCounts = currentPair.getRight();
			
				if (currentSortedYears.size()>0) {
					// Removing the year consumes it, so each year of each slot is placed only
					// once.
					int candidateYear = currentSortedYears.remove(0);
					int candidateCount = currentYearCounts.get(candidateYear);
					// The map always holds this year, because the year came from the map's own
					// keys.
					Pair<Date, TSFAnswer> candidatePair = findMostVotedDate(map.get(candidateYear));
					
					if (outputs.size()!=0) {
						boolean foundPlace = false;
						// The candidate joins the first tuple whose slot i is empty and whose
						// filled neighbours accept it under the same-year check. For example, a T1
						// date in 2005 can join a tuple whose T2 is 2005-12-31 but not one whose
						// T2 falls in 2006.
						for (int j=0;j<outputs.size();j++) {
							List<Pair<Pair<Date, Boolean>, TSFAnswer>> first = outputs.get(j);
							if (first.get(i)==null) {
								boolean valid = checkIfValid(i, first, candidatePair.getLeft(), true);
								if (valid) {
									first.set(i, 
											new Pair<Pair<Date, Boolean>, TSFAnswer>(new Pair<Date, Boolean>(candidatePair.getLeft(), true),
													candidatePair.getRight()));
									outputs.set(j, first);
									int currentCount = counts.get(j) + candidateCount;
									counts.set(j, currentCount);
									foundPlace = true;
									break;
								}
							} 
						}
						// No tuple accepted the candidate, so it starts a new tuple with only slot
						// i filled.
						if (!foundPlace) {
							List<Pair<Pair<Date, Boolean>, TSFAnswer>> first = new ArrayList<Pair<Pair<Date, Boolean>, TSFAnswer>>();
							for (int j=0;j<4;j++) {
								if (i==j) {
									first.add(new Pair(new Pair<Date, Boolean>(candidatePair.getLeft(), true),
											candidatePair.getRight()));
								} else {
									first.add(null);
								}
							}
							outputs.add(first);
							counts.add(candidateCount);
						}
					} else {
						// The very first candidate starts the first tuple.
						List<Pair<Pair<Date, Boolean>, TSFAnswer>> first = new ArrayList<Pair<Pair<Date, Boolean>, TSFAnswer>>();
						for (int j=0;j<4;j++) {
							if (i==j) {
								first.add(new Pair(new Pair<Date, Boolean>(candidatePair.getLeft(), true),
										candidatePair.getRight()));
							} else {
								first.add(null);
							}
						}
						outputs.add(first);
						counts.add(candidateCount);
					}
				}
				
				// Counts the slots that still have years left after this pass.
				if (currentSortedYears.size()>0) {
					total++;
				}
			}
		}
		
		// Strict greater-than keeps the earliest tuple on ties; every tuple has a count of at
		// least one, so a tuple is always chosen when any exists.
		List<Pair<Pair<Date, Boolean>, TSFAnswer>> chosenFirst = null;
		int maxCount = 0;
		for (int i=0;i<counts.size();i++) {
			int count = counts.get(i);
			List<Pair<Pair<Date, Boolean>, TSFAnswer>> first = outputs.get(i);
			if (count>maxCount) {
				maxCount = count;
				chosenFirst = first;
			}
		}
		
		if (chosenFirst!=null) {
			for (int i=0;i<4;i++) {				
				outputForQuery.set(i,  chosenFirst.get(i));
			}
		}
	}
	
	/**
	 * Picks the exact date with the most votes in one year's list. If no date appears more than
	 * once, it returns the first vote, which came from the highest-scored group. Expects a
	 * non-empty list.
	 */
	private Pair<Date, TSFAnswer> findMostVotedDate(List<Pair<Date, TSFAnswer>> list) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		Map<String, Pair<Date,TSFAnswer>> fromStringToOrig = new HashMap<String, Pair<Date,TSFAnswer>>();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		for (int i=0;i<list.size();i++) {
			Pair<Date, TSFAnswer> p = list.get(i);
			// Votes are compared as yyyy-MM-dd strings, so they match by day.
			String s = f.format(p.getLeft());
			if (counts.get(s)==null) {
				counts.put(s, 1);
			} else {
				int currentCount = counts.get(s) + 1;
				counts.put(s, currentCount);
			}
			// Keeps the first vote for each date as that date's representative.
			if (fromStringToOrig.get(s)==null) {
				fromStringToOrig.put(s,  p);
			}
		}
		List<String> sorted = sortMapString(counts);
		// Highest count comes first; among equal counts, the order follows map iteration.
		String chosenDate = sorted.get(0);
		int chosenCount = counts.get(chosenDate);
		// For example, votes 2005-03-01, 2005-06-30, 2005-03-01 return the first 2005-03-01 pair,
		// while three distinct dates return the first vote.
		if (chosenCount > 1) {
			return fromStringToOrig.get(chosenDate);
		} else {
			return list.get(0);
		}
	}
	/**
	 * Adds the answer's date for each filled slot to that slot's year bin; the fixed flag is not
	 * kept.
	 */
	protected void addMappingByVoting(
			List<Map<Integer, List<Pair<Date, TSFAnswer>>>> votingForAnswer,
			List<Pair<Date, Boolean>> mapping,
			TSFAnswer answer) {
		for (int i=0;i<mapping.size();i++) {
			if (mapping.get(i) == null) {
				continue;
			}
			Pair<Date, Boolean> newInfo = mapping.get(i);
			Date newDate = newInfo.getLeft();
			Calendar c = Calendar.getInstance();
			c.setTime(newDate);
			// Year in the default time zone, the same zone the date was parsed in.
			int year = c.get(Calendar.YEAR);
			
			Map<Integer, List<Pair<Date, TSFAnswer>>> currentMap = votingForAnswer.get(i);
			if (currentMap.get(year)==null) {
				currentMap.put(year, new ArrayList<Pair<Date, TSFAnswer>>());
			}
			List<Pair<Date, TSFAnswer>> currentList = currentMap.get(year);
			currentList.add(new Pair(newDate, answer));
			currentMap.put(year, currentList);
			votingForAnswer.set(i, currentMap);
		}
	}
	/**
	 * Merges a mapping directly into a tuple without voting. An empty slot is filled if
	 * checkIfValid accepts the date without the year check. A filled slot whose flag is false is
	 * replaced only by a later date in slots 0 and 2 or an earlier date in slots 1 and 3, which
	 * narrows the ranges between slots 0 and 1 and between slots 2 and 3. A slot whose flag is
	 * true is never replaced.
	 */
	protected void addMapping(List<Pair<Pair<Date, Boolean>, TSFAnswer>> outputForQuery, 
			List<Pair<Date, Boolean>> mapping, TSFAnswer answer) {
		for (int i=0;i<mapping.size();i++) {
			if (mapping.get(i)==null)
				continue;
			Pair<Date, Boolean> additionalInfo = mapping.get(i);
			Date additionalDate = additionalInfo.getLeft();
			Pair<Pair<Date, Boolean>, TSFAnswer> currentInfo = outputForQuery.get(i);
			if (currentInfo==null) {
				boolean valid = checkIfValid(i, outputForQuery, additionalDate, false);
				if (valid) {
					outputForQuery.set(i, new Pair<Pair<Date, Boolean>, TSFAnswer>(additionalInfo, answer));
				}
			} else {
				Pair<Date, Boolean> currentPair = currentInfo.getLeft();
				Date currentDate = currentPair.getLeft();
				if (!currentPair.getRight()) {
					if ((i==0 || i==2)) {
						if (additionalDate.compareTo(currentDate)>0) {
							boolean valid = checkIfValid(i, outputForQuery, additionalDate, false);
							if (valid) {
								outputForQuery.set(i, new Pair<Pair<Date, Boolean>, TSFAnswer>(additionalInfo, answer));
							}
						}
					} else {
						if (additionalDate.compareTo(currentDate)<0) {
							boolean valid = checkIfValid(i, outputForQuery, additionalDate, false);
							if (valid) {
								outputForQuery.set(i, new Pair<Pair<Date, Boolean>, TSFAnswer>(additionalInfo, answer));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tests whether a date may go into slot i given the tuple's other filled slots. Slot 0 must
	 * not be after slot 1 or slot 3, slot 1 not before slot 0, slot 2 not after slot 3, and slot 3
	 * not before slot 0 or slot 2. Equal dates pass and empty slots impose nothing. With
	 * additionalCheck, the date must also share its year with its partner slot, pairing 0 with 1
	 * and 2 with 3.
	 */
	private boolean checkIfValid(int i,
			List<Pair<Pair<Date, Boolean>, TSFAnswer>> outputForQuery,
			Date additionalDate, boolean additionalCheck) {
		boolean valid = true;
		if (i==0) {
			if (outputForQuery.get(1)!=null) {
				Date dateAtTwo = outputForQuery.get(1).getLeft().getLeft();
				if (additionalDate.compareTo(dateAtTwo)>0) {
					valid = false;
				} else if (additionalCheck) {
					Calendar cNew = Calendar.getInstance();
					Calendar cCur = Calendar.getInstance();
					cNew.setTime(additionalDate);
					cCur.setTime(dateAtTwo);
					int yearNew = cNew.get(Calendar.YEAR);
					int yearCur = cCur.get(Calendar.YEAR);
					if (yearNew!=yearCur) {
						valid = false;
					}
				}
			} 
			// No year check is applied against slot 3 here.
			if (valid && outputForQuery.get(3)!=null) {
				Date dateAtFour = outputForQuery.get(3).getLeft().getLeft();
				if (additionalDate.compareTo(dateAtFour)>0) {
					valid = false;
				} 
			} 
		} else if (i==1) {
			if (outputForQuery.get(0)!=null) {
				Date dateAtOne = outputForQuery.get(0).getLeft().getLeft();
				if (additionalDate.compareTo(dateAtOne)<0) {
					valid = false;
				} else if (additionalCheck) {
					Calendar cNew = Calendar.getInstance();
					Calendar cCur = Calendar.getInstance();
					cNew.setTime(additionalDate);
					cCur.setTime(dateAtOne);
					int yearNew = cNew.get(Calendar.YEAR);
					int yearCur = cCur.get(Calendar.YEAR);
					if (yearNew!=yearCur) {
						valid = false;
					}
				}
			} 
		} else if (i==2) {
			if (outputForQuery.get(3)!=null) {
				Date dateAtFour = outputForQuery.get(3).getLeft().getLeft();
				if (additionalDate.compareTo(dateAtFour)>0) {
					valid = false;
				} else if (additionalCheck) {
					Calendar cNew = Calendar.getInstance();
					Calendar cCur = Calendar.getInstance();
					cNew.setTime(additionalDate);
					cCur.setTime(dateAtFour);
					int yearNew = cNew.get(Calendar.YEAR);
					int yearCur = cCur.get(Calendar.YEAR);
					if (yearNew!=yearCur) {
						valid = false;
					}
				}
			} 
		} else {
			if (outputForQuery.get(0)!=null) {
				Date dateAtOne = outputForQuery.get(0).getLeft().getLeft();
				if (additionalDate.compareTo(dateAtOne)<0) {
					valid = false;
				} 
			} 
			if (valid && outputForQuery.get(2)!=null) {
				Date dateAtThree = outputForQuery.get(2).getLeft().getLeft();
				if (additionalDate.compareTo(dateAtThree)<0) {
					valid = false;
				} else if (additionalCheck) {
					Calendar cNew = Calendar.getInstance();
					Calendar cCur = Calendar.getInstance();
					cNew.setTime(additionalDate);
					cCur.setTime(dateAtThree);
					int yearNew = cNew.get(Calendar.YEAR);
					int yearCur = cCur.get(Calendar.YEAR);
					if (yearNew!=yearCur) {
						valid = false;
					}
				}
			}
		}
		return valid;
	}
	/**
	 * Turns an answer's normalized date and relation into per-slot (date, fixed) pairs. Slots the
	 * relation does not imply stay null, and all slots stay null when the date or relation is not
	 * recognised.
	 */
	private List<Pair<Date, Boolean>> getMapping(TSFAnswer answer) {
		SimpleDateFormat mainDateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat mainDateFormatMonth = new SimpleDateFormat("yyyy-MM");
		SimpleDateFormat mainDateFormatYear = new SimpleDateFormat("yyyy");
		
		List<Pair<Date, Boolean>> result = new ArrayList<Pair<Date, Boolean>> ();
		for (int i=0;i<4;i++) {
			result.add(null);
		}
		String temporalArgNormalized = answer.temporalArgNormalized;
		
		// X placeholders become 0 and the string is cut to yyyy-MM-dd length; for example,
		// 2005-XX-XX becomes 2005-00-00.
		temporalArgNormalized = temporalArgNormalized.replaceAll("X", "0");
		temporalArgNormalized = temporalArgNormalized.substring(0,  Math.min(10, temporalArgNormalized.length()));
		Date temporal = null;
		int type = -1;
		// Strict parsing rejects month or day 00, so a partial date falls through to a coarser
		// pattern. parse ignores text after the matched prefix, so 2005-03-00 parses as the month
		// 2005-03 and 2005-00-00 as the year 2005.
		mainDateFormatDate.setLenient(false);
		mainDateFormatMonth.setLenient(false);
		mainDateFormatYear.setLenient(false);
		// Only a full day-level date is fixed; month and year dates give false.
		boolean fixed = false;
		try {
			temporal = mainDateFormatDate.parse(temporalArgNormalized);
			fixed = true;
			type = 0;
		} catch (Exception ee) {
			temporal = null;
		}
		if (temporal == null) {
			try { 
				temporal = mainDateFormatMonth.parse(temporalArgNormalized);
				type = 1;
			} catch (Exception ee) {
				temporal = null;
			}
			if (temporal == null) {
				try {
					temporal = mainDateFormatYear.parse(temporalArgNormalized);
					type = 2;
				} catch (Exception ee) {
					temporal = null;
				}
			}
		}
		// A day date gives begin equal to end, a month date spans its first to last day, and a
		// year date spans 1 January to 31 December.
		if (temporal!=null) {
			Date beginDate = (Date)temporal.clone();
			Date endDate = (Date)temporal.clone();
			
			Calendar c = Calendar.getInstance();
			Calendar cBegin = Calendar.getInstance();
			Calendar cEnd = Calendar.getInstance();
			c.setTime(temporal);
			cBegin.setTime(beginDate);
			cEnd.setTime(endDate);
			
			if (type == 1) {
				// The month's actual length, for example 29 for 2008-02.
				int lastDay = c.getActualMaximum(Calendar.DATE);
				cBegin.set(Calendar.DATE, 1);
				beginDate = cBegin.getTime();
				cEnd.set(Calendar.DATE, lastDay);
				endDate = cEnd.getTime();
			} else if (type == 2) {
				cBegin.set(Calendar.DATE, 1);
				cBegin.set(Calendar.MONTH, 0);
				beginDate = cBegin.getTime();
				cEnd.set(Calendar.DATE, 31);
				cEnd.set(Calendar.MONTH, 11);
				endDate = cEnd.getTime();
			}
			
			// WITHIN always marks its slots as not fixed, whatever the precision.
			if (answer.temporalRelation.equalsIgnoreCase("WITHIN")) {
				result.set(1, new Pair<Date, Boolean>(endDate, false));
				result.set(2, new Pair<Date, Boolean>(beginDate, false));
			} else if (answer.temporalRelation.equalsIgnoreCase("BEGINNING")) {
				result.set(0, new Pair<Date, Boolean>(beginDate, fixed));
				result.set(1, new Pair<Date, Boolean>(endDate, fixed));
			} else if (answer.temporalRelation.equalsIgnoreCase("ENDING")) {
				result.set(2, new Pair<Date, Boolean>(beginDate, fixed));
				result.set(3, new Pair<Date, Boolean>(endDate, fixed));
			} else if (answer.temporalRelation.equalsIgnoreCase("BEFORE_START")) {
				result.set(0,  new Pair<Date, Boolean>(endDate, fixed)); 
			} else if (answer.temporalRelation.equalsIgnoreCase("AFTER_END")) {
				result.set(3,  new Pair<Date, Boolean>(beginDate, fixed)); 
			} else if (answer.temporalRelation.equalsIgnoreCase("THROUGHOUT")) {
				result.set(1, new Pair<Date, Boolean>(beginDate, fixed));
				result.set(2, new Pair<Date, Boolean>(endDate, fixed));
			} else if (answer.temporalRelation.equalsIgnoreCase("BEG_AND_END")) {
				result.set(0, new Pair<Date, Boolean>(beginDate, fixed));
				result.set(1, new Pair<Date, Boolean>(endDate, fixed));
				result.set(2, new Pair<Date, Boolean>(beginDate, fixed));
				result.set(3, new Pair<Date, Boolean>(endDate, fixed));
			}
		} 
		
		return result;
		
	}
	
	/**
	 * Returns the keys in descending value order by reversing sortByValue's ascending order; keys
	 * with equal values end up in reverse map iteration order.
	 */
	@SuppressWarnings("unchecked")
	static List<TSFAnswer> sortMap(Map<TSFAnswer, Double> map) {
		Map<TSFAnswer, Double> sortedResults = sortByValue(map);
		List sortedQueries = new LinkedList(sortedResults.entrySet());
		List<TSFAnswer> sortedYears = new ArrayList<TSFAnswer>();
		Iterator itt = sortedQueries.iterator();
		while (itt.hasNext()) {
			Entry entry = (Entry) itt.next();
			sortedYears.add(0,(TSFAnswer)entry.getKey());
		}
		return sortedYears;
	}
	/**
	 * Same reversal as sortMap, for string keys with integer counts.
	 */
	@SuppressWarnings("unchecked")
	static List<String> sortMapString(Map<String, Integer> map) {
		Map<String, Integer> sortedResults = sortByValueString(map);
		List sortedQueries = new LinkedList(sortedResults.entrySet());
		List<String> sortedYears = new ArrayList<String>();
		Iterator itt = sortedQueries.iterator();
		while (itt.hasNext()) {
			Entry entry = (Entry) itt.next();
			sortedYears.add(0,(String)entry.getKey());
		}
		return sortedYears;
	}
	/**
	 * Sorts the entries ascending by value with a stable sort and keeps that order in a
	 * LinkedHashMap; the other sortByValue helpers work the same way for their value types.
	 */
	static Map sortByValueString(Map<String, Integer> map) {
		List list = new LinkedList(map.entrySet());
		Collections
				.sort(list, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((Comparable) ((Map.Entry) (o1)).getValue())
								.compareTo(((Map.Entry) (o2)).getValue());
					}
				});

		Map result = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
	/**
	 * Same reversal as sortMap, for string keys with summed double scores.
	 */
	@SuppressWarnings("unchecked")
	static List<String> sortMapStringD(Map<String, Double> map) {
		Map<String, Double> sortedResults = sortByValueStringD(map);
		List sortedQueries = new LinkedList(sortedResults.entrySet());
		List<String> sortedYears = new ArrayList<String>();
		Iterator itt = sortedQueries.iterator();
		while (itt.hasNext()) {
			Entry entry = (Entry) itt.next();
			sortedYears.add(0,(String)entry.getKey());
		}
		return sortedYears;
	}
	static Map sortByValueStringD(Map<String, Double> map) {
		List list = new LinkedList(map.entrySet());
		Collections
				.sort(list, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((Comparable) ((Map.Entry) (o1)).getValue())
								.compareTo(((Map.Entry) (o2)).getValue());
					}
				});

		Map result = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
	/**
	 * Same reversal as sortMap, for year keys with vote counts.
	 */
	@SuppressWarnings("unchecked")
	static List<Integer> sortMapInt(Map<Integer, Integer> map) {
		Map<Integer, Integer> sortedResults = sortByValueInt(map);
		List sortedQueries = new LinkedList(sortedResults.entrySet());
		List<Integer> sortedYears = new ArrayList<Integer>();
		Iterator itt = sortedQueries.iterator();
		while (itt.hasNext()) {
			Entry entry = (Entry) itt.next();
			sortedYears.add(0,(Integer)entry.getKey());
		}
		return sortedYears;
	}
	static Map sortByValueInt(Map<Integer, Integer> map) {
		List list = new LinkedList(map.entrySet());
		Collections
				.sort(list, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((Comparable) ((Map.Entry) (o1)).getValue())
								.compareTo(((Map.Entry) (o2)).getValue());
					}
				});

		Map result = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
	static Map sortByValue(Map<TSFAnswer, Double> map) {
		List list = new LinkedList(map.entrySet());
		Collections
				.sort(list, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((Comparable) ((Map.Entry) (o1)).getValue())
								.compareTo(((Map.Entry) (o2)).getValue());
					}
				});

		Map result = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
	/**
	 * Any exception from run is logged as fatal and ends the process with status 2.
	 */
	public static void main(String[] args) throws Exception {
		try {
			TSFAggregator me = new TSFAggregator();
			me.run(args);
		} catch(Exception e) {
			log.fatal("Uncaught exception", e);
			System.exit(2);
		}
	}

}
