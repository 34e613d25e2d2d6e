/*
 * Runs a Hadoop job that turns WARC records into distinct output lines, each with a count. Each
 * map call extracts text from the HTTP reply and joins its lines into one space-separated string.
 * It pipes that string through the run-Tagger.sh script from the LXParser archive in the
 * distributed cache, and emits each non-empty line of the script's output with the value "1". A
 * feeder thread writes the tagger's stdin while the map thread reads its stdout, and the map then
 * waits for the exit code. The reducer counts the values for each distinct line, so each line
 * appears once in the output with the number of times it was produced across all documents.
 */
package edu.cmu.ml.rtw.mapred.preprocess;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import edu.cmu.lemurproject.WarcFileInputFormat;
import edu.cmu.lemurproject.WritableWarcRecord;
import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
import edu.cmu.ml.rtw.util.WARCUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.FileSplit;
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

/**
 * This class extracts sentences from ClueWeb WARCs.
 * Duplicate sentences (exact match) are eliminated.
 */
public class ClueWebPortugueseSentenceExtractor extends Configured implements Tool {

    private static final Logger log = Logger.getLogger(ClueWebPortugueseSentenceExtractor.class);

    protected static final int maxIDFilter = 10000000;

    ///////////////////////////////////////////////
    ///////// MapReduce classes
    ///////////////////////////////////////////////
    public static class MapClass extends MapReduceBase implements Mapper<LongWritable, //input key
                                                                        WritableWarcRecord,// input value
                                                                        Text, // Output key
                                                                        Text> { // output value


        protected WARCUtil warcUtil = new WARCUtil();

        protected HTMLUtil htmlUtil = new HTMLUtil();

        /**
         * Stays null until configure runs; map builds the path of the tagger script from it.
         */
        protected String lxParserDir = null;

        /**
         * Locates the unpacked LXParser directory in the distributed cache.
         */
        @Override
        public void configure(JobConf job) {
            try {
                // Takes the first localized cache archive, which is the LXParser.tgz added in run;
                // a missing archive list fails configure through the wrap below.
                Path[] paths = DistributedCache.getLocalCacheArchives(job);

                lxParserDir = paths[0].toString() + "/LXParser";

            } catch (Exception e) {
                throw new RuntimeException("configure(<JobConf>)", e);
            }
        }

        /**
         * Writing stdin on its own thread while map reads stdout keeps both pipes draining; if one
         * thread did both, a full pipe buffer could leave the tagger and the mapper each waiting
         * on the other.
         */
        protected static class StdInFeeder extends Thread {
            protected OutputStream os;
            protected String content;

            public StdInFeeder(OutputStream o, String s) {
                os = o;
                content = s;
            }

            @Override
            public void run() {
                try {
                    // The writer uses the platform default charset, the same one used when the
                    // text was turned into bytes and decoded earlier.
                    OutputStreamWriter out = new OutputStreamWriter(os);
                    out.write(content);
                    out.write("\n");
                    // Closing the stream sends end-of-input to the tagger; without it the tagger
                    // could wait for more input and readLine in map would never return null.
                    out.close();
                    os.close();
                } catch (Exception e) {
                    // An exception thrown here goes to the thread's uncaught handler, not to map;
                    // map only sees the tagger's exit code or its truncated output.
                    throw new RuntimeException("The default JVM exception handler is a useless jerk", e);
                }
            }
        }

        public void map(LongWritable key,
                        WritableWarcRecord value,
                        OutputCollector<Text, Text> output,
                        Reporter reporter
        ) throws IOException {
            try {
                // The document ID is used only to label log entries and exceptions.
                String docID = this.warcUtil.getDocID(value);

                // Extract sentences
                try {
                    if (warcUtil.getContent(value) != null) {
                    	// The extracted text is encoded with the default charset and wrapped in a
                    	// buffered stream. The detector's stream form relies on mark and reset to
                    	// peek and rewind, so the Scanner still starts at the first byte.
                    	BufferedInputStream BR_temp = new BufferedInputStream(new ByteArrayInputStream(htmlUtil.extractTextFromWebReply(warcUtil.getContent(value), docID).getBytes()));
                    	CharsetDetector cd = new CharsetDetector();
                    	cd.setText(BR_temp);
                    	CharsetMatch cm = cd.detect();
                    	// The Scanner decodes with the default charset and splits on any run of CR
                    	// and LF characters, so blank lines yield no tokens.
                    	Scanner scan = new Scanner(BR_temp,java.nio.charset.Charset.defaultCharset().name());
                    	scan.useDelimiter("[\n\r]+");
                    	
                        String text = "";
                        while (scan.hasNext()) {
                        	// Each line is appended after a space and the whole string is trimmed,
                        	// which joins the document into one line; "a\r\n\r\nb" becomes "a b".
                        	text = (text + " " +scan.next()).trim();
                        }
                        scan.close();
                        // Replace tabs before feeding the text to the tagger
                        text = text.replace("\t", " ");
                        
                        // The script is started with no arguments and gets the whole document as a
                        // single line on stdin.
                        ProcessBuilder pb = new ProcessBuilder(lxParserDir + "/run-Tagger.sh");
                        Process p = pb.start();

                        // Feed the text to the tagger on a separate thread while its output is read here
                        StdInFeeder feeder = new StdInFeeder(p.getOutputStream(), text);
                        feeder.start();

                        // Drops this method's reference to the text; the feeder keeps its own copy
                        // until it has written it.
                        text = null;
                        java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
                        String outline;
                        while (true) {
                            outline = br.readLine();
                            if (null == outline)
                                break;
                            outline = outline.trim();
                            // Every trimmed non-empty line becomes its own key with the value "1",
                            // so repeats within and across documents are merged in the reducer.
                            if (outline.length() > 0)
                                output.collect(new Text(outline), new Text("1"));
                        }
                        // The exit code is read only after stdout hits end of stream, so a
                        // non-zero code fails the record after its lines were already collected.
                        int code = p.waitFor();
                        if (code != 0)
                            throw new RuntimeException("LXParser returned exit code " + code);
                
                    }
                } catch (java.io.UnsupportedEncodingException e) { // Some sort of encoding error occurred converting HTML into sentence strings
                    // Encoding errors are only logged, and the job moves on to the next record.
                    log.error("In document " + docID, e);
                }  catch (Exception e) {
                    // Every other failure is rethrown with the document ID; the outer catch then
                    // adds the input position and the file name.
                    throw new RuntimeException("In document " + docID, e);
                } // try
            } catch (Exception e) {
                // The cast assumes a file-based split, which WarcFileInputFormat provides here.
                throw new RuntimeException("At position " + key + " of " + ((FileSplit) reporter.getInputSplit()).getPath().getName(), e);
            }


        } // map(LongWritable, WritableWarcRecord, OutputCollector, Reporter)
    } // class MapClass


