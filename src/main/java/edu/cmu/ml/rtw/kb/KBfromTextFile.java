/*
 * Loads Theo commands from a file, or from any TheoCommandInputStream, into the KB that
 * KbManipulation holds, one command at a time. kbFromTheoCommandInputStream drives the loop and
 * logs throughput. It hands each command to kbFromTheoCommand, which sends put-value commands to
 * the long put routine and delete, rename and meta commands to their own execute methods. The put
 * routine normalizes literal entities and values and runs a chain of guards, any of which can
 * return without writing. It then writes either a candidate value or a promoted value, attaches
 * source records through addSP, and prunes ancestor generalizations or relations. main sets the KB
 * directory before any command runs and closes the databases afterward.
 */
package edu.cmu.ml.rtw.kb;

import edu.cmu.ml.rtw.util.Timer;

import org.apache.log4j.Logger;

/**
 * Builds or updates a KB by applying the commands of a Theo commands file.
 */

public class KBfromTextFile {


	private static Logger log = Logger.getLogger(KBfromTextFile.class);

	/** Reads a Theo commands file and applies each of its commands to the KB.
	 */
	public static void kbFromRTWPutValueTheoCommands(String theocmdsPath) {
		// A failure to open is wrapped with the path; once the reader exists, the finally block
		// closes it even when a command throws.
		TheoCommandsFileReader reader;
		try {
			reader = new TheoCommandsFileReader(theocmdsPath);
		} catch (Exception e) {
			throw new RuntimeException("Opening " + theocmdsPath, e);
		}
		try {
			kbFromTheoCommandInputStream(reader);
		} finally {
			reader.close();
		}
	}
	
