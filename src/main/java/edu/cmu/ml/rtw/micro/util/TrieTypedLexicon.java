package edu.cmu.ml.rtw.micro.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.speedblue.util.Trie;

/**
 * Maps entry strings to sets of type names. Each distinct set is joined with "|" in sorted order
 * and interned as one type index, and the trie stores only that index per entry. Type names must
 * not contain "|", because get splits on it.
 */
public class TrieTypedLexicon {
  
  static final String recordSep = "\t";
  static final String recordSepRegexPatt = Pattern.quote(recordSep);
  Trie entries;
  List<String> types;
  Map<String, Integer> typeInds;
  /**
   * Counts add calls that stored a new or extended type set, so one entry can be counted more than
   * once.
   */
  int numEntries;
  
  public TrieTypedLexicon(int trieSize) {
    numEntries = 0;
    entries = new Trie(trieSize);
    types = new ArrayList<String>();
    typeInds = new HashMap<String, Integer>();
  }
  
  public int size() {
    return numEntries;
  }

  /**
   * If @parameter type is not in our domain, a new index into our 
   * @member types is created and returned.  Otherwise, we return 
   * the existing index.
   */
  public int getTypeInd(String type) {
    // Indices are dense, starting at 0, in order of first sight.
    Integer ind = typeInds.get(type);
    if (ind == null) {
      ind = types.size();
      types.add(type);
      typeInds.put(type, ind);
    }
    return ind;
  }
  /**
   * If types is not in our domain, a new index into our 
   * @member types is created and returned.  Otherwise, we return 
   * the existing index.
   */
  public int getTypeInd(Set<String> types) {
    List<String> l = new ArrayList<String>(types);
    Collections.sort(l); // so that the string generation below is deterministic
    // Example: {"place", "city"} becomes "city|place", the same key as {"city", "place"}.
    StringBuilder sb = new StringBuilder();
    for (String tp : l) {
      if (sb.length() > 0) {
        sb.append("|");
      }
      sb.append(tp);
    }
    String tp = sb.toString();
    return getTypeInd(tp);
  }
  
  public String getType(int ind) {
    return types.get(ind);
  }
  
  /**
   * Add one entry.  The type is passed as a String and is added to our Set of
   * types (if it's not already a member).
   */
  public void add(String entry, String type) {
    Set<String> s = new HashSet<String>();
    s.add(type);
    add(entry, s);
  }

  /**
   * Add one entry.  The member @types contains a list of Strings which are 
   * types for the entry, e.g., {"city", "place"}.  Each of these types is 
   * added to our @types Set if it's not already present. Existing types for
   * the entry are also retained.
   */
  public void add(String entry, Set<String> types) {
    // The caller's set is modified in place. If every type is already recorded, nothing changes
    // and numEntries is not bumped. Otherwise the union of old and new types is stored under a new
    // combined index.
    Set<String> tps = get(entry);
    if (tps != null) {
      types.removeAll(tps);
      if (types.size() == 0) {
        return;
      } else {
        types.addAll(tps);
      }
    }
    int ind = getTypeInd(types);
    updateTypeIndOfEntry(entry, ind);
    numEntries++;
  }
  
  /**
   * Returns null for an unknown entry. Otherwise it returns a new set split from the combined key,
   * e.g. "city|place" gives {"city", "place"}.
   */
  public Set<String> get(String entry) {
    int res = getTypeIndOfEntry(entry);
    if (res == -1) {
      return null;
    }
    String tpStr = types.get(res);
    Set<String> set = new HashSet<String>();
    int ind = tpStr.indexOf("|");
    int prev = -1;
    while(ind>=0) {
      set.add(tpStr.substring(prev + 1, ind));
      prev=ind;
      ind = tpStr.indexOf("|",ind+1);
    }
    // Last segment after the final "|", or the whole string when there is none.
    ind = tpStr.length();
    set.add(tpStr.substring(prev + 1, ind));
    return set;
  }

  /**
   * @return the type index stored for entry (-1 if not present)
   */
  protected int getTypeIndOfEntry(String entry) {
    return entries.getEntry(entry);
  }
  
