/*
 * Scores candidate category and relation beliefs for knowledge-base training examples using web
 * search hit counts. tinkerToyRun first loads three data files into static maps and a list,
 * querying once per literal for a prior count, then walks category examples and relation examples.
 * For each positive label it divides a smoothed pattern-query hit count by the entity's or
 * argument pair's own hit count and adds the result to theoKB as a candidate. Every query goes
 * through getQuery, which shares one static search engine instance and retries on failure. The
 * literal files must be read before the loops, because a label missing from the count maps is
 * skipped.
 */
package edu.cmu.ml.rtw.google;

import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;
import edu.cmu.ml.rtw.util.files.BufferedFileReader;
import edu.cmu.ml.rtw.web.WebSearchEngine;
import edu.cmu.ml.rtw.web.WebSearchEngineFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Skinny implementation of google tinkertoy
 *
 */
public class GoogleTinkerToy implements TinkerToy {
	/**
	 * Relative paths, so they are resolved against the process working directory.
	 */
	private static final String category_literals_file = "data/categoryLiterals.txt";
	private static final String relation_literals_file = "data/relationLiterals.txt";
	private static final String category_query_patterns_file = "data/categoryQueryPatterns.txt";
	 
	private static final double zero = Double.parseDouble("0");
	private static final double one = Double.parseDouble("1");
	/**
	 * Smoothing weight: it is added to every denominator and scales the prior term in computeMAP.
	 */
	private static final double mu = Double.parseDouble("10000");
	private static final double gammaCategory = Double.parseDouble("0.05");
	private static final double gammaRelation = Double.parseDouble("0.005"); 
	/**
	 * Prior counts are divided by this value, and counts at or above it give a prior of exactly
	 * one.
	 */
	private static final double googleIndexSize = Double.parseDouble("50000000000");

	/**
	 * Keyed by category name from the literals file; a later line with the same name overwrites
	 * the earlier one. Being static, these maps keep their entries across runs in the same JVM.
	 */
	private static Map<String,String> categoryLiterals = Maps.newHashMap();
	private static Map<String,Double> categoryCounts = Maps.newHashMap();
	
	private static Map<String,String> relationLiterals = Maps.newHashMap();
	private static Map<String,Double> relationCounts = Maps.newHashMap();
	
	/**
	 * Patterns hold the placeholders arg1 and arg2, and list order sets the queryIndex recorded
	 * with each candidate.
	 */
	private static List<String> categoryQueryPatterns = new ArrayList<String>();
	
	/**
	 * Created lazily by getQuery and reset to null after any query failure, so the next attempt
	 * builds a fresh instance.
	 */
	private static WebSearchEngine google = null;
	
	private static Logger log = Logger.getLogger(GoogleTinkerToy.class);
	
