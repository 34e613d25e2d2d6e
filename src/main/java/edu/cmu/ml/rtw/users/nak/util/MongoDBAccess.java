/*
 * Looks up entity types in a MongoDB collection of fact triples with fields arg1, relation and
 * arg2, using a client built from a properties file. A name is resolved in two hops: "means" facts
 * map the quoted name to entities, then "type" facts map each entity to its types. Broad types are
 * dropped by isGenericType, and wordnet names are shortened by getshortWordnetTypeName. cacheTypes
 * instead builds the whole entity-to-types map at once and copies each entity's types onto its
 * aliases. The lookup methods open the connection, database and collection lazily when the field
 * is still null.
 */
package edu.cmu.ml.rtw.users.nak.util;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoException;
import com.mongodb.MongoClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MongoDBAccess {

	Mongo m;
	DB db;
	DBCollection collYago;
	/**
	 * Static, so each constructor replaces the set that all instances share. The no-argument form
	 * stores lowercase names; the named-database form stores capitalised ones plus "Wikipedia".
	 */
	public static HashSet<String> Calendar;
	
	public MongoDBAccess(){
		m=connectToMongoDB();
		db=m.getDB("patty");
		
		Calendar= new HashSet<String>();
		Calendar.add("monday");
		Calendar.add("tuesday");
		Calendar.add("wednesday");
		Calendar.add("thursday");
		Calendar.add("friday");
		Calendar.add("saturday");
		Calendar.add("sunday");
		
		Calendar.add("january");
		Calendar.add("february");
		Calendar.add("march");
		Calendar.add("april");
		Calendar.add("may");
		Calendar.add("june");
		Calendar.add("july");
		Calendar.add("august");
		Calendar.add("september");
		Calendar.add("october");
		Calendar.add("november");
		Calendar.add("december");
	}	
	
	public MongoDBAccess(String dbName){
		m=connectToMongoDB();
		db=m.getDB(dbName);
		
		Calendar= new HashSet<String>();
		Calendar.add("Monday");
		Calendar.add("Tuesday");
		Calendar.add("Wednesday");
		Calendar.add("Thursday");
		Calendar.add("Friday");
		Calendar.add("Saturday");
		Calendar.add("Sunday");
		
		Calendar.add("January");
		Calendar.add("February");
		Calendar.add("March");
		Calendar.add("April");
		Calendar.add("May");
		Calendar.add("June");
		Calendar.add("July");
		Calendar.add("August");
		Calendar.add("September");
		Calendar.add("October");
		Calendar.add("November");
		Calendar.add("December");
		Calendar.add("Wikipedia");
		
	}
	
	public Mongo connectToMongoDB(){
		Mongo m = null;
		try {
			// Host and port come from the settings file edu.cmu.ml.rtw.users.nak.util.MongoDBAccess.properties.
			edu.cmu.ml.rtw.util.Properties settings = edu.cmu.ml.rtw.util.Properties.loadFromClassName(MongoDBAccess.class.getName());
			m = new MongoClient(settings.getProperty("host", "localhost"), Integer.parseInt(settings.getProperty("port", "27017")));
		} catch (MongoException e) {
			e.printStackTrace();
		}
		// Returns null if the client constructor throws MongoException; apart from the printed
		// stack trace, callers get no other signal.
		return m;
	}
	
	public DB getDB(){
		return db;
	}
	 
	public DB getDB(String dbname){
		// Replaces the db field. The lookup methods cache collYago on first use, so switching
		// after that point leaves them reading the earlier database's collection.
		db = m.getDB(dbname);
		return db;
	}
	
	private boolean isGenericType(String type) {
		String ar=type;
		// Substring tests, case-sensitive and anywhere in the type string, so any type containing
		// "entity" or "object", for instance, counts as generic.
		if (ar.indexOf("yago") >= 0
				|| ar.indexOf("thing") >= 0
				|| ar.indexOf("wikipedia") >= 0
				|| ar.indexOf("geoclass_") >= 0
				|| ar.indexOf("wikicategory") >= 0
				|| ar.indexOf("entity") >= 0
				|| ar.indexOf("object") >= 0
				|| ar.indexOf("cognition") >= 0
				|| ar.indexOf("_causal_agent") >= 0
				|| ar.indexOf("artifact") >= 0
				|| ar.indexOf("whole") >= 0
				|| ar.indexOf("organism") >= 0
				|| ar.indexOf("abstraction") >= 0
				)
			return true;
		else
			return false;
	}
	

	public String getshortWordnetTypeName(String type) {
		// cannot apply to a non-wordnet type
		if (type.indexOf("wordnet") < 0)
			return type;

		String wordnet = "wordnet_";
		// Keeps only letters and underscores, then cuts the eight-character "wordnet_" prefix and
		// one trailing character, so the cleaned text must start with that prefix. For example,
		// "<wordnet_city_108524735>" becomes "wordnet_city_" and then "city".
		String domainToshow=type.replaceAll("[^a-zA-Z_]", "");
		domainToshow=domainToshow.substring(wordnet.length(),domainToshow.length()-1);
		return domainToshow;
	}

	public HashSet<String> getTypes(String entity) {
		if(m== null)
			m=connectToMongoDB();
		if(db== null)
			db=m.getDB("patty");
		if(collYago== null)
			collYago=db.getCollection("yagoFacts");
		
		HashSet<String> result = new HashSet<String>();
		
		if(entity==null)
			return result;
		
		BasicDBObject query= new  BasicDBObject(); 
		// Means facts are matched with arg1 wrapped in double quotes, so the name Paris is queried
		// as "\"Paris\"".
		String name = "\""+entity.trim()+"\"";
		List<String> possibleMeanings= new ArrayList<String>();
		query.put("arg1",name);
		query.put("relation", "means");
		DBCursor cur = collYago.find(query);
		while(cur.hasNext()){
			DBObject resultObject= cur.next();
			String arg2 = resultObject.get("arg2").toString();
			if(isGenericType(arg2))
				continue;
			possibleMeanings.add(getshortWordnetTypeName(arg2)); 
		}
		
		for(String meaning: possibleMeanings){
			query.clear();
			// The meaning was already shortened above, so type facts must use that short form as
			// arg1 to match.
			query.put("arg1",meaning);
			query.put("relation", "type");
			cur = collYago.find(query);
			while(cur.hasNext()){
				DBObject resultObject= cur.next();
				String arg2 = resultObject.get("arg2").toString();
				if(isGenericType(arg2))
					continue;
				result.add(getshortWordnetTypeName(arg2));
			}
		}
		return result;
	}
	
	public HashSet<String> getTypesFiltered(String entity, HashSet<String> typesOfInterest) {
		if(m== null)
			m=connectToMongoDB();
		if(db== null)
			db=m.getDB("patty");
		if(collYago== null)
			collYago=db.getCollection("yagoFacts");
		
		HashSet<String> result = new HashSet<String>();
		
		if(entity==null)
			return result;
		
		BasicDBObject query= new  BasicDBObject(); 
		String name = "\""+entity.trim()+"\"";
		
		
		
		List<String> possibleMeanings= new ArrayList<String>();
		query.put("arg1",name);
		query.put("relation", "means");
		DBCursor cur = collYago.find(query);
		while(cur.hasNext()){
			DBObject resultObject= cur.next();
			String arg2 = resultObject.get("arg2").toString(); 
			if(isGenericType(arg2))
				continue;
			possibleMeanings.add(getshortWordnetTypeName(arg2));
			
		}
		
		for(String meaning: possibleMeanings){
			query.clear();
			query.put("arg1",meaning);
			query.put("relation", "type");
			cur = collYago.find(query);
			while(cur.hasNext()){
				DBObject resultObject= cur.next();
				String arg2 = resultObject.get("arg2").toString();  
				//only add wanted types
				if(isGenericType(arg2))
					continue;
				// The filter compares the raw arg2 before shortening, while the result holds the
				// shortened names, so typesOfInterest must list full type strings.
				if(typesOfInterest.contains(arg2))
					result.add(getshortWordnetTypeName(arg2));
			}
		}
		
		return result;
	}
			
	
	// returns the complete type map
	public HashMap<String, HashSet<String>> cacheTypes() {
		HashMap<String, HashSet<String>> result = new HashMap<String, HashSet<String>>();
		
		if(m== null)
			m=connectToMongoDB();
		if(db== null)
			db=m.getDB("patty");
		if(collYago== null)
			collYago=db.getCollection("yagoFacts");
		System.out.println("loading means table ...");
		
		// first load the type facts
		BasicDBObject query= new  BasicDBObject();
		query.put("relation", "type");
		
		DBCursor cur = collYago.find(query);
		
			while(cur.hasNext()){
				DBObject resultObject= cur.next();
				String entity = resultObject.get("arg1").toString();
				String type = resultObject.get("arg2").toString();
				// Type facts are loaded without the generic filter, so every type lands in the map
				// in its shortened form.
				type= getshortWordnetTypeName(type);
				if(result.get(entity)==null)
					result.put(entity,new HashSet<String>());
				result.get(entity).add(type);
			}
		
		System.out.println("linking aliases ...");
		// now link the aliases
		for(String entity: new ArrayList<String>(result.keySet())){
			query= new  BasicDBObject(); 
			String name = "\""+entity.trim()+"\"";
			List<String> possibleMeanings= new ArrayList<String>();
			query.put("arg1",name);
			query.put("relation", "means");
			cur = collYago.find(query);
			while(cur.hasNext()){
				DBObject resultObject= cur.next();
				String arg2 = resultObject.get("arg2").toString();
				if(isGenericType(arg2))
					continue;
				possibleMeanings.add(getshortWordnetTypeName(arg2)); 
			}
			
			for(String alias: possibleMeanings){
				if(result.get(alias)==null)
					result.put(alias,new HashSet<String>());
				// An alias reached from several entities collects the union of those entities'
				// types.
				result.get(alias).addAll(result.get(entity));
			}
		}
		return result;
	}
	void disconnectFROMMongoDB(Mongo m) {
		m.close();
		return;
	}
	
	public void close(){
		// Closes the client in m, but m stays set, so the lazy reconnect in the lookup methods
		// does not run on a closed instance.
		m.close();
	}
	
	
	
	public  void makeDB(String dbname){
		
	}

	
	
	/** Prints the types of each name given, a line each: the name, a tab, the types. */
	public static void main(String[] args) {
		MongoDBAccess db = new MongoDBAccess();
		for (String entity : args)
			System.out.println(entity + "\t" + db.getTypes(entity));
		db.close();
	}

}
