/*
 * Fills a fresh KB through static KbManipulation calls. build opens the store at the given path,
 * and every helper writes into whichever store is open then. The helpers layer on each other:
 * category and relation use put, inst uses put to link a concept and its token both ways, and
 * source attaches records to an element of a location. The instances, sources, candidates and
 * known negatives added after the ontology give tests both promoted and unpromoted data to read.
 */
package edu.cmu.ml.rtw.kb;

/**
 * Builds a small KB for the tests: an ontology of a few token categories and relations, with
 * some instances, candidates, known negatives, a concept and the run history.
 *
 * Concept categories: everycandidatething > everypromotedthing > location > city; person >
 * athlete; organization.  person and location are mutually exclusive, organization with location
 * except city.  Relations: relatedto > livesin (person, city), worksin, knows (antireflexive),
 * locatedin (antisymmetric); livesin excludes worksin.  Token categories everypromotedthing >
 * location > city, person > athlete, organization and token relations relatedto > livesin, worksin
 * mirror the concept ones; token categories hold the known negatives.  Instances are
 * concept:category:token with their tokens.
 */
public class SmallKb {
    static void put(String entity, String slot, Object... values) {
        for (Object v : values) {
            // Values that are already RTWValues are kept as they are, so an RTWIntegerValue stays
            // an integer. Any other object is stored as its toString text.
            RTWValue val = v instanceof RTWValue ? (RTWValue) v : new RTWStringValue(v.toString());
            KbManipulation.addValue(KbManipulation.getLoc(entity, slot), val, true, true);
        }
    }

    static void candidate(String entity, String slot, String value) {
        // Writes into the slot's candidateValues location instead of the slot itself, and passes
        // false rather than true as the first flag.
        KbManipulation.addValue(KbManipulation.getCandidateValues(entity, slot), new RTWStringValue(value), false, true);
    }

    static void source(RTWLocation loc, String value, String agent, SourceProb.AgentType type, int iteration) {
        // The record goes on the element for value under loc. The iteration is passed twice, as
        // both the iteration and the last argument, which TCHStoreMapTest reads back as the update
        // iteration. The comment is empty and the probability 1.0.
        KbManipulation.addSP(loc.element(new RTWStringValue(value)), new RTWStringValue(agent), type, "2026-01-01",
                new RTWIntegerValue(iteration), new RTWStringValue(""), new RTWDoubleValue(1.0),
                new RTWIntegerValue(iteration));
    }

    static void category(String name, String parent) {
        // Every category gets its parent and a populate of "true"; concept:abstraction overrides
        // that below.
        put(name, "generalizations", parent);
        put(name, "populate", "true");
    }

    static void relation(String name, String parent, String domain, String range) {
        // Same as category, plus the relation's domain and range.
        put(name, "generalizations", parent);
        put(name, "populate", "true");
        put(name, "domain", domain);
        put(name, "range", range);
    }

    /** A concept instance concept:category:token with its token in the token category (and the token's literal string). */
    static String inst(String token, String category, String literal) {
        // For example, inst("pittsburgh", "city", "Pittsburgh") gives "concept:city:pittsburgh",
        // generalized to concept:city. The token pittsburgh is linked to it both ways and
        // generalized to the token category city.
        String c = "concept:" + category + ":" + token;
        put(c, "generalizations", "concept:" + category);
        put(c, "referredtobytoken", token);
        put(token, "referstoconcept", c);
        put(token, "generalizations", category);
        // A null literal leaves the token without a literalstring slot.
        if (literal != null) put(token, "literalstring", literal);
        return c;
    }

