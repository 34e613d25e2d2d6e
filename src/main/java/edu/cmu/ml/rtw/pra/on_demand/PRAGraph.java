/*
 * Builds a typed, directed graph for path-ranking walks from a knowledge base or from a saved
 * directory, and keeps per-edge-type domain and range tables plus a set of no-cost relations
 * beside it. Callers fill the graph with addPromotedBeliefs, addCandidateBeliefs,
 * addTokenMappings, addBare or load, then call finish, and save writes the graph and the side
 * tables to a directory that load reads back. Every node name taken from the KB is the value's
 * string with the "c$" prefix. Generalization and token edges are each paired with a reverse edge
 * whose type name starts with an underscore.
 */
package edu.cmu.ml.rtw.pra.on_demand;

import edu.cmu.lti.algorithm.container.MapSS;
import edu.cmu.ml.rtw.kb.CategoryInstanceIterator;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationPairIterator;
import edu.cmu.ml.rtw.kb.RelationThreesomeIterator;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.pra.graph.Graph;
import edu.cmu.pra.graph.GraphWalker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

class PRAGraph
{
  private static final Logger log = Logger.getLogger(PRAGraph.class);

  /**
   * Prepended to every KB-derived node name, so a value whose string is x becomes node c$x; set to
   * "c$" in the constructor.
   */
  protected final String nodePrefix;

  /**
   * Supplies relationMap, from KB relation to graph edge type name, and inverseRelationMap, the
   * reverse lookup used for query files.
   */
  protected PRAUtil util;
  
  /**
   * The one graph every add method writes into; getGraph returns this object itself, so callers
   * share it.
   */
  protected Graph graph;
  
  /**
   * A separate set holding the constructor's elements, so later changes to the caller's collection
   * don't reach it.
   */
  protected Set<RTWValue> targetRelations;

  /**
   * Graph edge type name to domain category name; filled by addOntology and loadDomainsRanges, and
   * written to relation_domains.txt by save.
   */
  protected MapSS relationDomains;

  /**
   * Graph edge type name to range category name; filled and saved the same way as relationDomains,
   * in relation_ranges.txt.
   */
  protected MapSS relationRanges;

  /**
   * Relations given to addNoCost or read from no_cost_relations.txt; the class only stores,
   * returns and saves them.
   */
  protected Set<RTWValue> noCostRelations;

  /**
   * Reads one edge per line as relation, source node, target node, separated by tabs. A line
   * without exactly three columns stops loading with a RuntimeException naming the line count,
   * which is wrapped again with the file name.
   */
  protected void addEdgeFile(File edgefile)
  {
    try (BufferedReader in = new BufferedReader(new FileReader(edgefile))) {
      int lineCnt=0;
      while (in.ready()) {
	try {
	  String line=in.readLine();
	  lineCnt++;
	  String[] ar=line.split("\t");
	  if (ar.length!=3)
	    throw new RuntimeException("Line does not have 3 columns: "+line);
	  // The file puts the relation first, while addBare takes source, relation, target.
	  addBare(ar[1],ar[0],ar[2]);
	}
	catch (Exception e) {
	  throw new RuntimeException("At line "+lineCnt);
	}
      }
    }
    catch (Exception e) {
      throw new RuntimeException("addEdgeFile(\""+edgefile+"\")",e);
    }
  }

  /**
   * Run from finish after all beliefs are added. With the KB open it links each concept category
   * to its generalizing categories in both directions and gives both generalization edge types
   * concept:everypromotedthing as domain and range. Each relation in relationMap is then
   * registered as an edge type, and with the KB open its domain and range are recorded too, except
   * for generalizations and specializations.
   */
  protected void addOntology()
  {
    if (KbManipulation.isDbOpen())
      {
	for (RTWValue category : KbUtility.getConceptCategories(false))
	  {
	    String cNode=nodePrefix+category.asString();
	    for (RTWValue gen : KbManipulation.getValue("generalizations",category).iter())
	      {
		// Only generalizations that are themselves categories get an edge.
		if (KbUtility.isCategory(gen))
		  {
		    String gNode=nodePrefix+gen.asString();
		    graph.addEdge("generalizations",cNode,gNode);
		    graph.addEdge("_generalizations",gNode,cNode);
		  }
	      }
	  }
	relationDomains.put("generalizations","concept:everypromotedthing");
	relationRanges.put("generalizations","concept:everypromotedthing");
	relationDomains.put("_generalizations","concept:everypromotedthing");
	relationRanges.put("_generalizations","concept:everypromotedthing");
      }

    for (RTWValue relation : util.relationMap.keySet())
      {
	String praRelation=util.relationMap.get(relation);
	// Done for every mapped relation, whether or not any edge of that type was added.
	graph.edgeType_index_.add(praRelation);
      
	if (KbManipulation.isDbOpen()
	    && !relation.asString().equals("generalizations")
	    && !relation.asString().equals("specializations"))
	  {
	    // Keyed by the graph edge type name, not by the KB relation.
	    relationDomains.put(praRelation,KbManipulation.getValue("domain",relation).needScalar().asString());
	    relationRanges.put(praRelation,KbManipulation.getValue("range",relation).needScalar().asString());
	  }
      }
  }
  
