/*
 * Builds one weighted directed graph of relations and verbs from tab-separated files named in a
 * config table, then prints breadth-first distances from chosen query vertices. CompileGraph runs
 * four loaders in a fixed order on the same RelVerbGraph: relation-verb pairs, which are required,
 * then relation order, verb order and VerbOcean pairs, each skipped when its file key is absent.
 * Each loader adds edges through AddEdge, which keeps one edge per ordered vertex pair, and then
 * normalizes only its own edge types. A later loader with a larger raw score can therefore relabel
 * an edge an earlier loader made. Lines starting with # are skipped in the edge files, but not in
 * the two relation_self_verbs lists.
 */
package edu.cmu.ml.rtw.time.cots.constraint_acq;

import edu.cmu.ml.rtw.nlp.Stemmer;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.uci.ics.jung.algorithms.shortestpath.BFSDistanceLabeler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

public class BuildRelationVerbGraph {
    /**
     * Order matters here: only the first loader flags relation vertices, and AddEdge overwrites an
     * existing pair only for a strictly larger weight, so on ties the earlier edge keeps its type.
     */
    public static RelVerbGraph CompileGraph(Hashtable config) {
        RelVerbGraph g = new RelVerbGraph();
        System.out.println("Going to build rel-verb graph ...");
        g = LoadRelationVerbGraph(config, g);
        System.out.println("Going to build rel-rel graph ...");
        g = LoadRelationRelationGraph(config, g);
        System.out.println("Going to build verb-verb graph ...");
        g = LoadVerbOrderGraph(config, g);
        System.out.println("Going to build verb-ocean graph ...");
        g = LoadVerbOceanGraph(config, g);
        return g;
    }

    /**
     * For each comma-separated name in query_node, labels vertices by breadth-first hop distance
     * from that one vertex. It prints one tab-separated line per labeled vertex: query, vertex
     * name, distance, and whether the name ends in "tsv".
     */
    public static void VertexRanker(Hashtable config, RelVerbGraph g) {
        // The -1 limit keeps empty entries, so a trailing comma adds one more name to look up.
        String[] roots = Defaults.GetValueOrDie(config, "query_node").split(",", -1);
        for(String r : roots) {
            String queryNode = r;
            HashSet<Vertex> root = new HashSet<Vertex>();
            root.add(g._str2VertexMap.get(queryNode));
            BFSDistanceLabeler<Vertex, SimpleEdge> bfsRanker = new BFSDistanceLabeler<Vertex, SimpleEdge>();
            bfsRanker.labelDistances(g, root);
            Map<Vertex, Number> dists = bfsRanker.getDistanceDecorator();
            for(Vertex v : dists.keySet()) {
                if(v == null) continue;
                // Distance 0 is the query vertex itself, so the strict test leaves it out of the
                // output.
                if(dists.get(v).doubleValue() > 0)
                    System.out.println(r + "\t" + v.GetName() + "\t" + dists.get(v).doubleValue() + "\t" + v.GetName().endsWith("tsv"));
            }
        }
    }
    
