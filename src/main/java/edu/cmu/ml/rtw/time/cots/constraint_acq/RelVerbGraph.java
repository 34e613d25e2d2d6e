/*
 * A directed JUNG graph of named vertices and typed, weighted edges, with a name-to-vertex map
 * that AddEdge keeps in step. AddEdge creates vertices on demand and keeps at most one edge per
 * ordered pair. NormalizeOutEdges is called per edge type, so that the weights of that type
 * leaving each vertex sum to 1. Every weight change is mirrored into the source vertex's neighbor
 * table. The print methods dump edges, or each vertex's estimated label scores.
 */
package edu.cmu.ml.rtw.time.cots.constraint_acq;

import edu.uci.ics.jung.graph.DirectedSparseGraph;

import gnu.trove.TObjectDoubleIterator;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

public class RelVerbGraph extends DirectedSparseGraph<Vertex, SimpleEdge> {
    // Edge types.
    public static final String kRelVerbEdgeType = "REL_VERB";
    /**
     * NormalizeOutEdges compares these strings with equals, so each constant forms its own
     * normalization group.
     */
    public static final String kRelVerbEdgeInvType = "REL_VERB_INV";
    public static final String kBeforeVerbType = "VERB_BEFORE";
    public static final String kSimilarVerbType = "SIMILAR_VERB";
    public static final String kSimilarVerbInvType = "SIMILAR_VERB_INV";
    public static final String kVerbOceanBeforeVerbType = "VERBOCEAN_BEFORE";
    public static final String kVerbOceanSimilarVerbType = "SIMILAR_VERBOCEAN";
    public static final String kVerbOceanSimilarVerbInvType = "SIMILAR_VERBOCEAN_INV";
    
    public static final String kBeforeRelType = "REL_BEFORE";
    public static final String kSimilarRelType = "SIMILAR_REL";
    public static final String kSimilarRelInvType = "SIMILAR_REL_INV";

    // Label prefix.
    public static final String kAfterLabelPrefix = "AFTER_";
    
    // Hashmap of vertices.
    public HashMap<String, Vertex> _str2VertexMap = new HashMap<String, Vertex>();

    /**
     * Adds an edge to the graph. 
     * */
    public SimpleEdge AddEdge(String id, String src, String rel, String trg, double weight) {
        // Vertices are found by name and made on first use. A self loop returns null before any
        // vertex is created, so a name seen only in self loops never becomes a vertex.
        if(src.equals(trg)) {
            // Ignore self loops.
            return null;
        }
        Vertex srcVertex = _str2VertexMap.get(src);
        Vertex trgVertex = _str2VertexMap.get(trg);
        
        if(srcVertex == null) {
            srcVertex = new Vertex(src);
            this.addVertex(srcVertex);
            _str2VertexMap.put(src, srcVertex);
        }
        if(trgVertex == null) {
            trgVertex = new Vertex(trg);
            this.addVertex(trgVertex);
            _str2VertexMap.put(trg, trgVertex);            
        }
        SimpleEdge f = null;
        // Only one edge per ordered pair is kept; a repeat call keeps the existing edge and its
        // id.
        if(this.getSuccessors(srcVertex).contains(trgVertex) == false) {
            f = new SimpleEdge(id, srcVertex, rel, trgVertex, weight);
            this.addEdge(f, srcVertex, trgVertex);
            srcVertex.AddNeighbor(trgVertex.GetName(), weight);
        } else {
            SimpleEdge se = this.findEdge(srcVertex, trgVertex);
            // The larger weight wins and brings its relation with it; ties keep the old edge, so
            // the first relation added stays.
            if(se.weight < weight) {
                se.weight = weight;
                se.relation = rel;
                srcVertex.SetNeighborWeight(trgVertex.GetName(), weight);
            }
        }
        // Returns the new edge, or the surviving existing edge after a merge.
        return (f != null) ? f : this.findEdge(srcVertex, trgVertex);
    }

    public void NormalizeOutEdges(String outEdgeType) {
        // Normalize out edges for all vertices after edge insertions.
        for(Vertex v : this.getVertices()) {
            // Example: out-edges of this type weighing 1.0 and 3.0 become 0.25 and 0.75; edges of
            // other types keep their weights.
            double sum = 0;
            for(SimpleEdge e : this.getOutEdges(v)) {
                if(!e.relation.equals(outEdgeType)) continue;
                sum += e.weight;
            }
            // A vertex with no out-edges of this type sums to 0 and is skipped, which avoids
            // dividing by zero.
            if(sum > 0) {
                for(SimpleEdge e : this.getOutEdges(v)) {
                    if(!e.relation.equals(outEdgeType)) continue;
                    e.weight /= sum;
                    e.source.SetNeighborWeight(e.target.GetName(), e.weight);
                }
            }
        }
    }
    
    // Print the graph edges on STDOUT
    public void PrintGraph() {
        System.out.println("\nTotal Edges: " + this.getEdgeCount());
        for (SimpleEdge f : this.getEdges()) {
            System.out.println(f.toString());
        }
        System.out.print("\n");
    }

    public void PrintLabels(String id) {
        for(String vName : this._str2VertexMap.keySet()) {
            Vertex v = this._str2VertexMap.get(vName);
            StringBuffer sb = new StringBuffer();
            // Each line is LABEL, the caller's id, REL or VRB, the vertex name, a label and its
            // score. trim drops the final newline, and a vertex with no labels prints an empty
            // line.
            TObjectDoubleIterator iter = v.GetEstimatedLabelScores().iterator();
            while(iter.hasNext()) {
                iter.advance();
                sb.append("LABEL\t" + 
                        id + "\t" + 
                        (v.isRelation_ ? "REL" : "VRB") + "\t" +
                        v.GetName() + "\t" + 
                        iter.key() + "\t" +
                        iter.value() + "\n");
            }
            System.out.println(sb.toString().trim());
        }
    }
    
    // Print the graph edges on a specified file
    public void PrintGraph(String outputFile) {
        try {
            // Writes the same tab-separated lines as PrintGraph; an IOException is printed and not
            // rethrown.
            BufferedWriter bwr = new BufferedWriter(new FileWriter(outputFile));
            for (SimpleEdge f : this.getEdges()) {
                bwr.write(f.toString() + "\n");
            }
            bwr.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