    public static class Reduce
            extends
            MapReduceBase
            implements
            Reducer<Text, // key type, same as map key
                    Text, // input value type, same as map value
                    Text, // Output key type
                    Text> // Output value type
    {

        public void reduce(Text key, // phrase of sentence
                           Iterator<Text> values, // Count of times it occurred (this count: not an integer but just "1" string)
                           OutputCollector<Text, // Key
                                   Text> output, // Count/freq of times sentence occurred
                           Reporter reporter)
                throws IOException {
            try {
                // The values are consumed only to count them; a line emitted three times across
                // all documents is written with "3".
                int numValues = 0;
                while (values.hasNext()) {
                    numValues++;
                    values.next();
                }
                output.collect(key, new Text(Integer.toString(numValues)));
            } catch (Exception e) {
                throw new RuntimeException("For key " + key, e);
            } // try
        } // reduce(Text, Iterator<Text>, OutputCollector<Text, Text>, Reporter)
    } // class Reduce


    static int printUsage() {
        System.out.println("ClueWebPortugueseSentenceExtractor <input> <output>");
        ToolRunner.printGenericCommandUsage(System.out);
        return -1;
    }

    public int run(String[] args) throws Exception {

        JobConf conf = new JobConf(this.getConf(),
                ClueWebPortugueseSentenceExtractor.class);

        // The relative archive URI is unpacked on each task node, and configure finds it as the
        // first cache archive.
        DistributedCache.addCacheArchive(new URI("./LXParser.tgz"), conf);

        // Both jars come from the configured lib directory, or from /user/hadoopuser/lib by
        // default, and are added to each task's classpath.
        DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser/lib") + "/htmlparser.jar"), conf);
        DistributedCache.addFileToClassPath(new Path(conf.get("edu.cmu.ml.rtw.mapred.libDir", "/user/hadoopuser/lib") + "/icu4j-4_6_1.jar"), conf);
        HTMLUtil.setup(conf);

        conf.setInputFormat(WarcFileInputFormat.class);

        conf.setJobName("ClueWebPortugueseSentenceExtractor");

        conf.setMapOutputKeyClass(Text.class);
        conf.setMapOutputValueClass(Text.class);
        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);

        conf.setMapperClass(MapClass.class);
        conf.setReducerClass(Reduce.class);

        // Sets a 1000 MB heap and a 10 MB thread stack, with 2048 MB requested for each map and
        // reduce slot.
        conf.set("mapred.child.java.opts", "-Xmx1000M -Xss10M");
        conf.set("mapred.job.map.memory.mb", "2048");
        conf.set("mapred.job.reduce.memory.mb", "2048");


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


    public static void main(String[] args) throws Exception {
        int res = ToolRunner.run(new Configuration(),
                new ClueWebPortugueseSentenceExtractor(),
                args);
        System.exit(res);
    }

}
