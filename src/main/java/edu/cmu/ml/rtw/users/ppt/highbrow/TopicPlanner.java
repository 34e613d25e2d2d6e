/*
 * Plans which topics to cover for a target topic by solving an integer linear program over a
 * weighted prerequisite graph. Driver reads every setting from the config table and loads the
 * prerequisite edges and the prior-knowledge nodes. It checks that the target topic is one of the
 * graph's nodes, then hands everything to MosekILPTask to build the program and runs the MOSEK
 * optimizer on it. When an integer-feasible solution exists, the chosen non-slack variables can be
 * scored against a gold node list, written out as a DOT subgraph, or both.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import mosek.Warning;

public class TopicPlanner {
	
	
	public static void Driver(Hashtable config) {
		String runId = Defaults.GetValueOrDie(config, "run_id");
        
		// Prerequisite edges and prior-knowledge nodes both come from files named in the config.
		// In this method, slack_coeff is used only to tag the evaluation output line.
		ArrayList<Prereq> preReqs = LoadPreReqs(Defaults.GetValueOrDie(config, "prereqs_file"));
		ArrayList<String> priorKnowledge = IoUtil.LoadFile(Defaults.GetValueOrDie(config, "prior_knowledge_nodes"));
		double slackCoeff = Double.parseDouble(Defaults.GetValueOrDie(config, "slack_coeff"));
		
		// Extract unique nodes...
		HashSet<String> uniqNodes = GetUniqueNodes(preReqs);
		
		// Ensure that the target topic (i.e., the topic that you want to do inference/planning for)
		// is present in the graph 
		String targetTopic = Defaults.GetValueOrDie(config, "target_topic");
		// The node set holds only edge endpoints, so a topic that appears in no prerequisite edge
		// is rejected here, before any ILP is built.
		if (!uniqNodes.contains(targetTopic)) {
			System.out.println("Invalid target topic: " + targetTopic);
			System.exit(1);
		}
		
        MosekILPTask taskWrapper = new MosekILPTask();
        taskWrapper.CreateTask(config, runId, preReqs, uniqNodes, priorKnowledge, targetTopic);
        
        RunInference(taskWrapper);
        
        // Active variables are read only when the integer solution is feasible. Gold evaluation
        // and DOT output are each optional and run only if their config key is present.
        if (taskWrapper.IsIntSolutionFeasible()) {
        	HashSet<Variable> activeVars = taskWrapper.GetActiveVaribales(config, runId);
        	
        	if (config.containsKey("gold_nodes")) {
        		ArrayList<String> goldNodes = IoUtil.LoadFile((String)config.get("gold_nodes"));
        		EvalInferenceOutput(runId + "\t" + slackCoeff, goldNodes, activeVars);
        	}
        	
        	if (config.containsKey("output_dot_file")) {
        		PrintDotFile(preReqs, activeVars, (String)config.get("output_dot_file"));
        	}
        } else {
        	MessagePrinter.Print("No feasible solution!");
        }
	}
	
	
	/** Evaluate the output of MOSEK inference with respect to the gold nodes **/
	private static void EvalInferenceOutput(String expId,
			ArrayList<String> goldNodes, HashSet<Variable> activeVars) {
		
		// Precision is numCorrect/totalPred and recall is numCorrect/totalGold. For example, 4
		// active non-slack variables, 3 of them in a 6-node gold list, give 0.75 and 0.5.
		int totalPred = 0; // total activated non-slack variables
		int numCorrect = 0; // total activated variables that belong to the "gold" set
		int totalGold = goldNodes.size(); // total "gold" nodes
		
		for (Variable av : activeVars) {
			// Slack variables are skipped, so they count neither as predictions nor as hits.
			if (av.instance.startsWith("SLACK")) continue;
			totalPred++;
			if (goldNodes.contains(av.instance)) {
				numCorrect++;
			}
		}
		
		MessagePrinter.Print("\n\n" + expId + "\t" + "PRECISION:" + "\t" + (1.0 * numCorrect) / totalPred + "\t"
				+ "RECALL:" + "\t" + (1.0 * numCorrect) / totalGold + "\t" + totalPred + "\t" + numCorrect + "\t" 
				+ totalGold + "\n");
	}
	
	
	/** Extract the unique set of nodes from the pre-requisite graph **/
	private static HashSet<String> GetUniqueNodes(ArrayList<Prereq> preReqs) {
		HashSet<String> retSet = new HashSet<String>();
		
		for (Prereq p : preReqs) {
			retSet.add(p.GetBase());
			retSet.add(p.GetDerived());
		}

		return retSet;
	}
	
	
	private static ArrayList<Prereq> LoadPreReqs(String fileName) {
		ArrayList<String> preReqStrs = IoUtil.LoadFile(fileName);
		ArrayList<Prereq> preReqs = new ArrayList<Prereq>();
		
		for (String s : preReqStrs) {
			// Each line must hold base, derived and weight separated by tabs; for example,
			// "A\tB\t0.7" becomes Prereq("A","B",0.7). A line with fewer than three fields throws.
			String[] parts = s.split("\t");
			preReqs.add(new Prereq(parts[0], parts[1], Double.parseDouble(parts[2])));
		}
		
		return preReqs;
	}

	
	private static void RunInference(MosekILPTask taskWrapper) {
		MessagePrinter.Print("Going to run inference ...");
		
		try {
			long startTime = System.currentTimeMillis();
			// The wall-clock time around optimize() is reported in seconds.
			taskWrapper.GetMosekTask().optimize();
			long endTime = System.currentTimeMillis();
			
			MessagePrinter.Print("Time taken in inference:\t" + (1.0 * (endTime - startTime))/1000 + " (sec)");
			
		} catch(mosek.Error e) {
			// On a solver error the task is disposed but the method still returns normally to
			// Driver, whereas a solver warning ends the process.
			System.out.println("ERROR_2 "+e.toString()+" "+e.name+"\nERROR_MSG:"+e.getMessage()+"\nSTACK_TRACE:");
			e.printStackTrace();
			taskWrapper.Dispose();
		}
		catch(Warning w)
		{
			System.out.println("WARNING_2 Solve "+w.code+" "+w.name);
			System.exit(1);
		}
		
		MessagePrinter.Print("Done with inference ...");
	}
	
	
	private static void PrintDotFile(ArrayList<Prereq> preReqs, HashSet<Variable> activeVars,
			String outputFile) {
		
		HashSet<String> activeNodes = new HashSet<String>();
		for (Variable v : activeVars) {
			// Slack variables carry a shared name prefix and are not graph nodes, so they are kept
			// out of the active set.
			if (!v.instance.startsWith(MosekILPTask._kSlackPrefix)) {
				activeNodes.add(v.instance);
			}
		}
		
		MessagePrinter.Print("Total active nodes: " + activeNodes.size());
		
		try {
			BufferedWriter bwr = new BufferedWriter(new FileWriter(outputFile));
			bwr.write("digraph G{;\n");
			
			for (Prereq p : preReqs) {
				// An edge is written only when the solver chose both of its endpoints, so the
				// output is the prerequisite subgraph induced by the active nodes.
				if (activeNodes.contains(p.GetBase()) && 
						activeNodes.contains(p.GetDerived())) {
					bwr.write("\t" + p.GetBase() + " -> " + p.GetDerived() + ";\n");
				}
			}
			
			bwr.write("};");
			
			
			bwr.close();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		
	}
	
	
	public static void main(String[] args) {
		// The config file path is required as the first argument.
		if (args.length == 0) {
			MessagePrinter.PrintAndDie("Invalid Usage: ./run_topic_planner.sh <config_file>");
		}
		
		Hashtable config = ConfigReader.read_config(args);
		Driver(config);

	}

}
