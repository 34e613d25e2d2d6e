/*
 * A Predicate over two arguments, each typed by a Category, with symmetry flags and a set of
 * mutually exclusive relation names. The constructor creates all the maps and reads the extractor
 * and assessor names and both promotion policies from properties loaded for the Relation class, so
 * every relation starts with the same policy. Working state lives in
 * cblWorkingMemoryDir/<name>.xml. writeUpdatedState writes the in-memory attributes, feature
 * defaults and six instance and pattern sections, and can carry over old candidate entries from a
 * previous file. readWorkingState reads the file back through XMLOntologySerializer.
 */
package edu.cmu.ml.rtw.cbl.datamodel;

import edu.cmu.ml.rtw.cbl.storage.XMLOntologySerializer;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.XmlUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class Relation extends Predicate {

	public static enum Cardinality { MANY_TO_MANY, MANY_TO_ONE, ONE_TO_MANY, ONE_TO_ONE };
	/**
	 * Static, so it is loaded once when the class is initialized and shared by every Relation.
	 */
	private static Properties properties = Properties.loadFromClassName(Relation.class.getName());
	
	/**
	 * A TreeSet, so the names stay sorted and duplicates collapse.
	 */
	private Set<String> mutuallyExclusiveRelations = new TreeSet<String>();
	private boolean symmetric;
	private boolean antisymmetric;
	
	private Category arg1Category;
	private Category arg2Category;
	
	/**
	 * Predicate's field initializers have already created attributes and the default-value maps
	 * when this body runs, which is why setPopulate can write into attributes here.
	 */
	public Relation(String name, boolean symmFlag, boolean antisymmFlag,
			Category arg1Category, Category arg2Category, boolean populate) {
		this.name = name;
		this.symmetric =symmFlag;
		this.antisymmetric = antisymmFlag;
		
		this.arg1Category=arg1Category;
		this.arg2Category=arg2Category;
		
		setPopulate(populate);
		
		candidateInstances = new HashMap<String, Instance>();
		candidatePatterns = new HashMap<String,Pattern>();
		
		instances = new HashMap<String,Instance>();
		negativeInstances = new HashMap<String,Instance>();
		patterns = new HashMap<String,Pattern>();
		negativePatterns = new HashMap<String,Pattern>();
		subPredicates = new HashMap<String,Predicate>();
		
	    patternExtractorName = properties.getProperty("patternExtractorName"); 
	    patternAssessorName = properties.getProperty("patternAssessorName");  
	    instanceExtractorName = properties.getProperty("instanceExtractorName"); 
	    instanceAssessorName = properties.getProperty("instanceAssessorName"); 

	    
	    // The property keys end in Attribute while the fields end in Feature; the values are the
	    // feature names used for ranking.
	    candidatePatternPromotionFeature = properties.getProperty("candidatePatternPromotionAttribute"); 
	    candidatePatternPromotionStrategy = properties.getProperty("candidatePatternPromotionStrategy"); 
	    candidatePatternPromotionCutOff = properties.getPropertyDoubleValue("candidatePatternPromotionCutOff"); 
	    candidatePatternPromotionCap = properties.getPropertyIntegerValue("candidatePatternPromotionCap");
	    
	    candidateInstancePromotionFeature = properties.getProperty("candidateInstancePromotionAttribute"); 
	    candidateInstancePromotionStrategy = properties.getProperty("candidateInstancePromotionStrategy"); 
	    candidateInstancePromotionCutOff = properties.getPropertyDoubleValue("candidateInstancePromotionCutOff"); 
	    candidateInstancePromotionCap = properties.getPropertyIntegerValue("candidateInstancePromotionCap");
	    

	    // Every new relation starts with both per-iteration flags set to no; they are stored as
	    // attributes, so writeUpdatedState writes them too.
	    setAttribute("populate_this_iteration","no");
	    setAttribute("assess_this_iteration","no");

	}
	
	@Override
	public String toString()
	{
		return "'" + name + "'";
	}

	//--------------Simple Getter/Setter methods--------------------//

	public boolean isSymmetric() {
		return symmetric;
	}

	public boolean isAntisymmetric() {
		return antisymmetric;
	}

	public Category getArg1Type() {
		return arg1Category;
	}

	public Category getArg2Type() {
		return arg2Category;
	}

	public void setSymmetric(boolean symmetric) {
		this.symmetric = symmetric;
	}

	public void setAntisymmetric(boolean f) {
		this.antisymmetric = f;
	}

	public void setArg1Type(Category arg1Type) {
		this.arg1Category = arg1Type;
	}

	public void setArg2Type(Category arg2Type) {
		this.arg2Category = arg2Type;
	}
	//--------------Domain Specific Methods--------------------//

	public void writeUpdatedState(String newFile, String oldFile)
	{
		// Writes in ISO-8859-1 to match the header's declared encoding; characters outside that
		// set are replaced by the writer's encoder.
		try (BufferedWriter bwc = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(newFile), "ISO-8859-1"))) {
				bwc.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n\n");

				// create the relation element and add the relation name as an attribute
				bwc.append(String.format("  <relation name=\"%s\"",XmlUtility.escapeXmlString(getName())));
				bwc.append(">\n");
				// Copied into a TreeMap so the attributes come out sorted by name; each one is
				// written as a categoryAttribute element.
				SortedMap<String, String> tempmap = new TreeMap<String, String>(getAttributes());
				for (String attName : tempmap.keySet()) {
					bwc.append(String.format("    <categoryAttribute name=\"%s\" value=\"%s\" />\n", 
							XmlUtility.escapeXmlString(attName), XmlUtility.escapeXmlString(getAttributes().get(attName))));
				}
				SortedMap<String, Double> tempmap2 = new TreeMap<String, Double>(getInstanceFeatureDefaultValues());
				for (String featureName : tempmap2.keySet()) {
					// The Double is written as Double.toString gives it, so 0.5 is written as 0.5.
					bwc.append(String.format("    <instanceFeature name=\"%s\" defaultValue=\"%s\" />\n", 
							XmlUtility.escapeXmlString(featureName), getInstanceFeatureDefaultValues().get(featureName)));
				}
				tempmap2 = new TreeMap<String, Double>(getPatternFeatureDefaultValues());
				for (String featureName : tempmap2.keySet()) {
					bwc.append(String.format("    <patternFeature name=\"%s\" defaultValue=\"%s\" />\n", 
							XmlUtility.escapeXmlString(featureName), getPatternFeatureDefaultValues().get(featureName)));
				}
				
				// Each section is written only when its map is non-empty. Entries inside a section
				// follow HashMap key order, which is not fixed, and each entry's XML comes from
				// its own toXML.
				if (instances.size() > 0)
				{
					bwc.append(String.format("    <promotedInstances>\n"));
					for (String instanceName : instances.keySet())
					{
						Candidate inst = instances.get(instanceName);
						bwc.append(inst.toXML());
					}
					
					bwc.append("    </promotedInstances>\n");
			    }
				
				if (candidateInstances.size() > 0)
				{
					bwc.append("    <candidateInstances>\n");
					for (String instanceName : candidateInstances.keySet())
					{
						Candidate inst = candidateInstances.get(instanceName);
						bwc.append(inst.toXML());
					}
					bwc.append("    </candidateInstances>\n");
				}
				
				if (negativeInstances.size() > 0)
				{
					bwc.append("    <negativeInstances>\n");
					for (String instanceName : negativeInstances.keySet())
					{
						Candidate inst = negativeInstances.get(instanceName);
						bwc.append(inst.toXML());
					}
					bwc.append("    </negativeInstances>\n");
				}
				
				if (patterns.size() > 0)
				{
					bwc.append("    <promotedPatterns>\n");
					for (String patternName : patterns.keySet())
					{
						Pattern p = patterns.get(patternName);
						bwc.append(p.toXML());
					}
					
					bwc.append("    </promotedPatterns>\n");
			    }
				
				if (candidatePatterns.size() > 0)
				{
					bwc.append("    <candidatePatterns>\n");
					
					for (String PatternName : candidatePatterns.keySet())
					{
						Candidate c = candidatePatterns.get(PatternName);
						bwc.append(c.toXML());
					}
					bwc.append("    </candidatePatterns>\n");
				}
				
				
				if (negativePatterns.size() > 0)
				{
					bwc.append("    <negativePatterns>\n");
					for (String patternName : negativePatterns.keySet())
					{
						Pattern p = negativePatterns.get(patternName);
						bwc.append(p.toXML());
					}
					bwc.append("    </negativePatterns>\n");
				}
				
				// now go through the old xml and read for any candidate instances or patterns
				// pick up their content in the old file, to save the features between iterations
				
				if (oldFile != null)
				{
					// With an old file, its candidateInstances and candidatePatterns sections are
					// written again after the in-memory ones. They hold only entries whose names
					// are neither candidates nor promoted in memory, so the output can contain two
					// sections of each kind. Features of candidates no longer in memory are kept
					// this way, and the other parts of the old file are not copied.
					try (BufferedReader brc = new BufferedReader(new InputStreamReader(new FileInputStream(oldFile), "ISO-8859-1"))) {
					String line = brc.readLine();
					// These flags track which old section the current line is in; the section tag
					// lines themselves are copied so the old entries stay wrapped.
					boolean insideCandidateInstances = false;
					boolean insideCandidatePatterns = false;
					while (line != null)
					{
						if (line.contains("<candidateInstances>"))
						{
							insideCandidateInstances = true;
							bwc.append(line+"\n");
						}
						else if (line.contains("</candidateInstances>"))
						{
							insideCandidateInstances = false;
							bwc.append(line+"\n");
						}
						else
						if (line.contains("<candidatePatterns>"))
						{
							insideCandidatePatterns = true;
							bwc.append(line+"\n");
						}
						else if (line.contains("</candidatePatterns>"))
						{
							insideCandidatePatterns = false;
							bwc.append(line+"\n");
						}
						
						else if (insideCandidateInstances)
						{
							// Only a line that opens an entry starts a copy; the inner lines of a
							// skipped entry fall through and are dropped.
							if (line.contains("<relationInstance arg1=\""))
							{
								// get the name
								int arg1Start = line.indexOf("arg1=\"") + 6;
								int arg2Start = line.indexOf("arg2=\"") + 6;
								// The name is "arg1 || arg2", from the unescaped arg1 and arg2
								// attributes of the opening line, as RelationInstance names it.
								// This local shadows the relation's name field.
								String name = XmlUtility.unescapeXmlString(line.substring(arg1Start, line.indexOf("\"", arg1Start)) + " || " + line.substring(arg2Start, line.indexOf("\"", arg2Start)));
								// instances already held in memory were written above; skip them
								if (!candidateInstances.containsKey(name) && !instances.containsKey(name))
								{
									// otherwise copy the old entry's lines
									while (!line.contains("</relationInstance>"))
									{
										// Copies from the opening line through the line holding
										// </relationInstance>. An entry written on a single line is
										// copied only by the write after this loop.
										bwc.write(line+"\n");
										// If the file ends before the closing tag, readLine
										// returns null and the next contains call throws, which
										// surfaces as the RuntimeException below.
										line = brc.readLine();
									}
									
									// write out that last line (/relationInstance)
									bwc.write(line+"\n");
								}
							}
						}
						else if (insideCandidatePatterns)
						{
							if (line.contains("<pattern name=\""))
							{
								// get the name
								int nameStart = line.indexOf("name=\"") + 6;
								// nameStart falls just past the six characters of name=" and the
								// value runs to the next quote; the value is unescaped so it
								// compares with the in-memory keys.
								int nameEnd = line.indexOf("\"", nameStart);
								String name = XmlUtility.unescapeXmlString(line.substring(nameStart, nameEnd));
								// patterns already held in memory were written above; skip them
								if (!candidatePatterns.containsKey(name) && !patterns.containsKey(name))
								{
									// otherwise copy the old entry's lines
									while (!line.contains("</pattern>"))
									{
										bwc.write(line+"\n");
										line = brc.readLine();
									}
									
									// write out that last line (/pattern)
									bwc.write(line+"\n");
								}
							}
						}

						// Moves past the line just handled; after a copied entry this skips its
						// closing line, which was already written.
						line = brc.readLine();

					}
					brc.close();
					}
				}
				

				// The relation element is closed after the carried-over sections, so they sit
				// inside it.
				bwc.append("  </relation>\n");

				// The close done by try-with-resources afterwards has no effect on the already
				// closed writer.
				bwc.close();
			} catch (Exception e) {
				// Any failure, including an I/O error or a truncated old entry, is rethrown
				// unchecked with both file names.
				throw new RuntimeException("writeUpdatedState(\""+newFile+"\", \"" + 
											oldFile+"\")",e);
			}
	}
	/**
	 * Returns the field itself, so callers add exclusions through it.
	 */
	public Set<String> getMutuallyExclusiveRelations() {
		return mutuallyExclusiveRelations;
	}

	@Override
	public void readWorkingState(boolean readCandidates) {
		// The path is relative to the working directory and matches the one writeWorkingState
		// uses; readCandidates is passed through to the serializer.
		XMLOntologySerializer.readRelation("cblWorkingMemoryDir/" + getName() + ".xml", this, readCandidates, false);
		}

	@Override
	public void writeWorkingState() {
		// No old file is given, so nothing is carried over and the file holds only what is in
		// memory.
		writeUpdatedState("cblWorkingMemoryDir/" + getName() + ".xml", null);
	}
}
