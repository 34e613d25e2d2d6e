/*
 * Runs document featurization through MicroNell inside Hadoop jobs. FeaturizerMapMethods holds the
 * shared steps: setup locates the working directory, loads its properties and initializes
 * MicroNell, and processDoc turns one document string into a FeaturizedMentionList, or null on
 * failure; setup must run before processDoc. The map classes differ in their input (Accumulo rows,
 * parse records or tab-separated text lines) and emit either mentions keyed by instance or whole
 * lists keyed by document. FeaturizerReduce gathers each instance's mentions, subsamples and
 * filters them, and FMLFeaturizerMap recomputes features on lists already produced.
 */
package edu.cmu.ml.rtw.micro.factoriebased;

import edu.cmu.ml.rtw.mapred.preprocess.WritableHazyParseRecord;
import edu.cmu.ml.rtw.micro.accumulo.AccumuloJob;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.features.DocFeaturizer;
import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;
import edu.cmu.ml.rtw.micro.features.FeaturizerFactory;
import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;
import edu.cmu.ml.rtw.micro.hadoop.VisibleReduce;
import edu.cmu.ml.rtw.micro.main.MicroNell;
import edu.cmu.ml.rtw.micro.util.Config;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.apache.accumulo.core.data.Key;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;

public class MapredFeaturizing {
	
    /**
     * Reads docID<TAB>document lines from standard input and prints each mention's instance and
     * features. It uses the default working directory because no Configuration is given, and only
     * the first two tab-separated fields of a line are used.
     */
    public static void main(String[] args) throws Exception {
        /* Debugging without hadoop: */
    	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = "";
		FeaturizerMapMethods.setup(null);
		while((line = in.readLine()) != null) {
			String[] parts = line.split("\\t");
			FeaturizedMentionList res = FeaturizerMapMethods.processDoc(parts[0], parts[1]);
			if (res == null) {
				continue;
			}
			for (FeaturizedMention fm : res) {
				System.out.println(fm.inst() + "\t" + Arrays.asList(fm.feats()));
			}
			
		}
    }

	
	static class FeaturizerMapMethods {

		/**
		 * With no Configuration the directory is "nell-current". In a local job it is the
		 * configured zip path without its .zip ending, unzipped in place; on a cluster it is the
		 * first archive in the distributed cache.
		 */
		public static void setup(Configuration conf) throws IOException, InterruptedException {
			String workingDir = "nell-current";
			if (conf != null) {
				if (conf.get("mapred.job.tracker").equals("local")) {
					workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
					FileUtility.unZip(workingDir+".zip");
			    } else {			
					Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
					workingDir = localFiles[0].toString();
			    }
			}
		
		    // Both kbDir and workingDir point at the unpacked directory, and any modelsDir setting
		    // is dropped before MicroNell starts.
		    Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
		    p.setProperty("kbDir", workingDir);
		    p.setProperty("workingDir", workingDir);
		    
		    if (p.getProperty("modelsDir") != null) {
		    	p.remove("modelsDir");
		    }
		    MicroNell.init(p);
		}
		

		public static FeaturizedMentionList processDoc(String docID, String docStr) {
			if (Config.debugLevel() > 0) {   System.err.println("Processing: " + docID);      }

				
			FeaturizedMentionList res = null;
			// Replaces the shortest prefix ending in xml with <?xml, so "junk<?xml version"
			// becomes "<?xml version"; a string without xml is left as is.
			docStr = docStr.replaceFirst("^.*?<?xml", "<?xml");
			// Any failure is logged and yields null, which every caller treats as a document to
			// skip.
			try {
				res = MicroNell.featurizeDocumentString(docID+"\t"+docStr);
			} catch(Exception e) {
				System.err.println("Error while featurizing: \ndocID:" + docID + "\ndocStr: " + docStr);
				e.printStackTrace();
			}
			return res;
		}
	}

	
	static class AccumuloFeaturizerMap extends AccumuloJob.AccumuloMap<Text, FeaturizedMention> {
		Text outKey  = new Text("");
		Random rand = new Random();
		
		@Override
		public void setup1(Mapper.Context context) throws IOException, InterruptedException {
			if (context != null) {
				FeaturizerMapMethods.setup(context.getConfiguration());
			}
		}

