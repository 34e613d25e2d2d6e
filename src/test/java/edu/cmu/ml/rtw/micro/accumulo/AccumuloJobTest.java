package edu.cmu.ml.rtw.micro.accumulo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.accumulo.core.client.BatchWriter;
import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.client.mapreduce.AccumuloInputFormat;
import org.apache.accumulo.core.data.Key;
import org.apache.accumulo.core.data.Mutation;
import org.apache.accumulo.core.data.Range;
import org.apache.accumulo.core.data.Value;
import org.apache.accumulo.core.security.Authorizations;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs against the in-memory Accumulo instance chosen by zookeepers=mock. */
public class AccumuloJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ConnectionInfo docsTable(String inst) throws Exception {
        ConnectionInfo ci = new ConnectionInfo("docs", "root", "", inst, AccumuloJob.MOCK);
        Connector c = AccumuloJob.getConnector(ci);
        c.tableOperations().create("docs");
        BatchWriter w = c.createBatchWriter("docs", 10000L, 1000L, 1);
        for (String row : new String[] { "d1", "d2", "d3", "d4" }) {
            Mutation m = new Mutation(new Text(row));
            m.put(new Text("data"), new Text("content"), new Value(("text of " + row).getBytes()));
            if (row.equals("d2")) {
                m.put(new Text("data"), new Text("preprocessed"), new Value("<?xml?>".getBytes()));
            }
            w.addMutation(m);
        }
        w.close();
        return ci;
    }

    static List<String> rows(ConnectionInfo ci, String table) throws Exception {
        List<String> res = new ArrayList<String>();
        for (Map.Entry<Key, Value> e : AccumuloJob.getConnector(ci).createScanner(table, new Authorizations())) {
            res.add(e.getKey().getRow() + ":" + e.getKey().getColumnQualifier() + "=" + e.getValue());
        }
        return res;
    }

    @Test
    public void keysOnlyTableCreatorWritesTheIdsTable() throws Exception {
        ConnectionInfo ci = docsTable("keysOnly");
        File props = tmp.newFile("ids.properties");
        FileWriter w = new FileWriter(props);
        w.write("table=docs\nuser=root\npassword=\ninstance=keysOnly\nzookeepers=mock\nhdfsLibDir=lib\n"
                + "targetColFam=data\ntargetColQual=content\nmapred.max.split.size=1000000\n");
        w.close();
        Configuration conf = new Configuration();
        conf.set("mapred.job.tracker", "local");
        conf.set("fs.default.name", "file:///");
        conf.set("hadoop.tmp.dir", tmp.newFolder().getPath());
        assertEquals(0, ToolRunner.run(conf, new KeysOnlyTableCreator(), new String[] { props.getPath() }));
        List<String> ids = rows(ci, "docs_content_ids");
        assertEquals("[d1:content=true, d2:content=true, d3:content=true, d4:content=true]", ids.toString());
    }

    @Test
    public void tableModifierStripsTextBeforeAMultiLineXmlDocument() throws Exception {
        ConnectionInfo ci = new ConnectionInfo("docs", "root", "", "modifier", AccumuloJob.MOCK);
        Connector c = AccumuloJob.getConnector(ci);
        c.tableOperations().create("docs");
        BatchWriter bw = c.createBatchWriter("docs", 10000L, 1000L, 1);
        Mutation m = new Mutation(new Text("d1"));
        m.put(new Text("data"), new Text("preprocessed"),
                new Value("d1 header\n<?xml version=\"1.0\"?>\n<root><document>text of d1</document></root>".getBytes()));
        bw.addMutation(m);
        bw.close();
        File props = tmp.newFile("modifier.properties");
        FileWriter w = new FileWriter(props);
        w.write("table=docs\nuser=root\npassword=\ninstance=modifier\nzookeepers=mock\nhdfsLibDir=lib\n");
        w.close();
        Configuration conf = new Configuration();
        conf.set("mapred.job.tracker", "local");
        conf.set("fs.default.name", "file:///");
        conf.set("hadoop.tmp.dir", tmp.newFolder().getPath());
        assertEquals(0, ToolRunner.run(conf, new AccumuloTableModifier(), new String[] { props.getPath() }));
        assertEquals("[d1:preprocessed=<?xml version=\"1.0\"?>\n<root><document>text of d1</document></root>]",
                rows(ci, "docs").toString());
    }

    static class Ranges extends AccumuloInputFormat {
        static List<Range> of(Job job) throws IOException {
            return getRanges(job);
        }
    }

    @Test
    public void inputSplitGroupsRowsLeavingOutExcludedOnes() throws Exception {
        ConnectionInfo ci = docsTable("splits");
        AccumuloJob aj = new KeysOnlyTableCreator();
        Job job = new Job(new Configuration());
        aj.initInputSplit(job, ci, 2, -1, "content", "preprocessed");
        assertEquals(Arrays.asList(new Range("d1", true, "d3", true), new Range("d4", true, "d4", true)),
                Ranges.of(job));
        job = new Job(new Configuration());
        aj.initInputSplit(job, ci, 1, 2, "content", "blah");
        assertEquals(2, Ranges.of(job).size());
    }

    @Test
    public void beliefViewerShowsARelationBelief() throws Exception {
        Connector c = AccumuloJob.getConnector(new ConnectionInfo("docs", "root", "", "viewer", AccumuloJob.MOCK));
        c.tableOperations().create("docs");
        BatchWriter bw = c.createBatchWriter("docs", 10000L, 1000L, 1);
        Mutation m = new Mutation(new Text("d1"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><root><document><sentences><sentence id=\"1\"><tokens>");
        for (String w : "Pittsburgh is in Pennsylvania .".split(" ")) xml.append("<token><word>" + w + "</word></token>");
        m.put(new Text("data"), new Text("preprocessed"), new Value((xml + "</tokens></sentence></sentences></document></root>").getBytes()));
        bw.addMutation(m);
        bw.close();
        File beliefs = tmp.newFile("beliefs.txt");
        FileWriter w = new FileWriter(beliefs);
        w.write("x|cityLocatedInState|0.9|d1:0:0-0:0-10|d1:0:3-3:17-29\n");
        w.close();
        File props = tmp.newFile("viewer.properties");
        w = new FileWriter(props);
        w.write("beliefsFile=" + beliefs.getPath() + "\ntable=docs\nuser=root\npassword=\ninstance=viewer\nzookeepers=mock\ntargetColQual=preprocessed\n");
        w.close();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.out;
        System.setOut(new java.io.PrintStream(out));
        try {
            BeliefViewer.main(new String[] { props.getPath() });
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("cityLocatedInState\t0.90\t || \t--[ Pittsburgh ]-- is in --[ Pennsylvania ]-- ."));
    }
}
