/*
 * Runs a Hadoop job that extracts HTML tables from WARC records, handing the table parsing and the
 * aggregation to the mapper and reducer of ExtractorForHtmlTables. Each map call keys the record
 * by its TREC ID and pulls the HTTP content. It reduces that content to HTML with newlines and
 * runs of spaces collapsed, then passes the HTML, the ID and the URL to the table mapper, which
 * writes straight to the job output. The reducer is a thin wrapper that forwards both configure
 * and reduce to the table reducer. run sets up both helper classes, raises the memory and timeout
 * limits, and puts the jsoup jar on the task classpath before it submits the job.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

import edu.cmu.lemurproject.WarcFileInputFormat;
import edu.cmu.lemurproject.WritableWarcRecord;
import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
import edu.cmu.ml.rtw.util.WARCUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;
import org.jsoup.safety.Whitelist;

public class ClueWebDocTableExtractor extends Configured implements Tool {

    private static final Logger log = Logger.getLogger(ClueWebDocTableExtractor.class);

    /**
     * Passed to the table reducer as the second argument of its constructor.
     */
    protected static final int maxIDFilter = 10000000;

    ///////////////////////////////////////////////
    ///////// MAPPER
    ///////////////////////////////////////////////
    public static class MapClass extends MapReduceBase implements Mapper<LongWritable, //input key
                                                                        WritableWarcRecord,// input value
                                                                        Text, // Output key
                                                                        Text> { // output value

        /**
         * A single table mapper serves all records of a task; mapMeat hands it each page's HTML.
         */
        private ExtractorForHtmlTables.Mapper tableExtractor = new ExtractorForHtmlTables.Mapper();
        protected WARCUtil warcUtil = new WARCUtil();
        protected HTMLUtil htmlUtil = new HTMLUtil();

        public void mapMeat(Text docID,
                            WritableWarcRecord value,
                            OutputCollector<Text, Text> output, Reporter reporter) {
            try {

                Whitelist whitelist = Whitelist.basic();
                whitelist.addTags("table");
                whitelist.addTags("tr");
                whitelist.addTags("td");

                // A null result means the record has no content, and the record is skipped without
                // output.
                String line = warcUtil.getContent(value);

                if (line == null)
                    return;

                String html = htmlUtil.extractHtmlFromWebReply(line, docID.toString());
                // Each LF becomes a space, then any run of spaces shrinks to one, and the ends are
                // trimmed; for example "a\n  b " becomes "a b". The regex matches LF only, so a CR
                // is left in place.
                html = html.replaceAll("\\n", " ").replaceAll(" [ ]*", " ").trim();

                /** Skip special case **/
                long valueLenMB = html.length() / 1048576;
                if (valueLenMB > 50) {
                    log.warn("Ignoring table strings with with length > 50MB");
                    return;
                }

                String cleanHtml = "";
                cleanHtml = html;

                String url = warcUtil.getDocURL(value);
                warcUtil.getDocID(value);
                // The table mapper collects into the same output, so anything it emits leaves
                // under the job's Text/Text types.
                tableExtractor.map(cleanHtml, docID, url, output, reporter);
            } catch (Exception e) {
                // Any failure is rethrown with the record and its WARC file path, so one bad page
                // fails the task rather than being silently dropped.
                throw new RuntimeException("In document " + value.getRecord() + " from file " + value.getRecord().getWarcFilePath(), e);
            }
        }

        public void map(LongWritable key,
                        WritableWarcRecord value,
                        OutputCollector<Text, Text> output,
                        Reporter reporter) throws IOException {
            // The TREC ID string from WARCUtil becomes the key, in place of the input file offset.
            String trecID = warcUtil.getWARCTrecID(value);
            mapMeat(new Text(trecID), value, output, reporter);
        }
    } // class MapClass

    ///////////////////////////////////////////////
    ///////// REDUCER
    ///////////////////////////////////////////////
    public static class Reduce
            extends
            MapReduceBase
            implements
            Reducer<Text, // key type, same as map key
                    Text, // input value type, same as map value
                    Text, // Output key type
                    Text> // Output value type
    {

        /**
         * Built with true and maxIDFilter. It needs the job configuration, which it gets through
         * configure, before reduce is called.
         */
        private ExtractorForHtmlTables.Reducer tableExtractor = new ExtractorForHtmlTables.Reducer(true, maxIDFilter);

        @Override
        public void configure(JobConf job) {
            // Without this forward, the delegate would never see the job configuration that the
            // setup calls in run wrote.
            tableExtractor.configure(job);
        }

        public void reduce(Text key,
                           Iterator<Text> values,
                           OutputCollector<Text,
                                   Text> output,
                           Reporter reporter)
                throws IOException {
            tableExtractor.reduce(key, values, output, reporter);
        }
    } // class Reduce

    ////////////////////////////////////////////////////
    //////////// DRIVER
    ////////////////////////////////////////////////////
    static int printUsage() {
        System.out.println("ClueWebDocTableExtractor <input> <output>");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }

    /**
     * The main driver for this map/reduce program.
     * Invoke this method to submit the map/reduce job.
     *
     * @throws IOException When there is communication problems with the
     *                     job tracker.
     */
    public int run(String[] args) throws Exception {

        JobConf conf = new JobConf(this.getConf(),
                ClueWebDocTableExtractor.class);
        // Both static setup calls change conf before submission, so whatever they register reaches
        // the tasks.
        ExtractorForHtmlTables.setup(conf);
        HTMLUtil.setup(conf);
        conf.setInputFormat(WarcFileInputFormat.class);

        conf.setJobName("ClueWebDocTableExtractor");

        conf.setMapOutputKeyClass(Text.class);
        conf.setMapOutputValueClass(Text.class);
        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);

        conf.setMapperClass(MapClass.class);

        conf.setReducerClass(Reduce.class);

        conf.set("mapred.child.java.opts", "-Xmx1000M");
        // The map and reduce slots each request 1900 MB, which leaves headroom above the 1000 MB
        // heap for non-heap memory.
        conf.set("mapred.job.map.memory.mb", "1900");
        conf.set("mapred.job.reduce.memory.mb", "1900");
        // The timeout is in milliseconds: 12,000,000 ms is 200 minutes without progress before
        // Hadoop kills a task.
        conf.set("mapred.task.timeout", "12000000");

        // The jar is read from the directory in edu.cmu.ml.rtw.mapred.libDir, or from
        // /user/hadoopuser/lib if that property is unset; the file must exist there.
        DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser/lib") + "/jsoup-1.6.1.jar"), conf);

        List<String> other_args = new ArrayList<String>();
        for (int i = 0; i < args.length; ++i) {
            other_args.add(args[i]);
        }

        // Make sure there are exactly 2 parameters left.
        if (other_args.size() != 2) {
            System.out.println("ERROR: Wrong number of parameters: " +
                    other_args.size() + " instead of 2.");
            return printUsage();
        }
        FileInputFormat.setInputPaths(conf, other_args.get(0));
        FileOutputFormat.setOutputPath(conf, new Path(other_args.get(1)));

        JobClient.runJob(conf);
        return 0;
    }


    ////////////////////////////////////////////////////
    //////////// MAIN
    ///////////////////////////////////////////////////
    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new Configuration(),
                new ClueWebDocTableExtractor(),
                args);
        System.exit(res);
    }

}
