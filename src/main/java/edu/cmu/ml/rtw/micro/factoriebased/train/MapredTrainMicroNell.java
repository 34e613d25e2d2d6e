/*
 * Drives iterative MicroNell training on Hadoop and turns each iteration's raw output into a
 * FACTORIE-style model directory. run copies the ontology, knowledge base and feature domains into
 * a temp dir, then for each iteration rewrites the properties, zips and uploads them, and launches
 * a MapredMicroNell job built around MapClass. Each mapper's cleanup dumps the non-zero weights of
 * the category and relation templates as "<template>-#-<index>" keys, which getTextParts splits
 * back apart. After the job, run writes label files, copies domain files and concatenates the job
 * output into model.parameters.gz. Iteration i reads the model written by iteration i-1.
 */
package edu.cmu.ml.rtw.micro.factoriebased.train;

import edu.cmu.ml.rtw.micro.accumulo.AccumuloJob;
import edu.cmu.ml.rtw.micro.core.CategoryTemplate;
import edu.cmu.ml.rtw.micro.core.Model;
import edu.cmu.ml.rtw.micro.core.RelationTemplate;
import edu.cmu.ml.rtw.micro.factoriebased.MapredMicroNell;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.Experiments;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.ToolRunner;

import scala.Tuple2;
import scala.collection.Iterator;

public class MapredTrainMicroNell extends AccumuloJob 
{
	protected static final String tabStr = "\t"; 

	/**
	 * Mapper whose only override emits the learned weights once, after all map calls, so the
	 * output holds the template weights rather than per-record data.
	 */
	static class MapClass extends MapredMicroNell.MapClass {

		public MapClass()
		{
		}

		/**
		 * Writes one record per non-zero weight, using the inherited outKey and outVal objects for
		 * every write. Category weights get the key prefix "0" and relation weights get "1", so
		 * weight 7 of the relation template with value 0.25 becomes key "1-#-7" and value
		 * "0.250000". The index is formatted with %d, so it must be an integral boxed number. A
		 * template that is null is skipped.
		 */
		@Override
		public void cleanup(Mapper.Context context) throws IOException, InterruptedException {
			String tmpInd = "0";
			CategoryTemplate ct = Model.catMentionTemplate();
			if (ct != null) {
				Iterator<Tuple2<Object,Object>> it = ct.weights().activeElements();
				while (it.hasNext()) {
					Tuple2<Object,Object> t = it.next();
					double wght = (double)t._2();
					if (wght != 0) {
						outKey.set(String.format("%s-#-%d", tmpInd, t._1()));
						outVal.set(String.format("%.6f", wght));
						context.write(outKey, outVal);
					}
				}
			}

			tmpInd = "1";
			RelationTemplate rt = Model.relMentionTemplate();
			if (rt != null) {
				Iterator<Tuple2<Object,Object>> it = rt.weights().activeElements();
				while (it.hasNext()) {
					Tuple2<Object,Object> t = it.next();
					double wght = (double)t._2();
					if (wght != 0) {
						outKey.set(String.format("%s-#-%d", tmpInd, t._1()));
						outVal.set(String.format("%.6f", wght));

						context.write(outKey, outVal);
					}
				}
			}
		}

	}

	/**
	 * Splits a key on the "-#-" separator that cleanup writes; the char codes compared are '-',
	 * '#', '-'. For "0-#-12" the separator is found at i=1, "0" is stored, i jumps past the
	 * separator, and the remainder gives ["0","12"]. A separator is recognised only when at least
	 * one character follows it. An empty final part throws.
	 */
	public static List<String> getTextParts(Text key) {
		StringBuilder sb = new StringBuilder();
		List<String> parts = new ArrayList<String>();
		for (int i = 0; i < key.getLength(); i++) {
			if (key.charAt(i) == 45 && i < key.getLength() - 3 &&  
					key.charAt(i+1) == 35 && key.charAt(i+2) == 45) {
				parts.add(sb.toString());
				sb = new StringBuilder();
				i += 2;
			} else {
				sb.append((char)key.charAt(i));
			}
		}			
		String res = sb.toString();
		if (res.length() == 0) {
			throw new RuntimeException("0-length part: " + key.toString());
		}
		parts.add(res);
		return parts;
	}


	/**
	 * Returns -1 so that run, and then main's System.exit, report a usage error.
	 */
	static int printUsage() 
	{
		System.out.println("FactorieTrainMicroNell <propertiesFile>");
		ToolRunner.printGenericCommandUsage(System.out);
		return -1;
	}

