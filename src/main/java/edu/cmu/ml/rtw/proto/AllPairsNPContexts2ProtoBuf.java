package edu.cmu.ml.rtw.proto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class converts noun phrase context files to the ProtoBuf format.
 */
public class AllPairsNPContexts2ProtoBuf {
  
  public static void main(String[] args) {
    
    if (args.length != 1) {
      System.err.println("Usage:  AllPairsNPContexts2ProtoBuf <*_pairs_np-idx.txt.gz>");
      System.exit(-1);
    }
    
    File file = new File(args[0]);
    String outPath = file.getAbsoluteFile().getParent();
    String outFile = file.getName().replace(".txt", ".pb").replace("_np-idx", "");
    
    try {
      
      GZIPOutputStream gzOut = new GZIPOutputStream(new FileOutputStream(outPath + File.separator + outFile));
      GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(file));
      BufferedReader br = new BufferedReader(new InputStreamReader(gzIn));
      
      int ct = 0;
      for (String line; (line = br.readLine()) != null;) {
        
        String[] bits = line.split("\\t");
        
        AllPairsPB.NPInstance.Builder pair = AllPairsPB.NPInstance.newBuilder().setNp(bits[0].trim());
        for (int i = 1; i < bits.length; ++i) {
          
          // each entry is "<context> -#- <count>"
          int splitIndex = bits[i].indexOf(" -#- ");
          String context = bits[i].substring(0, splitIndex);
          int count = Integer.parseInt(bits[i].substring(splitIndex + 5));
          pair.addContext(AllPairsPB.NPInstance.ContextCount.newBuilder().setPattern(context).setValue(count));
        }
        
        AllPairsPB.NPInstance np = pair.build();
        if (np != null) {
          np.writeDelimitedTo(gzOut);
        }
        
        ++ct;
        if (ct % 5000 == 0) {
          System.out.println(ct + "...");
        }
      }
      
      gzOut.close();
      
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }
}
