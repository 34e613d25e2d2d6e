package edu.cmu.ml.rtw.mapred.grep;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.mapred.LocalJob;
import edu.cmu.ml.rtw.util.files.FileUtility;

public class ArgTypePairGrepTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** NP pairs whose types fit a relation come out as its negatives, unless the pair is a known instance. */
    @Test
    public void emitsUnknownPairsOfFittingTypes() throws Exception {
        String s1 = "Colorado/NNP includes/VBZ Denver/NNP ./.";
        assertEquals("cityInState-neg\tDenver (2,2) <-1,-1> || Colorado (0,0) <-1,-1>\t-1\t-1\t-1\t-1\t-1\t" + s1 + "\t\n",
                run("cityInState\tcity\tstate\n", "cityInState\n"));
    }

    /** Relations that share their argument types each get the pair as a negative. */
    @Test
    public void emitsNegativesOfEveryRelationOfTheTypes() throws Exception {
        String s1 = "Colorado/NNP includes/VBZ Denver/NNP ./.";
        assertEquals("cityInState-neg\tDenver (2,2) <-1,-1> || Colorado (0,0) <-1,-1>\t-1\t-1\t-1\t-1\t-1\t" + s1 + "\t\n"
                + "cityCapitalOfState-neg\tDenver (2,2) <-1,-1> || Colorado (0,0) <-1,-1>\t-1\t-1\t-1\t-1\t-1\t" + s1 + "\t\n",
                run("cityInState\tcity\tstate\ncityCapitalOfState\tcity\tstate\n", "cityInState\ncityCapitalOfState\n"));
    }

    String run(String argTypes, String relLabels) throws Exception {
        File root = tmp.getRoot();
        String nell = root + "/nell-current";
        String settings = IOUtils.toString(getClass().getResourceAsStream("ArgTypePairGrep.properties"), StandardCharsets.UTF_8)
                + "\ntraining.hdfsNellDir=" + nell + "\ntraining.hdfsCorpusDir=" + root + "/corpus\n";
        LocalJob.write(new File(root, "atp.properties"), settings);
        LocalJob.write(new File(nell, "conf.properties"), settings);
        LocalJob.write(new File(nell, "cat-instances.txt"), "city\tDenver\t1.0\ncity\tChicago\t1.0\nstate\tColorado\t1.0\nstate\tIllinois\t1.0\n");
        LocalJob.write(new File(nell, "arg-types.txt"), argTypes);
        LocalJob.write(new File(nell, "rel-labels.txt"), relLabels);
        LocalJob.write(new File(nell, "rel-instances.txt"), "cityInState\tChicago\tIllinois\t1.0\n");
        LocalJob.write(new File(nell, "rel-contexts.filtered.txt"), "");
        FileUtility.createZipFile(nell, new String[] {"conf.properties", "cat-instances.txt", "arg-types.txt",
                "rel-labels.txt", "rel-instances.txt", "rel-contexts.filtered.txt"}, nell + ".zip");
        String s1 = "Colorado/NNP includes/VBZ Denver/NNP ./.", s2 = "Chicago/NNP is/VBZ in/IN Illinois/NNP ./.";
        LocalJob.write(new File(root, "corpus/part-00000"), s1 + "\n" + s2 + "\n");
        LocalJob.run(LocalJob.conf(new File(root, "lib")), new ArgTypePairGrep(), root + "/atp.properties");
        return LocalJob.output(new File(nell, "arg-type-pair-mentions"));
    }
}