	protected static Properties properties;
	protected TheoKB theoKB = new TheoKB();
	
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {

		properties = tts.getProperties();
		
		// Each of these readers issues search queries as it loads, so this step can be slow and
		// can throw if getQuery gives up.
		readCategoryLiterals(); 
		readRelationLiterals(); 
		readCategoryQueryPatterns();
		theoKB.initializeTheo();
		theoKB.useTinkerToyServices(tts);
		
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);
		Iterator<CategoryTrainingExample> categoryIterator = KbUtility.getCategoryTrainingDataIterator(categories, true, null);
		while (categoryIterator.hasNext()) {
			CategoryTrainingExample trainingInst = categoryIterator.next();
			RTWValue entity = trainingInst.getEntity();
			Collection<String> literals = trainingInst.getLiterals();
			String entityLiteral = getEntityLiteral(literals);
			// The denominator is the exact-phrase count of the entity literal alone; a negative
			// count drops every label of this entity.
			double hitCountDenom = getQuery("\""+entityLiteral+"\""); 
			if (hitCountDenom < 0) {
				log.error("1|Got negative hitcount " + hitCountDenom + " from query|" + entityLiteral + "|Skipping entity|" + entity);
				continue;
			}
			Collection<RTWValue> posCats = trainingInst.getPositiveCategories();
			Iterator<RTWValue> posCatsIterator = posCats.iterator();
			while (posCatsIterator.hasNext()) {
				RTWValue category = posCatsIterator.next(); 
				String categoryString = category.asString();
				// A null count means the category had no line in the category literals file.
				Double categoryCount = categoryCounts.get(categoryString);
				if (categoryCount == null) {
					log.warn("1|category|" + entity + "|" + category + "|" + "Skipped because the category is not in categoryLiterals");
					continue;
				}
				String categoryLiteral = categoryLiterals.get(categoryString);
				// The continue on a negative hit count skips the increment, so the index counts
				// only patterns that produced a candidate.
				int queryIndex = 0;
				for (String categoryQueryPattern : categoryQueryPatterns) {
					// replace copies the literal as is, so '$' or '\' inside a literal is not
					// read as a group reference or escape.
					String query = categoryQueryPattern.replace("arg1", entityLiteral);
					query = query.replace("arg2", categoryLiteral);
					double hitCountNom = getQuery(query);
					if (hitCountNom < 0) {
						log.error("1|Got negative hitcount " + hitCountNom + " from query|" + query + "|Skipping this query for " + entity + " generalizations " + category);
						continue;
					}
					// Example: nom 20, denom 1000, categoryCount 5e8 gives prior 0.01, numerator
					// 20 + 10000*0.01*0.05 = 25, denominator 11000, MAP about 0.00227.
					double MAP = computeMAP(hitCountNom, hitCountDenom, categoryCount, gammaCategory); 

					// The provenance is a comma-joined string: index, pattern, query, denominator
					// hits, prior count, numerator hits.
					theoKB.addCategoryCandidate(entity, category, MAP, queryIndex + "," + categoryQueryPattern + "," + query + "," + hitCountDenom +
							"," + categoryCount + "," + hitCountNom);

					log.info("3|category|" + entity + "|" + category + "|" + queryIndex + "|" + entityLiteral + "|" + categoryLiteral + "|" + 
							categoryQueryPattern + "|" + query + "|" + hitCountDenom + "|" + categoryCount + "|" + hitCountNom + "|" + MAP);
					queryIndex++;
				}
			}
		}
		
