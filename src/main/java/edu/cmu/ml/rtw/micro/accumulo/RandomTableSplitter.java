package edu.cmu.ml.rtw.micro.accumulo;

import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.accumulo.core.client.BatchWriter;
import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.client.Scanner;
import org.apache.accumulo.core.client.Instance;
import org.apache.accumulo.core.data.Key;
import org.apache.accumulo.core.data.Mutation;
import org.apache.accumulo.core.data.Value;
import org.apache.accumulo.core.security.Authorizations;
import org.apache.hadoop.io.Text;

/**
 * Provides a random split on rows to a table
 *
 */
public class RandomTableSplitter {

  public static void createRandomRowSplits( ConnectionInfo ci, List<String> splitNames ) 
      throws Exception {

    Instance instance = AccumuloJob.getInstance(ci);
    Connector connector = instance.getConnector(ci.user, ci.passwd);

    Random r = new Random();

    Scanner scan = null;

    scan = connector.createScanner(ci.table, new Authorizations());

    Iterator<Map.Entry<Key, Value>> iterator = scan.iterator();

    int totCnt = 0;
    int numSplits = splitNames.size();

    System.out.println("\nCreating random splits in table: " + ci.table);
    long memBuf = 1000000L; // bytes to store before sending a batch
    long timeout = 1000L; // milliseconds to wait before sending
    int numThreads = 10;
    BatchWriter writer = 
        connector.createBatchWriter(ci.table,memBuf,timeout,numThreads);
    Text lastRow = new Text("");
    while (iterator.hasNext()) {
      Map.Entry<Key, Value> entry = iterator.next();

      Key key = entry.getKey();

      Text row = key.getRow();
      // one split assignment per row, not per cell
      if (!row.equals(lastRow)) {
        if (totCnt % 1000000 == 0) {
          System.out.println(totCnt);
        }

        Text colFam = new Text("meta");
        Text colQual = new Text("split");
        int ind = r.nextInt(numSplits);
        Value value = new Value(splitNames.get(ind).getBytes());
        Mutation mutation = new Mutation(row);
        mutation.put(colFam, colQual, value);
        writer.addMutation(mutation);
        totCnt++;
        lastRow = row;
      }
    }
    writer.close();
    System.out.println("Done.");
  }

  public static void main(String[] args) throws Exception  {
    String usage = 
        "RandomTableSplitter <propertiesFile>";
    if (args.length != 1) {
      System.err.println(usage);
      System.exit(1);
    }
    // Initialize
    Properties p = PropertiesLoader.loadProps(args[0]);
    String table = p.get("table");
    String user = p.get("user");			
    String passwd = p.get("password");  		
    String instance = p.get("instance");  		
    String zookeepers = p.get("zookeepers");  		
    ConnectionInfo ci = new ConnectionInfo(table, user, passwd, instance, zookeepers);
    createRandomRowSplits( ci, Arrays.asList(p.get("splitNames").split(",")));
  }
}
