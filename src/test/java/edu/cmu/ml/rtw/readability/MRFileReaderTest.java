/*
 * Checks how MRFileReader.readFile splits a text file into paragraphs. Paragraphs are P elements
 * when there are any, matched in either case and with unclosed ones allowed, and
 * blank-line-separated blocks when there are none. Inner tags are stripped and runs of whitespace
 * are collapsed to single spaces.
 */
package edu.cmu.ml.rtw.readability;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MRFileReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text to a new file in the temporary folder and returns that file's path.
     */
    String write(String text) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void paragraphsAreThePElementsWithoutMarkup() throws Exception {
        // The lowercase p, the P left unclosed before </TEXT>, the inner <b> tag and the double
        // space all need handling to reach the three clean paragraphs.
        String f = write("<DOC><DOCID>d1</DOCID><TEXT>\n<P>\nThe  <b>first</b>\nparagraph.\n</P>\n<p>Second one.<P>Third, unclosed.\n</TEXT></DOC>");
        assertEquals(Arrays.asList("The first paragraph.", "Second one.", "Third, unclosed."), MRFileReader.readFile(f));
    }

    @Test
    public void withoutPElementsBlankLinesSeparateParagraphs() throws Exception {
        // A line holding only spaces still counts as blank, and the line break inside a paragraph
        // becomes a space.
        String f = write("One line\nand more.\n\n  \n\nTwo.\n");
        assertEquals(Arrays.asList("One line and more.", "Two."), MRFileReader.readFile(f));
        // A file that does not exist gives an empty list instead of an exception.
        assertTrue(MRFileReader.readFile(new File(tmp.getRoot(), "missing").getPath()).isEmpty());
    }
}