	/**
	 * The main driver for the training map/reduce job.
	 */
	public int run(String[] args) throws Exception 
	{
		if (args.length != 1) 
		{
			return printUsage();
		}

		String propsFile = args[0];
		Properties p = PropertiesLoader.loadProps(propsFile);
		String localNellDir = p.get("localNellDir");
		String libDir = p.get("hdfsLibDir");
		// The temp dir stands in for the local NELL dir for the rest of the run. Only the KB (when
		// loadKB is set), onto, and the cat/rel feature dirs (unless featurizeOnly) are copied
		// into it.
		File tempDir = MapredMicroNell.createTempDirectory(p.get("tempDir"));
		tempDir.deleteOnExit();
		if (p.getPropertyBooleanValue("loadKB")) {
			new File(tempDir.getAbsolutePath() + "/" + p.get("kbFile")).getParentFile().mkdirs();
			FileUtility.copyDirectory(new File(localNellDir + "/" + p.get("kbFile")), 
				new File(tempDir.getAbsolutePath() + "/" + p.get("kbFile")));
		}
		FileUtility.copyDirectory(new File(localNellDir + "/onto"), 
			new File(tempDir.getAbsolutePath() + "/onto"));
		if (!p.getPropertyBooleanValue("featurizeOnly")) {
			if (p.get("catFeats") != null) {
				FileUtility.copyDirectory(new File(localNellDir + "/" + p.get("catFeats")), 
					new File(tempDir.getAbsolutePath() + "/" + p.get("catFeats")));
			}
			if (p.get("relFeats") != null) {
				FileUtility.copyDirectory(new File(localNellDir + "/" + p.get("relFeats")), 
					new File(tempDir.getAbsolutePath() + "/" + p.get("relFeats")));
			}
		}
		// From here on every local path, including conf.properties and the zip, refers to the temp
		// copy rather than the configured localNellDir.
		localNellDir = tempDir.getAbsolutePath();	
		String hdfsNellDir = p.get("hdfsNellDir");
		int iterations = p.getPropertyIntegerValue("iterations.outer");
		int beginIter = p.getPropertyIntegerValue("beginIter");
		Experiments.Phase phase = Experiments.Phase.FACTORIE; 
		String desc = ExperimentDescriptions.getDesc(phase, p); 
		System.out.println("\n   ======  " + desc + "=====\n");
		// Each pass reads its model from the previous pass. With hdfsNellDir "/nell", desc "D" and
		// i=2, the job writes to /nell/models/D/2.tmp, the final model goes to /nell/models/D/2,
		// and modelsDir is set to /nell/models/D/1. If beginIter is above 1, that earlier
		// directory must already exist.
		for(int i = beginIter; i <= iterations; i++) {
			System.out.println("\n   ***  MicroNell Training Iteration: " + i + "  ***\n");
			Job job = new Job(getConf());
			FileSystem dfs = FileSystem.get(job.getConfiguration());
			String modelsDir = hdfsNellDir + "/models/" + desc + "/"; 
			Path tmpOutputDir = new Path(modelsDir + i + ".tmp");
			Path outputDir = new Path(modelsDir + i);
			p.setProperty("trainMode", "true");
			p.setProperty("iteration", i + ""); 
			// Featurization runs only in the first iteration; later passes reuse the earlier
			// model's features.
			if (i > 1) {
				p.setProperty("modelsDir",  modelsDir + (i-1) );
				p.setProperty("featurize", "false");
			}
			p.setProperty("outputDir", tmpOutputDir.toString());
			// Both copies must be saved before the zip is built, because the zip packs
			// conf.properties from the temp dir. The file named by args[0] is overwritten in
			// place, and the same args are later passed to MapredMicroNell.
			PropertiesLoader.saveProps(p, args[0]);
			PropertiesLoader.saveProps(p, localNellDir + "/conf.properties");
			String sourceFiles[] = "conf.properties,onto".split(","); 
			String localZipFile = localNellDir + ".zip";
			File f1 = new File(localZipFile);
			f1.deleteOnExit();
			String zipFile = hdfsNellDir + "/" + f1.getName();
			FileUtility.createZipFile(localNellDir, sourceFiles, localZipFile);
			Path zipFilePath = new Path(zipFile);
			Path localZipFilePath = new Path(localZipFile);
			dfs.deleteOnExit(zipFilePath);
			// Copies without deleting the local zip and overwrites any zip left on HDFS by the
			// previous iteration.
			dfs.copyFromLocalFile(false, true, localZipFilePath, zipFilePath);
			int res = 0;
			// With reformatOnly the job is skipped and only the FACTORIE files are rebuilt from an
			// existing .tmp directory.
			if (!p.getPropertyBooleanValue("reformatOnly")) { 
				res = ToolRunner.run(new Configuration(),  
					new MapredMicroNell(MapClass.class), args); 
				if (p.getPropertyBooleanValue("tmpModelsOnly") || 
						p.getPropertyBooleanValue("featurizeOnly")) {
					// Returns after the first job, before the reformatting below and before any
					// further iteration.
					return res;
				}
			}
			System.out.println("\n  *** Saving model output into FACTORIE format... ***\n");
			// Recursive delete so a rerun of the same iteration starts from an empty model
			// directory.
			dfs.delete(outputDir, true);
			copyLabelFile(localNellDir + "/onto/cat-labels.txt",
				outputDir.toString() + "/micro.CategoryMentionLabelDomain$",
				"CNONE", dfs);
			copyLabelFile(localNellDir + "/onto/rel-labels.txt",
				outputDir.toString() + "/micro.RelationMentionLabelDomain$",
				"RNONE", dfs);
			// The prefix property decides which mention domains are shipped; a prefix containing
			// both "cat" and "rel" copies both.
			if (p.getProperty("prefix").contains("cat")) {
				dfs.copyFromLocalFile(
					new Path(tempDir.getAbsolutePath() + "/" + p.get("catFeats") + 
							"/micro.CategoryMentionDomain$"),
					new Path(outputDir.toString() + "/micro.CategoryMentionDomain$"));
			}
			if (p.getProperty("prefix").contains("rel")) { 
				dfs.copyFromLocalFile(
					new Path(tempDir.getAbsolutePath() + "/" + p.get("relFeats") + 
							"/micro.RelationMentionDomain$"),
					new Path(outputDir.toString() + "/micro.RelationMentionDomain$"));
			}
			// The parameter file is the raw byte concatenation of every entry listed in the tmp
			// output dir but _* (the _SUCCESS marker, _logs), in listing order.
			Path paramsFile = new Path(outputDir.toString() + 
				"/model.parameters.gz");
			FSDataOutputStream out = dfs.create(paramsFile);
			try {
				FileStatus status[] = dfs.listStatus(tmpOutputDir);
				for (int j = 0; j < status.length; j++) {
					if (status[j].getPath().getName().startsWith("_")) continue;
					System.out.println("appending file: " + status[j].getPath().toString());
					appendFile(out, status[j].getPath(), dfs);
				}    
			} finally {
				out.close();
			}
		} 
		// Reached only when the loop finishes without an early return.
		return 0;
	}

