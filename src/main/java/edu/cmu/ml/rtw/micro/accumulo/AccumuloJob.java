package edu.cmu.ml.rtw.micro.accumulo;

import edu.cmu.ml.rtw.micro.hadoop.VisibleMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.client.Instance;
import org.apache.accumulo.core.client.Scanner;
import org.apache.accumulo.core.client.ZooKeeperInstance;
import org.apache.accumulo.core.client.mapreduce.AccumuloInputFormat;
import org.apache.accumulo.core.client.mapreduce.AccumuloOutputFormat;
import org.apache.accumulo.core.client.mock.MockInstance;
import org.apache.accumulo.core.data.Key;
import org.apache.accumulo.core.data.Range;
import org.apache.accumulo.core.data.Value;
import org.apache.accumulo.core.security.Authorizations;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.log4j.Logger;

/**
 * Base of the Hadoop jobs that read or write Accumulo tables. A ConnectionInfo whose zookeepers
 * field is "mock" names an in-memory MockInstance (same JVM, e.g. Hadoop's local mode) instead
 * of a ZooKeeper-backed instance.
 */
public abstract class AccumuloJob extends Configured implements Tool {

  static Logger log = Logger.getLogger(AccumuloJob.class);

  public static final String MOCK = "mock";

  /** The Accumulo client jars the tasks need; all must be in hdfsLibDir. */
  static final String[] accumuloJars = { "accumulo-core-1.3.5-incubating.jar", "zookeeper-3.3.3.jar",
      "libthrift-0.3.jar", "cloudtrace-1.3.5-incubating.jar", "commons-collections-3.2.jar",
      "commons-configuration-1.5.jar", "commons-io-1.4.jar", "commons-jci-core-1.0.jar",
      "commons-jci-fam-1.0.jar", "commons-lang-2.4.jar", "commons-logging-1.0.4.jar",
      "jline-0.9.94.jar", "log4j-1.2.16.jar" };

  public static boolean isMock(ConnectionInfo ci) {
    return MOCK.equals(ci.zookeepers);
  }

  public static Instance getInstance(ConnectionInfo ci) {
    return isMock(ci) ? new MockInstance(ci.inst) : new ZooKeeperInstance(ci.inst, ci.zookeepers);
  }

  public static Connector getConnector(ConnectionInfo ci) throws Exception {
    return getInstance(ci).getConnector(ci.user, ci.passwd.getBytes());
  }

  /** Reads ci.table, restricted to the column colFam:colQual. */
  public void initInputFormat(Job job, ConnectionInfo ci, String colFam, String colQual) {
    job.setInputFormatClass(AccumuloInputFormat.class);
    AccumuloInputFormat.setInputInfo(job, ci.user, ci.passwd.getBytes(), ci.table, new Authorizations());
    if (isMock(ci)) {
      AccumuloInputFormat.setMockInstance(job, ci.inst);
    } else {
      AccumuloInputFormat.setZooKeeperInstance(job, ci.inst, ci.zookeepers);
    }
    AccumuloInputFormat.fetchColumns(job, Arrays.asList(
        new org.apache.accumulo.core.util.Pair<Text, Text>(new Text(colFam), new Text(colQual))));
  }

  /** Writes mutations to ci.table (created when missing). */
  public void initOutputFormat(Job job, ConnectionInfo ci) {
    job.setOutputFormatClass(AccumuloOutputFormat.class);
    AccumuloOutputFormat.setOutputInfo(job, ci.user, ci.passwd.getBytes(), true, ci.table);
    if (isMock(ci)) {
      AccumuloOutputFormat.setMockInstance(job, ci.inst);
    } else {
      AccumuloOutputFormat.setZooKeeperInstance(job, ci.inst, ci.zookeepers);
    }
  }

