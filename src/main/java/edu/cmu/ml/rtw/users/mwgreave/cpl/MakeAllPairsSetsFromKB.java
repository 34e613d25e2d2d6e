/*
 * Splits a gzipped category all-pairs file into two gzipped files by whether each line's entity
 * occurs among the literals of the KB's category training examples. tinkerToyRun first gathers
 * every literal from those training examples into one in-memory set and then streams the all-pairs
 * file once, routing each line to the TRUE or FALSE output. Theo has to be initialized and handed
 * the TinkerToy services before the KB utilities are queried, and it is deinitialized at the end.
 * main hands an instance to TinkerToyServices, which calls tinkerToyRun.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * 
 * <p>Splits the category all-pairs data into the lines whose entity occurs among the literals of the KB's
 * category training examples and the lines whose entity does not.
 *
 */
public class MakeAllPairsSetsFromKB implements TinkerToy{

	private static Logger log = Logger.getLogger(MakeAllPairsSetsFromKB.class);
	protected static Properties properties;
	
	protected TheoKB kb;
	
	/**
	 * Only builds the TheoKB object; Theo itself is initialized later, inside tinkerToyRun.
	 */
	public MakeAllPairsSetsFromKB(){
		this.kb = new TheoKB();
		System.err.println("constructor!");
	}
	
	public class CategoryTask implements Callable<Object>{
		
		public Object call() throws Exception {
			
			return null;
			
		}
	}
	
	public class RelationTask implements Callable<Object>{
		
		public Object call() throws Exception{
			
			return null;
		}
		
		
	}

	/**
	 * TinkerToy-type runner.
	 */
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		
		log.setLevel((Level) Priority.INFO);
		
		String home = "/home/researcher/";
		home += "research/rtw/all-pairs/";
		
		log.info("tinkerToyRun()");
		kb.initializeTheo();
		kb.useTinkerToyServices(tts);
		
		
		// Compute one set of all category entities
		System.err.println("reading the KB to build category entities and relation entites sets");
		
		// Category
		{
			log.fatal("DOING CategoryTask");
			
			// The category set returned here is what limits which training examples the iterator
			// below yields.
			Set<RTWValue> categories = KbUtility.getTokenCategories(true);
			
			Iterator<CategoryTrainingExample> catIterator = KbUtility.getCategoryTrainingDataIterator(categories, 
																									  true,
																									  null);
			int numCatTrainExample = 0;
			// Collects literals from all training examples; as a set, a literal shared by several
			// examples is kept once, so its size can be smaller than the example count.
			Set<String> catEntities = new HashSet<String>();
			
			log.warn("\tReading through [CategoryTrainingExample]s...");
			while(catIterator.hasNext()){
				
				numCatTrainExample++;
				
				CategoryTrainingExample trainingInst = catIterator.next();
				for(String s : trainingInst.getLiterals()){
					catEntities.add(s);
				}
			}
			
			log.warn("Number of category training instances:\t" + numCatTrainExample);
			log.warn("Size of catEntities (all literals) is:\t" + catEntities.size());
			
			log.fatal("\tcategory writing!");
			
			
			// continue by processing all pairs
			String allPairsDataPath_CAT = home + "cat/all-pairs-2009-10-05-gz/cat_pairs_np-idx.txt.gz";
			String newKBAllPairsPath_CAT = home + "cat/bk_all_pairs/TRUE_cat_pairs_np-idx.txt.gz";
			String newKBAllPairsPath_CAT_2 = home + "cat/bk_all_pairs/FALSE_cat_pairs_np-idx.txt.gz";
			
			int processed = 0;
			int trueWrote = 0;
			
			log.warn("reading *categories* from:\t" + allPairsDataPath_CAT);
			log.warn("writing intersect-kb TRUE to:\t" + newKBAllPairsPath_CAT);
			log.warn("writing intersect-kb FALSE to:\t" + newKBAllPairsPath_CAT_2);
			
			BufferedReader br  = IO.gzipReader(allPairsDataPath_CAT);
			BufferedWriter bw = IO.gzipWriter(newKBAllPairsPath_CAT);
			BufferedWriter bw2 = IO.gzipWriter(newKBAllPairsPath_CAT_2);
			
			try{
				// Reads one line at a time, so the all-pairs file is never held in memory whole.
				for(String line; (line = br.readLine())!=null;){
					processed++;
					
					// The entity is the text before the first tab; a line with no tab makes the
					// whole line the entity.
					String[] bits = line.split("\\t");
					line = line + "\n"; //readLine strips the newline
					String entity = bits[0];
						// An exact, case-sensitive string match against the KB literals decides
						// the output: a hit goes to the TRUE file and is counted, anything else
						// goes to the FALSE file.
						if(catEntities.contains(entity)){
							bw.write(line);
							trueWrote++;
						} else {
							bw2.write(line);
						}
					}
				
			} catch(IOException ioe){
				String error = "[categories] error reading all pairs / writing new all pairs:\n" + ioe.getLocalizedMessage() +  "\n" + ioe.getMessage();
				log.fatal(error);
				throw new RuntimeException(error);
			}
			
			// Closing the writers flushes their buffered output, so both output files are complete
			// only after these calls.
			br.close();
			bw.close();
			bw2.close();
			
			log.warn("read " + processed + " lines from all pairs");
			log.warn("wrote " + trueWrote + " lines to intersect-kb true file");
			log.info("finished categories");
			
			
		}
		
		// End category
				
		kb.deinitializeTheo();
	}
	

	/**
	 * System.exit(0) ends the JVM once the TinkerToy run returns, even if other threads are still
	 * running.
	 */
	public static void main(String[] args) throws Exception {
		System.err.println("hello!");
		MakeAllPairsSetsFromKB m = new MakeAllPairsSetsFromKB();
		System.err.println("args.length:\t" + args.length);
		TinkerToyServices.runTinkerToy(m, args);
		System.exit(0);
	}
	
}
