/*
 * Command-line driver for a knowledge base held in the static theoKB field. main opens the KB
 * named by the first argument. It then either runs example, a chain of queries where each result
 * feeds the next, or sends the second argument as an action name to a single TheoKB query and
 * prints the result. printEntity and literalsToConcepts write promoted and candidate slot values
 * to stdout, while example reports through the logger. Every helper reads theoKB, so main must set
 * and open it before any of them runs.
 */
package edu.cmu.ml.rtw.course;

import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RTWJavaDemoDev
{
	private static Logger log = Logger.getLogger(RTWJavaDemoDev.class);

	/**
	 * Stays null until main builds and opens it, and every helper here dereferences it.
	 */
	protected static TheoKB theoKB = null;
	
	/**
	 * The first promoted instance of the root category becomes the concept. Its first
	 * generalization becomes the category whose probability, source and candidate sources are
	 * read, and a first literal and a first root-relation instance are taken the same way. The KB
	 * must therefore hold at least one of each, because next() on an exhausted iterator throws
	 * NoSuchElementException.
	 */
	protected static void example() throws Exception
	{
		String rootCategory = theoKB.getRootCategory();
		log.info("The root category is " + rootCategory);

		String rootRelation = theoKB.getRootRelation();
		log.info("The root relation is " + rootRelation);

		Collection<String> c = theoKB.getCategories();
		log.info("The set of all categories is " + c);

		c = theoKB.getRelations();
		log.info("The set of all relations is " + c);

		c = theoKB.getSuperPredicates(rootCategory);
		log.info(rootCategory + " has parents " + c);

		c = theoKB.getSubPredicates(rootCategory);
		log.info(rootCategory + " has children " + c);

		// The flags follow the cand, desc order of main's -getCategoryInstances action. The log
		// line below treats the result as a promoted instance.
		Iterator<String> cit = theoKB.getCategoryInstances(rootCategory, false, true);
		String concept = cit.next();
		log.info(concept + " names a concept in the KB that is a promoted instance of at least one category");

		
		Collection<RTWValue> v = theoKB.getValues(concept, "generalizations");
		RTWValue category = v.iterator().next();
		String categoryAsString = category.asString();
		log.info(concept + " is a promoted instance of " + v);

		@SuppressWarnings("unused")
		RTWStringValue sv = new RTWStringValue(categoryAsString);
		double prob = theoKB.getProbability(concept, "generalizations", category);
		log.info("The probability of this belief is " + prob);

		String source = theoKB.getSource(concept, "generalizations", category);
		log.info("The source information for this belief is " + source);

		// SPInfo entries are indexed 0 to size()-1, with a source and a probability at each index,
		// and one log line is written per index.
		TheoKB.SPInfo spi = theoKB.getCandidateSP(concept, "generalizations", category);
		for (int i=0; i < spi.size(); i++)
			log.info("Found candidate source and probability: " + spi.getSource(i) + " " + spi.getProbability(i));

		v = theoKB.getCandidateValues(concept, "generalizations");
		log.info(concept + " is a candidate instance of " + v);

		c = theoKB.getRelations(concept);
		log.info(concept + " is the arg1 in promoted instances of relations " + c);

		c = theoKB.getCandidateRelations(concept);
		log.info(concept + " is the arg1 in candidate instances of relations " + c);

		// This block is skipped when the concept has no candidate relations, because
		// c.iterator().next() would otherwise throw.
		if (c.size() > 0)
		{
			String relation = c.iterator().next();
		
			v = theoKB.getCandidateValues(concept, relation);
			log.info("The " + relation + " slot of " + concept + " has candidate values " + v);	
	
			if (theoKB.isMasterRelation(relation))
				log.info(relation + " is a master relation");
			else
				log.info(relation + " is a slave relation");
	
			if (theoKB.getValues(relation, "nrOfValues").iterator().next().equals("any"))
				log.info(relation + " may have any number of values");
			else
				log.info(relation + " is limited to having at most one value");
		}

		// A null from getSlots is how a missing entity is detected, both here and in printEntity.
		if (theoKB.getSlots("abcdefg") != null)
			log.info("The entity abcdefg exists");
		else
			log.info("The entity abcdefg does not exist");

		c = theoKB.conceptToLiterals(concept);
		log.info(concept + " is referred to by the literal strings " + c);

		String literal = c.iterator().next();
		c = theoKB.literalToConcepts(literal);
		log.info(literal + " referrs to the concepts " + c);
		
		// The first instance of the root relation supplies an entity and slot pair, which is read
		// back with getValues.
		Iterator<Pair<String, String>> rit = theoKB.getRelationInstances(rootRelation, false, true);
		Pair<String, String> pair = rit.next();
		
		concept = pair.getLeft();
		String relation = pair.getRight();
		
		v = theoKB.getValues(concept, relation);
		log.info(concept + " " + relation + " = " + v);
	}

	// Print the entity, showing both promoted and candidate slot values.  Write to stdout,
	// not to the logger, so that output is easy to see.
	protected static void printEntity(String entity, boolean allSlots)
	{
		// The header is printed before the existence check, so an unknown entity produces only
		// this line.
		System.out.println(entity + ":");
		Collection<String> c = theoKB.getSlots(entity);
		if (c == null)
			return;

		List<String> slots;

		// With allSlots, every slot of the entity is shown. Otherwise only generalizations and the
		// relations where the entity has candidate instances are shown.
		if (allSlots)
			slots = new ArrayList<String>(c);
		else
		{
			slots = new ArrayList<String>();
			slots.add("generalizations");
			slots.addAll(theoKB.getCandidateRelations(entity));
		}
		// Sorting prints slots alphabetically whatever order the KB returns them in.
		Collections.sort(slots);

		for (String slot : slots)
		{
			StringBuilder sb = new StringBuilder();

			sb.append("\t");
			sb.append(slot);
			sb.append(": ");

			// getValues gives null for a slot with only candidate values
			Collection<RTWValue> v = theoKB.getValues(entity, slot);
			for (RTWValue value : v == null ? Collections.<RTWValue>emptyList() : v)
			{
				sb.append(value);
				Double probability = theoKB.getProbability(entity, slot, value);
				sb.append(" (");
				sb.append(probability);
				sb.append(")  ");
			}

			// Each candidate value after the first starts a new line padded with 17 spaces, the
			// width of "candidateValues: ". Values therefore stack in one column, for example a
			// (0.9) with b (0.5) on the next line.
			boolean first = true;
			sb.append("\n\t\tcandidateValues: ");
			for (RTWValue value : theoKB.getCandidateValues(entity, slot))
			{
				if (first)
					first = false;
				else
					sb.append("\n\t\t                 ");

				sb.append(value);
				sb.append(" (");

				TheoKB.SPInfo spi = theoKB.getCandidateSP(entity, slot, value);
				// A value with no SP info prints as (null). Otherwise its probabilities are listed
				// in index order and separated by commas, for example (0.8, 0.6).
				if (spi == null)
					sb.append("null");
				else
				{
					for (int i = 0; i < spi.size(); i++)
					{
						if (i > 0)
							sb.append(", ");

						sb.append(spi.getProbability(i));
					}
				}

				sb.append(")");
			}

			sb.append("\n");
			System.out.println(sb);
		}
	}

	// Look up the literal in the knowledge base and print every concept to which it refers.  If it
	// refers to nothing, say so.
	protected static void literalsToConcepts(String literal)
	{
		Collection<String> concepts = theoKB.literalToConcepts(literal);
		// An unknown literal produces a single apology line and no entity output.
		if (concepts.size() == 0)
		{
			System.out.println("Sorry, I don't know about \"" + literal + "\"");
			return;
		}

		for (String concept : concepts)
		{
			// false limits each concept to generalizations and candidate relations, which keeps
			// lookup output shorter than -print.
			printEntity(concept, false);
			System.out.println("\t" + concept + " is known by the NPs " + theoKB.conceptToLiterals(concept));
			System.out.println("");
		}
	}

	public static void main(String[] args) throws Exception
	{
		// Usage text goes to stdout and the process exits with status 1 before any KB is opened.
		if (args.length < 1)
		{
			System.out.println("Usage:");
			System.out.println("    RTWJavaDemo <KB location>");
			System.out.println("");
			System.out.println("In this case, the example code will be run");
			System.out.println("");
			System.out.println("");
			System.out.println("    RTWJavaDemo <KB location> -lookup <literal>");
			System.out.println("");
			System.out.println("Every concept to which that literal string refers will be displayed.  Be sure");
			System.out.println("to use quotes if needed!");
			System.out.println("");
			System.out.println("");
			System.out.println("    RTWJavaDemo <KB location> -print <entity>");
			System.out.println("");
			System.out.println("All slots and slot values of the given entity will be displayed.");
			System.out.println("");
			System.out.println("");
			System.out.println("    RTWJavaDemo <KB location> -<function name> [<argument> [...]]");
			System.out.println("");
			System.out.println("In this mode, <function name> may be one of the API functions in TheoKB.java,");
			System.out.println("and the appropriate number and kind of arguments must be supplied.  The");
			System.out.println("return value will be printed.  In the case of the iterators, each value");
			System.out.println("will be printed on a line by itself");
			System.exit(1);
		}
		
		String kbLocation = args[0];
		// Construction, initializeTheo and useKB run in this order before any query. Storing the
		// KB in the static field lets every helper reach it.
		theoKB = new TheoKB();
		theoKB.initializeTheo();
		theoKB.useKB(kbLocation);
		
		// Exactly one argument selects example mode. Otherwise args[1] names the action and
		// args[2] onward are its operands, and a missing operand raises
		// ArrayIndexOutOfBoundsException.
		if (args.length == 1)
		{
			// Example-mode.
			example();
		}
		else
		{
			String action = args[1];

			if (action.equals("-lookup"))
				literalsToConcepts(args[2]);
			else if (action.equals("-print"))
				printEntity(args[2], true);
			else if (action.equals("-literalToTokens"))
				System.out.println(theoKB.literalToTokens(args[2]));
			else if (action.equals("-literalToConcepts"))
				System.out.println(theoKB.literalToConcepts(args[2]));
			else if (action.equals("-literalToCandidateConcepts"))
				System.out.println(theoKB.literalToCandidateConcepts(args[2]));
			else if (action.equals("-tokenToLiterals"))
				System.out.println(theoKB.tokenToLiterals(args[2]));
			else if (action.equals("-tokenToConcepts"))
				System.out.println(theoKB.tokenToConcepts(args[2]));
			else if (action.equals("-tokenToCandidateConcepts"))
				System.out.println(theoKB.tokenToCandidateConcepts(args[2]));
			else if (action.equals("-conceptToLiterals"))
				System.out.println(theoKB.conceptToLiterals(args[2]));
			else if (action.equals("-conceptToTokens"))
				System.out.println(theoKB.conceptToTokens(args[2]));
			else if (action.equals("-getRelations"))
			{
				// Without an entity this lists every relation. With one it lists the relations
				// where that entity is arg1, the same two overloads example calls.
				if (args.length < 3)
					System.out.println(theoKB.getRelations());
				else
					System.out.println(theoKB.getRelations(args[2]));
			}
			else if (action.equals("-getCandidateRelations"))
				System.out.println(theoKB.getCandidateRelations(args[2]));
			else if (action.equals("-getSlots"))
				System.out.println(theoKB.getSlots(args[2]));
			else if (action.equals("-getValues"))
				System.out.println(theoKB.getValues(args[2], args[3]));
			else if (action.equals("-getCandidateValues"))
				System.out.println(theoKB.getCandidateValues(args[2], args[3]));
			else if (action.equals("-getProbability"))
				System.out.println(theoKB.getProbability(args[2], args[3], new RTWStringValue(args[4])));
			else if (action.equals("-getSource"))
				System.out.println(theoKB.getSource(args[2], args[3], new RTWStringValue(args[4])));
			else if (action.equals("-getCandidateSP"))
			{
				TheoKB.SPInfo spi = theoKB.getCandidateSP(args[2], args[3], new RTWStringValue(args[4]));

				// Prints one line per source in the form source (probability), or (null) when
				// getCandidateSP returns null.
				if (spi == null)
					System.out.println("(null)");
				else
				{
					for (int i = 0; i < spi.size(); i++)
						System.out.println(spi.getSource(i) + " (" + spi.getProbability(i) + ")");
				}
			}
			else if (action.equals("-getCategories"))
				System.out.println(theoKB.getCategories());
			else if (action.equals("-getRootCategory"))
				System.out.println(theoKB.getRootCategory());
			else if (action.equals("-getRootRelation"))
				System.out.println(theoKB.getRootRelation());
			else if (action.equals("-isMasterRelation"))
				System.out.println(theoKB.isMasterRelation(args[2]));
			else if (action.equals("-getSubPredicates"))
				System.out.println(theoKB.getSubPredicates(args[2]));
			else if (action.equals("-getSuperPredicates"))
				System.out.println(theoKB.getSuperPredicates(args[2]));
			else if (action.equals("-getCategoryInstances"))
			{
				// Boolean.parseBoolean gives true only for the text true in any letter case, so
				// any other spelling, such as yes, means false.
				boolean cand = Boolean.parseBoolean(args[3]);
				boolean desc = Boolean.parseBoolean(args[4]);
				Iterator<String> it;

				it = theoKB.getCategoryInstances(args[2], cand, desc);
				while (it.hasNext())
					System.out.println(it.next());
			}
			else if (action.equals("-getRelationInstances"))
			{
				boolean cand = Boolean.parseBoolean(args[3]);
				boolean desc = Boolean.parseBoolean(args[4]);
				Iterator<Pair<String, String>> it;

				it = theoKB.getRelationInstances(args[2], cand, desc);
				while (it.hasNext())
				{
					Pair<String, String> p = it.next();

					String s = p.getLeft() + " " + p.getRight() + ": ";
					// Each pair is printed with the value set that matches cand: candidate values
					// when listing candidates, promoted values otherwise.
					if (cand)
						s += theoKB.getCandidateValues(p.getLeft(), p.getRight());
					else
						s += theoKB.getValues(p.getLeft(), p.getRight());
					
					System.out.println(s);
				}
			}
			else
				throw new RuntimeException("Unrecognized action \"" + action + "\"");	
		}

		// Reached only when no exception escapes. An unrecognized action or a failing query
		// therefore leaves deinitializeTheo uncalled.
		theoKB.deinitializeTheo();
	}
}
