/*
 * Holds one extracted fact: a predicate, its argument spans with optional role names, a score and
 * margin, the source sentence and a free-text memo. toString writes a ' ::: '-separated line that
 * fromString reads back. toXML emits a belief element, and contextString shows the arguments among
 * nearby sentence words. Equality and hashing use only the predicate and the argument spans, so
 * beliefs that differ only in score or memo act as one key in hash-based collections.
 */
package edu.cmu.ml.rtw.micro.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * A class to contain an everything, belief, including tuples and instances
 *
 */
public class Belief implements Serializable {
	static Logger log = Logger.getLogger(Belief.class.getName());

	String predicate;
	List<Span> args;
	/**
	 * Role names are matched to args by position. An arg past the end of this list is labelled by
	 * its position instead, so the list may be shorter than args or empty.
	 */
	private List<String> argRoles;
	double score;
	Sentence sent;
	String memo;
	
	/** If computed through an exclusion classifier, should indicate the margin */
	double margin = 0.0;

	public Belief(String predicate, double score, Sentence sent, String memo) {
		this(predicate, new ArrayList<Span>(), new ArrayList<String>(), score, sent, memo);
	}
	
	public Belief(String predicate, List<Span> args, double score, Sentence sent, String memo) {
		this(predicate, args, new ArrayList<String>(), score, sent, memo);
	}

	/**
	 * Both lists are kept by reference, so later changes to the caller's lists show through here.
	 */
	public Belief(String predicate, List<Span> args, List<String> argRoles, double score, Sentence sent, String memo) {
		this.predicate = predicate;
		this.args = args;
		this.argRoles = argRoles;
		this.sent = sent;
		this.score = score;
		margin = score;	// Start with margin=score.
		this.memo = memo;
	}
	
	/**
	 * Arrays.asList gives a fixed-size list, so a belief built here or by the one-argument
	 * constructor throws UnsupportedOperationException if an arg is added later.
	 */
	public Belief(String predicate, Span arg1, Span arg2, double score, Sentence sent, String memo) {
		this(predicate, Arrays.asList(arg1, arg2), score, sent, memo);
	}
	
	public Belief(String predicate, Span arg1, double score, Sentence sent, String memo) {
		this(predicate, Arrays.asList(arg1), score, sent, memo);
	}

	public String getPredicate() {
		return predicate;
	}

	public void setPredicate(String predicate) {
		this.predicate = predicate;
	}

	public List<Span> getArgs() {
		return args;
	}

	public double getScore() {
		return score;
	}

	public Sentence getSent() {
		return sent;
	}

	public String getMemo() {
		return memo;
	}
	
	@Override
	public String toString() {
		return toString(true);
	}

	/**
	 * Produces 'pred ::: arg1: span :: arg2: span ::: score ::: memo', the layout fromString
	 * parses, and no sentence is written. Unnamed roles count from one. The score uses %f, so 0.5
	 * becomes 0.500000.
	 */
	public String toString(boolean includeMemo) {
		StringBuilder ret = new StringBuilder();
		ret.append(String.format("%s ::: ", predicate));
		int i=0;
		for (Span arg : args) {
			if (i > 0)
				ret.append(" :: ");
			String role = i < getArgRoles().size() ? getArgRoles().get(i) : ("arg" + (i+1)); 
			ret.append(String.format("%s: %s", role, arg.toString()));
			i++;
		}
		ret.append(" ::: ");
		ret.append(String.format("%f", score));
		ret.append(" ::: ");
		ret.append(memo);
		return ret.toString();
	}

	/** Note: this format doesn't currently include a sentence */
	public String toXML() {
		StringBuilder ret = new StringBuilder();
		ret.append("<belief src=\"microNell\">");
		ret.append("<pred>" + predicate + "</pred>");
		int i=0;
		for (Span arg : args) {
			ret.append("<arg>");
			// Unlike toString, the fallback role here counts from zero, giving arg0 for the first
			// argument.
			String role = i < getArgRoles().size() ? getArgRoles().get(i) : ("arg" + i); 
			ret.append("<role>" + role + "</role>");
			ret.append(arg.toXML());
			ret.append("</arg>");
			i++;
		}
		ret.append("<score>");
		ret.append(String.format("%f", score));
		ret.append("</score>");
		ret.append("<feats>");
		// Legibly escape angle brackets
		ret.append(StringEscapeUtils.escapeXml(memo.replace('<', '{').replace('>', '}')));
		ret.append("</feats>");
		ret.append("</belief>");
		return ret.toString();
	}

