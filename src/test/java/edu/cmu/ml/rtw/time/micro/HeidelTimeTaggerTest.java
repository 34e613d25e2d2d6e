package edu.cmu.ml.rtw.time.micro;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.StringUtils;
import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;

import org.junit.Test;

/** Runs from the project directory: config.props names stubs/treetagger as the TreeTagger home. */
public class HeidelTimeTaggerTest {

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
}
