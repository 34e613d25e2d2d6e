/*
 * Runs ScienceNounFeatureExtractor through the BrainJob helper on a small subject-verb-object
 * count file and compares the whole tab-separated output.
 */
package edu.cmu.ml.rtw.users.ppt.brain;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScienceNounFeatureExtractorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Subject/object roles and verb groups of the listed nouns, summed over SVO counts. */
    @Test
    public void countsRolesAndVerbGroupsOfListedNouns() throws Exception {
        File dir = tmp.getRoot();
        File in = BrainJob.write(dir, "in/svo.txt", "Dog\tate\tcarrot\t5\ndog\teats\tbone\t2\nman\tate\tbone\t7\n"
                + "dog\tlikes\tcat\t9\nbad line\n");
        File out = new File(dir, "out");
        String result = BrainJob.run(new ScienceNounFeatureExtractor(), out, in.getParent(), out.getPath());
        // Traced from the input, dog is a subject with 5 from the capitalised "Dog" row plus 2.
        // The likes row with 9 adds nothing, and man, bone and cat never appear.
        assertEquals("carrot\tOBJ\t5\ncarrot\teat ate eats\t5\ndog\tSBJ\t7\ndog\teat ate eats\t7\n", result);
    }
}
