/*
 * Fetches members of Freebase categories through an MQL read request and keeps those phrases that
 * the KB querier predicts, for the matching NELL category, with support from at least four learner
 * or evidence agents. getFreebaseData drives one request per category and one issueJSON0Query call
 * per returned name, and collects CategoryPhrase objects into a map keyed by Freebase category.
 * The two category lists are paired by index, so nellCategories must be at least as long as
 * categories. One querier, request factory, parser and URL object are shared across all
 * categories, with the URL's query parameter replaced on each pass.
 */
package edu.cmu.ml.rtw.users.eplatani.IC;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.jayway.jsonpath.JsonPath;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kod.JSON0Prediction;
import edu.cmu.ml.rtw.kod.JSON0Querier;
import edu.cmu.ml.rtw.kod.JSON0QuerierFactory;
import edu.cmu.ml.rtw.kod.JSON0Result;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GetFreebaseData {

	public static void main(String[] args) {
		// Index i of each list belongs together: "geography/lake" is checked against the NELL
		// category "lake".
		List<String> categories = Arrays.asList("geography/lake", "automotive/make", "geography/river");
		List<String> nellCategories = Arrays.asList("lake", "automobilemaker", "river");	
		
		// Asks Freebase for up to 100 members per category and keeps up to 100 of those that
		// qualify.
		Map<String, List<CategoryPhrase>> result = getFreebaseData(categories, nellCategories, 100, 100);
		System.out.println(result.toString());
	}

	/**
	 * @param categories		//name of Freebase categories
	 * @param nellCategories	//name of correspoding NELL categories
	 * @param numberOfNPsFromFreebase	//Number of noun phrases to extract from Freebase
	 * @param numberOfNPsToKeep	//Number of noun phrases to keep for the experiment (from then on)
	 */
	public static Map<String, List<CategoryPhrase>> getFreebaseData(List<String> categories, List<String> nellCategories,
																	int numberOfNPsFromFreebase, int numberOfNPsToKeep){
		
		Map<String, List<CategoryPhrase>> categoriesData = new HashMap<String, List<CategoryPhrase>>();

		JSON0Querier kodQuerier = JSON0QuerierFactory.getJSON0Querier();
	    HttpTransport httpTransport = new NetHttpTransport();
	    HttpRequestFactory requestFactory = httpTransport.createRequestFactory();
	    JSONParser parser = new JSONParser();
		// The endpoint comes from the property "mqlreadUrl" in the properties loaded for this
		// class's name.
		GenericUrl url = new GenericUrl(Properties.loadFromClassName(GetFreebaseData.class.getName()).getProperty("mqlreadUrl"));
	    url.put("key", "YOUR_API_KEY");
	    
	    //for each category
		for (int i = 0; i < categories.size(); i++) { 
			List<CategoryPhrase> phrasesList = new ArrayList<CategoryPhrase>();
			
			//Query to get the members of the category in Freebase
		    String query = "[{\"id\":null,\"name\":null,\"type\":\"/" + categories.get(i) + "\",\"limit\":" +
		    				numberOfNPsFromFreebase + "}]";
		    // put replaces the previous category's query. For "geography/lake" with a limit of 100
		    // the value is [{"id":null,"name":null,"type":"/geography/lake","limit":100}].
		    url.put("query", query);	     
		    try {
		      HttpRequest request = requestFactory.buildGetRequest(url);
		      // Both timeouts are in milliseconds, so 120000 is two minutes.
		      request.setConnectTimeout(120000);
		      request.setReadTimeout(120000);
		      boolean responseOK = false;
		      HttpResponse httpResponse = null;
		      // Repeats the request until one execute call returns without throwing, at most three
		      // times. An error status returned by the server is passed on at once; other failures
		      // are printed, and the third is passed on.
		      int attempts = 0;
		      while (!responseOK) {
		          try {
		        	  httpResponse = request.execute();
		        	  responseOK = true;
		          } catch (HttpResponseException ex) {
		            throw ex;
		          } catch (Exception ex) {
		            ex.printStackTrace();
		            if (++attempts == 3) throw ex;
		          }
		        }

		      //parse the results
		      JSONObject response = (JSONObject) parser.parse(httpResponse.parseAsString());
		      // The members are read from the "result" array of the response object; if that key
		      // is absent, iterating null throws and the outer catch leaves this category's list
		      // empty.
		      JSONArray results = (JSONArray) response.get("result");
		      // Counts every result handled, kept or not, for the progress line printed below.
		      int resCount = 1;
		      for (Object result : results) {
		       // A per-result try means one bad name or failed KB query skips only that name.
		       try {
			      //get the result
			      String phrase = JsonPath.read(result, "$.name").toString();
					// Maps agent name to probability; an agent seen twice keeps its last value, so
					// the map size counts distinct agents. The phrase is passed wrapped in quotes
					// so issueJSON0Query treats it as a literal, with no second argument.
					Map<String, Double> componentConfidenceValues = new HashMap<String, Double>();
					//issue query to KOD
					JSON0Result kodResult = issueJSON0Query(kodQuerier, "\"" + phrase + "\"", nellCategories.get(i), null,
														"CKB,OCMC,OE", null);
					
					// Names with no predictions are dropped without adding to the list.
					if (kodResult.predictions.size() > 0) {
						JSON0Prediction currentPrediction = kodResult.predictions.get(0);
						// keep the prediction with the most source probabilities
						for (JSON0Prediction prediction : kodResult.predictions) {
							// The strict comparison keeps the earliest of tied predictions: source
							// counts 2, 3, 3 select the second prediction.
							if (prediction.getSourceProbs().size() > currentPrediction.getSourceProbs().size()) {
								currentPrediction = prediction;
							}
						}
						for (SourceProb sp : currentPrediction.getSourceProbs()) {
							// Only LEARNER and EVIDENCE agents count toward the confidence map.
							if (sp.getAgentType() == SourceProb.AgentType.LEARNER || sp.getAgentType() == SourceProb.AgentType.EVIDENCE)
								componentConfidenceValues.put(sp.getAgent(), sp.getProb());
						}
						String arg1;
						// A phrase is added only with four or more agents and while the list is
						// below numberOfNPsToKeep; after that limit, later names are still queried
						// but discarded.
						if (currentPrediction.isArg1Literal())
							arg1 = "Literal: " + currentPrediction.getLit1();
						else
							arg1 = "KB Entity: " + currentPrediction.getEnt1().asString();
						//add the noun phrase data to the list
						if (componentConfidenceValues.keySet().size() >= 4 && phrasesList.size() < numberOfNPsToKeep)	
							phrasesList.add(new CategoryPhrase(phrase, arg1, componentConfidenceValues));					
					}
		       } catch (Exception ex) {
					ex.printStackTrace();
		       }
					System.out.println(resCount++ +" : " + phrasesList.size());
				}	      
		    } catch (Exception ex){
				// A failed request or parse keeps whatever phrases were gathered before the
				// failure.
				ex.printStackTrace();
		    }
		    // Runs even after a failure, so each category gets an entry; a repeated category name
		    // overwrites the earlier list.
		    categoriesData.put(categories.get(i), phrasesList);
		}
		return categoriesData;
	}

	/**
	 * Build a JSON0 query from the given arguments and issue it.
	 */
	protected static JSON0Result issueJSON0Query(JSON0Querier querier, String arg1, String relation, String arg2,
			String method, String modelSet) {

		try {
			// Rejects null, empty or a quoted empty string "\"\"" before any KB lookup.
			if ((relation == null) || (relation.equals("")) || (relation.equals("\"\"")))
				throw new RuntimeException("Missing predicate");
			RTWValue predicate = KbManipulation.gpe(relation);

			boolean arg1Literal = false;
			if ((arg1 == null) || (arg1.equals("")) || (arg1.equals("\"\"")))
				throw new RuntimeException("Missing arg1");
			// A value wrapped in double quotes becomes a literal with the quotes stripped, so
			// "\"Lake Erie\"" yields the literal Lake Erie; an unquoted value is resolved as a KB
			// entity with gpe. Requiring length above one keeps a lone quote character from
			// counting.
			if ((arg1.length() > 1) && (arg1.charAt(0) == '"') && (arg1.charAt(arg1.length() - 1) == '"')) {
				arg1Literal = true;
				arg1 = arg1.substring(1, arg1.length() - 1);
			}

			JSON0Prediction query;
			// With a usable arg2 one of four constructors is chosen by which arguments are
			// literals; otherwise a two-place query is built.
			if ((arg2 != null) && !arg2.equals("") && !arg2.equals("\"\"")) {
				boolean arg2Literal = false;
				if ((arg2.length() > 1) && (arg2.charAt(0) == '"') && (arg2.charAt(arg2.length() - 1) == '"')) {
					arg2Literal = true;
					arg2 = arg2.substring(1, arg2.length() - 1);
				}

				if (arg1Literal && arg2Literal)
					query = new JSON0Prediction(arg1, predicate, arg2);
				else if (arg1Literal)
					query = new JSON0Prediction(arg1, predicate, KbManipulation.gpe(arg2));
				else if (arg2Literal)
					query = new JSON0Prediction(KbManipulation.gpe(arg1), predicate, arg2);
				else
					query = new JSON0Prediction(KbManipulation.gpe(arg1), predicate, KbManipulation.gpe(arg2));
			} else {
				if (arg1Literal)
					query = new JSON0Prediction(arg1, predicate);
				else
					query = new JSON0Prediction(KbManipulation.gpe(arg1), predicate);
			}
			return querier.getJSON0(query, method, modelSet);

		} catch (Exception e) {
			// Every failure, including the missing-argument checks above, is rethrown with the
			// argument values in the message and the cause attached.
			throw new RuntimeException("doJSON0Query(" + "<querier>" + ", " + arg1 + ", " + relation + ", " + arg2 + ", "
					+ method + ", " + modelSet + ")", e);
		}
	}	

	/**
	 * Holds one kept phrase: its Freebase name, the labelled first argument of the chosen
	 * prediction, and the agent-to-probability map built for it.
	 */
	public static class CategoryPhrase {
		public String name;
		public String arg1;
		public Map<String, Double> confidenceValues;

		public CategoryPhrase(String name, String arg1, Map<String, Double> confidenceValues) {
			super();
			this.name = name;
			this.arg1 = arg1;
			this.confidenceValues = confidenceValues;
		}
	}
}
