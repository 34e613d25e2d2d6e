/*
 * Extracts verb and preposition frames from a directory of XML files with MEMBER and FRAME
 * elements, and writes them as tab-separated lines to two files. For each file, printNode walks
 * the tree in document order, collecting MEMBER names into members and handing each FRAME's
 * children to printFrames. printFrames keeps a frame when its primary description contains "NP V
 * NP PP" and its example holds exactly one preposition of interest. It then records that
 * preposition with the description, the example and the verbs collected so far. members is cleared
 * after every file, while descriptions and simple_descriptions grow across all files and are
 * written out once at the end.
 */
package edu.cmu.ml.rtw.users.nak.extractors.ppa;

import edu.cmu.ml.rtw.users.nak.extractors.ppa.attribute.Preposition;
import edu.cmu.ml.rtw.users.nak.util.PhraseOps;
import edu.cmu.ml.rtw.users.nak.util.SetOps;
import edu.stanford.nlp.process.Morphology;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VerbNetParser
{
    /**
     * Each file in this directory is parsed as one XML document. Every entry is tried, and a file
     * that fails to parse only prints its error message.
     */
    protected final String verbNetDir = "/home/researcher/PPA/VerbNet/new_vn";

	
	/**
	 * MEMBER name attributes of the file being parsed. It is cleared after each file, so a frame's
	 * lines list only verbs from the same file, and only those from MEMBER elements met earlier in
	 * document order.
	 */
	HashSet<String> members = new HashSet<String>();
	/**
	 * Lines of preposition, primary description, example text and member verbs. Because this is a
	 * set, identical lines from different files are kept once.
	 */
	HashSet<String> descriptions = new HashSet<String>();
	/**
	 * One line per member verb per qualifying frame: the verb, the preposition, all member verbs,
	 * then the primary description.
	 */
	HashSet<String> simple_descriptions = new HashSet<String>();
	/**
	 * Created on first use in printFrames. It gathers the members behind every frame whose
	 * description matches, whether or not the preposition check then passes.
	 */
	HashSet<String> ppa_members;

	/**
	 * Recursive walk in document order. MEMBER name attributes are collected into members, and
	 * each FRAME's children go to printFrames.
	 */
	private void printNode(NodeList nodeList)
	{
        if(members == null)
            members = new HashSet<String>();
		if(descriptions == null)
            descriptions = new HashSet<String>();
        if(simple_descriptions == null)
            simple_descriptions = new HashSet<String>();
        for (int count = 0; count < nodeList.getLength(); count++)
        {
            Node tempNode = nodeList.item(count);

            //make sure it's element node.
            if (tempNode.getNodeType() == Node.ELEMENT_NODE)
            {

                boolean isMemberNode = false;
                boolean isDescriptionNode = false;

                if(tempNode.getNodeName().compareTo("MEMBER") == 0)
                    isMemberNode = true;
                else if(tempNode.getNodeName().compareTo("DESCRIPTION") == 0)
                    isDescriptionNode = true;

                // FRAME children go to printFrames, and the recursion below also walks into them.
                // That second walk only matters for MEMBER or FRAME elements nested there.
                if(tempNode.getNodeName().compareTo("FRAME") == 0)
                {
                    printFrames(tempNode.getChildNodes());
                }

                if (tempNode.hasAttributes())
                {

                    // get attributes names and values
                    NamedNodeMap nodeMap = tempNode.getAttributes();

                    for (int i = 0; i < nodeMap.getLength(); i++)
                    {

                        Node node = nodeMap.item(i);
                        if(isMemberNode && node.getNodeName().compareTo("name") == 0)
                        {
                            members.add(node.getNodeValue());
                        }

                    }
                }

                if (tempNode.hasChildNodes())
                {

                    // loop again if has child nodes
                    printNode(tempNode.getChildNodes());

                }

            }
        }
	    }
	
	/**
	 * Scans one FRAME's direct children in order. The primary attribute of a DESCRIPTION child is
	 * remembered, and when a later EXAMPLES child arrives, the frame counts only if that
	 * description contains "NP V NP PP". A DESCRIPTION placed after EXAMPLES comes too late,
	 * because the check has already run against an empty description.
	 */
	private void printFrames(NodeList nodeList)
	{
		if(ppa_members == null)
            ppa_members = new HashSet<String>();
		if(members == null)
            members = new HashSet<String>();
        if(descriptions == null)
            descriptions = new HashSet<String>();
        String example = "";
        String primaryDescription = "";
        for (int count = 0; count < nodeList.getLength(); count++)
        {
            Node tempNode = nodeList.item(count);

            //make sure it's element node.
            if (tempNode.getNodeType() == Node.ELEMENT_NODE)
            {
                boolean isMemberNode = false;
                boolean isDescriptionNode = false;
                if(tempNode.getNodeName().compareTo("MEMBER") == 0)
                    isMemberNode = true;
                else if(tempNode.getNodeName().compareTo("DESCRIPTION") == 0)
                    isDescriptionNode = true;
                else if(tempNode.getNodeName().compareTo("EXAMPLES") == 0)
                {
                    example = tempNode.getTextContent();
                    if(primaryDescription.indexOf("NP V NP PP") >= 0)
                    {
                        ppa_members.addAll(members);
                        String prep = "";
                        HashSet<String> prepositionsOfInterest = new HashSet<String>();
                        prepositionsOfInterest.addAll(Preposition.mostFrequentPrepositions);
                        prepositionsOfInterest.add("of");
                        Set<String> intersect = SetOps.getSetIntersection(PhraseOps.getWords(example), prepositionsOfInterest);
                        if(intersect.size() < 1 || intersect.size() > 1)
                            continue;
                        prep = intersect.iterator().next();
                        // Trace with members {give, hand}, prep "to" and description "NP V NP
                        // PP.recipient": similarVerbs is "\tgive\thand", in set iteration order.
                        // Each verb yields a line such as "give\tto\tgive\thand\tNP V NP
                        // PP.recipient". descriptions gets "to\tNP V NP PP.recipient\t", then the
                        // example text, then "\tgive\thand".
                        StringBuilder similarVerbs = new StringBuilder();
                        for(String member : members)
                        {
                            similarVerbs.append("\t" + member);
                        }
                        for(String member : members)
                        {
                            simple_descriptions.add(member + "\t" + prep + similarVerbs + "\t" + primaryDescription);
                        }
                        descriptions.add(prep + "\t" + primaryDescription + "\t" + example + similarVerbs);
                    }

                }

                if (tempNode.hasAttributes())
                {
                    // get attributes names and values
                    NamedNodeMap nodeMap = tempNode.getAttributes();
                    for (int i = 0; i < nodeMap.getLength(); i++)
                    {

                        Node node = nodeMap.item(i);
                        // Only DESCRIPTION elements set primaryDescription. The value lasts until
                        // the next DESCRIPTION in the same frame, so several EXAMPLES after one
                        // description are each checked against it.
                        if(!isMemberNode && isDescriptionNode)
                        {
                            if(node.getNodeName().compareTo("primary") == 0)
                            {
                                primaryDescription = node.getNodeValue();
                            }
                        }
                    }
                }
            }
        }
	
    }
    
    /**
     * Performs the same steps as printFrames and writes to the same fields.
     */
    private void printFramesSimilarVerbs(NodeList nodeList)
	{
		if(ppa_members == null)
            ppa_members = new HashSet<String>();
		if(members == null)
            members = new HashSet<String>();
        if(descriptions == null)
            descriptions = new HashSet<String>();
        String example = "";
        String primaryDescription = "";
        for (int count = 0; count < nodeList.getLength(); count++)
        {
            Node tempNode = nodeList.item(count);

            //make sure it's element node.
            if (tempNode.getNodeType() == Node.ELEMENT_NODE)
            {
                boolean isMemberNode = false;
                boolean isDescriptionNode = false;
                if(tempNode.getNodeName().compareTo("MEMBER") == 0)
                    isMemberNode = true;
                else if(tempNode.getNodeName().compareTo("DESCRIPTION") == 0)
                    isDescriptionNode = true;
                else if(tempNode.getNodeName().compareTo("EXAMPLES") == 0)
                {
                    example = tempNode.getTextContent();
                    if(primaryDescription.indexOf("NP V NP PP") >= 0)
                    {
                        ppa_members.addAll(members);
                        String prep = "";
                        HashSet<String> prepositionsOfInterest = new HashSet<String>();
                        prepositionsOfInterest.addAll(Preposition.mostFrequentPrepositions);
                        prepositionsOfInterest.add("of");
                        Set<String> intersect = SetOps.getSetIntersection(PhraseOps.getWords(example), prepositionsOfInterest);
                        if(intersect.size() < 1 || intersect.size() > 1)
                            continue;
                        prep = intersect.iterator().next();
                        StringBuilder similarVerbs = new StringBuilder();
                        for(String member : members)
                        {
                            similarVerbs.append("\t" + member);
                        }
                        for(String member : members)
                        {
                            simple_descriptions.add(member + "\t" + prep + similarVerbs + "\t" + primaryDescription);
                        }
                        descriptions.add(prep + "\t" + primaryDescription + "\t" + example + similarVerbs);
                    }
                }

                if (tempNode.hasAttributes())
                {
                    // get attributes names and values
                    NamedNodeMap nodeMap = tempNode.getAttributes();
                    for (int i = 0; i < nodeMap.getLength(); i++)
                    {

                        Node node = nodeMap.item(i);
                        if(!isMemberNode && isDescriptionNode)
                        {
                            if(node.getNodeName().compareTo("primary") == 0)
                            {
                                primaryDescription = node.getNodeValue();
                            }
                        }
                    }
                }
            }
        }
	
    }
	
    /**
     * Parses each file in turn through printNode, then writes descriptions and simple_descriptions
     * to two fixed output files. The second file ends with one extra fixed line, "took\tin". If
     * the directory is missing, listFiles returns null and the loop throws NullPointerException.
     */
    public void parseVerbNetFile() throws FileNotFoundException
    {
        File vnLocation = new File(this.verbNetDir);
        File[] files = vnLocation.listFiles();
        for(File verbNetLoc : files)
    	{
        	try {
                // An unsupported parser feature, a read error or malformed XML all land in the
                // catch below, which prints the message and moves on to the next file.
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(verbNetLoc);
        			if (doc.hasChildNodes()) {
        					printNode(doc.getChildNodes());
        		}
        	} catch (Exception e) {System.out.println(e.getMessage());}
        	// members is cleared even after a failed parse, so member verbs never carry over into
        	// the next file's frames.
        	members.clear();
    	}
        // PrintWriter replaces any earlier contents of the file, and throws FileNotFoundException
        // if the file cannot be created. Line order follows the set's iteration order.
        PrintWriter out = new PrintWriter("/home/researcher/PPA/VerbNetFrames_test");
        for(String descript : descriptions)
            out.println(descript);
        out.close();
        PrintWriter out2 = new PrintWriter("/home/researcher/PPA/VerbNetFrames_verb_prep.tsv");
        for(String descript : simple_descriptions)
            out2.println(descript);
        out2.println("took\tin");
        out2.close();
        // Prints the number of distinct lines held in descriptions.
        System.out.println("X0X0: Total verbs: " + descriptions.size());
    }

    /**
     * Same as parseVerbNetFile and writes the same two files, except that the extra "took\tin"
     * line is not appended.
     */
    public void parseVerbNetFileForSimilarVerbs() throws FileNotFoundException
    {
        File vnLocation = new File(this.verbNetDir);
        File[] files = vnLocation.listFiles();
        for(File verbNetLoc : files)
    	{
    		try {
    			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    			// do not resolve external entities
    			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    			Document doc = dBuilder.parse(verbNetLoc);
    			if (doc.hasChildNodes()) {
    					printNode(doc.getChildNodes());
    			}
    			} catch (Exception e) {System.out.println(e.getMessage());}
    		members.clear();
    	}
        PrintWriter out = new PrintWriter("/home/researcher/PPA/VerbNetFrames_test");
        for(String descript : descriptions)
            out.println(descript);
        out.close();
        PrintWriter out2 = new PrintWriter("/home/researcher/PPA/VerbNetFrames_verb_prep.tsv");
        for(String descript : simple_descriptions)
            out2.println(descript);
        out2.close();
        System.out.println("X0X0: Total verbs: " + descriptions.size());
    }

	public void getVerbAttachmentTestData()
	{
		// Prints the lemma that Stanford CoreNLP's Morphology gives for "bought"; it reads and
		// writes no field.
		Morphology lemmatizer = new Morphology();
		String word = lemmatizer.stem("bought");
		System.out.println(word);
	}
	
	public static void main(String r[]) throws FileNotFoundException
	{
		// Runs parseVerbNetFile once on a fresh parser, so every set starts empty.
		VerbNetParser vp = new VerbNetParser();
        vp.parseVerbNetFile();
	}
}
