/*
 * Writes a per-iteration diagnostic dump for a CrfModel. For each document it writes a text file
 * listing every mention's candidate entities with their discourse, semantic and new-KB scores. It
 * also writes two TSV files of the model's discourse and KB feature weights, sorted by weight.
 * output checks the model type, creates the iteration directory, then calls outputMentionWeights
 * and outputParameters in turn. Mention scores use a SearchNode that is fed the assigned labels
 * one mention at a time, so each mention is scored against the labels of the mentions before it.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.evaluation;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.CrfModel;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.Model;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.SearchNode;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.DiscourseParameters;
import edu.cmu.ml.rtw.users.matt.entityresolution.parameters.KbParameters;
import edu.cmu.ml.rtw.users.matt.util.Logger;
import edu.cmu.ml.rtw.util.Pair;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CrfOutputter extends Outputter {

	/**
	 * Source of each mention's candidate entities, which are passed on to the model's
	 * getPossibleEntities.
	 */
	private NpToEntityMapping np_mapping;
	
	public CrfOutputter(String output_dir_base, NpToEntityMapping np_mapping) {
		super(output_dir_base);
		this.np_mapping = np_mapping;
	}
	
	@Override
	public void output(Model base_model, Corpus corpus, EntityAssignment assignment, 
													int iteration) {
		// Any model other than a CrfModel makes the cast throw; the method then prints a message
		// and returns without creating a directory or writing any file.
		CrfModel model = null;
		try {
			model = (CrfModel)base_model;
		} catch (ClassCastException e) {
			System.out.println("CrfOutputter: I got a model I didn't expect!  No output for you");
			return;
		}
	
		// Each iteration gets its own directory, e.g. base "out/crf" at iteration 3 gives
		// "out/crf_3/"; mkdirs also creates missing parent directories.
		String output_dir = output_dir_base + "_" + iteration + "/";
		new File(output_dir).mkdirs();
		
		outputMentionWeights(model, corpus, assignment, output_dir);
		outputParameters(model, output_dir);
	}
	
	// For each mention, output list of possible entity categories with the weights
	// according to the model
	private void outputMentionWeights(CrfModel model, Corpus corpus, 
													EntityAssignment assignment, String output_dir) {
		try {
			for (MentionSet doc : corpus.getDocuments()) {
				// The output file takes the last "/"-separated segment of the document's filename,
				// e.g. "data/docs/a.txt" becomes "a.txt" inside output_dir.
				String[] parts = doc.getFilename().split("/");
				String file = parts[parts.length-1];
				FileWriter writer = new FileWriter(new File(output_dir + file));
				List<Entity> actual_labels = assignment.getLabels(doc);
				
				// A fresh node for each document, so labels from one document do not carry into
				// the next.
				SearchNode node = new SearchNode();
				
				Logger.log("Getting output for " + file);
				for (Mention m : doc.getMentions()) {
					Entity actual = actual_labels.get(m.getIndex());
					
					writer.write("Mention: " + m.getIndex());
					// Marks the mention CORRECT when its assigned entity equals its known
					// referent; the assigned entity must be non-null here because equals is called
					// on it.
					if (actual.equals(m.getKnownReferent()))
						writer.write(" - CORRECT\n");
					else
						writer.write("\n");
					
					Collection<Entity> ents = np_mapping.getPossibleEntities(m);
					for (Entity e : model.getPossibleEntities(m, node, ents)) {
						writer.write("  " + e.getName());
						writer.write(": " + e.getCategory());
						
						if (e.equals(actual))
							writer.write("  <-- actual");
						writer.write("\n");
						
						double score = model.getDiscourseScore(e, m, node);
						writer.write("    Discourse score: " + score + "\n");
						
						score = model.getSemScore(e, m);
						writer.write("    Semantic score: " + score + "\n");
						
						score = model.getNewKbScore(e, m, node.getEntityLabelSet(), 
																					node.getEntityLabels());
						writer.write("    New Nell score: " + score + "\n");
					}
					
					// The node gets m's label only after all of m's candidates are scored, so m's
					// scores see only the labels of earlier mentions in the document.
					node.addEntity(actual, m.getHeadWord());
					writer.write("\n");
				}
				writer.close();
			}
		} catch (IOException e) {
			Logger.log("IOException in Outputter");
			e.printStackTrace();
		}
	}
	
	private void outputParameters(CrfModel model, String output_dir) {
		try {
			Logger.log("Saving discourse parameters");
			String file = "discourse_weights.tsv";
			FileWriter writer = new FileWriter(new File(output_dir + file));
			DiscourseParameters dp = model.getDiscourseParameters();
			Dictionary dict = dp.getDictionary();
			
			List<Pair<Double, String>> weights = new ArrayList<>();
			// Starts at feature index 1, so index 0 is never written; indices whose dictionary
			// string is null are skipped.
			for (int i = 1; i < dp.getNumFeatures(); i++) {
				String feature = dict.getString(i);
				if (feature != null) {
					double weight = dp.getLogProb(i);
					weights.add(new Pair<Double, String>(weight, feature));
				}
			}
			
			// Sorted ascending by log-probability, so the lowest-weighted features come first;
			// each row is the feature, a tab, then the weight.
			Collections.sort(weights, new Comparator<Pair<Double, String>>() {
				public int compare(Pair<Double, String> l, Pair<Double, String> r) {
					return l.getLeft().compareTo(r.getLeft());
				}
			});
			
			for (Pair<Double, String> w : weights) {
				writer.write(w.getRight() + "\t" + w.getLeft() + "\n");
			}
			writer.close();
			
			Logger.log("Saving KB parameters");
			// Same steps as above for the KB parameters, using their own dictionary.
			file = "kb_weights.tsv";
			writer = new FileWriter(new File(output_dir + file));
			KbParameters kbp = model.getKbParameters();
			dict = kbp.getDictionary();
			
			weights = new ArrayList<>();
			for (int i = 1; i < kbp.getNumFeatures(); i++) {
				String feature = dict.getString(i);
				if (feature != null) {
					double weight = kbp.getLogProb(i);
					weights.add(new Pair<Double, String>(weight, feature));
				}
			}
			
			Collections.sort(weights, new Comparator<Pair<Double, String>>() {
				public int compare(Pair<Double, String> l, Pair<Double, String> r) {
					return l.getLeft().compareTo(r.getLeft());
				}
			});
			for (Pair<Double, String> w : weights) {
				writer.write(w.getRight() + "\t" + w.getLeft() + "\n");
			}
			writer.close();
		} catch (IOException e) {
			Logger.log("IOException in Outputter");
			e.printStackTrace();
		}
	}
}
