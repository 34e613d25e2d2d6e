/*
 * Keeps a Theo knowledge base in an embedded Neo4j graph, where every stored thing is a node whose
 * "!type" property marks it as a primitive (named and indexed in nodeIndex), a scalar value, an
 * ordered list, a query (an entity-slot pair indexed in queryIndex) or an instantiated belief. A
 * value of a forward slot S on entity X is a single relationship named S from X to the value's
 * node; that link is split around a belief node only when something must attach to the belief
 * itself. Slots with a declared inverse keep their links reversed under the master slot's name, so
 * every read checks the slot's "!inverse" and "!slave" properties to pick a direction. The
 * constructor opens the database and seeds the base slots, write helpers each open a transaction,
 * and deletions cascade through deleteNodeSometimes, which removes nodes left useless.
 */
package edu.cmu.ml.rtw.kb;

import com.google.common.base.Preconditions;

import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.DynamicRelationshipType;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.index.Index;
import org.neo4j.kernel.EmbeddedGraphDatabase;
import org.neo4j.kernel.EmbeddedReadOnlyGraphDatabase;
import org.neo4j.tooling.GlobalGraphOperations;

/**
 * Outer store object that owns the database handle and both indexes; every entity class below is a
 * non-static inner class that also keeps an explicit theo0 reference back to this instance.
 */
public class N4JTheo0 implements Theo0 {
    private static final Logger log = Logger.getLogger(N4JTheo0.class);

    protected Properties properties = null;

    /**
     * Null exactly when the store is closed; isOpen tests it, and close and shutDown reset it.
     */
    protected GraphDatabaseService neo4jdb = null;
    /**
     * Set by open and cleared by close; setReadOnly copies it before closing so it can reopen the
     * same directory.
     */
    protected String openDBLocation;

    /**
     * Chosen at each open, and selects EmbeddedReadOnlyGraphDatabase instead of
     * EmbeddedGraphDatabase.
     */
    protected boolean readOnly;

    /**
     * Maps each primitive name, under key NODE_INDEX_KEY, to its node; lookups use getSingle, so a
     * name must map to one node, which createPrimitiveEntityNode keeps with putIfAbsent.
     */
    Index<Node> nodeIndex = null;
    /**
     * Holds query nodes with the slot's name as key and the left node as value, so getQueryNode
     * and createQueryNode find the one query node of an entity-slot pair.
     */
    Index<Node> queryIndex = null;

    public final String NODE_INDEX_KEY = "value"; // key for the nodeIndex
    
    /**
     * Every node built here gets this property, set to "primitive", "value", "list", "query" or
     * "belief"; entityFromNode and deleteNodeSometimes dispatch on it and throw on any other
     * string.
     */
    public final String NODE_TYPE_KEY = "!type";
    /**
     * Its meaning depends on the type: the name for a primitive, the scalar or primitive array for
     * a value, the literal "list" for a list, "query_<left>_<slot>" for a query, and a long[2] of
     * relationship ids (left half, right half) for a belief node.
     */
    public final String NODE_VALUE_KEY = "!value";
    public final String NODE_NOTE_KEY = "!note"; // free-text note
    /**
     * Only its presence is tested; it is set to true on primitive nodes that act as slots, and
     * getSlot refuses any node without it.
     */
    public final String NODE_ISSLOT_KEY = "!isslot";
    /**
     * Holds the slave slot's name as a string, resolved later through getSlot; makeInverse sets it
     * on the master.
     */
    public final String NODE_SLAVE_KEY = "!slave"; // only for master slots that explicitly have backwards partners
    /**
     * Holds the master slot's name; a slot carrying it has its values stored as master-named links
     * that point from the value back to the entity.
     */
    public final String NODE_INVERSE_KEY = "!inverse"; // tags a slot with its master
    /**
     * Relationship type from a list node to each of its element nodes.
     */
    public final String NODE_LIST_CONTAINS_KEY = "!contains"; // list nodes contain other nodes, nothing more
    /**
     * Stored on each "!contains" relationship rather than on a node; getCanonicalList sorts
     * elements by it.
     */
    public final String NODE_LIST_ORDER_KEY = "!listorder"; // contained nodes keep their order by their position in this property, increasing from 0
    /**
     * Relationship type from a query node to its entity; getSlots on an entity follows it
     * backwards to find subqueries.
     */
    public final String NODE_QUERY_LEFT_KEY = "!left"; // connect to the left half of a query
    /**
     * Relationship type from a query node to its slot node.
     */
    public final String NODE_QUERY_SLOT_KEY = "!slot"; // connect to the right half (slot) of a query

    /**
     * Worked case from instantiateBelief: with a left half of id 7 and a right half of id 8, the
     * left half stores -8 and the right half stores 7; getBeliefPartnerRel drops the sign.
     */
    public final String REL_PARTNER_KEY = "!partner"; // stores the id of the "other" relationship (from the same belief)
    // if the other relationship is outbound from a belief node, the partner key is negated
    
    public final String KEY_STARTING_STRING = "!"; // reserved for implementation purposes

    /**
     * Converts any node to its Entity wrapper by way of entityFromNode and lets every node pass.
     */
    protected final TypeChangingFilter<Node, Entity> nodeToEntityFilter = new TypeChangingFilter<Node, Entity>() {
        public boolean passes(Node n) {return true;}
        public Entity convert(Node n) {return entityFromNode(n);}
    };

    /**
     * Keeps only primitive nodes marked as slots; getProperty on a node with no "!type" throws
     * NotFoundException instead of failing the test.
     */
    protected final TypeChangingFilter<Node, Slot> nodeToSlotFilter = new TypeChangingFilter<Node, Slot>() {
        public boolean passes(Node n) {return n.getProperty(NODE_TYPE_KEY).equals("primitive") && n.hasProperty(NODE_ISSLOT_KEY);}
        public Slot convert(Node n) {return new N4JSlot(n, N4JTheo0.this);}
    };

    /**
     * The three value filters narrow an RTWValue to one subtype by instanceof, so a mixed sequence
     * yields only the values of that subtype.
     */
    protected final TypeChangingFilter<RTWValue, RTWBooleanValue> valToBoolFilter = new TypeChangingFilter<RTWValue, RTWBooleanValue>() {
        public boolean passes(RTWValue v) {return v instanceof RTWBooleanValue;}
        public RTWBooleanValue convert(RTWValue v) {return (RTWBooleanValue) v;}
    };
    protected final TypeChangingFilter<RTWValue, RTWDoubleValue> valToDoubleFilter = new TypeChangingFilter<RTWValue, RTWDoubleValue>() {
        public boolean passes(RTWValue v) {return v instanceof RTWDoubleValue;}
        public RTWDoubleValue convert(RTWValue v) {return (RTWDoubleValue) v;}
    };
    protected final TypeChangingFilter<RTWValue, RTWStringValue> valToStringFilter = new TypeChangingFilter<RTWValue, RTWStringValue>() {
        public boolean passes(RTWValue v) {return v instanceof RTWStringValue;}
        public RTWStringValue convert(RTWValue v) {return (RTWStringValue) v;}
    };

