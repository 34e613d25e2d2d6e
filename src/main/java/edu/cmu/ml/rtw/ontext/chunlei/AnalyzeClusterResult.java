/*
 * Runs from the command line to report on a clustering of name phrases. It reads an
 * index-to-phrase file and an index-to-cluster-label file, joined later by index. It optionally
 * reads relation lines that link each phrase to broader class names. It then hands everything to
 * AnalyzeClusterResultHelper. The helper groups the phrases by cluster and writes each cluster's
 * size and members. When relations are used, it also writes up to ten candidate cluster names,
 * ranked by raw and by class-size-weighted frequency.
 */
package edu.cmu.ml.rtw.ontext.chunlei;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class AnalyzeClusterResult {

	// options for cmdline options
	private static Option predicateIndexFile;
	private static Option predicateLabelFile;
	private static Option predicateRelationFile;
	private static Option clusterOutputFile;
	private static Option useRelationFlag;
	private static Option help;

	/**
	 * Demo and run script.
	 *
	 * @param args
	 */
	public static void main(String[] args) {
	
		// Create the options
		Options options = new Options();

		help = new Option("help", false, "print help message");

		// OptionBuilder holds static pending settings that the next create call consumes and
		// resets, so each group must end in create before the next one begins.
		OptionBuilder.withArgName("predicateIndexFile");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("file with all predicates' index for a category");
		predicateIndexFile = OptionBuilder.create("predicateindex");

		OptionBuilder.withArgName("predicateLabelFile");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("file with all predicates' labels from NMF for a category");
		predicateLabelFile = OptionBuilder.create("predicatelabel");
		
		OptionBuilder.withArgName("predicateRelationFile");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("file with all predicates' relations for a category");
		predicateRelationFile = OptionBuilder.create("predicaterelation");

		OptionBuilder.withArgName("clusterOutputFile");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("file with cluster results for a category");
		clusterOutputFile = OptionBuilder.create("clusteroutput");

		OptionBuilder.withArgName("useRelationFlag");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Flag to decide if use relation to help name clusters for a category");
		useRelationFlag = OptionBuilder.create("userelation");
		
		options.addOption(predicateIndexFile);
		options.addOption(predicateLabelFile);
		options.addOption(predicateRelationFile);
		options.addOption(clusterOutputFile);
		options.addOption(useRelationFlag);
		options.addOption(help);
		

		// Parse the command line
		CommandLine cl = null;
		CommandLineParser parser = new BasicParser();
		HelpFormatter formatter = new HelpFormatter();

		try {
			// A parse failure exits with status 1, so cl is never null below.
			cl = parser.parse(options, args);
		} catch (ParseException pe) {
			System.out.println("Parsing failed : " + pe.getMessage());
			System.out.println("Use -help for Usage");
			System.exit(1);
		}

		// Print documentation if necessary.
		if (cl.hasOption("help")) {
			formatter.printHelp(AnalyzeClusterResult.class.getName(), options, true);
			System.exit(0);
		}

		
		// getOptionValue returns null for any option not given.
		String indexfile = cl.getOptionValue("predicateindex");
		String labelfile = cl.getOptionValue("predicatelabel");
		String relationfile = cl.getOptionValue("predicaterelation");
		String clusteroutputfile = cl.getOptionValue("clusteroutput");
		String userelationflag = cl.getOptionValue("userelation");
		
		// Relations are on when -userelation is absent. When it is given, only the exact lowercase
		// "true" keeps them on, so "True" or "yes" turns them off.
		Boolean userelation = true;
		if (userelationflag != null)
		userelation = "true".equals(userelationflag);

		AnalyzeClusterResultHelper helper = new AnalyzeClusterResultHelper();
		
		//readin predicate index and namephrase index.
		Map<Integer, String> map_index_np = new HashMap<Integer, String>();
		// Each line is tab-separated, with an integer index first and a string second. This call
		// fills index to phrase, and the next fills index to cluster label.
		helper.ReadLabel(indexfile, map_index_np);
		System.out.println("size of map_index_np:"+map_index_np.size());
		
		//readin predicate index and cluster label
		Map<Integer, String> map_index_cluster = new HashMap<Integer, String>();
		helper.ReadLabel(labelfile, map_index_cluster);
		System.out.println("size of map_index_cluster:"+map_index_cluster.size());

		//readin relations for a category of the training data
		Map<String, HashSet<String>> map_np_class = new HashMap<String, HashSet<String>>();
		Map<String, Integer> map_classsize = new HashMap<String, Integer>();
		if (userelation){
			// Takes the first tab field of each line, splits it on ", " into phrase and class, and
			// lowercases both. It then records each phrase's classes and counts lines per class.
			helper.ReadRelation(relationfile, map_np_class, map_classsize);	
			System.out.println("number of np names refered in the relation set:"+map_np_class.size());
			System.out.println("number of class names refered in the relation set:" + map_classsize.size());
		}

		//analyze the cluster contents' class names if possible
		helper.GetClusterSet(clusteroutputfile, userelation, map_index_cluster, map_index_np, map_np_class, map_classsize);
		
		System.out.println("end of checking results");
	}
}