	/**
	 * Part 0 is the predicate, part 1 the args joined by ' :: ', part 2 the score, part 3 an
	 * optional memo and part 4 an optional sentence. Only args labelled argN or 'arg N' with a
	 * single digit are kept, and roles are not restored. Each arg is inserted at N-1, so args must
	 * appear in ascending order. A memo containing ' ::: ' is cut at that point.
	 */
	public static Belief fromString(String str) {
		Pattern p = Pattern.compile("arg ?(\\d): (.*)");
		String[] parts = str.split(" ::: ");
		String predicate = parts[0];
		double sc = Double.parseDouble(parts[2]);
		String[] pts = parts[1].split(" :: ");
		List<Span> args = new ArrayList<Span>(parts.length);
		for (String part : pts) {
			Matcher m = p.matcher(part);
			if (m.matches())
				args.add(Integer.parseInt(m.group(1))-1, Span.fromString(m.group(2)));
		}
		String memo = parts.length > 3 ? parts[3] : "";
		Sentence sent = parts.length > 4 ? Sentence.fromString(parts[4]) : null;
		return new Belief(predicate, args, sc, sent, memo);
	}
	
	/**
	 * Sums the span hashes onto the predicate's hash. The sum ignores order, so (a,b) and (b,a)
	 * hash alike even though equals tells them apart.
	 */
	@Override
	public int hashCode() {
		int ret = predicate.hashCode();
		for (Span s: args)
			ret += s.hashCode();
		return ret;
	}
	
	/**
	 * True if predicate and all args match (doesn't compare scores)
	 */
	@Override
	public boolean equals(final Object o) {
		// A null argument fails instanceof, so it returns false. Memo, margin, roles and sentence
		// are ignored as well.
		if (! (o instanceof Belief))
			return false;
		Belief b = (Belief) o;
		if (! this.predicate.equals(b.predicate))
			return false;
		if (this.args.size() != b.args.size())
			return false;
		for (int i=0; i<this.args.size(); i++)
			if (! this.args.get(i).equals(b.args.get(i)))
				return false;
		return true;
	}

	public Span getArg(int i) {
		return args.get(i);
	}

	public void setArgRoles(List<String> argRoles) {
		this.argRoles = argRoles;
	}

	public List<String> getArgRoles() {
		return argRoles;
	}

	public void setSent(Sentence sent) {
		this.sent = sent;
	}

	public double getMargin() {
		return margin;
	}

	public void setMargin(double margin) {
		this.margin = margin;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	
	/**
	 * Returns a tab-separated line: predicate, score to two decimals, the arg texts joined by ' ||
	 * ', a bracketed snippet, the sentence's short form or 'null', and the memo. It needs at least
	 * one arg and shows only the first two.
	 */
	public String contextString() {
		Span sp1 = getArg(0);
		Span sp2 = getArgs().size() > 1 ? getArg(1) : null;
		String inst = sp1.text.toString();
		if (sp2 != null)
			inst = inst + " || " + sp2.text.toString();
		StringBuilder sb = new StringBuilder();
		if (sent == null) {
			sb.append(sp1.toString());
			if (sp2 != null) {
				sb.append(" || ");
				sb.append(sp2.toString());
			}
		} else {
			int st1 = sp1.startTokenIndex;
			// With no second arg, -1 bounds keep every st2 and en2 test below from matching a
			// token.
			int st2 = sp2 != null ? sp2.startTokenIndex : -1;
			int en1 = sp1.endTokenIndex;
			int en2 = sp2 != null ? sp2.endTokenIndex : -1;
			// Print the arguments bracketed, with up to five words of context on each side
			for (int i=0; i<sent.size(); i++) {
				if (i == st1 || i == st2)
					sb.append("--[ ");
				// Keeps token i if it lies anywhere from five tokens before an argument's start to
				// five after its end, bounds inclusive. For example, an arg at tokens 10 to 11
				// prints tokens 5 through 16.
				if ((i >= st1-5 && i <= en1) || (i >= st1 && i <= en1+5) ||
						(st2 >= 0 && i >= st2-5 && i <= en2) || (st2 >= 0 && i >= st2 && i <= en2+5))
					sb.append(sent.getWord(i) + " ");
				if (i == en1 || i == en2)
					sb.append("]-- ");
			}
		}
		return String.format("%s\t%.2f\t%s\t%s\t%s\t%s",
				predicate, score, inst, sb.toString().trim(), sent==null?"null":sent.toShortString(), memo);
	}

}