  /**
   * The graph starts empty; nothing is read from the KB until an add method or load is called.
   */
  public PRAGraph(PRAUtil util, Collection<RTWValue> targetRelations)
  {
    this.util=util;
    nodePrefix="c$";
    graph=new Graph();
    this.targetRelations=new HashSet<RTWValue>(targetRelations.size());
    this.targetRelations.addAll(targetRelations);

    relationDomains=new MapSS();
    relationRanges=new MapSS();

    noCostRelations=new HashSet<RTWValue>();
  }

  public Graph getGraph()
  {
    return graph;
  }

  public PRAUtil getUtil()
  {
    return util;
  }

  public GraphWalker getWalker()
  {
    // Each call builds a new walker over the shared graph.
    return new GraphWalker(graph);
  }

  MapSS getRelationDomains()
  {
    return relationDomains;
  }

  MapSS getRelationRanges()
  {
    return relationRanges;
  }

  Collection<RTWValue> getNoCostRelations()
  {
    return noCostRelations;
  }

  /** If queryDir is not null, then take every tuple in that directory as an assertion to filter.  Assertions taken from the directory are of the form "arg1 \t arg2 \t arg2s" where arg1 and arg2 are concepts or relations, and arg2s is a space-delimited list of other concepts or relations.  Every entry in arg2s is filtered as being the filler of arg2 for arg1. */
  public void addPromotedBeliefs(boolean gensOnly, boolean addImpliedGens, boolean addImpliedRels, String queryDir)
  {
    // Maps an arg1 node name to an arg2 node name to the predicates asserted between them; it
    // stays null without a queryDir, and then nothing below is filtered.
    Map<String,Map<String,List<RTWValue>>> queries=null;
    if (queryDir!=null)
      {
	File queryDirFile=new File(queryDir);
	queries=new HashMap<String,Map<String,List<RTWValue>>>();
	log.info("Loading queries for masking purposes during graph construction from "+queryDir);
	for (File g : queryDirFile.listFiles())
	  {
	    if (g.isFile())
	      {
		String praPred=g.getName();
		// Files ending in .filter_error or .filter_errors are skipped; any other regular file is
		// named after a graph edge type.
		if (! (praPred.endsWith(".filter_error") || praPred.endsWith(".filter_errors")))
		  {
		    RTWValue pred=util.inverseRelationMap.get(praPred);
		    if (pred==null)
		      {
			log.warn("Skipping "+g+" because it does not map to a predicate of interest");
			continue;
		      }
		    if (!(pred.asString().equals("generalizations") || pred.asString().equals("specializations") || KbUtility.isRelation(pred)))
		      {
			log.warn("Skipping "+g+" because it does not name a predicate");
			continue;
		      }

		    // Each pair is also stored reversed under the predicate's inverse, so the pair can be
		    // matched from either end; generalizations and specializations serve as each other's
		    // inverse.
		    RTWValue inverse;
		    if (pred.asString().equals("specializations"))
		      inverse=KbManipulation.gpe("generalizations");
		    else if (pred.asString().equals("generalizations"))
		      inverse=KbManipulation.gpe("specializations");
		    else inverse=KbManipulation.getValue("inverse",pred).needScalar();
		    for (String line : FileUtility.readFileIntoList(g))
		      {
			// Lines need at least three tab-separated columns, and the second is not read. For
			// "a\tb\tx y", the pairs a to x and a to y get pred, and x to a and y to a get the
			// inverse. Keys are used exactly as written, so they must already carry the node
			// prefix to match the lookups below.
			String[] parts=line.split("\t");
			Map<String,List<RTWValue>> map=queries.get(parts[0]);
			if (map==null)
			  {
			    map=new HashMap<String,List<RTWValue>>();
			    queries.put(parts[0],map);
			  }
			for (String arg2 : parts[2].split(" "))
			  {
			    List<RTWValue> list=map.get(arg2);
			    if (list==null)
			      {
				list=new ArrayList<RTWValue>();
				map.put(arg2,list);
			      }
			    list.add(pred);
			    Map<String,List<RTWValue>> imap=queries.get(arg2);
			    if (imap==null)
			      {
				imap=new HashMap<String,List<RTWValue>>();
				queries.put(arg2,imap);
			      }
			    List<RTWValue> ilist=imap.get(parts[0]);
			    if (ilist==null)
			      {
				ilist=new ArrayList<RTWValue>();
				imap.put(parts[0],ilist);
			      }
			    ilist.add(inverse);
			  }
		      }
		  }
	      }
	  }
	log.info("Loaded queries for "+queries.keySet().size()+" distinct arg1s");
      }
  
    log.info("Adding generalizations to Graph object...");
    // Walks the instances of concept:everypromotedthing and links each one to each of its
    // generalization categories in both directions.
    Iterator<RTWValue> it=KbUtility.getCategoryInstanceIterator
      (KbManipulation.gpe("concept:everypromotedthing"),true,false,true);
    while (it.hasNext())
      {
	RTWValue entity=it.next();
	String graphEntity=nodePrefix+entity.asString();
	Map<String,List<RTWValue>> queryMap=null;
	if (queries!=null)
	  queryMap=queries.get(graphEntity);
	for (RTWValue cat : KbManipulation.getValue("generalizations",entity).iter())
	  {
	    List<RTWValue> queryCats=null;
	    if (queryMap!=null)
	      queryCats=queryMap.get(nodePrefix+cat.asString());
	    if (queryCats!=null)
	      {
		boolean filter=false;
		for (RTWValue queryCat : queryCats)
		  {
		  }
		if (filter) continue;
	      }
	    // With addImpliedGens the entity is also linked to every ancestor of the category, so
	    // reaching a distant ancestor takes a single hop.
	    if (addImpliedGens)
	      {
		for (RTWValue c : KbUtility.getAncestorCategories(cat))
		  {
		    String graphCategory=nodePrefix+c.asString();
		    graph.addEdge("generalizations",graphEntity,graphCategory);
		    graph.addEdge("_generalizations",graphCategory,graphEntity);
		  }
	      }
	    String graphCategory=nodePrefix+cat.asString();
	    graph.addEdge("generalizations",graphEntity,graphCategory);
	    graph.addEdge("_generalizations",graphCategory,graphEntity);
	  }
      }

    // Relation facts are added here in one direction only, with no inverse edge.
    if (!gensOnly)
      {
	log.info("Adding relations to Graph object...");
	Iterator<RelationThreesomeIterator.Threesome> it1=KbUtility.getRelationThreesomeIterator
	  (KbManipulation.gpe("concept:relatedto"),true,false,true);
	while (it1.hasNext())
	  {
	    RelationThreesomeIterator.Threesome t=it1.next();
	    // Facts whose second argument is not an entity are not added.
	    if (!KbManipulation.isEntity(t.arg2)) continue;
	    String graphArg1=nodePrefix+t.arg1.asString();
	    String graphArg2=nodePrefix+t.arg2.asString();
	    if (queries!=null)
	      {
		Map<String,List<RTWValue>> queryMap=queries.get(graphArg1);
		if (queryMap!=null)
		  {
		    List<RTWValue> list=queryMap.get(graphArg2);
		    if (list!=null)
		      {
			boolean filter=false;
			// A fact is dropped when its relation equals a query predicate or either one is an
			// ancestor predicate of the other, so facts linked to a held-out one through the
			// predicate hierarchy are removed too.
			for (RTWValue r : list)
			  if (r.equals(t.relation) 
			      || KbUtility.isAncestorPredicate(r,t.relation) 
			      || KbUtility.isAncestorPredicate(t.relation,r))
			    {
			      log.debug("Filtering due to query: "+t);
			      filter=true;
			      break;
			    }
			if (filter) continue;
		      }
		  }
	      }
	    if (addImpliedRels)
	      {
	    	for (RTWValue r : KbUtility.getAncestorRelations(t.relation))
	    	  graph.addEdge(util.relationMap.get(r),graphArg1,graphArg2);
	      }
	    String praRelation=util.relationMap.get(t.relation);
	    // A relation with no relationMap entry stops graph construction with a RuntimeException.
	    if (praRelation!=null)
	      graph.addEdge(praRelation,graphArg1,graphArg2);
	    else throw new RuntimeException("No relationMap entry for "+t.relation+" (improper setting for targetRelations?)");
	  }
      }
  }
  
