package edu.cmu.ml.rtw.lsh;

import edu.cmu.ml.rtw.util.files.BufferedFileReader;
import edu.cmu.ml.rtw.util.files.FileUtility;

import gnu.trove.TObjectIntHashMap;

import java.io.IOException;

import org.apache.commons.math.random.MersenneTwister;
import org.apache.log4j.Logger;
import org.speedblue.util.Trie;

import tokyocabinet.HDB;

/**
 * Generates LSH signatures for noun phrases by random projection.
 * 
 * Each context seen often enough gets a random Gaussian vector of d dimensions.
 * An NP's vector is the PMI-weighted sum of the random vectors of its contexts,
 * and its signature keeps only the sign of each of the d components, packed
 * into d/8 bytes.  The signatures are stored in npSigs.tch.
 */
public class NpHashGenerator {
	static final Logger log =
		Logger.getLogger(NpHashGenerator.class);

	static String pathToAllPairs = "/nell/data/all-pairs-dir/all-pairs-clueweb_cat_member/";
	static String pathToContextFile = pathToAllPairs + "cat_contexts.txt";
	
	static String pathToNPContextFile = pathToAllPairs + "cat_pairs_np-idx.txt";


	static Trie contexts = new Trie(1000);
	static TObjectIntHashMap<String> contextCounts = new TObjectIntHashMap<String>();

	static HDB npSignatures;
	static int d = 1024;
	

	static {
		npSignatures = new HDB();
		try {
			// Every run deletes and rebuilds npSigs.tch from scratch.
			FileUtility.deleteFile("npSigs.tch");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Tuning must happen before open. -1 keeps the default record alignment and free-block
		// pool, and 0 selects no options.
		npSignatures.tune(30000000, -1, -1, 0);
		openDB("npSigs.tch", npSignatures);
	}
	
	private static void openDB(String path, HDB db) {
		if(!db.open(path, HDB.OWRITER | HDB.OCREAT)){
			int ecode = db.ecode();
			throw new RuntimeException("open error: " + HDB.errmsg(ecode));
		}
	}
	
	private static void closeDB(HDB db) {
		if(!db.close()){
			int ecode = db.ecode();
			throw new RuntimeException("close error: " + HDB.errmsg(ecode));
		}
	}
	
	public static void closeDBs() {
		closeDB(npSignatures);
	}
	
	/**
	 * Generate D random vectors with L dimensions.
	 */
	private static float[][] generateRandomVectors(int contextCount) {
		// One d-dimensional Gaussian row per kept context. For example, 100000 contexts take about
		// 100000*1024*4 bytes, roughly 410 MB.
		float[][] r = new float[contextCount][d];

		log.info("Generating " + d + " " + contextCount + "-dimensional random vectors");
		// The seed is the current time, so each run draws different vectors. Signatures from
		// different runs are not comparable.
		MersenneTwister f = new MersenneTwister(System.currentTimeMillis());
		for (int i = 0; i < contextCount; i++) {
			float total = 0;
			for (int j = 0; j < d; j++) {
				r[i][j] = (float)f.nextGaussian();
			}
		}
		return r;
	}
	
	/**
	 * Compute and store the bit signature of every NP in the co-occurrence file.
	 */
	private static void createSignatures(float[][] r) {
		// read NP contexts, compute dots with the random vectors and save
		try {
			BufferedFileReader bfr = new BufferedFileReader(pathToNPContextFile);
			int nonFilteredCount = 0;
			int count = 0;
			String line;
			while((line = bfr.readLine()) != null) {
				count++;
				byte[] b = new byte[d/8];
				String np = line.substring(0, line.indexOf("\t") );

				float[] dots = new float[d];
				String[] tokens = line.split("\t");

				if (count % 10000 == 0) {
					log.info(count + "\t" + tokens[0] + "\t" + nonFilteredCount);
				}

				// Only NPs made entirely of ASCII letters and spaces get a signature; other lines
				// leave no entry.
				if (!tokens[0].matches("[A-Za-z ]+")) {
					continue;
				}

				nonFilteredCount++;
				
				for(int i = 1; i < tokens.length; i++) {
					String contextKeyCountPair = tokens[i];
					String contextKey = contextKeyCountPair.substring(0, contextKeyCountPair.indexOf(" -#- "));
					if (contextKey.equals("1")) {
						continue;
					}
					String contextCooccurrenceCount = contextKeyCountPair.substring(contextKeyCountPair.indexOf(" -#- ") + 5);


					// -1 marks a context that readContexts did not keep.
					int contextID = contexts.getEntry(contextKey);
					
					if (contextID == -1) {
						continue;
					}
					
					int c = Integer.parseInt(contextCooccurrenceCount);
					
					// For example, c/contextCount = 1/1000 gives 16.4 - 6.91 ≈ 9.5. A ratio below
					// e^-16.4 makes pmi negative and flips that context's contribution.
					double pmi = 16.4 + Math.log( (double)c / (double)contextCounts.get(contextKey) );
					
					for (int j = 0; j < d; j++) {
						dots[j] += (pmi*r[contextID][j]);
					}
				}

				// Zero out byte
				for (int j = 0; j < d/8; j++) {
					b[j] = 0;
				}
				// pack into bits
				for (int j = 0; j < d; j++) {

					float dot = dots[j];
					int bindex = j / 8;
					int bbit = j % 8;
					// Only the sign is kept. An NP with no kept contexts has all dots at 0, so
					// every bit is set.
					if (dot >= 0) {
						b[bindex] |= (1 << bbit);
					}
				}
				// Keyed by the NP's bytes in the platform charset, matching the s.getBytes()
				// lookup in NpHashDb.
				npSignatures.put(tokens[0].getBytes(), b);
			}
			bfr.close();
		} catch (IOException e) {
			log.info(e.toString());
			System.exit(1);
		}
	}
	
	private static int readContexts() {
		int contextCount = 0;
		log.info("Reading context file: " + pathToContextFile);
		try {
			BufferedFileReader bfr = new BufferedFileReader(pathToContextFile);
			String line;
			while((line = bfr.readLine()) != null) {
				String[] tokens = line.split("\t");
				int c = Integer.parseInt(tokens[1]);
				// Only contexts seen more than 1000 times are kept. Their IDs are dense, in file
				// order, and index rows of r.
				if (c > 1000) {
					contexts.addEntry(tokens[0], contextCount++);
					contextCounts.put(tokens[0], c);
				}
			}
			bfr.close();
		} catch (Exception e) {
			// Any failure is logged and stops the run, so no signatures come from a partial context set.
			log.info(e);
			throw new RuntimeException(e);
		}
		return contextCount;
	}


	public static void main(String[] args) {
		
		// This must run before generateRandomVectors, because the context count sizes r and the
		// contexts fill the lookup used in createSignatures.
		int contextCount = readContexts();
		
		log.info("Number of contexts: " + contextCount);

		float[][] r = generateRandomVectors(contextCount);

		log.info("Reading in co-occurrence data: " + pathToNPContextFile);
		createSignatures(r);

		closeDBs();
	}
}