		@Override
		public void processRecord(Key key, String value, Mapper.Context context) throws IOException, InterruptedException {
			// The Accumulo row id serves as the document id.
			String rowID = key.getRow().toString();
			FeaturizedMentionList res = FeaturizerMapMethods.processDoc(rowID, value);
			// Reports progress after each document so that a long featurization does not look like
			// a stalled task.
			context.progress();
			if (res == null) {
				return;
			}
			// Keying each mention by its instance lets FeaturizerReduce group mentions of the same
			// instance from all documents.
			for (FeaturizedMention fm : res) {
				StringBuilder sb = new StringBuilder();
				sb.append(fm.inst());
				outKey.set(sb.toString());
				output(outKey, fm, context);
			}
		}		
	}

	
	static class HazyFeaturizerMap extends VisibleMap<LongWritable, WritableHazyParseRecord, Text, FeaturizedMention> {
		Text outKey  = new Text("");
		Random rand = new Random();
		
		@Override
		public void setup1(Mapper.Context context) throws IOException, InterruptedException {
			if (context != null) {
				FeaturizerMapMethods.setup(context.getConfiguration());
			}
		}

		@Override
		public void map(LongWritable key, WritableHazyParseRecord value, Mapper.Context context) throws IOException, InterruptedException {
			// The LongWritable input key becomes the document id.
			String valStr = value.getRecord().toString();
			FeaturizedMentionList res = FeaturizerMapMethods.processDoc(key.toString(), valStr);
			context.progress();
			if (res == null) {
				return;
			}
			for (FeaturizedMention fm : res) {
				StringBuilder sb = new StringBuilder();
				sb.append(fm.inst());
				outKey.set(sb.toString());
				output(outKey, fm, context);
			}
		}		
	}

	
	static class TextFeaturizerMap extends VisibleMap<LongWritable, Text, Text, FeaturizedMention> {
		Text outKey  = new Text("");
		Random rand = new Random();
		
		@Override
		public void setup1(Mapper.Context context) throws IOException, InterruptedException {
			if (context != null) {
				FeaturizerMapMethods.setup(context.getConfiguration());
			}
		}

		@Override
		public void map(LongWritable key, Text value, Mapper.Context context) throws IOException, InterruptedException {
			
			// Documents longer than Config.maxDocChars() are skipped; getLength counts the bytes
			// of the UTF-8 text.
			if (value.getLength() > Config.maxDocChars()) {
				return; 
			}
			String valStr = value.toString();
			// The value must start with the document id followed by a tab; the rest is the
			// document.
			int sepInd = valStr.indexOf("\t");
			String docID = valStr.substring(0, sepInd);
			System.err.println("processing: " + docID + "(" + value.getLength() + ")");
			FeaturizedMentionList res = FeaturizerMapMethods.processDoc(docID, valStr.substring(sepInd+1));
			context.progress();
			if (res == null) {
				return;
			}
			for (FeaturizedMention fm : res) {
				outKey.set(fm.inst());
				output(outKey, fm, context);
			}
		}		
	}
	
	
	static class TextDocFeaturizerMap extends VisibleMap<LongWritable, Text, Text, FeaturizedMentionList> {
		Text outKey  = new Text("");
		Random rand = new Random();
		
		@Override
		public void setup1(Mapper.Context context) throws IOException, InterruptedException {
			if (context != null) {
				FeaturizerMapMethods.setup(context.getConfiguration());
			}
		}

		@Override
		public void map(LongWritable key, Text value, Mapper.Context context) throws IOException, InterruptedException {
			
			if (value.getLength() > Config.maxDocChars()) {
				return; 
			}
			String valStr = value.toString();
			int sepInd = valStr.indexOf("\t");
			String docID = valStr.substring(0, sepInd);
			System.err.println("processing: " + docID + "(" + value.getLength() + ")");
			FeaturizedMentionList res = FeaturizerMapMethods.processDoc(docID, valStr.substring(sepInd+1));
			context.progress();
			if (res == null) {
				return;
			}
			// Unlike TextFeaturizerMap, this emits the whole list under the document id, with no
			// regrouping by instance.
			outKey.set(docID);
			output(outKey, res, context);
		}		
	}

	
	public static class FeaturizerReduce extends VisibleReduce<Text, FeaturizedMention, Text, FeaturizedMentionList> {
		Text outKey = new Text("");
		FeaturizedMentionList res = new FeaturizedMentionList();
		int keyCnt = 0;
		Random rand = new Random();
		