  /**
   * Adds edges from candidate values, meaning beliefs not yet promoted. weakCandidates needs
   * addImpliedRels true and addImpliedGens false; it adds a "__weak" copy of each relation edge
   * and keeps the plain edge only for values the location already contains. Generalization edges
   * come from here only when addImpliedGens is true, so with weakCandidates none are added.
   */
  public void addCandidateBeliefs(boolean gensOnly, boolean addImpliedGens, boolean addImpliedRels, boolean weakCandidates)
  {
    if (weakCandidates)
      {
	if (addImpliedGens || !addImpliedRels)
	  {
	    throw new RuntimeException("weakCandidates may not be set unless addImpliedGens is false and addImpliedRels is true");
	  }
      }

    log.info("Adding generalizations to Graph object...");
    CategoryInstanceIterator it=KbUtility.getExhaustiveCategoryInstanceIterator
      (KbManipulation.gpe("concept:everypromotedthing"),true);
    while (it.hasNext())
      {
	RTWValue entity=it.next();
	RTWLocation l=KbManipulation.getLoc(entity,"generalizations");
	String graphEntity=nodePrefix+entity.asString();

	for (RTWValue cat : KbManipulation.getCandidateValues(l).iter())
	  {
	    if (addImpliedGens)
	      {
		for (RTWValue c : KbUtility.getAncestorCategories(cat))
		  {
		    String graphCategory=nodePrefix+c.asString();
		    graph.addEdge("generalizations",graphEntity,graphCategory);
		    graph.addEdge("_generalizations",graphCategory,graphEntity);
		  }
		String graphCategory=nodePrefix+cat.asString();
		graph.addEdge("generalizations",graphEntity,graphCategory);
		graph.addEdge("_generalizations",graphCategory,graphEntity);

	      }
	  }
      }

    if (!gensOnly)
      {
	log.info("Adding relations to Graph object...");
	RelationPairIterator it1=KbUtility.getRelationPairIterator
	  (KbManipulation.gpe("concept:relatedto"),true,true,true);
	while (it1.hasNext())
	  {
	    RTWLocation l=it1.next();
	    // The relation is the location's last slot, and arg1 is its primitive entity.
	    RTWValue relation=KbManipulation.gpe(l.lastAsSlot());
	    String graphArg1=nodePrefix+l.getPrimitiveEntity();

	    for (RTWValue arg2 : KbManipulation.getCandidateValues(l).iter())
	      {
		String graphArg2=nodePrefix+arg2.asString();
		boolean promoted=true;
		if (weakCandidates)
		  {
		    // Under weakCandidates a value gets the plain edges only when the location itself
		    // contains it; any other value gets just the __weak edges.
		    promoted=l.contains(arg2);
		  }
		if (addImpliedRels)
		  {
		    for (RTWValue r : KbUtility.getAncestorRelations(relation))
		      {
			// Each ancestor relation also gets an edge back from arg2 to arg1 under its inverse's
			// type.
			RTWValue i=KbManipulation.getValue("inverse",r).needScalar();
			if (promoted)
			  {
			    graph.addEdge(util.relationMap.get(r),graphArg1,graphArg2);
			    graph.addEdge(util.relationMap.get(i),graphArg2,graphArg1);
			  }
			if (weakCandidates)
			  {
			    graph.addEdge(util.relationMap.get(r)+"__weak",graphArg1,graphArg2);
			    graph.addEdge(util.relationMap.get(i)+"__weak",graphArg2,graphArg1);
			  }
		      }
		  }

		// Both directions are added: arg1 to arg2 under the relation's type, and arg2 to arg1
		// under its inverse's type.
		RTWValue inverse=KbManipulation.getValue("inverse",relation).needScalar();
		if (promoted)
		  {
		    graph.addEdge(util.relationMap.get(relation),graphArg1,graphArg2);
		    graph.addEdge(util.relationMap.get(inverse),graphArg2,graphArg1);
		  }
		if (weakCandidates)
		  {
		    graph.addEdge(util.relationMap.get(relation)+"__weak",graphArg1,graphArg2);
		    graph.addEdge(util.relationMap.get(inverse)+"__weak",graphArg2,graphArg1);
		  }
	      }
	  }
      }
  }

