/*
 * A directed edge between two Vertex endpoints, with a type string and weight that
 * RelVerbGraph.AddEdge and NormalizeOutEdges change in place. toString gives the tab-separated
 * line that PrintGraph writes.
 */
package edu.cmu.ml.rtw.time.cots.constraint_acq;

import java.util.HashMap;

public class SimpleEdge {

    // Members
    public String id, relation, name;
    public Vertex source, target;
    public double weight;

    public HashMap<String, Object> properties;

    public SimpleEdge(String edgeId, Vertex src, String rel, Vertex trg, double weight) {
        source = src;
        relation = rel;
        target = trg;
        this.id = edgeId;
        // name is set once here, so it keeps the first relation if relation is overwritten later.
        name = source + "-##-" + relation + "-##-" + target;
        this.weight = weight;
        this.properties = new HashMap<String, Object>();
    }

    @Override
    public String toString() {
        return id + "\t"
                + source.GetName()+ "\t"
                + relation + "\t"
                + target.GetName() + "\t"
                + weight;
    }
    
    public String factStr() {
        return source.GetName() + "\t" + relation + "\t" + target.GetName();
    }
}