	// Copies local labels file to dfs after adding frozen parameter and NONE class
	// at beginning of the file.
	private void copyLabelFile(String localFile, String dfsFile, 
			String noneLabel, FileSystem dfs) throws Exception {
		// Given cat-labels.txt containing "person\ncity", the result is "#frozen =
		// true\nCNONE\nperson\ncity". The local bytes are copied verbatim, and the finally blocks
		// close both streams even when the copy fails.
		Path labelFile =	new Path(dfsFile);  
		FSDataOutputStream out = dfs.create(labelFile);
		try {
			out.writeBytes("#frozen = true\n");
			out.writeBytes(noneLabel + "\n");
			FileInputStream in = new FileInputStream( 
					localFile);
			try {
				byte[] buffer = new byte[1024];
				int bytesRead = -1;
				while ((bytesRead = in.read(buffer)) > 0) { 
					out.write(buffer, 0, bytesRead);
				}
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Streams the whole HDFS file into out in 1 KB chunks without closing out, so the caller can
	 * append several files to one stream.
	 */
	private void appendFile(FSDataOutputStream out, 
			Path hdfsFile, FileSystem dfs) throws Exception {
		FSDataInputStream in = dfs.open(hdfsFile);
		try {
			byte[] buffer = new byte[1024];
			int bytesRead = -1;
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
		} finally {
			in.close();
		}
	}


	/**
	 * A main function that runs the map/reduce job using Tool interface in 
	 * order to enable command line options.
	 */
	public static void main(String[] args) throws Exception 
	{
		int res = ToolRunner.run(new Configuration(), 
				new MapredTrainMicroNell(), args);
		System.exit(res);
	}


}
