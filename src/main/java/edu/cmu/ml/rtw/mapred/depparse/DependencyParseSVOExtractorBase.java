/*
 * Extracts subject–verb–object triples from one dependency-parsed sentence, given as
 * whitespace-separated tokens of the form word/POS/parentIndex/label. ParseLine turns that string
 * into index-sorted DependencyParse nodes, FindVerbSpans groups consecutive verb-like tokens, and
 * each extractor walks the left and right children of every token in a span, using IsSubject,
 * IsObject and in some variants prepositional children, to choose a subject and an object. Phrases
 * come from GetBaseNP or GetAnnotatedToken, or from noun-phrase lists the caller supplies to the
 * two overloads, while the verb is the span's words, sometimes with a preposition added and
 * be-forms removed. addTriple trims, drops empty parts and skips duplicates before adding the
 * tab-joined result to the returned list. Run and main drive the default extractor from a file,
 * standard input or a command-line sentence, and no state is kept between calls apart from the two
 * static constants.
 */
package edu.cmu.ml.rtw.mapred.depparse;

import edu.cmu.cs.lti.ark.util.nlp.parse.DependencyParse;
import edu.cmu.ml.rtw.nlp.NLPUtils;
import edu.cmu.ml.rtw.nlp.Stemmer;
import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DependencyParseSVOExtractorBase
{
	/**
	 * Separator placed between the parts of every triple string built by addTriple, so a triple
	 * reads subject, tab, verb, tab, object.
	 */
	private static String kDelim = "\t";
	/**
	 * POS tags that may extend a base noun phrase to the left or right of its head in GetBaseNP;
	 * DT is not listed, so determiners end the phrase and are left out.
	 */
	static ArrayList<String> baseNPPosTags = new ArrayList<String>(Arrays.asList("IN", "JJ", "VBN", "VBG", "POS", "NN", "NNS", "NNP", "NNPS", "CD","-"));
	
	/**
	 * Reads one parsed sentence per line and prints each triple found in it with a TRIPLE_FOUND:
	 * prefix, using the default extractor with full base NPs, no stemming, original case,
	 * prepositional objects on and the five-field form off.
	 */
	public static void Run(String file) throws Exception
	{
		// A file name of "-" reads from standard input instead of a file.
		BufferedReader in = file.equals("-") ? new BufferedReader(new InputStreamReader(System.in)) : new BufferedReader(new FileReader(file));
		String l = null;
		try
		{
			while((l = in.readLine()) != null)
			{
				// Only the first tab-separated column is handed to the parser; any further columns
				// on the line are ignored.
				String[] parts = l.split("\t");
				ArrayList<String> triplesList = ExtractStanfordSVOTriples(parts[0],false,false,false,true,false);
				for (String t:triplesList)
					System.out.println("TRIPLE_FOUND:"+t);
			}
		}
		finally
		{
			// Only a reader opened here on a file is closed; standard input is left open.
			if (!file.equals("-"))
				in.close();
		}
	}
	/**
	 * Older extraction pass that builds at most one triple per verb span, written out after the
	 * whole span has been scanned. Right-side subjects and objects overwrite earlier matches, and
	 * a preposition with a pobj child makes its noun phrase the object and adds the preposition to
	 * the verb. It prints every node's word and index as it goes.
	 */
	public static ArrayList<String> ExtractStanfordSVOTriplesOld(String parsedStr, boolean extractHeadOnly, boolean stemVerbs, boolean ignoreCase, boolean prepObj, boolean svopnOnly)
	{
		/** PARSE THE LINE **/
		DependencyParse[] parseS = ParseLine(parsedStr);
		
		/** INITIALIZE TRIPLES LIST **/
		ArrayList <String> triplesList = new ArrayList<String> ();
		
		/** EXTRACT TRIPLES **/
		if (parseS != null)
		{
			/** DEBUG **/
			for (DependencyParse p:parseS)
				System.out.println(p.getWord() + "/" + p.getIndex());
			
			/** GET VERB SPANS **/
			ArrayList<Pair<Integer,Integer>> verbSpans = FindVerbSpans(parseS);
			
			/** PROCESS EACH VERB SPAN **/
			for (int si=0;si<verbSpans.size();si++)
			{
				// Both span bounds are inclusive positions in parseS, as produced by
				// FindVerbSpans.
				int startIdx = verbSpans.get(si).getLeft();
				int endIdx = verbSpans.get(si).getRight();
				boolean sbjFound = false;
				boolean objFound = false;
				String sbj = "";
				String obj = "";
				String verbSpan = "";
				
				/** ITERATE THROUGH THE SPAN TO FIND SUBJECT/OBJECT **/
				for (int vi=startIdx;vi<=endIdx;vi++)
				{
					/** GET THE VERB **/
					verbSpan += " " + GetAnnotatedToken(parseS[vi], stemVerbs, ignoreCase);
					
					/** IF WE HAVE FOUND SUBJECT AND OBJECT NO NEED TO LOOK FURTHER **/
					if (sbjFound && objFound)
						continue;
					
					/** SEE IF WE CAN DETECT SUBJECT/OBJECT **/
					DependencyParse[] leftChildren = parseS[vi].getLeftChildren();
					// Left children are scanned only until the first subject or object is found,
					// so at most one left dependent is used per verb token.
					for (int lci=0;lci<leftChildren.length;lci++)
					{
						/** SUBJECT **/
						if (IsSubject(leftChildren[lci]))
						{
							DependencyParse[] leftParseS = DependencyParse.getIndexSortedListOfNodes(leftChildren[lci]); 
							if (extractHeadOnly)
								sbj = GetAnnotatedToken(leftChildren[lci],false, ignoreCase);
							else
								sbj = GetBaseNP(leftParseS,leftChildren[lci],false, ignoreCase);
							
							sbjFound = true;
							break;
						}
						else if (IsObject(leftChildren[lci]))
						{
							DependencyParse[] leftParseS = DependencyParse.getIndexSortedListOfNodes(leftChildren[lci]);
							if (extractHeadOnly)
								obj = GetAnnotatedToken(leftChildren[lci],false, ignoreCase);
							else
								obj = GetBaseNP(leftParseS, leftChildren[lci], false, ignoreCase);
							
							objFound = true;
							break;
						}
					}
					
					/** LOOK FOR SUBJECT/OBJECT ON THE RIGHT SIDE **/
					DependencyParse[] rightChildren = parseS[vi].getRightChildren();
					// Right children are scanned without stopping, so a later subject or object
					// replaces one found earlier on the same token or on an earlier token of the
					// span.
					for (int rci=0;rci<rightChildren.length;rci++)
					{
						/** SUBJECT **/
						if (IsSubject(rightChildren[rci]))
						{
							DependencyParse[] rightParseS = DependencyParse.getIndexSortedListOfNodes(rightChildren[rci]); 
							if (extractHeadOnly)
								sbj = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
							else
								sbj = GetBaseNP(rightParseS, rightChildren[rci], false, ignoreCase);

							sbjFound = true;
						}
						else if (IsObject(rightChildren[rci]))
						{
							DependencyParse[] rightParseS = DependencyParse.getIndexSortedListOfNodes(rightChildren[rci]); 
							if (extractHeadOnly)
								obj = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
							else
								obj = GetBaseNP(rightParseS, rightChildren[rci], false, ignoreCase);
							
							objFound = true;
						}
						/** LOOK FOR PREPOSITIONAL OBJECTS **/
						else if (prepObj && rightChildren[rci].getPOS().equals("IN"))
						{
							// The preposition counts only if one of its right children carries the
							// pobj label; getChildWithDepRel returns the first such child.
							DependencyParse pmod = getChildWithDepRel(rightChildren[rci].getRightChildren(), "pobj");
							if (pmod != null)
							{
								GetBaseNP(DependencyParse.getIndexSortedListOfNodes(pmod), pmod, false, ignoreCase);
								
								/** ADD PREP **/
								String prep = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
								
								DependencyParse[] prepositionObj = DependencyParse.getIndexSortedListOfNodes(pmod);
								if (extractHeadOnly)
									obj = GetAnnotatedToken(pmod, false, ignoreCase);
								else
									obj = GetBaseNP(prepositionObj, pmod, false, ignoreCase);
								// Setting objFound here lets a subject plus a prepositional object
								// form a triple, with the verb ending in the preposition, e.g. "
								// was born" plus "in" becomes "born in" after the be-form removal
								// below.
								objFound = true;
								
								/** ADD OBJECT AND ADD THE PREPOSITION AS PART OF THE VERB **/
								verbSpan += " "  + prep;
								
								/** REMOVE THE BE-FORM FROM TEH VERB **/
								verbSpan = verbSpan.replaceAll("\\b(am|are|is|was|were|been) ", "");
							}	
						}
					}
				}
				
				/** BUILD THE TRIPLE **/
				if (sbjFound && objFound)
					addTriple(sbj,obj,verbSpan,triplesList);
			}
		}
			
		
		/** RETURN THE TRIPLES **/
		return triplesList;
	}

	/**
	 * Default extractor used by Run and main. Unlike the older pass, a subject or object found on
	 * the right is kept only if none was found yet, and triples are emitted while the span is
	 * still being scanned: one as soon as both roles are filled, and extra ones for prepositional
	 * objects. With svopnOnly set, only five-field subject, verb, object, preposition,
	 * prepositional-object triples are produced.
	 */
	public static ArrayList<String> ExtractStanfordSVOTriples(String parsedStr, boolean extractHeadOnly, boolean stemVerbs, boolean ignoreCase, boolean includePrepObj, boolean svopnOnly)
	{
		/** PARSE THE LINE **/
		DependencyParse[] parseS = ParseLine(parsedStr);
		
		/** INITIALIZE TRIPLES LIST **/
		ArrayList <String> triplesList = new ArrayList<String> ();
		
		/** EXTRACT TRIPLES **/
		if (parseS != null)
		{	
			/** GET VERB SPANS **/
			ArrayList<Pair<Integer,Integer>> verbSpans = FindVerbSpans(parseS);
			
			/** PROCESS EACH VERB SPAN **/
			for (int si=0;si<verbSpans.size();si++)
			{
				// Each verb span starts with no roles and an empty verb, so roles never carry over
				// from one span to the next.
				int startIdx = verbSpans.get(si).getLeft();
				int endIdx = verbSpans.get(si).getRight();
				boolean sbjFound = false;
				boolean objFound = false;
				String sbj = "";
				String obj = "";
				String verbSpan = "";
				
				/** ITERATE THROUGH THE SPAN TO FIND SUBJECT/OBJECT **/
				for (int vi=startIdx;vi<=endIdx;vi++)
				{
					/** GET THE VERB **/
					verbSpan += " " + GetAnnotatedToken(parseS[vi], stemVerbs, ignoreCase);
					
					/** IF WE HAVE FOUND SUBJECT AND OBJECT NO NEED TO LOOK FURTHER **/
					if (sbjFound && objFound)
						continue;
					
					/** SEE IF WE CAN DETECT SUBJECT/OBJECT **/
					DependencyParse[] leftChildren = parseS[vi].getLeftChildren();
					// As in the other extractors, the first left dependent that is a subject or an
					// object ends the left scan.
					for (int lci=0;lci<leftChildren.length;lci++)
					{
						/** SUBJECT **/
						if (IsSubject(leftChildren[lci]))
						{
							DependencyParse[] leftParseS = DependencyParse.getIndexSortedListOfNodes(leftChildren[lci]); 
							if (extractHeadOnly)
								sbj = GetAnnotatedToken(leftChildren[lci],false, ignoreCase);
							else
								sbj = GetBaseNP(leftParseS,leftChildren[lci],false, ignoreCase);
							
							sbjFound = true;
							break;
						}
						else if (IsObject(leftChildren[lci]))
						{
							DependencyParse[] leftParseS = DependencyParse.getIndexSortedListOfNodes(leftChildren[lci]);
							if (extractHeadOnly)
								obj = GetAnnotatedToken(leftChildren[lci],false, ignoreCase);
							else
								obj = GetBaseNP(leftParseS, leftChildren[lci], false, ignoreCase);
							
							objFound = true;
							break;
						}
					}
					
					/** LOOK FOR SUBJECT/OBJECT ON THE RIGHT SIDE **/
					DependencyParse[] rightChildren = parseS[vi].getRightChildren();
					// The !sbjFound and !objFound guards make the first match win, so a right-side
					// dependent never replaces a role that is already filled.
					for (int rci=0;rci<rightChildren.length;rci++)
					{
						/** SUBJECT **/
						if (!sbjFound && IsSubject(rightChildren[rci]))
						{
							DependencyParse[] rightParseS = DependencyParse.getIndexSortedListOfNodes(rightChildren[rci]); 
							if (extractHeadOnly)
								sbj = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
							else
								sbj = GetBaseNP(rightParseS, rightChildren[rci], false, ignoreCase);

							sbjFound = true;
						}
						else if (!objFound && IsObject(rightChildren[rci]))
						{
							DependencyParse[] rightParseS = DependencyParse.getIndexSortedListOfNodes(rightChildren[rci]); 
							if (extractHeadOnly)
								obj = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
							else
								obj = GetBaseNP(rightParseS, rightChildren[rci], false, ignoreCase);
							
							objFound = true;
						}
					}
					
					// Fires on the token where both roles are first filled; later tokens in the
					// span hit the continue above, so this emits at most once per span. The regex
					// removes a be-form only when a space follows it: " was sold" becomes " sold",
					// while a be-form at the very end stays.
					if (sbjFound && objFound && !svopnOnly)
					{
						/** REMOVE THE BE-FORM FROM TEH VERB **/
						verbSpan = verbSpan.replaceAll("\\b(am|are|is|was|were|been) ", "");
						
						/** BUILD THE TRIPLE **/
						addTriple(sbj,obj,verbSpan,triplesList);
					}
						
					/** LOOK FOR PREPOSITIONS, IF SUBJECT FOUND **/
					if ((sbjFound) && (includePrepObj))
					{
						// Runs once a subject is known, even if an object was already found, so
						// prepositional objects can still produce extra triples.
						for (int rci=0;rci<rightChildren.length;rci++)
						{
							/** LOOK FOR PREPOSITIONAL OBJECTS **/
							if (rightChildren[rci].getPOS().equals("IN"))
							{
								// A preposition counts only when it has a right child labelled
								// pobj; one without it is skipped.
								DependencyParse pmod = getChildWithDepRel(rightChildren[rci].getRightChildren(), "pobj");
								if (pmod != null)
								{
									/** ADD PREP **/
									String prep = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
									
									DependencyParse[] prepositionObj = DependencyParse.getIndexSortedListOfNodes(pmod);
									// The prepositional object is the head word alone or its base
									// NP, following extractHeadOnly as the subject and object do.
									String prepObj = "";
									if (extractHeadOnly) prepObj = GetAnnotatedToken(pmod, false, ignoreCase);
									else prepObj = GetBaseNP(prepositionObj, pmod, false, ignoreCase);
									
									/** REMOVE THE BE-FORM FROM TEH VERB **/
									verbSpan = verbSpan.replaceAll("\\b(am|are|is|was|were|been) ", "");
										
									/** IF MAIN OBJ DID NOT MATCH, ADD AN ADDITIONAL TRIPLE **/
									if (!objFound && !svopnOnly)
									{
										// Example: for "John was born in Hawaii" with subject
										// "John" and no direct object, the verb " was born" loses
										// "was " and gains " in", giving the triple John, born in,
										// Hawaii.
										verbSpan += " "  + prep;
										obj = prepObj;
										addTriple(sbj,obj,verbSpan,triplesList);
									}
									// Set even when no direct object was found, so later tokens of
									// this span only extend the verb, and later prepositions on
									// this token do not add their preposition to the verb again.
									objFound = true;
									
									// In svopnOnly mode obj still holds the direct object, which
									// may be empty; the five-field addTriple rejects empty parts,
									// so such triples appear only when a direct object was found.
									if (objFound && svopnOnly)
										addTriple(sbj,obj,verbSpan,prep,prepObj,triplesList);
								}
							}
						}
					}
				}
			}
		}
			
		
		/** RETURN THE TRIPLES **/
		return triplesList;
	}
	
	
	/**
	 * Extractor for parses that use SBJ/OBJ-style labels, with PMOD marking a preposition's object
	 * and LGS and ADV marking the preposition's role. A logical-subject preposition turns a
	 * passive into an active triple, an adverbial preposition adds triples that move the object
	 * into the verb, and one final triple is added per span.
	 */
	public static ArrayList<String> ExtractSVOTriples(String parsedStr, boolean extractHeadOnly, boolean stemVerbs, boolean ignoreCase, boolean includePrepObj)
	{
		/** PARSE THE LINE **/
		DependencyParse[] parseS = ParseLine(parsedStr);
		
		/** INITIALIZE TRIPLES LIST **/
		ArrayList <String> triplesList = new ArrayList<String> ();
		
		/** EXTRACT TRIPLES **/
		if (parseS != null)
		{	
			/** GET VERB SPANS **/
			ArrayList<Pair<Integer,Integer>> verbSpans = FindVerbSpans(parseS);
			
			/** PROCESS EACH VERB SPAN **/
			for (int si=0;si<verbSpans.size();si++)
			{
				int startIdx = verbSpans.get(si).getLeft();
				int endIdx = verbSpans.get(si).getRight();
				boolean sbjFound = false;
				boolean objFound = false;
				String sbj = "";
				String obj = "";
				String verbSpan = "";
				
				/** ITERATE THROUGH THE SPAN TO FIND SUBJECT/OBJECT **/
				for (int vi=startIdx;vi<=endIdx;vi++)
				{
					/** GET THE VERB **/
					verbSpan += " " + GetAnnotatedToken(parseS[vi], stemVerbs, ignoreCase);
					
					/** IF WE HAVE FOUND SUBJECT AND OBJECT NO NEED TO LOOK FURTHER **/
					if (sbjFound && objFound)
						continue;
					
					/** SEE IF WE CAN DETECT SUBJECT/OBJECT **/
					DependencyParse[] leftChildren = parseS[vi].getLeftChildren();
					for (int lci=0;lci<leftChildren.length;lci++)
					{
						/** SUBJECT **/
						if (IsSubject(leftChildren[lci]))
						{
							DependencyParse[] leftParseS = DependencyParse.getIndexSortedListOfNodes(leftChildren[lci]); 
							if (extractHeadOnly)
								sbj = GetAnnotatedToken(leftChildren[lci],false, ignoreCase);
							else
								sbj = GetBaseNP(leftParseS,leftChildren[lci],false, ignoreCase);
							
							sbjFound = true;
							break;
						}
						else if (IsObject(leftChildren[lci]))
						{
							DependencyParse[] leftParseS = DependencyParse.getIndexSortedListOfNodes(leftChildren[lci]);
							if (extractHeadOnly)
								obj = GetAnnotatedToken(leftChildren[lci],false, ignoreCase);
							else
								obj = GetBaseNP(leftParseS, leftChildren[lci], false, ignoreCase);
							
							objFound = true;
							break;
						}
					}
					
					/** LOOK FOR SUBJECT/OBJECT ON THE RIGHT SIDE **/
					DependencyParse[] rightChildren = parseS[vi].getRightChildren();
					for (int rci=0;rci<rightChildren.length;rci++)
					{
						/** SUBJECT **/
						if (IsSubject(rightChildren[rci]))
						{
							DependencyParse[] rightParseS = DependencyParse.getIndexSortedListOfNodes(rightChildren[rci]); 
							if (extractHeadOnly)
								sbj = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
							else
								sbj = GetBaseNP(rightParseS, rightChildren[rci], false, ignoreCase);

							sbjFound = true;
						}
						else if (IsObject(rightChildren[rci]))
						{
							DependencyParse[] rightParseS = DependencyParse.getIndexSortedListOfNodes(rightChildren[rci]); 
							if (extractHeadOnly)
								obj = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
							else
								obj = GetBaseNP(rightParseS, rightChildren[rci], false, ignoreCase);
							
							objFound = true;
						}
						/** LOOK FOR PREPOSITIONAL OBJECTS **/
						else if (includePrepObj && rightChildren[rci].getPOS().equals("IN"))
						{
							// Unlike the other extractors, the prepositional object is taken from
							// the child labelled PMOD rather than pobj.
							DependencyParse pmod = getChildWithDepRel(rightChildren[rci].getRightChildren(), "PMOD");
							if (pmod != null)
							{
								/** GET THE PREPOSITIONAL OBJECT NP **/
								String pmodStr = GetBaseNP(DependencyParse.getIndexSortedListOfNodes(pmod), pmod, false, ignoreCase);
								
								/** ADD PREP **/
								String prep = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
								
								/** TRANSFORM THE TRIPLE INTO A NEW FORM IF IT IS A LOGICAL OBJECT **/
								if (rightChildren[rci].getLabelType().equalsIgnoreCase("LGS"))
								{
									// Passive swap: with subject "car" and an LGS preposition
									// whose PMOD phrase is "John", the roles become subject "John"
									// and object "car". objFound is set even if no subject was
									// found, in which case obj is empty and addTriple drops the
									// result.
									obj = sbj;
									sbj = pmodStr;
									objFound = true;
									
									/** REMOVE THE BE-FORM FROM TEH VERB **/
									verbSpan = verbSpan.replaceAll("\\b(am|are|is|was|were|been) ", "");
								}
								
								
								// Adverbial preposition, e.g. subject "John", verb " put", object
								// "book", preposition "on", PMOD phrase "table": this adds John,
								// put, book and John, put book on, table, and then makes "table"
								// the object and " put on" the verb for the end-of-span triple.
								if (rightChildren[rci].getLabelType().equalsIgnoreCase("ADV") && sbjFound)
								{	
									if (objFound && obj.length() > 0 && sbj.length() > 0)
									{
										addTriple(sbj,obj,verbSpan,triplesList);
										
										/** ADD THIS NEW TRIPLE **/
										String newVerbSpan = verbSpan + " " + obj + " " + prep;
										// The object is replaced only after the first triple and
										// the new verb text have used the old object.
										obj = pmodStr;
										addTriple(sbj,obj,newVerbSpan,triplesList);
									}
									
									// Runs even without an earlier object, so a subject plus an
									// adverbial preposition is enough for the end-of-span triple.
									obj = pmodStr;
									objFound = true;
									verbSpan += " " + prep;
								}
							}	
						}
					}
				}
				
				/** BUILD THE TRIPLE **/
				if (sbjFound && objFound)
					addTriple(sbj,obj,verbSpan,triplesList);
			}
		}
			
		
		/** RETURN THE TRIPLES **/
		return triplesList;
	}
	
	/**
	 * Builds subject, verb, object joined by kDelim after trimming each part; nothing is added if
	 * any part is empty after trimming or if the same string is already in the list.
	 */
	private static void addTriple(String sbj, String obj, String verbSpan, ArrayList<String> triplesList)
	{
		sbj = sbj.trim();
		obj = obj.trim();
		verbSpan = verbSpan.trim();
		
		// The duplicate check is a linear contains on the list, so the list keeps first-seen order
		// with no repeats.
		if ((sbj.length() > 0) && (obj.length() > 0) && (verbSpan.length() > 0) &&
			(!triplesList.contains(sbj+kDelim+verbSpan+kDelim+obj)))
			triplesList.add(sbj+kDelim+verbSpan+kDelim+obj);
	}
	
	/**
	 * Five-part form, subject, verb, object, preposition, prepositional object, with the same
	 * trimming, non-empty and duplicate rules as the three-part form.
	 */
	private static void addTriple(String sbj, String obj, String verbSpan, String prep, String prepObj,
			 ArrayList<String> triplesList)
	{
		sbj = sbj.trim();
		obj = obj.trim();
		verbSpan = verbSpan.trim();
		prep = prep.trim();
		prepObj = prepObj.trim();
		
		if ((sbj.length() > 0) && (obj.length() > 0) && (verbSpan.length() > 0) && 
		    (prep.length() > 0) && (prepObj.length() > 0) &&
			(!triplesList.contains(sbj+kDelim+verbSpan+kDelim+obj+kDelim+prep+kDelim+prepObj)))
			triplesList.add(sbj+kDelim+verbSpan+kDelim+obj+kDelim+prep+kDelim+prepObj);
	}
	
	/**
	 * Returns the first child whose label equals depRel ignoring case, or null when no child
	 * matches or the array is empty.
	 */
	private static DependencyParse getChildWithDepRel(DependencyParse[] children, String depRel)
	{
		for (int i=0;i<children.length;i++)
		{
			if (children[i].getLabelType().equalsIgnoreCase(depRel))
				return children[i];
		}
		
		return null;
	}
	
	/**
	 * Turns a parsed sentence into nodes sorted by index, or returns null when no token is usable
	 * or none has parent index 0. Tokens that do not split into four fields or whose third field
	 * is not an integer are dropped before the nodes are built.
	 */
	private static DependencyParse[] ParseLine(String l)
	{
		/** TOKENIZE THE STRING **/
		String[] tokens = l.split("\\s+");
		
		/** VERIFY MULTIPLE TOKENS **/
		ArrayList<String> viableTokens = new ArrayList<String> ();
		// A token is kept only if splitting from the right gives four fields, i.e. it contains at
		// least three slashes.
		for (int ti=0;ti<tokens.length;ti++)
		{
			String[] fields = Back2FrontSplit(tokens[ti]);
			if (fields.length == 4)
			{
				try
				{
					// The Integer is built only to check the parent field; a NumberFormatException
					// drops the token silently.
					new Integer(fields[2]);
					viableTokens.add(tokens[ti]);
				} catch(NumberFormatException e)
				{
					// SKIP
				}
			}
		}
		
		/** PROCESS AS FULL STRING **/
		if (viableTokens.size() > 0)
		{
			/** WALK THROUGH EACH TOKEN **/
			boolean haveHead = false;
			// Each kept token fills one column: row 0 word, row 1 POS, row 2 label, row 3 parent
			// index and row 4 the word again, and this table is what DependencyParse.processFN
			// receives.
			String[][] data = new String[5][viableTokens.size()];
			for (int ti=0;ti<viableTokens.size();ti++)
			{
				String[] fields = Back2FrontSplit(viableTokens.get(ti));
				if (fields.length == 4)
				{
					/** GET THE DATA **/
					String pos = fields[1];

					/** STORE THIS DATA **/
					data[0][ti] = fields[0];
					data[1][ti] = pos;
					data[2][ti] = fields[3];
					int parentIndex = new Integer(fields[2]);
					// A parent index of 0 marks the root; without one the whole line yields null.
					if (parentIndex == 0) haveHead = true;
					data[3][ti] = fields[2];
					data[4][ti] = fields[0];
				}
			}
			
			// Returning null here, rather than an empty array, is what the extractors test for
			// when they skip a sentence.
			if (haveHead)
			{
				/** PROCESS THE DATA AND GET THE PARSE **/
				DependencyParse parse = DependencyParse.processFN(data,0.0);
				return DependencyParse.getIndexSortedListOfNodes(parse);
			}
			else
				return null;
		}
		else
			return null;
	}
	
	/**
	 * Splits at the last three slashes, scanning from the right, so the word keeps any slashes of
	 * its own: "and/or/CC/3/cc" gives and/or, CC, 3, cc. A token with fewer slashes gives fewer
	 * fields.
	 */
	private static String[] Back2FrontSplit(String inpStr)
	{
		ArrayList<String> tokens = new ArrayList<String> ();
		int currIdx = 3;
		StringBuffer sb = new StringBuffer();
		for (int ci=inpStr.length()-1;ci>=0;ci--)
		{
			// Once currIdx reaches 0 no further slash is treated as a separator, so every
			// character left of the third split goes into the first field.
			if (currIdx > 0 && inpStr.charAt(ci) == '/')
			{
				tokens.add(0, sb.toString());
				sb = new StringBuffer();
				currIdx--;
			}
			else
				sb.insert(0, inpStr.charAt(ci));
		}
		
		// With assertions enabled, a token with fewer than three slashes fails here; otherwise the
		// shorter array is returned and ParseLine drops that token.
		assert (currIdx == 0);
		tokens.add(0, sb.toString());
		sb = new StringBuffer();
		
		
		String[] retStr = new String[tokens.size()];
		for (int ti=0;ti<tokens.size();ti++)
			retStr[ti] = tokens.get(ti);
		
		return retStr;
	}
	
	/**
	 * Splits on every slash from left to right, except that a character after a backslash never
	 * separates fields and the backslash itself stays in the field: "a\/b/NN" gives a\/b and NN.
	 * It prints the input and each field.
	 */
	private static String[] Front2BackSplit(String inpStr)
	{
		ArrayList <String> tokens = new ArrayList<String> ();
		int currIdx = 0;
		StringBuffer sb = new StringBuffer();
		boolean escapeNext = false;
		for (int ci=0;ci<inpStr.length();ci++)
		{
			// A backslash in the first position is not treated as an escape and is added as an
			// ordinary character.
			if (ci > 0 && inpStr.charAt(ci) == '\\')
			{
				escapeNext = true;
				sb.append(inpStr.charAt(ci));
			}
			else if (!escapeNext && inpStr.charAt(ci) == '/')
			{
				tokens.add(sb.toString());
				sb = new StringBuffer();
				currIdx++;
			}
			else
			{
				sb.append(inpStr.charAt(ci));
				
				/** SWITCH OFF ESCAPE **/
				if (escapeNext)
					escapeNext = false;
			}
		}
		
		tokens.add(sb.toString());
		sb = new StringBuffer();
		
		// Diagnostic output goes to standard output, alongside any printed triples.
		System.out.println("Tokens for: " + inpStr);
		String[] retStr = new String[tokens.size()];
		for (int ti=0;ti<tokens.size();ti++)
		{
			retStr[ti] = tokens.get(ti);
			System.out.println("\t" + retStr[ti]);
		}
		
		return retStr;
	}
	
	/**
	 * Returns the maximal runs of consecutive verb-like tokens as inclusive start and end
	 * positions in parseS. For POS tags PRP VBD RB VB PRP ("He did not buy it") the only span is
	 * positions 1 to 3, since "not" counts as verb-like.
	 */
	private static ArrayList<Pair<Integer,Integer>> FindVerbSpans(DependencyParse[] parseS)
	{
		
		ArrayList<Pair<Integer,Integer>> spans = new ArrayList<Pair<Integer,Integer>>();
		int numTokens = parseS.length;
		int currSpanStart = -1;
		
		/** FIND THE SPANS **/
		for (int ti=0;ti<numTokens;ti++)
		{
			if (IsVerb(parseS[ti].getPOS(),parseS[ti].getWord()))
			{
				// Only the first verb of a run sets the start; later verbs extend the run without
				// changing it.
				if (currSpanStart == -1)
					currSpanStart = ti;
			}
			else
			{
				/** ADD THE PREVIOUS SPAN **/
				if (currSpanStart != -1)
					spans.add(new Pair<Integer,Integer>(new Integer(currSpanStart),new Integer(ti-1)));
				
				// Any non-verb token closes the run, so two verb groups separated by one other
				// token become separate spans.
				currSpanStart = -1;
			}
		}
		
		/** ADD THE LAST SPAN **/
		if (currSpanStart != -1)
			spans.add(new Pair<Integer,Integer>(new Integer(currSpanStart),new Integer(parseS.length-1)));
		
		
		/** RETURN THE SPANS **/
		return spans;
	}

	/**
	 * Verb-like means a POS starting with V, the modal tag MD, or an adverb tag whose word is
	 * "not" or "no" in any case, which keeps negation inside the verb span.
	 */
	private static boolean IsVerb(String pos, String word)
	{
		return (pos.startsWith("V") || pos.equals("MD") || (pos.startsWith("RB") && (word.toLowerCase().equals("not") || word.toLowerCase().equals("no"))));
	}
	
	/**
	 * Matches "sbj" exactly or any label ending in "subj", ignoring case, e.g. SBJ, nsubj and
	 * nsubjpass.
	 */
	private static boolean IsSubject(DependencyParse dp)
	{
		return (dp.getLabelType().toLowerCase().equals("sbj") || dp.getLabelType().toLowerCase().endsWith("subj"));
	}
	
	/**
	 * Matches any label ending in "obj" or "prd", ignoring case, so dobj, iobj, pobj, OBJ and PRD
	 * all count as objects.
	 */
	private static boolean IsObject(DependencyParse dp)
	{
		return (dp.getLabelType().toLowerCase().endsWith("obj") || dp.getLabelType().toLowerCase().endsWith("prd"));
	}

	/**
	 * Returns the head word plus the unbroken runs of allowed tags right next to it in dps, or an
	 * empty string when the head is not in dps or its POS neither starts with N nor is CD.
	 * Example: the/DT big/JJ red/JJ car/NN of/IN Bob/NNP with head car gives "big red car of Bob";
	 * the DT stops the left walk.
	 */
	private static String GetBaseNP(DependencyParse[] dps, DependencyParse headDp, boolean stem, boolean ignoreCase)
	{
		StringBuffer op = new StringBuffer();
		/** FIND HEAD **/
		int headIdx = -1;
		for (int dpi=0;dpi<dps.length;dpi++)
		{
			// The head is found by reference, not by word, so headDp must be one of the objects in
			// dps; if it appears twice the last position wins.
			if (dps[dpi] == headDp)
				headIdx = dpi;
		}
		
		/** USE THAT TO BUILD BASE NP AROUND **/
		if (headIdx != -1)
		{
			/** GET POS **/
			String headPos = headDp.getPOS();
			
			/** CHECK IF THIS IS THE HEAD **/
			if (headPos.equals("CD") || headPos.startsWith("N"))
			{
				/** FIX FIRST **/
				int startIdx = -1;
				int endIdx = -1;
				// Walks left from the head until a tag outside baseNPPosTags; endIdx is the token
				// next to the head and startIdx the farthest one accepted.
				for (int dpi=headIdx-1;dpi>=0;dpi--)
				{
					if (!baseNPPosTags.contains(dps[dpi].getPOS()))
						break;
					
					if (endIdx == -1)
						endIdx = dpi;
					startIdx = dpi;
				}
				// When nothing on the left was accepted startIdx stays -1 and the dpi>=0 guard
				// skips this loop; otherwise the tokens are added left to right.
				for (int dpi=startIdx;dpi>=0 && dpi<=endIdx && dpi<dps.length;dpi++)
					op.append(GetAnnotatedToken(dps[dpi], stem, ignoreCase) + " ");
				
				/** ADD HEAD **/
				op.append(GetAnnotatedToken(dps[headIdx], stem, ignoreCase) + " ");
				
				/** GET TOKENS ON THE RIGHT **/
				startIdx = -1;
				endIdx = -1;
				// Same walk on the right side, stopping at the first tag outside the list or at
				// the end of dps.
				for (int dpi=headIdx+1;dpi<dps.length;dpi++)
				{
					if (!baseNPPosTags.contains(dps[dpi].getPOS()))
						break;
					
					if (startIdx == -1)
						startIdx = dpi;
					endIdx = dpi;
				}
				
				for (int dpi=startIdx;dpi>=0 && dpi<=endIdx && dpi<dps.length;dpi++)
					op.append(GetAnnotatedToken(dps[dpi], stem, ignoreCase) + " ");
			}
		}
		
		/** RETURN **/
		return op.toString().trim();
	}
	
	/**
	 * Lowercasing happens before stemming, so with both flags set the stemmer always receives the
	 * lowercased word.
	 */
	private static String GetAnnotatedToken(DependencyParse dp, boolean stem, boolean ignoreCase)
	{
		/** GET THE WORD **/
		String w = dp.getWord();
		
		/** CONVERT CASE **/
		if (ignoreCase)
			w = w.toLowerCase();
		
		/** STEM **/
		if (stem) w = Stemmer.Stem(w);
		
		/** RETURN **/
		return w;
	}

/**
 * Variant that takes subjects and objects from a caller map of noun phrase to "start-end"
 * positions instead of building base NPs. Every phrase whose range covers the dependent's index
 * and lies wholly before the span (left side) or after it (right side) becomes a candidate, and
 * each subject candidate is paired with each object candidate.
 */
public static ArrayList<String> ExtractStanfordSVOTriples(String parsedStr, Map<String, String> sentenceNPs, boolean extractHeadOnly, boolean stemVerbs, boolean ignoreCase, boolean prepObj)
	{
		/** PARSE THE LINE **/
		DependencyParse[] parseS = ParseLine(parsedStr);
		
		/** INITIALIZE TRIPLES LIST **/
		ArrayList <String> triplesList = new ArrayList<String> ();
		
		/** EXTRACT TRIPLES **/
		if (parseS != null)
		{	
			/** GET VERB SPANS **/
			ArrayList<Pair<Integer,Integer>> verbSpans = FindVerbSpans(parseS);
			
			/** PROCESS EACH VERB SPAN **/
			for (int si=0;si<verbSpans.size();si++)
			{
				int startIdx = verbSpans.get(si).getLeft();
				int endIdx = verbSpans.get(si).getRight();
				boolean sbjFound = false;
				boolean objFound = false;
				ArrayList<String> sbj = new ArrayList<String> ();
				ArrayList<String> obj = new ArrayList<String> ();
				
				String verbSpan = "";
				
				/** ITERATE THROUGH THE SPAN TO FIND SUBJECT/OBJECT **/
				for (int vi=startIdx;vi<=endIdx;vi++)
				{
					/** GET THE VERB **/
					verbSpan = verbSpan + ' ' + GetAnnotatedToken(parseS[vi], stemVerbs, ignoreCase);
					
					/** IF WE HAVE FOUND SUBJECT AND OBJECT NO NEED TO LOOK FURTHER **/
					if (sbjFound && objFound)
						continue;
					
					/** SEE IF WE CAN DETECT SUBJECT/OBJECT **/
					DependencyParse[] leftChildren = parseS[vi].getLeftChildren();
					for (int lci=0;lci<leftChildren.length;lci++)
					{
						/** SUBJECT **/
						if (IsSubject(leftChildren[lci]))
						{
							// getIndex gives the dependent's index, which is tested against each
							// phrase's start and end positions.
							int headIdx = leftChildren[lci].getIndex();
							Iterator<Map.Entry<String, String>> it = sentenceNPs.entrySet().iterator();
						    while (it.hasNext()) 
						    {
						        Map.Entry<String, String> ent = it.next();
						        String np = ent.getKey();
						        // Values must look like "3-5"; entries whose start or end is
						        // missing are skipped, and non-numeric parts make the Integer
						        // constructor throw NumberFormatException.
						        String[] position = ent.getValue().split("-");
						        
						        // Make sure beginning and end of the span exist
						        if ((position.length == 2) && (position[0].trim().length() > 0) && (position[1].trim().length() > 0))
						        {
							        int startNP = new Integer(position[0]);
							        int endNP = new Integer(position[1]);
							        // Left-side phrases must end before the span start, so a
							        // phrase that overlaps the verb span is never used.
							        if ((endNP < startIdx) && (headIdx >= startNP) && (headIdx <= endNP)) {
							        	if (!sbj.contains(np))
							        		sbj.add(np);
							        }
						        }
						    }
							sbjFound = true;
							break;
						}
						
						else if (IsObject(leftChildren[lci]))
						{
							int headIdx = leftChildren[lci].getIndex();
							Iterator<Map.Entry<String, String>> it = sentenceNPs.entrySet().iterator();
						    while (it.hasNext()) 
						    {
						        Map.Entry<String, String> ent = it.next();
						        String np = ent.getKey();
						        String[] position = ent.getValue().split("-");
						        if ((position.length == 2) && (position[0].trim().length() > 0) && (position[1].trim().length() > 0))
						        {
							        int startNP = new Integer(position[0]);
							        int endNP = new Integer(position[1]);
							        if ((endNP < startIdx) && (headIdx >= startNP) && (headIdx <= endNP)) {
							        	if (!obj.contains(np))
							        		obj.add(np);
							        }
						        }
						    }
							objFound = true;
							break;
						}
					}
					
					/** LOOK FOR SUBJECT/OBJECT ON THE RIGHT SIDE **/
					DependencyParse[] rightChildren = parseS[vi].getRightChildren();
					for (int rci=0;rci<rightChildren.length;rci++)
					{
						/** SUBJECT **/
						if (IsSubject(rightChildren[rci]))
						{
							int headIdx = rightChildren[rci].getIndex();
							Iterator<Map.Entry<String, String>> it = sentenceNPs.entrySet().iterator();
						    while (it.hasNext()) 
						    {
						        Map.Entry<String, String> ent = it.next();
						        String np = ent.getKey();
						        String[] position = ent.getValue().split("-");
						        if ((position.length == 2) && (position[0].trim().length() > 0) && (position[1].trim().length() > 0))
						        {
							        int startNP = new Integer(position[0]);
							        int endNP = new Integer(position[1]);
							        // Right-side phrases must start after the span end; as on the
							        // left, sbjFound is set even if no phrase matched, which then
							        // gives an empty candidate list and no triples.
							        if ((startNP > endIdx) && (headIdx >= startNP) && (headIdx <= endNP)) {
							        	if (!sbj.contains(np))
							        		sbj.add(np);
							        }
						        }
						    }
							sbjFound = true;
						}
						else if (IsObject(rightChildren[rci]))
						{
							int headIdx = rightChildren[rci].getIndex();
							Iterator<Map.Entry<String, String>> it = sentenceNPs.entrySet().iterator();
						    while (it.hasNext()) 
						    {
						        Map.Entry<String, String> ent = it.next();
						        String np = ent.getKey();
						        String[] position = ent.getValue().split("-");
						        if ((position.length == 2) && (position[0].trim().length() > 0) && (position[1].trim().length() > 0))
						        {
							        int startNP = new Integer(position[0]);
							        int endNP = new Integer(position[1]);
							        if ((startNP > endIdx) && (headIdx >= startNP) && (headIdx <= endNP)) {
							        	if (!obj.contains(np))
							        		obj.add(np);
							        }
						        }
						    }
							objFound = true;
						}
						/** LOOK FOR PREPOSITIONAL OBJECTS **/
						else if (prepObj && rightChildren[rci].getPOS().equals("IN"))
						{
							DependencyParse pmod = getChildWithDepRel(rightChildren[rci].getRightChildren(), "pobj");
							if (pmod != null)
							{
								/** ADD PREP **/
								String prep = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
								
								// The prepositional object is matched through its pobj head, and
								// the preposition is appended to the verb even when no phrase
								// covers that head.
								int headIdx = pmod.getIndex();
								Iterator<Map.Entry<String, String>> it = sentenceNPs.entrySet().iterator();
							    while (it.hasNext()) 
							    {
							        Map.Entry<String, String> ent = it.next();
							        String np = ent.getKey();
							        String[] position = ent.getValue().split("-");
							        if ((position.length == 2) && (position[0].trim().length() > 0) && (position[1].trim().length() > 0))
							        {
								        int startNP = new Integer(position[0]);
								        int endNP = new Integer(position[1]);
								        if ((startNP > endIdx) && (headIdx >= startNP) && (headIdx <= endNP)) {
								        	if (!obj.contains(np))
								        		obj.add(np);
								        }
							        }
							    }
								objFound = true;
								
								/** ADD OBJECT AND ADD THE PREPOSITION AS PART OF THE VERB **/
								verbSpan += " "  + prep;
								
								/** REMOVE THE BE-FORM FROM TEH VERB **/
								verbSpan = verbSpan.replaceAll("\\b(am|are|is|was|were|been) ", "");
							}
						}
					}
				}
				
				/** BUILD THE TRIPLE **/
				if (sbjFound && objFound)
				{
					// Every subject candidate is paired with every object candidate, e.g. two
					// subjects and three objects give up to six triples, with duplicates dropped
					// by addTriple.
					for (String sb : sbj)
					{
						for (String ob : obj)
						{
							addTriple(sb,ob,verbSpan,triplesList);
						}
					}
				}
			}
		}
			
		
		/** RETURN THE TRIPLES **/
		return triplesList;
	}
	
	// nppairs entries: <SUBJ>\t<OBJ>\t<HEAD_SUBJ>\t<HEAD_OBJ>
	public static ArrayList<String> ExtractStanfordSVOTriples(String parsedStr, ArrayList<String> nppairs, boolean extractHeadOnly, boolean stemVerbs, boolean ignoreCase, boolean prepObj)
	{
		/** PARSE THE LINE **/
		DependencyParse[] parseS = ParseLine(parsedStr);
		
		/** INITIALIZE TRIPLES LIST **/
		ArrayList <String> triplesList = new ArrayList<String> ();
		
		/** GET SUBJECTS AND OBJECTS **/
		Map <Integer, String> subjects = new HashMap <Integer, String> ();
		Map <Integer, String> objects = new HashMap <Integer, String> ();
		Map <String, String> subjects_objects = new HashMap <String, String> ();
		
		/** EXTRACT TRIPLES **/
		if (parseS != null)
		{	
			/** GET VERB SPANS **/
			ArrayList<Pair<Integer,Integer>> verbSpans = FindVerbSpans(parseS);
			
			// Each entry must have four tab-separated fields with integer heads in fields 3 and 4;
			// the heads must use the same numbering as getIndex. A repeated head or subject phrase
			// keeps the last pair's value.
			for (String pair : nppairs) {
				String temp[] = pair.split("\t");
				String np1 = temp[0].trim();
				String np2 = temp[1].trim();
				int head1 = new Integer(temp[2].trim());
				int head2 = new Integer(temp[3].trim());
				subjects.put(head1, np1);
				objects.put(head2, np2);
				subjects_objects.put(np1, np2);
			}
			
			/** PROCESS EACH VERB SPAN **/
			for (int si=0;si<verbSpans.size();si++)
			{
				int startIdx = verbSpans.get(si).getLeft();
				int endIdx = verbSpans.get(si).getRight();
				boolean sbjFound = false;
				boolean objFound = false;
				boolean passive = false;
				String sbj = "";
				String obj = "";
				String verbSpan = "";
				
				/** ITERATE THROUGH THE SPAN TO FIND SUBJECT/OBJECT **/
				for (int vi=startIdx;vi<=endIdx;vi++)
				{
					/** GET THE VERB **/
					verbSpan += " " + GetAnnotatedToken(parseS[vi], stemVerbs, ignoreCase);
					
					/** IF WE HAVE FOUND SUBJECT AND OBJECT NO NEED TO LOOK FURTHER **/
					if (sbjFound && objFound)
						continue;
					
					/** SEE IF WE CAN DETECT SUBJECT/OBJECT **/
					DependencyParse[] leftChildren = parseS[vi].getLeftChildren();
					for (int lci=0;lci<leftChildren.length;lci++)
					{
						/** SUBJECT **/
						if (IsSubject(leftChildren[lci]))
						{
							int headIdx = leftChildren[lci].getIndex();
							
							// A syntactic subject whose head is a listed object head is taken as
							// the object and the span is marked passive.
							if (subjects.get(headIdx) != null) {
								sbj = subjects.get(headIdx);
								sbjFound = true;
								break;
							} else if (objects.get(headIdx) != null) {
								obj = objects.get(headIdx);
								objFound = true;
								// passive only changes the verb prefix written in the final
								// triple.
								passive = true;
								break;
							}
						}
						
						else if (IsObject(leftChildren[lci]))
						{
							int headIdx = leftChildren[lci].getIndex();
							if (objects.get(headIdx) != null) {
								obj = objects.get(headIdx);
								objFound = true;
								break;
							} else if (subjects.get(headIdx) != null) {
								sbj = subjects.get(headIdx);
								sbjFound = true;
								passive = true;
								break;
							}
						}
					}
					
					/** LOOK FOR SUBJECT/OBJECT ON THE RIGHT SIDE **/
					DependencyParse[] rightChildren = parseS[vi].getRightChildren();
					for (int rci=0;rci<rightChildren.length;rci++)
					{
						/** SUBJECT **/
						if (IsSubject(rightChildren[rci]))
						{
							int headIdx = rightChildren[rci].getIndex();
							if (subjects.get(headIdx) != null) {
								sbj = subjects.get(headIdx);
								sbjFound = true;
								// continue skips the object and preposition checks for this child
								// once it has filled a role; if it matched neither map, the checks
								// below still run.
								continue;
							} else if (objects.get(headIdx) != null) {
								obj = objects.get(headIdx);
								objFound = true;
								passive = true;
								continue;
							}
						}
						// This is a separate if, so a child labelled as a subject that matched
						// neither map can still be checked as an object.
						if (IsObject(rightChildren[rci]))
						{
							int headIdx = rightChildren[rci].getIndex();
							if (objects.get(headIdx) != null) {
								obj = objects.get(headIdx);
								objFound = true;
								continue;
							} else if (subjects.get(headIdx) != null) {
								sbj = subjects.get(headIdx);
								sbjFound = true;
								passive = true;
								continue;
							}
						}
						
						/** LOOK FOR PREPOSITIONAL OBJECTS **/
						if (prepObj && rightChildren[rci].getPOS().equals("IN"))
						{
							// The preposition is added to the verb even when its pobj head is in
							// neither map.
							DependencyParse pmod = getChildWithDepRel(rightChildren[rci].getRightChildren(), "pobj");
							if (pmod != null)
							{
								/** ADD PREP **/
								String prep = GetAnnotatedToken(rightChildren[rci], false, ignoreCase);
								int headIdx = pmod.getIndex();
								if (objects.get(headIdx) != null) {
									obj = objects.get(headIdx);
									objFound = true;
								} else if (subjects.get(headIdx) != null) {
									sbj = subjects.get(headIdx);
									sbjFound = true;
									passive = true;
								}
								/** ADD OBJECT AND ADD THE PREPOSITION AS PART OF THE VERB **/
								verbSpan += " "  + prep;
								
								/** REMOVE THE BE-FORM FROM TEH VERB **/
								verbSpan = verbSpan.replaceAll("\\b(am|are|is|was|were|been) ", "");
							}
						}
					}
				}
				
				/** BUILD THE TRIPLE **/
				// let's require both
						
				if (sbjFound && objFound)
				{
					
					// Example: pair "Obama\tHawaii\t1\t5" and span " was born" plus "in" gives
					// verb "born in" after be-form removal, then "verb_born_in", or
					// "_verb_born_in" when passive.
					verbSpan = verbSpan.trim().replace(" ", "_");
					if (passive) {
						verbSpan = "_verb_" + verbSpan;
					} else {
						verbSpan = "verb_" + verbSpan;
					}
					// sbj is only ever set from the subjects map, so it is always a key here; the
					// triple is kept only if the object paired with it in nppairs equals obj
					// ignoring case.
					String objTemp = subjects_objects.get(sbj);
					if (objTemp.equalsIgnoreCase(obj))
						addTriple(sbj,obj,verbSpan,triplesList);
				}
			}
		}
					
		
		/** RETURN THE TRIPLES **/
		return triplesList;
	}
	/**
	 * Parses the sentence in args[0] with NLPUtils.parseSentence, prints the parse and then each
	 * triple from the default extractor.
	 */
	public static void main(String[] args)
	{
		String inpSent = args[0];
		String parsedSent = NLPUtils.parseSentence(inpSent);
		
		System.out.println("PARSED: " + parsedSent + "\n");
		
		// Uses the same flags as Run: full base NPs, no stemming, original case, prepositional
		// objects on and the five-field form off.
		ArrayList<String> triples = ExtractStanfordSVOTriples(parsedSent, false, false, false, true, false);
		for (String t:triples)
		{
			System.out.println("TRIPLE: " + t);
		}
	}
}
