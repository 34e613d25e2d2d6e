package edu.cmu.ml.rtw.users.nak.extractors.clausie;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement drawn from a clause: its subject, its verb and, when the clause has one, an object,
 * complement or adverbial.
 */
public class Proposition {

	protected List<Constituent> constituents = new ArrayList<Constituent>();

	public List<Constituent> constituents() {
		return constituents;
	}

	/** The texts of the first three constituents separated by tabs ("subject\tverb\tobject"). */
	public String toStringTriple() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < constituents.size() && i < 3; i++)
			sb.append(i == 0 ? "" : "\t").append(constituents.get(i).text());
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < constituents.size(); i++)
			sb.append(i == 0 ? "\"" : ", \"").append(constituents.get(i).text()).append('"');
		return sb.append(')').toString();
	}
}
