/*
 * Reads per-category files of labelled scores and writes, for each category, the threshold on a
 * 0.05 grid that maximizes positives above it plus negatives below it. main parses the options and
 * calls readCategoriesFile, which fills the category set. computeOptimalThreshold must run after
 * it, because it iterates that set. For each category the scores are bucketed into histograms and
 * the correct counts at the initial threshold of 0.5 are taken. The threshold is then walked up
 * and then down one bucket at a time, updating those counts incrementally.
 */
package edu.cmu.ml.rtw.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * For each category, finds the score threshold that maximizes the number of
 * correctly classified instances.
 * 1. 0.5 as initial threshold
 * 2. scan thresholds above and below it in steps of 0.05 and keep the one
 *    with the most correct positives and negatives
 */
public class ShellToyThresholdLineSearch {
	private double initialThreshold;
	private double increment;
	private double start;
	private double end;
	/**
	 * Per-bucket counts of positive and negative scores; bucket i covers scores in [start +
	 * i*increment, start + (i+1)*increment).
	 */
	private int[] pcounts;
	private int[] ncounts;
	/**
	 * Positives scoring strictly above the initial threshold and negatives strictly below it;
	 * these are the starting correct counts for both scans.
	 */
	private int ipcount;
	private int incount;
	Set<String> setOfCategories;

	public ShellToyThresholdLineSearch() {
		initialThreshold = 0.5;
		increment = 0.05;
		start = 0.0;
		end = 1.0;
		// One bucket per increment-wide slice of [start, end); a score of exactly end falls past
		// the last bucket.
		int size = (int) ((end - start) / increment);
		pcounts = new int[size];
		ncounts = new int[size];
		setOfCategories = null;
	}

	@SuppressWarnings("static-access")
	public static void main(String[] args) {
		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to file containing list of categories");
		Option cfp = OptionBuilder.create("cfp");

		OptionBuilder.withArgName("directory");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to directory containing accuracies file");
		Option afd = OptionBuilder.create("afd");

		OptionBuilder.withArgName("file");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path to output file");
		Option ofp = OptionBuilder.create("ofp");

		Option help = new Option("help", false, "print help message");

		Options options = new Options();
		options.addOption(help);
		options.addOption(ofp);
		options.addOption(afd);
		options.addOption(cfp);

		CommandLine cl = null;
		HelpFormatter formatter = new HelpFormatter();

		CommandLineParser parser = new BasicParser();
		try {
			cl = parser.parse(options, args);
		} catch (ParseException pe) {
			System.out.println(pe.getMessage());
			return;
		}

		if (cl.hasOption("help")) {
			formatter.printHelp(ShellToyThresholdLineSearch.class.getName(),
					options);
			System.exit(0);
		}

		ShellToyThresholdLineSearch ls = new ShellToyThresholdLineSearch();
		ls.readCategoriesFile(cl.getOptionValue("cfp"));
		ls.computeOptimalThreshold(cl.getOptionValue("afd"),
				cl.getOptionValue("ofp"));
	}

	/**
	 * Each line of the file is one category name; a null path leaves the set null, and on a read
	 * error the lines read so far are kept.
	 */
	public void readCategoriesFile(String cfp) {
		if (cfp == null) {
			return;
		}

		setOfCategories = new HashSet<String>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(cfp));
			String line;
			while ((line = br.readLine()) != null) {
				if (!setOfCategories.contains(line)) {
					setOfCategories.add(line);
				}
			}
			br.close();
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
	}

	public void computeOptimalThreshold(String afp, String ofp) {
		if (afp == null || ofp == null) {
			return;
		}

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(ofp));
			for (String category : setOfCategories) {

				ipcount = 0;
				incount = 0;
				for (int i = 0; i < pcounts.length; ++i) {
					pcounts[i] = 0;
					ncounts[i] = 0;
				}
				// The path is built by plain concatenation, so the directory argument must end
				// with a separator.
				BufferedReader br = new BufferedReader(new FileReader(afp
						+ category + ".acc.txt"));
				String line;
				while ((line = br.readLine()) != null) {
					String[] words = line.split("\\t");
					// Column 1 holds the label and column 2 the score; labels starting with 'a' or
					// 'n' count as negative, and any other label counts as positive.
					char label = words[1].charAt(0);
					double score = Double.parseDouble(words[2]);
					int index = (int) Math.floor((score - start) / increment);
					if (label == 'a' || label == 'n') {
						// Scores outside [start, end) are not bucketed but still count toward the
						// initial correct counts.
						if (index >= 0 && index < ncounts.length) {
							ncounts[index]++;
						}

						if (score < initialThreshold) {
							incount++;
						}
					} else {
						if (index >= 0 && index < pcounts.length) {
							pcounts[index]++;
						}

						if (score > initialThreshold) {
							ipcount++;
						}
					}
				}

				br.close();
				
				int pcount = ipcount;
				int ncount = incount;
				int optimalPCount = ipcount;
				int optimalNCount = incount;
				double optimalThreshold = initialThreshold;
				// Raising the threshold past a bucket moves that bucket's positives to the wrong
				// side and its negatives to the right side; for threshold 0.55 the index targets
				// bucket [0.50, 0.55).
				double threshold = initialThreshold + 0.05;
				while (threshold <= end) {
					int index = (int) ((threshold - start) / increment) - 1;
					pcount = pcount - pcounts[index];
					ncount = ncount + ncounts[index];
					// Only a strictly larger total replaces the best, so on a tie the threshold
					// found first is kept.
					if (pcount + ncount > optimalPCount + optimalNCount) {
						optimalThreshold = threshold;
						optimalPCount = pcount;
						optimalNCount = ncount;
					}
					threshold += increment;
				}
				
				// The downward scan restarts from the initial counts but competes with the best
				// found going up. Lowering past bucket [t, t+0.05) gains its positives and loses
				// its negatives; threshold 0.45, for example, uses bucket [0.45, 0.50).
				pcount = ipcount;
				ncount = incount;
				threshold = initialThreshold - 0.05;
				while (threshold >= start) {
					int index = (int) ((threshold - start) / increment);
					pcount = pcount + pcounts[index];
					ncount = ncount - ncounts[index];
					if (pcount + ncount > optimalPCount + optimalNCount) {
						optimalThreshold = threshold;
						optimalPCount = pcount;
						optimalNCount = ncount;
					}
					threshold -= increment;
				}

				bw.write(category + "\t" + optimalThreshold + "\n");
			}
			bw.close();
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					System.out.println(e.getMessage());
				}
			}
		}
	}
}
