/*
 * Tests that a schema table and a concept table, each turned into tab-joined lines, load into a
 * FastKb whose predicates, argument types, generalization chains, literal lookups and relation
 * instances match those tables. setUp parses the schema first and then reads the collection
 * against it. JUnit runs setUp before every test method, so each test gets a freshly built KB and
 * no state carries over between tests. The last test builds its own KB from Freebase-style lines
 * to check an instance whose second argument is unknown.
 */
package edu.cmu.ml.rtw.users.jayantk.kb;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import edu.cmu.ml.rtw.users.jayantk.semparse.RelationType;
import edu.cmu.ml.rtw.users.jayantk.semparse.Type;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

public class FastKbTest extends TestCase {

    private FastKb kb;
    private String babeRuth;
    private String yankees;
    private String relationInstance;

    /**
     * Schema rows, each a keyword followed by names. KbSchema.fromKbDump throws if a
     * generalizations, argtypes or mutuallyExclusive row names a predicate that has no predicate
     * row, so every name used here is declared.
     */
    private String[][] lines = {
        {"predicate", "concept:sportsteam"},
        {"predicate", "concept:athlete"},
        {"predicate", "concept:person"},
        {"argtypes", "concept:sportsteam", "concept:sportsteam"},
        {"argtypes", "concept:athlete", "concept:athlete"},
        {"argtypes", "concept:person", "concept:person"},
        {"generalizations", "concept:athlete", "concept:person"},
        {"predicate", "concept:athleteplaysforteam"},
        {"argtypes", "concept:athleteplaysforteam", "concept:athlete", "concept:sportsteam"},
        {"mutuallyExclusive", "concept:sportsteam", "concept:person"},
    };
    
    /**
     * Collection rows: generalizations link an id to its category, name rows list literal strings,
     * and relationInstance rows give an instance id followed by its two argument concepts. The
     * literal "jeter" appears under both concept:derek and concept:jeter.
     */
    private String[][] kbLines = {
        {"generalizations", "concept:babe_ruth", "concept:athlete"},
        {"name", "concept:babe_ruth", "babe ruth", "Babe"},
        {"generalizations", "concept:derek", "concept:athlete"},
        {"name", "concept:derek", "derek jeter", "jeter"},
        {"generalizations", "concept:jeter", "concept:athlete", "\"Jeter\" \"jeter\""},
        {"name", "concept:jeter", "Jeter", "jeter"},
        {"generalizations", "concept:yankees", "concept:sportsteam"},
        {"name", "concept:yankees", "Yankees", "New York Yankees"},
        {"generalizations", "/m/foo", "concept:athleteplaysforteam"},
        {"relationInstance", "/m/foo", "concept:babe_ruth", "concept:yankees"},
        {"generalizations", "/m/bar", "concept:athleteplaysforteam"},
        {"relationInstance", "/m/bar", "concept:derek", "concept:yankees"},
    };

    /**
     * Joins each row's cells with a tab, giving one string per row in row order, which is the line
     * form both loaders take.
     */
    private List<String> joinLines(String[][] lines) {
        Joiner joiner = Joiner.on('\t');
        List<String> joinedLines = Lists.newArrayList();
        for (int i = 0; i < lines.length; i++) {
            joinedLines.add(joiner.join(lines[i]));
        }
        return joinedLines;
    }

    public void setUp() {
        kb = FastKb.fromSchemaAndCollection(KbSchema.fromKbDump(joinLines(lines)), joinLines(kbLines));
        babeRuth = "concept:babe_ruth";
        yankees = "concept:yankees";
        relationInstance = "/m/foo";
    }

