/*
 * Reads a gzipped, tab-separated contexts file and ranks the name in column 1 by nine scores. The
 * scores are specificity (column 2), the ratio in column 3, frequency (column 5), diversity
 * (column 4), and five products of specificity with frequency, diversity or their logs. Each
 * ranking is a TreeMultimap ordered by descending score, then ascending name. Line i of the output
 * shows the i-th entry of every ranking side by side.
 */
package edu.cmu.ml.rtw.micro.util;

import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ContextScoreDistributions {
  
  public static void main(String[] args) throws Exception {
    String usage = "ContextScoreDistributions <gzContextsFile> > <output>";
    // Exactly one argument, the gzipped input; results go to standard output.
    if (args.length != 1) {
      System.err.println(usage);
      System.exit(1);
    }
    String filename = args[0];
    
    // Reversing the key ordering puts the highest score first. Being a set multimap, a name seen
    // twice with the same score is stored once.
    TreeMultimap<Double, String> prodDist = TreeMultimap.create(
      Ordering.natural().reverse(),
      Ordering.natural());
    TreeMultimap<Double, String> prodDist2 = TreeMultimap.create(
      Ordering.natural().reverse(),
      Ordering.natural());
    TreeMultimap<Double, String> prodDist3 = TreeMultimap.create(
      Ordering.natural().reverse(),
      Ordering.natural());
    TreeMultimap<Double, String> prodDist4 = TreeMultimap.create(
      Ordering.natural().reverse(),
      Ordering.natural());
    TreeMultimap<Double, String> prodDist5 = TreeMultimap.create(
      Ordering.natural().reverse(),
      Ordering.natural());
    TreeMultimap<Double, String> specDist = TreeMultimap.create(
      Ordering.natural().reverse(),
      Ordering.natural());
    TreeMultimap<Double, String> ratioDist = TreeMultimap.create(
      Ordering.natural().reverse(),
      Ordering.natural());
    TreeMultimap<Integer, String> divDist = TreeMultimap.create(
      Ordering.natural().reverse(),
      Ordering.natural());
    TreeMultimap<Integer, String> freqDist = TreeMultimap.create(
      Ordering.natural().reverse(),
      Ordering.natural());
    GZIPInputStream gzInputStream1 = new GZIPInputStream(new FileInputStream(filename));
    
    BufferedReader in = new BufferedReader(new InputStreamReader(gzInputStream1));
    String line = "";
    while ((line = in.readLine()) != null) {
      // Fields used are 1 (name), 2 (specificity), 3 (ratio), 4 (diversity) and 5 (frequency); a
      // line with fewer than six fields throws and stops the run.
      String[] parts = line.split("\\t");
      double spec = Double.parseDouble(parts[2]);
      int freq = Integer.parseInt(parts[5]);
      int div = Integer.parseInt(parts[4]);
      specDist.put(spec, parts[1]);
      ratioDist.put(Double.parseDouble(parts[3]), parts[1]);
      freqDist.put(freq, parts[1]);
      prodDist.put(spec * freq, parts[1]);
      // Math.log is the natural log, so frequency 1 scores 0; e.g. spec 0.5 and frequency 100 give
      // 0.5 × 4.61 ≈ 2.30.
      prodDist2.put(spec * Math.log(freq), parts[1]);
      divDist.put(div, parts[1]);
      prodDist3.put(spec * div, parts[1]);
      prodDist4.put(spec * Math.log(div), parts[1]);
      // Frequency or diversity of 1 makes this product 0, whatever the specificity.
      prodDist5.put(spec * Math.log(freq) * Math.log(div), parts[1]);
    }
    
    int percSize = specDist.size() / 1000;
    
    Iterator<Map.Entry<Double, String>> prodIt = prodDist.entries().iterator();
    Iterator<Map.Entry<Double, String>> prodIt2 = prodDist2.entries().iterator();
    Iterator<Map.Entry<Double, String>> prodIt3 = prodDist3.entries().iterator();
    Iterator<Map.Entry<Double, String>> prodIt4 = prodDist4.entries().iterator();
    Iterator<Map.Entry<Double, String>> prodIt5 = prodDist5.entries().iterator();
    Iterator<Map.Entry<Double, String>> specIt = specDist.entries().iterator();
    Iterator<Map.Entry<Double, String>> ratioIt = ratioDist.entries().iterator();
    Iterator<Map.Entry<Integer, String>> divIt = divDist.entries().iterator();
    Iterator<Map.Entry<Integer, String>> freqIt = freqDist.entries().iterator();
    // All nine iterators advance together, one entry each per row, bounded by the size of the
    // specificity ranking.
    for (int i = 0; i < specDist.size(); i++) {
      Map.Entry<Double, String> pe = prodIt.next();
      Map.Entry<Double, String> pe2 = prodIt2.next();
      Map.Entry<Double, String> pe3 = prodIt3.next();
      Map.Entry<Double, String> pe4 = prodIt4.next();
      Map.Entry<Double, String> pe5 = prodIt5.next();
      Map.Entry<Double, String> se = specIt.next();
      Map.Entry<Double, String> re = ratioIt.next();
      Map.Entry<Integer, String> de = divIt.next();
      Map.Entry<Integer, String> fe = freqIt.next();
      // Each name is right-aligned in 50 characters, each double in 9 with two decimals, and each
      // integer in 8. Column order is spec, ratio, freq, spec*freq, spec*log(freq), div, spec*div,
      // spec*log(div), then the triple product.
      System.out.println(String.format(
        "%50s%9.2f%50s%9.2f%50s%8d%50s%9.2f%50s%9.2f%50s%8d%50s%9.2f%50s%9.2f%50s%9.2f",
        se.getValue(),
        se.getKey(),
        re.getValue(),
        re.getKey(),
        fe.getValue(),
        fe.getKey(),
        pe.getValue(),
        pe.getKey(),
        pe2.getValue(),
        pe2.getKey(),
        de.getValue(),
        de.getKey(),
        pe3.getValue(),
        pe3.getKey(),
        pe4.getValue(),
        pe4.getKey(),
        pe5.getValue(),
        pe5.getKey()));
      // The break comes after row 100000 is printed, so at most 100001 rows appear.
      if (i == 100000) break;
    }
  }
}
