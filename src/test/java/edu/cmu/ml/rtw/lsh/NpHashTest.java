/*
 * Writes a context-count file and an NP-context file to a temporary folder and points
 * `NpHashGenerator`'s static path fields at them. Running its `main` writes `npSigs.tch` into the
 * current directory. `NpHashDb.main` then runs with `System.out` captured, and the test parses the
 * printed tab-separated pair lines. `cleanUp` deletes `npSigs.tch` only if it was absent when the
 * test instance was built.
 */
package edu.cmu.ml.rtw.lsh;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** NpHashGenerator writes the signatures (npSigs.tch, in the working folder) that NpHashDb compares. */
public class NpHashTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The NPs NpHashDb's main compares */
    static final String NPS = "accordion acorn airplane alligator anchor ant anteater anvil apple arch arm armadillo "
            + "arrow artichoke ashtray asparagus avocado axe ball balloon banana barn barrel basin basket bat bear bed "
            + "bee beetle bell belt bench bicycle binoculars bird blimp blouse blowfish book boot bottle bow bowl";

    boolean hadSignatures = new File("npSigs.tch").exists();

    @After
    public void cleanUp()
    {
        if (!hadSignatures)
            new File("npSigs.tch").delete();
    }

    @Test
    public void npsWithTheSameContextsGetTheSameSignature() throws Exception
    {
        // Each context line is a pattern, a tab and a count; "rare _" with 10 is the one below the
        // 1000 cutoff.
        File contexts = tmp.newFile("cat_contexts.txt"), pairs = tmp.newFile("cat_pairs_np-idx.txt");
        // Only contexts seen more than 1000 times are used
        FileUtility.writeListToFile(Arrays.asList("fruit such as _\t5000", "_ tree\t3000", "tools like _\t4000",
                "heavy _\t2000", "rare _\t10"), contexts);
        List<String> lines = new ArrayList<String>();
        for (String np : NPS.split(" "))
            lines.add(np + (np.equals("apple") || np.equals("banana") ? "\tfruit such as _ -#- 5\t_ tree -#- 2"
                    : np.equals("anvil") ? "\ttools like _ -#- 7\theavy _ -#- 9" : "\trare _ -#- 3\ttools like _ -#- 1"));
        FileUtility.writeListToFile(lines, pairs);
        // These are static fields, so they must be set before `main` runs, and they stay set for
        // any later code in the same JVM.
        NpHashGenerator.pathToContextFile = contexts.getPath();
        NpHashGenerator.pathToNPContextFile = pairs.getPath();
        NpHashGenerator.main(new String[0]);

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        // The `finally` puts the console back even if `NpHashDb.main` throws.
        try {
            NpHashDb.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString();
        // The leading newline anchors the pair at the start of a line, so the check cannot match
        // the tail of a longer name.
        assertTrue(printed.contains("\napple\tbanana\t0\t1.0\n"));
        assertTrue(printed.contains("\naccordion\tacorn\t0\t1.0\n"));
        // This takes the field right after "anvil, apple" as an integer. If that pair is not
        // printed, indexing `[1]` throws and the test errors out.
        int hd = Integer.parseInt(printed.split("\nanvil\tapple\t")[1].split("\t")[0]);
        assertTrue(hd > 0 && hd < 1024);
    }
}