    /**
     * Renders an entity or value as Theo text, testing N4JEntity first so entities use their own
     * getTheoString; plain Java values and their RTW wrappers format alike, lists recurse element
     * by element, and any other type throws.
     */
    public final String valueToTheoString(Object o) {
        if (o instanceof N4JEntity) {
            return ((N4JEntity)o).getTheoString();
        }
        if (o instanceof Integer) {
            // For example 42 becomes "i:42".
            return String.format("i:%d", (Integer)o);
        }
        if (o instanceof RTWIntegerValue) {
            return String.format("i:%d", ((RTWIntegerValue)o).asInteger());
        }
        if (o instanceof Double) {
            // %g keeps six significant digits, so 2.5 becomes "r:2.50000" and 1234567.0 becomes
            // "r:1.23457e+06".
            return String.format("r:%g", (Double)o);
        }
        if (o instanceof RTWDoubleValue) {
            return String.format("r:%g", ((RTWDoubleValue)o).asDouble());
        }
        // Booleans map to the fixed strings "t:T" and "t:F".
        if (o instanceof Boolean) {
            if ((Boolean)o) {
                return "t:T";
            } else {
                return "t:F";
            }
        }
        if (o instanceof RTWBooleanValue) {
            if (((RTWBooleanValue)o).asBoolean()) {
                return "t:T";
            } else {
                return "t:F";
            }
        }
        if (o instanceof String) {
            // replace all single quotes with double single quotes
            return String.format("'%s'", ((String)o).replace("'", "''"));
        }
        // Wrapped strings are quoted the same way, so it's becomes 'it''s'.
        if (o instanceof RTWStringValue) {
            return String.format("'%s'", ((RTWStringValue)o).asString().replace("'", "''"));
        }
        // Elements are joined with ", " inside brackets, so a list of 1 and "a" renders "[i:1,
        // 'a']" and nested lists give nested brackets.
        if (o instanceof RTWListValue) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            sb.append("[");
            for (RTWValue v : (RTWListValue) o) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(valueToTheoString(v));
            }
            sb.append("]");
            return sb.toString();
        }
        // Null lands here too, since instanceof is false for null.
        throw new RuntimeException("Don't know how to format " + o);
    }

    /**
     * Presents a collection of beliefs as a bag of their values seen from homeNode: each belief's
     * far end is turned into an RTWValue every time getValues runs, while getNumValues only counts
     * beliefs without touching any node.
     */
    public class BeliefBagWrapper extends SimpleBag implements RTWBag {
        Collection<Belief> col = null;
        Node homeNode = null;
        
        BeliefBagWrapper(Collection<Belief> col_in, Node homeNode_in) {
            col = col_in;
            homeNode = homeNode_in;
        }

        protected Iterable<RTWValue> getValues() {
            ArrayList<RTWValue> vl = new ArrayList<RTWValue>();
            for (Belief b : col) {
                // Far end relative to homeNode; for an instantiated belief getOtherNode steps
                // across the belief node.
                Node valNode = ((N4JBelief) b).getOtherNode(homeNode);
                // Value nodes may hold a scalar or a primitive array; each array becomes an
                // RTWArrayListValue of wrapped elements, so a stored int[]{1, 2} yields a
                // two-element list of RTWIntegerValue.
                if (valNode.getProperty(NODE_TYPE_KEY).equals("value")) {
                    Object v = valNode.getProperty(NODE_VALUE_KEY);
                    if (v instanceof Boolean) {
                        vl.add(new RTWBooleanValue((Boolean) v));
                    } else if (v instanceof boolean[]) {
                        RTWListValue lv = new RTWArrayListValue();
                        for (boolean elem : (boolean[]) v) {
                            lv.add(new RTWBooleanValue(elem));
                        }
                        vl.add(lv);
                    } else if (v instanceof Integer) {
                        vl.add(new RTWIntegerValue((Integer) v));
                    } else if (v instanceof int[]) {
                        RTWListValue lv = new RTWArrayListValue();
                        for (int elem : (int[]) v) {
                            lv.add(new RTWIntegerValue(elem));
                        }
                        vl.add(lv);
                    } else if (v instanceof Float) {
                        // Floats widen to double, so both float and float[] come back as
                        // RTWDoubleValue.
                        vl.add(new RTWDoubleValue((Float) v));
                    } else if (v instanceof float[]) {
                        RTWListValue lv = new RTWArrayListValue();
                        for (float elem : (float[]) v) {
                            lv.add(new RTWDoubleValue(elem));
                        }
                        vl.add(lv);
                    } else if (v instanceof Double) {
                        vl.add(new RTWDoubleValue((Double) v));
                    } else if (v instanceof double[]) {
                        RTWListValue lv = new RTWArrayListValue();
                        for (double elem : (double[]) v) {
                            lv.add(new RTWDoubleValue(elem));
                        }
                        vl.add(lv);
                    } else if (v instanceof String) {
                        vl.add(new RTWStringValue((String) v));
                    } else if (v instanceof String[]) {
                        RTWListValue lv = new RTWArrayListValue();
                        for (String elem : (String[]) v) {
                            lv.add(new RTWStringValue(elem));
                        }
                        vl.add(lv);
                    } else {
                        // Any other stored type, such as a long, is rejected here.
                        throw new RuntimeException("Found " + v + " in a N4JValueEntity");
                    }
                } else if (valNode.getProperty(NODE_TYPE_KEY).equals("list")) {
                    N4JListEntity le = (N4JListEntity) entityFromNode(valNode);
                    vl.add(le.getCanonicalList());
                } else {
                    vl.add(entityFromNode(valNode));
                }
            }
            return vl;
        }
        public int getNumValues() {
            return col.size();
        }
    }

    /**
     * Wraps one node as a Theo entity; the query, belief, primitive, slot, value and list classes
     * extend it, reuse its slot-walking code and override what differs, while equality and hashing
     * here follow the wrapped node alone.
     */
    public class N4JEntity extends Entity0Base implements Entity {
        Node node;
        N4JTheo0 theo0;

        N4JEntity(Node node_in, N4JTheo0 theo0_in) {
            node = node_in;
            theo0 = theo0_in;
        }

        /**
         * Named-slot conversion is not supported and throws.
         */
        protected Slot toSlot(String name) {
            throw new RuntimeException("bkdb: what to do with this, if anything?");
        }

        protected Entity wrapEntity(Entity entity) {
            // we have no need for this in N4JTheo0 because it sits upon no lower
            // layer of Theo
            throw new RuntimeException("N4JTheo0 has no need for this because it sits upon no lower layer of Theo");
        }
            
        public Object clone() throws CloneNotSupportedException {
            throw new RuntimeException("bkdb: return hypothetical parlance here?");
        }

        /**
         * Positive node id; N4JBelief returns negated relationship ids, so entity ids and belief
         * ids are kept apart by sign.
         */
        public long getId() {
            return node.getId();
        }

        /**
         * Builds the whole getSlots collection on each call; contains works because slot wrappers
         * compare by node.
         */
        public boolean isEntity(Slot slot) {
            return getSlots().contains(slot);
        }
            
        public boolean isPrimitiveEntity() {
            return false;
        }

        public PrimitiveEntity toPrimitiveEntity() {
            throw new RuntimeException("this Entity instance is not a PrimitiveEntity");
        }

        public boolean isSlot() {
            return false;
        }

        public Slot toSlot() {
            throw new RuntimeException("the entity " + this + " is not a Slot");
        }

        public boolean isQuery() {
            return false;
        }

        public Query toQuery() {
            throw new RuntimeException("this Entity instance is not a Query");
        }

        public boolean isBelief() {
            return false;
        }

        public Belief toBelief() {
            throw new RuntimeException("this Entity instance is not a Belief");
        }
            
        /**
         * getSlot throws for an unknown name or a node not marked as a slot, so a bad name fails
         * there.
         */
        public Query getQuery(String slotString) {
            Entity slot = theo0.getSlot(slotString);
            if (slot.equals(null)) {
                throw new RuntimeException("No such (slot) entity " + slotString);
            }
            return getQuery(slot);
        }

        /**
         * Only pairs the entity node with the slot node; no query node is written here, which
         * happens in createQueryNode when a subquery or a query value needs one.
         */
        public Query getQuery(Slot slot) {
            if (slot instanceof N4JSlot) {
                return new N4JQuery(node, ((N4JSlot) slot).node, theo0);
            } else {
                throw new RuntimeException("Got a foreign slot " + slot + " of class " + slot.getClass().getName());
            }
        }

        /**
         * A slot may be named or passed as a Slot; any other object throws, and null reaches
         * getClass and throws NullPointerException.
         */
        public Query getQuery(Object slot) {
            if (slot instanceof String) {
                return getQuery(theo0.getSlot((String) slot));
            } else if (slot instanceof Slot) {
                return getQuery((Slot) slot);
            } else {
                throw new RuntimeException("Unable to accept an object of type " + slot.getClass().getName() + " to specify a slot.");
            }
        }

        /**
         * Any N4JEntity wrapping the same node matches, whatever its subclass; N4JQuery,
         * N4JBelief, N4JPrimitiveEntity and N4JListEntity override this.
         */
        public boolean equals(Object other) {
            if (other instanceof N4JEntity) {
                return ((N4JEntity)other).node.equals(node);
            } else {
                return false;
            }
        }

        public int hashCode() {
            return node.hashCode();
        }

        public String toString() {
            return getTheoString();
        }

        /**
         * Collects the slots in which this entity has values: each outgoing link is named by its
         * forward slot; an incoming "!left" link means a query node on this entity exists and its
         * slot is counted; any other incoming link not prefixed with "!" stands for the backward
         * partner of the slot it names, read from "!inverse" first and then "!slave". A node set
         * removes duplicates before new slot wrappers are made.
         */
        public Collection<Slot> getSlots() {
            HashSet<Node> set = new HashSet<Node>();
            for (Relationship rel : node.getRelationships(Direction.OUTGOING)) {
                // Outgoing relationship types are taken directly as slot names and resolved
                // through getSlot, which throws for a name that is not a slot.
                N4JSlot slot = (N4JSlot) theo0.getSlot(rel.getType().name());
                if (slot != null) {
                    set.add(slot.node);
                }
            }
            for (Relationship rel : node.getRelationships(Direction.INCOMING)) {
            	String relName = rel.getType().name();
            	if (relName.equals(NODE_QUERY_LEFT_KEY)) {
            	    // in a query
            	    Node qNode = rel.getStartNode();
            	    // The "!left" link must start at a query node; anything else is reported as
            	    // damage.
            	    if (qNode.getProperty(NODE_TYPE_KEY).equals("query")) {
            	        // getSingleRelationship throws if the query node has more than one "!slot"
            	        // link.
            	        Node slotNode = qNode.getSingleRelationship(DynamicRelationshipType.withName(NODE_QUERY_SLOT_KEY), Direction.OUTGOING).getEndNode();
            	        set.add(slotNode);
            	    } else {
            	        throw new RuntimeException("Node " + qNode.getId() + " should be a Query node");
            	    }
            	} else if (relName.startsWith(KEY_STARTING_STRING)) {
            		// we expect such relationship types to be housekeeping that we don't need to count
            	} else {
            	    // For example, an incoming "generalizations" link: that slot carries "!slave"
            	    // = "specializations", so this entity is counted as having values in
            	    // specializations.
            	    Slot backwardSlot = theo0.getSlot(relName);
                    if (backwardSlot != null) {
            	        N4JSlot n4JBackwardSlot = (N4JSlot) backwardSlot;
            	        if (n4JBackwardSlot.node.hasProperty(NODE_INVERSE_KEY)) {
            	            // the slot itself does not have an inverse, its owner does
            	            N4JSlot slot = (N4JSlot) theo0.getSlot((String) n4JBackwardSlot.node.getProperty(NODE_INVERSE_KEY));
            	            // we assume that if the property is found, the slot also exists
            	            if (slot != null) {
            	                set.add(slot.node);
            	            }
            	        } else if (n4JBackwardSlot.node.hasProperty(NODE_SLAVE_KEY)) {
            	            N4JSlot slot = (N4JSlot) theo0.getSlot((String) n4JBackwardSlot.node.getProperty(NODE_SLAVE_KEY));
            	            if (slot != null) {
            	                set.add(slot.node);
            	            }
            	        }
            	    }
            	}
            }
            ArrayList<Slot> al = new ArrayList<Slot>();
            for (Node n : set) {
                al.add(new N4JSlot(n, theo0));
            }
            return al;
        }

        /**
         * Counts through a query object, so no query node gets created.
         */
        public int getNumValues(Slot slot) {
            Query q = getQuery(slot);
            return q.getNumValues();
        }

        public int getNumValues(String slot) {
	    return getNumValues(theo0.getSlot(slot));
        }
    
        public Iterable<Belief> getBeliefs(Slot slot) {
            return getQuery(slot).getBeliefs();
        }

        public Iterable<Belief> getBeliefs(String slot) {
            return getQuery(slot).getBeliefs();
        }

        /**
         * Mirror of getSlots: incoming links not prefixed with "!" name the slots whose values
         * include this entity, and outgoing links add the backward partner of their slot; "!left"
         * links, being "!"-prefixed, are skipped.
         */
        public Collection<Slot> getReferringSlots() {
            HashSet<Node> set = new HashSet<Node>();
            for (Relationship rel : node.getRelationships(Direction.INCOMING)) {
                if (! rel.getType().name().startsWith(KEY_STARTING_STRING)) {
                    Slot slot = theo0.getSlot(rel.getType().name());
                    if (slot != null) {
                        set.add(((N4JSlot) slot).node);
                    }
                }
            }

            for (Relationship rel : node.getRelationships(Direction.OUTGOING)) {
                N4JSlot backSlot = (N4JSlot) theo0.getSlot(rel.getType().name());
                if (backSlot != null) {
                    if (backSlot.node.hasProperty(NODE_INVERSE_KEY)) {
                        // the slot itself does not have an inverse, its owner does
                        Slot slot = theo0.getSlot((String) backSlot.node.getProperty(NODE_INVERSE_KEY));
                        // we assume that if the property is found, the slot also exists
                        if (slot != null) {
                            set.add(((N4JSlot) slot).node);
                        }
                    } else if (backSlot.node.hasProperty(NODE_SLAVE_KEY)) {
                        Slot slot = theo0.getSlot((String) backSlot.node.getProperty(NODE_SLAVE_KEY));
                        if (slot != null) {
                            set.add(((N4JSlot) slot).node);
                        }
                    }
                }
            }
            ArrayList<Slot> al = new ArrayList<Slot>();
            for (Node n : set) {
                al.add(new N4JSlot(n, theo0));
            }
            return al;
        }

        /**
         * Counts links in which this entity is a value of slot. A slot with "!inverse" keeps its
         * links under the master name pointing out of the value, so outgoing master-named links
         * count, plus incoming ones when the slot is also a master (as "inverse" is for itself);
         * other slots' links arrive named after the slot. For specializations, whose "!inverse" is
         * generalizations, X counts its outgoing generalizations links.
         */
        public int getNumReferringValues(Slot slot) {
            if (!(slot instanceof N4JSlot)) {
                throw new RuntimeException("Got a foreign slot " + slot + " of class " + slot.getClass().getName());
            }
            N4JSlot nSlot = (N4JSlot) slot;
            int count = 0;
            if (nSlot.node.hasProperty(NODE_INVERSE_KEY)) {
                RelationshipType relType = DynamicRelationshipType
                    .withName((String) nSlot.node.getProperty(NODE_INVERSE_KEY));
                for (Relationship rel : node.getRelationships(relType, Direction.OUTGOING)) {
                    count += 1;
                }
                if (nSlot.node.hasProperty(NODE_SLAVE_KEY)) {
                    for (Relationship rel : node.getRelationships(relType, Direction.INCOMING)) {
                        count += 1;
                    }
                }
            } else {
                RelationshipType relType = DynamicRelationshipType
                    .withName((String) nSlot.node.getProperty(NODE_VALUE_KEY));
                for (Relationship rel : node.getRelationships(relType, Direction.INCOMING)) {
                    count += 1;
                }
            }
            return count;
        }

        public int getNumReferringValues(String slot) {
	    Slot s = theo0.getSlot(slot);
	    if (slot == null) {return 0;}
    	    return getNumReferringValues(s);
        }

        /**
         * Values of the referring beliefs seen from this node, so each value is the entity on the
         * other side.
         */
        public RTWBag getReferringValues(Slot slot) {
    	    return new BeliefBagWrapper(getReferringBeliefs(slot), node);
        }

        public RTWBag getReferringValues(String slot) {
    	    Slot s = theo0.getSlot(slot);
    	    if (slot == null) {return null;}
    	    return getReferringValues(s);
        }

        /**
         * Builds one belief per referring link, with the direction rules of getNumReferringValues.
         * When the link is the half of an instantiated belief that touches this node (its id
         * equals the belief node's stored [0] for a link into it, [1] for a link out of it), the
         * belief node is used with its right half as relationship; otherwise the link itself is
         * the belief and its node field holds the slot node the link's type names.
         */
        public Collection<Belief> getReferringBeliefs(Slot slot) {
    	    if (!(slot instanceof N4JSlot)) {
        	throw new RuntimeException("Got a foreign slot " + slot + " of class " + slot.getClass().getName());
    	    }
    	    N4JSlot nSlot = (N4JSlot) slot;
    	    ArrayList<Belief> al = new ArrayList<Belief>();
    	    if (nSlot.node.hasProperty(NODE_INVERSE_KEY)) {
        	RelationshipType relType = DynamicRelationshipType
        	    .withName((String) nSlot.node.getProperty(NODE_INVERSE_KEY));
        	for (Relationship rel : node.getRelationships(relType, Direction.OUTGOING)) {
        	    if (rel.getEndNode().getProperty(NODE_TYPE_KEY).equals("belief")
        		&& ((long[]) rel.getEndNode().getProperty(NODE_VALUE_KEY))[0] == rel.getId()) {
        		// The partner is the right half, so the belief is viewed from that half's far end,
        		// the side holding the query.
        		Relationship otherRel = theo0.getBeliefPartnerRel(rel);
        		al.add(new N4JBelief(rel.getEndNode(), otherRel, otherRel.getEndNode(), theo0));
        	    } else {
        		Node slotNode = ((N4JSlot)theo0.getSlot(relType.name())).node;
        		al.add(new N4JBelief(slotNode, rel, rel.getEndNode(), theo0));
        	    }
        	}
        	if (nSlot.node.hasProperty(NODE_SLAVE_KEY)) {
        	    for (Relationship rel : node.getRelationships(relType, Direction.INCOMING)) {
        		if (rel.getStartNode().getProperty(NODE_TYPE_KEY).equals("belief")
        		    && ((long[]) rel.getStartNode().getProperty(NODE_VALUE_KEY))[1] == rel.getId()) {
        		    Relationship otherRel = theo0.getBeliefPartnerRel(rel);
        		    al.add(new N4JBelief(rel.getStartNode(), rel, otherRel.getStartNode(), theo0));
        		} else {
        		    Node slotNode = ((N4JSlot)theo0.getSlot(relType.name())).node;
        		    al.add(new N4JBelief(slotNode, rel, rel.getStartNode(), theo0));
        		}
        	    }
        	}
    	    } else {
        	RelationshipType relType = DynamicRelationshipType
        	    .withName((String) nSlot.node.getProperty(NODE_VALUE_KEY));
        	for (Relationship rel : node.getRelationships(relType, Direction.INCOMING)) {
        	    if (rel.getStartNode().getProperty(NODE_TYPE_KEY).equals("belief")
        		&& ((long[]) rel.getStartNode().getProperty(NODE_VALUE_KEY))[1] == rel.getId()) {
        		Relationship otherRel = theo0.getBeliefPartnerRel(rel);
        		al.add(new N4JBelief(rel.getStartNode(), rel, otherRel.getStartNode(), theo0));
        	    } else {
        		Node slotNode = ((N4JSlot)theo0.getSlot(relType.name())).node;
        		al.add(new N4JBelief(slotNode, rel, rel.getStartNode(), theo0));
        	    }
        	}
    	    }
    	    return al;
        }

        public Collection<Belief> getReferringBeliefs(String slot) {
    	    Slot s = theo0.getSlot(slot);
    	    if (slot == null) {return null;}
    	    return getReferringBeliefs(s);
        }

        /**
         * For primitives this is the name; the value, list, query and belief classes override it.
         */
        public String getTheoString() {
            return node.getProperty(NODE_VALUE_KEY).toString();
        }

        public RTWLocation getRTWLocation() {
            throw new RuntimeException("We are hoping that it will be unnecessary to implement N4JEntity.getRTWLocation");
        }

        public boolean isEntity() {
            return true;
        }
    
        public Belief getBelief(Slot slot, RTWValue value) {
            return getQuery(slot).getBelief(value);
        }

	public Belief getBelief(Slot slot, Object value) {
	    return getQuery(slot).getBelief(value);
	}

        public boolean addValue(Slot slot, RTWValue value) {
            return getQuery(slot).addValue(value);
        }

        public boolean addValue(Object slot, Object value) {
            return getQuery(slot).addValue(value);
        }

        public Belief addValueAndGetBelief(Slot slot, RTWValue value) {
            return getQuery(slot).addValueAndGetBelief(value);
        }

        public Belief addValueAndGetBelief(Object slot, Object value) {
            return getQuery(slot).addValueAndGetBelief(value);
        }

        public boolean deleteValue(Slot slot, RTWValue value) {
            return getQuery(slot).deleteValue(value);
        }

        public boolean deleteValue(Object slot, Object value) {
            return getQuery(slot).deleteValue(value);
        }

        /**
         * getBeliefs returns a fresh list, so deleting while looping does not disturb the
         * iteration; true if any deletion changed the graph.
         */
        public boolean deleteAllBeliefs(Slot slot) {
            int changes = 0;
            for (Belief b : getBeliefs(slot)) {
                if (theo0.deleteEntity((N4JBelief) b)) {
                    changes += 1;
                }
            }
            return changes > 0;
        }
    
        public boolean deleteAllValues(Slot slot) {
            return deleteAllBeliefs(slot);
        }
    
        public boolean deleteAllValues(String slot) {
	    Slot s = theo0.getSlot(slot);
	    if (s == null) return false;
            return deleteAllValues(s);
        }

	public Belief getBelief(Object slot, Object value) {
	    return getQuery(slot).getBelief(value);
	}

	/**
	 * True when the slot has at least one value for this entity.
	 */
	public boolean isEntity(String slot) {
	    return getNumValues(slot) > 0;
	}

	/**
	 * Non-value entities refuse scalar conversion; N4JValueEntity overrides these four by reading
	 * its stored value.
	 */
	public boolean asBoolean() {
	    throw new RuntimeException("not a boolean");
	}

	public double asDouble() {
	    throw new RuntimeException("not a double");
	}

	public int asInteger() {
	    throw new RuntimeException("not an integer");
	}

	public String asString() {
	    throw new RuntimeException("not a string");
	}

	public boolean isNull() {
	    return false;
	}


    }

    /**
     * Query (entity slot): node is the entity and slot the slot node, and equality uses both; the
     * graph query node that subqueries and query values attach to is found through queryIndex and
     * only created by createQueryNode. As a bag it exposes the current values of its beliefs.
     */
    public class N4JQuery extends N4JEntity implements Query {
        // node is the query's entity node; slot is the node of the query's slot

        class InnerBag extends SimpleBag implements RTWBag {
            // the Relationships, their properties, and the RTWValues are accessed
            // dynamically each time the Bag is read
            public Iterable<RTWValue> getValues() {return N4JQuery.this.iter();}
            public int getNumValues() {return N4JQuery.this.getNumValues();}
        }

        /**
         * One bag per query; the RTWBag methods below delegate to it and it reads values back
         * through iter, so results reflect the graph at call time.
         */
        InnerBag iBag;
        Node slot;

        N4JQuery(Node node, Node slot_in, N4JTheo0 theo0_in) {
            super(node, theo0_in);
            slot = slot_in;
            iBag = new InnerBag();
        }

        /**
         * Id of the graph query node, or 0 when none has been created yet.
         */
        public long getId() {
            Node qNode = theo0.getQueryNode(node, slot);
            if (qNode == null) {return 0;}
            return qNode.getId();
	}
     
        public String toString() {
            return getTheoString();
        }

        /**
         * Both the entity node and the slot node must match; hashCode combines the two by xor.
         */
        public boolean equals(Object other) {
            if (other instanceof N4JQuery) {
                return node.equals(((N4JQuery)other).node) && slot.equals(((N4JQuery)other).slot);
            } else {
                return false;
            }
        }

        public boolean isQuery() {
            return true;
        }

        public Query toQuery() {
            return this;
        }

        public int hashCode() {
            return node.hashCode() ^ slot.hashCode();
        }

        /**
         * Subquery ((X S) T): materializes the query node for (X S), writing it if absent, and
         * returns a query whose entity is that query node and whose slot is T.
         */
        public Query getQuery(Slot newSlot) {
            if (!(newSlot instanceof N4JSlot)) {
                throw new RuntimeException("Got a foreign slot " + newSlot + " of class " + newSlot.getClass().getName());
            }
            N4JSlot nSlot = (N4JSlot) newSlot;
            Node qNode = theo0.createQueryNode(node, slot);
            return new N4JQuery(qNode, nSlot.node, theo0);
        }

        /**
         * Slots of subqueries on this query: outgoing links of the query node other than its
         * "!left" and "!slot" links name forward slots, and incoming links map to the backward
         * partner of their slot; empty when no query node exists.
         */
        public Collection<Slot> getSlots() {
            ArrayList<Slot> al = new ArrayList<Slot>();
            Node qNode = theo0.getQueryNode(node, slot);
            if (qNode == null) {return al;}
            RelationshipType qLeftType = DynamicRelationshipType.withName(NODE_QUERY_LEFT_KEY);
            RelationshipType qSlotType = DynamicRelationshipType.withName(NODE_QUERY_SLOT_KEY);
            HashSet<Node> slotNodeSet = new HashSet<Node>();

            for (Relationship rel : qNode.getRelationships(Direction.OUTGOING)) {
                if (rel.isType(qLeftType) || rel.isType(qSlotType)) {
                    continue;
                }
                N4JSlot subSlot = (N4JSlot) theo0.getSlot(rel.getType().name());
                if (subSlot != null) {
                    slotNodeSet.add(subSlot.node);
                }
            }

            // Incoming "!"-prefixed links, such as another query's "!left", are skipped.
            for (Relationship rel : qNode.getRelationships(Direction.INCOMING)) {
                if (rel.getType().name().startsWith(KEY_STARTING_STRING)) {
                    continue;
                }
                N4JSlot backwardSlot = (N4JSlot) theo0.getSlot(rel.getType().name());
                if (backwardSlot != null) {
                    if (backwardSlot.node.hasProperty(NODE_INVERSE_KEY)) {
                        N4JSlot subSlot = (N4JSlot) theo0.getSlot
                            ((String) backwardSlot.node.getProperty(NODE_INVERSE_KEY));
                        if (subSlot != null) {
                            slotNodeSet.add(subSlot.node);
                        }
                    } else if (backwardSlot.node.hasProperty(NODE_SLAVE_KEY)) {
                        N4JSlot subSlot = (N4JSlot) theo0.getSlot
                            ((String) backwardSlot.node.getProperty(NODE_SLAVE_KEY));
                        if (subSlot != null) {
                            slotNodeSet.add(subSlot.node);
                        }
                    }
                }
            }

            for (Node n : slotNodeSet) {
                al.add(new N4JSlot(n, theo0));
            }
            return al;
        }

        /**
         * Slots whose values include this query node, worked out like getSlots with the directions
         * swapped.
         */
        public Collection<Slot> getReferringSlots() {
            ArrayList<Slot> al = new ArrayList<Slot>();
            Node qNode = theo0.getQueryNode(node, slot);
            if (qNode == null) {return al;}
            RelationshipType qLeftType = DynamicRelationshipType.withName(NODE_QUERY_LEFT_KEY);
            RelationshipType qSlotType = DynamicRelationshipType.withName(NODE_QUERY_SLOT_KEY);
            HashSet<Node> slotNodeSet = new HashSet<Node>();

            for (Relationship rel : qNode.getRelationships(Direction.INCOMING)) {
                if (rel.isType(qLeftType) || rel.isType(qSlotType)) {
                    continue;
                }
                N4JSlot subSlot = (N4JSlot) theo0.getSlot(rel.getType().name());
                if (subSlot != null) {
                    slotNodeSet.add(subSlot.node);
                }
            }

            for (Relationship rel : qNode.getRelationships(Direction.OUTGOING)) {
                if (rel.isType(qLeftType) || rel.isType(qSlotType)) {
                    continue;
                }
                N4JSlot backwardSlot = (N4JSlot) theo0.getSlot(rel.getType().name());
                if (backwardSlot != null) {
                    if (backwardSlot.node.hasProperty(NODE_INVERSE_KEY)) {
                        N4JSlot subSlot = (N4JSlot) theo0.getSlot
                            ((String) backwardSlot.node.getProperty(NODE_INVERSE_KEY));
                        if (subSlot != null) {
                            slotNodeSet.add(subSlot.node);
                        }
                    } else if (backwardSlot.node.hasProperty(NODE_SLAVE_KEY)) {
                        N4JSlot subSlot = (N4JSlot) theo0.getSlot
                            ((String) backwardSlot.node.getProperty(NODE_SLAVE_KEY));
                        if (subSlot != null) {
                            slotNodeSet.add(subSlot.node);
                        }
                    }
                }
            }

            for (Node n : slotNodeSet) {
                al.add(new N4JSlot(n, theo0));
            }
            return al;
        }

        /**
         * Beliefs of (entity slot). For a slot with "!inverse", links are stored reversed under
         * the master's name, so incoming master-named links are walked; for a forward slot,
         * outgoing links named after it. A link that is a half of an instantiated belief, matched
         * against that belief node's stored ids, is wrapped as the belief node; any other link
         * becomes a non-instantiated belief whose node is the slot node. Each call builds a new
         * list.
         */
        public Iterable<Belief> getBeliefs() {
            ArrayList<Belief> al = new ArrayList<Belief>();

            if (slot.hasProperty(NODE_INVERSE_KEY)) {
                RelationshipType relType = DynamicRelationshipType.
                    withName((String) slot.getProperty(NODE_INVERSE_KEY));

                // For example (X specializations) finds Y through a stored link Y
                // -[generalizations]-> X.
                for (Relationship rel : node.getRelationships
                         (Direction.INCOMING, new RelationshipType[]{relType})) {
                    if (rel.getStartNode().getProperty(NODE_TYPE_KEY).equals("belief")
                        && rel.getId() == ((long[]) rel.getStartNode().getProperty(NODE_VALUE_KEY))[1]) {
                        al.add(new N4JBelief(rel.getStartNode(), rel, node, theo0));
                    } else {
                        al.add(new N4JBelief
                               (((N4JSlot)theo0.getSlot(
                                     (String) slot.getProperty(NODE_INVERSE_KEY))).node,
                                rel, node, theo0));
                    }
                }

                // A slot that is also a master, as "inverse" is for itself, stores its own links
                // outward as well, so those are added.
                if (slot.hasProperty(NODE_SLAVE_KEY)) {
                    for (Relationship rel : node.getRelationships
                             (Direction.OUTGOING, new RelationshipType[]{relType})) {
                        if (rel.getEndNode().getProperty(NODE_TYPE_KEY).equals("belief")
                            && rel.getId() == ((long[]) rel.getEndNode().getProperty(NODE_VALUE_KEY))[0]) {
                            Relationship otherRel = theo0.getBeliefPartnerRel(rel);
                            al.add(new N4JBelief(rel.getEndNode(), otherRel, node, theo0));
                        } else {
                            al.add(new N4JBelief(slot, rel, node, theo0));
                        }
                    }
                }
            } else {
                // Forward slot: the link type is the slot's own name.
                RelationshipType relType = DynamicRelationshipType.
                    withName((String) slot.getProperty(NODE_VALUE_KEY));

                for (Relationship rel : node.getRelationships
                         (Direction.OUTGOING, new RelationshipType[]{relType})) {
                    // The outgoing link must be the left half, stored at [0], for the end node to
                    // be its belief node.
                    if (rel.getEndNode().getProperty(NODE_TYPE_KEY).equals("belief")
                        && rel.getId() == ((long[]) rel.getEndNode().getProperty(NODE_VALUE_KEY))[0]) {
                        Relationship otherRel = theo0.getBeliefPartnerRel(rel);
                        al.add(new N4JBelief(rel.getEndNode(), otherRel, node, theo0));
                    } else {
                        al.add(new N4JBelief(slot, rel, node, theo0));
                    }
                }
            }
            return al;
        } 

        /**
         * Beliefs whose values include this query node under the inner slot, using the same rules
         * as N4JEntity.getReferringBeliefs applied to the query node; empty when no query node
         * exists.
         */
        public Collection<Belief> getReferringBeliefs(Slot innerSlot) {
    	    if (!(innerSlot instanceof N4JSlot)) {
        	throw new RuntimeException("Got a foreign slot " + innerSlot + " of class " +
        				   innerSlot.getClass().getName());
    	    }
    	    N4JSlot subSlot = (N4JSlot) innerSlot;
    	    ArrayList<Belief> al = new ArrayList<Belief>();
    	    Node qNode = theo0.getQueryNode(this.node, slot);
    	    if (qNode == null) {
        	return al;
    	    }
    	    if (subSlot.node.hasProperty(NODE_INVERSE_KEY)) {
        	RelationshipType relType = DynamicRelationshipType
        	    .withName((String) subSlot.node.getProperty(NODE_INVERSE_KEY));
        	for (Relationship rel : qNode.getRelationships(relType, Direction.OUTGOING)) {
        	    if (rel.getEndNode().getProperty(NODE_TYPE_KEY).equals("belief")
        		&& ((long[]) rel.getEndNode().getProperty(NODE_VALUE_KEY))[0] == rel.getId()) {
        		Relationship otherRel = theo0.getBeliefPartnerRel(rel);
        		al.add(new N4JBelief(rel.getEndNode(), otherRel, otherRel.getEndNode(), theo0));
        	    } else {
        		Node slotNode = ((N4JSlot)theo0.getSlot(relType.name())).node;
        		al.add(new N4JBelief(slotNode, rel, rel.getEndNode(), theo0));
        	    }
        	}
        	if (subSlot.node.hasProperty(NODE_SLAVE_KEY)) {
        	    for (Relationship rel : qNode.getRelationships(relType, Direction.INCOMING)) {
        		if (rel.getStartNode().getProperty(NODE_TYPE_KEY).equals("belief")
        		    && ((long[]) rel.getStartNode().getProperty(NODE_VALUE_KEY))[1] == rel.getId()) {
        		    Relationship otherRel = theo0.getBeliefPartnerRel(rel);
        		    al.add(new N4JBelief(rel.getStartNode(), rel, otherRel.getStartNode(), theo0));
        		} else {
        		    Node slotNode = ((N4JSlot)theo0.getSlot(relType.name())).node;
        		    al.add(new N4JBelief(slotNode, rel, rel.getStartNode(), theo0));
        		}
        	    }
        	}
    	    } else {
        	RelationshipType relType = DynamicRelationshipType
        	    .withName((String) subSlot.node.getProperty(NODE_VALUE_KEY));
        	for (Relationship rel : qNode.getRelationships(relType, Direction.INCOMING)) {
        	    if (rel.getStartNode().getProperty(NODE_TYPE_KEY).equals("belief")
        		&& ((long[]) rel.getStartNode().getProperty(NODE_VALUE_KEY))[1] == rel.getId()) {
        		Relationship otherRel = theo0.getBeliefPartnerRel(rel);
        		al.add(new N4JBelief(rel.getStartNode(), rel, otherRel.getStartNode(), theo0));
        	    } else {
        		Node slotNode = ((N4JSlot)theo0.getSlot(relType.name())).node;
        		al.add(new N4JBelief(slotNode, rel, rel.getStartNode(), theo0));
        	    }
        	}
    	    }
    	    return al;
        }

        /**
         * Adds value unless present: each branch first scans current beliefs for an equal value
         * and returns false on a match, then links the query entity to a node for the value with
         * createSimpleRelationship, which reverses the link for inverse slots; true when a link
         * was made.
         */
        public boolean addValue(RTWValue value) {
            if (value instanceof Entity) {
                if (!(value instanceof N4JEntity)) {
                    throw new RuntimeException("Got a foreign entity " + value + " of class " + value.getClass().getName());
                }
                N4JEntity entity = (N4JEntity) value;
                // An existing value node is linked directly, and the duplicate test compares raw
                // stored properties.
                if (entity instanceof N4JValueEntity) {
                    // if the value is already present, no change is needed
                    Object val = entity.node.getProperty(NODE_VALUE_KEY);
                    for (Belief b : getBeliefs()) {
                        Node otherNode = ((N4JBelief) b).getOtherNode(node);
                        if (otherNode.getProperty(NODE_TYPE_KEY).equals("value") &&
                            otherNode.getProperty(NODE_VALUE_KEY).equals(val)) {
                            return false;
                        }
                    }
                    theo0.createSimpleRelationship(node, entity.node, slot);
                } else if (entity instanceof N4JQuery) {
                    // if the value is already present, no change is needed
                    Node qNode = theo0.createQueryNode(entity.node, ((N4JQuery)entity).slot);
                    // The value's query node is created before the duplicate scan, so even a value
                    // already present leaves a query node behind.
                    for (Belief b : getBeliefs()) {
                        Node otherNode = ((N4JBelief) b).getOtherNode(node);
                        if (otherNode.equals(qNode)) {
                            return false;
                        }
                    }
                    theo0.createSimpleRelationship(node, qNode, slot);
                } else if (entity instanceof N4JBelief) {
                    // An entity may have a belief as a value; we instantiate the
                    // existing belief in order to have something to link to.
                    entity = theo0.instantiateBelief((N4JBelief) entity);
                    // if the value is already present, no change is needed
                    for (Belief b : getBeliefs()) {
                        Node otherNode = ((N4JBelief) b).getOtherNode(node);
                        if (otherNode.equals(entity.node)) {
                            return false;
                        }
                    }
                    theo0.createSimpleRelationship(node, entity.node, slot);
                } else {
                    for (Belief b : getBeliefs()) {
                        Node otherNode = ((N4JBelief) b).getOtherNode(node);
                        if (otherNode.equals(entity.node)) {
                            return false;
                        }
                    }
                    theo0.createSimpleRelationship(node, entity.node, slot);
                    // Schema side effects: adding slot T to (S inverse) with S a slot pairs them
                    // through makeInverse with S as master; adding a slot to (P generalizations)
                    // where P is a non-slot primitive marks P and everything below it as slots.
                    if (slot.getProperty(NODE_VALUE_KEY).equals("inverse")
                        && ((N4JEntity)getQueryEntity()).node.hasProperty(NODE_ISSLOT_KEY)
                        && entity.node.hasProperty(NODE_ISSLOT_KEY)) {
                        theo0.makeInverse((N4JSlot) getQueryEntity(), (N4JSlot) entity);
                    } else if (slot.getProperty(NODE_VALUE_KEY).equals("generalizations")
                               && entity.node.hasProperty(NODE_ISSLOT_KEY)
                               && ((N4JEntity)getQueryEntity()).node.getProperty(NODE_TYPE_KEY).equals("primitive")
                               && ! ((N4JEntity)getQueryEntity()).node.hasProperty(NODE_ISSLOT_KEY)) {
                        // recursiveSlotify writes properties, so it runs in a transaction that
                        // commits when it returns normally.
                        Transaction tx = neo4jdb.beginTx();
                        try {
                            theo0.recursiveSlotify(((N4JEntity) getQueryEntity()).node);
                            tx.success();
                        } finally {
                            tx.finish();
                        }
                    }
                }
        	return true;
            } else if (value instanceof RTWListValue) {
                // if the value is already present, no change is needed
                for (Belief b : getBeliefs()) {
                    Node otherNode = ((N4JBelief) b).getOtherNode(node);
                    if (otherNode.getProperty(NODE_TYPE_KEY).equals("list")) {
                        N4JListEntity listEntity = new N4JListEntity(otherNode, theo0);
                        if (listEntity.equals(value)) {
                            return false;
                        }
                    }
                }
                // Lists are compared element-wise with stored list nodes; a new value always gets
                // a fresh list node, even if an equal list is stored elsewhere.
                theo0.createSimpleRelationship(node, theo0.createListEntity((RTWListValue) value).node, slot);
                return true;
            } else {
                // if the value is already present, no change is needed
                for (Belief b : getBeliefs()) {
            	    Node otherNode = ((N4JBelief) b).getOtherNode(node);
            	    if (otherNode.getProperty(NODE_TYPE_KEY).equals("value") &&
            		value.equals(otherNode.getProperty(NODE_VALUE_KEY))) {
            		return false;
            	    }
                }
                // Each new scalar gets its own value node, so equal values under different queries
                // do not share nodes.
                theo0.createSimpleRelationship(node, theo0.createValueEntity(value).node, slot);
                return true;
            }
        }

        /**
         * Non-RTW objects are compared against, and stored as, the raw property, so they must be
         * types Neo4j can store.
         */
        public boolean addValue(Object value) {
            if (value instanceof RTWValue) {
                return addValue((RTWValue) value); // recurse
            }
            // if the value is already present, no change is needed
                for (Belief b : getBeliefs()) {
            	    Node otherNode = ((N4JBelief) b).getOtherNode(node);
            	    if (otherNode.getProperty(NODE_TYPE_KEY).equals("value") &&
            		value.equals(otherNode.getProperty(NODE_VALUE_KEY))) {
            		return false;
            	    }
                }
                theo0.createSimpleRelationship(node, theo0.createValueEntity(value).node, slot);
                return true;
        }

        /**
         * Same dispatch and duplicate checks as addValue(RTWValue), returning the existing belief
         * on a match or else a new non-instantiated belief over the fresh link with the slot node
         * as its node.
         */
        public Belief addValueAndGetBelief(RTWValue value) {
        	if (value instanceof Entity) {
                    if (!(value instanceof N4JEntity)) {
                        throw new RuntimeException("Got a foreign entity " + value + " of class " + value.getClass().getName());
                    }
                    N4JEntity entity = (N4JEntity) value;
                    if (entity instanceof N4JValueEntity) {
                        // if the value is already present, return the belief for the existing value
                        Object val = entity.node.getProperty(NODE_VALUE_KEY);
                        for (Belief b : getBeliefs()) {
                            Node otherNode = ((N4JBelief) b).getOtherNode(node);
                            if (otherNode.getProperty(NODE_TYPE_KEY).equals("value") &&
                                otherNode.getProperty(NODE_VALUE_KEY).equals(val)) {
                                return b;
                            }
                        }
                        Relationship newRel = theo0.createSimpleRelationship(node, entity.node, slot);
                        return new N4JBelief(slot, newRel, node, theo0);
                    } else if (entity instanceof N4JQuery) {
                        // if the value is already present, return the belief for the existing value
                        Node qNode = theo0.createQueryNode(entity.node, ((N4JQuery)entity).slot);
                        for (Belief b : getBeliefs()) {
                            Node otherNode = ((N4JBelief) b).getOtherNode(node);
                            if (otherNode.equals(qNode)) {
                                return b;
                            }
                        }
                        Relationship newRel = theo0.createSimpleRelationship(node, qNode, slot);
                        return new N4JBelief(slot, newRel, node, theo0);
                    } else if (entity instanceof N4JBelief) {
                        // An entity may have a belief as a value; we instantiate the
                        // existing belief in order to have something to link to.
                        entity = theo0.instantiateBelief((N4JBelief) entity);
                        // if the value is already present, return existing belief
                        for (Belief b : getBeliefs()) {
                            Node otherNode = ((N4JBelief) b).getOtherNode(node);
                            if (otherNode.equals(entity.node)) {
                                return b;
                            }
                        }
                        Relationship newRel = theo0.createSimpleRelationship(node, entity.node, slot);
                        return new N4JBelief(slot, newRel, node, theo0);
                    } else {
                        for (Belief b : getBeliefs()) {
                            Node otherNode = ((N4JBelief) b).getOtherNode(node);
                            if (otherNode.equals(entity.node)) {
                                return b;
                            }
                        }
                        Relationship newRel = theo0.createSimpleRelationship(node, entity.node, slot);
                        if (slot.getProperty(NODE_VALUE_KEY).equals("inverse")
                            && ((N4JEntity)getQueryEntity()).node.hasProperty(NODE_ISSLOT_KEY)
                            && entity.node.hasProperty(NODE_ISSLOT_KEY)) {
                            theo0.makeInverse((N4JSlot) getQueryEntity(), (N4JSlot) entity);
                        } else if (slot.getProperty(NODE_VALUE_KEY).equals("generalizations")
                                   && entity.node.hasProperty(NODE_ISSLOT_KEY)
                                   && ((N4JEntity)getQueryEntity()).node.getProperty(NODE_TYPE_KEY).equals("primitive")
                                   && ! ((N4JEntity)getQueryEntity()).node.hasProperty(NODE_ISSLOT_KEY)) {
                            Transaction tx = neo4jdb.beginTx();
                            try {
                                theo0.recursiveSlotify(((N4JEntity) getQueryEntity()).node);
                                tx.success();
                            } finally {
                                tx.finish();
                            }
                        }
                        return new N4JBelief(slot, newRel, node, theo0);
                    }
                } else if (value instanceof RTWListValue) {
                    // if the value is already present, return the belief for the existing value
                    for (Belief b : getBeliefs()) {
                        Node otherNode = ((N4JBelief) b).getOtherNode(node);
                        if (otherNode.getProperty(NODE_TYPE_KEY).equals("list")) {
                            N4JListEntity listEntity = new N4JListEntity(otherNode, theo0);
                            if (listEntity.equals(value)) {
                        	return b;
                            }
                        }
                    }
                    Relationship newRel = theo0.createSimpleRelationship(node, theo0
                                                                         .createListEntity((RTWListValue) value).node, slot);
                    return new N4JBelief(slot, newRel, node, theo0);
                } else {
                    // if the value is already present, return the belief for the existing value
                    for (Belief b : getBeliefs()) {
                        Node otherNode = ((N4JBelief) b).getOtherNode(node);
                        if (otherNode.getProperty(NODE_TYPE_KEY).equals("value") &&
                            value.equals(otherNode.getProperty(NODE_VALUE_KEY))) {
                            return b;
                        }
                    }
                    Relationship newRel = theo0.createSimpleRelationship
                        (node, theo0.createValueEntity(value).node, slot);
                    return new N4JBelief(slot, newRel, node, theo0);
                }
        }

        public Belief addValueAndGetBelief(Object value) {
	    if (value instanceof RTWValue) {
		return addValueAndGetBelief((RTWValue) value); // recurse
	    }
	    for (Belief b : getBeliefs()) {
		Node otherNode = ((N4JBelief) b).getOtherNode(node);
		if (otherNode.getProperty(NODE_TYPE_KEY).equals("value") &&
		    value.equals(otherNode.getProperty(NODE_VALUE_KEY))) {
		    return b;
		}
	    }
	    Relationship newRel = theo0.createSimpleRelationship
		(node, theo0.createValueEntity(value).node, slot);
	    return new N4JBelief(slot, newRel, node, theo0);
	}

        /**
         * Linear scan comparing each belief's value with value; null when nothing matches.
         */
        public Belief getBelief(RTWValue value) {
            for (Belief b : getBeliefs()) {
                if (b.getBeliefValue().equals(value)) {
                    return b;
                }
            }
            return null;
        }

	public Belief getBelief(Object value) {
	    for (Belief b : getBeliefs()) {
		if (b.getBeliefValue().equals(value)) {
		    return b;
		}
	    }
	    return null;
	}

        /**
         * Deletes only the first matching belief and reports whether deleteEntity changed
         * anything; false when no value matches.
         */
        public boolean deleteValue(RTWValue value) {
            for (Belief b : getBeliefs()) {
                if (b.getBeliefValue().equals(value)) {
                    return theo0.deleteEntity(b);
                }
            }
            return false; // no belief found to delete
        }

	public boolean deleteValue(Object value) {
	    for (Belief b : getBeliefs()) {
		if (b.getBeliefValue().equals(value)) {
		    return theo0.deleteEntity(b);
		}
	    }
	    return false; // no belief found to delete
	}

        /**
         * Wrappers are rebuilt from the nodes on each call.
         */
        public Entity getQueryEntity() {
            return theo0.entityFromNode(node);
        }
    
        public Slot getQuerySlot() {
            return new N4JSlot(slot, theo0);
        }

        /**
         * Debug form "[v1, v2]" of the values in belief order, using each value's toString.
         */
        public String dump() {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            sb.append("[");
            for (Belief b : getBeliefs()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(b.getBeliefValue());
            }
            sb.append("]");
            return sb.toString();
        }

        /**
         * For example "(everything specializations)".
         */
        public String getTheoString() {
            N4JEntity e = (N4JEntity) getQueryEntity();
            N4JSlot s = (N4JSlot) getQuerySlot();
            return String.format("(%s %s)", e.getTheoString(), s.getTheoString());
        }

        /**
         * Works on a fresh belief list, so deletions do not disturb the loop; true if any belief
         * was removed.
         */
        public boolean deleteAllBeliefs() {
            int count = 0;
            for (Belief b : getBeliefs()) {
        	if (theo0.deleteEntity(b)) {
        	    count += 1;
        	}
            }
            return count > 0;
        }

        /**
         * Counts the same links getBeliefs walks, without building beliefs; X with two outgoing
         * generalizations links gives 2 for (X generalizations).
         */
        public int getNumValues() {
            int count = 0;
            if (slot.hasProperty(NODE_INVERSE_KEY)) {
                RelationshipType relType = DynamicRelationshipType
                    .withName((String) slot.getProperty(NODE_INVERSE_KEY));
                for (Relationship rel : node.getRelationships(Direction.INCOMING, new RelationshipType[]{relType})) {
                    count += 1;
                }
                if (slot.hasProperty(NODE_SLAVE_KEY)) {
                    for (Relationship rel : node.getRelationships(Direction.OUTGOING, new RelationshipType[]{relType})) {
                        count += 1;
                    }
                }
            } else {
                RelationshipType relType = DynamicRelationshipType.
                    withName((String) slot.getProperty(NODE_VALUE_KEY));
                for (Relationship rel : node.getRelationships(Direction.OUTGOING, new RelationshipType[]{relType})) {
                    count += 1;
                }
            }
            return count;
        }


        // RTWBag methods, delegated to the inner bag

        public Iterable<RTWBooleanValue> boolIter() {
            // This and the RTWBag methods below all go through iBag, whose values come from iter.
            return iBag.boolIter();
        }

        public boolean contains(RTWValue v) {
            return iBag.contains(v);
        }

        public Iterable<RTWDoubleValue> doubleIter() {
            return iBag.doubleIter();
        }
    

        public Iterable<Entity> entityIter() {
            return iBag.entityIter();
        }

        public Iterable<RTWIntegerValue> intIter() {
            return iBag.intIter();
        }

        public Boolean intoBool() {
            return iBag.intoBool();
        }

        public Double intoDouble() {
            return iBag.intoDouble();
        }
    
        public Integer intoInt() {
            return iBag.intoInt();
        }

        public RTWValue intoScalar() {
            return iBag.intoScalar();
        }

        public String intoString() {
            return iBag.intoString();
        }

        public boolean isBool() {
            return iBag.isBool();
        }

        public boolean isDouble() {
            return iBag.isDouble();
        }

        public boolean isEmpty() {
            return iBag.isEmpty();
        }

        public boolean isEntity() {
            return iBag.isEntity();
        }

        public Entity intoEntity() {
            return iBag.intoEntity();
        }

        public boolean isInt() {
            return iBag.isInt();
        }

        public boolean isScalar() {
            return iBag.isScalar();
        }

        public boolean isString() {
            return iBag.isString();
        }

        /**
         * Values appear in getBeliefs order and are collected anew on each call.
         */
        public Iterable<RTWValue> iter() {
            // the values are those of the beliefs (the inner bag reads them from here)
            ArrayList<RTWValue> vl = new ArrayList<RTWValue>();
            for (Belief b : getBeliefs()) {
                vl.add(b.getBeliefValue());
            }
            return vl;
        }

        public boolean needBool() {
            return iBag.needBool();
        }
    
        public double needDouble() {
            return iBag.needDouble();
        }

        public Entity needEntity() {
            return iBag.needEntity();
        }
    
        public int needInt() {
            return iBag.needInt();
        }

        public RTWValue needScalar() {
            return iBag.needScalar();
        }

        public String needString() {
            return iBag.needString();
        }

        public Iterable<RTWStringValue> stringIter() {
            return iBag.stringIter();
        }
    }

    /**
     * Belief (entity slot value) in two forms. Non-instantiated: relationship is the single
     * slot-named link and node is a slot node of type "primitive". Instantiated: node is a
     * "belief" node between a left half and a right half, and relationship holds the right half,
     * leaving the belief node. leftNode is the end from which the belief is viewed, and methods
     * test node's type to pick the form.
     */
    protected class N4JBelief extends N4JEntity implements Belief {
    
        Relationship relationship;
        Node leftNode;

        N4JBelief(Node node, Relationship relationship_in, Node leftNode_in, N4JTheo0 theo0) {
            super(node, theo0);
            relationship = relationship_in;
            leftNode = leftNode_in;
        }
    
        /**
         * A relationship id of 42 gives -42.
         */
        public long getId() {
            // to maintain the convention that positive IDs are for Entities
            // and negative IDs are for Beliefs, we return the negative of the
            // relationship ID
            return -relationship.getId();
        }

        public boolean isBelief() {
            return true;
        }

        public Belief toBelief() {
            return this;
        }

        /**
         * Mixes the node, outer store, leftNode and relationship, matching the fields equals
         * compares.
         */
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((leftNode == null) ? 0 : leftNode.hashCode());
            result = prime * result + ((relationship == null) ? 0 : relationship.hashCode());
            return result;
        }

        /**
         * Needs super.equals (same node) plus the same outer store, leftNode and relationship, so
         * a belief and its mirror image are unequal.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!super.equals(obj))
                return false;
            if (!(obj instanceof N4JBelief))
                return false;
            N4JBelief other = (N4JBelief) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (leftNode == null) {
                if (other.leftNode != null)
                    return false;
            } else if (!leftNode.equals(other.leftNode))
                return false;
            if (relationship == null) {
                if (other.relationship != null)
                    return false;
            } else if (!relationship.equals(other.relationship))
                return false;
            return true;
        }

        public String toString() {
            return getTheoString();
        }

        /**
         * Far end seen from nearEndNode. Instantiated: with relationship as the right half B to R
         * and its partner L to B, R gives L and L gives R, and any other node throws.
         * Non-instantiated: the end node when nearEndNode starts the link, otherwise the start
         * node.
         */
        protected Node getOtherNode(Node nearEndNode) {
            if (node.getProperty(NODE_TYPE_KEY).equals("belief")) {
                // instantiated belief; other node is belief partner
                Relationship otherRel = theo0.getBeliefPartnerRel(relationship);
                if (relationship.getEndNode().equals(nearEndNode)) {
                    return otherRel.getStartNode();
                } else if (otherRel.getStartNode().equals(nearEndNode)){
                    return relationship.getEndNode();
                } else {
                    throw new RuntimeException(String.format("Node %s is not an end node of %s",
                            					     nearEndNode, this));
                }
            } else {
                // non-instantiated belief: other node is on relationship end
                if (relationship.getStartNode().equals(nearEndNode)) {
                    return relationship.getEndNode();
                } else {
                    return relationship.getStartNode();
                }
            }
        }

  	/**
  	 * Queries on a belief need a node, so a non-instantiated belief is instantiated first, which
  	 * rewrites this object's node and relationship in place.
  	 */
  	public Query getQuery(Slot rawSlot) {
            if (!(rawSlot instanceof N4JSlot)) {
                throw new RuntimeException("Got a foreign slot " + rawSlot + " of class " + rawSlot.getClass().getName());
            }
            N4JSlot slot = (N4JSlot) rawSlot;
            if (node.getProperty(NODE_TYPE_KEY).equals("belief")) {
                return new N4JQuery(node, slot.node, theo0);
            } else {
                N4JBelief newB = theo0.instantiateBelief(this);
                // node changed, as side effect of instantiating belief
                return new N4JQuery(newB.node, slot.node, theo0);
            }
	}

        /**
         * For a belief node, outgoing links other than its right half name forward slots of the
         * belief as an entity, and incoming links other than its left half give backward partners;
         * a non-instantiated belief has no slots.
         */
        public Collection<Slot> getSlots() {
            ArrayList<Slot> al = new ArrayList<Slot>();
            if (node.getProperty(NODE_TYPE_KEY).equals("belief")) {
                // collect the slot nodes in a set so that each slot is returned once
                HashSet<Node> slotNodeSet = new HashSet<Node>();
                for (Relationship rel : node.getRelationships(Direction.OUTGOING)) {
                    if (((long[]) node.getProperty(NODE_VALUE_KEY))[1] != rel.getId()) {
                        N4JSlot s = (N4JSlot) theo0.getSlot(rel.getType().name());
                        slotNodeSet.add(s.node);
                    }
                }
                for (Relationship rel : node.getRelationships(Direction.INCOMING)) {
                    if (((long[]) node.getProperty(NODE_VALUE_KEY))[0] != rel.getId()) {
                        N4JSlot backwardSlot = (N4JSlot) theo0.getSlot(rel.getType().name());
                        if (backwardSlot != null) {
                            if (backwardSlot.node.hasProperty(NODE_INVERSE_KEY)) {
                                N4JSlot s = (N4JSlot) theo0.getSlot
                                    ((String) backwardSlot.node.getProperty(NODE_INVERSE_KEY));
                                if (s != null) {
                                    slotNodeSet.add(s.node);
                                }
                            } else if (backwardSlot.node.hasProperty(NODE_SLAVE_KEY)) {
                                N4JSlot s = (N4JSlot) theo0.getSlot
                                    ((String) backwardSlot.node.getProperty(NODE_SLAVE_KEY));
                                if (s != null) {
                                    slotNodeSet.add(s.node);
                                }
                            }
                        }
                    }
                }
                for (Node n : slotNodeSet) {
                    al.add(new N4JSlot(n, theo0));
                }
            } else {
                // non-instantiated beliefs have no slots; return the empty set
            }
            return al;
        }

        /**
         * Same walk as getSlots with directions swapped: incoming links other than the left half
         * name referring slots, outgoing links other than the right half give backward partners.
         */
        public Collection<Slot> getReferringSlots() {
            ArrayList<Slot> al = new ArrayList<Slot>();
            if (node.getProperty(NODE_TYPE_KEY).equals("belief")) {
                // collect the slot nodes in a set so that each slot is returned once
                HashSet<Node> slotNodeSet = new HashSet<Node>();
                for (Relationship rel : node.getRelationships(Direction.INCOMING)) {
                    if (((long[]) node.getProperty(NODE_VALUE_KEY))[0] != rel.getId()) {
                        N4JSlot s = (N4JSlot) theo0.getSlot(rel.getType().name());
                        slotNodeSet.add(s.node);
                    }
                }
                for (Relationship rel : node.getRelationships(Direction.OUTGOING)) {
                    if (((long[]) node.getProperty(NODE_VALUE_KEY))[1] != rel.getId()) {
                        N4JSlot backwardSlot = (N4JSlot) theo0.getSlot(rel.getType().name());
                        if (backwardSlot != null) {
                            if (backwardSlot.node.hasProperty(NODE_INVERSE_KEY)) {
                                N4JSlot s = (N4JSlot) theo0.getSlot
                                    ((String) backwardSlot.node.getProperty(NODE_INVERSE_KEY));
                                if (s != null) {
                                    slotNodeSet.add(s.node);
                                }
                            } else if (backwardSlot.node.hasProperty(NODE_SLAVE_KEY)) {
                                N4JSlot s = (N4JSlot) theo0.getSlot
                                    ((String) backwardSlot.node.getProperty(NODE_SLAVE_KEY));
                                if (s != null) {
                                    slotNodeSet.add(s.node);
                                }
                            }
                        }
                    }
                }
                for (Node n : slotNodeSet) {
                    al.add(new N4JSlot(n, theo0));
                }
            } else {
                // non-instantiated beliefs have no referring slots; return the empty set
            }
            return al;
        }

    
        /**
         * Same rules as N4JEntity.getReferringBeliefs applied to the belief node; a
         * non-instantiated belief has no referring beliefs.
         */
        public Collection<Belief> getReferringBeliefs(Slot rawSlot) {
            if (!(rawSlot instanceof N4JSlot)) {
                throw new RuntimeException("Got a foreign slot " + rawSlot + " of class " + rawSlot.getClass().getName());
            }
            N4JSlot nSlot = (N4JSlot) rawSlot;
            ArrayList<Belief> al = new ArrayList<Belief>();
            if (node.getProperty(NODE_TYPE_KEY).equals("belief")) {
                // instantiated belief
                if (nSlot.node.hasProperty(NODE_INVERSE_KEY)) {
                    RelationshipType relType = DynamicRelationshipType
                        .withName((String) nSlot.node.getProperty(NODE_INVERSE_KEY));
                    for (Relationship rel : node.getRelationships(relType, Direction.OUTGOING)) {
                        if (rel.getEndNode().getProperty(NODE_TYPE_KEY).equals("belief")
                            && ((long[]) rel.getEndNode().getProperty(NODE_VALUE_KEY))[0] == rel.getId()) {
                            Relationship otherRel = theo0.getBeliefPartnerRel(rel);
                            al.add(new N4JBelief(rel.getEndNode(), otherRel, otherRel.getEndNode(), theo0));
                        } else {
                            Node slotNode = ((N4JSlot)theo0.getSlot(relType.name())).node;
                            al.add(new N4JBelief(slotNode, rel, rel.getEndNode(), theo0));
                        }
                    }
                    if (nSlot.node.hasProperty(NODE_SLAVE_KEY)) {
                        for (Relationship rel : node.getRelationships(relType, Direction.INCOMING)) {
                            if (rel.getStartNode().getProperty(NODE_TYPE_KEY).equals("belief")
                                && ((long[]) rel.getStartNode().getProperty(NODE_VALUE_KEY))[1] == rel.getId()) {
                                Relationship otherRel = theo0.getBeliefPartnerRel(rel);
                                al.add(new N4JBelief(rel.getStartNode(), rel, otherRel.getStartNode(), theo0));
                            } else {
                                Node slotNode = ((N4JSlot)theo0.getSlot(relType.name())).node;
                                al.add(new N4JBelief(slotNode, rel, rel.getStartNode(), theo0));
                            }
                        }
                    }
                } else {
                    RelationshipType relType = DynamicRelationshipType
                        .withName((String) nSlot.node.getProperty(NODE_VALUE_KEY));
                    for (Relationship rel : node.getRelationships(relType, Direction.INCOMING)) {
                            if (rel.getStartNode().getProperty(NODE_TYPE_KEY).equals("belief")
                                && ((long[]) rel.getStartNode().getProperty(NODE_VALUE_KEY))[1] == rel.getId()) {
                                Relationship otherRel = theo0.getBeliefPartnerRel(rel);
                                al.add(new N4JBelief(rel.getStartNode(), rel, otherRel.getStartNode(), theo0));
                            } else {
                                Node slotNode = ((N4JSlot)theo0.getSlot(relType.name())).node;
                                al.add(new N4JBelief(slotNode, rel, rel.getStartNode(), theo0));
                            }
                        }
                }
            } else {
                // non-instantiated belief; return the empty set

            }
            return al;
        }

    
        /**
         * getQuery instantiates this belief, so the later instantiateBelief finds a belief node
         * and returns it unchanged; the duplicate scan compares belief values, and q.addValue
         * checks again.
         */
        public boolean addValue(Slot rawSlot, RTWValue value) {
            if (!(rawSlot instanceof N4JSlot)) {
                throw new RuntimeException("Got a foreign slot " + rawSlot + " of class " + rawSlot.getClass().getName());
            }
            N4JSlot slot = (N4JSlot) rawSlot;
            
            N4JQuery q = (N4JQuery) getQuery(slot);
            // go through getQuery() to handle the non-instantiated case
            for (Belief b : q.getBeliefs()) {
                if (b.getBeliefValue().equals(value)) {
                    return false;  // value already associated with the same slot for this node
                }
            }
            // the query uses the instantiated belief node as its entity
            N4JBelief newB = theo0.instantiateBelief(this);
            q = (N4JQuery) newB.getQuery(slot);
            return q.addValue(value);
        }

        /**
         * Accepts an N4JSlot or a slot name; any other object throws.
         */
        public boolean addValue(Object rawSlot, Object value) {
            N4JSlot slot = null;
            if (rawSlot instanceof Slot) {
                if (!(rawSlot instanceof N4JSlot)) {
                    throw new RuntimeException("Got a foreign slot " + rawSlot + " of class " + rawSlot.getClass().getName());
                }
                slot = (N4JSlot) rawSlot;
            } else if (rawSlot instanceof String) {
                slot = (N4JSlot) (theo0.getSlot((String) rawSlot));
                if (slot == null) {
                    throw new RuntimeException("No such slot " + (String) rawSlot);
                }
            } else {
                throw new RuntimeException("Got " + rawSlot + " when expecting a Slot");
            }
            N4JQuery q = (N4JQuery) getQuery(slot);
            // go through getQuery() to handle the non-instantiated case
            for (Belief b : q.getBeliefs()) {
                if (b.getBeliefValue().equals(value)) {
                    return false;  // value already associated with the same slot for this node
                }
            }
            // the query uses the instantiated belief node as its entity
            N4JBelief newB = theo0.instantiateBelief(this);
            q = (N4JQuery) newB.getQuery(slot);
            return q.addValue(value);
        }

        /**
         * Returns the matching existing belief on a duplicate, otherwise the belief of the new
         * link.
         */
        public Belief addValueAndGetBelief(Slot rawSlot, RTWValue value) {
    	    if (!(rawSlot instanceof N4JSlot)) {
        	throw new RuntimeException("Got a foreign slot " + rawSlot + " of class " + rawSlot.getClass().getName());
    	    }
    	    N4JSlot slot = (N4JSlot) rawSlot;
    	
    	    N4JQuery q = (N4JQuery) getQuery(slot);
    	    // go through getQuery() to handle the non-instantiated case
    	    for (Belief b : q.getBeliefs()) {
        	if (b.getBeliefValue().equals(value)) {
        	    return b;
        	}
    	    }
    	    // the query uses the instantiated belief node as its entity
    	    N4JBelief newB = theo0.instantiateBelief(this);
    	    q = (N4JQuery) newB.getQuery(slot);
    	    return q.addValueAndGetBelief(value);
        }

        /**
         * For example "(slot generalizations everything)".
         */
        public String getTheoString() {
            return String.format("(%s %s %s)", ((N4JEntity) getQueryEntity()).getTheoString(),
                                 ((N4JSlot) getQuerySlot()).getTheoString(),
                                 valueToTheoString(getBeliefValue()));
        }

        /**
         * Query built from leftNode and the view-dependent query slot.
         */
        public Query getBeliefQuery() {
            return new N4JQuery(leftNode, ((N4JSlot)getQuerySlot()).node, theo0);
        }
    
        public RTWValue getBeliefValue() {
            // a value node gives a scalar RTWValue, a list node an RTWListValue;
            // otherwise it returns an Entity
            Node valueNode = getOtherNode(leftNode);
            // Only Boolean, Double, Integer and String are accepted here; an array stored in a
            // value node throws, whereas BeliefBagWrapper converts arrays.
            if (valueNode.getProperty(NODE_TYPE_KEY).equals("value")) {
                Object o = valueNode.getProperty(NODE_VALUE_KEY);
                if (o instanceof Boolean) {
                    return new RTWBooleanValue((Boolean) o);
                } else if (o instanceof Double) {
                    return new RTWDoubleValue((Double) o);
                } else if (o instanceof Integer) {
                    return new RTWIntegerValue((Integer) o);
                } else if (o instanceof String) {
                    return new RTWStringValue((String) o);
                } else {
                    throw new RuntimeException("Hit value node with unexpected value " + o);
                }
            } else if (valueNode.getProperty(NODE_TYPE_KEY).equals("list")) {
                return (new N4JListEntity(valueNode, theo0)).getCanonicalList();
            } else {
                return theo0.entityFromNode(valueNode);
            }
        }

        public Entity getQueryEntity() {
            return theo0.entityFromNode(leftNode);
        }

        public Slot getQuerySlot() {
            // if the belief is seen from the end of the relationship, the query
            // slot is the backwards partner of the relationship's slot
            if (leftNode.equals(relationship.getEndNode())) {
                // For a link Y -[generalizations]-> X seen from X, generalizations has "!slave"
                // specializations, so the query slot is specializations; "!slave" is checked
                // first, so a self-inverse slot yields itself.
                N4JSlot forwardSlot = (N4JSlot) theo0.getSlot(relationship.getType().name());
                if (forwardSlot.node.hasProperty(NODE_SLAVE_KEY)) {
                    String slaveName = (String) forwardSlot.node.getProperty(NODE_SLAVE_KEY);
                    return theo0.getSlot(slaveName);
                } else if (forwardSlot.node.hasProperty(NODE_INVERSE_KEY)) {
                    String inverseName = (String) forwardSlot.node.getProperty(NODE_INVERSE_KEY);
                    return theo0.getSlot(inverseName);
                } else {
                    throw new RuntimeException("Backwards belief slot " + forwardSlot.getName()
                                               + " has no backwards name");
                }
            } else {
                return theo0.getSlot(relationship.getType().name());
            }
        }
    
        /**
         * True only when the query slot has a partner and the far end is neither a value nor a
         * list node.
         */
        public boolean hasMirrorImage() {
            N4JSlot qSlot = (N4JSlot) getQuerySlot();
            if (! (qSlot.node.hasProperty(NODE_INVERSE_KEY) || qSlot.node.hasProperty(NODE_SLAVE_KEY))) {
                return false;
            }
            Node otherNode = getOtherNode(leftNode);
            if (otherNode.getProperty(NODE_TYPE_KEY).equals("value")
                || otherNode.getProperty(NODE_TYPE_KEY).equals("list")) {
                return false;
            }
            return true;
        }

        /**
         * Same node and relationship viewed from the far end; for Y -[generalizations]-> X seen
         * from Y, the mirror is seen from X with slot specializations.
         */
        public Belief getMirrorImage() {
            if (! hasMirrorImage()) {
                throw new RuntimeException("No mirror image for the belief " + toString());
            }
            return new N4JBelief(node, relationship, getOtherNode(leftNode), theo0);
        }

        /**
         * Used by equals and hashCode so beliefs of different stores do not compare equal.
         */
        private N4JTheo0 getOuterType() {
            return N4JTheo0.this;
        }
    }

    /**
     * Named node registered in nodeIndex; getName returns its "!value" string, and equals accepts
     * any N4JPrimitiveEntity on the same node, so a slot wrapper and a primitive wrapper of one
     * node are equal.
     */
    public class N4JPrimitiveEntity extends N4JEntity implements PrimitiveEntity {
        // everything, slot, etc.
    	
        public N4JPrimitiveEntity(Node node, N4JTheo0 theo0) {
            super(node, theo0);
        }
    
        public boolean isPrimitiveEntity() {
            return true;
        }
    
        public PrimitiveEntity toPrimitiveEntity() {
            return this;
        }

        public String toString() {
            return getTheoString();
        }

        public String getName() {
            return (String) node.getProperty(NODE_VALUE_KEY);
        }

        public boolean equals(Object other) {
            if (other instanceof N4JPrimitiveEntity) {
                return ((N4JPrimitiveEntity)other).node.equals(node);
            } else {
                return false;
            }
        }
    }

    /**
     * Primitive marked with "!isslot"; the slot's behaviour lives in the query and belief code
     * that reads its "!inverse" and "!slave" properties.
     */
    public class N4JSlot extends N4JPrimitiveEntity implements Slot {

        public N4JSlot(Node node, N4JTheo0 theo0) {
            super(node, theo0);
        }
    
        public boolean isSlot() {
            return true;
        }

        public Slot toSlot() {
            return this;
        }

        public String toString() {
            return getTheoString();
        }
    }

    /**
     * Scalar value node; each accessor re-reads the stored property.
     */
    protected class N4JValueEntity extends N4JEntity {

        protected N4JValueEntity(Node node, N4JTheo0 theo0) {
            super(node, theo0);
        }

        /**
         * Maps the four storable scalar types back to RTW wrappers; any other stored type throws.
         */
        protected RTWValue getRTWValue() {
            Object o = node.getProperty(NODE_VALUE_KEY);
            if (o instanceof Boolean) {
                return new RTWBooleanValue((Boolean) o);
            } else if (o instanceof Double) {
                return new RTWDoubleValue((Double) o);
            } else if (o instanceof Integer) {
                return new RTWIntegerValue((Integer) o);
            } else if (o instanceof String) {
                return new RTWStringValue((String) o);
            } else {
                throw new RuntimeException("Found an unexpected value type in the value entity " + toString());
            }
        }

        public String toString() {
            return getTheoString();
        }

        public boolean isEntity() {
            return true;
        }

	public boolean asBoolean() {
	    return getRTWValue().asBoolean();
	}

	public double asDouble() {
	    return getRTWValue().asDouble();
	}

	public int asInteger() {
	    return getRTWValue().asInteger();
	}

	public String asString() {
	    return getRTWValue().asString();
	}

	public boolean isNull() {
	    return getRTWValue().isNull();
	}

	/**
	 * A stored Integer 3 renders as "i:3".
	 */
	public String getTheoString() {
	    return valueToTheoString(getRTWValue());
	}
    }

    /**
     * List node whose elements hang off "!contains" links ordered by "!listorder"; equality
     * compares contents, not nodes.
     */
    protected class N4JListEntity extends N4JEntity {
        protected N4JListEntity(Node node, N4JTheo0 theo0) {
            super(node, theo0);
        }

        public String toString() {
            return getTheoString();
        }

        /**
         * With a plain List the comparison runs that List's equals against the canonical list.
         */
        public boolean equals(Object other) {
            if (other instanceof N4JListEntity) {
                return getCanonicalList().equals(((N4JListEntity)other).getCanonicalList());
            } else if (other instanceof RTWListValue) {
                return getCanonicalList().equals((RTWListValue) other);
            } else if (other instanceof List) {
                return ((List) other).equals(getCanonicalList());
            } else {
                return false;
            }
        }

        /**
         * Links are gathered into a TreeMap keyed by "!listorder" so elements come back in order
         * whatever order Neo4j returns links in; links with orders 1 then 0 yield element 0 first.
         * A repeated order key keeps only the last link read. Values unwrap, nested lists recurse,
         * other nodes become entities.
         */
        protected RTWListValue getCanonicalList() {
            RelationshipType relType = DynamicRelationshipType.withName(NODE_LIST_CONTAINS_KEY);
            TreeMap<Integer, Node> contentsTree = new TreeMap<Integer, Node>();
            for (Relationship rel : node.getRelationships(Direction.OUTGOING, new RelationshipType[]{relType})) {
                contentsTree.put((Integer)(rel.getProperty(NODE_LIST_ORDER_KEY)), rel.getEndNode());
            }
            RTWListValue finalL = new RTWArrayListValue();
            for (Node n : contentsTree.values()) {
                // add this list element to finalL
                String nodeType = (String) n.getProperty(NODE_TYPE_KEY);
                if (nodeType.equals("value")) {
                    finalL.add((new N4JValueEntity(n, theo0)).getRTWValue());
                } else if (nodeType.equals("list")) {
                    finalL.add(((N4JListEntity) theo0.entityFromNode(n)).getCanonicalList());
                } else {
                    finalL.add(theo0.entityFromNode(n));
                }
            }
            return finalL;
        }
        
        public String getTheoString() {
            return valueToTheoString(getCanonicalList());
        }

        /**
         * Lists report false from isEntity.
         */
        public boolean isEntity() {
            return false;
        }
    }

    /**
     * Opens or creates the store at a directory and ensures its base schema: nodes everything and
     * slot, the slot-to-everything generalizations link, slots specializations, inverse,
     * maintaininverse and generalizations (paired with specializations), inverse paired with
     * itself, and primitive context under everything. Each step looks up what exists before
     * creating anything.
     */
    public N4JTheo0(String filename, boolean readOnly, boolean createFlag) {
    	// Settings are loaded from a fixed class name.
    	this.properties = Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager");
    	this.neo4jdb = null;
    	this.nodeIndex = null;
    	this.queryIndex = null;
    	File tf = new File(filename);
    	// A missing path is allowed only with createFlag, and an existing path must be a
    	// directory.
    	if (! (tf.exists() || createFlag)) {
    	    throw new RuntimeException("Database " + filename + " does not exist");
    	} else if (tf.exists() && ! tf.isDirectory()) {
    	    throw new RuntimeException("Database " + filename + " should be a directory name");
    	}
    	if (this.neo4jdb == null) {
    	    this.open(filename, readOnly);
    	}
        this.openDBLocation = filename;
        
        // Index handles and base schema are set up in this transaction; the helpers called below
        // open their own transactions while it is active.
        Transaction tx = this.neo4jdb.beginTx();
        try {
            nodeIndex = this.neo4jdb.index().forNodes("nodes");
            queryIndex = this.neo4jdb.index().forNodes("queries");
            HashMap<String, Node> baseNodes = new HashMap<String, Node>();
            
            // create or retrieve the "everything" and "slot" nodes
            for (String primName : new String[]{"everything", "slot"}) {
                // getSingle returns null when the name is not indexed yet.
                Node node = nodeIndex.get(NODE_INDEX_KEY, primName).getSingle();
                if (node == null) {
                    node = this.neo4jdb.createNode();
                    node.setProperty(NODE_TYPE_KEY, "primitive");
                    node.setProperty(NODE_VALUE_KEY, primName);
                    nodeIndex.add(node, NODE_INDEX_KEY, primName);
                }
                baseNodes.put(primName, node);
            }

            // The slot node is itself marked as a slot.
            if (! baseNodes.get("slot").hasProperty(NODE_ISSLOT_KEY)) {
                baseNodes.get("slot").setProperty(NODE_ISSLOT_KEY, true);
            }
            
            // create the "generalizations" link between "slot" and "everything"
            Node lNode = baseNodes.get("slot");
            Node rNode = baseNodes.get("everything");
            RelationshipType relType = DynamicRelationshipType.withName("generalizations");
            // Skipped when slot already has any outgoing generalizations link.
            if (! lNode.hasRelationship(relType, Direction.OUTGOING)) {
                lNode.createRelationshipTo(rNode, relType);
            }

            // create the basic slot objects
            Slot slotSlot =  new N4JSlot(baseNodes.get("slot"), this);
            // Each base slot specializes slot; generalizations becomes the master with
            // specializations as its slave.
            createSlot("specializations", slotSlot, null);
            N4JSlot inverseSlot = (N4JSlot) createSlot("inverse", slotSlot, null);
            createSlot("maintaininverse", slotSlot, null);
            createSlot("generalizations", slotSlot, "specializations");

            // "inverse" is its own inverse
            makeInverse(inverseSlot, inverseSlot);

            // context is created under everything.
            createPrimitiveEntity("context", new N4JPrimitiveEntity(baseNodes.get("everything"), this));
    	    tx.success();
        } finally {
            tx.finish();
        }
    }

    /**
     * Opens the embedded database at dirname; refuses to run while a database is open, needs an
     * existing directory in read-only mode, and wraps any failure in a RuntimeException naming the
     * call.
     */
    public void open(String dirname, boolean openInReadOnlyMode) {
    	try {
    	    Preconditions.checkNotNull(dirname);
    	    Preconditions.checkState(!isOpen(), "close open DB before calling setDbFilePath");
    	    File f = new File(dirname);
    	    if (openInReadOnlyMode) {
    		      Preconditions.checkArgument(f.exists(), "KB does not exist: %s", dirname);
    		      Preconditions.checkArgument(f.isDirectory(), "KB is not a directory: %s", dirname);
    	    }
    	    f = null;
    	    this.readOnly = openInReadOnlyMode;
    	    if (neo4jdb != null) {
    		      close();
    	    }
    	    if (readOnly) {
    		      this.neo4jdb = new EmbeddedReadOnlyGraphDatabase(dirname);
    	    } else {
                  this.neo4jdb = new EmbeddedGraphDatabase(dirname);
    	    }
    	    // Each open adds a JVM shutdown hook bound to that database instance.
    	    registerShutdownHook(this.neo4jdb);
    	    this.openDBLocation = dirname;
    	} catch (Exception e) {
    	    throw new RuntimeException("open(\"" + dirname + "\", " + openInReadOnlyMode + ")", e);
    	}
    }
  
    public boolean isOpen() {
        return this.neo4jdb != null;
    }

    /**
     * Throws IllegalStateException when the store is closed.
     */
    public boolean isReadOnly() {
        Preconditions.checkState(isOpen(), "Database not open.");
        return readOnly;
    }

    /**
     * Switches mode by closing and reopening the same directory, with no effect when already in
     * the requested mode; the location is copied first because close clears it.
     */
    public void setReadOnly(boolean makeReadOnly) {
        Preconditions.checkState(isOpen(), "Database is no open");
        if (makeReadOnly) {
            if (isReadOnly()) return;
            String currentLocation = this.openDBLocation;
            close();
            open(currentLocation, true);
        } else {
            if (! isReadOnly()) return;
            String currentLocation = this.openDBLocation;
            close();
            open(currentLocation, false);
        }
    }

    /**
     * null when the store is closed.
     */
    public String getFilename() {
        if (!isOpen()) return null;
        return openDBLocation;
    }

    /**
     * Only logs; no cache is kept.
     */
    public void flush(boolean sync) {
        logStats();
        if (!readOnly) {
            log.info("I would now flush and clear cache if we were using one.");
        }
    }

    public void logStats() {
    	log.debug("Neo4J Theo0 store: no stats to log");
    }

    /**
     * Throws when not open; any failure while shutting down is rethrown with a hint about another
     * process.
     */
    public void close() {
        Preconditions.checkState(isOpen(), "Database is not open.");
        flush(false);
        System.out.println();
        System.out.println("Shutting down database ...");
        try {
            shutDown();
            this.neo4jdb = null;
            this.openDBLocation = null;
        } catch (Exception e) {
            throw new RuntimeException("Could not shutdown Neo4j database. Is it open in another process? " + e);
        }
    }

    private void shutDown() {
    	neo4jdb.shutdown();
        neo4jdb = null;
    }

    /**
     * Static, so the hook holds only the database handle, not this store, and shuts that database
     * down at JVM exit.
     */
    private static void registerShutdownHook(final GraphDatabaseService graphDb) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                System.out.println("Closing");
                if (graphDb == null) {
                    System.out.println("neo4jdb is null on close");
                }
                System.out.flush();
                if (graphDb != null) {
                    graphDb.shutdown();
                }
            }
        });
    }

    /**
     * Returns the node indexed under name, or creates a primitive node linked by generalizations
     * to generalizationNode and indexes it; an existing node is returned as it is, without
     * checking or adding its generalization link. Creation failures are rethrown with the name.
     */
    protected Node createPrimitiveEntityNode(String name, Node generalizationNode) {
        Node node = nodeIndex.get(NODE_INDEX_KEY, name).getSingle();
        if (node == null) {
            Transaction tx = this.neo4jdb.beginTx();
            try {
                node = this.neo4jdb.createNode();
                node.setProperty(NODE_TYPE_KEY, "primitive");
                node.setProperty(NODE_VALUE_KEY, name);
                node.createRelationshipTo(generalizationNode,
                                          DynamicRelationshipType.withName("generalizations"));
                // putIfAbsent returns null when this node was indexed, otherwise the node already
                // there.
                Node newNode = nodeIndex.putIfAbsent(node, NODE_INDEX_KEY, name);
                if (newNode == null) {
                    tx.success();
                } else {
                    // another transaction beat us to it.  Abandon the creation
                    // of the new node, return the existing node
                    node = newNode;
                }
            } catch (Exception e) {
                throw new RuntimeException("Unable to create primitive node " + name + " : "  + e);
            } finally {
                tx.finish();
            }
        }
        return node;
    }

    public PrimitiveEntity createPrimitiveEntity(String name, Entity generalizationEntity) {
        if (generalizationEntity instanceof N4JEntity) {
            Node primNode = createPrimitiveEntityNode(name, ((N4JEntity) generalizationEntity).node);
            return new N4JPrimitiveEntity(primNode, this);
        } else {
            throw new RuntimeException("got a non-native generalization entity");
        }
    }

    /**
     * null for an unknown name; slot-marked nodes come back as N4JSlot.
     */
    public Entity getPrimitiveEntity(String name) {
        Node node = nodeIndex.get(NODE_INDEX_KEY, name).getSingle();
        if (node == null) {return null;}
        if (node.hasProperty(NODE_ISSLOT_KEY)) {
            return new N4JSlot(node, this);
        } else {
            return new N4JPrimitiveEntity(node, this);
        }
    }

    /**
     * Creates or reuses slot master under generalization (the "slot" node when null) and marks it
     * as a slot; when inverseSlave names a slot, that one is created or reused the same way and
     * paired with master by makeInverse, as in createSlot("generalizations", slot,
     * "specializations").
     */
    public Slot createSlot(String master, Slot generalization, String inverseSlave) {
        N4JSlot n4jGeneralization = null;
        if (generalization instanceof N4JSlot) {
            n4jGeneralization = (N4JSlot) generalization;
        } else if (generalization == null) {
            Node genNode = nodeIndex.get(NODE_INDEX_KEY, "slot").getSingle();
            if (genNode == null) {
                throw new RuntimeException("DB is damaged: the 'slot' node is not defined!");
            }
            n4jGeneralization = new N4JSlot(genNode, this);
        } else {
            throw new RuntimeException("Got a foreign slot " + generalization + " of class " +
                                       generalization.getClass().getName());
        }

        Transaction tx = this.neo4jdb.beginTx();
        N4JSlot slot = null;
        try {
            Node slotNode = createPrimitiveEntityNode(master, n4jGeneralization.node);
            if (!slotNode.hasProperty(NODE_ISSLOT_KEY)) {
                slotNode.setProperty(NODE_ISSLOT_KEY, true);
            }
            slot = new N4JSlot(slotNode, this);
            if (inverseSlave != null) {
                Node slaveSlotNode = createPrimitiveEntityNode(inverseSlave, n4jGeneralization.node);
                if (!slaveSlotNode.hasProperty(NODE_ISSLOT_KEY)) {
                    slaveSlotNode.setProperty(NODE_ISSLOT_KEY, true);
                }
                N4JSlot slaveSlot = new N4JSlot(slaveSlotNode, this);
                makeInverse(slot, slaveSlot);
            }
            tx.success();
        } finally {
            tx.finish();
        }
        return slot;
    }

    /**
     * Pairs masterSlot with slaveSlot by name: the slave gets "!inverse" = master name and the
     * master "!slave" = slave name, an "inverse" link is added unless the master already has one,
     * and maintaininverse values are attached, true on the master and false on the slave, with
     * only true when a slot is paired with itself. A non-primitive master, or one already paired,
     * throws.
     */
    protected void makeInverse(N4JSlot masterSlot, N4JSlot slaveSlot) {
        // The test accepts the pair in either order, so repeating an earlier call, or calling with
        // the arguments swapped, changes nothing.
        if ((masterSlot.node.hasProperty(NODE_SLAVE_KEY)
             && slaveSlot.node.hasProperty(NODE_INVERSE_KEY)
             && masterSlot.node.getProperty(NODE_SLAVE_KEY)
             .equals(slaveSlot.node.getProperty(NODE_VALUE_KEY))
             && slaveSlot.node.getProperty(NODE_INVERSE_KEY)
             .equals(masterSlot.node.getProperty(NODE_VALUE_KEY)))
            || (slaveSlot.node.hasProperty(NODE_SLAVE_KEY)
                && masterSlot.node.hasProperty(NODE_INVERSE_KEY)
                && slaveSlot.node.getProperty(NODE_SLAVE_KEY)
                .equals(masterSlot.node.getProperty(NODE_VALUE_KEY))
                && masterSlot.node.getProperty(NODE_INVERSE_KEY)
                .equals(slaveSlot.node.getProperty(NODE_VALUE_KEY)))) {
            // the two slots are already inverses of each other
            return;
        }
        if (!masterSlot.node.getProperty(NODE_TYPE_KEY).equals("primitive")) {
            throw new RuntimeException("master entity is not a primitive");
        } else if (masterSlot.node.hasProperty(NODE_SLAVE_KEY)) {
            throw new RuntimeException("master entity "
                                       + masterSlot.node.getProperty(NODE_VALUE_KEY)
                                       + " is already the inverse of "
                                       + masterSlot.node.getProperty(NODE_SLAVE_KEY));
        } else if (masterSlot.node.hasProperty(NODE_INVERSE_KEY)) {
            throw new RuntimeException("master entity "
                                       + masterSlot.node.getProperty(NODE_VALUE_KEY)
                                       + " is already the inverse of "
                                       + masterSlot.node.getProperty(NODE_INVERSE_KEY));
        } else {
            Transaction tx = this.neo4jdb.beginTx();
            try {
                slaveSlot.node.setProperty(NODE_INVERSE_KEY,
                                           masterSlot.node.getProperty(NODE_VALUE_KEY));
                masterSlot.node.setProperty(NODE_SLAVE_KEY,
                                            slaveSlot.node.getProperty(NODE_VALUE_KEY));
                // hasRelationship here looks in both directions.
                if (! masterSlot.node.hasRelationship
                        (DynamicRelationshipType.withName("inverse"))) {
            	    createSimpleRelationship(masterSlot.node, slaveSlot.node, ((N4JSlot) getSlot("inverse")).node);
                }
                // Reached for "inverse" paired with itself at construction.
                if (masterSlot.node.equals(slaveSlot.node)) {
                    // circular inverse
                    createSimpleRelationship
                        (masterSlot.node, createValueEntity(new RTWBooleanValue(true)).node,
                         ((N4JSlot) getSlot("maintaininverse")).node);
                } else {
                    // Each maintaininverse value is a new value node from createValueEntity.
                    createSimpleRelationship
                        (masterSlot.node, createValueEntity(new RTWBooleanValue(true)).node,
                         ((N4JSlot) getSlot("maintaininverse")).node);
                    createSimpleRelationship
                        (slaveSlot.node, createValueEntity(new RTWBooleanValue(false)).node,
                         ((N4JSlot) getSlot("maintaininverse")).node);
                }
                tx.success();
            } finally {
                tx.finish();
            }
        }
    }

    /**
     * Marks primitive node as a slot and recurses into every node whose generalizations link
     * points to it; stopping at nodes already marked ends the walk and keeps cycles from looping.
     * A non-primitive node throws. Slotifying P marks its specializations, theirs, and so on down.
     */
    protected void recursiveSlotify(Node primNode) {
        if (primNode.getProperty(NODE_TYPE_KEY).equals("primitive")) {
            if (! primNode.hasProperty(NODE_ISSLOT_KEY)) {
                primNode.setProperty(NODE_ISSLOT_KEY, true);
                RelationshipType relType = DynamicRelationshipType.withName("generalizations");
                for (Relationship rel : primNode.getRelationships(Direction.INCOMING, new RelationshipType[]{relType})) {
                    recursiveSlotify(rel.getStartNode());
                }
            }
        } else {
            throw new RuntimeException("Expected a primitive node; got node of type " +
                                       primNode.getProperty(NODE_TYPE_KEY));
        }
    }

    public Entity get(RTWLocation loc) {
        throw new RuntimeException("Not implemented");
    }

    /**
     * Cast to PrimitiveEntity; null for an unknown name.
     */
    public PrimitiveEntity get(String name) {
        return (PrimitiveEntity) getPrimitiveEntity(name);
    }

    /**
     * Throws for an unknown name or a node without "!isslot", otherwise returns a new wrapper.
     */
    public Slot getSlot(String slotName) {
        Node node = nodeIndex.get(NODE_INDEX_KEY, slotName).getSingle();
        if (node == null) {
            throw new RuntimeException("Unknown entity " + slotName);
        } else if (! node.hasProperty(NODE_ISSLOT_KEY)) {
            throw new RuntimeException("Slot requested, but " + slotName + " is not a slot");
        }
        return new N4JSlot(node, this);
    }

    /**
     * Deletes an entity and lets deleteNodeSometimes clear the neighbours it leaves useless, all
     * in one transaction; true if anything changed. A query removes only its query node; a
     * primitive, value or list loses all its links and then the node; a belief loses its link, or
     * for an instantiated belief both halves and every link of the belief node. null returns false
     * and foreign entities throw.
     */
    public boolean deleteEntity(Entity rawEntity) {
        int changes = 0;

        if (rawEntity == null) {
            return false;
        }
        if (!(rawEntity instanceof N4JEntity)) {
            throw new RuntimeException("Got a foreign entity " +
                                       rawEntity + " of class " + rawEntity.getClass().getName());
        }
        N4JEntity entity = (N4JEntity) rawEntity;
        Set<Node> nodesToCheck = new HashSet<Node>();

        // gather a list of other nodes that might be deletion candidates
        //
        // get rid of the node's relationships, except for queries, which have
        // only the query node to delete and then check on linked nodes
        //
        // then see if the linked nodes are no longer linked to, if they no
	// longer have relationships, and delete any newly-useless value
	// nodes

        Transaction tx = this.neo4jdb.beginTx();
        try {
    	    if (entity instanceof N4JQuery) {
    		Node node = getQueryNode(entity.node, ((N4JQuery)entity).slot);
    		if (node != null) {
    		    if (deleteQueryNode(node)) changes += 1;
    		}
    	    } else if (entity instanceof N4JPrimitiveEntity
    		       || entity instanceof N4JValueEntity
    		       || entity instanceof N4JListEntity) {
    		// Neighbours are gathered before links are deleted, since afterwards they cannot be
    		// reached from node.
    		Node node = entity.node;
    		for (Relationship rel : node.getRelationships(Direction.INCOMING)) {
    		    nodesToCheck.add(rel.getStartNode());
    		}
    		for (Relationship rel : node.getRelationships(Direction.OUTGOING)) {
    		    nodesToCheck.add(rel.getEndNode());
    		}
    		for (Relationship rel : node.getRelationships()) {
    		    rel.delete();
    		    changes += 1;
    		}
    		// Only primitive nodes are entered in nodeIndex.
    		if (node.getProperty(NODE_TYPE_KEY).equals("primitive")) {
    		    nodeIndex.remove(node);
    		}
    		node.delete();
    		changes += 1;
    	    } else if (entity instanceof N4JBelief) {
    		N4JBelief belief = (N4JBelief) entity;
    		// For an instantiated belief, relationship is the right half, so outNode is the value
    		// end.
    		Node outNode = belief.relationship.getEndNode();
    		Node inNode = belief.relationship.getStartNode();
    		if (belief.node.getProperty(NODE_TYPE_KEY).equals("belief")) {
    		    // instantiated belief: remove all links of the belief node
    		    belief.relationship.delete();
    		    changes += 1;
    		    nodesToCheck.add(outNode);
    		    // The belief node is checked after losing its links; its stored ids no longer
    		    // resolve, so deleteNodeSometimes removes it.
    		    nodesToCheck.add(belief.node);
    		    for (Relationship rel : belief.node.getRelationships(Direction.OUTGOING)) {
    			nodesToCheck.add(rel.getEndNode());
    			rel.delete();
    			changes += 1;
    		    }
    		    for (Relationship rel : belief.node.getRelationships(Direction.INCOMING)) {
    			nodesToCheck.add(rel.getStartNode());
    			rel.delete();
    			changes += 1;
    		    }
    		} else {
    		    belief.relationship.delete();
    		    changes += 1;
    		    // Both ends are checked: a value node left without links goes, primitives stay.
    		    nodesToCheck.add(inNode);
    		    nodesToCheck.add(outNode);
    		}
    	    } else {
    		throw new RuntimeException("Unknown entity type " + entity);
    	    }
    	    for (Node subNode : nodesToCheck) {
    		if (deleteNodeSometimes(subNode)) {
    		    changes += 1;
    		}
    	    }
    	    tx.success();
        } finally {
    	    tx.finish();
        }
        return changes > 0;
    }

    /**
     * Removes node if it has become useless, then checks whatever it was linked to, opening no
     * transaction of its own. Value: deleted when it has no links. Primitive: kept. Belief:
     * deleted with its links when either stored half is missing or no longer attached to it.
     * Query: kept while it has left and slot links. List: deleted when only its own "!contains"
     * links remain. Unknown types throw. True if anything was deleted.
     */
    protected boolean deleteNodeSometimes(Node node) {
        int changes = 0;
        Set<Node> nodesToCheck = new HashSet<Node>();
        String nodeTypeStr = (String) node.getProperty(NODE_TYPE_KEY);
        if (nodeTypeStr.equals("value")) {
            // delete the value, if it is no longer used
            if (! node.hasRelationship()) {
                node.delete();
                changes += 1;
            }
        } else if (nodeTypeStr.equals("primitive")) {
            // do nothing
        } else if (nodeTypeStr.equals("belief")) {
            // [0] is the left half entering the belief node, [1] the right half leaving it.
            long leftRelId = ((long[]) node.getProperty(NODE_VALUE_KEY))[0];
            long rightRelId = ((long[]) node.getProperty(NODE_VALUE_KEY))[1];
            Relationship leftRel = null;
            Relationship rightRel = null;
            // getRelationshipById throws NotFoundException for a deleted id; catching it leaves
            // the reference null, which the next test treats as broken.
            try {
                leftRel = neo4jdb.getRelationshipById(leftRelId);
                rightRel = neo4jdb.getRelationshipById(rightRelId);
            } catch (NotFoundException e) {
            }
            if (leftRel == null || !leftRel.getEndNode().equals(node)
                || rightRel == null || !rightRel.getStartNode().equals(node)) {
                // remove links to this instantiated belief
                for (Relationship rel : node.getRelationships(Direction.INCOMING)) {
                    nodesToCheck.add(rel.getStartNode());
                    rel.delete();
                    changes += 1;
                }
                for (Relationship rel : node.getRelationships(Direction.OUTGOING)) {
                    nodesToCheck.add(rel.getEndNode());
                    rel.delete();
                    changes += 1;
                }
                node.delete();
                changes += 1;
            }
            for (Node subNode : nodesToCheck) {
                // check connected nodes for usefulness & delete if not
                if (deleteNodeSometimes(subNode)) {
                    changes += 1;
                }
            }
        } else if (nodeTypeStr.equals("query")) {
            int nLeft = 0;
            int nSlot = 0;
            for (Relationship rel : node.getRelationships(Direction.OUTGOING)) {
                if (rel.isType(DynamicRelationshipType.withName(NODE_QUERY_LEFT_KEY))) {
                    nLeft += 1;
                } else if (rel.isType(DynamicRelationshipType.withName(NODE_QUERY_SLOT_KEY))) {
                    nSlot += 1;
                }
            }
            // A query with more than one left link is reported as damaged.
            if (nLeft >=1 && nSlot >= 1) {
                if (nLeft > 1) {
                    throw new RuntimeException
                        (String.format("Query node %d is damaged", node.getId()));
                }
            } else {
                if (deleteQueryNode(node)) {
                    changes += 1;
                }
            }
        } else if (nodeTypeStr.equals("list")) {
            RelationshipType relType = DynamicRelationshipType.withName(NODE_LIST_CONTAINS_KEY);
            boolean hasOuterLinks = false;
            for (Relationship rel : node.getRelationships()) {
                // Any incoming link or any link other than "!contains" counts as outside use and
                // keeps the list.
                if (rel.getEndNode().equals(node)
                    || ! rel.isType(relType)) {
                    hasOuterLinks = true;
                    break;
                }
            }
            if (! hasOuterLinks) {
                // nothing references the list, so get rid of it
                for (Relationship rel : node.getRelationships(Direction.OUTGOING)) {
                    nodesToCheck.add(rel.getEndNode());
                    rel.delete();
                    changes += 1;
                }
                for (Relationship rel : node.getRelationships(Direction.INCOMING)) {
                    nodesToCheck.add(rel.getStartNode());
                    rel.delete();
                    changes += 1;
                }
                node.delete();
                changes += 1;
            }
            for (Node subNode : nodesToCheck) {
                // check connected nodes for usefulness & delete if not
                if (deleteNodeSometimes(subNode)) {
                    changes += 1;
                }
            }

        } else {
            throw new RuntimeException("Encountered unknown node type " + nodeTypeStr);
        }
        return changes > 0;
    }

    /**
     * Returns the query node of (leftNode, slotNode), creating it when absent with "!value"
     * "query_<left>_<slot>" (such as "query_everything_specializations"), a "!left" link to the
     * entity and a "!slot" link to the slot, and indexing it under the slot name.
     */
    protected Node createQueryNode(Node leftNode, Node slotNode) {
        // return the existing query node, or create one if none is present
        Node node = getQueryNode(leftNode, slotNode);
        if (node == null) {
            Transaction tx = this.neo4jdb.beginTx();
            try {
                node = this.neo4jdb.createNode();
                node.setProperty(NODE_TYPE_KEY, "query");
                node.setProperty(NODE_VALUE_KEY, String.format
                                 ("query_%s_%s", leftNode.getProperty(NODE_VALUE_KEY),
                                  slotNode.getProperty(NODE_VALUE_KEY)));
                node.createRelationshipTo(leftNode, DynamicRelationshipType.withName(NODE_QUERY_LEFT_KEY));
                node.createRelationshipTo(slotNode, DynamicRelationshipType.withName(NODE_QUERY_SLOT_KEY));
                
                // the query is inserted in the query index only if it does not already exist
                Node newNode = queryIndex.putIfAbsent(node, (String)(slotNode.getProperty(NODE_VALUE_KEY)), leftNode);
                // If another node already holds the index entry, that node is returned instead.
                if (newNode == null) {
                    tx.success();
                } else {
                    // another transaction beat us to it; return the existing node
                    tx.failure();
                    node = newNode;
                }
                tx.success();
            } finally {
                tx.finish();
            }
        }
        return node;
    }

    /**
     * null when no query node exists for the pair.
     */
    protected Node getQueryNode(Node leftNode, Node slotNode) {
        // return an existing query node that represents the Query, or null
        // if the query has not yet been asked or created
        return queryIndex.get((String)(slotNode.getProperty(NODE_VALUE_KEY)), leftNode).getSingle();
    }

    /**
     * Unlinks and removes a query node and its index entry, then checks each former neighbour with
     * deleteNodeSometimes; false for null.
     */
    protected boolean deleteQueryNode(Node node) {
        if (node == null) {
            return false;
        }
        Set<Node> nodesToCheck = new HashSet<Node>();
        Transaction tx = this.neo4jdb.beginTx();
        int changes = 0;
        try {
            for (Relationship rel : node.getRelationships(Direction.INCOMING)) {
                nodesToCheck.add(rel.getStartNode());
                rel.delete();
                changes += 1;
            }
            for (Relationship rel : node.getRelationships(Direction.OUTGOING)) {
                nodesToCheck.add(rel.getEndNode());
                rel.delete();
                changes += 1;
            }
            queryIndex.remove(node);
            node.delete();
            changes += 1;
            for (Node subNode : nodesToCheck) {
                if (deleteNodeSometimes(subNode)) {
                    changes += 1;
                }
            }
            tx.success();
        } finally {
            tx.finish();
        }
        return changes > 0;
    }

    /**
     * Creates a new value node on each call and stores the object unconverted.
     */
    protected N4JEntity createValueEntity(Object value) {
	Transaction tx = this.neo4jdb.beginTx();
	N4JEntity entity = null;
	try {
	    Node node = this.neo4jdb.createNode();
	    node.setProperty(NODE_TYPE_KEY, "value");
	    node.setProperty(NODE_VALUE_KEY, value);
	    entity = new N4JValueEntity(node, this);
	    tx.success();
	} finally {
	    tx.finish();
	}
	return entity;
    }

    /**
     * Unwraps the four scalar RTW types to Java values before storing, so RTWIntegerValue 5
     * becomes an Integer property 5; lists and entities throw here.
     */
    protected N4JEntity createValueEntity(RTWValue value) {
        Transaction tx = this.neo4jdb.beginTx();
        N4JEntity entity = null;
        try {
            Node node = this.neo4jdb.createNode();
            node.setProperty(NODE_TYPE_KEY, "value");
            if (value instanceof RTWBooleanValue) {
                node.setProperty(NODE_VALUE_KEY, value.asBoolean());
            } else if (value instanceof RTWDoubleValue) {
                node.setProperty(NODE_VALUE_KEY, value.asDouble());
            } else if (value instanceof RTWIntegerValue) {
                node.setProperty(NODE_VALUE_KEY, value.asInteger());
            } else if (value instanceof RTWStringValue) {
                node.setProperty(NODE_VALUE_KEY, value.asString());
            } else {
                throw new RuntimeException("Got an unsupported RTWValue " + value);
            }           
            entity = new N4JValueEntity(node, this);
            tx.success();
        } finally {
            tx.finish();
        }
        return entity;
    }

    /**
     * Builds a list node with one "!contains" link per element, numbered 0, 1, 2 in "!listorder";
     * nested lists get their own list nodes, N4JEntity elements are linked directly and anything
     * else becomes a new value node, so [a, [b]] yields two list nodes.
     */
    protected N4JListEntity createListEntity(List<?> eList) {
        // this takes in a List object, rather than an N4JListEntity
        N4JListEntity entity = null;
        Transaction tx = this.neo4jdb.beginTx();
        try {
            Node node = this.neo4jdb.createNode();
            node.setProperty(NODE_TYPE_KEY, "list");
            node.setProperty(NODE_VALUE_KEY, "list");
            RelationshipType relType = DynamicRelationshipType.withName(NODE_LIST_CONTAINS_KEY);
            int count = 0;
            for (Object o : eList) {
                Relationship rel = null;
                if (o instanceof List) {
                    N4JListEntity subList = createListEntity((List) o);
                    rel = node.createRelationshipTo(subList.node, relType);
                } else if (o instanceof N4JEntity) {
                    rel = node.createRelationshipTo(((N4JEntity)o).node, relType);
                } else {
                    rel = node.createRelationshipTo(createValueEntity(o).node, relType);
                }
                rel.setProperty(NODE_LIST_ORDER_KEY, count);
                count += 1;
            }
            entity = new N4JListEntity(node, this);
            tx.success();
        } finally {
            tx.finish();
        }
        return entity;
    }

    /**
     * Same layout for an RTWListValue; entities from other implementations throw.
     */
    protected N4JListEntity createListEntity(RTWListValue listValue) {
        N4JListEntity entity = null;
        Transaction tx = this.neo4jdb.beginTx();
        try {
            Node node = this.neo4jdb.createNode();
            node.setProperty(NODE_TYPE_KEY, "list");
            node.setProperty(NODE_VALUE_KEY, "list");
            RelationshipType relType = DynamicRelationshipType.withName(NODE_LIST_CONTAINS_KEY);
            int count = 0;
            for (RTWValue v : listValue) {
                Relationship rel = null;
                if (v instanceof RTWListValue) {
                    N4JListEntity subList = createListEntity((RTWListValue) v);
                    rel = node.createRelationshipTo(subList.node, relType);
                } else if (v instanceof Entity) {
                    if (!(v instanceof N4JEntity)) {
                        throw new RuntimeException("Got a foreign entity " +
                                                   v + " of class " + v.getClass().getName());
                    }
                    rel = node.createRelationshipTo(((N4JEntity)v).node, relType);
                } else {
                    rel = node.createRelationshipTo(createValueEntity(v).node, relType);
                }
                rel.setProperty(NODE_LIST_ORDER_KEY, count);
                count += 1;
            }
            entity = new N4JListEntity(node, this);
            tx.success();
        } finally {
            tx.finish();
        }
        return entity;
    }

    protected Relationship createSimpleRelationship(Node queryNode, Node valueNode, Node slotNode) {
        // for inverse slots, the link is stored reversed, under the master slot's name
        Transaction tx = this.neo4jdb.beginTx();
        Relationship rel = null;
        try {
            // specializations carries "!inverse" generalizations, so adding Y to (X
            // specializations) creates Y -[generalizations]-> X, the same link as adding X to (Y
            // generalizations).
            if (slotNode.hasProperty(NODE_INVERSE_KEY)) {
                rel = valueNode.createRelationshipTo(queryNode,
                                                     DynamicRelationshipType.withName
                                                     ((String)slotNode.getProperty(NODE_INVERSE_KEY)));
            } else {
                rel = queryNode.createRelationshipTo(valueNode,
                                                     DynamicRelationshipType.withName
                                                     ((String)slotNode.getProperty(NODE_VALUE_KEY)));
            }
            tx.success();
        } finally {
            tx.finish();
        }
        return rel;
    }

    protected N4JBelief instantiateBelief(N4JBelief belief) {
        // give the belief its own belief node, if it has none yet;
        // update the belief object and return it
        Node beliefNode = belief.node;
        Relationship beliefRelationship = belief.relationship;
        // A belief already on a belief node is returned unchanged.
        if (! beliefNode.getProperty(NODE_TYPE_KEY).equals("belief")) {
            // create a new belief node and insert it between the two ends of the relationship
            Transaction tx = this.neo4jdb.beginTx();
            try {
                Node leftNode = beliefRelationship.getStartNode();
                Node rightNode = beliefRelationship.getEndNode();
                RelationshipType relType = beliefRelationship.getType();
                // Replaces L -[T]-> R with L -[T]-> B -[T]-> R; if the halves get ids 7 and 8, B
                // stores [7, 8], the left half's "!partner" is -8 and the right half's is 7.
                // Properties not prefixed with "!" move to B, the old link is deleted, and belief
                // is updated in place to node B and the right half, with leftNode unchanged.
                Node newBeliefNode = neo4jdb.createNode();
                newBeliefNode.setProperty(NODE_TYPE_KEY, "belief");
                Relationship leftRel = leftNode.createRelationshipTo(newBeliefNode, relType);
                Relationship rightRel = newBeliefNode.createRelationshipTo(rightNode, relType);
                leftRel.setProperty(REL_PARTNER_KEY, -rightRel.getId());
                rightRel.setProperty(REL_PARTNER_KEY, leftRel.getId());
                long[] idArray = new long[2];
                idArray[0] = leftRel.getId();
                idArray[1] = rightRel.getId();
                newBeliefNode.setProperty(NODE_VALUE_KEY, idArray);
                // copy user properties from the simple relationship to the new belief node
                for (String k : beliefRelationship.getPropertyKeys()) {
                    if (! k.startsWith("!")) {
                        newBeliefNode.setProperty(k, beliefRelationship.getProperty(k));
                    }
                }
                beliefRelationship.delete();
                belief.node = newBeliefNode;
                belief.relationship = rightRel;
                tx.success();
            } finally {
                tx.finish();
            }
        }
        return belief;
    }

    /**
     * The sign only records direction and the absolute value is the id, so -8 and 8 both fetch
     * relationship 8.
     */
    protected Relationship getBeliefPartnerRel(Relationship rel) {
        long partnerId = ((Long)rel.getProperty(REL_PARTNER_KEY)).longValue();
        if (partnerId < 0) {
            return neo4jdb.getRelationshipById(-partnerId);
        } else {
            return neo4jdb.getRelationshipById(partnerId);
        }
    }

    /**
     * Wraps a node according to its "!type"; any other type throws with the node's properties
     * listed.
     */
    protected Entity entityFromNode(Node node) {
        String nodeType = (String) node.getProperty(NODE_TYPE_KEY);
        if (nodeType.equals("primitive")) {
            if (node.hasProperty(NODE_ISSLOT_KEY)) {
                return new N4JSlot(node, this);
            } else {
                return new N4JPrimitiveEntity(node, this);
            }
        } else if (nodeType.equals("value")) {
            return new N4JValueEntity(node, this);
        } else if (nodeType.equals("belief")) {
            // A belief is rebuilt from its right half [1] and that half's partner, viewed from the
            // left half's start unless that start is a value or list node.
            long relId = ((long[]) node.getProperty(NODE_VALUE_KEY))[1];
            Relationship rel = neo4jdb.getRelationshipById(relId);
            Relationship otherRel = getBeliefPartnerRel(rel);
            Node leftNode = otherRel.getStartNode();
            if (leftNode.getProperty(NODE_TYPE_KEY).equals("value")
                || leftNode.getProperty(NODE_TYPE_KEY).equals("list")) {
                // a value or list cannot be the left side, so take the other end
                leftNode = rel.getEndNode();
            }
            return new N4JBelief(node, rel, leftNode, this);
        } else if (nodeType.equals("query")) {
            // Query nodes are rebuilt as N4JQuery from their "!left" and "!slot" links.
            Node leftNode = node.getSingleRelationship(DynamicRelationshipType.withName
                                                       (NODE_QUERY_LEFT_KEY),
                                                       Direction.OUTGOING).getEndNode();
            Node slotNode = node.getSingleRelationship(DynamicRelationshipType.withName
                                                       (NODE_QUERY_SLOT_KEY),
                                                       Direction.OUTGOING).getEndNode();
            return new N4JQuery(leftNode, slotNode, this);
        } else if (nodeType.equals("list")) {
            return new N4JListEntity(node, this);
        } else {
            // Message lists every property of the node as key:value.
            StringBuilder sb = new StringBuilder();
            for (String k : node.getPropertyKeys()) {
                if (sb.length() == 0) {
                    sb.append(String.format("%s:%s", k, node.getProperty(k)));
                } else {
                    sb.append(String.format(", %s:%s", k, node.getProperty(k)));
                }
            }
            throw new RuntimeException("entityFromNode got " + sb);
        }
    }
    

    /**
     * Depth-first recursive walk adding every node reachable along outgoing links and along
     * incoming links other than generalizations, so reaching a general node such as everything
     * does not pull in all its specializations; the set serves as both result and visited marker.
     */
    protected void collectNodes(Node seedNode, Set<Node> nodeSet) {
        nodeSet.add(seedNode);
        for (Relationship rel : seedNode.getRelationships(Direction.OUTGOING)) {
            if (! nodeSet.contains(rel.getEndNode())) {
                collectNodes(rel.getEndNode(), nodeSet);
            }
        }
        for (Relationship rel : seedNode.getRelationships(Direction.INCOMING)) {
        	// generalizations links are not followed
            if (! nodeSet.contains(rel.getStartNode())
            	&& ! rel.getType().name().equals("generalizations")
        	) { 
                collectNodes(rel.getStartNode(), nodeSet);
            }
        }
    }

    /**
     * Writes a Graphviz dot file: one node statement per node, shaped by type and labelled with
     * id, type, value, note and inverse or slave names, then one edge per relationship labelled
     * "[id]type". With a null startEntity the whole graph is written; otherwise the collectNodes
     * set, and only relationships with both ends in it, found by scanning all relationships. IO
     * errors are logged, not thrown.
     */
    public void writeDot(String fileName, String title, Entity startEntity) {
        // writes the whole graph, or the part collected from startEntity, in Graphviz dot format
        BufferedWriter ow = null;
        Iterable<Node> nodeIter = null;
        Set<Node> nodeSet = null;
        if (startEntity == null) {
            nodeIter = GlobalGraphOperations.at(neo4jdb).getAllNodes();
        } else if (startEntity instanceof N4JEntity){
            nodeSet = new HashSet<Node>();
            collectNodes(((N4JEntity)startEntity).node, nodeSet);
            nodeIter = nodeSet;
        } else {
            throw new RuntimeException("Got a foreign entity " + startEntity +
                                       " of class " + startEntity.getClass().getName());
        }
        try {
            ow = new BufferedWriter(new FileWriter(fileName));
            ow.write("digraph Theo0Graph {"); ow.newLine();
            // now define the nodes
            String shape = "hexagon"; // for weird failover cases
            for (Node node : nodeIter) {
                shape = "hexagon";
                StringBuilder label = new StringBuilder();
                // Node 12 named everything gets the label "[12] prim\neverything\n", where each
                // escaped \n becomes a line break in the drawing.
                label.append(String.format("[%d] ", node.getId()));
                if (node.hasProperty(NODE_TYPE_KEY)) {
                    if (node.getProperty(NODE_TYPE_KEY).equals("belief")) {
                        shape = "ellipse";
                        label.append("belief\\n");
                    } else if (node.getProperty(NODE_TYPE_KEY).equals("primitive")) {
                        shape = "box";
                        if (node.hasProperty(NODE_ISSLOT_KEY)) {
                            label.append("slot prim\\n");
                        } else {
                            label.append("prim\\n");
                        }
                    } else if (node.getProperty(NODE_TYPE_KEY).equals("value")) {
                        shape = "diamond";
                        label.append("value\\n");
                    } else if (node.getProperty(NODE_TYPE_KEY).equals("query")) {
                        shape = "triangle";
                        label.append("query\\n");
                    } else if (node.getProperty(NODE_TYPE_KEY).equals("list")) {
                        shape = "house";
                        label.append("list\\n");
                    } else {
                        label.append(String.format("unknown type %s", node.getProperty(NODE_TYPE_KEY)));
                    }
                    if (node.hasProperty(NODE_VALUE_KEY)) {
                        label.append(String.format("%s\\n", node.getProperty(NODE_VALUE_KEY)));
                    }
                    if (node.hasProperty(NODE_NOTE_KEY)) {
                        label.append(String.format("%s\\n", node.getProperty(NODE_NOTE_KEY)));
                    }
                    if (node.hasProperty(NODE_INVERSE_KEY)) {
                        label.append(String.format(" inverse=%s",
                                                   node.getProperty(NODE_INVERSE_KEY)));
                    }
                    if (node.hasProperty(NODE_SLAVE_KEY)) {
                        label.append(String.format(" slave=%s",
                                                   node.getProperty(NODE_SLAVE_KEY)));
                    }
                    // Nodes of unknown type keep the hexagon and are drawn red.
                    if (shape.equals("hexagon")) {
                        ow.write(String.format("n%d [shape=%s color=red label=\"%s\"];",
                                               node.getId(), shape, label));
                        ow.newLine();
                    } else {
                        ow.write(String.format("n%d [shape=%s label=\"%s\"];",
                                               node.getId(), shape, label));
                        ow.newLine();
                    }
                } else {
                    // Nodes without "!type" get a red hexagon labelled typeless with their id.
                    ow.write(String.format("n%d [shape=hexagon color=red label=\"typeless\\n%d\"];",
                                           node.getId(), node.getId()));
                    ow.newLine();
                }
            }

            // define the relationships
            if (startEntity == null) {
                for (Relationship rel : GlobalGraphOperations.at(neo4jdb).getAllRelationships()) {
                    ow.write(String.format("n%d -> n%d [ label=\"[%d]%s\"];",
                                           rel.getStartNode().getId(), rel.getEndNode().getId(), rel.getId(), rel.getType().name()));
                    ow.newLine();
                }
            } else {
                for (Relationship rel : GlobalGraphOperations.at(neo4jdb).getAllRelationships()) {
                    if (nodeSet.contains(rel.getStartNode()) && nodeSet.contains(rel.getEndNode())) {
                        ow.write(String.format("n%d -> n%d [ label=\"[%d]%s\"];",
                                               rel.getStartNode().getId(), rel.getEndNode().getId(), rel.getId(), rel.getType().name()));
                        ow.newLine();
                    }
                }
            }

            // The title becomes the graph's label.
            if (title != null) {
                ow.write(String.format("label=\"%s\";", title));
                ow.newLine();
            }
            ow.write("}"); ow.newLine();
        } catch (IOException ex) {
            log.fatal("Error: " + ex.getMessage());
        } finally {
            // Errors while closing the writer are ignored.
            try {
                if (ow != null) {
                    ow.close();
                }
            } catch (IOException ex) {}
        }
    }

}
