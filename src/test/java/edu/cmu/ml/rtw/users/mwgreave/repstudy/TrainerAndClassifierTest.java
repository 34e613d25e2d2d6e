/*
 * Exercises TrainerAndClassifier directly in the test's JVM, and the
 * CharSequence2NELLFeatureVector pipe that turns all-pairs lines into MALLET instances. The first
 * test feeds a Properties set through run and parses the crossvalidated row of the returned text.
 * The second pushes one line through the pipe and inspects the instance's name, data and target.
 */
package edu.cmu.ml.rtw.users.mwgreave.repstudy;

import static org.junit.Assert.assertEquals;

import edu.cmu.ml.rtw.users.mwgreave.cpl.Evaluator;
import edu.cmu.ml.rtw.util.Properties;

import cc.mallet.types.Alphabet;
import cc.mallet.types.FeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.LabelVector;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrainerAndClassifierTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The cross-validated row pools the folds' counts: its proportion is the number classified out of all 8 entities. */
    @Test public void crossValidatedRowPoolsTheFoldsCounts() throws Exception {
        File d = tmp.getRoot();
        new File(d, "labels").mkdir();
        Multimap<String, String> correct = HashMultimap.create();
        for (String city : new String[] {"Pittsburgh", "Boston", "Denver", "Chicago"}) correct.put(city, "city");
        for (String athlete : new String[] {"Bob", "Mary", "Ann", "Joe"}) correct.put(athlete, "athlete");
        Evaluator.serializeCorrectLabeling(correct, d + "/labels/.serializedHashMap");
        String[] files = ExperimentTest.citiesAndAthletes(d);
        String ap = files[0], cp = files[1];
        // All settings are passed as strings in one Properties object. They use the same corpus
        // and eight labelled entities as ExperimentTest, split into two folds.
        Properties props = new Properties();
        props.put("allPairsPath", ap);
        props.put("contextsPlus", cp);
        props.put("correctLabelDir", d + "/labels");
        props.put("numFolds", "2");
        props.put("classifierType", "NAIVEBAYES");
        props.put("posClassThresh", "0.5");
        props.put("hashBins", "0");
        props.put("mutualInformation", "0");
        props.put("blockSize", "1");
        props.put("classMode", "MAX");
        props.put("classWriteLoc", d + "/class");
        String[] row = null;
        // run returns tab-separated rows as one text; only the last line starting with
        // "crossvalidated" is kept.
        for (String line : new TrainerAndClassifier().run(props, null).toString().split("\n"))
            if (line.startsWith("crossvalidated\t")) row = line.split("\t");
        // Column 6 holds the count classified and column 7 the proportion over the pooled 8
        // entities. For example, 6 classified would give 0.75.
        assertEquals(Integer.parseInt(row[6]) / 8.0, Double.parseDouble(row[7]), 1e-9);
    }

    /** A pipe made from the labels alone adds the contexts it meets to its data alphabet; with no label map, no entity is labelled. */
    @Test public void labelOnlyPipeMakesFeatureVectors() {
        // The pipe is built from a label alphabet alone, so its data alphabet starts empty and
        // gains each context it meets.
        CharSequence2NELLFeatureVector pipe = new CharSequence2NELLFeatureVector(new Alphabet(new Object[] {"city", "athlete"}));
        Instance carrier = pipe.pipe(new Instance("Pittsburgh\tcities such as _ -#- 4\tmayor of _ -#- 1", null, "line 1", null));
        assertEquals("Pittsburgh", carrier.getName());
        assertEquals(2, pipe.getDataAlphabet().size());
        // oneNorm sums the feature values, 4 + 1 = 5, so the counts are kept as they appear in the
        // line.
        assertEquals(5.0, ((FeatureVector) carrier.getData()).oneNorm(), 1e-9);
        // The instance was made with a null target and the pipe has no label map, so the label
        // vector has no locations.
        assertEquals(0, ((LabelVector) carrier.getTarget()).numLocations());
    }
}
