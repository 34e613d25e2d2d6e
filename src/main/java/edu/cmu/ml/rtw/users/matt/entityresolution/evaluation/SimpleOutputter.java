/*
 * Writes each document's entity assignment as a tab-separated file with one row per mention: its
 * position, its head word's string and the name of its assigned entity. Files go into a
 * per-iteration directory, e.g. "out/simple_2/" for base "out/simple" at iteration 2. Each
 * document gets one file, named by the last segment of its filename.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.evaluation;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Mention;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.entityresolution.model.Model;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class SimpleOutputter extends Outputter {

	private NpToEntityMapping np_mapping;
	
	public SimpleOutputter(String output_dir_base, NpToEntityMapping np_mapping) {
		super(output_dir_base);
		this.np_mapping = np_mapping;
	}
	
	@Override
	public void output(Model model, Corpus corpus, EntityAssignment assignment, 
										int iteration) {
		String output_dir = output_dir_base + "_" + iteration + "/";
		new File(output_dir).mkdirs();
		
		// Head-word strings come from the dictionary of the model's own NP mapping, not from the
		// np_mapping field.
		outputAssignment(corpus, assignment, output_dir, 
											model.getNpMapping().getDictionary());
	}
	
	private void outputAssignment(Corpus corpus, EntityAssignment assignment, 
												String output_dir, Dictionary dict) {
		try {
			for (MentionSet doc : corpus.getDocuments()) {
				String[] parts = doc.getFilename().split("/");
				String file = parts[parts.length-1];
				FileWriter writer = new FileWriter(new File(output_dir + file));
				List<Entity> actual_labels = assignment.getLabels(doc);
				
				Logger.log("Simple output for " + file);
				
				writer.write("mention\thead\tentity\n");
				// Position i indexes both the mention and its label, so the label list must be in
				// the same order as getMention.
				for (int i = 0; i < doc.getMentions().size(); i++) {
					Mention m = doc.getMention(i);
					Entity e = actual_labels.get(i);
					
					String head = dict.getString(m.getHeadWord());
					
					writer.write(i + "\t" + head + "\t" + e.getName() + "\n");
				}
				writer.close();
			}
		} catch (IOException e) {
			Logger.log("IOException in Outputter");
			e.printStackTrace();
		}
	}
}
