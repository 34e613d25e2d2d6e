/*
 * Builds an embedded Neo4j graph from a tab-separated file and then times random name lookups
 * against it. LoadGraph(config) opens the database at graph_db and gets the name index; these
 * fields must be set before the private LoadGraph(file), LookupNode or AddRelation run. Each file
 * line yields two name-indexed nodes joined by a named relationship, with optional start and end
 * date properties. The totalNodes and totalRels counters rise only when LookupNode or AddRelation
 * creates something. Terminate shuts the database down.
 */
package edu.cmu.ml.rtw.time.cots.data;

import edu.cmu.ml.rtw.time.utils.Defaults;

import gnu.trove.TIntArrayList;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.DynamicRelationshipType;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.graphdb.index.IndexManager;
import org.neo4j.kernel.EmbeddedGraphDatabase;

public class GraphDB {
	  
	private static Logger log =
			Logger.getLogger("edu.cmu.ml.rtw.time.cots.data.GraphDB");

    private GraphDatabaseService graphDb;
    private IndexManager index;
    private Index<Node> nodeIndex;
    /**
     * These count the nodes and relationships created during this run, not what the database
     * already held.
     */
    int totalNodes = 0;
    int totalRels = 0;
    
    public void LoadGraph(Hashtable config) {
    	String graphDBLocation = Defaults.GetValueOrDie(config, "graph_db");
        this.graphDb = new EmbeddedGraphDatabase(graphDBLocation);
        GraphDBUtils.registerShutdownHook(this.graphDb);
        this.index = graphDb.index();
        // LookupNode both queries this index and adds every node it creates to it under the key
        // name.
        this.nodeIndex
            = this.index.forNodes("name");

        
        long startTime = System.currentTimeMillis();
        LoadGraph(Defaults.GetValueOrDie(config, "graph_file"));

        long endTime = System.currentTimeMillis();
        log.info("Total time taken in loading the graph (msec): " + (endTime - startTime));
        log.info("Total nodes: " + this.totalNodes + " Total_Edges: " + this.totalRels);

        
        // Draws 100 random positions in [0, totalNodes + 1000). A drawn position past the node
        // count, or a repeated draw, leaves remaining above zero, so the scan then runs through
        // every node.
        Random r = new Random(System.currentTimeMillis());
        TIntArrayList rndNums = new TIntArrayList();
        for(int i = 0; i < 100; i++) {
        	rndNums.add(r.nextInt(this.totalNodes + 1000));
        }
        Iterator<Node> nIter = this.graphDb.getAllNodes().iterator();
        
        int totalPrinted = 0;
        int remaining = rndNums.size();
        
        int totalMsec = 0;
        int cnt = 0;
        // totalPrinted is the 1-based position of the current node in getAllNodes order; a node is
        // looked up only when its position was drawn.
        while(nIter.hasNext()) {
            totalPrinted++;
            Node n = nIter.next();
        	if (rndNums.contains(totalPrinted)) {
                Object name = n.getProperty("name",null);
                if (name != null) {
                    cnt++;
                    totalMsec += PrintNode((String)name);
                }
                remaining--;
            } else {
                continue;
            }
            if (remaining==0) break;
        }	
        // If no sampled node had a name, cnt is 0 and the average prints as NaN, because 0.0/0 is
        // NaN.
        log.info("TOTAL_TIME " + totalMsec + " TOTAL_LOOKUPS: " + cnt +
        		" AVG_(msec): " + (1.0*totalMsec/cnt));
    }
    
   
    /**
     * Times only the index lookup, not the printing, and returns that time in milliseconds.
     * Because addIfNotPresent is false, no node is created here.
     */
    private long PrintNode(String nodeName) {        
    	long startTime = System.currentTimeMillis();
        Node n = LookupNode(nodeName,false);
        long endTime = System.currentTimeMillis();
        log.info("LOOKING UP " + nodeName + " TOOK " + (endTime - startTime) + " (msec)");
        if (n != null) {
            PrintNode(n);
        }
        return endTime - startTime;
    }

    /**
     * Logs the node name, each property key and value, and then every relationship of the node in
     * either direction.
     */
    private void PrintNode(Node n) {
        log.info("NODE: " + n.getProperty("name",null));
        Iterator<String> pIter = n.getPropertyKeys().iterator();
        while(pIter.hasNext()) {
            String p = pIter.next();
            log.info("\t##-" + p + "-##\t-##-" + n.getProperty(p) + "-##-" + n.getProperty("name"));
        }
        Iterator<Relationship> relIter = n.getRelationships().iterator();
        while(relIter.hasNext()) {
            Relationship r = relIter.next();
            PrintRelationship(r);
        }
    }

