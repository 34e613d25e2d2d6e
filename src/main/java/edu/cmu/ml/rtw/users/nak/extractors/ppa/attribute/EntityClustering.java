/*
 * Groups noun ids by following directed similarity links from each noun for up to MAX_SIM_DISTANCE
 * breadth-first levels, then writes one tab-separated line per noun. clusterEntities maps row
 * names to integer ids, loads every file in the similarity directory as name pairs into one
 * adjacency map, and splits the nouns that have outgoing links into 40 buckets by id modulo 40.
 * Each bucket goes to a runner on a fixed thread pool. The runners only read the shared map, and
 * each writes its own output file.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute;

import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Clusters entities by latent similarity: each entity is grouped with the entities
 * reachable over similarity links within MAX_SIM_DISTANCE steps.
 */

public class EntityClustering {

	/**
	 * Number of breadth-first levels collected. With 3, a chain a->b->c->d->e gives a the cluster
	 * {b, c, d}.
	 */
	int MAX_SIM_DISTANCE = 3;

	protected class nounLatentSimilarityRunner implements Runnable {
		HashMap<Integer, HashSet<Integer>> nounToSimilarNouns;
		HashSet<Integer> entities;
		protected String outPrefix = "";

		public nounLatentSimilarityRunner(String outPrefix, HashSet<Integer> entities, HashMap<Integer, HashSet<Integer>> nounToSimilarNouns) {
			this.nounToSimilarNouns = nounToSimilarNouns;
			this.entities = entities;
			this.outPrefix = outPrefix;
		}

		@Override
		public void run() {
			try {
				PrintWriter out = new PrintWriter(outPrefix);
				for (int entity : entities) {
					HashSet<Integer> clusters = new HashSet<Integer>();
					// Entities come from the map's key set, so this lookup is never null and the
					// first frontier is the direct neighbours.
					HashSet<Integer> frontier = nounToSimilarNouns.get(entity);
					int level = 0;
					for (; !frontier.isEmpty();) {
						level++;
						// The level is checked before the frontier is added, so level 1 adds
						// direct neighbours and nothing past level MAX_SIM_DISTANCE is added.
						if (level > MAX_SIM_DISTANCE) {
							break;
						}
						for (int item : frontier) {
							clusters.add(item);
						}
						HashSet<Integer> newFrontier = new HashSet<Integer>();
						for (int item : frontier) {
							// Nouns with no outgoing links are not keys in the map, so they end
							// the walk on their branch.
							if (nounToSimilarNouns.get(item) == null) {
								continue;
							}
							for (int newItem : nounToSimilarNouns.get(item)) {
								// Skipping nouns already collected keeps cycles from being walked
								// again. The entity itself can join its own cluster if a link
								// leads back to it.
								if (!clusters.contains(newItem)) {
									newFrontier.add(newItem);
								}
							}
						}
						frontier = newFrontier;
					}
					// Output format is the entity id followed by each cluster member, all
					// tab-separated, in HashSet order.
					out.print(entity);
					for (int sime : clusters) {
						out.print("\t" + sime);
					}
					out.println();
				}				
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void clusterEntities() throws NumberFormatException, IOException {
		List<String> matrix_row_col_names = FileUtility
				.readFileIntoList("/home/researcher/PPA/data/shared/attribute_matrix-rownames.tsv");
		HashMap<Integer, String> rowIDMaps = new HashMap<Integer, String>();
		HashMap<String, Integer> invRowIDs = new HashMap<String, Integer>();
		for (String ln : matrix_row_col_names) {
			String[] parts = ln.split("\t");
			// Each row line is name, an ignored column, then the integer id. Fewer than three
			// fields or a non-integer id throws.
			int i = 0;
			String rowName = parts[i++];
			i++;// column stuff
			int rowId = Integer.parseInt(parts[i++]);
			rowIDMaps.put(rowId, rowName);
			invRowIDs.put(rowName, rowId);
		}

		String dir = "/home/researcher/PPA/data/shared/latentNounSimSelective";
		File[] files = new File(dir).listFiles();

		HashMap<Integer, HashSet<Integer>> nounToSimilarNouns = new HashMap<Integer, HashSet<Integer>>();
		for (File file : files) {
			BufferedReader br = new BufferedReader(new FileReader(file));
			for (String line; (line = br.readLine()) != null;) {
				String[] parts = line.split("\t");
				// A name missing from the row table makes get return null, and unboxing it throws.
				int n1 = invRowIDs.get(parts[0]);
				int n2 = invRowIDs.get(parts[1]);
				// Self-links are dropped so a noun is never its own direct neighbour.
				if (n1 == n2) {
					continue;
				}
				// Sets are created lazily, and a repeated pair collapses into one entry.
				if (nounToSimilarNouns.get(n1) == null) {
					nounToSimilarNouns.put(n1, new HashSet<Integer>());
				}
				nounToSimilarNouns.get(n1).add(n2);
			}
			br.close();
		}

		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;

		int numThreads = 40;
		ExecutorService threadPool = Executors.newFixedThreadPool(numThreads);
		String outDir = "/home/researcher/PPA/data/shared/latentNounClusters/";
		// Bucket i takes ids with id % 40 == i. Id 83 goes to bucket 3 and to the file "_3.tsv"
		// inside outDir.
		for (int i = 0; i < numThreads; i++) {
			HashSet<Integer> entities = new HashSet<Integer>();
			for (int nounID : nounToSimilarNouns.keySet()) {
				if (nounID % numThreads != i) {
					continue;
				}
				entities.add(nounID);
			}
			threadPool.submit(new nounLatentSimilarityRunner(outDir + "_" + i + ".tsv", entities, nounToSimilarNouns));
		}

		// shutdown lets the queued runners finish but does not wait, so this method returns before
		// the output files are complete.
		threadPool.shutdown();
		System.out.println("max: " + max + "min : " + min);
	}

	public static void main(String[] args) throws NumberFormatException,
			IOException {
		EntityClustering me = new EntityClustering();
		me.clusterEntities();
	}

}
