/*
 * Static helpers for a feature-extraction and classification pipeline: they print run banners,
 * timing and memory reports, create a numbered working directory, build fixed path strings, and
 * turn text records into Mallet feature vectors under one of fifteen integer preprocessing modes.
 * A run captures the Date returned by dispRunStartInfo and later hands it to endOfRunInfoDisplay.
 * Before makeFeatureVector, callers use needIDFs and needRowNormSum to learn which lookup maps the
 * chosen mode will read. contextAlphabet and addContextIDFFromContextsPlus read tab-separated
 * context records to build Alphabets and inverse-document-frequency maps. categories,
 * categoryAlphabet and categoryAncestors serve fixed category tables, filtered by notUsingLabels.
 */
package edu.cmu.ml.rtw.users.mwgreave.util;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;

import com.google.common.collect.ImmutableSet;

import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Every member is static, so the class is used without instances; the only mutable static field is
 * the public, non-final categories1K array.
 */
public class WSpace {

	/**
	 * Default tolerance for the two-argument equal; two doubles closer than this count as equal.
	 */
	public static final double EPSILON = 0.0000001;
	public static final Double PREVENT_ZERO_COUNT = 1.0;
	
	/**
	 * Sentinel from ppname2ppint for an unrecognised mode name; it lies outside the 0 to 14 range
	 * of the real mode codes.
	 */
	public static final int INVALID_PP = -1;
	public static final String INVALIDSTR = "invalid";
	
	public static final String NEGATIVE_LABEL = "negative";


	public static final String ITEM_DELIM = "\t";
  public static final String VALUE_DELIM = ",";
	public static final String FEAT_DELIM = ":";
	
	/**
	 * Widens the bin count to long and delegates, so int and long callers get the same bucket for
	 * the same string.
	 */
	public static int hashString(String str, int bins) {
		return hashString(str, (long)bins);
	}
	public static int hashString(String str, long bins) {
		// Sign-extends the int hashCode to a long, then the mask clears bit 63, so the dividend is
		// never negative and the result lies in [0, bins) for positive bins. Example: a hashCode
		// of 5 with 3 bins gives 2; a hashCode of -1 becomes Long.MAX_VALUE before the modulo. A
		// bins value of zero makes the long modulo throw ArithmeticException.
		return (int)((0x7fffffffffffffffL & str.hashCode())%bins);
	}
	
	/*
	 * Util Methods for start and end output string construction.
	 */
	public static Pair<Date,String> dispRunStartInfo(String programName, String experimentNotes, Logger log) {

		// Assembles the start banner with the program name, the current time and the free-form
		// notes, in that order, followed by two blank lines.
		StringBuilder sb = new StringBuilder();
		sb.append("\n" +
				"**    **    **    **    **    **    **    **    **    **    **    **    **\n");
		sb.append("** Program:       " + programName + "\n");
		// This Date is the start time that endOfRunInfoDisplay later subtracts from the end time,
		// so the caller must keep the Pair's left element.
		Date start = new Date();
		sb.append("** Started:       " + start + "\n");
		sb.append("** Notes:\n" + experimentNotes + "\n");
		sb.append("\n\n");

		String display = sb.toString();

		// A null logger is allowed; the banner is then only returned in the Pair's right element.
		if(log != null) {
			log.info(display);
		}

		return new Pair<Date,String>(start, display);

	}

