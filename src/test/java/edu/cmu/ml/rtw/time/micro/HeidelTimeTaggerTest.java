package edu.cmu.ml.rtw.time.micro;

import static org.junit.Assert.*;

import de.unihd.dbs.heideltime.standalone.HeidelTimeStandalone;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.StringUtils;
import edu.cmu.ml.rtw.users.UsersJobs;
import edu.cmu.ml.rtw.util.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** config.props names the TreeTagger stand-in as src/../stubs/treetagger. */
public class HeidelTimeTaggerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** From a run folder holding README's link src to the checkout's src. */
    @Test
    public void tagsADateFromARunFolder() throws Exception {
        Files.createSymbolicLink(new File(tmp.getRoot(), "src").toPath(), new File("src").getAbsoluteFile().toPath());
        String out = UsersJobs.runInJvm(tmp.getRoot(), 0, Collections.<String>emptyList(), HeidelTimeTagger.class,
                "config_file=src/main/resources/config.props", "language=ENGLISH",
                "document_type=NEWS", "output_type=XMI", "date_format=yyyy-M-dd", "dct=2010-6-21");
        assertTrue(out, out.contains("Mar 12 , 1988 => 1988-03-12"));
    }

    @Test
    public void tagsTimeExpressionsWithNormalizedValues() {
        HeidelTimeTagger tt = new HeidelTimeTagger(ConfigReader.read_config(new String[] {
                "config_file=" + getClass().getResource("/config.props").getPath(), "language=ENGLISH",
                "document_type=NEWS", "output_type=XMI", "date_format=yyyy-M-dd", "dct=2010-6-21" }));
        ArrayList<Pair<String, String>> tags = tt.TagSingleSentence(
                StringUtils.String2List("She joined the Hall of Fame on Mar 12 , 1988 and left next Tuesday ."));
        assertEquals(2, tags.size());
        // surface text is cut from the joined tokens at the tagger's offsets
        assertEquals("Mar 12 , 1988", tags.get(0).getLeft());
        assertEquals("1988-03-12", tags.get(0).getRight());
        // relative expressions are resolved against the document creation time
        assertEquals("next Tuesday", tags.get(1).getLeft());
        assertEquals("2010-06-22", tags.get(1).getRight());
    }

    /** The no-argument tagger resolves relative expressions against its standard date, Friday 2011-09-16. */
    @Test
    public void standardConfigDateResolvesRelativeExpressions() {
        // the standard config names config.props in the working folder; it is read once a JVM
        HeidelTimeStandalone.readConfigFile(getClass().getResource("/config.props").getPath());
        ArrayList<Pair<String, String>> tags = new HeidelTimeTagger().TagSingleSentence(StringUtils.String2List("He left next Tuesday ."));
        assertEquals("2011-09-20", tags.get(0).getRight());
    }
}
