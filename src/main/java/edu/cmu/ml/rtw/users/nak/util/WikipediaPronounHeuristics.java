package edu.cmu.ml.rtw.users.nak.util;

import java.util.HashMap;
import java.util.StringTokenizer;

public class WikipediaPronounHeuristics {
	
	

	/**
	 * Only names of two or more tokens give a result. For example, "John Smith" gives "Smith",
	 * while "Jo Li" and "Smith" give "".
	 */
	public static String getLastName(String name) {
		String lastname="";
		name=name.trim();
		String[] names= name.split(" ");
		if(names.length < 2)
			return "";
		// more than two characters and starts with an upper case. This should save us from Mr./Ms./Dr, etc.
		if(names[names.length-1].length()>2 && Character.isUpperCase(names[names.length-1].charAt(0)))
			return names[names.length-1];
		return lastname; 
	}
	
	
	public static String getFirstName(String name) {
		String firstname="";
		name=name.trim();
		String[] names= name.split(" ");
		if(names.length < 2)
			return "";
		// more than two characters and starts with an upper case. This should save us from Mr./Ms./Dr, etc.
		if(names[0].length()>2 && Character.isUpperCase(names[0].charAt(0)))
			return names[0];
		return firstname;
	}
	
	public static String commonPronoun(String doc) throws Exception {

		String common = "";
		if (doc == null) {
			return common;
		}
		HashMap<String, Integer> pronouns = new HashMap<String, Integer>();
		pronouns.put("she", 0);
		pronouns.put("he", 0);
		pronouns.put("it", 0);
		// Only whitespace-separated tokens are counted, so "he," with a comma attached is missed.
		// For example, he=2, she=2, it=1 returns "he", and no pronouns at all returns "".
		StringTokenizer st = new StringTokenizer(doc);

		while (st.hasMoreTokens()) {
			String token = st.nextToken().toLowerCase();
			if (pronouns.get(token) != null) {
				pronouns.put(token, pronouns.get(token) + 1);
			}
		}

		// report most common, ties favour "he", then "she"
		int max = Math.max(pronouns.get("it"), pronouns.get("she"));
		if (max == pronouns.get("she")) {
			common = "she";
		} else {
			common = "it";
		}

		max = Math.max(max, pronouns.get("he"));

		// If no pronouns
		if (max == 0) {
			return "";
		}

		if (max == pronouns.get("he")) {
			common = "he";
		}

		return common;
	}

}
