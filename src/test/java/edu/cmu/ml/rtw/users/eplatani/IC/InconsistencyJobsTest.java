/*
 * Runs three eplatani jobs on small inputs: BasicInconsistenciesDetector in its own JVM on the KB
 * from UsersJobs.kb, ClassifiersOutputs on a results directory, and GetFreebaseData's query
 * building against a stub querier. The detector writes its report files into its working
 * directory, which runInJvm sets to the temporary folder, so each run rewrites the files the
 * previous run left.
 */
package edu.cmu.ml.rtw.users.eplatani.IC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cmu.ml.rtw.kod.JSON0Prediction;
import edu.cmu.ml.rtw.kod.JSON0Querier;
import edu.cmu.ml.rtw.kod.JSON0Result;

import edu.cmu.ml.rtw.users.UsersJobs;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InconsistencyJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Violations of antireflexive knows and antisymmetric locatedin are written to the working directory. */
    @Test public void detectorReportsViolationsOfTheKb() throws Exception {
        String kb = UsersJobs.kb(tmp.getRoot());
        // The two arguments after the KB path turn the checks on; the KB from UsersJobs.kb makes
        // bob know himself and has pennsylvania and pittsburgh each located in the other.
        UsersJobs.runInJvm(tmp.getRoot(), 0, Collections.<String>emptyList(), BasicInconsistenciesDetector.class, kb, "true", "true");
        assertEquals("\tAntreflection property violation:\n\t\tconcept:athlete:bob concept:knows concept:athlete:bob\n",
                     read(new File(tmp.getRoot(), "IC_ReflectionViolations")));
        assertEquals("\tAntsymmetric property violation:\n"
                     + "\t\tconcept:location:pennsylvania concept:locatedin concept:city:pittsburgh\n"
                     + "\t\tconcept:city:pittsburgh concept:locatedin concept:location:pennsylvania\n",
                     read(new File(tmp.getRoot(), "IC_SymmetryViolations.txt")));
        // Not asked for: no antisymmetric check
        UsersJobs.runInJvm(tmp.getRoot(), 0, Collections.<String>emptyList(), BasicInconsistenciesDetector.class, kb, "false", "true");
        assertEquals("", read(new File(tmp.getRoot(), "IC_SymmetryViolations.txt")));
        // Only the KB path: both checks are off
        UsersJobs.runInJvm(tmp.getRoot(), 0, Collections.<String>emptyList(), BasicInconsistenciesDetector.class, kb);
        assertEquals("", read(new File(tmp.getRoot(), "IC_ReflectionViolations")));
    }

    /** Per-method label files become a real-label column and a matrix of the methods' outputs. */
    @Test public void classifierOutputsAreMergedIntoMatrices() throws Exception {
        File res = tmp.newFolder("results");
        new File(res, "CPL").mkdir();
        // Each line of a per-method file is a noun phrase, a label and 0 or 1; the file name
        // city.txt gives the outputs realLabelsCity.txt and computedLabelsCITY.txt.
        Files.write(new File(res, "CPL/city.txt").toPath(), "denver\tcity\t1\nspain\tnot city\t0\n".getBytes("UTF-8"));
        ClassifiersOutputs.main(new String[] {res.getPath()});
        assertEquals("1\n0\n", read(new File(res, "realLabelsCity.txt")));
        // With one method, CPL, each matrix row holds a single value followed by a tab: 1 for
        // denver, 0 for spain.
        assertEquals("1\t\n0\t\n", read(new File(res, "computedLabelsCITY.txt")));
    }

    /** A quoted argument is asked as a literal; a missing (or empty quoted) predicate is refused. */
    @Test public void freebaseNamesAreAskedAsLiterals() throws Exception {
        final JSON0Prediction[] asked = new JSON0Prediction[1];
        // The stub keeps the query it receives and returns a placeholder result, so the test can
        // inspect what issueJSON0Query built without a real querier.
        JSON0Querier querier = (query, method, modelSet) -> { asked[0] = query; return new JSON0Result("test"); };
        GetFreebaseData.issueJSON0Query(querier, "\"Lake Erie\"", "lake", null, "CKB", null);
        assertTrue(asked[0].isArg1Literal());
        assertEquals("Lake Erie", asked[0].getLit1());
        try {
            GetFreebaseData.issueJSON0Query(querier, "\"Lake Erie\"", "\"\"", null, "CKB", null);
            fail();
        } catch (RuntimeException e) {
            assertEquals("Missing predicate", e.getCause().getMessage());
        }
    }
}