    /**
     * Reads relation_verbs_file lines of relation, verb and score, then pairs the two
     * relation_self_verbs lists by index with score 1.0. Each relation and verb is linked in both
     * directions.
     */
    private static RelVerbGraph LoadRelationVerbGraph(Hashtable config, RelVerbGraph g) {
        String relVerbFile = Defaults.GetValueOrDie(config, "relation_verbs_file");
        // relation_self_verbs must name two files, the relation list first and the verb list
        // second; the assert only runs when assertions are enabled.
        String[] relSelfVerbFiles = Defaults.GetValueOrDie(config, "relation_self_verbs").split(",", -1);
        assert relSelfVerbFiles.length == 2;
        boolean useStemming = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "use_stemming"));

        ArrayList<String> lines = IoUtil.LoadFile(relVerbFile);
        ArrayList<String> rels = IoUtil.LoadFile(relSelfVerbFiles[0]);
        ArrayList<String> selfVerbs = IoUtil.LoadFile(relSelfVerbFiles[1]);
        for(String l : lines) {
            if(l.startsWith("#")) continue;
            // Each line needs at least three tab fields, with a parseable score in the third;
            // fewer fields throw ArrayIndexOutOfBoundsException.
            String[] parts = l.split("\t", -1);
            // Stem the verb only when enabled.
            String relVertexName = parts[0];
            String verb = useStemming ? Stemmer.Stem(parts[1]) : parts[1];
            double score = Double.parseDouble(parts[2]);
            // The id is the current edge count, e.g. e7 after seven edges; when AddEdge merges
            // into an existing edge, no edge is added and the id goes unused.
            g.AddEdge("e" + g.getEdgeCount(), relVertexName, RelVerbGraph.kRelVerbEdgeType, verb, score);
            // The lookup comes after AddEdge because AddEdge creates the vertex on first use; the
            // flag makes PrintLabels report this vertex as REL.
            Vertex relVertex = g._str2VertexMap.get(relVertexName);
            relVertex.isRelation_ = true;
            // The inverse edge lets walks go from a verb back to its relations, under its own type
            // so it is normalized separately per verb.
            g.AddEdge("e" + g.getEdgeCount(), verb, RelVerbGraph.kRelVerbEdgeInvType, relVertexName, score);
        }
        // The two lists are matched by position, so the i-th verb belongs to the i-th relation.
        assert(rels.size() == selfVerbs.size());
        for(int vi = 0; vi < rels.size(); vi++) {
            String relVertexName = rels.get(vi);
            String verb;
            if(useStemming) {
                verb = Stemmer.Stem(selfVerbs.get(vi));
            } else {
                verb = selfVerbs.get(vi);
            }
            double score = 1.0;
            g.AddEdge("e" + g.getEdgeCount(), relVertexName, RelVerbGraph.kRelVerbEdgeType, verb, score);
            Vertex relVertex = g._str2VertexMap.get(relVertexName);
            relVertex.isRelation_ = true;
            g.AddEdge("e" + g.getEdgeCount(), verb, RelVerbGraph.kRelVerbEdgeInvType, relVertexName, score);
        }
        
        // After both passes, each vertex's REL_VERB out-weights sum to 1: a relation with verbs
        // scored 2.0 and 6.0 ends with 0.25 and 0.75.
        g.NormalizeOutEdges(RelVerbGraph.kRelVerbEdgeType);
        g.NormalizeOutEdges(RelVerbGraph.kRelVerbEdgeInvType);
        
        return g;
    }
    
    /**
     * Adds verb-to-verb temporal edges from verb_order_file lines of type, source, target and
     * score.
     */
    private static RelVerbGraph LoadVerbOrderGraph(Hashtable config, RelVerbGraph g) {
        if(!config.containsKey("verb_order_file")) return g;

        // The CIKM format is the default when use_cikm_verb_format is absent.
        boolean useCIKMVerbFormat = true;
        if(config.containsKey("use_cikm_verb_format")) {
            useCIKMVerbFormat = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "use_cikm_verb_format"));
        }
        
        String verbOrderFile = Defaults.GetValueOrDie(config, "verb_order_file");
        
        ArrayList<String> lines = IoUtil.LoadFile(verbOrderFile);
        for(String l:lines) {
            if(l.startsWith("#")) continue; // skip comment lines
            String[] fields = l.split("\t", -1);
            String type = fields[0];
            String srcVerb, trgVerb;
            // Verbs from this file are never stemmed, even when use_stemming is on.
            if(useCIKMVerbFormat) {
                // Only the part after the first colon is kept, so "x:run" gives "run"; a field
                // with no colon throws ArrayIndexOutOfBoundsException.
                srcVerb = fields[1].split(":")[1];
                trgVerb = fields[2].split(":")[1];
            } else {
                srcVerb = fields[1];
                trgVerb = fields[2];
            }
            // The score is parsed before the type test, so lines of any other type must still
            // parse but add no edge.
            double score = Double.parseDouble(fields[3]);
            if(type.equals("before")) {
                // if type is before then put forward edge only.
                g.AddEdge("e" + g.getEdgeCount(),
                        srcVerb ,
                        RelVerbGraph.kBeforeVerbType,
                        trgVerb ,
                        score);
            } else if(type.equals("during")) {
                // if type is during then add edge in both directions.
                g.AddEdge("e" + g.getEdgeCount(),
                        srcVerb ,
                        RelVerbGraph.kSimilarVerbType,
                        trgVerb ,
                        score);
                g.AddEdge("e" + g.getEdgeCount(),
                        trgVerb ,
                        RelVerbGraph.kSimilarVerbInvType,
                        srcVerb ,
                        score);
            }
        }
        // Normalizing each type separately keeps before and similar weights from diluting each
        // other at a verb.
        g.NormalizeOutEdges(RelVerbGraph.kSimilarVerbType);
        g.NormalizeOutEdges(RelVerbGraph.kSimilarVerbInvType);
        g.NormalizeOutEdges(RelVerbGraph.kBeforeVerbType);
        
        return g;
    }
    
    /**
     * Adds relation-to-relation edges from relation_order_file. The first field of each line is
     * ignored; the type must be upper-case BEFORE or DURING, and any other type adds nothing.
     */
    private static RelVerbGraph LoadRelationRelationGraph(Hashtable config, RelVerbGraph g) {
        if(!config.containsKey("relation_order_file")) return g;

        String verbOrderFile = Defaults.GetValueOrDie(config, "relation_order_file");
        ArrayList<String> lines = IoUtil.LoadFile(verbOrderFile);
        for(String l:lines) {
            if(l.startsWith("#")) continue; // skip comment lines
            String[] fields = l.split("\t", -1);
            String srcRel, trgRel;
            srcRel = fields[1];
            String type = fields[2];
            trgRel = fields[3];
            double score = Double.parseDouble(fields[4]);
            if(type.equals("BEFORE")) {
                // if type is before then put forward edge only.
                g.AddEdge("e" + g.getEdgeCount(),
                        srcRel ,
                        RelVerbGraph.kBeforeRelType,
                        trgRel ,
                        score);
            } else if(type.equals("DURING")) {
                // if type is during then add edge in both directions.
                g.AddEdge("e" + g.getEdgeCount(),
                        srcRel ,
                        RelVerbGraph.kSimilarRelType,
                        trgRel ,
                        score);
                g.AddEdge("e" + g.getEdgeCount(),
                        trgRel ,
                        RelVerbGraph.kSimilarRelInvType,
                        srcRel ,
                        score);
            }
        }
        g.NormalizeOutEdges(RelVerbGraph.kSimilarRelType);
        g.NormalizeOutEdges(RelVerbGraph.kSimilarRelInvType);
        g.NormalizeOutEdges(RelVerbGraph.kBeforeRelType);
        return g;
    }

    /**
     * Adds VerbOcean pairs from lines of source, label, target and score. Under use_stemming, both
     * verbs are stemmed the same way as the verbs in the relation-verb file.
     */
    private static RelVerbGraph LoadVerbOceanGraph(Hashtable config, RelVerbGraph g) {
        if(!config.containsKey("verbocean_file")) return g;

        String verbOrderFile = Defaults.GetValueOrDie(config, "verbocean_file");
        // verbocean_score_scaling_factor is required once verbocean_file is present.
        double weightScalingFactor = Double.parseDouble(Defaults.GetValueOrDie(config,  "verbocean_score_scaling_factor"));
        boolean useStemming = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "use_stemming"));
        
        ArrayList<String> lines = IoUtil.LoadFile(verbOrderFile);
        for(String l:lines) {
            if(l.startsWith("#")) continue; // skip comment lines
            String[] fields = l.split("\t", -1);
            String srcVerb, trgVerb;
            srcVerb = useStemming ? Stemmer.Stem(fields[0]) : fields[0];
            trgVerb = useStemming ? Stemmer.Stem(fields[2]) : fields[2];
            // Example: factor 0.5 and raw score 4.0 give 2.0. Each VerbOcean type is normalized
            // per vertex later, so a uniform factor cancels in those final weights. The factor
            // matters where AddEdge compares this score with an existing edge's weight for the
            // same pair.
            double score = weightScalingFactor * Double.parseDouble(fields[3]);
            // Only happens-before and similar labels add edges; other labels are skipped.
            if(fields[1].equals("happens-before")) {
                // if type is before then put forward edge only.
                g.AddEdge("e" + g.getEdgeCount(),
                        srcVerb ,
                        RelVerbGraph.kVerbOceanBeforeVerbType,
                        trgVerb ,
                        score);
            } else if(fields[1].equals("similar")) {
                // if type is similar then add edge in both directions.
                g.AddEdge("e" + g.getEdgeCount(),
                        srcVerb ,
                        RelVerbGraph.kVerbOceanSimilarVerbType,
                        trgVerb ,
                        score);
                g.AddEdge("e" + g.getEdgeCount(),
                        trgVerb ,
                        RelVerbGraph.kVerbOceanSimilarVerbInvType,
                        srcVerb ,
                        score);
            }
        }
        g.NormalizeOutEdges(RelVerbGraph.kVerbOceanSimilarVerbType);
        g.NormalizeOutEdges(RelVerbGraph.kVerbOceanSimilarVerbInvType);
        g.NormalizeOutEdges(RelVerbGraph.kVerbOceanBeforeVerbType);
        
        return g;
    }
    
    /**
     * Config comes from the command-line arguments, and the whole graph is built before any
     * ranking.
     */
    public static void main(String[] args) {
        Hashtable config = ConfigReader.read_config(args);
        RelVerbGraph g = BuildRelationVerbGraph.CompileGraph(config);
        VertexRanker(config, g);
    }
}