  /**
   * Links each concept to the tokens that refer to it and, with includeNPs, each token to a node
   * for each of its normalized literal strings, all in both directions. Without includeCandidates,
   * concepts whose generalizations location is empty are skipped.
   */
  public void addTokenMappings(boolean includeCandidates, boolean includeNPs)
  {
    log.info("Adding token / concept mappings to Graph object...");
    CategoryInstanceIterator it=KbUtility.getExhaustiveCategoryInstanceIterator
      (KbManipulation.gpe("concept:everypromotedthing"),true);
    while (it.hasNext())
      {
	RTWValue entity=it.next();
	RTWLocation l=KbManipulation.getLoc(entity,"generalizations");
	if (!includeCandidates && l.isEmpty()) continue; // entity has no promoted categories
	String graphConcept=nodePrefix+entity.asString();
	for (RTWValue token : KbManipulation.getValue("referredtobytoken",entity).iter())
	  {
	    String graphToken=nodePrefix+token.asString();
	    graph.addEdge("referstoconcept",graphToken,graphConcept);
	    graph.addEdge("_referstoconcept",graphConcept,graphToken);
	    if (includeNPs)
	      {
		for (String literal : KbUtility.getLiteralStrings(token,null))
		  {
		    // The "_NP_" marker after the prefix sets these nodes apart from token and concept
		    // nodes built from the same text.
		    String graphNP=nodePrefix+"_NP_"+KbUtility.normalizeEntityName(literal);

		    graph.addEdge("literalstring",graphToken,graphNP);
		    graph.addEdge("_literalstring",graphNP,graphToken);
		  }
	      }
	  }
      }
  }