  /**
   * Splits the input into ranges of splitSize rows. The rows are those of the table ci names
   * (e.g. the ids table made by KeysOnlyTableCreator) that have a column qualified colQual and
   * none qualified excludeColQual. At most numSplits ranges are kept (-1: all).
   */
  public void initInputSplit(Job job, ConnectionInfo ci, int splitSize, int numSplits,
      String colQual, String excludeColQual) throws Exception {
    Scanner scan = getConnector(ci).createScanner(ci.table, new Authorizations());
    TreeSet<String> rows = new TreeSet<String>();
    Set<String> excluded = new HashSet<String>();
    for (Map.Entry<Key, Value> e : scan) {
      String qual = e.getKey().getColumnQualifier().toString();
      if (qual.equals(colQual)) {
        rows.add(e.getKey().getRow().toString());
      } else if (qual.equals(excludeColQual)) {
        excluded.add(e.getKey().getRow().toString());
      }
    }
    rows.removeAll(excluded);

    List<Range> ranges = new ArrayList<Range>();
    String first = null, last = null;
    int n = 0;
    for (String row : rows) {
      if (numSplits != -1 && ranges.size() >= numSplits) break;
      if (first == null) first = row;
      last = row;
      if (++n == splitSize) {
        ranges.add(new Range(first, true, last, true));
        first = null;
        n = 0;
      }
    }
    if (first != null && (numSplits == -1 || ranges.size() < numSplits)) {
      ranges.add(new Range(first, true, last, true));
    }
    log.info("Input ranges from " + ci.table + ": " + ranges.size() + " for " + rows.size() + " rows");
    AccumuloInputFormat.disableAutoAdjustRanges(job);
    AccumuloInputFormat.setRanges(job, ranges);
  }

  /**
   * One range per row of ci.table whose meta:split value is one of the comma-separated
   * splitNames (as assigned by RandomTableSplitter) and that has a column qualified colQual;
   * at most numDocs rows (-1: all).
   */
  public void initInputSplit(Job job, ConnectionInfo ci, String splitNames, String colQual,
      String maxSplitSize, int numDocs) throws Exception {
    Set<String> names = new HashSet<String>(Arrays.asList(splitNames.split(",")));
    Scanner scan = getConnector(ci).createScanner(ci.table, new Authorizations());
    Set<String> inSplit = new HashSet<String>();
    TreeSet<String> withCol = new TreeSet<String>();
    for (Map.Entry<Key, Value> e : scan) {
      Key k = e.getKey();
      if (k.getColumnFamily().toString().equals("meta") && k.getColumnQualifier().toString().equals("split")) {
        if (names.contains(e.getValue().toString())) inSplit.add(k.getRow().toString());
      } else if (k.getColumnQualifier().toString().equals(colQual)) {
        withCol.add(k.getRow().toString());
      }
    }
    withCol.retainAll(inSplit);
    List<Range> ranges = new ArrayList<Range>();
    for (String row : withCol) {
      if (numDocs != -1 && ranges.size() >= numDocs) break;
      ranges.add(new Range(row));
    }
    if (maxSplitSize != null) {
      job.getConfiguration().set("mapred.max.split.size", maxSplitSize);
    }
    AccumuloInputFormat.setRanges(job, ranges);
  }

  /** Puts the Accumulo client jars of hdfsLibDir on the tasks' classpath (none in local mode). */
  public void addAccumuloJarsToClassPath(Job job, String hdfsLibDir) throws IOException {
    if ("local".equals(job.getConfiguration().get("mapred.job.tracker", "local"))) {
      return;
    }
    for (String jar : accumuloJars) {
      DistributedCache.addFileToClassPath(new Path(hdfsLibDir + "/" + jar), job.getConfiguration());
    }
  }

  /**
   * Mapper over Accumulo entries: each value is handed on as a String to processRecord.
   */
  public static abstract class AccumuloMap<KO, VO> extends VisibleMap<Key, Value, KO, VO> {

    @Override
    public void map(Key key, Value value, Context context) throws IOException, InterruptedException {
      processRecord(key, new String(value.get(), "UTF-8"), context);
    }

    public abstract void processRecord(Key key, String value, Context context)
        throws IOException, InterruptedException;

    /**
     * Also takes text input (TextInputFormat): each line "rowID\tvalue" is one record, as in the
     * test-map harness below.
     */
    @Override
    public void run(Context context) throws IOException, InterruptedException {
      setup(context);
      while (context.nextKeyValue()) {
        Object k = context.getCurrentKey(), v = context.getCurrentValue();
        if (k instanceof Key) {
          map((Key) k, (Value) v, context);
        } else {
          String line = v.toString();
          int tab = line.indexOf('\t');
          processRecord(new Key(new Text(tab < 0 ? line : line.substring(0, tab))),
              tab < 0 ? "" : line.substring(tab + 1), context);
        }
      }
      cleanup(context);
    }

    /**
     * The "test-map" harness: each stdin line "rowID\tvalue" is one record, with a null
     * context. Returns when stdin ends.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void main(String[] args, AccumuloMap m) throws IOException, InterruptedException {
      m.setup1(null);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
      String line;
      while ((line = in.readLine()) != null) {
        int tab = line.indexOf('\t');
        String row = tab < 0 ? line : line.substring(0, tab);
        m.processRecord(new Key(new Text(row)), tab < 0 ? "" : line.substring(tab + 1), null);
      }
      m.cleanup1(null);
    }
  }
}