    /** Opens a new writable KB at path, fills it and leaves it open. */
    public static void build(String path) {
        // Must come first: every helper below writes into the store this opens.
        KbManipulation.setDbFilePath(path, false);
        put("concept:everycandidatething", "generalizations", "everything");
        category("concept:everypromotedthing", "concept:everycandidatething");
        category("concept:location", "concept:everypromotedthing");
        category("concept:city", "concept:location");
        category("concept:person", "concept:everypromotedthing");
        category("concept:athlete", "concept:person");
        category("concept:organization", "concept:everypromotedthing");
        category("concept:abstraction", "concept:everypromotedthing");
        // putValue replaces the "true" that category just stored, so abstraction alone among the
        // concept categories has populate "false".
        KbManipulation.putValue(KbManipulation.getLoc("concept:abstraction", "populate"), new RTWStringValue("false"), false);
        // Mutual exclusion is stored on both categories, one direction each.
        put("concept:person", "mutexpredicates", "concept:location");
        put("concept:location", "mutexpredicates", "concept:person");
        put("concept:organization", "mutexpredicates", "concept:location");
        // Organization excludes location, but city is listed as the exception.
        put("concept:organization", "mutexexceptions", "concept:city");
        put("concept:city", "instanceType", "proper");

        // token categories, holding the known negatives (tokens)
        put("everycandidatething", "generalizations", "everything");
        category("everypromotedthing", "everycandidatething");
        category("location", "everypromotedthing");
        category("city", "location");
        category("person", "everypromotedthing");
        category("athlete", "person");
        category("organization", "everypromotedthing");
        // Links each token category and its concept category both ways; concept:abstraction has no
        // token counterpart.
        for (String c : new String[] {"everypromotedthing", "location", "city", "person", "athlete", "organization"}) {
            put(c, "conceptcategory", "concept:" + c);
            put("concept:" + c, "tokencategory", c);
        }
        // Known negatives are tokens: mary is not a city and carries a gold source record, while
        // acme is not a location and has none.
        put("city", "knownnegatives", "mary");
        source(KbManipulation.getLoc("city", "knownnegatives"), "mary", "SpreadsheetEdits", SourceProb.AgentType.GOLD, 2);
        put("location", "knownnegatives", "acme");

        // relatedto is set by hand because it is the relation root and has no domain or range.
        put("concept:relatedto", "generalizations", "slot");
        put("concept:relatedto", "populate", "true");
        relation("concept:livesin", "concept:relatedto", "concept:person", "concept:city");
        relation("concept:worksin", "concept:relatedto", "concept:person", "concept:location");
        relation("concept:knows", "concept:relatedto", "concept:person", "concept:person");
        relation("concept:locatedin", "concept:relatedto", "concept:location", "concept:location");
        put("concept:livesin", "mutexpredicates", "concept:worksin");
        put("relatedto", "generalizations", "slot");
        put("relatedto", "populate", "true");
        relation("livesin", "relatedto", "person", "city");
        relation("worksin", "relatedto", "person", "location");
        // Only relatedto, livesin and worksin have token counterparts; knows and locatedin exist
        // only as concept relations.
        for (String r : new String[] {"relatedto", "livesin", "worksin"}) {
            put(r, "conceptrelation", "concept:" + r);
            put("concept:" + r, "tokenrelation", r);
        }
        put("concept:knows", "antireflexive", "true");
        put("concept:locatedin", "antisymmetric", "true");

        String pittsburgh = inst("pittsburgh", "city", "Pittsburgh");
        source(KbManipulation.getLoc(pittsburgh, "generalizations"), "concept:city", "SpreadsheetEdits", SourceProb.AgentType.GOLD, 3);
        String pennsylvania = inst("pennsylvania", "location", null);
        String boston = inst("boston", "city", null);
        String bob = inst("bob", "athlete", null);
        source(KbManipulation.getLoc(bob, "generalizations"), "concept:athlete", "CPL", SourceProb.AgentType.LEARNER, 5);
        String mary = inst("mary", "person", null);
        inst("acme", "organization", null);
        // zorro is generalized only to everycandidatething, and person is merely a candidate, so
        // it stays unpromoted.
        put("concept:zorro", "generalizations", "concept:everycandidatething");
        candidate("concept:zorro", "generalizations", "concept:person");

        put(bob, "concept:livesin", pittsburgh);
        // The record's value is the full concept id, matching the value stored by the put above.
        source(KbManipulation.getLoc(bob, "concept:livesin"), pittsburgh, "CPL", SourceProb.AgentType.LEARNER, 4);
        put(pittsburgh, "concept:locatedin", pennsylvania);
        // Mary's livesin boston is only a candidate while her worksin boston is promoted, setting
        // a candidate against a promoted value of the excluded relation.
        candidate(mary, "concept:livesin", boston);
        put(mary, "concept:worksin", boston);
        // A relation's known negative is one list value holding the argument pair, here
        // [concept:person:mary, concept:city:pittsburgh], added as a single value.
        RTWListValue kn = new RTWArrayListValue();
        kn.add(new RTWStringValue(mary));
        kn.add(new RTWStringValue(pittsburgh));
        // The second flag is false here, unlike every put above.
        KbManipulation.addValue(KbManipulation.getLoc("concept:livesin", "knownnegatives"), kn, true, false);

        put("nellhistoryevent", "generalizations", "everything");
        for (int i = 1; i <= 3; i++) {
            // i stays below 10, so the fixed "00" gives ids ending in 001, 002 and 003.
            String e = "nellhistoryevent_r1_00" + i + "_mbl";
            put(e, "generalizations", "nellhistoryevent");
            put(e, "eventAgent", "MBL");
            // Iterations are stored as integer values, not as text.
            put(e, "iteration", new RTWIntegerValue(i));
            put(e, "dateString", "2026-01-0" + i);
        }
    }
}