		@Override
		public void setup1(Reducer.Context context) throws IOException, InterruptedException {
			if (context != null) {
				Configuration conf = context.getConfiguration();
				String workingDir = "nell-current";
			 	if (conf.get("mapred.job.tracker").equals("local")) {
			 		workingDir = conf.get("microNell.workingDirZip").replaceAll(".zip$", "");
			 		FileUtility.unZip(workingDir+".zip");
			 	} else {			
			 		Path[] localFiles = DistributedCache.getLocalCacheArchives(conf);
			 		workingDir = localFiles[0].toString();
			 	}
			 	
			 	Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			 	Config.init(p);

			}
		}
		
		
		@Override
		public void reduce(Text key, Iterable<FeaturizedMention> values, Reducer.Context context) throws IOException, InterruptedException {
			// res is reused across keys, so it is cleared first; each value is copied because
			// Hadoop reuses the value object while iterating.
			res.clear();
			String inst = key.toString();
			System.err.println(inst);
			int cnt = 0;
			for (FeaturizedMention fm : values) {
				res.add(fm.copy());
				cnt++;
				if (cnt % 200 == 0) {
					System.err.println(cnt);
				}
			}
			
			// Randomly drop mentions until at most maxNpMentions remain
			HashSet<FeaturizedMention> fmsToRemove = new HashSet<FeaturizedMention>();
			HashSet<Integer> alreadyPicked = new HashSet<Integer>();
			// Picks cnt - maxNpMentions distinct positions at random and removes those mentions;
			// e.g. 250 mentions with a limit of 200 lose 50. A limit of 0 or less turns this off.
			if (res.size() > Config.maxNpMentions() && Config.maxNpMentions() > 0) {
				for (int i = 0; i < cnt-Config.maxNpMentions(); i++) {
					int ind = rand.nextInt(cnt);
					while (alreadyPicked.contains(ind)) {
						ind = rand.nextInt(cnt);
					}
					fmsToRemove.add(res.get(ind));
					alreadyPicked.add(ind);
				}
			}
			
			// Removal goes by FeaturizedMention equality, since positions would shift as items are
			// removed.
			for (FeaturizedMention fm : fmsToRemove) {
				res.remove(fm);
			}

			// A list is kept when its first label does not contain NONE, or when it still reaches
			// the minimum count for relations or categories after subsampling. E.g. a NONE
			// category list of 3 mentions with catMinMentionCnt 5 is dropped.
			if (res.size() > 0 && (!res.get(0).label().contains("NONE") ||  
					(res.get(0).isRel() && res.size() >= Config.relMinMentionCnt()) ||
					(!res.get(0).isRel() && res.size() >= Config.catMinMentionCnt()))) {
				outKey.set(inst);
				output(outKey, res, context);
			} 
		}		

		
	}

	
	static class FMLFeaturizerMap extends VisibleMap<Text, FeaturizedMentionList, Text, FeaturizedMentionList> {
		Text outKey  = new Text("");
		Random rand = new Random();
		DocFeaturizer df;
		
		@Override
		public void setup1(Mapper.Context context) throws IOException, InterruptedException {
			String workingDir = "nell-current";
			if (context != null) {
				if (context.getConfiguration().get("mapred.job.tracker").equals("local")) {
					workingDir = context.getConfiguration().get("microNell.workingDirZip").replaceAll(".zip$", "");
					FileUtility.unZip(workingDir+".zip");
			    } else {			
					Path[] localFiles = DistributedCache.getLocalCacheArchives(context.getConfiguration());
					workingDir = localFiles[0].toString();
			    }
			}
			Properties p = PropertiesLoader.loadProps(workingDir + "/conf.properties");
			p.setProperty("workingDir", workingDir);
	        Config.init(p);
	        df = (DocFeaturizer) FeaturizerFactory.createFeaturizer();
		}

		@Override
		public void map(Text key, FeaturizedMentionList value, Mapper.Context context) throws IOException, InterruptedException {
			// Overwrites each mention's features in place through the Scala setter feats_$eq:
			// relations use all arguments, categories only the first, as a Span. The changed list
			// is emitted under its incoming key.
			for (FeaturizedMention fm : value) {
				if (fm.isRel()) {
					fm.feats_$eq(df.extractRelFeatures(fm.label(), fm.args(), fm.sent()));
				} else {
					fm.feats_$eq(df.extractCatFeatures(fm.label(), (Span) fm.args().get(0), fm.sent()));
				}
			}
					
			output(key, value, context);
		}		
	}

	
}
