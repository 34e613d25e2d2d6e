/*
 * Each getter opens its own reader on fileName through a new LineIterator, so two iterators over
 * one file read independently. The constructor opens the file and primes the iterator. Each
 * getNext reads one line, splits it on tabs and passes the fields to the parse of the anonymous
 * subclass. At end of file the reader is closed and null is returned.
 */
package edu.cmu.ml.rtw.tools;

import edu.cmu.ml.rtw.kb.CategoryTrainingExample;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.RelationTrainingExample;
import edu.cmu.ml.rtw.util.SimpleIterator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reads back the training data files KbToTextFileConverter writes (gzipped if the name ends in
 * ".gz").
 */
public class KbTextFileIterator {
    protected final String fileName;

    public KbTextFileIterator(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Not static, so it reads fileName from its enclosing instance.
     */
    protected abstract class LineIterator<T> extends SimpleIterator<T> {
        protected BufferedReader in;

        protected LineIterator() {
            try {
                in = new BufferedReader(new InputStreamReader(fileName.endsWith(".gz")
                        ? new GZIPInputStream(new FileInputStream(fileName)) : new FileInputStream(fileName), "UTF-8"));
            } catch (Exception e) {
                throw new RuntimeException("Opening " + fileName, e);
            }
            // Runs only once in is set, so any read that priming triggers finds the reader open.
            primeSimpleIterator();
        }

        protected abstract T parse(String[] fields);

        protected T getNext() {
            try {
                String line = in.readLine();
                if (line == null) {
                    in.close();
                    return null;
                }
                // A limit of -1 keeps trailing empty fields, so "np\tcity\t\t\t" still yields five
                // fields, the last three empty. Parse runs inside the try, so a line with too few
                // fields also closes the reader and is wrapped below.
                return parse(line.split("\t", -1));
            } catch (Exception e) {
                try {
                    in.close();
                } catch (Exception e2) {
                    // A failed close is kept as a suppressed exception of the read error.
                    e.addSuppressed(e2);
                }
                throw new RuntimeException("Reading " + fileName, e);
            }
        }
    }

    /**
     * Empty pieces are skipped, so an empty field gives an empty list and a doubled space adds no
     * value.
     */
    protected static List<RTWValue> values(String field) {
        List<RTWValue> l = new ArrayList<RTWValue>();
        for (String s : field.split(" "))
            if (!s.isEmpty()) l.add(new RTWStringValue(s));
        return l;
    }

    public Iterator<CategoryTrainingExample> getCategoryFileIterator() {
        return new LineIterator<CategoryTrainingExample>() {
            protected CategoryTrainingExample parse(String[] f) {
                // Category lines hold the entity, then positives, negatives, gold positives and
                // gold negatives.
                return new CategoryTrainingExample(new RTWStringValue(f[0]), values(f[1]), values(f[2]),
                                                   values(f[3]), values(f[4]));
            }
        };
    }

    public Iterator<RelationTrainingExample> getRelationFileIterator() {
        return new LineIterator<RelationTrainingExample>() {
            protected RelationTrainingExample parse(String[] f) {
                // Relation lines hold the two arguments, then the same four sets.
                return new RelationTrainingExample(new RTWStringValue(f[0]), new RTWStringValue(f[1]), values(f[2]),
                                                   values(f[3]), values(f[4]), values(f[5]));
            }
        };
    }
}
