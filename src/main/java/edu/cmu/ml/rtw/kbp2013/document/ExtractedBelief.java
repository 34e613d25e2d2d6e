/*
 * Turns XML belief elements into immutable beliefs that hold a predicate name, a source, a score
 * and argument mentions paired with roles. parseExtractedBeliefsFromNodeList passes each node to
 * parseFromXmlElement. That method reads the src attribute, the pred and score text, and each
 * arg's role, text and token span, then builds the object through the constructor. The constructor
 * copies both lists and requires them to have equal length, so index i of each always describes
 * the same argument.
 */
package edu.cmu.ml.rtw.kbp2013.document;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtractedBelief {
	private String predicateName;
	private String source;
	private double score;
	private List<KbpMention> arguments;
	private List<String> argumentRoles;
	
	public ExtractedBelief(String predicateName, String source, double score, 
			List<KbpMention> arguments, List<String> argumentRoles) {
		this.predicateName = Preconditions.checkNotNull(predicateName);
		this.source = Preconditions.checkNotNull(source);
		this.score = score;
		// ImmutableList.copyOf keeps a snapshot that later changes to the caller's lists cannot
		// reach, and it throws on null elements; the getters return these unmodifiable lists.
		this.arguments = ImmutableList.copyOf(arguments);
		this.argumentRoles = ImmutableList.copyOf(argumentRoles);

		// Roles are matched to arguments by position, so toString and any caller that reads index
		// i of both lists depend on this equal length.
		Preconditions.checkArgument(arguments.size() == argumentRoles.size());
	}

	public static ExtractedBelief parseFromXmlElement(Element element) {
		String source = element.getAttribute("src");

		// getElementsByTagName searches all descendants in document order and only the first match
		// is used; an absent tag makes item(0) null, so getTextContent throws.
		String predicateName = element.getElementsByTagName("pred").item(0).getTextContent();

		double score = Double.parseDouble(element.getElementsByTagName("score").item(
				0).getTextContent());

		List<KbpMention> arguments = Lists.newArrayList();
		List<String> argumentRoles = Lists.newArrayList();
		// Each arg yields one mention and one role at the same index; KbpMention rejects a
		// startToken below 1 or an endToken below 2, which fails the whole parse.
		NodeList args = element.getElementsByTagName("arg");
		for (int i = 0; i < args.getLength(); i++) {
			Element argElement = (Element) args.item(i);
			String role = argElement.getElementsByTagName("role").item(0).getTextContent();
			String text = argElement.getElementsByTagName("text").item(0).getTextContent();
			int startToken = Integer.parseInt(
					argElement.getElementsByTagName("startToken").item(0).getTextContent());
			int endToken = Integer.parseInt(
					argElement.getElementsByTagName("endToken").item(0).getTextContent());
			arguments.add(new KbpMention(startToken, endToken, text));
			argumentRoles.add(role);
		}
		
		return new ExtractedBelief(predicateName, source, score, arguments, argumentRoles);
	}

	public static List<ExtractedBelief> parseExtractedBeliefsFromNodeList(NodeList beliefList) {
		List<ExtractedBelief> beliefs = Lists.newArrayList(); 
		for (int j = 0; j < beliefList.getLength(); j++) {
			Element beliefElement = (Element) beliefList.item(j);
			beliefs.add(parseFromXmlElement(beliefElement));
		}
		return beliefs;
	}

	public String getPredicateName() {
		return predicateName;
	}

	public String getSource() {
		return source;
	}

	public double getScore() {
		return score;
	}

	public List<KbpMention> getArguments() {
		return arguments;
	}

	public List<String> getArgumentRoles() {
		return argumentRoles;
	}
	
	@Override
	public String toString() {
	  StringBuilder sb = new StringBuilder();
	  sb.append(predicateName);
	  sb.append("(");
	  // Example: predicate p with roles a1, a2 and texts X, Y renders as "p(a1: X,a2: Y)".
	  for (int i = 0; i < arguments.size(); i++) {
	    if (i > 0) {
	      sb.append(",");
	    }
	    sb.append(argumentRoles.get(i));
      sb.append(": ");
      sb.append(arguments.get(i).getText());
	  }
	  sb.append(")");
	  return sb.toString();
	}
}
