/*
 * Gives each lexicon entry a score as well as a type set by packing both into the one int the trie
 * stores: the low 19 bits hold the type-set index and the high 13 bits hold a score index. The
 * inherited add goes through the overridden getTypeInd and updateTypeIndOfEntry, which keep the
 * score bits intact. addScore then fills the score bits, so an entry must be added before it is
 * scored. Scores are interned in a list whose slot 0 holds -1.0 and means unscored.
 */
package edu.cmu.ml.rtw.micro.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrieTypedScoredLexicon extends TrieTypedLexicon {  
  
  /**
   * 13 + 19 = 32 bits, one full int: at most 8192 score indices and 524288 type indices.
   */
  final int NUM_SCORE_BITS = 13;
  final int NUM_TYPE_BITS = 19;
  final int MAX_SCORES = (int)Math.pow(2, NUM_SCORE_BITS);
  final int MAX_TYPES = (int)Math.pow(2, NUM_TYPE_BITS);
  
  Map<Double, Integer> scoreInds;
  List<Double> scores;
  public TrieTypedScoredLexicon(int trieSize) {
    super(trieSize);
    scores = new ArrayList<Double>();
    // Slot 0 is a placeholder, so a new entry, whose score bits are 0, reads as unscored.
    scores.add(-1.0);
    scoreInds = new HashMap<Double, Integer>();
  }
  
  /**
   * If @parameter type is not in our domain, a new index into our 
   * @member types is created and returned.  Otherwise, we return 
   * the existing index.
   */
  @Override
  public int getTypeInd(String type) {
    Integer ind = typeInds.get(type);
    if (ind == null) {
      ind = types.size();
      // Index 524288 would not fit in 19 bits.
      if (ind==MAX_TYPES) {
        throw new RuntimeException("You cannot have more than " + MAX_TYPES + " types in the Trie");
      }
      types.add(type);
      typeInds.put(type, ind);
    }
    return ind;
  }
  
  protected void updateTypeIndOfEntry(String entry, int newTypeInd) {
    int val = entries.getEntry(entry);
    // An absent entry starts from 0, which leaves its score bits at the unscored index 0.
    if (val == -1) {
      val = 0;
    }
    int newVal = packTypeInd(newTypeInd, val);
    // -1 is the trie's absent marker, reached when score index 8191 and type index 524287 are
    // packed together.
    if (newVal == -1) {
      throw new RuntimeException("packed val == -1");
    }
    try {
      entries.setEntry(entry, newVal);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected int getTypeIndOfEntry(String entry) {
    int val = entries.getEntry(entry);
    if (val == -1) {
      return -1;
    } else {
      return unpackTypeInd(val);
    }
  }

  /**
   * Keeps the 13 score bits and replaces the 19 type bits; e.g. val 0x280005 (score 5, type 5)
   * with typeInd 7 gives 0x280007.
   */
  private int packTypeInd(int typeInd, int val) {
    int mask = 0xFFF80000;
    return (val & mask) | typeInd;
  }

  private int unpackTypeInd(int val) {
    return val & 0x7FFFF;
  }

  private int packScoreInd(int scoreInd, int val) {
    int mask = 0x0007FFFF;
    return (val & mask) | (scoreInd << NUM_TYPE_BITS);
  }

  private int unpackScoreInd(int val) {
    // The unsigned shift matters: score index 4096 sets bit 31, and >>> returns 4096 where >>
    // would return a negative number.
    return (val & ~0x7FFFF) >>> NUM_TYPE_BITS;
  }

  private int getScoreInd(String entry) {
    int val = entries.getEntry(entry);
    if (val == -1) {
      return -1;
    } else {
      return unpackScoreInd(val);
    }    
  }
  
  /**
   * Scores strictly between 0.001 and 1 are rounded to 3 significant digits, so 0.123456 becomes
   * 0.123 and near values share one index. Other scores are interned exactly.
   */
  private int getScoreInd(double score) {
    if (score < 1 && score > .001) {
      score = (new BigDecimal(score)).round(new MathContext("precision=3 roundingMode=HALF_EVEN")).doubleValue();
    }
    Integer ind = scoreInds.get(score);
    if (ind == null) {
      ind = scores.size();
      if (ind==MAX_SCORES) {
        throw new RuntimeException("You cannot have more than " + MAX_SCORES + " scores in the Trie");
      }
      scores.add(score);
      scoreInds.put(score, ind);
    }
    return ind;
  }
  
  public void addScore(String entry, double score) {
    // The score is interned before the comparison, so a score that loses still takes one of the
    // 8192 slots.
    int ind = getScoreInd(score);
    int val = entries.getEntry(entry);
    
    if (val == -1) {
      throw new RuntimeException("can't add score for entry that's not already in trie");
    }
    
    int prevInd = unpackScoreInd(val);
    
    // only keep the higher score
    if (prevInd!=0 && scores.get(prevInd) >= score) {
      return;
    }
    
    int newVal = packScoreInd(ind, val);
    if (newVal == -1) {
      throw new RuntimeException("packed val == -1");
    }
    try {
      entries.setEntry(entry, newVal);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public double getScore(String entry) {
    int ind = getScoreInd(entry);
    // Returns 0 for an absent entry, 1 for an entry with no score, else the stored score.
    return ind == -1 ? 0 : (scores.size()==0 || scores.get(ind)==-1 ? 1 : scores.get(ind));
  }

  /**
   * Only this four-argument form builds a scored lexicon. The shorter inherited overloads call the
   * base class version and build a plain TrieTypedLexicon.
   */
  public static TrieTypedScoredLexicon loadFromFile(String filename, TrieTypedLexicon.TypeAssociationFactory taf, int trieSize, double percEntries) {
    TrieTypedScoredLexicon ret = new TrieTypedScoredLexicon(trieSize);
    ret.load(filename, taf, percEntries);
    return ret;
  }

  
  /**
   * Takes lines of type, entry and score and skips any line without exactly three fields. It casts
   * the lexicon, and it adds the entry before scoring it because addScore needs the entry to
   * exist.
   */
  public static TypeAssociationFactory defaultTaf = new TypeAssociationFactory() {
    @Override
    public void create(String[] parts, TrieTypedLexicon lexicon) {
      if (parts.length == 3) {
        TrieTypedScoredLexicon lex = (TrieTypedScoredLexicon) lexicon;
        Set<String> preds = new HashSet<String>();
        String inst = new String(parts[1]);
        preds.add(new String(parts[0]));
        lex.add(inst, preds);
        lex.addScore(inst, Double.parseDouble(parts[2]));
      }
    }
  };

  
  public static void main(String[] args) throws Exception {
    TrieTypedScoredLexicon ttl = loadFromFile(args[0], defaultTaf, 220000000, 1.0);
    System.out.println("loaded " + ttl.size() + " lexicon entries");
    System.out.println("Abstract: " + ttl.get("Abstract"));
    System.out.println("Abstract score: " + ttl.getScore("Abstract"));
  }
}
