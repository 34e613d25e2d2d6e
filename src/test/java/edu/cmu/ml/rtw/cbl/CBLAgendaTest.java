/*
 * Drives the CBL agenda tasks and the state writers on hand-built ontologies and checks what they
 * write. The main test seeds two categories and a relation and writes two small co-occurrence
 * index files. It then runs six tasks in order inside a TinkerToy run that writes a Theo commands
 * file, and reads the saved state back through XMLOntologySerializer. The other tests round-trip a
 * single Relation or Category state file through writeUpdatedState, with and without an older
 * file, and one checks InstancePopulator's filter at a ratio boundary.
 */
package edu.cmu.ml.rtw.cbl;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.cbl.agenda.CountCooccurrencesBatch;
import edu.cmu.ml.rtw.cbl.agenda.ExtractCandidatesBatch;
import edu.cmu.ml.rtw.cbl.agenda.FilterCandidates;
import edu.cmu.ml.rtw.cbl.agenda.PromoteCandidates;
import edu.cmu.ml.rtw.cbl.agenda.ShareBeliefs;
import edu.cmu.ml.rtw.cbl.agenda.Task;
import edu.cmu.ml.rtw.cbl.agenda.TrainAndAssess;
import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.CategoryInstance;
import edu.cmu.ml.rtw.cbl.datamodel.Ontology;
import edu.cmu.ml.rtw.cbl.datamodel.Pattern;
import edu.cmu.ml.rtw.cbl.datamodel.Predicate;
import edu.cmu.ml.rtw.cbl.datamodel.Relation;
import edu.cmu.ml.rtw.cbl.datamodel.RelationInstance;
import edu.cmu.ml.rtw.cbl.populate.InstancePopulator;
import edu.cmu.ml.rtw.cbl.storage.TheoCommandsWriter;
import edu.cmu.ml.rtw.cbl.storage.XMLOntologySerializer;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agenda CBLExecutionManager runs in an iteration (whose own start needs newly promoted
 * instances from the KB, which it does not read), on an ontology of two mutually exclusive
 * categories and a relation, with the seeds initializeWorkingDirectory would give them.
 */
