package edu.cmu.ml.rtw.proto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class converts context files to the ProtoBuf format.
 */
public class AllPairsContexts2ProtoBuf {
  
  public static void main(String[] args) {
    
    if (args.length != 1) {
      System.err.println("Usage:  AllPairsContexts2ProtoBuf <*_pairs_cont-idx.txt.gz>");
      System.exit(-1);
    }
    
    File file = new File(args[0]);
    String outPath = file.getAbsoluteFile().getParent();
    String outFile = file.getName().replace(".txt", ".pb").replace("-idx", "").replace("_pairs", "");
    
    try (GZIPOutputStream gzOut = new GZIPOutputStream(new FileOutputStream(outPath + File.separator + outFile));
         GZIPInputStream gzIn = new GZIPInputStream(new FileInputStream(file));
         BufferedReader br = new BufferedReader(new InputStreamReader(gzIn))) {
      
      int ct = 0;
      for (String line; (line = br.readLine()) != null;) {
        
        String[] bits = line.split("\\t");
        
        // sum the per-pair counts stored after the " -#- " separator
        int count = 0;
        for (int i = 1; i < bits.length; ++i) {
          count += Integer.parseInt(bits[i].substring(bits[i].indexOf(" -#- ")+5));
        }
        
        AllPairsPB.Context.Builder context = AllPairsPB.Context.newBuilder();
        context.setPattern(bits[0].trim());
        context.setCount(count);
        context.setUnique(bits.length - 1);
        context.build().writeDelimitedTo(gzOut);
        
        ++ct;
        if (ct % 5000 == 0) {
          System.out.println(ct + "...");
        }
      }
      
      gzOut.close();
      
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }
}
