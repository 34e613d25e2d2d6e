/*
 * Pairs a predicate with a NounPhrase instance, a score and a source label. equals requires the
 * same predicate, an equal NounPhrase and an exactly equal score, and prints the reason to
 * standard output whenever it returns false. hashCode uses only predicate and instance, which
 * equal objects share. main builds two beliefs over separately built trees and prints whether they
 * compare equal.
 */
package edu.cmu.ml.rtw.micro.core;

public class OldBelief {
	String predicate;
	NounPhrase inst;
	String source = "";
	double score;

	public OldBelief(String pred, NounPhrase instStr,
			double score, String source) {
		this.predicate = pred;
		this.inst = instStr;
		this.score = score;
		this.source = source;
	}

	public String getPredicate() {
		return predicate;
	}

	@Override
	public String toString() {
			// The offsets always print as -1. The score fills the last %s, and source, as a
			// surplus argument, is not printed.
			return String.format("%s(%s)<%d,%d> %s", predicate, inst,
					-1,
					-1, score, source);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OldBelief)) {
			System.out.println(o + "not equal to " + this
					+ " because it is not of type Belief");
			return false;
		}
		OldBelief b = (OldBelief) o;
		if (predicate.equals(b.predicate) && inst.equals(b.inst)
				&& score == b.score) {
			return true;
		}
		System.out.println(o + "not equal to " + this
				+ " because data members don't match");
		return false;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(predicate, inst);
	}


	public static void main(String[] args) {
		String c = "cat1";
Sentence sent =
Sentence.fromString("the/DT/2/NMOD test/NN/0/ROOT");
Tree[] subtrees =
Tree.loadSubtrees(sent);
for (Tree t : subtrees)
System.out.println(t);
NounPhrase np =
new NounPhrase(
NounPhrase.MentionType.NOMINAL,new Tree(2,sent));
NounPhrase np2 =
new NounPhrase(
NounPhrase.MentionType.NOMINAL,new Tree(2,sent));
		OldBelief rb = new OldBelief(c, np, 0,
				"");

		OldBelief rb2 = new OldBelief(c,
				np2, 0, "");
		System.out.println(rb.equals(rb2));

	}
}