public class CBLAgendaTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both paths are relative to the process's working directory, outside the temporary folder, so
     * cleanUp has to remove them itself.
     */
    static final String[] DIRS = { "cblWorkingMemoryDir", XMLOntologySerializer.stateRoot + "/cbltest" };
    /**
     * This is captured when the test instance is built, before the test runs; JUnit makes a new
     * instance per test method. As a result, only directories that did not exist before are
     * deleted afterwards.
     */
    boolean[] existed = { new File(DIRS[0]).exists(), new File(DIRS[1]).exists() };

    @After
    public void cleanUp()
    {
        for (int i = 0; i < DIRS.length; i++)
            if (!existed[i])
                FileUtility.deleteDirectory(DIRS[i]);
        // File.delete removes only an empty directory, so stateRoot and "data" go only if nothing
        // else is left in them.
        new File(XMLOntologySerializer.stateRoot).delete();
        new File("data").delete();
    }

    /**
     * The working state is written after the instances, the pattern and both iteration attributes
     * are set, so it holds all of them; clearCandidates is called only after that write.
     */
    static void seed(Predicate p, String[] instances, String pattern)
    {
        // A Category gets CategoryInstance objects and anything else gets RelationInstance, so p
        // must be one of the two or the cast throws ClassCastException.
        for (String i : instances)
            p.addInstance(p instanceof Category ? new CategoryInstance(i, (Category) p) : new RelationInstance(i, (Relation) p));
        p.addPattern(new Pattern(pattern, p));
        p.setAttribute("populate_this_iteration", "yes");
        p.setAttribute("assess_this_iteration", "yes");
        p.writeWorkingState();
        p.clearCandidates();
    }

    @Test
    public void anIterationPromotesPatternsAndProposesInstances() throws Exception
    {
        // This directory is created up front, and cleanUp removes it again unless it existed
        // before the test.
        new File("cblWorkingMemoryDir").mkdirs();
        final Ontology o = new Ontology();
        o.setId("cbltest");
        o.setIterationNumber(1);
        o.addCategory("city", "location", true);
        o.addCategory("country", "location", true);
        // Adding city under "location" also created a location category, which this get relies on.
        o.getCategories().get("location").writeWorkingState();
        for (Category c : o.getCategories().values())
            c.setInstanceType(Category.InstanceType.ALL);
        // Exclusion is recorded in both directions by hand, one category list at a time.
        o.getCategories().get("city").getMutuallyExclusiveCategories().add("country");
        o.getCategories().get("country").getMutuallyExclusiveCategories().add("city");
        o.addRelation("cityincountry", "false", "true", "city", "country", true);
        seed(o.getCategories().get("city"), new String[]{"Pittsburgh", "Boston"}, "cities such as _");
        seed(o.getCategories().get("country"), new String[]{"France", "Italy"}, "countries such as _");
        seed(o.getRelations().get("cityincountry"), new String[]{"Paris || France"}, "arg1 is a city in arg2");
        // Both index files are tab-separated: a key, then entries "item -#- count". The cont-idx
        // file is keyed by pattern and the np-idx file by noun phrase, with the same counts either
        // way. For example, Denver with "cities such as _" is 4 in both, and France with it is 1
        // in both.
        final File allPairs = tmp.newFolder("allpairs");
        FileUtility.writeListToFile(Arrays.asList(
                "cities such as _\tPittsburgh -#- 5\tBoston -#- 4\tDenver -#- 4\tFrance -#- 1",
                "mayor of _\tPittsburgh -#- 2\tBoston -#- 2\tDenver -#- 2",
                "countries such as _\tFrance -#- 3\tItaly -#- 2\tSpain -#- 2"), new File(allPairs, "cat_pairs_cont-idx.txt"));
        FileUtility.writeListToFile(Arrays.asList(
                "Pittsburgh\tcities such as _ -#- 5\tmayor of _ -#- 2",
                "Boston\tcities such as _ -#- 4\tmayor of _ -#- 2",
                "Denver\tcities such as _ -#- 4\tmayor of _ -#- 2",
                "France\tcountries such as _ -#- 3\tcities such as _ -#- 1",
                "Italy\tcountries such as _ -#- 2",
                "Spain\tcountries such as _ -#- 2"), new File(allPairs, "cat_pairs_np-idx.txt"));
        String tcf = new File(tmp.getRoot(), "cbl.tcf").getPath();

        // The lambda runs the six tasks in agenda order for iteration 1, passing the index
        // directory with a trailing slash. It then writes the Theo commands for the ontology
        // through the TinkerToy services into tcf.
        TinkerToyServices.runTinkerToy(tts -> {
            for (Task t : new Task[]{ new ShareBeliefs(), new ExtractCandidatesBatch(), new CountCooccurrencesBatch(),
                    new FilterCandidates(), new TrainAndAssess(), new PromoteCandidates() })
                t.execute(o, 1, allPairs.getPath() + "/");
            TheoCommandsWriter.writeTheoCommandsFile(o, tts);
        }, 1, "", "CBL", "cbltest", tcf, null);

        String out = FileUtility.readFileIntoString(tcf);
        // "mayor of _" co-occurs with both seed cities and is promoted; Denver co-occurs with the seed pattern
        assertTrue(out.contains("<entity>city</entity><slot>extractionPatterns</slot><value>\"mayor of _\"</value>"));
        assertTrue(out.contains("<entity>Denver generalizations</entity><slot>candidateValues</slot><value>\"city\"</value>"));
        assertTrue(out.contains("<entity>Spain generalizations</entity><slot>candidateValues</slot><value>\"country\"</value>"));
        // France is a country, so a known negative of the mutually exclusive city, and no candidate of it
        assertFalse(out.contains("<entity>France generalizations</entity>"));
        assertFalse(out.contains("<entity>country</entity><slot>extractionPatterns</slot>"));

        // The state written for the next iteration reads back
        XMLOntologySerializer.initializeSerializationDirectory("cbltest");
        new XMLOntologySerializer().saveOntologyToFiles(o);
        String dir = XMLOntologySerializer.getStateDirectory("cbltest", 1);
        // readOntology gives the predicates and their exclusions. A predicate's instances and
        // patterns are filled in afterwards by readCategory or readRelation from that predicate's
        // own file.
        Ontology read = XMLOntologySerializer.readOntology(dir + "/ontology.xml");
        assertTrue(read.getCategories().get("city").getMutuallyExclusiveCategories().contains("country"));
        Category city = read.getCategories().get("city");
        XMLOntologySerializer.readCategory(dir + "/city.xml", city, true, false);
        // The attribute is stored as a string; "1" is the iteration number the tasks were given.
        assertEquals("1", city.getPatterns().get("mayor of _").getAttribute("promoted_at_iteration"));
        assertTrue(city.getNegativeInstances().containsKey("France"));
        // 6 is Denver's 4 co-occurrences with "cities such as _" plus its 2 with the newly
        // promoted "mayor of _".
        assertEquals(6, city.getCandidateInstances().get("Denver").getHitCount());
        Relation r = read.getRelations().get("cityincountry");
        XMLOntologySerializer.readRelation(dir + "/cityincountry.xml", r, true, true);
        // The stored key "Paris || France" comes back with its arguments split, so getArg2 yields
        // the second one.
        assertEquals("France", ((RelationInstance) r.getInstances().get("Paris || France")).getArg2());
    }

    /** A relation's state keeps the candidate instances of the previous state that are not in memory. */
    @Test
    public void relationStateKeepsTheOldCandidateInstances() throws Exception
    {
        Relation old = new Relation("cityincountry", false, true, null, null, true);
        // An instance built from two arguments is keyed as "Paris || France", the form looked up
        // at the end.
        RelationInstance paris = new RelationInstance("Paris", "France", old);
        paris.addFeature("score", 0.5);
        old.addCandidateInstance(paris);
        String oldFile = tmp.newFile("old.xml").getPath(), newFile = tmp.newFile("new.xml").getPath();
        // Written with no previous file, old.xml holds only what is in memory: the candidate Paris
        // with its score feature.
        old.writeUpdatedState(oldFile, null);
        Relation r = new Relation("cityincountry", false, true, null, null, true);
        // r has no candidates of its own, so Paris can reach new.xml only by being carried over
        // from old.xml, score included.
        r.writeUpdatedState(newFile, oldFile);
        XMLOntologySerializer.readRelation(newFile, r, true, false);
        assertEquals(0.5, r.getCandidateInstances().get("Paris || France").getFeature("score"), 0);
    }

    /** A candidate pattern held in memory is written once, not again from the previous state. */
    @Test
    public void relationStateWritesACandidatePatternInMemoryOnce() throws Exception
    {
        Relation old = new Relation("cityincountry", false, true, null, null, true);
        old.addCandidatePattern(new Pattern("arg1 's capital arg2", old));
        String oldFile = tmp.newFile("old.xml").getPath(), newFile = tmp.newFile("new.xml").getPath();
        old.writeUpdatedState(oldFile, null);
        Relation r = new Relation("cityincountry", false, true, null, null, true);
        r.addCandidatePattern(new Pattern("arg1 's capital arg2", r));
        r.writeUpdatedState(newFile, oldFile);
        // split gives one piece before the first "<pattern " and one after each occurrence, so 2
        // pieces mean exactly one pattern element; a second copy from old.xml would make 3.
        assertEquals(2, FileUtility.readFileIntoString(newFile).split("<pattern ").length);
    }

    /** A candidate instance with an escaped character is written once, not again from the old file. */
    @Test
    public void categoryStateWritesACandidateInstanceInMemoryOnce() throws Exception
    {
        Category old = new Category("company", true);
        old.addCandidateInstance(new CategoryInstance("macy's", old));
        String oldFile = tmp.newFile("oldc.xml").getPath(), newFile = tmp.newFile("newc.xml").getPath();
        old.writeUpdatedState(oldFile, null);
        Category c = new Category("company", true);
        c.addCandidateInstance(new CategoryInstance("macy's", c));
        c.writeUpdatedState(newFile, oldFile);
        // As with patterns, 2 pieces mean one instance element, while a copy of macy's carried
        // over from oldc.xml as well would make 3.
        assertEquals(2, FileUtility.readFileIntoString(newFile).split("<instance ").length);
    }

    /** Filtering with negatives keeps a candidate whose positive share is exactly 90%. */
    @Test
    public void filteringKeepsACandidateAtTheRatio()
    {
        Ontology o = new Ontology();
        o.addCategory("city", "location", true);
        Category city = o.getCategories().get("city");
        city.addPattern(new Pattern("cities such as _", city));
        city.addNegativePattern(new Pattern("countries such as _", city));
        CategoryInstance denver = new CategoryInstance("Denver", city);
        // The counts 90 and 10 give a positive share of 90 / (90 + 10) = 0.9, exactly the boundary
        // the test is about.
        denver.setCooccurrenceCount("cities such as _", 90);
        denver.setCooccurrenceCount("countries such as _", 10);
        city.addCandidateInstance(denver);
        new InstancePopulator().filter(city, 1);
        // Denver must still be a candidate after filter runs for iteration 1.
        assertTrue(city.getCandidateInstances().containsKey("Denver"));
    }
}
