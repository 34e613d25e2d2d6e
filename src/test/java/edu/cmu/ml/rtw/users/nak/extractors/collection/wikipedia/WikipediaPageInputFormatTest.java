/*
 * Checks the Hadoop input format that reads Wikipedia pages from an XML dump. Split boundaries
 * must neither lose nor repeat a page, and WikipediaPage.readPage must turn wiki markup into plain
 * text. The dump is copied into a temporary folder by NakJobs.pages.
 */
package edu.cmu.ml.rtw.users.nak.extractors.collection.wikipedia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.cmu.ml.rtw.users.nak.NakJobs;

public class WikipediaPageInputFormatTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A page belongs to the split its <page> tag starts in, whatever the split's end cuts. */
    @Test
    public void eachPageIsReadOnceAcrossSplits() throws Exception {
        File dump = new File(NakJobs.pages(tmp.getRoot()));
        JobConf job = new JobConf();
        List<String> titles = new ArrayList<String>();
        long cut = 100; // inside the first page
        // Together the two splits cover the file exactly: the first ends at byte 100, inside the
        // first page, and the second starts there and runs to the end.
        long[][] splits = { { 0, cut }, { cut, dump.length() - cut } };
        for (long[] s : splits) {
            RecordReader<LongWritable, WikipediaPage> reader = new WikipediaPageInputFormat()
                    .getRecordReader(new FileSplit(new Path(dump.getPath()), s[0], s[1], (String[]) null), job, Reporter.NULL);
            LongWritable key = reader.createKey();
            WikipediaPage page = reader.createValue();
            while (reader.next(key, page))
                titles.add(s[0] + ":" + page.getTitle());
            reader.close();
        }
        assertEquals("[0:John Smith, 100:Mary]", titles.toString());
    }

    /** Article text keeps what links show and drops templates, references, markup and headings' marks. */
    @Test
    public void contentIsPlainText() {
        WikipediaPage page = new WikipediaPage();
        // The text mixes bold marks, a nested template, a piped link, an escaped ref element, a
        // heading and a category link.
        page.readPage("<page><title>A &amp; B</title><id>7</id><revision><id>8</id><text>'''A''' is a [[chef]]{{Infobox|x={{y}}}}"
                + " in [[Pittsburgh (city)|Pittsburgh]].&lt;ref name=\"r\"&gt;src&lt;/ref&gt;\n== Life ==\n[[Category:Chefs]]</text></revision></page>");
        assertEquals("A & B", page.getTitle());
        assertEquals("7", page.getDocid());
        // The piped link keeps its shown text, the escaped entity in the title is decoded, and the
        // heading keeps only its words.
        assertEquals("A is a chef in Pittsburgh.\nLife", page.getContent());
    }
}