  /**
   * Update our @entries trie with the new type index
   */
  protected void updateTypeIndOfEntry(String entry, int newTypeInd) {
    try {
      entries.setEntry(entry, newTypeInd);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

  }
  
  public static interface TypeAssociationFactory {
    public void create(String[] parts, TrieTypedLexicon lexicon);
  }
  
  /**
   * Default record layout: type TAB entry, i.e. parts[0] is the type and parts[1] the entry.
   */
  public static TypeAssociationFactory defaultTaf = new TypeAssociationFactory() {
    @Override
    public void create(String[] parts, TrieTypedLexicon lexicon) {
      lexicon.add(new String(parts[1]), new String(parts[0]));
    }
  };

  public static TrieTypedLexicon loadFromFile(String filename) {
    return loadFromFile(filename, defaultTaf);
  }

  public static TrieTypedLexicon loadFromFile(String filename, TypeAssociationFactory taf) {
    return loadFromFile(filename, taf, 1.0);    
  }

  public static TrieTypedLexicon loadFromFile(String filename, TypeAssociationFactory taf, double percEntries) {
    return loadFromFile(filename, taf, 400000, percEntries);    
  }

  public static TrieTypedLexicon loadFromFile(String filename, TypeAssociationFactory taf, int trieSize, double percEntries) {
    TrieTypedLexicon ret = new TrieTypedLexicon(trieSize);
    ret.load(filename, taf, percEntries);
    return ret;
  }
  
  public void load(String filename, TypeAssociationFactory taf) {
    load(filename, taf, 1.0);
  }

  public void load (String filename, TypeAssociationFactory taf, double percEntries)
  {
    BufferedReader in = null;
    try {
      in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(filename))));
      String line;
      
      int cnt = 0;
      // Sampling reads the file twice: first to pick which lines to keep per type, then to load
      // only those.
      if (percEntries < 1.0) {
        // if percEntries is < 1, then we want to keep a random sample of each
        // type of size percEntries... first read the whole file and
        // keep track of what indices we want to keep
        Map<String, List<Integer>> indicesByType = new HashMap<String, List<Integer>>();
        Set<Integer> keep = new HashSet<Integer>();
        int ind = 0;
        while ((line = in.readLine()) != null) {
          int lineInd = ind++;
          String[] parts = line.split(recordSepRegexPatt);
          if (parts.length < 2) {
            continue;
          }
          if (parts[1].length() == 0) {
            continue;
          }
          String type = parts[0];
          List<Integer> inds = indicesByType.get(type);
          if (inds == null) {
            inds = new ArrayList<Integer>();
            indicesByType.put(type, inds);
          }
          inds.add(lineInd);
        }
        in.close();
        for (Map.Entry<String, List<Integer>> e : indicesByType.entrySet()) {
          List<Integer> inds = e.getValue();
          // Example: percEntries 0.25 gives 25 of 100 lines. For 8 lines ceil(2) = 2 is raised to
          // the floor of 10 and capped by the list size, so all 8 are kept.
          int sampleSize = (int) Math.ceil(percEntries*inds.size());
          sampleSize = sampleSize < 10 ? 10 : sampleSize;
          // Unseeded shuffle, so each load keeps a different subset.
          Collections.shuffle(inds);
          for (int i=0; i<sampleSize && i<inds.size(); i++) {
            keep.add(inds.get(i));
          }
        }
        in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(filename))));
        ind = 0;
        cnt = 0;
        while ((line = in.readLine()) != null) {
          if (!keep.contains(ind++)) {
            continue;
          }
          // Progress is printed at 0, 1000000, 2000000 ... loaded lines, before the count is
          // bumped.
          if (cnt % 1000000 == 0) {
            System.err.println(cnt);
            edu.cmu.ml.rtw.micro.util.Util.printMemUsage();
          }
          cnt++;
          // A failure in the factory is rethrown with the offending line in the message.
          String[] parts = line.trim().split(recordSepRegexPatt);
          try {
            taf.create(parts, this);
          } catch (Exception e) {
            throw new RuntimeException("Error loading line: " + line, e);
          }
        }
        in.close();
        return;                
      }
      cnt = 0;
      while ((line = in.readLine()) != null) {
        // report progress and memory usage every million lines
        if (cnt % 1000000 == 0) {
          System.err.println(cnt);
          edu.cmu.ml.rtw.micro.util.Util.printMemUsage();
        }
        cnt++;
        String[] parts = line.trim().split(recordSepRegexPatt);
        try {
          taf.create(parts, this);
        } catch (Exception e) {
          throw new RuntimeException("Error loading line: " + line, e);
        }
      }
      in.close();
    } 
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
          // already closed or unreadable; nothing more to do
        }
      }
    }
  }
  

  /**
   * False for an unknown entry.
   */
  public boolean associatedWithType(String entry, String type) {
    Set<String> res = get(entry);
    return (res!=null && res.contains(type));
  }  

  
  /**
   * Arguments: comma-separated gzip files, then the trie size.
   */
  public static void main(String args[]) throws Exception {
    TrieTypedLexicon ttl = new TrieTypedLexicon(Integer.parseInt(args[1])); 
    for (String f : args[0].split(",")) {
      ttl.load(f, defaultTaf, 1.0);
    }
  }
}