    private void PrintRelationship(Relationship r) {
        // Dates are kept as the raw strings from the input file; a missing property prints as
        // null.
        String startDate = r.hasProperty("start_date") ? (String) r.getProperty("start_date") : "null";
        String endDate = r.hasProperty("end_date") ? (String) r.getProperty("end_date") : "null";
        log.info(
                r.getStartNode().getProperty("name",null)
                + "\t" + r.getProperty("name",null) +
                "\t" + r.getEndNode().getProperty("name",null) +
                "\t" + startDate +
                "\t" + endDate);
    }            
    
    /**
     * Each input line must have exactly five tab-separated fields: relation name, first node,
     * second node, start date and end date. Other lines are skipped, and the literal null marks an
     * absent value.
     */
    private void LoadGraph(String fileName) {
        long startTime = System.currentTimeMillis();
        // One transaction covers the whole file. The tx.success() call every 10000 lines only
        // marks it for commit; the commit happens at tx.finish() in the finally block.
        Transaction tx = this.graphDb.beginTx();
        BufferedReader bfr = null;
        try {
            bfr = new BufferedReader(new FileReader(fileName));
            String line;
            int lineNum = 0;
            while((line = bfr.readLine()) != null) {
                lineNum++;
                if (lineNum % 10000 == 0) {
                    log.info("Line processed: " + lineNum);
                    tx.success();
                }
                
                String[] fields = line.split("\t");
                if (fields.length != 5) {
                    continue;
                }
 
                String relName = fields[0];
                String node1 = fields[1];
                String node2 = fields[2];
                String startDate = fields[3];
                String endDate = fields[4];
                // A line whose first node is null is dropped entirely.
                if (node1.equals("null")) continue;
                
                Node n1 = LookupNode(node1, true);
                Node n2;
                // When the second node is null, the relation name itself becomes the target node.
                // For example, isAlive, X, null, null, null links X to a node named isAlive.
                if (node2.equals("null")) {
                    n2 = LookupNode(relName, true);
                } else {
                    n2 = LookupNode(node2, true);
                }
                // AddRelation reuses an existing relationship of the same type between the pair,
                // so a repeated line sets non-null dates on that relationship instead of adding a
                // new one.
                Relationship rel = AddRelation(n1, n2, relName);
                if (!startDate.equals("null")) {
                    rel.setProperty("start_date", startDate);
                }
                if (!endDate.equals("null")) {
                    rel.setProperty("end_date", endDate);
                }
            }
            tx.success();
        } catch (IOException ioe) {
            // Success may already have been marked at a 10000-line step, so finish can still
            // commit the lines read before the error.
            ioe.printStackTrace();
        } finally {
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            tx.finish();
        }
        long endTime = System.currentTimeMillis();
        log.info("Total time (sec): " + ((endTime - startTime)/1000L));
    }

    /**
     * Quotes are stripped before the phrase query name:"..." is built, and the stored name is the
     * stripped one. On a hit it returns getSingle, which expects at most one match. When
     * addIfNotPresent is true, a miss creates and indexes a new node.
     */
    public Node LookupNode(String nodeName, boolean addIfNotPresent) {
        nodeName = nodeName.replaceAll("\"","");
        String nodeNameQuery = "name:\"" + nodeName + "\"";
        IndexHits<Node> hits = this.nodeIndex.query(nodeNameQuery);
        
        if (addIfNotPresent &&
                (hits == null || hits.size() == 0)) {
            this.totalNodes++;
            Node n = this.graphDb.createNode();
            n.setProperty("name", nodeName);
            this.nodeIndex.add(n, "name", nodeName);
            return n;
        } else {
            return (hits == null || hits.size() == 0 ? null : hits.getSingle());
        }
    }
    
    /**
     * Scans the source's outgoing relationships of this type and returns the one that ends at the
     * target. If none does, it creates one and stores relName as its name property. For example,
     * adding (A, born_in, B) twice returns the same relationship and raises totalRels only once.
     */
    public Relationship AddRelation(Node source, Node target, String relName) {
        DynamicRelationshipType relType = DynamicRelationshipType.withName (relName);
        boolean addEdge = false;
        Relationship rel = null;
        if (source.hasRelationship(Direction.OUTGOING, relType)) {
            String startNodeName = (String) source.getProperty("name",null);
            String targetNodeName = (String) target.getProperty("name",null);
            Iterator<Relationship> rIter = 
                    source.getRelationships(relType, Direction.OUTGOING).iterator();
            Relationship r;
            String endNodeName = "";
            addEdge = true;
            while(rIter.hasNext()) {
                r = rIter.next();
                endNodeName = (String) r.getEndNode().getProperty("name",null);
                if(r.getEndNode().equals(target)) {
                    rel = r;
                    addEdge = false;
                    break;
                }
            }
        } else {
            addEdge = true;
        }
        if (addEdge) {
            this.totalRels++;
            rel = source.createRelationshipTo(target, relType);
            rel.setProperty("name", relName);
        }
        return rel;
    }
    
    /**
     * Closes the embedded database; the loading and lookup methods need it open.
     */
    public void Terminate() {
        this.graphDb.shutdown();
    }
}
