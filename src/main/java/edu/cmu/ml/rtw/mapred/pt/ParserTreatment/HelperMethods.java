package edu.cmu.ml.rtw.mapred.pt.ParserTreatment;

import edu.cmu.ml.rtw.mapred.pt.misc.Symbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * String helpers over LX-Parser-tagged Portuguese text: tokens are "word/TAG" separated by
 * blanks, e.g. "a/DA cidade/CN de_/PREP o/DA Porto/PNM". PNM marks a part of a proper name, CN a
 * common noun, PNT punctuation (a comma is the word ",*" with its tag after "//"). Methods named "_toLeft" look at the end of the text
 * (next to a context on its right); "_toRight" ones at its start.
 */
public class HelperMethods
{
	private static final Set<String> stopWords = new HashSet<String>(Arrays.asList(
		"a", "o", "as", "os", "um", "uma", "uns", "umas", "de", "do", "da", "dos", "das", "em", "no",
		"na", "nos", "nas", "e", "ou", "que", "para", "por", "com", "se", "ao", "aos", "\u00e0",
		"\u00e0s", "pelo", "pela", "pelos", "pelas", "como", "mais", "mas", "seu", "sua", "seus",
		"suas", "este", "esta", "esse", "essa", "isso", "isto", "entre", "sobre", "tamb\u00e9m",
		"j\u00e1", "n\u00e3o", "muito", "outros", "outras"));

	/** Tags that may make up an entity that is not a proper name. */
	private static final Set<String> entityTags = new HashSet<String>(Arrays.asList(
		"CN", "ADJ", "PNM", "PPA"));

	/** Articles and determiners an entity may start with. */
	private static final Set<String> articleTags = new HashSet<String>(Arrays.asList(
		"DA", "IA", "DEM", "POSS", "QNT"));

	public static String RemoveDuplicateBlanks(String str)
	{
		return LXParserConverter.RemoveDuplicateBlanks(str);
	}

	private static String[] tokens(String tagged)
	{
		tagged = RemoveDuplicateBlanks(tagged);
		return tagged.isEmpty() ? new String[0] : tagged.split(" ");
	}

	private static String tag(String token)
	{
		return token.substring(token.lastIndexOf('/') + 1);
	}

	private static boolean isPunctuation(String token)
	{
		return tag(token).equals("PNT");
	}

	private static boolean isVerb(String token)
	{
		String t = tag(token);
		return t.equals("V") || t.equals("VAUX") || t.equals("INF") || t.equals("GER") || t.equals("PPT");
	}

