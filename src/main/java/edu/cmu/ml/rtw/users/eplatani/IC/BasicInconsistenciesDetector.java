package edu.cmu.ml.rtw.users.eplatani.IC;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Scans every concept relation of a KB for entries that break functional, antisymmetric or
 * antireflexive declarations. Each kind is written to its own file in the working directory.
 */
public class BasicInconsistenciesDetector
{
	private static final Logger		log	= Logger.getLogger(BasicInconsistenciesDetector.class);

	public static void main(String[] args) throws Exception
	{
		try
		{
			BasicInconsistenciesDetector demo = new BasicInconsistenciesDetector();
			demo.example(args);
		}
		catch (Exception e)
		{
			log.fatal("Uncaught exception", e);
			System.exit(2);
		}
	}


	/**
	 * args are the KB path, then whether to check antisymmetry, then whether to check
	 * antireflexivity. Each flag is false unless it reads "true".
	 */
	protected void example(String[] args)
	{	
		if (args.length == 0)
		{
			System.out.println("Need name of KB file!");
			System.exit(3);
		}

		boolean checkAntisymmetric = args.length > 1 && Boolean.parseBoolean(args[1]);
		boolean checkAntireflexive = args.length > 2 && Boolean.parseBoolean(args[2]);
		String kbName = args[0];
		KbManipulation.setDbFilePath(kbName, true);
		Set<RTWValue> relations = KbUtility.getConceptRelations(false);
		Iterator<RTWValue> relationsIterator = relations.iterator();
		log.info("There are a total of " + relations.size() + " relations in this KB!");
		int relationsCounter = 0;
		String functionalViolations = new String();
		String symmetryViolations = new String();
		String reflectionViolations = new String();
		//For every relation check functionality and antisymmetric and antireflexive violations
		while (relationsIterator.hasNext())
		{
			RTWValue r = relationsIterator.next();
			// A relation counts as antisymmetric or antireflexive only when its stored value reads
			// exactly "true".
			boolean antisymmetric = KbManipulation.getValue("antisymmetric", r).intoString().equals("true");
			boolean antireflexive = KbManipulation.getValue("antireflexive", r).intoString().equals("true");
			// Relations without an integer nrofvalues skip the functional check.
			if(KbManipulation.getValue("nrofvalues", r).isInt())
			{
				/**
				 * First let's check functionality - we'll check if the number of secondary arguments
				 * exceeds the number of values that should be associated with each primary argument.
				 */
				Iterator<RTWLocation> rpi = KbUtility.getRelationPairIterator(r, true, false, true);
				while(rpi.hasNext())
				{
					RTWLocation loc = rpi.next();
					RTWValue arg1 = KbManipulation.gpe(loc.getPrimitiveEntity());
					// E.g. with nrofvalues 1, an entity holding two values is reported, with both
					// values listed.
					if(loc.getNumValues() > KbManipulation.getValue("nrofvalues", r).intoInt())
					{
						log.info("Relation: " + Relation.getSimplifiedName(r.toString()) + " - " +
								KbManipulation.getValue("nrofvalues", r).intoInt());
						log.info("\tNumber of secondary arguments: " + loc.getNumValues());
						functionalViolations += ("Relation: " + Relation.getSimplifiedName(r.toString()) + " - " +
								KbManipulation.getValue("nrofvalues", r).intoInt() + "\n");
						functionalViolations += ("\tNumber of secondary arguments: " + loc.getNumValues() + "\n");
						for(RTWValue arg2 : loc.iter())
						{
							log.info("\t\tInstance: " + arg1 + " " + r + " " + arg2);
							functionalViolations += ("\t\tInstance: " + arg1 + " " + r + " " + arg2 + "\n");
						}
					}
				}
			}
			/**
			 * Now let's check antisymmetric and antireflexive violations - we'll iterate over all
			 * the relation's pairs. If the relation is antireflexive, a pair (a,a) is a violation.
			 * If the relation is antisymmetric, having both a pair (a,b) and a pair (b,a) is a violation.
			 */
			if(antisymmetric || antireflexive)
			{
				if(checkAntisymmetric || checkAntireflexive)
				{
					Iterator<RTWLocation> rpi = KbUtility.getRelationPairIterator(r, true, false, true);
					// Created anew for each relation, so visited values never carry over from one
					// relation to the next.
					List<RTWValue> visitedArgs = new ArrayList<RTWValue>();
					while(rpi.hasNext())
					{
						RTWLocation loc = rpi.next();
						RTWValue arg1 = KbManipulation.gpe(loc.getPrimitiveEntity());
						for(RTWValue arg2 : loc.iter())
						{
							/**
							 * Second arguments whose own pairs were already checked and reported as a reverse
							 * pair are skipped, so the reverse pairs are not looked up again.
							 */
							if(antisymmetric && checkAntisymmetric)
							{
								if(!visitedArgs.contains(arg2))
								{
									if(KbManipulation.isEntity(arg2)) //Make sure that it's an entity and not a number or a date...
									{
										// Reverse lookup of r for arg2. Finding arg1 there means
										// both (arg1, arg2) and (arg2, arg1) are stored.
										for(RTWValue arg1_sym : KbManipulation.getValue(r, arg2).iter())
										{
											if(arg1.equals(arg1_sym))
											{
												visitedArgs.add(arg1_sym);
												log.info("\tAntsymmetric property violation:");
												log.info("\t\t" + arg1 + " " + r + " " + arg2);
												log.info("\t\t" + arg2 + " " + r + " " + arg1_sym);
												symmetryViolations += ("\tAntsymmetric property violation:\n");
												symmetryViolations += ("\t\t" + arg1 + " " + r + " " + arg2 + "\n");
												symmetryViolations += ("\t\t" + arg2 + " " + r + " " + arg1_sym + "\n");
											}
										}
									}
								}
							}
							if(antireflexive && checkAntireflexive)
							{
								if(arg1.equals(arg2))
								{
									log.info("\tAntreflection property violation:");
									log.info("\t\t" + arg1 + " " + r + " " + arg2);
									reflectionViolations += ("\tAntreflection property violation:\n");
									reflectionViolations += ("\t\t" + arg1 + " " + r + " " + arg2 + "\n");
								}
							}
						}
					}
				}
			}
			relationsCounter++;
			if(relationsCounter % 10 == 0)
			{
				log.info("Processed " + relationsCounter + " relations...");
			}
		}
		// All results are held in memory and written only after every relation has been scanned.
		// Existing files with the same names are overwritten.
		writeToFile(functionalViolations, "IC_FunctionalViolations.txt");
		writeToFile(symmetryViolations, "IC_SymmetryViolations.txt");
		writeToFile(reflectionViolations, "IC_ReflectionViolations");
		KbManipulation.closeDBs();
	}
	
	/**
	 * Write failures are printed and otherwise ignored, so the remaining files are still written.
	 */
	private void writeToFile(String content, String filename)
	{
		try{
	        // Create file 
	        FileWriter fstream = new FileWriter(filename);
	        BufferedWriter out = new BufferedWriter(fstream);
	        out.write(content);
	        //Close the output stream
	        out.close();
	    } catch (Exception e){//Catch exception if any
	        System.err.println("Error: " + e.getMessage());
	    }
	}
}
