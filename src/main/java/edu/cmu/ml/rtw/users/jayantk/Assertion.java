/*
 * Wraps a relation type as a binary assertion and keeps one shared instance per relation string,
 * so instances built through create compare and hash by their relation. Two fixed instances stand
 * outside the cache: NO_RELATION, which has no relation, and INCORRECT, built from a marker
 * relation. toProto and fromProto convert to and from a protocol buffer message, resolving
 * relation names through a knowledge base schema on the way back.
 */
package edu.cmu.ml.rtw.users.jayantk;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import edu.cmu.ml.rtw.users.jayantk.kb.FastKb;
import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;

import java.util.Collections;
import java.util.Map;

/**
 * Assertion is a binary assertion about the world. An assertion
 * takes two arguments, and asserts a specific property about
 * them.
 */
public class Assertion {
	private final RelationType relation;
	
	/**
	 * A null relation makes toString give NO_ASSERTION and hashCode give 0, and toProto writes no
	 * relation name.
	 */
	public static Assertion NO_RELATION = new Assertion(null);
  public static Assertion INCORRECT = new Assertion(new RelationType("***INCORRECT***", null, Collections.emptyList()));
	
	// One shared instance per relation, keyed by the relation's string form.
	private static Map<String, Assertion> cachedAssertions = Collections.synchronizedMap(Maps.<String, Assertion>newHashMap());
	
	private Assertion(RelationType relation) {
		this.relation = relation; 
	}
	
	public static Assertion create(RelationType relation) {
		String relationString = Preconditions.checkNotNull(relation).toString();
		
		if (!cachedAssertions.containsKey(relationString)) {
			cachedAssertions.put(relationString, new Assertion(relation));
		}
		return cachedAssertions.get(relationString);
	}
	
	public RelationType getRelation() {
		return relation;
	}
	
	public SentenceProtos.AssertionProto toProto() {
	  SentenceProtos.AssertionProto.Builder builder = SentenceProtos.AssertionProto.newBuilder();
	  
	  if (relation != null) {
	    builder.setRelationName(relation.getName());
	  }
	  builder.setIsInverse(false);
	  return builder.build();
	}
  
	public static Assertion fromProto(SentenceProtos.AssertionProto proto, FastKb kb) {
	  // Only a message with no name and isInverse false maps to NO_RELATION; toProto always writes
	  // isInverse false, so NO_RELATION round-trips here and INCORRECT round-trips through the
	  // next branch by its marker name.
	  if (!proto.hasRelationName() && !proto.getIsInverse()) {
	    return NO_RELATION;
	  } else if (proto.getRelationName().equals("***INCORRECT***")) {
	    return INCORRECT;
	  } else {
	    Preconditions.checkArgument(proto.hasRelationName());
	    RelationType relation = kb.getSchema().getPredicateByName(proto.getRelationName());
	    Preconditions.checkArgument(relation != null);
	    return Assertion.create(relation);
	  }
	}
	
	public String toString() {
	  if (relation != null) {
	    return relation.toString();
	  } else {
	    return "NO_ASSERTION";
	  }
	}
	
	public int hashCode() {
	  if (relation != null) {
	    return relation.hashCode();
	  } else {
	    return 0;
	  }
	}
	
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other instanceof Assertion) {
			Assertion assertion = (Assertion) other;
			return relation == assertion.relation || (relation != null && relation.equals(assertion.relation));
		} else {
			return false;
		}
	}
}
