/*
 * Builds a TemporalGraph of weighted BEFORE, AFTER and DURING edges between relation names, read
 * from one or more colon-separated files named by temporal_order_file. Load picks the reader from
 * temporal_closure: when it is true, it reads gold DAG_EDGE lines and then computes the transitive
 * closure; otherwise it reads induced LABEL lines. Without a file it returns an empty graph. Both
 * readers add DURING edges in both directions, and an unknown type or label ends the program.
 */
package edu.cmu.ml.rtw.time.cots.data;

import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class can be used to load a temporal graph given the
 * temporal order constraints
 */
public class LoadTemporalGraph {
	
	public static TemporalGraph Load(Hashtable config) {
		if (config.containsKey("temporal_order_file")) {
			boolean performTransitiveClosure = 
				Defaults.GetValueOrDefault((String) config.get("temporal_closure"), false);
			if (performTransitiveClosure) {
				return LoadGold(config);
			} else {
				return LoadInducedConstraints(config);
			}
		} else {
			MessagePrinter.Print("******");
			MessagePrinter.Print("WARNING: No Temporal Graph file specified, using an empty one!");
			MessagePrinter.Print("******");
			return new TemporalGraph();
		}
	}		
	
	/**
	 * Only lines that start with LABEL and have FINAL and REL as their second and third fields are
	 * used. From these, fields[3] is the first relation, fields[4] an encoded label and fields[5]
	 * the weight.
	 */
	public static TemporalGraph LoadInducedConstraints(Hashtable config) {
		TemporalGraph tg = new TemporalGraph();
		try {

			String[] files = Defaults.GetValueOrDie(config, "temporal_order_file").
				split(":");
			for(String f : files) {
				BufferedReader bfr = new BufferedReader(new FileReader(f));
				String line;
				while((line = bfr.readLine()) != null) {
					if (! line.startsWith("LABEL")) { continue; }				
					String[] fields = line.split("\t");
					if (fields[1].equals("FINAL") && fields[2].equals("REL")) {
						String rel1 = fields[3];
						ArrayList<String> labelAndRel = 
							Label2RelationType(fields[4]);
						assert (labelAndRel.size()==2);
						String typeStr = labelAndRel.get(0);
						String rel2 = labelAndRel.get(1);
	
						double weight = Double.parseDouble(fields[5]);
						Constants.TemporalRelationType type = null;
						if (typeStr.toLowerCase().equals("before")) {
							type = Constants.TemporalRelationType.BEFORE;
						} else if (typeStr.toLowerCase().equals("after")) {
							// AFTER becomes BEFORE with the ends swapped, so this reader yields
							// only BEFORE and DURING edges. For example, rel1 = a with the label
							// AFTER_x_b gives the edge b BEFORE a.
							type = Constants.TemporalRelationType.BEFORE;
							String tmp = rel2;
							rel2 = rel1;
							rel1 = tmp;
						} else if (typeStr.toLowerCase().equals("during")) {
							type = Constants.TemporalRelationType.DURING;
						} else if (typeStr.toLowerCase().equals("dummy")) {
							// Dummy labels add no edge.
							continue;
						} else {
							MessagePrinter.PrintAndDie("Invalid type: " + typeStr);
						}
						// AddEdge keeps one edge per ordered pair; a later entry with a higher
						// weight replaces the type and weight.
						tg.AddEdge(rel1, type, rel2, weight);
						// DURING is treated as symmetric, so the reverse edge is added with the
						// same weight.
						if (type.equals(Constants.TemporalRelationType.DURING)) {
							TemporalEdge rte = tg.AddEdge(rel2, type, rel1, weight);
							MessagePrinter.Print("REVERSE DURING EDGE: "  + rte);
						}
					}
				}
				bfr.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Any read error ends the process with status 1.
			System.exit(1);
		}
		return tg;
	}

	/**
	 * Decodes a label into {type, relation}: L_rel gives during rel, AFTER_x_rel gives after rel,
	 * and __DUMMY__ gives dummy. Because the label is split on underscores, a relation name that
	 * contains an underscore fails the length checks and ends the program.
	 */
	private static ArrayList<String> Label2RelationType(String label) {
		ArrayList<String> retList = new ArrayList<String>();
		String[] parts = label.split("_");
		if (label.equals("__DUMMY__")) {
			retList.add("dummy");
			retList.add("UNKNOWN_RELATION");
		} else if (parts.length == 2 && parts[0].equals("L")) { 
			retList.add("during");
			retList.add(parts[1]);
		} else if (parts.length == 3 && parts[0].equals("AFTER")) {
			retList.add("after");
			retList.add(parts[2]);
		} else {
			MessagePrinter.PrintAndDie("Invalid Label: " + label);
		}
		return retList;
	}
	
	/**
	 * Reads DAG_EDGE lines as rel1, type, rel2 and weight in fields 1 to 4. Unlike the induced
	 * reader, it keeps AFTER as its own type.
	 */
	public static TemporalGraph LoadGold(Hashtable config) {
		TemporalGraph tg = new TemporalGraph();
		boolean performTransitiveClosure = 
			Defaults.GetValueOrDefault((String) config.get("temporal_closure"), false);
		try {
			String[] files = Defaults.GetValueOrDie(config, "temporal_order_file").
				split(":");
			for(String f : files) {
				BufferedReader bfr = new BufferedReader(new FileReader(f));
				String line;
				while((line = bfr.readLine()) != null) {
					if (! line.startsWith("DAG_EDGE")) { continue; }				
					String[] fields = line.split("\t");
	
					int startIdx = 1;
					String rel1 = fields[startIdx];
					String typeStr = fields[startIdx+1].toLowerCase();
					String rel2 = fields[startIdx+2];
	
					double weight = Double.parseDouble(fields[4]);
					Constants.TemporalRelationType type = null;
					if (typeStr.toLowerCase().equals("before")) {
						type = Constants.TemporalRelationType.BEFORE;
					} else if (typeStr.toLowerCase().equals("after")) {
						type = Constants.TemporalRelationType.AFTER;
					} else if (typeStr.toLowerCase().equals("during")) {
						type = Constants.TemporalRelationType.DURING;
					} else if (typeStr.toLowerCase().equals("dummy")) {
						continue;
					} else {
						MessagePrinter.PrintAndDie("Invalid type: " + typeStr);
					}
					tg.AddEdge(rel1, type, rel2, weight);
					if (type.equals(Constants.TemporalRelationType.DURING)) {
						tg.AddEdge(rel2, type, rel1, weight);
					}
				}
				bfr.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.exit(1);
		}

		// The closure runs after all files are read, so its paths can join edges from different
		// files.
		if (performTransitiveClosure) {
			tg.ComputeTransitiveClosure();
		}
		
		return tg;
	}
}
