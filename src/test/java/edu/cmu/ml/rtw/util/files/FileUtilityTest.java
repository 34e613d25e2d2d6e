/*
 * Tests FileUtility helpers for writing, appending and reading lines from plain and gzipped files.
 * It also covers building and unpacking a zip, copying and deleting a directory, and finding an
 * executable by name.
 */
package edu.cmu.ml.rtw.util.files;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAppendsAndReadsLinesPlainAndGzipped() throws Exception {
        String f = new File(tmp.getRoot(), "a.txt").getPath();
        // Four lines are written and a fifth appended, and the plain read keeps the comment line
        // and the blank line.
        FileUtility.writeListToFile(Arrays.asList("# comment", "one", "", "two"), f);
        FileUtility.appendLine("three", f);
        assertEquals(Arrays.asList("# comment", "one", "", "two", "three"), FileUtility.readFileIntoList(f));
        // The comment line and the empty line are both dropped.
        assertEquals(Arrays.asList("one", "two", "three"), FileUtility.readFileIntoListWithoutComments(f));

        File gz = new File(tmp.getRoot(), "b.txt.gz");
        Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(gz)), "UTF-8");
        w.write("x\ny\n");
        w.close();
        // The gzipped file is read back as its decompressed lines.
        assertEquals(Arrays.asList("x", "y"), FileUtility.readFileIntoList(gz));
    }

    @Test
    public void zipUnpacksBesideItselfAndDirectoriesCopyAndDelete() throws Exception {
        File dir = tmp.newFolder("work");
        FileUtility.writeStringToFile("k=v\n", new File(dir, "conf.properties").getPath());
        FileUtility.writeStringToFile("cat\n", new File(dir, "cat-instances.txt").getPath());
        String zip = new File(tmp.getRoot(), "nell.zip").getPath();
        // Entries are named relative to the directory given as the first argument.
        FileUtility.createZipFile(dir.getPath(), new String[] { "conf.properties", "cat-instances.txt" }, zip);

        File out = FileUtility.unZip(zip);
        // unZip extracts beside the archive into a directory named after it without .zip, so
        // nell.zip becomes nell.
        assertEquals(new File(tmp.getRoot(), "nell"), out);
        assertEquals("k=v\n", FileUtility.readFileIntoString(new File(out, "conf.properties").getPath()));

        File copy = new File(tmp.getRoot(), "copy");
        FileUtility.copyDirectory(out, copy);
        assertEquals(Arrays.asList("cat"), FileUtility.readFileIntoList(new File(copy, "cat-instances.txt")));
        // deleteDirectory removes the copy together with its contents and returns true.
        assertTrue(FileUtility.deleteDirectory(copy));
        assertFalse(copy.exists());
    }

    @Test
    public void findBinaryFindsShellAndRejectsUnknown() {
        // findBinary returns the path of an executable sh and throws RuntimeException for an
        // unknown name.
        assertTrue(new File(FileUtility.findBinary("sh")).canExecute());
        try {
            FileUtility.findBinary("no-such-program-here");
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