		Set<RTWValue> relations = KbUtility.getTokenRelations(true);
		Iterator<RelationTrainingExample> relationIterator = KbUtility.getRelationTrainingDataIterator(relations, true, null);
		while (relationIterator.hasNext()) {
			RelationTrainingExample trainingInst = relationIterator.next(); 
			RTWValue arg1 = trainingInst.getArg1();
			RTWValue arg2 = trainingInst.getArg2();
			// The pairs are split into two parallel lists and each side's literal is chosen on its
			// own, so the chosen arg1 and arg2 may come from different pairs.
			Collection<String> arg1Literals = new ArrayList<String>();
			Collection<String> arg2Literals = new ArrayList<String>();
			for (Pair<String,String> literal : trainingInst.getLiterals()) {
				arg1Literals.add(literal.getLeft()); 
				arg2Literals.add(literal.getRight());
			}
			String arg1Literal = getEntityLiteral(arg1Literals); 
			String arg2Literal = getEntityLiteral(arg2Literals);
			// The denominator counts the two literals appearing together, with the wildcard
			// allowing one word between them.
			String denomQuery = "\"" + arg1Literal + " * " + arg2Literal + "\"";
			double hitCountDenom = getQuery(denomQuery); 
			if (hitCountDenom < 0) {
				log.error("1|Got negative hitcount " + hitCountDenom + " from query|" + denomQuery + "|Skipping (arg1, arg2) pair (" +
						arg1 + ", " + arg2 + ")"); 
				continue;
			}
			Collection<RTWValue> posRels = trainingInst.getPositiveRelations(); 
			Iterator<RTWValue> posRelsIterator = posRels.iterator();
			while (posRelsIterator.hasNext()) {
				RTWValue relation = posRelsIterator.next();
				String relationString = relation.asString();
				Double relationCount = relationCounts.get(relationString); 
				if (relationCount == null) {
					log.warn("3|relation|" + arg1 + "|" + arg2 + "|" + relation + "|" + arg1Literal + "|" + arg2Literal + "|" + 
							"Skipped because the relation is not in relationLiterals");
					continue;
				}
				String relationLiteral = relationLiterals.get(relationString);
				// replace substitutes the literals as plain text into the template read from the
				// relations file.
				String query = relationLiteral.replace("arg1", arg1Literal);
				query = query.replace("arg2", arg2Literal);
				double hitCountNom = getQuery(query);
				if (hitCountNom < 0) {
					log.error("1|Got negative hitcount " + hitCountNom + " from query|" + query + "|Skipping this query for relation " +
								arg1 + " " + relation + " " + arg2);
					continue;
				}
				
				// Relations use a tenfold smaller gamma than categories, so the prior pulls their
				// scores up less.
				double MAP = computeMAP(hitCountNom, hitCountDenom, relationCount, gammaRelation); 
				theoKB.addRelationCandidate(relation, arg1, arg2, MAP, relationLiteral + "," + query + "," +
						hitCountDenom + "," + relationCount + "," + hitCountNom);
				log.info("3|relation|" + arg1 + "|" + arg2 + "|" + relation + "|" + arg1Literal + "|" + arg2Literal + "|" + relationLiteral + "|" + query + "|" +
						hitCountDenom + "|" + relationCount + "|" + hitCountNom + "|" + MAP);
			}
		}
		// Reached only when no exception escapes, so a RuntimeException from getQuery leaves this
		// call unmade.
		theoKB.deinitializeTheo();
	}
	
	
	/**
	 * Combines a pattern hit count with the prior as (nom + mu*prior*gamma) / (denom + mu).
	 * Callers pass only non-negative denominators, so with positive mu the zero branch is not
	 * reached from them.
	 */
	private double computeMAP(double hitCountNom, double hitCountDenom, double priorCount, double gamma) {
		double denom = hitCountDenom + mu;
		double prior = priorCount < googleIndexSize ? priorCount/googleIndexSize : one;
		return (denom > 0) ? (hitCountNom + mu * prior * gamma) / denom : zero; 
	}
	
	/**
	 * Returns null for an empty collection. Each literal is lowercased and gets the spacing cleanup
	 * before '.', apostrophe and '-'. The literal with the highest
	 * hashCode wins, and ties keep the earlier one.
	 */
	private String getEntityLiteral(Collection<String> literals) {
		String entityLiteral = null;
		if (literals.size() > 0) {
			Iterator<String> literalsIterator = literals.iterator();
			entityLiteral = literalsIterator.next().toLowerCase();
			
			// Joins a space-separated period to the preceding word, for example "st . louis"
			// becomes "st. louis"; the two lines after it do the same for apostrophe and hyphen.
			entityLiteral = entityLiteral.replaceAll(" \\.", "."); 
			entityLiteral = entityLiteral.replaceAll(" '", "'"); 
			entityLiteral = entityLiteral.replaceAll(" -", "-");
			
			// Picking by hashCode gives a choice that depends only on the literal set and its
			// order, not on any meaning of the strings.
			int entityLiteralHashCode = entityLiteral.hashCode(); 
			while (literalsIterator.hasNext()) {
				String temp = literalsIterator.next().toLowerCase();
				temp = temp.replaceAll(" \\.", ".");
				temp = temp.replaceAll(" '", "'");
				temp = temp.replaceAll(" -", "-");
				int tempHashCode = temp.hashCode(); 
				if (tempHashCode > entityLiteralHashCode) {
					entityLiteral = temp; 
					entityLiteralHashCode = tempHashCode; 
				}
			}
		}
		return entityLiteral;
	}
	
	/**
	 * Each valid line costs one query: the literal is sent unquoted to get the category's prior
	 * count. Tokens after the second are ignored. An IOException stops reading and keeps the lines
	 * loaded so far. A missing file leaves the maps empty, so every category is later skipped.
	 */
	private void readCategoryLiterals() {
		try {
			BufferedFileReader bfr = new BufferedFileReader(category_literals_file);
			try {
				String line;
				while ((line=bfr.readLine())!=null) {
					// Each line must be "name|literal". A line without '|' is skipped.
					String[] tokens = line.split("\\|");
					if (tokens.length < 2) {
						log.warn("1|Skipping malformed line in|" + category_literals_file + "|" + line);
						continue;
					}
					categoryLiterals.put(tokens[0], tokens[1]);
					double categoryCount = getQuery(tokens[1]);
					categoryCounts.put(tokens[0], categoryCount);
					log.info("2|category|" + tokens[0] + "|" + categoryCount);
				}
			} catch (java.io.IOException e) {
				log.info("1|IO error while reading|" + category_literals_file + "|" + e.getMessage());
			} finally {
				try {
					bfr.close();
				} catch (Exception e) {
					log.warn("1|error while closing|" + category_literals_file + "|" + e.getMessage());
				}
			}
		} catch (IllegalArgumentException e) {
			log.info("1|illegal argument error while reading|" + category_literals_file + "|" + e.getMessage());
		} catch (java.io.FileNotFoundException e) {
			log.info("1|file not found|" + category_literals_file + "|" + e.getMessage());
		}
	}
	
	/**
	 * The template is stored whole for later substitution, while the prior is counted on the
	 * template with the placeholders and the quote-wildcard joints removed, leaving only the
	 * linking text. The text is then quoted as one phrase.
	 */
	private void readRelationLiterals() { 
		try {
			BufferedFileReader bfr = new BufferedFileReader(relation_literals_file);
			try {
				String line;
				while ((line=bfr.readLine())!=null) {
					String[] tokens = line.split("\\|");
					if (tokens.length < 2) {
						log.warn("1|Skipping malformed line in|" + relation_literals_file + "|" + line);
						continue;
					}
					String relationLiteral = tokens[1];
					relationLiterals.put(tokens[0], relationLiteral);
					relationLiteral = relationLiteral.replaceAll("arg1", "");
					relationLiteral = relationLiteral.replaceAll("arg2", "");
					relationLiteral = relationLiteral.replaceAll("\" \\* ", "");
					relationLiteral = relationLiteral.replaceAll(" \\* \"", "");
					double relationCount = getQuery("\"" + relationLiteral + "\"");
					relationCounts.put(tokens[0], relationCount);
					log.info("2|relation|" + tokens[0] + "|" + relationCount);
				}
			} catch (java.io.IOException e) {
				log.info("1|IO error while reading|" + relation_literals_file + "|" + e.getMessage());
			} finally {
				try {
					bfr.close();
				} catch (Exception e) {
					log.warn("1|error while closing|" + relation_literals_file + "|" + e.getMessage());
				}
			}
		} catch (IllegalArgumentException e) {
			log.info("1|illegal argument error while reading|" + relation_literals_file + "|" + e.getMessage());
		} catch (java.io.FileNotFoundException e) {
			log.info("1|file not found|" + relation_literals_file + "|" + e.getMessage());
		}
	}
	
	/**
	 * Every line is taken verbatim, including blank ones, and nothing is queried here.
	 */
	private void readCategoryQueryPatterns() {
		try {
			BufferedFileReader bfr = new BufferedFileReader(category_query_patterns_file);
			try {
				String line;
				while ((line=bfr.readLine())!=null) {
					categoryQueryPatterns.add(line);
				} 
				
			} catch (java.io.IOException e) {
				log.info("1|IO error while reading|" + category_query_patterns_file + "|" + e.getMessage());
			} finally {
				try {
					bfr.close();
				} catch (Exception e) {
					log.warn("1|error while closing|" + category_query_patterns_file + "|" + e.getMessage());
				}
			}
		} catch (IllegalArgumentException e) {
			log.info("1|illegal argument error while reading|" + category_query_patterns_file + "|" + e.getMessage());
		} catch (java.io.FileNotFoundException e) {
			log.info("1|file not found|" + category_query_patterns_file + "|" + e.getMessage());
		}
	}
	
	/**
	 * Returns the hit count for a Google query. On failure it drops the search engine instance,
	 * sleeps and retries until the maximum retry length is exceeded.
	 */
	protected static double getQuery(String query) {
		
		// Both values are seconds, so attempts are spaced ten seconds apart until more than twelve
		// minutes have passed since the first.
		int retrySleepLength = 10;
		int maxRetryLength = 720;
		Timer t = new Timer();
		t.start();
		while (true) {
			if (google == null) { 
				try {
					google = WebSearchEngineFactory.getGoogleSearchEngine();
				} catch (Exception e) {
					log.warn("1|Could not obtain WebSearchEngine instance", e); 
				}
			}
			if (google != null) { 
				Long hitCount = null;
				try {
					hitCount = google.getHitCount(query); 
					// The Long is unboxed to double on return.
					return hitCount;
				} catch (Exception e) {
					log.warn("1|Caught exception while querying Google with|" + query, e);
					google = null;
				}
			} 
			// The time check comes after an attempt, so each call makes at least one attempt
			// before it can give up.
			if (t.getElapsedSeconds() > maxRetryLength) {
				throw new RuntimeException("Past maximum retry length|" + maxRetryLength + "|with query|" + query); 
			}
			log.info("Sleeping and retrying..."); 
			try {
				// An interrupt or other sleep failure is rethrown unchecked rather than retried.
				Thread.sleep(retrySleepLength * 1000);
			} catch (Exception e) {
				throw new RuntimeException("Caught exception while sleeping in getQuery", e);
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		TinkerToyServices.runTinkerToy(new GoogleTinkerToy(), args);
		// System.exit stops the JVM even if any non-daemon threads are still running.
		System.exit(0);
	}
}
