/*
 * Writes a gzipped context file and two noun files, runs the selector's main, and compares the
 * exact output text.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AllPairsContextSelectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Lines of the gzipped context file whose noun is in one of the noun files are kept. */
    @Test
    public void keepsLinesOfListedNouns() throws Exception {
        File dir = tmp.getRoot();
        File cntx = new File(dir, "cntx.gz");
        OutputStream os = new GZIPOutputStream(new FileOutputStream(cntx));
        // "Dog" differs in case from the listed "dog" and is not kept. "car" is in no noun file.
        os.write("dog\tbarks at _\t3\nDog\t_ runs\t1\ncar\t_ drives\t2\ncat\t_ meows\t4\n".getBytes("UTF-8"));
        os.close();
        // Each noun file's line starts with the noun, followed by a tab and a second field.
        File a = BrainJob.write(dir, "animals.txt", "dog\tanimal\n"), b = BrainJob.write(dir, "pets.txt", "cat\tpet\n");
        File out = new File(dir, "out.txt");
        // Settings are key=value strings, and several noun files are joined with commas.
        AllPairsContextSelector.main(new String[] {"cntx_file=" + cntx, "noun_files=" + a + "," + b, "output_file=" + out});
        assertEquals("dog\tbarks at _\t3\ncat\t_ meows\t4\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    }
}
