package edu.cmu.ml.rtw.micro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OntologyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String workDir(String onto) throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "onto").mkdir();
        FileWriter w = new FileWriter(new File(dir, "onto/ontology.txt"));
        w.write(onto);
        w.close();
        return dir.getPath();
    }

    @After
    public void tearDown() {
        Ontology.reset();
    }

    @Test
    public void hierarchyMutexAndArgTypes() throws Exception {
        Ontology.init(workDir("person\tgeneralizations\tagent\n"
                + "athlete\tgeneralizations\tperson\n"
                + "location\tmutexpredicates\tagent, organization\n"
                + "city\tgeneralizations\tlocation\n"
                + "athleteplaysin\tdomain\tathlete\n"
                + "athleteplaysin\trange\tcity\n"
                + "athleteplaysin\tkbpArgTypes\targ1:PER,arg2:LOC\n"));
        assertEquals(Arrays.asList("athlete", "city"), Ontology.argTypes.get("athleteplaysin"));
        assertEquals("LOC", Ontology.kbpArgTypes.get("athleteplaysin").get("arg2"));
        assertTrue(Ontology.catSuperpreds.get("athlete").containsAll(Arrays.asList("person", "agent")));
        assertTrue(Ontology.getSubPredLists("cat").get("agent").contains("athlete"));
        // declared on location, inherited by city, reaching agent's descendants, both ways
        assertTrue(Ontology.getMutexLists("cat").get("city").contains("athlete"));
        assertTrue(Ontology.catMutexLists.get("athlete").contains("city"));
        assertFalse(Ontology.catMutexLists.get("athlete").contains("person"));
        assertTrue(Ontology.relMutexLists.containsKey("athleteplaysin"));
        assertFalse(Ontology.catMutexLists.containsKey("athleteplaysin"));
    }

    @Test
    public void initLoadsOnceUntilReset() throws Exception {
        Ontology.init(workDir("a\tgeneralizations\tb\n"));
        Ontology.init(workDir("c\tgeneralizations\td\n"));
        assertTrue(Ontology.catSuperpreds.containsKey("a"));
        assertFalse(Ontology.catSuperpreds.containsKey("c"));
        Ontology.reset();
        Ontology.init(workDir("c\tgeneralizations\td\n"));
        assertFalse(Ontology.catSuperpreds.containsKey("a"));
    }

    @Test(expected = RuntimeException.class)
    public void missingOntologyFails() throws Exception {
        Ontology.init(tmp.newFolder().getPath());
    }
}
