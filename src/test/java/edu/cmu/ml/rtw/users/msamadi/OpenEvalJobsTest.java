package edu.cmu.ml.rtw.users.msamadi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.UsersJobs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenEvalJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * The trainer writes, under the home directory, the KB's category training data: the known negative mary of city,
     * and city's English name from its humanformat in the predicate list.
     */
    @Test public void trainerWritesCategoryTrainingFilesFromTheKb() throws Exception {
        String kb = UsersJobs.kb(tmp.getRoot());
        File nell = new File(tmp.getRoot(), "remoteWorks/workspaceJAVA/FactEvaluator/DATA/NELL");
        new File(nell, "Predicates").mkdirs();
        new File(nell, "Test").mkdirs();
        UsersJobs.runInJvm(tmp.getRoot(), 0, Arrays.asList("-Duser.home=" + tmp.getRoot()), OpenEvalTrainer.class,
                           "1", kb, "OpenEvalTrainer", "t", tmp.getRoot() + "/out.tcf");
        assertTrue(read(new File(nell, "listPredicates_cat.txt")).startsWith("posneg\n"));
        assertTrue(read(new File(nell, "listPredicates_cat.txt")).contains("\ncity, object, citys\n"));
        assertEquals("mary\n", read(new File(nell, "Predicates/negTrcity.txt")));
        assertEquals("posneg\n", read(new File(nell, "listPredicates_rel.txt")));
    }

    /** Candidate relation instances of the KB come back as candidates between their tokens. */
    @Test public void openEvalTTAddsCandidatesOnTheTokens() throws Exception {
        String kb = UsersJobs.kb(tmp.getRoot());
        String tcf = tmp.getRoot() + "/out.tcf";
        TinkerToyServices.runTinkerToy(new OpenEvalTT(), new String[] {"1", kb, "OpenEvalTT", "t", tcf});
        String out = read(new File(tcf));
        assertTrue(out, out.contains("<entity>mary livesin</entity><slot>candidateValues</slot><value>\"boston\"</value>"));
    }
}
