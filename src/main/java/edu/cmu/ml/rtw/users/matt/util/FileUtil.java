/*
 * Reads a tab-separated text file into string pairs, taking the first two columns of each line in
 * file order.
 */
package edu.cmu.ml.rtw.users.matt.util;

import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
  /**
   * Reads the first two tab-separated columns of each line.
   */
  public List<Pair<String, String>> readStringPairsFromFile(String filename) throws IOException {
    List<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
    BufferedReader reader = new BufferedReader(new FileReader(filename));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        // Any columns after the second are ignored.
        String[] fields = line.split("\t");
        pairs.add(new Pair<String, String>(fields[0], fields[1]));
      }
    } finally {
      reader.close();
    }
    return pairs;
  }
}
