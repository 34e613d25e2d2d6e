/*
 * Opens the NP signature hash database when the class loads, creating it if absent, and compares
 * stored bit signatures. main looks up a fixed word list, computes the Hamming distance over d
 * bits for every pair, prints it with a derived cosine estimate, and then closes the database.
 */
package edu.cmu.ml.rtw.lsh;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import tokyocabinet.HDB;

/**
 * NpHashDb stores the LSH signatures for NPs.  Signature format
 * is byte[].   See NpHashGenerator for details on signature creation.
 */
public class NpHashDb {
	static final Logger log =
		Logger.getLogger(NpHashDb.class);

	static HDB npSignatures;
	/**
	 * Number of signature bits compared, so each stored value must hold at least d/8 = 128 bytes.
	 */
	static int d = 1024;
	
	static {
		npSignatures = new HDB();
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

	private static double computeCosineDistance(int hd) {
		// Returns cos(π·hd/d), treating the fraction of differing bits as the angle over π. For
		// example, hd = 256 gives cos(π/4) ≈ 0.707.
		double pr = 1.0 - ((double)hd / (double)d);
		pr = Math.cos(( 1.0 - pr)*3.14159265359);
		return pr;
	}
	
	/**
	 * Compute the hamming distance between two byte arrays as a surrogate
	 * for cosine distance between the two corresponding float vectors.
	 */
	static int hammingDistance(byte[] a, byte[] b, int d) {
		int result = 0;
		for(int i = 0; i < d; i++) {
			int bindex = i / 8;
			int bit = i % 8;
			// Bit i is bit i%8 of byte i/8, starting from the least significant bit. The masked
			// values are equal only when both bits match.
			if( (a[bindex] & (1 << bit)) !=  (b[bindex] & (1 << bit)) ) {
				result++;
			}
		}
		return result;
	}
	
	public static void main(String[] args) {
		
		List<String> l = new ArrayList<String>();
		l.add("accordion");
		l.add("acorn");
		l.add("airplane");
		l.add("alligator");
		l.add("anchor");
		l.add("ant");
		l.add("anteater");
		l.add("anvil");
		l.add("apple");
		l.add("arch");
		l.add("arm");
		l.add("armadillo");
		l.add("arrow");
		l.add("artichoke");
		l.add("ashtray");
		l.add("asparagus");
		l.add("avocado");
		l.add("axe");
		l.add("ball");
		l.add("balloon");
		l.add("banana");
		l.add("barn");
		l.add("barrel");
		l.add("basin");
		l.add("basket");
		l.add("bat");
		l.add("bear");
		l.add("bed");
		l.add("bee");
		l.add("beetle");
		l.add("bell");
		l.add("belt");
		l.add("bench");
		l.add("bicycle");
		l.add("binoculars");
		l.add("bird");
		l.add("blimp");
		l.add("blouse");
		l.add("blowfish");
		l.add("book");
		l.add("boot");
		l.add("bottle");
		l.add("bow");
		l.add("bowl");
				
		List<byte[]> b = new ArrayList<byte[]>();
		for (String s : l) {
			System.out.println(s);
			byte[] x = npSignatures.get(s.getBytes());
			b.add(x);
		}
		
		for (int i = 0; i < b.size(); i++) {
			// Starting j at i+1 compares each unordered pair once and skips self-pairs.
			for (int j = i+1; j < b.size(); j++) {
				int hd = NpHashDb.hammingDistance(b.get(i), b.get(j), d);
				System.out.println(l.get(i) + "\t" + l.get(j) + "\t" + hd + "\t" + computeCosineDistance(hd));
			}
		}
		
		
		closeDBs();
	}
}
