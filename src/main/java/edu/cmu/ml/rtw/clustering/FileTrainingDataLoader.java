/*
 * Reads labelled noun-phrase pairs for a category from a tab-separated file and keeps the lines
 * whose label matches the requested side. The positives decide whether training data exists, and
 * the negatives are topped up from the positives through the inherited synthesizeNegativeInstances
 * when too few are on file. Every public call rereads the file; nothing is cached.
 */
package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the training pairs of a category from the file &lt;directory&gt;&lt;category&gt;_training.txt,
 * one pair a line: "np1 TAB np2 TAB label", label 1 for a synonym pair and 0 for a pair of
 * different things. Missing negatives are synthesized from the positives.
 */
public class FileTrainingDataLoader extends TrainingDataLoader {
    private String directory;

    public FileTrainingDataLoader(String directory) {
        this.directory = directory;
    }

    protected List<Pair<String, String>> getCategoryInstances(RTWValue category, boolean getPositives) {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        // The directory is joined to the name as is, so it must end with a separator; for example
        // "data/" and category "city" give data/city_training.txt.
        File f = new File(directory + category.asString() + "_training.txt");
        // A missing file gives an empty list, so trainingDataExists then returns false.
        if (!f.exists()) {
            return list;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    // split drops trailing empty fields, so "a TAB b TAB" yields two parts and the
                    // line is skipped.
                    String[] parts = line.trim().split("\t");
                    if (parts.length != 3) {
                        continue;
                    }
                    // Any label other than "1", such as "0" or "2", counts as a negative.
                    if (parts[2].trim().equals("1") == getPositives) {
                        list.add(new Pair<String, String>(parts[0].trim(), parts[1].trim()));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Reading " + f, e);
        }
        return list;
    }

    public boolean trainingDataExists(RTWValue category, int numPos) {
        List<Pair<String, String>> list = getCategoryInstances(category, true);
        // The size check matters when numPos is 0 or below: an empty file still reports no data.
        return list.size() > 0 && list.size() >= numPos;
    }

    public List<Pair<String, String>> getPositiveCategoryInstances(RTWValue category) {
        return getCategoryInstances(category, true);
    }

    public List<Pair<String, String>> getNegativeCategoryInstances(RTWValue category, int numInstances) {
        List<Pair<String, String>> negs = getCategoryInstances(category, false);
        // For example, 3 negatives on file and numInstances 10 adds 7 synthesized pairs; when more
        // than numInstances are on file, all of them are returned.
        if (negs.size() < numInstances) {
            negs.addAll(synthesizeNegativeInstances(getCategoryInstances(category, true), numInstances - negs.size()));
        }
        return negs;
    }
}
