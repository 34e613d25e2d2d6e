package edu.cmu.ml.rtw.micro.accumulo;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Document;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.util.PropertiesLoader;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.accumulo.core.client.Connector;
import org.apache.accumulo.core.client.Scanner;
import org.apache.accumulo.core.client.Instance;
import org.apache.accumulo.core.data.Key;
import org.apache.accumulo.core.data.Range;
import org.apache.accumulo.core.data.Value;
import org.apache.accumulo.core.security.Authorizations;
import org.apache.hadoop.io.Text;

/**
 * This class takes beliefs and prints their arguments overlaid on the document sentence.  E.g.:
 * 
 * [PER:marry][PER:martin_luther_king_jr.] 1 and Coretta Scott Married Martin Luther King Jr. in Marion, Alabama on June 18th, 1953. 
 * 
 * Takes 1 argument:
 *    propertiesFile - path to properties file
 *    
 * Properties:
 *   beliefsFile - path to a beliefs file
 *   table
 *   user
 *   password
 *   instance
 *   zookeepers
 *   targetColQual - e.g. "preprocessed"
 */
public class BeliefViewer {

  static HashMap<String, HashSet<Belief> > beliefs 
    = new HashMap<String, HashSet<Belief> >();

  public static void fetchDocsPrintBeliefs( ConnectionInfo ci, String targetColQual ) throws Exception {

    Scanner scan = null;

    Instance instance = AccumuloJob.getInstance(ci);
    Connector connector = instance.getConnector(ci.user, ci.passwd);
    scan = connector.createScanner(ci.table, new Authorizations());

    for ( String docID: beliefs.keySet() ) {
      Range r = new Range(new Text(docID));
      scan.setRange(r);
      Iterator<Map.Entry<Key, Value>> iterator = scan.iterator();

      while (iterator.hasNext()) {
        Map.Entry<Key, Value> entry = iterator.next();

        // key
        Key key = entry.getKey();
        if ( !key.getColumnQualifier().toString().equals(targetColQual) ) {
          continue;
        }

        // value
        Document d = Document.fromStanfordXMLString(entry.getValue().toString(), "\t", false);
        HashSet<Belief> bels = beliefs.get(docID);
        for (Belief b : bels) {
          Sentence sent = d.getSentence(b.getArg(0).sentID);
          b.setSent(sent);
          String s = b.contextString();
          System.out.println(s);
        }       
      }
    }
  }
  
  public static Span readSpan( String id, Sentence sent ) {
    Span ret = readSpan(id);
    int beg = ret.startTokenIndex;
    int end = ret.endTokenIndex;
    for ( int i = beg; i <= end; i++ ) {
      ret.addToken(sent.getToken(i));
    }
    return ret;
  }
  
  public static Span readSpan( String id ) {
    String[] parts2 = id.split(":");

    //doc.id:sent.id:word.offset1-word.offset2:char.offset1-char.offset2
    String docID = parts2[0];
    int sentID = Integer.parseInt(parts2[1]);

    String tokInds = parts2[2];
    String[] tokIndsArr = tokInds.split("\\-");
    int begTok = Integer.parseInt(tokIndsArr[0]);
    int endTok = Integer.parseInt(tokIndsArr[1]);

    return new Span( docID, sentID, begTok, endTok, "" );
  }

  public static void readBeliefs( BufferedReader br ) throws Exception {
    String line = "";
    try {
    while ( (line=br.readLine()) != null ) {
      String[] parts = line.split("\\|");
      String pred = parts[1];
      double score = Double.parseDouble(parts[2]);

      Span arg1 = readSpan( parts[3] );

      Belief b = new Belief( pred, score, null, "" );
      b.getArgs().add(arg1);
      if ( parts.length > 4 ) {
        b.getArgs().add(readSpan( parts[4] ));
      }

      HashSet<Belief> bels = beliefs.get(arg1.docID);
      if ( bels == null ) {
        bels = new HashSet<Belief>();
        beliefs.put( arg1.docID, bels );
      }
      bels.add(b);
    }
    } finally {
      br.close();
    }
  }

  public static void main( String[] args ) throws Exception {
    String usage = 
        "BeliefViewer <propertiesFile>";

    if (args.length != 1) {
      System.err.println(usage);
      System.exit(1);
    }
    
    // Initialize
    Properties p = PropertiesLoader.loadProps(args[0]);
    readBeliefs( new BufferedReader( new FileReader(p.get("beliefsFile")) ) );

    String table = p.get("table");
    String user = p.get("user");			
    String passwd = p.get("password");  		
    String instance = p.get("instance");  		
    String zookeepers = p.get("zookeepers");  		
    ConnectionInfo ci = new ConnectionInfo(table, user, passwd, instance, zookeepers);

    fetchDocsPrintBeliefs( ci, p.get("targetColQual") );
  }
}
