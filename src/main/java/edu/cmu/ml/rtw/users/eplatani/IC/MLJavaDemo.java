package edu.cmu.ml.rtw.users.eplatani.IC;

import edu.cmu.ml.rtw.kb.CategoryInstanceIterator;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationThreesomeIterator;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.util.Pair;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Opens a NELL KB and prints one sample of each kind of access.
 */
public class MLJavaDemo {
    private static final Logger log = Logger.getLogger(MLJavaDemo.class);

    /**
     * An example of how to interact with the KB.
     * In most cases, this should be called using the Main method, below. It will print
     * its results to stdout.
     * @param args command-line arguments; the first one is the path of the KB file
     */
    protected void example(String[] args) {

    	// Exit code 3 means the KB path is missing; main uses 2 for any uncaught exception.
    	if(args.length == 0) {
    		System.out.println("Need name of KB file!");
    		System.exit(3);
    	}
    	String kbName = args[0];
    	
    	
    	// First, open the KB at the given path.
    	KbManipulation.setDbFilePath(kbName, true);
    	
    	// Get any old relation.
    	Set<RTWValue> relations = KbUtility.getConceptRelations(false);
    	// Uses whichever relation the set's iterator yields first. An empty set throws here and
    	// main exits with 2.
    	RTWValue r = relations.iterator().next();

    	System.out.println("Examining relation " + Relation.getSimplifiedName(r.toString()));
    	
    	// Get my slots 
    	Collection<String> slots = KbManipulation.getSubSlots(r);
    	System.out.println(r + " has these slots: " + slots);
    	
    	// Get the range of the relation as a single scalar value.
    	RTWValue range = KbManipulation.getValue("range", r).intoScalar(); 
    	System.out.println("The range of " + r + " is " + range);
    	
    	// Get all of my mutually-exclusive teammates
    	System.out.println(r + " is mutually-exclusive with the following relations:");
    	// mutexpredicates is looked up by the simplified name, e.g. "concept:Foo" becomes "foo".
    	for (RTWValue mutex: KbManipulation.getValue("mutexpredicates",
    			Relation.getSimplifiedName(r.toString())).iter()) {
    		System.out.println(mutex);
    	}
    	
    	// You can access basic schema data like:
    	Set<RTWValue> descendents = KbUtility.getDescendentRelations(r);
    	System.out.println("The descendents of " + r + " are " + descendents);
    	
    	// Access the existing data of the relation as a stream of items, each representing
    	// one element of a pairwise relation.
    	Iterator<RelationThreesomeIterator.Threesome> rti = 
    		KbUtility.getRelationThreesomeIterator(r, true, false, true);
    	// Each iterator below prints only its first item.
    	if (rti.hasNext()) {
    		RelationThreesomeIterator.Threesome i = rti.next();
    		System.out.println(i.arg1 + " " + i.relation + " " + i.arg2);
    	}

    	// This iterator gives locations instead; each location holds the values
    	// of the relation for one entity.
        Iterator<RTWLocation> rpi = KbUtility.getRelationPairIterator(r, true, false, true);
        if (rpi.hasNext()) {
        	RTWLocation loc = rpi.next();
        	RTWValue arg1 = KbManipulation.gpe(loc.getPrimitiveEntity());
        	RTWValue relation = KbManipulation.gpe(loc.lastAsSlot());
        	for (RTWValue arg2: loc.iter()) {
        		System.out.println(arg1 + " " + relation + " " + arg2);
        	}
        }
 
        // This iterator walks the instances of a category; given everyCandidateThing,
        // it prints the relation values of a candidate entity in the KB.
        CategoryInstanceIterator cii = KbUtility.getExhaustiveCategoryInstanceIterator(
        		KbManipulation.gpe("concept:everycandidatething"), true);
        if (cii.hasNext()) {
        	RTWValue arg1 = cii.next();
        	for (String slot: KbManipulation.getSubSlots(arg1)) {
        		RTWValue relation = KbManipulation.gpe(slot);
        		// Slots of the candidate that are not among the concept relations fetched above
        		// are skipped.
        		if (!relations.contains(relation))
        			continue;
        		for (RTWValue arg2: KbManipulation.getValue(relation, arg1).iter()) {
        			System.out.println(arg1 + " " + relation + " " + arg2);
        		}
        	}
        }
        // For each node-node pair, this iterator keeps track of
        // (1) the literal string pairs connecting these nodes
        // (2) the set of relations for which this pair of nodes is positive
        // (3) the set of relations for which this pair of nodes is negative
        Iterator<RelationTrainingExample> rtdi = KbUtility.getRelationTrainingDataIterator(null,
        		false, null);
        if (rtdi.hasNext()){        
            RelationTrainingExample trainingInst = rtdi.next();
            RTWValue arg1 = trainingInst.getArg1();
            RTWValue arg2 = trainingInst.getArg2();

            Collection<RTWValue> posRels = trainingInst.getPositiveRelations();
            System.out.println("(" + arg1 + ", " + arg2 + ") is positive for relations " + posRels);

            Collection<RTWValue> negRels = trainingInst.getNegativeRelations();
            System.out.println("(" + arg1 + ", " + arg2 + ") is negative for relations " + negRels);

            Collection<Pair<String,String>> literals = trainingInst.getLiterals();
            StringBuilder sb = new StringBuilder();
            for(Pair<String,String> literal: literals){
            	String l1 = literal.getLeft();
            	String l2 = literal.getRight();
            	// Builds a space-separated list of ("l1", "l2") pairs.
            	sb.append("(\"" +l1 + "\", \"" + l2 + "\") ");
            }
            System.out.println("(" +arg1 + ", "+ arg2 + " has literalString pairs "+ sb);
        }
    	
    	// All iterators above are consumed before the KB is closed.
    	KbManipulation.closeDBs();
    }

    
    public static void main(String[] args) throws Exception {
        try {
            MLJavaDemo demo = new MLJavaDemo();
            // Any exception is logged as fatal and the process exits with 2.
            demo.example(args);
        } catch (Exception e) {
            log.fatal("Uncaught exception", e);
            System.exit(2);
        }
    }

}