  /**
   * Reads flags from a string: any "c" includes candidates and any "l" includes literal strings,
   * so "cl" sets both and "" sets neither; null adds nothing.
   */
  public void addTokenMappings(String parameter)
  {
    if (parameter==null) return;
    boolean includeCandidates=parameter.contains("c");
    boolean includeNPs=parameter.contains("l");
    addTokenMappings(includeCandidates,includeNPs);
  }

  /**
   * Call once, after all beliefs are added, so that the ontology edges and the domain and range
   * tables are present before edges are deduplicated.
   */
  public void finish()
  {
    addOntology();
    graph.edgeDedupe();
  }

  /**
   * Writes the serialized graph, an optional edgefile.txt, and the three side tables one entry per
   * line, in the layout that load and loadDomainsRanges read.
   */
  public void save(String dir, boolean saveEdgeFile)
  {
    graph.saveGraph(dir+"/");
    if (saveEdgeFile)
      graph.saveEdges(dir+"/edgefile.txt");
    for (String s : relationDomains.keySet())
      FileUtility.appendLine(s+"\t"+relationDomains.get(s),dir+"/relation_domains.txt");
    for (String s : relationRanges.keySet())
      FileUtility.appendLine(s+"\t"+relationRanges.get(s),dir+"/relation_ranges.txt");
    for (RTWValue s : noCostRelations)
      FileUtility.appendLine(s.asString(),dir+"/no_cost_relations.txt");
  }

  /**
   * Prefers a serialized graph (nodes.obj present) and otherwise falls back to edgefile.txt,
   * throwing when neither exists; the domain, range and no-cost tables are each read only if their
   * file exists.
   */
  public void load(String dir)
  {
    File f=new File(dir+"/nodes.obj");
    if (!f.isFile())
      {
	f=new File(dir+"/edgefile.txt");
	if (!f.isFile())
	  {
	    throw new RuntimeException("Niether serialized PRA graph nor PRA edgefile found in "+dir);
	  }
	addEdgeFile(f);
      }
    else graph.loadGraph(dir+"/");
    loadDomainsRanges(dir);
    f=new File(dir+"/no_cost_relations.txt");
    if (f.isFile())
      {
	for (String line : FileUtility.readFileIntoList(f))
	  {
	    noCostRelations.add(KbManipulation.gpe(line));
	  }
      }
  }

  /**
   * Each line is split at tabs and needs at least two columns; when a name repeats, the last value
   * read wins.
   */
  public void loadDomainsRanges(String dir)
  {
    File f=new File(dir+"/relation_domains.txt");
    if (f.isFile())
      {
	for (String line : FileUtility.readFileIntoList(f))
	  {
	    String[] cols=line.split("\t");
	    relationDomains.put(cols[0],cols[1]);
	  }
      }
    f=new File(dir+"/relation_ranges.txt");
    if (f.isFile())
      {
	for (String line : FileUtility.readFileIntoList(f))
	  {
	    String[] cols=line.split("\t");
	    relationRanges.put(cols[0],cols[1]);
	  }
      }
  }

  /**
   * Both nodes are added before the edge, so an edge may name nodes not yet in the graph; names
   * are used as given, with no prefix.
   */
  public void addBare(String node1, String praRelation, String node2)
  {
    graph.tryAddNode(node1);
    graph.tryAddNode(node2);
    graph.addEdge(praRelation,node1,node2);
  }

  public void addNoCost(RTWValue r)
  {
    noCostRelations.add(r);
  }
}
