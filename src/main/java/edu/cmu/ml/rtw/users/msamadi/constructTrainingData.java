/*
 * Builds per-predicate positive and negative example lists from the knowledge base's category or
 * relation training examples, then writes them out as training and test files. The getData methods
 * walk a training-example iterator and turn each entity or argument pair into a parenthesised
 * literal string. They add it to a trainData object under a key of predicate name, comma and
 * English name, and trainData caps and deduplicates each list. saveAsOpenEvalFiles then passes
 * that object to the training writer and then to the test writer, which takes positives from the
 * index where training stopped.
 */
package edu.cmu.ml.rtw.users.msamadi;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class constructTrainingData {

	public static trainData getDataForCategories(Integer maxNoIter, int totPosSize, int totNegSize){
		
		System.out.println("Number of maximum iterations: " + maxNoIter);
		trainData catTrainData = new trainData(totPosSize, totNegSize);
		
		Set<RTWValue> categories = KbUtility.getTokenCategories(true);
		Iterator<CategoryTrainingExample> categoryIterator = KbUtility.getCategoryTrainingDataIterator(categories, true, maxNoIter);
		int noParsedInstances = 0;
		
		while(categoryIterator.hasNext()){
			
			CategoryTrainingExample trainingInst = categoryIterator.next();
			
			RTWValue entity = trainingInst.getEntity();
			// Commas inside the literal become spaces, so the only commas left in an instance
			// string are the ones this class adds, such as the separator between two relation
			// arguments.
			String bestArgLiteral = KbUtility.getBestLiteralString(entity, null).replaceAll(",", " ");
			String sb = "(" + bestArgLiteral + ")"; 
			
			Collection<RTWValue> posCats = trainingInst.getGoldPositives();
			
			for(RTWValue c: posCats){
				// The humanformat value is read as a list and element 1 is taken as the English
				// name, so each category needs such a value with at least two elements.
				String englishName = ((RTWListValue)KbManipulation.getValue("humanformat", c).needScalar()).get(1).asString();
				// Every key is the category, a comma and its English name. createOpenEvalTrainingData
				// splits keys on "," and reads the English name from element 1.
				catTrainData.addPosInstance(c.toString() + "," + englishName, sb.toString());
			}
			
			Collection<RTWValue> negCats = trainingInst.getNegativeCategories();
			
			for(RTWValue c: negCats){
				String englishName = ((RTWListValue)KbManipulation.getValue("humanformat", c).needScalar()).get(1).asString();
				catTrainData.addNegInstance(c.toString() + "," + englishName, sb.toString());
			}
			
			noParsedInstances += 1;
			
			// Progress is printed every 100 examples, whether or not any of them was kept under
			// the caps.
			if (noParsedInstances % 100 == 0){
				System.out.println("No. cat parsed instances: " + noParsedInstances);
			}
		}
		
		return catTrainData;
	}
	
	public static trainData getDataForRelations(Integer maxIter, int totPosSize, int totNegSize) throws IOException{
	
		trainData relTrainData = new trainData(totPosSize, totNegSize);
		Set<RTWValue> relations = KbUtility.getTokenRelations(true);
		Iterator<RelationTrainingExample> relationIterator = KbUtility.getRelationTrainingDataIterator(relations, true, maxIter);

		int noParsedInstances = 0;
		
		while(relationIterator.hasNext()){
			RelationTrainingExample trainingInst = relationIterator.next();
			RTWValue arg1 = trainingInst.getArg1();
			RTWValue arg2 = trainingInst.getArg2();
			
			String bestArg1Literal = KbUtility.getBestLiteralString(arg1, null).replaceAll(",", " ");
			String bestArg2Literal = KbUtility.getBestLiteralString(arg2, null).replaceAll(",", " ");

			String sb = "(" + bestArg1Literal + "," + bestArg2Literal + ")";
			
			Collection<RTWValue> posRels = trainingInst.getGoldPositives();

			for(RTWValue r: posRels){
				// Relation keys carry no English name: splitting "r, " on a comma gives a single
				// space as element 1, and createOpenEvalTrainingData writes that space as the
				// English name.
				relTrainData.addPosInstance(r.toString() + ", ", sb.toString());
			}
			
			Collection<RTWValue> negRels = trainingInst.getNegativeRelations();

			for(RTWValue r: negRels){
				relTrainData.addNegInstance(r.toString() + ", ", sb.toString());
			}
			noParsedInstances += 1;
			if (noParsedInstances % 100 == 0){
				System.out.println("No. rel parsed instances: " + noParsedInstances);
			}
		}
		
		return relTrainData;
	}
	
	public static void createOpenEvalTrainingData(trainData trainDataObj, int totalPredCount, String path,
			int totalPosSize, int totalNegSize, double trainPercent, String catOrRel) throws IOException{		
		
		// write list of predicates
        FileWriter predListFstream = new FileWriter(path + "/listPredicates_" + catOrRel + ".txt");
        BufferedWriter predListFile = new BufferedWriter(predListFstream);
        try {
        // Keys come in HashMap order, so which predicates fall within totalPredCount does not
        // follow their names.
        Set<String> keys = trainDataObj.getPredNames();
        predListFile.write("posneg\n");
        int count = 0;
        
        for(String p: keys){
        	// Quotes are stripped from both parts, and predName also becomes part of the
        	// per-predicate file names below.
        	String predName = p.split(",")[0].replaceAll("\"","");
        	String englishName = p.split(",")[1].replaceAll("\"","");
  
        	// If catOrRel contains neither "cat" nor "rel", no list line is written, but the
        	// example files still are.
        	if (catOrRel.toLowerCase().contains("cat")){
        		predListFile.write(predName + ", object, " + englishName + "\n");
        	} else if(catOrRel.toLowerCase().contains("rel")){
        		predListFile.write(predName + ", object, object, " + englishName + "\n");
        	}
        	
        	// positive examples

        	FileWriter predPosStremFile = new FileWriter(path + "/Predicates/posTr" + predName + ".txt");
            BufferedWriter predPosFile = new BufferedWriter(predPosStremFile);
            // Only a trainPercent share of the positives is written, capped at totalPosSize: 50
            // positives at 0.8 with a cap of 100 gives 40, indices 0 to 39. The rest are left for
            // createOpenEvalTestData.
            int posTrainDataSize = (int)Math.min(totalPosSize, trainDataObj.getPredicate(p).getPosInstances().size()*trainPercent);
            for (int i=0; i<posTrainDataSize; i++){
            	// Parentheses are removed, so a category line is the bare literal and a relation
            	// line is arg1,arg2.
            	predPosFile.write(trainDataObj.getPredicate(p).getPosInstances().get(i).replaceAll("\\(","").replaceAll("\\)","") + "\n");
            }
            predPosFile.close();
            
            // negative examples
            FileWriter predNegStremFile = new FileWriter(path + "/Predicates/negTr" + predName + ".txt");
            BufferedWriter predNegFile = new BufferedWriter(predNegStremFile);
            // Negatives get no percentage split: all of them, up to totalNegSize, go to training.
            int negTrainDataSize = Math.min(totalNegSize, trainDataObj.getPredicate(p).getNegInstances().size());
			for (int i=0; i<negTrainDataSize; i++){
            	predNegFile.write(trainDataObj.getPredicate(p).getNegInstances().get(i).replaceAll("\\(","").replaceAll("\\)","") + "\n");
            }
            predNegFile.close();
            
            count += 1;
            // The limit counts predicates already written and is checked after writing, so a
            // totalPredCount of 0 or less still writes one predicate.
            if (count>=totalPredCount){
            	break;
            }
        }
        } finally {
        predListFile.close();	
        }
	 }
		
	public static void createOpenEvalTestData(trainData trainDataObj, int totalPredCount, String path,
			int totalPosSize, double testPercent, String catOrRel) throws IOException{		
			
        FileWriter testFstream = new FileWriter(path + "/Test/test_" + catOrRel + ".txt");
        BufferedWriter testFile = new BufferedWriter(testFstream);
        Set<String> keys = trainDataObj.getPredNames();
        int count = 0;
        
        for(String p: keys){
        	// test examples follow the ones used for training
        	int noTrainData = (int)Math.min(totalPosSize, trainDataObj.getPredicate(p).getPosInstances().size()*(1.0 - testPercent));
        	// The test count is a share of the training count, not of all positives: 40 training
        	// rows at 0.2 give 8 test rows, indices 40 to 47 of 50. The sum is at most size times
        	// (1 - testPercent squared), so for testPercent between 0 and 1 the loop stays inside
        	// the list.
        	int noTestData = (int)(noTrainData*testPercent);
        	for (int i=noTrainData; i<noTrainData + noTestData; i++){
        		// Each line is the instance without parentheses, then " , ", then the full key
        		// with quotes removed, English name included.
        		testFile.write(trainDataObj.getPredicate(p).getPosInstances().get(i).replaceAll("\\(","").replaceAll("\\)","") + " , " + p.replaceAll("\"","") + "\n");
        	}
        	
        	count += 1;
        	if (count>=totalPredCount){
        		break;
        	}
        }
        
        testFile.close();
	}
	
	public static void saveAsOpenEvalFiles(trainData trainDataObj, int totalPredCount, String path,
			int totalPosSize, int totalNegSize, double trainPercent, String catOrRel) throws IOException{
		
		createOpenEvalTrainingData(trainDataObj, totalPredCount, path, totalPosSize, totalNegSize, trainPercent, catOrRel);
		// The test writer gets the complement of trainPercent and the same totalPosSize, so both
		// writers agree on where training positives end.
		createOpenEvalTestData(trainDataObj, totalPredCount, path, totalPosSize, 1.0 - trainPercent, catOrRel);
	}
}