	/**
	 * Unlike the other reporting helpers, this method calls log.debug and log.info without a null
	 * check, so it needs a non-null Logger.
	 */
	public static String initializeWorkingDir(String rootWD, Logger log) {

		log.debug("Initializing working directory......");
		// Probes rootWD_0, rootWD_1, and so on, and stops at the first suffix whose path does not
		// exist yet. Example: if rootWD_0 and rootWD_1 exist, the loop settles on rootWD_2.
		int i = 0;
		String workingDir = rootWD;
		String tempDir = workingDir + "_";
		workingDir = tempDir + i;
		File f = new File(workingDir);
		while(f.exists()) {
			workingDir = tempDir + (++i);
			f = new File(workingDir);
		}

		// formatDir adds the trailing slash that the returned path always carries. The probed name
		// always ends in a digit, so the "none" case cannot apply here.
		workingDir = formatDir(workingDir);

		// mkdirs also creates any missing parent directories. If it returns false, the error is
		// logged as fatal and a RuntimeException is thrown, so a caller never receives a directory
		// that was not made.
		if(!(new File(workingDir).mkdirs())) {
			String err = "Could not make working directory at:\n\t" + workingDir + "\nThrowing RuntimeException.";
			log.fatal(err);
			throw new RuntimeException(err);
		}

		log.info("Working directory is at:\n\t" + workingDir);

		return workingDir;

	}
	public static String endOfRunInfoDisplay(Date start, Logger log) {

		Date end = new Date();
		// The millisecond difference is cut to whole seconds, so a run of 1999 ms reports 1
		// second.
		long elapsedTime = (end.getTime()-start.getTime())/1000;

		long seconds = elapsedTime;
		// Splits the total into hours, minutes and seconds. Example: 3725 s gives 62 minutes and 1
		// hour. Minutes then drop by 60 to 2, and seconds drop by 60*(2+60)=3720 to 5, so the
		// result is 1 hour, 2 minutes, 5 seconds.
		long minutes = seconds/60;
		long hours = minutes/60;

		minutes -= 60*hours;
		seconds -= 60*(minutes + 60*hours);

		String info = ";:\n"
				+ "\tStarted:\t" + start + "\n"
				+ "\tEnded:\t" + end + "\n"
				+ "\tDuration in seconds:\t" + elapsedTime + "\n"
				+ "\tDuration:\t" + hours + " hours, " + minutes + " minutes, " + seconds + " seconds\n";

		// Same null-tolerant logging as dispRunStartInfo; the text is returned either way.
		if(log != null) {
			log.info(info);
		}

		return info;

	}
	public static String memoryUseInfo(Logger log) {
		// Each figure is divided down to whole megabytes (1048576 bytes) before subtracting, so
		// used memory is the difference of two truncated numbers and can be off by one MB.
		long totalMemory = Runtime.getRuntime().totalMemory()/1048576;
		long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory()/1048576);
		String memuse = "\tJVM Total Memory:\t" + totalMemory + " MB\n" + "\tUsed Memory at End:\t" + usedMemory + " MB\n\n";
		if(log != null) {
			log.info(memuse);
		}
		return memuse;
	}
	


	/**
	 * Shorthand that exits with status 1 and prints the banner to both standard output and
	 * standard error.
	 */
	public static void end() {
		end(1,false);
	}
	public static void end(boolean stdErrOnly) {
		end(1,stdErrOnly);
	}
	/**
	 * Prints the exit banner with the given status to standard error always, and to standard
	 * output as well unless stdErrOnly is true. It then calls System.exit, so this method never
	 * returns to its caller.
	 */
	public static void end(int exitStatus, boolean stdErrOnly) {
		String exitMessage = new StringBuilder()
				.append(	"* * * * * * * * * * * * * * * * * * * * * * * * *\n")
				.append(	"* * * *\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t* * * *\n")		
				.append(	"* * * *\t\t\t\t\t>>  EXITING  <<\t\t\t\t\t\t* * * *\n")
				.append(	"* * * *\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t* * * *\n")			
				.append(	"* * * *\t\tStatus: \t")
				.append(	exitStatus)
				.append(	"\t\t\t\t\t\t\t\t\t\t\t* * * *")
				.append(	"\n")
				.append(	"* * * *\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t* * * *")
				.append(	"\n")			
				.append(	"* * * * * * * * * * * * * * * * * * * * * * * * *")
				.toString();
		if(!stdErrOnly) {
			System.out.println(exitMessage);
		}
		System.err.println(exitMessage);
		System.exit(exitStatus);
	}
	private static void help_end(int exitstatus) {
		System.exit(1);
	}
	
	/**
	 * Produces "{ a, b,}" style text, with a space before and a comma after every element,
	 * including the last. An empty set yields "{}". Each element's toString is called directly, so
	 * a null element throws NullPointerException.
	 */
	public static String setToString(Set<?> set) {
		StringBuilder sb = new StringBuilder("{");
		for(Object o : set) {
			sb.append(" ").append(o.toString()).append(",");
		}
		sb.append("}");
		return sb.toString();
	}
	/**
	 * Same layout as setToString but with square brackets, e.g. [ x, y,]. The primitive overloads
	 * below differ only in element type and need no toString call.
	 */
	public static String arrayToString(Object[] array) {
		StringBuilder sb = new StringBuilder("[");
		for(int i = 0; i < array.length; i++) {
			Object o = array[i];
			sb.append(" ").append(o.toString()).append(",");
		}
		sb.append("]");
		return sb.toString();
	}
	public static String arrayToString(double[] array) {
		StringBuilder sb = new StringBuilder("[");
		for(int i = 0; i < array.length; i++) {
			double o = array[i];
			sb.append(" ").append(o).append(",");
		}
		sb.append("]");
		return sb.toString();
	}
	public static String arrayToString(int[] array) {
		StringBuilder sb = new StringBuilder("[");
		for(int i = 0; i < array.length; i++) {
			int o = array[i];
			sb.append(" ").append(o).append(",");
		}
		sb.append("]");
		return sb.toString();
	}
	public static String arrayToString(long[] array) {
		StringBuilder sb = new StringBuilder("[");
		for(int i = 0; i < array.length; i++) {
			long lng = array[i];
			sb.append(" ").append(lng).append(",");
		}
		sb.append("]");
		return sb.toString();
	}
	
	public static boolean equal(double v1, double v2) {
		return equal(v1,v2,EPSILON);
	}
	/**
	 * The test is strict: a difference exactly equal to epsilon counts as not equal. A NaN on
	 * either side always gives false.
	 */
	public static boolean equal(double v1, double v2, double epsilon) {
		return Math.abs(v1 - v2) < epsilon;
	}
	
	/**
	 * Picks one of two fixed home-directory prefixes by checking whether the absolute path of the
	 * current directory contains the first one. Every path builder below (research, rtw, kbs,
	 * trunk, data and the directory helpers) is built on this result, so the outcome depends on
	 * where the JVM was started.
	 */
	public static String home() {
		return new File(".").getAbsolutePath().contains("/Users/alexuser/") ? "/Users/alexuser/" : "/home/auser/";
	}
	public static String research() {
		return home() + "research/";
	}
	public static String rtw() {
		return research() + "rtw/";
	}
	public static String kbs() {
		return rtw() + "kbs/";
	}
  public static String trunk() {
    return rtw() + "trunk/";
  }
	public static String data() {
		return rtw() + "all-pairs/";
	}
	public static String freebaseCategoryDir() {
		return rtw() + "FREEBASE_knowledge/known_instances_by_category/";
	}
	public static String freebaseRelationDir() {
		return rtw() + "FREEBASE_knowledge/known_instances_by_relation/";
	}
	/**
	 * Builds trunk()/conf/edu.cmu.ml.rtw.<pkg>.<tinkerToy>.properties by plain concatenation;
	 * nothing checks whether the file exists.
	 */
	public static String properties(String pkg, String tinkerToy) {
		return trunk() + "conf/edu.cmu.ml.rtw." + pkg + "." + tinkerToy + ".properties";
	}
	/**
	 * Computed once when the class is initialised, so it reflects the working directory at that
	 * moment, not at later calls.
	 */
	public static final String CPL_PROPERTIES_FILE_LOC = properties("cpl","CPL");

	/**
	 * Integer codes for the preprocessing modes that makeFeatureVector switches on. ppname2ppint
	 * and ppint2ppname map between these codes and their names, and needIDFs and needRowNormSum
	 * group them by the maps they require.
	 */
	public static final int BASE = 0;
	public static final int LOG_COUNT = 1;
	public static final int TFIDF = 2;
	public static final int LTFIDF = 3;
	public static final int BLT_TFIDF = 4;
	public static final int LT_TF = 5;
  public static final int TF_LIDF = 6;
	public static final int L1 = 7;
	public static final int L2 = 8;
	public static final int ROW_L1 = 9;
	public static final int ROW_L2 = 10;
	public static final int ROW_L1_TFIDF = 11;
	public static final int ROW_L2_TFIDF = 12;
	public static final int L2TFIDF = 13;
	public static final int LTC = 14;
	/**
	 * Counts lines, whatever their content, in the stream that IO.gzipReader opens for the given
	 * path, and returns the count.
	 */
	public static int countAllPairsInstances(String allPairs) throws IOException {
		int numEnts = 0;
		BufferedReader br = IO.gzipReader(allPairs);
		while(br.readLine() != null) {
			numEnts++;
		}
		br.close();
		return numEnts;
	}
	
	/**
	 * Maps null or any casing of "none" to null; otherwise it makes sure the path ends with
	 * exactly one added slash. An empty string reaches charAt(-1) and throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String formatDir(String dir) {
		if(dir == null ||  dir.toLowerCase().equals("none")) {
			return null;
		}
		if(dir.charAt(dir.length()-1) != '/') {
			dir = dir + "/";
		}	
		return dir;
	}
	/**
	 * Prefixes home() to the formatted path. A null from formatDir would be joined as the text
	 * "null".
	 */
	public static String formatAndHomeDir(String dir) {
		return home() + formatDir(dir);
	}
	/**
	 * Throws when the condition is false and otherwise returns true, so the call can sit inside a
	 * boolean expression.
	 */
	public static boolean assertFailFast(boolean assertingTrue) {
		if(!assertingTrue) {
			throw new RuntimeException("Assert of expression was false.");
		}
		return true;
	}
	
	/**
	 * Joins the two sides with " || ", e.g. (a, b) becomes "a || b".
	 */
	public static String convertPairToRelationString(Pair<String,String> relation) {
		return relation.getLeft() + " || " + relation.getRight();
	}
	
  /**
   * Turns scores into a softmax distribution in place. Subtracting the maximum first keeps every
   * exponent at or below zero, so Math.exp cannot overflow, and the common factor cancels in the
   * division. Example: [1,2,3] becomes [-2,-1,0], then about [0.135,0.368,1.0] with a sum near
   * 1.503, giving about [0.090,0.245,0.665]. An empty array passes through unchanged.
   */
  public static void exponentiateAndNormalize(double[] scores) {
    double maxScore = Double.NEGATIVE_INFINITY;
    for(int i = 0; i < scores.length; i++) {
      if(Double.compare(scores[i],maxScore) > 0) {
        maxScore = scores[i];
      }
    }
    for(int i = 0; i < scores.length; i++) {
      scores[i] -= maxScore;
    }
    double sum = 0.0;
    for(int i = 0; i < scores.length; i++) {
      sum += (scores[i] = Math.exp(scores[i]));
    }
    for(int i = 0; i < scores.length; i++) {
      scores[i] /= sum;
    }
  }
  
  /**
   * True exactly for the modes whose case in makeFeatureVector reads featIDFs. For every other
   * mode that map is never touched, so a caller may pass null for it.
   */
  public static boolean needIDFs(int preprocessing) {
    return preprocessing == TFIDF || 
        preprocessing == LTC || 
        preprocessing == LTFIDF || 
        preprocessing == BLT_TFIDF || 
        preprocessing == TF_LIDF || 
        preprocessing == ROW_L1_TFIDF || 
        preprocessing == ROW_L2_TFIDF ||
        preprocessing == L2TFIDF;
  }
  /**
   * True exactly for the four modes whose case divides by a featRowNormSums entry; other modes
   * never read that map.
   */
  public static boolean needRowNormSum(int preprocessing) {
    return preprocessing == ROW_L1 || preprocessing == ROW_L2 || 
        preprocessing == ROW_L1_TFIDF || preprocessing == ROW_L2_TFIDF;
  }
  /**
   * Case-sensitive exact match against the mode names, returning INVALID_PP for anything else. A
   * null name throws NullPointerException at the first equals call.
   */
  public static int ppname2ppint(String ppMethod) {
    if(ppMethod.equals("BASE"))
      return BASE;
    if(ppMethod.equals("LOG_COUNT"))
      return LOG_COUNT;
    if(ppMethod.equals("TFIDF"))
      return TFIDF;
    if(ppMethod.equals("LTFIDF"))
      return LTFIDF;
    if(ppMethod.equals("BLT_TFIDF"))
      return BLT_TFIDF;
    if(ppMethod.equals("LT_TF"))
      return LT_TF;
    if(ppMethod.equals("TF_LIDF"))
      return TF_LIDF;
    if(ppMethod.equals("L1"))
      return L1;
    if(ppMethod.equals("L2"))
      return L2;
    if(ppMethod.equals("ROW_L1"))
      return ROW_L1;
    if(ppMethod.equals("ROW_L2"))
      return ROW_L2;
    if(ppMethod.equals("ROW_L1_TFIDF"))
      return ROW_L1_TFIDF;
    if(ppMethod.equals("ROW_L2_TFIDF"))
      return ROW_L2_TFIDF;
    if(ppMethod.equals("L2TFIDF"))
      return L2TFIDF;
    if(ppMethod.equals("LTC")) 
      return LTC;
    return INVALID_PP;
  }
  /**
   * Inverse of ppname2ppint for the fifteen codes. Any other integer maps to INVALIDSTR instead of
   * throwing.
   */
  public static String ppint2ppname(int preprocessing) {
    if(preprocessing == BASE)
      return "BASE";
    if(preprocessing == LOG_COUNT)
      return "LOG_COUNT";
    if(preprocessing == TFIDF)
      return "TFIDF";
    if(preprocessing == LTFIDF)
      return "LTFIDF";
    if(preprocessing == BLT_TFIDF)
      return "BLT_TFIDF";
    if(preprocessing == LT_TF)
      return "LT_TF";
    if(preprocessing == TF_LIDF)
      return "TF_LIDF";
    if(preprocessing == L1)
      return "L1";
    if(preprocessing == L2)
      return "L2";
    if(preprocessing == ROW_L1)
      return "ROW_L1";
    if(preprocessing == ROW_L2)
      return "ROW_L2";
    if(preprocessing == ROW_L1_TFIDF)
      return "ROW_L1_TFIDF";
    if(preprocessing == ROW_L2_TFIDF)
      return "ROW_L2_TFIDF";
    if(preprocessing == L2TFIDF)
      return "L2TFIDF";
    if(preprocessing == LTC) 
      return "LTC";
    return INVALIDSTR;
  }
  /**
   * Splits on a regex tab; String.split drops trailing empty fields, so a line that ends in tabs
   * yields fewer elements.
   */
  public static final String[] tabDelimSplit(String line) { return line.split("\\t"); }
  /**
   * A feature entry is expected as feature, then the literal " -#- ", then the count;
   * makeFeatureVector reads parts 0 and 1.
   */
  public static final String[] featureValueSplit(String featureValue) {
    return featureValue.split(" -#- ");
  }
  public static FeatureVector makeFeatureVector(String[] bits, int preprocessing, Alphabet featureAlphabet, Map<String,Double> featIDFs, Map<String,Double> featRowNormSums) {
    // countSum is the L1 total of the kept raw counts and is used by the TF-style modes.
    // l2CountSum holds the squared counts for L2 and L2TFIDF, and for LTC it later holds the
    // squared weighted values.
    double countSum = 0.0;
    double l2CountSum = 0.0;
    List<Double> vecValues = new ArrayList<Double>(bits.length-1);
    List<Integer> vecIndices = new ArrayList<Integer>(bits.length-1);
    // Element 0 of bits is never read; only elements 1 onward are parsed as feature/count pairs.
    // An entry without the " -#- " separator throws ArrayIndexOutOfBoundsException, and a
    // non-numeric count throws NumberFormatException.
    for(int i = 1; i < bits.length; i++) {
      String[] featCount = featureValueSplit(bits[i]);
      String feature = featCount[0];
      double rawCount = Double.parseDouble(featCount[1]);
      // Looks up the index without adding, so the Alphabet is not grown here. Features absent from
      // it come back as -1 and are dropped, as are zero counts, so neither adds to countSum.
      int featIdx = featureAlphabet.lookupIndex(feature,false);
      if(featIdx > -1 && rawCount != 0.0) {
        vecIndices.add(featIdx);
        vecValues.add(rawCount);
        countSum += rawCount;
        if(preprocessing == L2 || preprocessing == L2TFIDF)
          l2CountSum += rawCount*rawCount;
      }
    }
    // For L2 and L2TFIDF the sum of squares becomes the Euclidean norm now. For LTC the
    // accumulator is kept at zero because its norm is taken over the weighted values inside the
    // switch.
    if(preprocessing == L2 || preprocessing == L2TFIDF)
      l2CountSum = Math.sqrt(l2CountSum);
    else if(preprocessing == LTC)
      l2CountSum = 0.0;
    // Index and value arrays stay parallel and keep the order in which features appeared in bits.
    // If every feature was dropped, both are empty and the switch below never runs.
    int numFeatInVector = vecIndices.size();
    double[] values = new double[numFeatInVector];
    int[] indices = new int[numFeatInVector];
    for(int i = 0; i < numFeatInVector; i++) {
      indices[i] = vecIndices.get(i);
      // The mode is checked per kept feature, so an unknown code only throws once at least one
      // feature survives; for an empty vector it returns an empty FeatureVector. Example for bits
      // [x, "a -#- 3", "b -#- 1"]: BASE gives 3,1; LOG_COUNT gives ln4≈1.386, ln2≈0.693; L1 gives
      // 0.75,0.25; L2 divides by sqrt(10)≈3.162, giving about 0.949,0.316.
      switch(preprocessing) {
      case BASE : 
        values[i] = vecValues.get(i); 
        break;
      case LOG_COUNT :
        values[i] = Math.log(1.0+vecValues.get(i));
        break;
      case TFIDF: 
        // Relative frequency times IDF. Example: count 3 of 4 with an IDF of 2 gives 0.75*2=1.5.
        // Every kept feature must have an IDF entry, or unboxing the missing Double throws
        // NullPointerException.
        values[i] = (vecValues.get(i)/countSum)*featIDFs.get((String)featureAlphabet.lookupObject(indices[i]));
        break;
      case LTFIDF:
        values[i] = Math.log(1.0+vecValues.get(i)/countSum)*featIDFs.get((String)featureAlphabet.lookupObject(indices[i]));
        values[i] = values[i]; 
        break;
      case BLT_TFIDF:
        values[i] = Math.log(1.0+vecValues.get(i)/countSum)*featIDFs.get((String)featureAlphabet.lookupObject(indices[i])); 
        break;
      case LT_TF:
        // Damped relative frequency without IDF: 3 of 4 gives ln(1.75)≈0.560.
        values[i] = Math.log(1.0+vecValues.get(i)/countSum);
        break;
      case TF_LIDF:
        // Here the logarithm is applied to the IDF, not the frequency: 0.75 with an IDF of 2 gives
        // 0.75*ln3≈0.824.
        values[i] = (vecValues.get(i)/countSum)*Math.log(1.0+featIDFs.get((String)featureAlphabet.lookupObject(indices[i])));
        break;
      case ROW_L1_TFIDF:
        // Divides by the per-feature total from featRowNormSums instead of the vector's own sum,
        // then scales by IDF; both maps need an entry for every kept feature.
        values[i] = (vecValues.get(i)/featRowNormSums.get((String)featureAlphabet.lookupObject(indices[i])));
        values[i] *= featIDFs.get((String)featureAlphabet.lookupObject(indices[i]));
        break;
      case L1:
        values[i] = (vecValues.get(i))/countSum;
        break;
      case L2:
        values[i] = (vecValues.get(i))/l2CountSum;
        break;
      case ROW_L1: 
        // ROW_L1 and ROW_L2 run the same division, so any difference between them comes from the
        // featRowNormSums values the caller supplies.
        values[i] = vecValues.get(i)/featRowNormSums.get((String)featureAlphabet.lookupObject(indices[i]));
        break;
      case ROW_L2:
        values[i] = vecValues.get(i)/featRowNormSums.get((String)featureAlphabet.lookupObject(indices[i]));
        break;
      case ROW_L2_TFIDF: 
        values[i] = vecValues.get(i)/featRowNormSums.get((String)featureAlphabet.lookupObject(indices[i]));
        values[i] *= featIDFs.get((String)featureAlphabet.lookupObject(indices[i]));
        break;
      case L2TFIDF: values[i] = vecValues.get(i)/l2CountSum;
        values[i] *= featIDFs.get((String)featureAlphabet.lookupObject(indices[i]));
        break;
      case LTC: 
        // Same log-frequency times IDF weight as LTFIDF and BLT_TFIDF; each weight's square is
        // also added so the final block can scale the vector to unit Euclidean length.
        values[i] = Math.log(1.0+vecValues.get(i)/countSum)*featIDFs.get((String)featureAlphabet.lookupObject(indices[i]));
        l2CountSum += values[i]*values[i];
        break;
      default:
        throw new RuntimeException("Unmapped preprocessing identifier:\t"+preprocessing);
      }
    }
    // Finishes LTC by dividing each weight by the norm. Example: weights 3 and 4 give a norm of 5,
    // so the values become 0.6 and 0.8. An infinite or NaN norm only prints an error, and the
    // values stay unnormalised.
    if(preprocessing == LTC) {
      l2CountSum = Math.sqrt(l2CountSum);
      if(Double.isInfinite(l2CountSum) || Double.isNaN(l2CountSum)) 
        System.err.println("ERROR: Infinite or NaN l2CountSum when doing LTC normalization ("+l2CountSum+").");
      else {
        for(int i = 0; i < numFeatInVector; i++) {
          values[i] /= l2CountSum;
        }
      }
    }
    return new FeatureVector(featureAlphabet, indices, values);
  }
  /**
   * Keeps only the entries whose feature index is in preSelectedFeatures. A null selection or an
   * empty vector returns the same instance rather than a copy.
   */
  public static FeatureVector featureSelectVector(Alphabet featureAlphabet, Set<Integer> preSelectedFeatures, FeatureVector fv) {
    if(preSelectedFeatures == null || fv.numLocations() == 0)
      return fv;
    int[] fvIndices = fv.getIndices();
    List<Integer> selectedIndices = new ArrayList<Integer>();
    List<Double> selectedValues = new ArrayList<Double>();
    for(int i = 0; i < fvIndices.length; i++) {
      int fvIdx = fvIndices[i];
      // fv.value is given the feature index, not the position, so each kept value is looked up by
      // feature. Kept entries stay in the order they had in fv.
      if(preSelectedFeatures.contains(fvIdx)) {
        selectedIndices.add(fvIdx);
        selectedValues.add(fv.value(fvIdx));
      }
    }
    int numSelectedFeats = selectedIndices.size();
    int[] indices = new int[numSelectedFeats];
    double[] values = new double[numSelectedFeats];
    for(int i = 0; i < numSelectedFeats; i++) {
      indices[i] = selectedIndices.get(i);
      values[i] = selectedValues.get(i);
    }
    // The result is built against the passed featureAlphabet, which should be the one fv's indices
    // refer to.
    return new FeatureVector(featureAlphabet,indices,values);
  }
  /**
   * Copies element by element; a null element throws NullPointerException when unboxed. The Double
   * version below follows the same rule.
   */
  public static int[] unwrapIntegerListAsArray(List<Integer> lst) {
    int[] unwrapped = new int[lst.size()];
    for(int i = 0; i < lst.size(); i++)
      unwrapped[i] = lst.get(i);
    return unwrapped;
  }
  public static double[] unwrapDoubleListAsArray(List<Double> lst) {
    double[] unwrapped = new double[lst.size()];
    for(int i = 0; i < lst.size(); i++)
      unwrapped[i] = lst.get(i);
    return unwrapped;
  }
  /**
   * Reorders the two parallel arrays in place by ascending key, carrying each value with its key.
   * Null arrays or unequal lengths throw IllegalArgumentException before anything changes.
   */
  public static void sortKeysInAscendingOrder(int[] keys, double[] values) {
    if(keys == null || values == null || keys.length != values.length) {
      throw new IllegalArgumentException("Cannot have null keys,values or keys" +
          " and values length do not agree.");
    }
    // The TreeMap sorts the keys, and for a repeated key the later value replaces the earlier one.
    // The map then holds fewer entries than the arrays, and the trailing positions are left as
    // they were. Example: keys [3,1,3] with values [a,b,c] become keys [1,3,3] and values [b,c,c].
    Map<Integer,Double> key2value = new TreeMap<Integer,Double>();
    for(int i = 0; i < keys.length; i++) {
      key2value.put(keys[i],values[i]);
    }
    int i = 0;
    Set<Integer> key2value_keyset = key2value.keySet();
    for(Integer key : key2value_keyset) {
      keys[i] = key;
      values[i] = key2value.get(key);
      i++;
    }
  }
  public static String reverse(String s) {
    StringBuilder sb = new StringBuilder(s);
    return sb.reverse().toString();
  }
  /**
   * Inserts a comma after every third digit counted from the right by working on the reversed
   * text, then reverses back. Example: 1234567 reversed is 7654321, grouped as 765,432,1, and
   * reversed again gives 1,234,567.
   */
  public static String pnum(int number) {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    for(char c : reverse(number+"").toCharArray()) {
      sb.append(c);
      i++;
      if(i % 3 == 0)
        sb.append(",");
    }
    sb = sb.reverse();
    // When the digit count is a multiple of three, the grouping leaves a comma in front, e.g.
    // 123456 becomes ",123,456", so that comma is removed.
    if(sb.charAt(0) == ',')
      return sb.substring(1).toString();
    return sb.toString();
  }
  public static String pnum(double number) {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    // The integer part comes from an int cast, which truncates toward zero, so 1234.9 is grouped
    // as 1,234.
    int num = (int)number;
    // BigDecimal.toPlainString turns the shortest Double.toString form into plain digits without
    // exponent notation, so the fraction shows the digits of that short form; 1234.5 becomes
    // 1,234.5 and 3.0 becomes 3.0.
    String plain = new BigDecimal(Double.toString(number)).toPlainString();
    // When the plain form has no decimal point, the fraction shown is "0".
    String fraction = plain.indexOf('.') < 0 ? "0" : plain.substring(plain.indexOf('.')+1);
    for(char c : reverse(num+"").toCharArray()) {
      sb.append(c);
      i++;
      if(i % 3 == 0)
        sb.append(",");
    }
    sb = sb.reverse();
    if(sb.charAt(0) == ',')
      return sb.substring(1).toString() + "." + fraction;
    return sb.toString() + "." + fraction;
  }
  public static boolean fileExists(String file) {
    return new File(file).exists();
  }
  /**
   * True only when the path exists and is a directory; fileExists above accepts files and
   * directories alike.
   */
  public static boolean directoryExists(String dir) {
    File f = new File(dir);
    if(f.exists() && f.isDirectory())
      return true;
    return false;
  }
  /**
   * Double.compare is used instead of plain comparison, so NaN is rejected, and so is -0.0,
   * because compare orders it below 0.0. Both ends, 0.0 and 1.0, are accepted.
   */
  public static boolean isProbability(double p) {
    if(Double.compare(p,1.0) <= 0 && Double.compare(p,0.0) >= 0) {
      return true;
    }
    return false;
  }
  
  // Maps each category to the set of its ancestor categories.
  public static Map<String,Set<String>> categoryAncestors() {
    // A new TreeMap is built on every call, so callers may change the result without affecting
    // later calls. Keys iterate in alphabetical order.
    Map<String,Set<String>> ancestors = new TreeMap<String,Set<String>>();
    Set<String> vals = new TreeSet<String>();
    // vals is reassigned to a fresh TreeSet before each put, so no two categories share a set.
    // Adding to vals without a new assignment would change the previous category's ancestors too.
    // An empty set marks a category with no listed ancestors.
    ancestors.put("mountain",vals);
    vals = new TreeSet<String>(); vals.add("bodypart"); 
    ancestors.put("lymphnode",vals);
    vals = new TreeSet<String>(); vals.add("vertebrate"); vals.add("animal"); 
    ancestors.put("fish",vals);
    vals = new TreeSet<String>();
    ancestors.put("profession",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("astronaut",vals);
    vals = new TreeSet<String>();
    ancestors.put("physiologicalcondition",vals);
    vals = new TreeSet<String>();
    ancestors.put("cave",vals);
    vals = new TreeSet<String>();
    ancestors.put("attraction",vals);
    vals = new TreeSet<String>();
    ancestors.put("religion",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("celebrity",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("personsouthamerica",vals);
    vals = new TreeSet<String>();
    ancestors.put("terroristorganization",vals);
    vals = new TreeSet<String>();
    ancestors.put("weatherphenomenon",vals);
    vals = new TreeSet<String>();
    ancestors.put("buildingmaterial",vals);
    vals = new TreeSet<String>();vals.add("sportsevent");
    ancestors.put("olympics",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("visualartist",vals);
    vals = new TreeSet<String>();
    ancestors.put("event",vals);
    vals = new TreeSet<String>();
    ancestors.put("protein",vals);
    vals = new TreeSet<String>();
    ancestors.put("chemical",vals);
    vals = new TreeSet<String>();
    ancestors.put("nonneginteger",vals);
    vals = new TreeSet<String>();
    ancestors.put("celltype",vals);
    vals = new TreeSet<String>();
    ancestors.put("abstractthing",vals);
    vals = new TreeSet<String>();
    ancestors.put("physicalaction",vals);
    vals = new TreeSet<String>();
    ancestors.put("convention",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("professor",vals);
    vals = new TreeSet<String>();vals.add("building"); 
    ancestors.put("hospital",vals);
    vals = new TreeSet<String>();vals.add("traditionalgame"); 
    ancestors.put("cardgame",vals);
    vals = new TreeSet<String>();
    ancestors.put("musicinstrument",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("personeurope",vals);
    vals = new TreeSet<String>();
    ancestors.put("musicgenre",vals);
    vals = new TreeSet<String>();
    ancestors.put("sportsequipment",vals);
    vals = new TreeSet<String>();vals.add("website");vals.add("company");vals.add("blog");vals.add("publication"); 
    ancestors.put("politicsblog",vals);
    vals = new TreeSet<String>();
    ancestors.put("date",vals);
    vals = new TreeSet<String>();vals.add("traditionalgame"); 
    ancestors.put("boardgame",vals);
    vals = new TreeSet<String>();vals.add("sportsevent"); 
    ancestors.put("sportsgame",vals);
    vals = new TreeSet<String>();
    ancestors.put("currency",vals);
    vals = new TreeSet<String>();vals.add("fruit");vals.add("food"); 
    ancestors.put("legume",vals);
    // Ancestors are listed in full, not derived: personus names both person and
    // personnorthamerica, and nothing here walks the chain. A new entry must therefore list every
    // ancestor itself.
    vals = new TreeSet<String>();vals.add("person"); vals.add("personnorthamerica"); 
    ancestors.put("personus",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("mlauthor",vals);
    vals = new TreeSet<String>();
    ancestors.put("programminglanguage",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("televisionstation",vals);
    vals = new TreeSet<String>();vals.add("consumerelectronicitem"); 
    ancestors.put("videogamesystem",vals);
    vals = new TreeSet<String>();
    ancestors.put("economicsector",vals);
    vals = new TreeSet<String>();vals.add("vertebrate"); vals.add("animal"); 
    ancestors.put("reptile",vals);
    vals = new TreeSet<String>();
    ancestors.put("agriculturalproduct",vals);
    vals = new TreeSet<String>();vals.add("attraction"); 
    ancestors.put("park",vals);
    vals = new TreeSet<String>();
    ancestors.put("species",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("televisionnetwork",vals);
    vals = new TreeSet<String>();vals.add("building");vals.add("company"); 
    ancestors.put("retailstore",vals);
    vals = new TreeSet<String>();vals.add("bodypart"); 
    ancestors.put("nerve",vals);
    vals = new TreeSet<String>();
    ancestors.put("researchproject",vals);
    vals = new TreeSet<String>();
    ancestors.put("politicsissue",vals);
    vals = new TreeSet<String>();vals.add("vertebrate"); vals.add("animal"); 
    ancestors.put("bird",vals);
    vals = new TreeSet<String>();
    ancestors.put("musicalbum",vals);
    vals = new TreeSet<String>();vals.add("bodypart"); 
    ancestors.put("braintissue",vals);
    vals = new TreeSet<String>();
    ancestors.put("weapon",vals);
    vals = new TreeSet<String>();vals.add("person"); vals.add("personnorthamerica"); 
    ancestors.put("personmexico",vals);
    vals = new TreeSet<String>();vals.add("fruit");vals.add("food"); 
    ancestors.put("nut",vals);
    vals = new TreeSet<String>();
    ancestors.put("gamescore",vals);
    vals = new TreeSet<String>();vals.add("food"); 
    ancestors.put("condiment",vals);
    vals = new TreeSet<String>();
    ancestors.put("professionalorganization",vals);
    vals = new TreeSet<String>();
    ancestors.put("tool",vals);
    vals = new TreeSet<String>();
    ancestors.put("musicartist",vals);
    vals = new TreeSet<String>();vals.add("product");vals.add("software"); 
    ancestors.put("videogame",vals);
    vals = new TreeSet<String>();vals.add("attraction"); 
    ancestors.put("transportation",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("scientist",vals);
    vals = new TreeSet<String>();vals.add("building");vals.add("attraction"); 
    ancestors.put("stadiumoreventvenue",vals);
    vals = new TreeSet<String>();vals.add("product"); 
    ancestors.put("software",vals);
    vals = new TreeSet<String>();
    ancestors.put("planet",vals);
    vals = new TreeSet<String>();
    ancestors.put("musicsong",vals);
    vals = new TreeSet<String>();
    ancestors.put("llcoordinate",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("bank",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("personafrica",vals);
    vals = new TreeSet<String>();
    ancestors.put("conference",vals);
    vals = new TreeSet<String>();vals.add("food"); 
    ancestors.put("fruit",vals);
    vals = new TreeSet<String>();
    ancestors.put("politicsgroup",vals);
    vals = new TreeSet<String>();vals.add("vertebrate"); vals.add("animal"); 
    ancestors.put("amphibian",vals);
    vals = new TreeSet<String>();
    ancestors.put("lake",vals);
    vals = new TreeSet<String>();vals.add("nongovorganization"); 
    ancestors.put("politicalparty",vals);
    vals = new TreeSet<String>();
    ancestors.put("agent",vals);
    vals = new TreeSet<String>();
    ancestors.put("country",vals);
    vals = new TreeSet<String>();
    ancestors.put("charactertrait",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("architect",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("creditunion",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("personaustralia",vals);
    vals = new TreeSet<String>();vals.add("product");vals.add("vehicle"); 
    ancestors.put("automobilemodel",vals);
    vals = new TreeSet<String>();
    ancestors.put("room",vals);
    vals = new TreeSet<String>();vals.add("product");vals.add("software"); 
    ancestors.put("mlsoftware",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("model",vals);
    vals = new TreeSet<String>();
    ancestors.put("clothing",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("monarch",vals);
    vals = new TreeSet<String>();vals.add("building"); 
    ancestors.put("trainstation",vals);
    vals = new TreeSet<String>();
    ancestors.put("visualartmovement",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("personnorthamerica",vals);
    vals = new TreeSet<String>();
    ancestors.put("island",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("farm",vals);
    vals = new TreeSet<String>();
    ancestors.put("sportsteam",vals);
    vals = new TreeSet<String>();
    ancestors.put("physicalcharacteristic",vals);
    vals = new TreeSet<String>();
    ancestors.put("organization",vals);
    vals = new TreeSet<String>();
    ancestors.put("filmfestival",vals);
    vals = new TreeSet<String>();
    ancestors.put("televisionshow",vals);
    vals = new TreeSet<String>();
    ancestors.put("animal",vals);
    vals = new TreeSet<String>();
    ancestors.put("physicsterm",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("automobilemaker",vals);
    vals = new TreeSet<String>();vals.add("bodypart"); 
    ancestors.put("muscle",vals);
    vals = new TreeSet<String>();
    ancestors.put("eventoutcome",vals);
    vals = new TreeSet<String>();
    ancestors.put("game",vals);
    vals = new TreeSet<String>();
    ancestors.put("geometricshape",vals);
    vals = new TreeSet<String>();vals.add("person"); vals.add("personnorthamerica"); 
    ancestors.put("personcanada",vals);
    vals = new TreeSet<String>();
    ancestors.put("school",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("female",vals);
    vals = new TreeSet<String>();
    ancestors.put("color",vals);
    vals = new TreeSet<String>();vals.add("fruit");vals.add("food"); 
    ancestors.put("grain",vals);
    vals = new TreeSet<String>();vals.add("date"); 
    ancestors.put("dateliteral",vals);
    vals = new TreeSet<String>();
    ancestors.put("tradeunion",vals);
    vals = new TreeSet<String>();
    ancestors.put("nongovorganization",vals);
    vals = new TreeSet<String>();
    ancestors.put("mediatype",vals);
    vals = new TreeSet<String>();
    ancestors.put("cognitiveactions",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("comedian",vals);
    vals = new TreeSet<String>();
    ancestors.put("person",vals);
    vals = new TreeSet<String>();vals.add("animal"); 
    ancestors.put("invertebrate",vals);
    vals = new TreeSet<String>();
    ancestors.put("recipe",vals);
    vals = new TreeSet<String>();
    ancestors.put("militaryeventtype",vals);
    vals = new TreeSet<String>();
    ancestors.put("street",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("actor",vals);
    vals = new TreeSet<String>();vals.add("invertebrate"); vals.add("arthropod"); vals.add("animal"); 
    ancestors.put("insect",vals);
    vals = new TreeSet<String>();
    ancestors.put("city",vals);
    vals = new TreeSet<String>();
    ancestors.put("mlarea",vals);
    vals = new TreeSet<String>();vals.add("building"); 
    ancestors.put("airport",vals);
    vals = new TreeSet<String>();
    ancestors.put("perceptionevent",vals);
    vals = new TreeSet<String>();vals.add("building"); 
    ancestors.put("placeofworship",vals);
    vals = new TreeSet<String>();vals.add("attraction"); 
    ancestors.put("zoo",vals);
    vals = new TreeSet<String>();vals.add("food"); 
    ancestors.put("candy",vals);
    vals = new TreeSet<String>();vals.add("conference"); 
    ancestors.put("mlconference",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("criminal",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("musician",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("chef",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("journalist",vals);
    vals = new TreeSet<String>();
    ancestors.put("mlmetric",vals);
    vals = new TreeSet<String>();
    ancestors.put("humanagent",vals);
    vals = new TreeSet<String>();
    ancestors.put("bodypart",vals);
    vals = new TreeSet<String>();
    ancestors.put("visualartform",vals);
    vals = new TreeSet<String>();
    ancestors.put("hobby",vals);
    vals = new TreeSet<String>();vals.add("building");vals.add("attraction"); 
    ancestors.put("museum",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("director",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("personbylocation",vals);
    vals = new TreeSet<String>();vals.add("vertebrate"); vals.add("animal"); 
    ancestors.put("mammal",vals);
    vals = new TreeSet<String>();
    ancestors.put("emotion",vals);
    vals = new TreeSet<String>();
    ancestors.put("perceptionaction",vals);
    vals = new TreeSet<String>();
    ancestors.put("sportsevent",vals);
    vals = new TreeSet<String>();
    ancestors.put("county",vals);
    vals = new TreeSet<String>();vals.add("attraction"); 
    ancestors.put("aquarium",vals);
    vals = new TreeSet<String>();vals.add("date"); 
    ancestors.put("month",vals);
    vals = new TreeSet<String>();
    ancestors.put("householditem",vals);
    vals = new TreeSet<String>();vals.add("invertebrate"); vals.add("arthropod"); vals.add("animal"); 
    ancestors.put("arachnid",vals);
    vals = new TreeSet<String>();vals.add("householditem"); 
    ancestors.put("kitchenitem",vals);
    vals = new TreeSet<String>();
    ancestors.put("language",vals);
    vals = new TreeSet<String>();vals.add("food"); 
    ancestors.put("vegetable",vals);
    vals = new TreeSet<String>();vals.add("company");vals.add("publication"); 
    ancestors.put("newspaper",vals);
    vals = new TreeSet<String>();vals.add("attraction"); 
    ancestors.put("port",vals);
    vals = new TreeSet<String>();
    ancestors.put("plant",vals);
    vals = new TreeSet<String>();
    ancestors.put("highschool",vals);
    vals = new TreeSet<String>();
    ancestors.put("buildingfeature",vals);
    vals = new TreeSet<String>();vals.add("product"); 
    ancestors.put("vehicle",vals);
    vals = new TreeSet<String>();
    ancestors.put("fungus",vals);
    vals = new TreeSet<String>();
    ancestors.put("academicfield",vals);
    vals = new TreeSet<String>();
    ancestors.put("lyrics",vals);
    vals = new TreeSet<String>();
    ancestors.put("ethnicgroup",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("ceo",vals);
    vals = new TreeSet<String>();vals.add("invertebrate"); vals.add("animal"); 
    ancestors.put("arthropod",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("judge",vals);
    vals = new TreeSet<String>();
    ancestors.put("nonprofitorganization",vals);
    vals = new TreeSet<String>();
    ancestors.put("sociopolitical",vals);
    vals = new TreeSet<String>();
    ancestors.put("archaea",vals);
    vals = new TreeSet<String>();vals.add("bodypart"); 
    ancestors.put("artery",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("athlete",vals);
    vals = new TreeSet<String>();vals.add("product"); 
    ancestors.put("personalcareitem",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("male",vals);
    vals = new TreeSet<String>();
    ancestors.put("everypromotedthing",vals);
    vals = new TreeSet<String>();
    ancestors.put("zipcode",vals);
    vals = new TreeSet<String>();
    ancestors.put("movie",vals);
    vals = new TreeSet<String>();
    ancestors.put("product",vals);
    vals = new TreeSet<String>();
    ancestors.put("politicaloffice",vals);
    vals = new TreeSet<String>();vals.add("invertebrate"); vals.add("arthropod"); vals.add("animal"); 
    ancestors.put("crustacean",vals);
    vals = new TreeSet<String>();vals.add("traditionalgame"); 
    ancestors.put("parlourgame",vals);
    vals = new TreeSet<String>();
    ancestors.put("item",vals);
    vals = new TreeSet<String>();
    ancestors.put("bacteria",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("personasia",vals);
    vals = new TreeSet<String>();vals.add("food"); 
    ancestors.put("bakedgood",vals);
    vals = new TreeSet<String>();
    ancestors.put("location",vals);
    vals = new TreeSet<String>();
    ancestors.put("mlalgorithm",vals);
    vals = new TreeSet<String>();
    ancestors.put("beach",vals);
    vals = new TreeSet<String>();
    ancestors.put("stateorprovince",vals);
    vals = new TreeSet<String>();
    ancestors.put("creativework",vals);
    vals = new TreeSet<String>();vals.add("householditem"); 
    ancestors.put("furniture",vals);
    vals = new TreeSet<String>();vals.add("sportsevent"); 
    ancestors.put("race",vals);
    vals = new TreeSet<String>();
    ancestors.put("politicsbill",vals);
    vals = new TreeSet<String>();
    ancestors.put("mldataset",vals);
    vals = new TreeSet<String>();
    ancestors.put("trail",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("recordlabel",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("writer",vals);
    vals = new TreeSet<String>();
    ancestors.put("governmentorganization",vals);
    vals = new TreeSet<String>();
    ancestors.put("musicfestival",vals);
    vals = new TreeSet<String>();vals.add("invertebrate"); vals.add("animal"); 
    ancestors.put("mollusk",vals);
    vals = new TreeSet<String>();
    ancestors.put("awardtrophytournament",vals);
    vals = new TreeSet<String>();vals.add("food"); 
    ancestors.put("beverage",vals);
    vals = new TreeSet<String>();
    ancestors.put("food",vals);
    vals = new TreeSet<String>();
    ancestors.put("company",vals);
    vals = new TreeSet<String>();
    ancestors.put("medicalprocedure",vals);
    vals = new TreeSet<String>();
    ancestors.put("consumerelectronicitem",vals);
    vals = new TreeSet<String>();vals.add("building"); 
    ancestors.put("bridge",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("radiostation",vals);
    vals = new TreeSet<String>();vals.add("sportsevent"); 
    ancestors.put("grandprix",vals);
    // The longest chain in the table: politicianus lists politician, person, personus and
    // personnorthamerica explicitly, matching what following each of those entries in turn would
    // reach.
    vals = new TreeSet<String>();vals.add("politician");vals.add("person"); vals.add("personus");vals.add("personnorthamerica"); 
    ancestors.put("politicianus",vals);
    vals = new TreeSet<String>();
    ancestors.put("officeitem",vals);
    vals = new TreeSet<String>();
    ancestors.put("highway",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("biotechcompany",vals);
    vals = new TreeSet<String>();
    ancestors.put("mountainrange",vals);
    vals = new TreeSet<String>();vals.add("product"); 
    ancestors.put("automobileengine",vals);
    vals = new TreeSet<String>();vals.add("website");vals.add("company");vals.add("publication"); 
    ancestors.put("blog",vals);
    vals = new TreeSet<String>();vals.add("physiologicalcondition"); 
    ancestors.put("disease",vals);
    vals = new TreeSet<String>();vals.add("building");vals.add("company"); 
    ancestors.put("restaurant",vals);
    vals = new TreeSet<String>();vals.add("bodypart"); 
    ancestors.put("vein",vals);
    vals = new TreeSet<String>();vals.add("company");vals.add("publication"); 
    ancestors.put("magazine",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("politician",vals);
    vals = new TreeSet<String>();vals.add("building"); 
    ancestors.put("skyscraper",vals);
    vals = new TreeSet<String>();vals.add("food"); 
    ancestors.put("meat",vals);
    vals = new TreeSet<String>();vals.add("bodypart"); 
    ancestors.put("bone",vals);
    vals = new TreeSet<String>();vals.add("physiologicalcondition"); 
    ancestors.put("nondiseasecondition",vals);
    vals = new TreeSet<String>();vals.add("date"); 
    ancestors.put("dayofweek",vals);
    vals = new TreeSet<String>();vals.add("building");vals.add("attraction"); 
    ancestors.put("monument",vals);
    vals = new TreeSet<String>();
    ancestors.put("militaryconflict",vals);
    vals = new TreeSet<String>();
    ancestors.put("poem",vals);
    vals = new TreeSet<String>();
    ancestors.put("landscapefeatures",vals);
    vals = new TreeSet<String>();
    ancestors.put("sportsleague",vals);
    vals = new TreeSet<String>();vals.add("product"); 
    ancestors.put("drug",vals);
    vals = new TreeSet<String>();vals.add("building"); 
    ancestors.put("shoppingmall",vals);
    vals = new TreeSet<String>();
    ancestors.put("university",vals);
    vals = new TreeSet<String>();
    ancestors.put("building",vals);
    vals = new TreeSet<String>();
    ancestors.put("website",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("coach",vals);
    vals = new TreeSet<String>();vals.add("animal"); 
    ancestors.put("vertebrate",vals);
    vals = new TreeSet<String>();
    ancestors.put("sport",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("publication",vals);
    vals = new TreeSet<String>();vals.add("company"); 
    ancestors.put("mediacompany",vals);
    vals = new TreeSet<String>();
    ancestors.put("election",vals);
    vals = new TreeSet<String>();vals.add("attraction"); 
    ancestors.put("skiarea",vals);
    vals = new TreeSet<String>();
    ancestors.put("traditionalgame",vals);
    vals = new TreeSet<String>();
    ancestors.put("book",vals);
    vals = new TreeSet<String>();
    ancestors.put("continent",vals);
    vals = new TreeSet<String>();vals.add("building");vals.add("company"); 
    ancestors.put("hotel",vals);
    vals = new TreeSet<String>();vals.add("person"); 
    ancestors.put("personantarctica",vals);
    vals = new TreeSet<String>();
    ancestors.put("river",vals);
    // The keys are not filtered through notUsingLabels, so this map can hold categories that
    // categories() leaves out, such as abstractthing or agent.
    return ancestors;
  }
  
  // All categories, with the notUsingLabels subtracted from the set.
  public static Set<String> categories() {
    // The master list of candidate category names; only those absent from notUsingLabels survive
    // into the returned set.
    String[] categories = {
        "everypromotedthing", "abstractthing", "academicfield", 
        "awardtrophytournament", "boardgame", "book", "buildingmaterial", "cardgame", 
        "celltype", "charactertrait", "chemical", "cognitiveactions", "conference", 
        "mlconference", "currency", "date", "dayofweek", "month", "disease", 
        "economicsector", "emotion", "ethnicgroup", "event", "election", 
        "sportsevent", "sportsgame", "eventoutcome", "geometricshape", "hobby", 
        "medicalprocedure", "militaryeventtype", "mlalgorithm", "mlarea", "mldataset", 
        "mlmetric", "mlsoftware", "movie", "musicalbum", "musicgenre", 
        "perceptionaction", "perceptionevent", "physicalaction", "physicalcharacteristic", 
        "physicsterm", "profession", "protein", "religion", "sociopolitical", 
        "sport", "visualartform", "visualartmovement", "weatherphenomenon", 
        "agent", "animal", "invertebrate", "arthropod", "vertebrate", "amphibian", 
        "bird", "fish", "mammal", "reptile", "musicartist", "organization", "company", 
        "mediacompany", "publication", "magazine", "newspaper", "radiostation", 
        "recordlabel", "televisionnetwork", "televisionstation", "website", "blog", 
        "professionalorganization", "sportsleague", "sportsteam", "university", 
        "person", "actor", "athlete", "celebrity", "ceo", "chef", "coach", "female", 
        "journalist", "male", "mlauthor", "musician", "politician", "scientist", 
        "visualartist", "writer", "item", "bodypart", "buildingfeature", "clothing", 
        "consumerelectronicitem", "food", "bakedgood", "beverage", "candy", "condiment", 
        "fruit", "vegetable", "fungus", "furniture", "householditem", "kitchenitem", 
        "mediatype", "musicinstrument", "officeitem", "personalcareitem", "plant", 
        "product", "videogame", "sportsequipment", "tool", "vehicle", "location", 
        "building", "hotel", "monument", "museum", "restaurant", "stadiumoreventvenue", 
        "city", "continent", "country", "lake", "landscapefeatures", "mountain", 
        "mountainrange", "park", "river", "room", "stateorprovince", "street", "zipcode", 
        "politicaloffice", "color", "automobileengine", "drug", "language", "tradeunion", 
        "astronaut", "architect", "comedian", "model", "judge", "criminal", "monarch", 
        "airport", "bridge", "shoppingmall", "hospital", "skyscraper", "cave", 
        "skiarea", "nonprofitorganization", "software", "creativework", "televisionshow", 
        "musicsong", "bone", "nerve", "muscle", "lymphnode", "braintissue", "artery", 
        "vein", "weapon", "filmfestival", "militaryconflict", "musicfestival", 
        "convention", "race", "grandprix", "olympics", "highway", "planet", "species", 
        "archaea", "bacteria", "mollusk", "arachnid", "insect", "crustacean", "nut", 
        "legume", "grain", "county", "videogamesystem", "zoo", "attraction", 
        "programminglanguage", "automobilemaker", "automobilemodel", "governmentorganization", 
        "politicalparty", "terroristorganization", "dateliteral", "gamescore", 
        "nonneginteger", "school", "personbylocation", "personafrica", "personantarctica", 
        "personasia", "personaustralia", "personeurope", "personnorthamerica", 
        "personsouthamerica", "personus", "personmexico", "personcanada", "politicianus", 
        "politicsgroup", "nongovorganization", "politicsbill", "politicsissue", 
        "politicsblog", "beach", "island", "aquarium", "trainstation", "port", 
        "transportation", "llcoordinate", "recipe", "trail", "highschool", "director", 
        "retailstore", "game", "traditionalgame", "parlourgame", "researchproject", "meat",
        "professor", "placeofworship", "lyrics", "poem", "humanagent", "physiologicalcondition", 
        "nondiseasecondition", "biotechcompany", "bank", "creditunion", "farm", 
        "agriculturalproduct"
    };
    // The TreeSet puts the names in alphabetical order and absorbs repeats. notUsingLabels is a
    // static field initialised later in the class body, so this method works once class
    // initialisation is done; a static initialiser placed above it that called categories() would
    // see null.
    Set<String> cats = new TreeSet<String>();
    for(int i = 0; i < categories.length; i++) {
        if(!notUsingLabels.contains(categories[i])) {
            cats.add(categories[i]);
        }
    }
    return cats;
  }
  public static Alphabet freebaseCategoryAlphabet() {
    return categoryAlphabet();
  }
  /**
   * Gives each kept category an index in the alphabetical order of categories(), starting at 0,
   * then stops growth. Later lookups of unknown names therefore do not add entries. A new Alphabet
   * is built per call, and freebaseCategoryAlphabet returns the same kind of result.
   */
  public static Alphabet categoryAlphabet() {
    Alphabet lblAlph = new Alphabet();
    Set<String> cats = categories();
    for(String c : cats) {
      lblAlph.lookupIndex(c,true);
    }
    lblAlph.stopGrowth();
    return lblAlph;
  }
  /**
   * A fixed, public, mutable array of category names kept in the order written; it is not filtered
   * through notUsingLabels.
   */
  public static String[] categories1K = {
      "academicfield", 
      "academicfield", 
      "airport", 
      "animal", 
      "artery", 
      "athlete", 
      "attraction", 
      "automobilemodel", 
      "beverage", 
      "blog", 
      "boardgame", 
      "bodypart", 
      "bone", 
      "book", 
      "building", 
      "buildingmaterial", 
      "celebrity", 
      "chemical", 
      "city", 
      "clothing", 
      "color", 
      "company", 
      "country", 
      "county", 
      "disease", 
      "drug", 
      "economicsector", 
      "ethnicgroup", 
      "food", 
      "governmentorganization", 
      "hospital", 
      "hotel", 
      "island", 
      "lake", 
      "landscapefeatures", 
      "language", 
      "magazine", 
      "medicalprocedure", 
      "monarch", 
      "monument", 
      "mountain", 
      "mountainrange", 
      "movie", 
      "muscle", 
      "museum", 
      "musicalbum", 
      "musicartist", 
      "musicfestival", 
      "musicgenre", 
      "musician", 
      "musicinstrument", 
      "musicsong", 
      "nerve", 
      "newspaper", 
      "nonprofitorganization", 
      "park", 
      "person", 
      "poem", 
      "politicaloffice", 
      "politicalparty", 
      "politician", 
      "profession", 
      "programminglanguage", 
      "protein", 
      "radiostation", 
      "recordlabel", 
      "religion", 
      "restaurant", 
      "river", 
      "shoppingmall", 
      "skyscraper", 
      "sport", 
      "sportsequipment", 
      "sportsleague", 
      "sportsteam", 
      "stadiumoreventvenue", 
      "televisionshow", 
      "televisionstation", 
      "traditionalgame", 
      "transportation", 
      "university", 
      "vein", 
      "videogame", 
      "videogamesystem", 
      "visualartform", 
      "visualartist", 
      "visualartmovement", 
      "website", 
      "writer"
  };
  
  // Category and relation names that are left out of categories().
  public static final ImmutableSet<String> notUsingLabels = ImmutableSet.of(
      "abstractthing", "agent", "continent", "creativework", 
      "dateliteral", "dayofweek", 
      "event", "everypromotedthing", "game", "gamescore", "humanagent", "item", "llcoordinate", 
      "location", "mediacompany", "militaryeventtype", "month", "nonneginteger", "organization", 
      "personbylocation", "politicsgroup", "school", "species", "televisionnetwork", "zoo", 
      "acquiredby", 
      "agenthierarchicallyaboveagent", 
      "agenthierarchicallybelowagent",
      "agentinteractswithagent",
      "agentleadsorganization",
      "agentrelatedtolocation",
      "agentrepresentsorganization",
      "agentworkedondrug",
      "ageofperson",
      "agriculturalproductproducedbyfarm",
      "animalpredators",
      "animaltypehasanimal",
      "automodelproducedbymaker",
      "awayteamingame",
      "bodypartwithinbodypart",
      "brotherof",
      "chemicaltypehaschemical",
      "cityaquariums",
      "cityattractions",
      "citycapitalofstate",
      "citycontainsbuilding",
      "cityhasairport",
      "cityhascompanyoffice",
      "cityhashospital",
      "cityhasshoppingmall",
      "cityhasstreet",
      "cityhastrainstation",
      "cityhastransportation",
      "cityhotels",
      "citylanguage",
      "citymuseums",
      "citynewspaper",
      "cityofpersonbirth",
      "cityparks",
      "cityradiostation",
      "cityrestaurants",
      "citysportsteams",
      "citystadiums",
      "citytelevisionstation",
      "cityuniversities",
      "cityzoos",
      "coachesathlete",
      "companiesheadquarteredhere",
      "companyceo",
      "controlledbyagent",
      "countrycapital",
      "countrycities",
      "countrycontainsfarm",
      "countryhascitizen",
      "countryhascompanyoffice",
      "countrylanguage",
      "countryleader",
      "countrystates",
      "createdbyagent",
      "creativeworkcontributedtobyagent",
      "currencycountry",
      "dateatwhichexistsitem",
      "dateatwhichexistslocation",
      "dateevent",
      "dateof",
      "dateofevent",
      "dateofpersonbirth",
      "dateofpersondeath",
      "dateofsportsgame",
      "deathageofperson",
      "economicsectorcompany",
      "equipmentusedbysport",
      "eventcausedbyagent",
      "eventcausedbyevent",
      "eventhasparticipantagent",
      "eventinvolveditem",
      "eventsupereventof",
      "generalizationof",
      "hasfamilymember",
      "hometeamingame",
      "husbandof",
      "instrumentplayedbymusician",
      "inverseofdateofevent",
      "issueofpoliticsbill",
      "issueofpoliticsgroup",
      "iteminvolvedwithagent",
      "itemusedwithitem",
      "jobpositionheldbyperson",
      "latitudelongitude",
      "latitudelongitudeof",
      "leaderofcountry",
      "leaguecoaches",
      "leagueplayers",
      "leagueteams",
      "locatedat",
      "locationactedinbyagent",
      "locationactedinbyorganization",
      "locationcontainslocation",
      "locationofevent",
      "locationofitemuse",
      "locationofpersonbirth",
      "locationrelatedtoagent",
      "locationrepresentedbypolitician",
      "locationresidenceofperson",
      "loseringame",
      "losingscoreofsportsgame",
      "mlauthorexpertin",
      "mlsoftwareauthor",
      "moviedirectedbydirector",
      "moviestaractor",
      "musicartistmusician",
      "musicgenreartist",
      "officeheldbypolitician",
      "officeheldbypoliticianus",
      "organizationactsinlocation",
      "organizationhasagent",
      "organizationhasperson",
      "organizationleadbyagent",
      "organizationleadbyperson",
      "organizationnamehasacronym",
      "organizationrepresentedbyagent",
      "ownedbyagent",
      "personhasbiologicalfather",
      "personhasbiologicalmother",
      "personhasfather",
      "personhasmother",
      "personhasparent",
      "personhiredbyorganization",
      "personterminatedbyorganization",
      "physiologicalconditionpossiblytreatedbydrug",
      "physiologicalconditionstudedbyperson",
      "players",
      "politicalgroupofpolitician",
      "politicalgroupofpoliticianus",
      "politicianendorsedbypolitician",
      "politicianendorsespolitician",
      "politicianmemberofpoliticsgroup",
      "politiciansponsoredpoliticsbill",
      "politicianusendorsespoliticianus",
      "politicianussponsoredpoliticsbill",
      "politicsbillsponsoredbypolitician",
      "producedby",
      "productinstances",
      "professiontypehasprofession",
      "proxyof",
      "publicationjournalist",
      "publicationwritesabout",
      "relatedto",
      "releasedateexpectedfordrug",
      "religionusesplaceofworship",
      "riverflowsthroughcity",
      "schoolattendedbyperson",
      "schoolgraduatedperson",
      "scoreofsportsgame",
      "sideeffectcausedbydrug",
      "sisterof",
      "sportsportsgameexample",
      "sportteam",
      "stadiumhometeam",
      "stadiumhometoathlete",
      "stadiumhometoleague",
      "stadiumhometosport",
      "statecontainscity",
      "statecontainsfarm",
      "statehaslake",
      "statehasmountain",
      "superpartof",
      "superpartoforganization",
      "teamcoach",
      "teamingame",
      "teammember",
      "televisioncompanyaffiliate",
      "toolusedbyprofession",
      "trophywonbycoaches",
      "trophywonbyteam",
      "typeproducedby",
      "universityhasacademicprogram",
      "universityoperatesinlanguage",
      "vehicletypehasvehicle",
      "visualartformartist",
      "visualartmovementartist",
      "websiteoperatedbyagent",
      "wifeof",
      "winneringame",
      "winningscoreofsportsgame",
      "worker",
      "writerwrotebook",
      "yearofmarriage"
  );
	/**
	 * Builds a closed Alphabet of context strings from tab-separated lines of context, frequency
	 * and uniqueness. A context is kept only when both numbers are strictly above their
	 * thresholds.
	 */
	public static Alphabet contextAlphabet(
			String contextsPlusPath, 
			double frequencyThresh, 
			double uniquenessThresh) 
					throws IOException {
		Alphabet contxAlph = new Alphabet();
		BufferedReader br = IO.gzipReader(contextsPlusPath);
		try {
		String line = null;
		while((line = br.readLine()) != null) {
			// Every line needs at least three tab-separated fields, with numeric second and third
			// fields. Otherwise ArrayIndexOutOfBoundsException or NumberFormatException escapes;
			// the finally block still closes the reader.
			String[] bits = line.split("\\t");
			String context = bits[0];
			double freq = Double.parseDouble(bits[1]);
			double uniq = Double.parseDouble(bits[2]);
			if(uniq > uniquenessThresh && freq > frequencyThresh) {
				// Indices follow the order of first appearance in the file; a context seen again
				// keeps its first index.
				contxAlph.lookupIndex(context);
			}
		}
		} finally {
			br.close();
		}
		// Stopping growth here means later lookups elsewhere cannot add contexts to this Alphabet.
		contxAlph.stopGrowth();
		return contxAlph;
	}
	/**
	 * Reads context records with the same strict filter as contextAlphabet but integer thresholds.
	 * For each kept context it registers the name in the caller's alphabet and adds the uniqueness
	 * value into idf. It then turns the whole idf map into IDF weights and returns the sum of the
	 * kept uniqueness values.
	 */
	public static double addContextIDFFromContextsPlus(
			Alphabet contxAlphabet,
			Map<String,Double> idf,
			String contxPlus,
			int fqThresh,
			int uqThresh,
			int numberOfDocuments)
	throws IOException {
		double uniqSum = 0.0;
		BufferedReader br = IO.gzipReader(contxPlus);
		try {
		String line = null;
		while((line = br.readLine()) != null) {
			String[] bits = line.split("\\t");
			String context = bits[0];
			double freq = Double.parseDouble(bits[1]);
			double uniq = Double.parseDouble(bits[2]);
			if(uniq > uqThresh && freq > fqThresh) {
				uniqSum += uniq;
				// Adds the context to the caller's alphabet, so that alphabet must still allow
				// growth for new contexts to get indices.
				contxAlphabet.lookupIndex(context,true);

			  // Repeated contexts, and values already in idf, are summed. Example: two kept lines
			  // for the same context with uniqueness 4 and 6 store 10.
			  if(idf.keySet().contains(context))
			    uniq += idf.get(context);
				idf.put(context,uniq);
			}
		}
		} finally {
			br.close();
		}
		// finalizeContextIDFs rewrites every entry in idf, including any placed there before this
		// call. Passing the same map through a second time would transform already-finished IDFs
		// again, so raw values must all be merged before a single finalisation.
		finalizeContextIDFs(idf,numberOfDocuments);
		return uniqSum;
	}
	/**
	 * Replaces each raw count in the map with log(1 + N/count). Example: N=1000 and a count of 10
	 * give ln(101)≈4.615. A stored count of 0 gives positive infinity.
	 */
	public static void finalizeContextIDFs(Map<String,Double> idf, double numberOfDocuments) {
		Set<String> contexts = idf.keySet();
		for(String context : contexts) {
			// Only values of existing keys are replaced while iterating the key set, which is not
			// a structural change, so TreeMap and HashMap iteration is not disturbed.
			idf.put(context,Math.log(1+(numberOfDocuments/idf.get(context))));
		}
	}
}