	/** Creates a KB from any TheoCommandInputStream */  
	public static void kbFromTheoCommandInputStream(TheoCommandInputStream input) {
		// overall times the whole run for the final rate; t is restarted at each report so each
		// rate covers one interval; lastJVMReport stays null until the first memory report.
		Timer overall = new Timer();
		overall.start();
		Timer t = new Timer();
		Timer lastJVMReport = null;
		t.start();
		int cmdCount = 0;
		
		// print report every reportInterval commands
		int reportInterval = 100000;
		
		try {
			while(input.hasNext())	{
				TheoCommand cmd = input.next();
				// Reports fire before commands 0, 100000, 200000 and so on; e.g. 100000 commands
				// in 20000 ms gives 100000 / 20000 * 1000 = 5000 commands/s, while at command 0 no
				// interval has run, so the rate is forced to 0.
				if (cmdCount % reportInterval == 0) {
					double cps = (double)reportInterval / t.getElapsedMilliseconds() * 1000;
					if (cmdCount == 0)
						cps = 0;
					
					// Compute JVM memory usage only every 10 minutes
					if ((lastJVMReport != null) && lastJVMReport.getElapsedMin() < 10) {
						log.info("Reading " + input.getPositionString() + ", command #" + cmdCount + ", " + 
								(int) cps + " commands/s"); 
					} else {
						System.gc();
						long totalMemory = Runtime.getRuntime().totalMemory() / (1024*1024);
						long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / (1024*1024));
						log.info("Reading " + input.getPositionString() + ", command #" + cmdCount + ", " + 
								(int) cps + " commands/s (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)"); 
						if (lastJVMReport == null)
							lastJVMReport = new Timer();
						lastJVMReport.start();
					}
					// Restarting here makes the next rate cover only the commands read since this
					// report.
					t.start();
				}
				cmdCount++;
				kbFromTheoCommand(cmd);				
			}
			
			// Clamping to 1 second avoids dividing by zero on short runs, e.g. 500 commands
			// finished in 0 s report 500 per second.
			int seconds = overall.getElapsedSeconds();
			if (seconds < 1) seconds = 1;
			int cps = cmdCount / seconds;
			log.info("Finished processing " + cmdCount + " commands in " + overall.getElapsedTimeFracHr() + 
					" (" + cps + " per second)");
		} catch (Exception e) {
			// Any failure is rethrown with the stream position so the offending command can be
			// found in the input.
			throw new RuntimeException(input.getPositionString(), e);
		}		
	}

	/** Applies a single TheoCommand to the KB, dispatching on its type.
	 *  Throws a RuntimeException for an unknown TheoCommand subclass.
	 */
	public static void kbFromTheoCommand(TheoCommand cmd) {
		// Each subclass gets its own handler; a subclass not listed here stops the whole load with
		// a RuntimeException.
		if (cmd instanceof RTWPutValueCommand) 
			kbFromRTWPutValueTheoCommand((RTWPutValueCommand)cmd);
		else if (cmd instanceof RTWDeleteCommand)
			kbFromRTWDeleteCommand((RTWDeleteCommand)cmd);
		else if (cmd instanceof RTWRenameCommand)
			kbFromRTWRenameCommand((RTWRenameCommand)cmd);
		else if (cmd instanceof RTWMetaCommand)
			kbFromRTWMetaCommand((RTWMetaCommand)cmd);
		else
			throw new RuntimeException("Internal Error: Unknown TheoCommmand subclass " + cmd.getClass().getName());
	}
	
	// If "entity" has no generalizations, give it a default one; unless suppressCandidate is set, likewise give it
	// a default candidate generalization if it has none
	protected static void ensureCategoryInstanceExists(String entity, RTWStringValue agent, SourceProb.AgentType agentType, String date,
			RTWIntegerValue iteration, RTWStringValue comment,RTWDoubleValue probability, boolean suppressCandidate) {	
		try {
			RTWLocation gens = KbManipulation.getLoc(entity, "generalizations");
			if (gens.isEmpty()) {
				RTWValue defaultGen;
				// The length > 8 test means an entity named exactly "concept:" gets the unprefixed
				// default; a prefixed entity gets the prefixed default so both ends stay in the
				// same namespace.
				if (entity.length() > 8 && entity.substring(0, 8).equals("concept:"))
					defaultGen = new RTWStringValue("concept:everycandidatething");
				else defaultGen = new RTWStringValue("everycandidatething");
				KbManipulation.addValue(gens, defaultGen, false, true);
				if (agent!=null)
					KbManipulation.addSP(gens.element(defaultGen), agent, agentType, date, iteration, comment, probability, iteration);
				// The link is kept two-way: the entity is also added to the default's
				// specializations.
				KbManipulation.addValue(KbManipulation.getLoc(defaultGen, "specializations"), new RTWStringValue(entity), false, false);
			}
			// The candidate branch mirrors the promoted one, using candidate generalizations and
			// the default's candidate specializations.
			if (!suppressCandidate) {
				RTWLocation cgens = KbManipulation.getCandidateValues(gens);
				if (cgens.isEmpty()) {
					RTWValue defaultGen;
					if (entity.length() > 8 && entity.substring(0, 8).equals("concept:"))
						defaultGen = new RTWStringValue("concept:everypromotedthing");
					else defaultGen = new RTWStringValue("everypromotedthing");
					KbManipulation.addValue(cgens, defaultGen, false, true);
					if (agent!=null)
						KbManipulation.addSP(cgens.element(defaultGen), agent, agentType, date, iteration, comment, probability, iteration);
					KbManipulation.addValue(KbManipulation.getCandidateValues(defaultGen, "specializations"), new RTWStringValue(entity), false, true);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("ensureCategoryInstanceExist(\"" + entity + "\", <other stuff>)", e);
		}
	}

	/**
	 * Guards run in a fixed order and many end in a plain return, so a command can be dropped with
	 * only a log line; the write and its source records happen only after every guard has passed.
	 */
	public static void kbFromRTWPutValueTheoCommand(RTWPutValueCommand command) {
		try {
			String entity = command.getEntity().get(0);
			String literalString = null;
			
			// A literal entity keeps its original text for the literalstring slot, and the
			// normalized name is written back into the command so the getLoc call below addresses
			// the normalized entity.
			if (command.getEntityIsLiteral()) {
				literalString = entity;
				entity = KbUtility.normalizeEntityName(entity);
				command.getEntity().set(0, entity);
			} else {
				if (entity.contains(" ")) throw new RuntimeException("Entity may not contain a space if it is not a literalString");
			}				
			
			String slot = command.getSlot().toLowerCase();
			RTWLocation location = KbManipulation.getLoc(command.getEntity()).subslot(slot);

			RTWStringValue agent = null; SourceProb.AgentType agentType = null; 
			String date = null; RTWIntegerValue iteration = null; RTWStringValue comment = null; RTWDoubleValue probability = null;
			// Source fields are built only when the command names a source; otherwise they all
			// stay null and no addSP call is made below.
			if (command.getSourceName()!=null) {
				agent = new RTWStringValue(command.getSourceName());
				agentType = command.getAgentType();
				date = command.getSourceDate();
				iteration = new RTWIntegerValue(command.getIteration());
				comment = new RTWStringValue(command.getComment());
				probability = new RTWDoubleValue(command.getProbability());
			}

			// deleteFirst clears the slot before the write and is refused on generalizations of a
			// NELLStatic entity; a null value makes the deletion the command's whole effect.
			if (command.getDeleteFirst()) {
				if (slot.equals("generalizations") && KbManipulation.getValue("NELLStatic", entity).intoScalar().equals("true"))
					throw new RuntimeException("Cannot set deleteFirst=true when altering the generalizations of a NELLStatic=true entity");
				KbManipulation.deleteAllSlotValues(location, true);
				if (command.getValue().isNull()) {
					log.warn("I don't think anybody should be trying to add a NO_THEO_VALUE anymore these days");
					return;
				}
			}
			
			// A candidate generalization is skipped for NELLStatic entities and for "everything".
			// ensureCategoryInstanceExists runs with suppressCandidate true because this command
			// supplies the candidate generalization itself. The link is then written both ways,
			// with a literal value normalized first.
			if (slot.equalsIgnoreCase("candidateValues") && location.parent().lastAsSlot().equalsIgnoreCase("generalizations")) {
				// Special case of a candidate generalization: location = "A generalizations candidateValues" and
				// command value = "B"
				if (KbManipulation.getValue("NELLStatic", entity).intoScalar().equals("true")) {
					log.debug("Not adding candidate generalization from " + entity + " to " + command.getValue() + " due to NELLStatic");
					return;
				}
				if (entity.equals("everything")) {
					log.debug("Not adding candidate generalization from " + entity + " to " + command.getValue() + " because adding things to " + entity + " is forbidden");
					return;
				}
				if (command.getNELLDefinition())
					throw new RuntimeException("Cannot put NELLDefinition on a candidate value at this time");
				ensureCategoryInstanceExists(entity, agent, agentType, date, iteration, comment, probability, true);
				if (literalString != null)
					KbManipulation.addValue(KbManipulation.getLoc(entity, "literalstring"), new RTWStringValue(literalString), false, true);							
				RTWLocation cvslot = KbManipulation.getCandidateValues(entity, "generalizations");				
				KbManipulation.addValue(cvslot, command.getValue(), false, true);
				if (agent!=null)
					KbManipulation.addSP(cvslot.element(command.getValue()), agent, agentType, date, iteration, comment, probability, iteration);
				String normalizedValue = command.getValue().asString();
				if (command.getValueIsLiteral()) 
					normalizedValue = KbUtility.normalizeEntityName(normalizedValue);
				String specEntity = normalizedValue;
				KbManipulation.addValue(KbManipulation.getCandidateValues(specEntity, "specializations"), new RTWStringValue(entity), false, true);
				return;
			} 
			
			boolean doCandidate = false;
			// Other candidate puts are retargeted; e.g. "A cityincountry candidateValues" gets
			// slot "cityincountry" and the candidate-values location of "A cityincountry".
			if (slot.equalsIgnoreCase("candidateValues")) {
				slot = location.parent().lastAsSlot().toLowerCase();
				doCandidate = true;
				location = KbManipulation.getCandidateValues(location.parent());
			}
				
			if (doCandidate && entity.equals("everything")) {
				log.debug("Discarding attempted use of " + entity + " as an arg1: " + entity + " " + slot + " " + command.getValue());
				return;
			}
			
			// A literal entity is given default generalizations, both promoted and candidate, and
			// its original text is stored under literalstring.
			if (literalString != null) {
				ensureCategoryInstanceExists(entity, agent, agentType, date, iteration, comment, probability, false);
				KbManipulation.addValue(KbManipulation.getLoc(entity, "literalstring"), new RTWStringValue(literalString), false, true);
			}
			
			boolean valueIsLiteral = command.getValueIsLiteral();
			// For a slot that does not entify instances, a literal value containing a space is
			// dropped; otherwise it is stored as a plain string, not as an entity.
			if (valueIsLiteral && !KbUtility.doesRelationEntifyInstances(new RTWStringValue(slot))) {
				if (command.getValue().asString().indexOf(" ") >= 0) {
					log.warn("Discarding attempt to write space-containing string " + command.getValue() + " as a non-entified instance to " + location + ".  We might can lift this restriction when we're done having to worry about space-delimited Strings in our KB API");
					return;
				} else {
					valueIsLiteral = false;
				}
			}
			
			RTWValue value;
			String normalizedValue = null;
			// A literal value becomes an entity: its name is normalized, it is refused as the
			// second argument of a candidate put if it is "everything", and it gets default
			// generalizations plus its original text in literalstring.
			if (valueIsLiteral) {
				normalizedValue = KbUtility.normalizeEntityName(command.getValue().asString());
				value = new RTWStringValue(normalizedValue);
				if (doCandidate && normalizedValue.equals("everything")) {
					log.debug("Discarding attempted use of " + normalizedValue + " as an arg2: " + entity + " " + slot + " " + normalizedValue);
					return;
				}				
				ensureCategoryInstanceExists(normalizedValue, agent, agentType, date, iteration, comment, probability, false);
				if (!(command.getValue() instanceof RTWStringValue)) 
					throw new RuntimeException("Command value must be a string if it is to be a literalString as well");
				KbManipulation.addValue(KbManipulation.getLoc(normalizedValue, "literalstring"), command.getValue(), false, true);
			} else {
				value = command.getValue();
				// Check whether a string value written to an entifying slot names an existing entity
				if (value instanceof RTWStringValue && !value.isNull() &&
						!(slot.equalsIgnoreCase("literalString") ||
								slot.equalsIgnoreCase("comment") ||
								slot.equalsIgnoreCase("mutexExceptions") ||
								slot.equalsIgnoreCase("allLearnedPatterns") ||
								slot.equalsIgnoreCase("cmcFeatures") ||
								slot.equalsIgnoreCase("extractionPatterns") ||
								slot.equalsIgnoreCase("source") ||
								slot.equalsIgnoreCase("dateString") ||
								slot.equalsIgnoreCase("eventAgent") ||
								slot.equalsIgnoreCase("latestFBDate") ||
								slot.equalsIgnoreCase("seedInstances") ||
								slot.equalsIgnoreCase("instancesRecognizedBy") ||
								slot.equalsIgnoreCase("instanceType") ||
								slot.equalsIgnoreCase("editDate") ||
								slot.equalsIgnoreCase("humanFormat") ||
								slot.equalsIgnoreCase("humanFormatDirection") ||
								slot.equalsIgnoreCase("description") ||
								slot.equalsIgnoreCase("queryString") ||
								slot.equalsIgnoreCase("NELLStatic") ||
								slot.equalsIgnoreCase("populate") ||
								slot.equalsIgnoreCase("instancesEntified") ||
								slot.equalsIgnoreCase("instanceTypeRegexp") ||
								slot.equalsIgnoreCase("author") ||
								slot.equalsIgnoreCase("antisymmetric") ||
								slot.equalsIgnoreCase("nrOfValues") ||
								slot.equalsIgnoreCase("maintainInverse") ||
								slot.equalsIgnoreCase("freebaseID") ||
								slot.equalsIgnoreCase("cplPastFirstRun") ||
								slot.equalsIgnoreCase("visible") ||
								slot.equalsIgnoreCase("englishName") ||
								slot.equalsIgnoreCase("praModel") ||
								slot.equalsIgnoreCase("antireflexive") ||
								slot.equalsIgnoreCase("rangeWithinDomain") ||
								slot.equalsIgnoreCase("domainWithinRange") ||
								slot.equalsIgnoreCase("seedExtractionPatterns")) &&
						KbUtility.doesRelationEntifyInstances(new RTWStringValue(slot)) && !KbManipulation.isEntity(value.asString().toLowerCase())) {
					// refersToConcept values that don't name an existing entity are silently dropped
					if (slot.equalsIgnoreCase("refersToConcept")) 
						return;

					// Writing a nonexistent entity into a maintainInverse=true slot would leave a dangling inverse
					if (KbManipulation.getValue("maintainInverse", slot).intoScalar().equals("true")) {
						log.info("Blocking put of " + value + " to " + location + " " + slot + " because " + value + " does not exist and this is a maintainInverse=true slot.");
						return;
					} else
						// Allowed in other slots, but worth a warning
						log.warn("New " + location + " " + slot + " value " + value + " does not name an existent entity!");
				}
			}
			// A knownNegatives put on a relation without populate=true fails when that relation's
			// inverse has populate=true.
			if (slot.equalsIgnoreCase("knownNegatives") && 
					!KbManipulation.getValue("populate", entity).intoScalar().equals("true")) {
				RTWValue inv = KbManipulation.getValue("inverse", entity).intoScalar();
				if (!inv.isNull() && KbManipulation.getValue("populate", inv).intoScalar().equals("true"))
					throw new RuntimeException("knownNegatives must go on the master relation (" + inv + "), not on the slave (" + entity + ")");
			}
			
			// Applies to entity names with a second colon after the "concept:" prefix, e.g.
			// "concept:city:pittsburgh", where indexOf finds the colon at index 12; "concept:city"
			// does not match.
			if (location.getPrimitiveEntity().startsWith("concept:") && location.getPrimitiveEntity().indexOf(":", 8) > 0) {
				if (KbManipulation.getCandidateValues(location.getPrimitiveEntity(), "generalizations").isEmpty()) {
					log.info("Blocking put on " + location.getPrimitiveEntity() + " because it has no candidate generalizations");
					return;
				}
				if (KbUtility.isRelation(slot) && KbUtility.doesRelationEntifyInstances(new RTWStringValue(slot)) && 
						KbManipulation.getCandidateValues(value.asString(), "generalizations").isEmpty()) {
					log.info("Blocking put of " + value + " in a " + slot + " slot because it has no candidate generalizations");
					return;					
				}
			}
				
			// After the deleteFirst check above, generalizations of a NELLStatic entity are never
			// changed by this path.
			if (slot.equals("generalizations") && KbManipulation.getValue("NELLStatic", entity).intoScalar().equals("true")) {
				log.debug("Discarding modification to generalizations of " + entity + " due to NELLStatic");
				return;
			}
							
			if (doCandidate)
				ensureCategoryInstanceExists(entity, agent, agentType, date, iteration, comment, probability, false);
				
			// nrOfValues is read only for promoted puts; the || short-circuit keeps the null from
			// being used when doCandidate is true. Candidate puts and "any" slots accumulate
			// values through addValue, and all others go through putValue.
			RTWValue nrOfValues = null;
			if (!doCandidate) 
				nrOfValues = KbManipulation.getValue("nrOfValues", slot).intoScalar();
			if (doCandidate || nrOfValues.equals("any"))
				KbManipulation.addValue(location, value, !doCandidate, true);
			else {
				// In an nrOfValues=1 slot with maintainInverse true, any existing value is removed
				// through deleteAllSlotValues before putValue writes the new one.
				if (nrOfValues.equals(1) && KbManipulation.getValue("maintaininverse", slot).intoScalar().asString().equals("true") && !location.isEmpty()) {
					log.debug("pre-deleting " + location.dump() + " from nrOfValues=1 slot " + location + " " + slot);
					KbManipulation.deleteAllSlotValues(location, true);
				}
				KbManipulation.putValue(location, value, true);
			}
			
			// Only record sources and follow-up cleanup if the value actually made it into the KB
			if (KbManipulation.getValue(location).contains(value)) {
				// A literal value is stored under its normalized name, so source records use that
				// name as the element key. A NELLDefinition command adds a second record with
				// agent "NELLDefinition", probability 1.0 and a comment naming the real agent.
				if (agent!= null && !command.getValue().isNull()) 
				{
					RTWValue entityForSP;
					if (valueIsLiteral)
						entityForSP = new RTWStringValue(normalizedValue);
					else
						entityForSP = command.getValue();
					
					KbManipulation.addSP(location.element(entityForSP), agent, agentType, date, iteration, comment, probability, iteration);
						
					if (command.getNELLDefinition()) {
						String  newComment = "From " + agent.asString();
						KbManipulation.addSP(location.element(entityForSP), new RTWStringValue("NELLDefinition"), null, date, iteration, new RTWStringValue(newComment), new RTWDoubleValue(1.0), iteration);
					}
				}
				// Only promoted writes trigger pruning: generalizations prune ancestor
				// generalizations, and relation slots prune ancestor relations for this entity,
				// slot and value.
				if (!doCandidate) {
					if (slot.equals("generalizations"))
						KbManipulation.eliminateAncestorsGeneralizations(new RTWStringValue(location.getPrimitiveEntity()));
					else if (KbUtility.isRelation(slot)) {
						if (entity.contains(" "))
							throw new RuntimeException("Internal Error: arg1 \"" + entity + "\" should have been just an entity name and not something with a space in it");
						
						KbManipulation.eliminateAncestorRelations(new RTWStringValue(location.getPrimitiveEntity()),	new RTWStringValue(slot), value);
					}
				}
			} else {
				log.warn("KB rejected addition of " + value + " to " + location);
			}			
		} catch (Exception e) {
			// Any failure is rethrown with the command's XML so the bad input can be seen in the
			// log.
			throw new RuntimeException("Processing " + command.toXML(), e);
		}
	}
	
	/**
	 * Delete, rename and meta commands carry their own logic in execute().
	 */
	public static void kbFromRTWDeleteCommand(RTWDeleteCommand command) {
		command.execute();
	}
	
	public static void kbFromRTWRenameCommand(RTWRenameCommand command) {
		command.execute();
	}
	
	public static void kbFromRTWMetaCommand(RTWMetaCommand command) {
		command.execute();
	}
	
	/**
	 * Exit codes are 1 for a usage error, 0 for success and 2 for any exception, including a bad
	 * argument count.
	 */
	public static void main(String[] args) throws Exception {
		try {
			if (args.length < 2 || args.length > 3) {
				System.out.println("USAGE: KBfromTextFile [-optimize] <kb dir> <theo commands file>");
				System.exit(1);
			}
			boolean optimizeDB = false;
			String workingTheoKBdir = args[0];
			String theoCmdsFile = null;
			// -optimize is accepted and shifts the other arguments by one, but it only logs a
			// warning.
			if (workingTheoKBdir.equals("-optimize")) {
				if (args.length != 3) 
					throw new RuntimeException("Commandline arguments error.  Run with no arguments for usage");
				log.warn("The -optimize feature is not currently enabled.");
				workingTheoKBdir = args[1];
				theoCmdsFile = args[2];
			} else {
				if (args.length != 2)
					throw new RuntimeException("Commandline arguments error.  Run with no arguments for usage");
				theoCmdsFile = args[1];
			}
			// The KB path must be set before any command runs, and the databases are closed before
			// the process exits.
			KbManipulation.setDbFilePath(workingTheoKBdir, false);
			kbFromRTWPutValueTheoCommands(theoCmdsFile);
			KbManipulation.closeDBs();
			System.exit(0);
		} catch (Exception e) {
			log.fatal("Uncaught exception", e);
			System.exit(2);
		}		
	}
}