    public void testSchema() {
        List<RelationType> predicates = kb.getSchema().getPredicates(); 
        // Four predicate rows give four predicates; argtypes and generalizations rows add none.
        assertEquals(4, predicates.size());
        
        Set<String> predicateNames = Sets.newHashSet();
        for (RelationType predicate : predicates) {
            predicateNames.add(predicate.getName());
        }

        Set<String> expectedNames = Sets.newHashSet("concept:sportsteam", "concept:athlete",
                "concept:person", "concept:athleteplaysforteam"); 
        assertEquals(expectedNames, predicateNames);
    }

    public void testRelationSchema() {
        RelationType athletePlaysForTeam = kb.getSchema().getPredicateByName("concept:athleteplaysforteam");
        assertEquals("concept:athlete", athletePlaysForTeam.getArgumentTypes().get(0).getName());
        assertEquals("concept:sportsteam", athletePlaysForTeam.getArgumentTypes().get(1).getName());
        assertEquals(2, athletePlaysForTeam.getArgumentTypes().size());
    }

    public void testGeneralizations() {
        // Simple generalization
        assertEquals("concept:athlete", Iterables.getOnlyElement(kb.getConceptGeneralizations(babeRuth)).getName());
        assertEquals("concept:sportsteam", Iterables.getOnlyElement(kb.getConceptGeneralizations(yankees)).getName());
        // /m/foo's generalization row points at a relation predicate, so this lookup covers
        // relation instances as well as entities.
        assertEquals("concept:athleteplaysforteam", Iterables.getOnlyElement(kb.getConceptGeneralizations(relationInstance)).getName());
       
        // Indirect generalization
        Set<String> allGeneralizations = Sets.newHashSet();
        // Traced: babe_ruth generalizes to athlete through its collection row, and athlete
        // generalizes to person through the schema row. The set is therefore {athlete, person},
        // and sportsteam is not in it.
        for (RelationType generalization : kb.getAllConceptGeneralizations(babeRuth)) {
            allGeneralizations.add(generalization.getName());
        }
        Set<String> expected = Sets.newHashSet("concept:athlete", "concept:person");
        assertEquals(expected, allGeneralizations);
    }

    public void testRefersToConcepts() {
        Collection<String> jeters = kb.refersToConcepts("jeter");
        assertEquals(2, jeters.size());
        assertTrue(jeters.contains("concept:derek"));
        assertTrue(jeters.contains("concept:jeter"));

        // The result's size is read directly, so an unknown literal must give an empty collection,
        // not null.
        Collection<String> none = kb.refersToConcepts("NOT A LITERAL STRING");
        assertEquals(0, none.size());

        // concept:jeter shares the literal "jeter" with concept:derek, and the result includes
        // concept:jeter itself, so the count is 2.
        jeters = kb.getConceptsSharingLiteral("concept:jeter");
        assertEquals(2, jeters.size());
        assertTrue(jeters.contains("concept:derek"));
        assertTrue(jeters.contains("concept:jeter"));
    }

    public void testRelationInstances() {
        assertTrue(kb.isRelation("concept:derek", "concept:yankees"));
        assertTrue(kb.isRelation("concept:babe_ruth", "concept:yankees"));
        // Relations are ordered: both relationInstance rows list the athlete first and the team
        // second, so the reversed pair is false.
        assertFalse(kb.isRelation("concept:yankees", "concept:babe_ruth"));

        String conceptId = kb.getRelationConceptId("concept:derek", "concept:yankees");
        assertEquals("/m/bar", conceptId);

        conceptId = kb.getRelationConceptId("concept:yankees", "concept:derek");
    }

    public void testFreebaseInstanceWithUnknownArgument() {
        // The second argument is no concept, so the instance counts for neither argument.
        FastKb freebaseKb = FastKb.fromSchemaAndFreebase(KbSchema.fromKbDump(joinLines(lines)),
                Lists.newArrayList("/type/object/name\t/m/ruth\tbabe ruth",
                    "concept:athleteplaysforteam\t/m/ruth\t/m/unknown"));
        assertEquals(0, freebaseKb.getConceptRelationCount("/m/ruth"));
    }
}
