/*
 * Runs MapredMicroNell end to end against a throwaway local layout and checks what it writes. Each
 * test builds a nell-current tree under the temporary root, loads the shipped properties, and
 * rewrites their path settings to point under that root. It then runs the tool in-process through
 * ToolRunner on the local file system and reads the results back. The first test chains
 * featurizing into FeatureIndexer, then into a featurizeMentions run that reads the first run's
 * renamed output. The other tests feed documents from mock Accumulo tables, or evaluate belief
 * files written by hand.
 */
package edu.cmu.ml.rtw.micro.factoriebased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.micro.accumulo.AccumuloJob;
import edu.cmu.ml.rtw.micro.accumulo.ConnectionInfo;
import edu.cmu.ml.rtw.micro.features.FeaturizedMention;
import edu.cmu.ml.rtw.micro.features.FeaturizedMentionList;
import edu.cmu.ml.rtw.micro.hadoop.FeatureIndexer;
import edu.cmu.ml.rtw.micro.util.ExperimentDescriptions;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.accumulo.core.client.BatchWriter;
import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.data.Mutation;
import org.apache.accumulo.core.data.Value;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shipped settings featurize the micro/train corpus locally, and FeatureIndexer indexes it. */
public class MapredMicroNellTest {
    /**
     * Each test gets a fresh root that is deleted afterwards, and every path property is rewritten
     * relative to it, so the tests share no files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Closing the stream writes the gzip trailer; without it the file cannot be read back as gzip.
     */
    static void gzip(File f, String text) throws Exception {
        GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(f));
        gz.write(text.getBytes());
        gz.close();
    }

    @Test
    public void featurizesLocallyAndTheIndexerReadsIt() throws Exception {
        // The training resources are found through the class path, and cat-labels, cat-instances
        // and corpus.test.txt are copied from this folder.
        File train = new File(getClass().getResource("/edu/cmu/ml/rtw/micro/train/cat-labels.txt").getPath()).getParentFile();
        File dir = tmp.getRoot();
        new File(dir, "nell-current/onto").mkdirs();
        FileUtility.copyFile(new File(train, "cat-labels.txt"), new File(dir, "nell-current/onto/cat-labels.txt"));
        gzip(new File(dir, "nell-current/kb.txt.gz"), new String(Files.readAllBytes(new File(train, "cat-instances.txt").toPath())));
        new File(dir, "corpus").mkdirs();
        FileUtility.copyFile(new File(train, "corpus.test.txt"), new File(dir, "corpus/docs.txt"));
        Properties p = PropertiesLoader.loadProps(getClass().getResource("/edu/cmu/ml/rtw/micro/train/factorie.conf.properties").getPath());
        // A relative value v in the shipped file becomes dir/v, so every job reads and writes
        // under the temporary root.
        for (String k : new String[] { "localNellDir", "tempDir", "hdfsNellDir", "hdfsTrainDir", "hdfsInputDir" }) {
            p.setProperty(k, dir + "/" + p.get(k));
        }
        PropertiesLoader.saveProps(p, dir + "/factorie.conf.properties");

        // A local file system and the local job tracker keep the MapReduce jobs inside the test
        // JVM.
        Configuration conf = new Configuration();
        conf.set("fs.default.name", "file:///");
        conf.set("mapred.job.tracker", "local");
        conf.set("hadoop.tmp.dir", tmp.newFolder().getPath());
        conf.set("microNell.outputCodec", "org.apache.hadoop.io.compress.DefaultCodec");
        // Each run gets its own copy of conf so that changes a tool makes are not seen by later
        // runs; the tool's exit code is 0 on success.
        assertEquals(0, ToolRunner.run(new Configuration(conf), new MapredMicroNell(), new String[] { dir + "/factorie.conf.properties" }));

        File dict = tmp.newFolder("dict");
        // The dictionary has a "#" header, then index, feature and count separated by tabs; the
        // later assertion expects Pittsburgh to end up with two indices, the same count as these
        // entries.
        gzip(new File(dict, "micro.CategoryMentionDomain$"), "#\n0\tW=Pittsburgh\t1\n1\tR1=is\t1\n");
        String inds = dir + "/hdfs/nell-current/feats.inds";
        assertEquals(0, ToolRunner.run(new Configuration(conf), new FeatureIndexer(), new String[] {
            dir + "/hdfs/nell-current/feats/" + ExperimentDescriptions.getFeatsDirName(p), inds, "lib", "false", dict.getPath(), "cat" }));
        // Only the first map output file is read, so the Pittsburgh mention must land in it.
        SequenceFile.Reader r = new SequenceFile.Reader(FileSystem.getLocal(conf), new Path(inds + "/part-m-00000"), conf);
        Text key = new Text();
        FeaturizedMentionList fml = new FeaturizedMentionList();
        String pittsburgh = null;
        while (r.next(key, fml)) {
            for (FeaturizedMention fm : fml) {
                // If several lists hold Pittsburgh, the last one read wins.
                if (fm.inst().equals("Pittsburgh")) pittsburgh = fm.label() + " " + fm.featInds().length;
            }
        }
        r.close();
        assertEquals("city 2", pittsburgh);

        // a domain line whose index is no number fails the indexing instead of dropping features
        File badDict = tmp.newFolder("badDict");
        // The second entry's index is "x", so the indexer must exit with 1; writing to inds +
        // ".bad" keeps the earlier good output untouched.
        gzip(new File(badDict, "micro.CategoryMentionDomain$"), "#\n0\tW=Pittsburgh\t1\nx\tR1=is\t1\n");
        assertEquals(1, ToolRunner.run(new Configuration(conf), new FeatureIndexer(), new String[] {
            dir + "/hdfs/nell-current/feats/" + ExperimentDescriptions.getFeatsDirName(p), inds + ".bad", "lib", "false", badDict.getPath(), "cat" }));

        // featurizeMentions re-featurizes the mentions of <feats>.mens into <feats>.new
        String feats = dir + "/hdfs/nell-current/feats/" + ExperimentDescriptions.getFeatsDirName(p);
        // The rename gives the featurizeMentions run its input at feats + ".mens"; the assertion
        // fails if the rename did not happen.
        assertTrue(new File(feats).renameTo(new File(feats + ".mens")));
        p.setProperty("featurizeMentions", "true");
        // The job reads its settings from the saved file, so the change to p must be saved again
        // before the run.
        PropertiesLoader.saveProps(p, dir + "/factorie.conf.properties");
        assertEquals(0, ToolRunner.run(new Configuration(conf), new MapredMicroNell(), new String[] { dir + "/factorie.conf.properties" }));
        // Only the existence of the map output is checked, not its contents.
        assertTrue(new File(feats + ".new/part-m-00000").exists());
    }

    @Test
    public void accumuloDocumentsAreGroupedByInstance() throws Exception {
        File train = new File(getClass().getResource("/edu/cmu/ml/rtw/micro/train/cat-labels.txt").getPath()).getParentFile();
        File dir = tmp.getRoot();
        new File(dir, "nell-current/onto").mkdirs();
        FileUtility.copyFile(new File(train, "cat-labels.txt"), new File(dir, "nell-current/onto/cat-labels.txt"));
        gzip(new File(dir, "nell-current/kb.txt.gz"), new String(Files.readAllBytes(new File(train, "cat-instances.txt").toPath())));
        // A mock connection holds the two tables, so no Accumulo server is needed.
        Connector c = AccumuloJob.getConnector(new ConnectionInfo("docs", "root", "", "featurizing", AccumuloJob.MOCK));
        c.tableOperations().create("docs");
        c.tableOperations().create("docs_preprocessed_ids");
        // Each writer buffers up to 10000 bytes, waits at most 1000 ms and uses one thread;
        // closing it flushes the mutations.
        BatchWriter docs = c.createBatchWriter("docs", 10000L, 1000L, 1), ids = c.createBatchWriter("docs_preprocessed_ids", 10000L, 1000L, 1);
        // Each corpus line is "docId<TAB>text"; the text goes under data:preprocessed, and the ids
        // table marks the same row with ids:preprocessed = true.
        for (String line : FileUtility.readFileIntoList(new File(train, "corpus.test.txt").getPath())) {
            Mutation m = new Mutation(new Text(line.split("\t")[0]));
            m.put(new Text("data"), new Text("preprocessed"), new Value(line.split("\t")[1].getBytes()));
            docs.addMutation(m);
            m = new Mutation(new Text(line.split("\t")[0]));
            m.put(new Text("ids"), new Text("preprocessed"), new Value("true".getBytes()));
            ids.addMutation(m);
        }
        docs.close();
        ids.close();
        Properties p = PropertiesLoader.loadProps(getClass().getResource("/edu/cmu/ml/rtw/micro/train/factorie.conf.properties").getPath());
        // hdfsTrainDir is not prefixed; it is replaced by a string built from the same table, user
        // and auth values given to the connection above.
        for (String k : new String[] { "localNellDir", "tempDir", "hdfsNellDir" }) {
            p.setProperty(k, dir + "/" + p.get(k));
        }
        p.setProperty("hdfsTrainDir", "Accumulo__docs__root____featurizing__mock__10");
        PropertiesLoader.saveProps(p, dir + "/factorie.conf.properties");

        Configuration conf = new Configuration();
        conf.set("fs.default.name", "file:///");
        conf.set("mapred.job.tracker", "local");
        conf.set("hadoop.tmp.dir", tmp.newFolder().getPath());
        conf.set("microNell.outputCodec", "org.apache.hadoop.io.compress.DefaultCodec");
        assertEquals(0, ToolRunner.run(new Configuration(conf), new MapredMicroNell(), new String[] { dir + "/factorie.conf.properties" }));
        // The grouping is checked in the reduce output, part-r-00000.
        SequenceFile.Reader r = new SequenceFile.Reader(FileSystem.getLocal(conf),
            new Path(dir + "/hdfs/nell-current/feats/" + ExperimentDescriptions.getFeatsDirName(p) + "/part-r-00000"), conf);
        Text key = new Text();
        FeaturizedMentionList fml = new FeaturizedMentionList();
        List<String> keys = new ArrayList<String>();
        while (r.next(key, fml)) keys.add(key + " " + fml.size());
        r.close();
        // each instance's mentions make one list, keyed by the instance alone
        assertTrue(keys.toString(), keys.contains("Pittsburgh 1") && keys.contains("a city 3"));
    }

    @Test
    public void evaluationSkipsTheSuccessMarker() throws Exception {
        File dir = tmp.getRoot();
        new File(dir, "nell-current/onto").mkdirs();
        // The path segments f1 and m1 match featsDir=f1 and the last segment of modelsDir, and the
        // results file is expected at results/f1/m1.txt.
        File out = new File(dir, "hdfs/nell-current/beliefs/f1/m1");
        out.mkdirs();
        gzip(new File(out, "part-r-00000.gz"), "EVAL\t0.9\tevalpred:CORR\tevalpred\n");
        // An empty _SUCCESS file lies next to the belief file; the run must still return 0 and
        // produce the expected row.
        new File(out, "_SUCCESS").createNewFile();
        Properties p = PropertiesLoader.loadProps(getClass().getResource("/edu/cmu/ml/rtw/micro/train/factorie.conf.properties").getPath());
        for (String k : new String[] { "localNellDir", "tempDir", "hdfsNellDir" }) {
            p.setProperty(k, dir + "/" + p.get(k));
        }
        // Each setting is split on "=" into key and value.
        for (String kv : new String[] { "trainMode=false", "featurize=false", "loadKB=false", "evalMode=true", "evalOnly=true", "featsDir=f1" }) {
            p.setProperty(kv.split("=")[0], kv.split("=")[1]);
        }
        p.setProperty("modelsDir", dir + "/models/m1");
        PropertiesLoader.saveProps(p, dir + "/factorie.conf.properties");

        Configuration conf = new Configuration();
        conf.set("fs.default.name", "file:///");
        conf.set("mapred.job.tracker", "local");
        assertEquals(0, ToolRunner.run(conf, new MapredMicroNell(), new String[] { dir + "/factorie.conf.properties" }));
        // The results file is read as lines, and one line must equal this exact tab-separated row
        // for evalpred.
        assertTrue(FileUtility.readFileIntoList(dir + "/nell-current/results/f1/m1.txt").contains("evalpred\t1\t0\t0\t1.0000\t1.0000\t1.0000"));
    }
}