	private static String join(String[] toks, int from, int to)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = Math.max(0, from); i < to && i < toks.length; i++)
			sb.append(i > from ? " " : "").append(toks[i]);
		return sb.toString().trim();
	}

	/** The part of the text after its last punctuation mark. */
	public static String UsefulphraseLeft(String tagged)
	{
		String[] t = tokens(tagged);
		int i = t.length;
		while (i > 0 && !isPunctuation(t[i - 1])) i--;
		return join(t, i, t.length);
	}

	/** The part of the text before its first punctuation mark. */
	public static String UsefulphraseRight(String tagged)
	{
		return CutPunctuation_toEN_CutRight_WITHOUT_NGRAM(tagged);
	}

	/** The run of proper-name (PNM) tokens that ends the text, or "". */
	public static String GetPNM_toLeft(String tagged)
	{
		String[] t = tokens(tagged);
		int i = t.length;
		while (i > 0 && tag(t[i - 1]).equals("PNM")) i--;
		return join(t, i, t.length);
	}

	/** The run of proper-name (PNM) tokens that starts the text, or "". */
	public static String GetPNM_toRight(String tagged)
	{
		String[] t = tokens(tagged);
		int i = 0;
		while (i < t.length && tag(t[i]).equals("PNM")) i++;
		return join(t, 0, i);
	}

	/** The text from its first to its last proper-name token. */
	public static String GetPNM_Delimited(String tagged)
	{
		String[] t = tokens(tagged);
		int from = 0, to = t.length;
		while (from < to && !tag(t[from]).equals("PNM")) from++;
		while (to > from && !tag(t[to - 1]).equals("PNM")) to--;
		return join(t, from, to);
	}

	/**
	 * The entity next to the context when it is no proper name: the nouns and adjectives at the end
	 * (Symbol.LEFT) or, after any article, at the start (Symbol.RIGHT), as plain words.
	 */
	public static String GetEN(String tagged, int side)
	{
		String[] t = tokens(tagged);
		int from, to;
		if (side == Symbol.LEFT)
		{
			to = t.length;
			from = to;
			while (from > 0 && entityTags.contains(tag(t[from - 1]))) from--;
		}
		else
		{
			from = 0;
			while (from < t.length && articleTags.contains(tag(t[from]))) from++;
			to = from;
			while (to < t.length && entityTags.contains(tag(t[to]))) to++;
		}
		return LXParserConverter.GetOriginalSentence(join(t, from, to));
	}

	/** Of "A e B" or "A ou B", keeps the part next to the context: the last on the left, the first on the right. */
	public static String RemoveConjOR_Relation(String entity, int side)
	{
		String[] parts = entity.split(" (e|ou|E|OU) ");
		return (side == Symbol.LEFT ? parts[parts.length - 1] : parts[0]).trim();
	}

	/**
	 * A regex for a context seed of "word/TAG" tokens. An empty word or tag matches any, so
	 * "/LCJ1 /LCJ2" matches "tais/LCJ1 como/LCJ2"; words match in any case.
	 */
	public static String RegexSentence(String rawContext)
	{
		StringBuilder sb = new StringBuilder("(?<=^|\\s)");
		String[] t = tokens(rawContext.trim());
		for (int i = 0; i < t.length; i++)
		{
			int slash = t[i].lastIndexOf('/');
			String word = slash < 0 ? t[i] : t[i].substring(0, slash);
			String tag = slash < 0 ? "" : t[i].substring(slash + 1);
			if (i > 0) sb.append(' ');
			sb.append(word.isEmpty() ? "\\S+" : "(?i:" + Pattern.quote(word) + ")");
			sb.append('/').append(tag.isEmpty() ? "[A-Z0-9]+" : Pattern.quote(tag));
		}
		return sb.append("(?=\\s|$)").toString();
	}

	/**
	 * The items listed after "such as" ("tais como"): the text up to the first punctuation mark
	 * other than a comma, split at commas and at the conjunctions "e" and "ou".
	 */
	public static List<String> suchAsTreatment(String tagged)
	{
		List<String> items = new ArrayList<String>();
		StringBuilder item = new StringBuilder();
		for (String token : tokens(tagged))
		{
			String word = token.substring(0, Math.max(0, token.lastIndexOf('/'))).toLowerCase();
			boolean comma = isPunctuation(token) && word.startsWith(",");
			if (isPunctuation(token) && !comma) break;
			if (comma || (tag(token).equals("CJ") && (word.equals("e") || word.equals("ou"))))
			{
				if (item.length() > 0) items.add(item.toString().trim());
				item.setLength(0);
			}
			else
				item.append(token).append(' ');
		}
		if (item.length() > 0) items.add(item.toString().trim());
		return items;
	}

	/** The text before its first punctuation mark. */
	public static String CutPunctuation_toEN_CutRight_WITHOUT_NGRAM(String tagged)
	{
		String[] t = tokens(tagged);
		int i = 0;
		while (i < t.length && !isPunctuation(t[i])) i++;
		return join(t, 0, i);
	}

	/** The first n tokens of the text. */
	public static String CutToken(String tagged, int n)
	{
		String[] t = tokens(tagged);
		return join(t, 0, Math.min(n, t.length));
	}

	/**
	 * Of a text of two or more tokens, keeps only the entity next to the context: the leading
	 * article, nouns and adjectives (Symbol.RIGHT) or the trailing ones (Symbol.LEFT).
	 */
	public static String CutWhenTwoOrMoreTokensIsUnnecessary(String tagged, int side)
	{
		String[] t = tokens(tagged);
		if (t.length < 2) return join(t, 0, t.length);
		if (side == Symbol.LEFT)
		{
			int i = t.length;
			while (i > 0 && entityTags.contains(tag(t[i - 1]))) i--;
			return join(t, i, t.length);
		}
		int i = 0;
		while (i < t.length && articleTags.contains(tag(t[i]))) i++;
		while (i < t.length && entityTags.contains(tag(t[i]))) i++;
		return join(t, 0, i);
	}

	/** The text before its first verb. */
	public static String TreatmentOfVerb_ToRight(String tagged)
	{
		String[] t = tokens(tagged);
		int i = 0;
		while (i < t.length && !isVerb(t[i])) i++;
		return join(t, 0, i);
	}

	/** Drops the stop words on the context's side of a plain-word text: leading on the right, trailing on the left. */
	public static String RemoveSTWInto(String text, int side)
	{
		List<String> w = new ArrayList<String>(Arrays.asList(tokens(text)));
		if (side == Symbol.LEFT)
			while (!w.isEmpty() && stopWords.contains(w.get(w.size() - 1).toLowerCase())) w.remove(w.size() - 1);
		else
			while (!w.isEmpty() && stopWords.contains(w.get(0).toLowerCase())) w.remove(0);
		return String.join(" ", w);
	}

	/** Drops trailing stop words; a name also loses trailing lower-case words. */
	public static String RemoveSTWInEnd(String text, boolean isName)
	{
		List<String> w = new ArrayList<String>(Arrays.asList(tokens(text)));
		while (!w.isEmpty())
		{
			String last = w.get(w.size() - 1);
			if (!stopWords.contains(last.toLowerCase()) && !(isName && Character.isLowerCase(last.charAt(0)))) break;
			w.remove(w.size() - 1);
		}
		return String.join(" ", w);
	}

	/** True if the plain-word text starts with a capital and every word but stop words does. */
	public static boolean IsName(String text)
	{
		String[] w = tokens(text);
		if (w.length == 0 || !Character.isUpperCase(w[0].charAt(0))) return false;
		for (String s : w)
			if (!stopWords.contains(s.toLowerCase()) && !Character.isUpperCase(s.charAt(0))) return false;
		return true;
	}
}
