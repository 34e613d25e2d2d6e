/*
 * Builds one weighted, directed graph that links relations, noun-phrase pairs and verbs from
 * several tab-separated files, then prints breadth-first distances from chosen query vertices.
 * main reads the config, CompileGraph passes a single RelVerbGraph through each loader in turn,
 * and VertexRanker labels distances on the result. Each loader adds one edge per input line, and
 * for most edge types also a reverse edge of a matching "_INV" type. It then calls
 * NormalizeOutEdges once for every edge type it added. Edge ids are "e" plus the current edge
 * count, so each call to AddEdge gets the next free number.
 */
package edu.cmu.ml.rtw.users.ppt.verb_cluster;

import edu.cmu.ml.rtw.nlp.Stemmer;
import edu.cmu.ml.rtw.time.cots.constraint_acq.RelVerbGraph;
import edu.cmu.ml.rtw.time.cots.constraint_acq.SimpleEdge;
import edu.cmu.ml.rtw.time.cots.constraint_acq.Vertex;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.uci.ics.jung.algorithms.shortestpath.BFSDistanceLabeler;

import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class BuildGraph {
	/**
	 * The relation and NP-verb loaders always run, while the three ordering loaders may add
	 * nothing. Each loader normalizes only its own edge types, right after its own lines are in.
	 */
	public static RelVerbGraph CompileGraph(Hashtable config){
		RelVerbGraph g = new RelVerbGraph();

		System.out.println("Going to build rel-np_pair graph ...");
		g = LoadRelationNPPairGraph(config, g);

		System.out.println("Going to build NP_NP-verb graph ...");
		g = LoadNPPairVerbGraph(config, g);

		// Each of these files is optional; a loader leaves the graph as it is without its key.
		g = LoadVerbOrderGraph(config, g);
		g = LoadRelationRelationGraph(config, g);
		g = LoadVerbOceanGraph(config, g);

		return g;
	}

	public static void VertexRanker(Hashtable config, RelVerbGraph g){
		// The split uses limit -1, so a trailing comma in query_node yields an extra, empty root
		// name instead of being dropped.
		String[] roots = Defaults.GetValueOrDie(config, "query_node").split(",", -1);

		for(String r : roots){
			String queryNode = r;

			HashSet<Vertex> rootSet = new HashSet<Vertex>();
			rootSet.add(g._str2VertexMap.get(queryNode));

			// Distances are hop counts from the root set; edge scores play no part in them.
			BFSDistanceLabeler<Vertex, SimpleEdge> bfsRanker = new BFSDistanceLabeler();
			bfsRanker.labelDistances(g, rootSet);
			Map<Vertex, Number> dists = bfsRanker.getDistanceDecorator();

			for(Vertex v : dists.keySet()){
				// The test for a distance above zero drops the root itself. Each printed row holds
				// the query name, the vertex name, its distance and whether that name ends in
				// "tsv".
				if (v != null && dists.get(v).doubleValue()>0){
					System.out.println(r+"\t"+v.GetName()+"\t"+dists.get(v).doubleValue()+"\t"+v.GetName().endsWith("tsv"));
				}
			}
		}
	}
	
	/**
	 * Works in two passes over the same lines. The first adds relation-to-NP-pair edges and builds
	 * the token-to-concept map. The second needs that full map before it handles verb lines.
	 * propogateVerbs chooses which vertices get isRelation_: relation vertices when it is false,
	 * verb vertices when it is true.
	 */
	private static RelVerbGraph LoadPRAGraph(Hashtable config, RelVerbGraph g){
		
		String kNPPairVerbRelName = "NPPAIR_VERB_REL";
		String kNPPairVerbRelInvName = "NPPAIR_VERB_REL_INV";
		String kConceptTokenName = "REFERRED_TO_BY_TOKEN";
		String kConceptTokenInvName = "REFERRED_TO_BY_TOKEN_INV";
		
		String praFile = Defaults.GetValueOrDie(config, "pra_graph_file");
		boolean useStemming = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "use_stemming"));
		boolean filterInverses = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "filter_inverses"));
		boolean propogateVerbs = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "propogate_verbs"));
		
		if (useStemming)
			throw new RuntimeException("use_stemming not implemented for LoadPRAGraph");
		
		ArrayList<String> lines = IoUtil.LoadFile(praFile);
		
		// Add relation-NP pair edges and collect token-to-concept mappings
		
		HashMap<String, List<String>> token2Concept = new HashMap<String, List<String>>();
		for (String l: lines) {
			// charAt(0) reads the first character, so an empty line throws here when
			// filterInverses is set.
			if (filterInverses && l.charAt(0) == '_')
				continue;
			
			String[] parts = l.split("\t");
			
			if (parts[0].equals("generalizations") || parts[0].equals("_generalizations")) {
				continue;
			}
			
			// For referredtobytoken lines, parts[1] is the concept and parts[2] is the token. Each
			// token collects all its concepts, and a repeated line adds a duplicate entry.
			if (parts[0].equals("referredtobytoken")) {
				List<String> list = token2Concept.get(parts[2]);
				if (list == null) {
					list = new ArrayList<String>();
					list.add(parts[1]);
					token2Concept.put(parts[2], list);
				}
				else
					list.add(parts[1]);
				
				continue;
			} else if (parts[0].equals("_referredtobytoken") || parts[0].startsWith("verb_") || parts[0].startsWith("_verb_")) {
				continue;
			}
			
			// The two arguments are joined with "-##-". For example, "a" and "b" give the vertex
			// "a-##-b". The second pass builds the same name, so both passes reach one shared
			// vertex.
			String npNode = parts[1] + "-##-" + parts[2];
			String relNode = parts[0];
			double score = 1.0;
			
			g.AddEdge("e" + g.getEdgeCount(), relNode, "REL_VERB", npNode, score);
			
			if (!propogateVerbs) {
				// The vertex is looked up by the name just passed to AddEdge.
				Vertex relVertex = g._str2VertexMap.get(relNode);
				relVertex.isRelation_ = true;
			}
			
			g.AddEdge("e" + g.getEdgeCount(), npNode, "REL_VERB_INV", relNode, score);
		}
		
		
		for (String l: lines) {
			if (filterInverses && l.charAt(0) == '_')
				continue;
			
			String[] parts = l.split("\t");
			
			// Process verbs now
			if (!parts[0].startsWith("verb_") && !parts[0].startsWith("_verb_")) {
				continue;
			}
			
			List<String> arg1Concepts = token2Concept.get(parts[1]);
			List<String> arg2Concepts = token2Concept.get(parts[2]);
		
			// No concepts for one of the arguments - ignore
			if (arg1Concepts == null || arg2Concepts == null) {
				continue;
			}
			
			String npNode = parts[1] + "-##-" + parts[2];
			String verbNode = parts[0];
			
			double score = 1.0;
			
			g.AddEdge("e" + g.getEdgeCount(), npNode, kNPPairVerbRelName, verbNode, score);
			
			g.AddEdge("e" + g.getEdgeCount(), verbNode, kNPPairVerbRelInvName, npNode, score);
			
			if (propogateVerbs) {
				Vertex relVertex = g._str2VertexMap.get(verbNode);
				relVertex.isRelation_ = true;
			}
			
			// Every concept of the first argument is paired with every concept of the second. For
			// example, 2 and 3 concepts give 6 concept-pair vertices, each linked to npNode in
			// both directions, for 12 edges.
			for (String arg1Concept: arg1Concepts)
				for (String arg2Concept: arg2Concepts) {
					String conceptPairNode = arg1Concept + "-##-" + arg2Concept;
					
					score = 1.0;
					
					g.AddEdge("e" + g.getEdgeCount(), conceptPairNode, kConceptTokenName, npNode, score);
					
					g.AddEdge("e" + g.getEdgeCount(), npNode, kConceptTokenInvName, conceptPairNode, score);
				}
		}
		
		// The two concept-token edge types are left unnormalized; only these four types are
		// normalized.
		g.NormalizeOutEdges("REL_VERB");
		g.NormalizeOutEdges("REL_VERB_INV");
		g.NormalizeOutEdges(kNPPairVerbRelName);
		g.NormalizeOutEdges(kNPPairVerbRelInvName);

		return g;
	}
	
	
	/*
	 * e.g. 
	 * claimsoil,CAUSE,degradesoil	the Council 's duty to alleviate dire poverty and soil degradation	1	S
	 */
	private static RelVerbGraph LoadRelationNPPairGraph(Hashtable config, RelVerbGraph g){
		String relNPFile = Defaults.GetValueOrDie(config, "relation_np_file");
		boolean useStemming = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "use_stemming"));

		ArrayList<String> lines = IoUtil.LoadFile(relNPFile);
		for(String l : lines){
			if (l.startsWith("#")){ 
				continue;
			}
			
			String[] parts = l.split("\t", -1);
			String relVertexName = parts[0];
			String verb = parts[1];
			// The third column is the score. In the example above, the relation
			// "claimsoil,CAUSE,degradesoil" links to the text in column two with score 1.
			double score = Double.parseDouble(parts[2]);
			
			g.AddEdge("e"+g.getEdgeCount(), relVertexName, "REL_VERB", verb, score);
			Vertex relVertex = g._str2VertexMap.get(relVertexName);
			relVertex.isRelation_ = true;
			
			g.AddEdge("e"+g.getEdgeCount(), verb, "REL_VERB_INV", relVertexName, score);
		}
		g.NormalizeOutEdges("REL_VERB");
		g.NormalizeOutEdges("REL_VERB_INV");

		return g;
	}
	
	
	/*
	 * Each line: NP1	verb span	NP2	score
	 */
	private static RelVerbGraph LoadNPPairVerbGraph(Hashtable config, RelVerbGraph g){		
		String kNPPairVerbRelName = "NPPAIR_VERB_REL";
		String kNPPairVerbRelInvName = "NPPAIR_VERB_REL_INV";
		
		String kVerbVerbHeadRelName = "VERB_VERBHEAD_REL";
		String kVerbVerbHeadRelInvName = "VERB_VERBHEAD_INV";

		String relNPFile = Defaults.GetValueOrDie(config, "np_verb_file");
		boolean useStemming = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "use_stemming"));
		boolean ignoreCase = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "ignore_case"));

		// The file is read twice. VerbSpanCount first counts the spans, then this loop builds
		// edges. Both loops must normalize spans the same way (case, stemming, underscores), or
		// the counts will not match the keys looked up here.
		TObjectIntHashMap spanCounts = VerbSpanCount(relNPFile, ignoreCase, useStemming);
		ArrayList<String> lines = IoUtil.LoadFile(relNPFile);
		
		int lineNum = 0;
		for(String l : lines){
			lineNum++;
			if (lineNum % 10000 == 0)
				System.out.println("Lines processed: " + lineNum);
			
			if (l.startsWith("#")){ 
				continue;
			}
			
			if (ignoreCase)
				l = l.toLowerCase();
		
			String[] parts = l.split("\t", -1);
			// Whitespace inside each NP becomes underscores. For example, "the Council" and "soil"
			// give "the_Council-##-soil", lowercased first when ignoreCase is set.
			String npPair = parts[0].replaceAll("\\s+", "_") + "-##-" + parts[2].replaceAll("\\s+", "_");
			String verbSpan = parts[1];
			String[] verbToks = verbSpan.split(" ");
			StringBuffer sb = new StringBuffer();
			for(String v : verbToks){
				if (useStemming)
					v = Stemmer.Stem(v);
				sb.append(" " + v);
			}
			// For example, "has   launched" splits on single spaces into "has", "", "",
			// "launched". Joining, trimming and collapsing whitespace then yields "has_launched"
			// when stemming is off.
			verbSpan = sb.toString().trim().replaceAll("\\s+", "_");
			
			
			// Only keep verb spans seen more than once
			if (spanCounts.containsKey(verbSpan) && spanCounts.get(verbSpan) > 1){
				// The score is parsed only for kept lines, so a bad score on a dropped line is
				// never read.
				double score = Double.parseDouble(parts[3]);
				g.AddEdge("e"+g.getEdgeCount(), npPair, kNPPairVerbRelName, verbSpan, score);
				g.AddEdge("e"+g.getEdgeCount(), verbSpan, kNPPairVerbRelInvName, npPair, score);
					
			}
		}
		g.NormalizeOutEdges(kNPPairVerbRelName);
		g.NormalizeOutEdges(kNPPairVerbRelInvName);

		return g;
	}
	
	/**
	 * Counts every non-comment line's normalized verb span. adjustOrPutValue adds 1 to an existing
	 * count or stores 1 for a new span.
	 */
	private static TObjectIntHashMap VerbSpanCount(
			String relNPFile, boolean ignoreCase, boolean useStemming) {
		TObjectIntHashMap spanCounts = new TObjectIntHashMap();
		ArrayList<String> lines = IoUtil.LoadFile(relNPFile);
		
		int lineNum = 0;
		for(String l : lines){
			lineNum++;
			if (lineNum % 10000 == 0)
				System.out.println("Lines processed: " + lineNum);
			
			
			if (l.startsWith("#")){ 
				continue;
			}
			
			if (ignoreCase)
				l = l.toLowerCase();
		
			String[] parts = l.split("\t", -1);
			String npPair = parts[0].replaceAll("\\s+", "_") + "-##-" + parts[2].replaceAll("\\s+", "_");
			String verbSpan = parts[1];
			String[] verbToks = verbSpan.split(" ");
			StringBuffer sb = new StringBuffer();
			for(String v : verbToks){
				if (useStemming)
					v = Stemmer.Stem(v);
				sb.append(" " + v);
			}
			verbSpan = sb.toString().trim().replaceAll("\\s+", "_");
			
			spanCounts.adjustOrPutValue(verbSpan, 1, 1);
		}
		return spanCounts;
	}

	/*
	 * e.g. before	VERB:launch	VERB:request	.67
	 */
	private static RelVerbGraph LoadVerbOrderGraph(Hashtable config, RelVerbGraph g){
		// containsKey guards the read, so a missing key returns the graph unchanged instead of
		// reaching GetValueOrDie.
		if (config.containsKey("verb_order_file") == false)
			return g;
						
		String verbOrderFile = Defaults.GetValueOrDie(config, "verb_order_file");
		ArrayList<String> lines = IoUtil.LoadFile(verbOrderFile);

		for(String l : lines){
			if (l.startsWith("#")){ 
				continue;
			}
			
			String[] fields = l.split("\t", -1);
			String type = fields[0];
			// Only the text after the first colon is kept, so "VERB:launch" becomes "launch". A
			// field without a colon throws an index error.
			String srcVerb = fields[1].split(":")[1];
			String trgVerb = fields[2].split(":")[1];
			
			double score = Double.parseDouble(fields[3]);
			// "before" adds one directed edge, "during" adds a pair of edges in both directions,
			// and any other type is skipped.
			if (type.equals("before")){
				g.AddEdge("e"+g.getEdgeCount(), srcVerb, "VERB_BEFORE", trgVerb, score);
			}else if (type.equals("during")){
				g.AddEdge("e"+g.getEdgeCount(), srcVerb, "SIMILAR_VERB", trgVerb, score);
				g.AddEdge("e"+g.getEdgeCount(), trgVerb, "SIMILAR_VERB_INV", srcVerb, score);
			}
		}
		g.NormalizeOutEdges("SIMILAR_VERB");
		g.NormalizeOutEdges("SIMILAR_VERB_INV");
		g.NormalizeOutEdges("VERB_BEFORE");
		return g;
	}
	
	/*
	 * e.g. 56	REL:while_detaining	BEFORE	REL:while_detaining_without_due_process	.13
	 */
	private static RelVerbGraph LoadRelationRelationGraph(Hashtable config, RelVerbGraph g){
		if (config.containsKey("relation_order_file") == false){
			return g;
		}
		String verbOrderFile = Defaults.GetValueOrDie(config, "relation_order_file");
		ArrayList<String> lines = IoUtil.LoadFile(verbOrderFile);
		for(String l : lines){
			if (l.startsWith("#")){ 
				continue;
			}
			
			String[] fields = l.split("\t", -1);
			// The leading column, such as 56, is ignored. Relation names keep their "REL:" prefix
			// here, unlike the verb-order loader, which strips "VERB:".
			String srcRel = fields[1];
			String type = fields[2];
			String trgRel = fields[3];
			
			double score = Double.parseDouble(fields[4]);
			if (type.equals("BEFORE")){
				g.AddEdge("e"+g.getEdgeCount(), srcRel, "REL_BEFORE", trgRel, score);
			}else if (type.equals("DURING")){
				g.AddEdge("e"+g.getEdgeCount(), srcRel, "SIMILAR_REL", trgRel, score);
				g.AddEdge("e"+g.getEdgeCount(), trgRel, "SIMILAR_REL_INV", srcRel, score);
			}
		}
		g.NormalizeOutEdges("SIMILAR_REL");
		g.NormalizeOutEdges("SIMILAR_REL_INV");
		g.NormalizeOutEdges("REL_BEFORE");
		return g;
	}
	
	/*
	 * e.g. absorb	happens-before	accept	2.2675773
	 */
	private static RelVerbGraph LoadVerbOceanGraph(Hashtable config, RelVerbGraph g){
		if (config.containsKey("verbocean_file")){
			String verbOrderFile = Defaults.GetValueOrDie(config, "verbocean_file");
			// Every VerbOcean score is multiplied by this factor. For example, a factor of 0.5
			// turns 2.2675773 into about 1.1338.
			double weightScalingFactor = Double.parseDouble(Defaults.GetValueOrDie(config, "verbocean_score_scaling_factor"));
			boolean useStemming = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "use_stemming"));
			ArrayList<String> lines = IoUtil.LoadFile(verbOrderFile);

			for(String l : lines){
				if (l.startsWith("#")){ 
					continue;
				}
				
				String[] fields = l.split("\t", -1);
				
				// Each whole field is stemmed as a single token, matching how single-word spans
				// are stemmed in the NP-verb loader.
				String srcVerb = useStemming ? Stemmer.Stem(fields[0]) : fields[0];
				String trgVerb = useStemming ? Stemmer.Stem(fields[2]) : fields[2];
				double score = weightScalingFactor * Double.parseDouble(fields[3]);

				// Only "happens-before" and "similar" lines add edges; other relation labels in
				// the file are skipped.
				if (fields[1].equals("happens-before")){
					g.AddEdge("e"+g.getEdgeCount(), srcVerb, "VERBOCEAN_BEFORE", trgVerb, score);
				}else if (fields[1].equals("similar")){
					g.AddEdge("e"+g.getEdgeCount(), srcVerb, "SIMILAR_VERBOCEAN", trgVerb, score);
					g.AddEdge("e"+g.getEdgeCount(), trgVerb, "SIMILAR_VERBOCEAN_INV", srcVerb, score);
				}
			}
			g.NormalizeOutEdges("SIMILAR_VERBOCEAN");
			g.NormalizeOutEdges("SIMILAR_VERBOCEAN_INV");
			g.NormalizeOutEdges("VERBOCEAN_BEFORE");
		}
		return g;
	}
	

	public static void main(String[] args){
		// The config table read here is passed to every loader and to the ranker.
		Hashtable config = ConfigReader.read_config(args);

		RelVerbGraph g = CompileGraph(config);
		VertexRanker(config, g);
	}
}
