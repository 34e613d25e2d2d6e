/*
 * Scores a candidate belief by combining its evidence sources' probabilities as independent
 * errors. Promotion comes from scores loaded out of a tab-separated file, unless the gold or
 * two-source rule promotes the belief first. The constructor loads the whole file into a map keyed
 * by arg1, slot and arg2 joined with tabs, and getDecision builds the same key from its arguments.
 * depromoteIfGold is applied last and overrides any promotion.
 */
package edu.cmu.ml.rtw.mbl;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Collection;
import java.util.HashMap;

import org.apache.log4j.Logger;

/** ScoringFunction that reads scores from a TSV file, defaulting
 * to non-promotion if no score is found in the file.
 */
public class TSVScoringFunction extends ScoringFunction
{
  private static final Logger log =
    Logger.getLogger(TSVScoringFunction.class);

  protected boolean promoteIfGold;
  protected boolean promoteIfTwoSources;
  protected double promotionThreshold;
  protected boolean depromoteIfGold;
  protected HashMap<String, Double> promotions;

  protected void readPromotions(String inputFile)
  {
    try
    {
      promotions = new HashMap<String, Double>();

      log.info("Processing " + inputFile);
      BufferedReader reader = new BufferedReader(new FileReader(inputFile));

      int line = 0;
      int beliefs = 0;
      while (true)
      {
        // Logs progress every 100000 rows, including once before the first row, which reports 0k
        // lines.
        if (line++ % 100000 == 0)
        {
          long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
          long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
          
          log.info("Read " + (line / 1000) + "k lines..." +
                   " (JVM Total:" + totalMemory + "MB, Used: " + usedMemory + "MB)");
        }

        try
        {
          // A null row ends the input, and empty or SameEntity rows are skipped. Columns are read
          // as slot, arg1, arg2, score, so a row with fewer than four columns or a non-numeric
          // score fails the whole load.
          String[] cols = FileUtility.readTSVRow(reader);
          if (cols == null)
            break;
          
          if (cols.length == 0 ||
              cols[0].equals("SameEntity"))
            continue;

          String arg1 = cols[1];
          String slot = cols[0];
          String arg2 = cols[2];

          Double score = Double.valueOf(cols[3]);

          // Strips the 10-character "candidate:" prefix, so "candidate:foo" is stored under "foo".
          // If a key repeats, the score from its last row is kept.
          if (slot.startsWith("candidate:"))
            slot = slot.substring(10);
          
          promotions.put(arg1 + "\t" + slot + "\t" + arg2, score);
          log.debug("bkdb: add \"" + arg1 + "\t" + slot + "\t" + arg2 + "\"");
          
          beliefs++;
        }
        catch(Exception e)
        {
          // The reader is closed before rethrowing. line has already been incremented, so the
          // message gives the 1-based number of the failing row.
          try { reader.close(); } catch (Exception closeException) { }
          throw new RuntimeException("Processing line " + line, e);
        }
      }

      reader.close();
      long totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
      long usedMemory = totalMemory - (Runtime.getRuntime().freeMemory() / 1048576);
      log.info("Read " + (line / 1000) + "k lines containing " +
               (beliefs / 1000) + "k beliefs." +
               " (JVM Total:" + totalMemory + "MB, Used: " + usedMemory + "MB)");
    }
    catch (Exception e)
    {
      // Any failure, including a file that cannot be opened, is rethrown unchecked, so the
      // constructor fails.
      throw new RuntimeException("readPromotions(\"" + inputFile + "\")", e);
    }
  }  
  
  public TSVScoringFunction(boolean promoteIfGold,
                            boolean depromoteIfGold,
                            boolean promoteIfTwoSources,
                            double promotionThreshold,
                            String inputFile)
  {
    this.depromoteIfGold = depromoteIfGold;
    this.promoteIfGold = promoteIfGold;
    this.promoteIfTwoSources = promoteIfTwoSources;
    this.promotionThreshold = promotionThreshold;

    readPromotions(inputFile);
  }
  
  @Override
  public void getDecision(ScoringFunction.Decision dst,
                          RTWValue arg1, RTWValue slot, RTWValue arg2,
                          Collection<SourceProb> sps)
  {
    // Combine source probabilities assuming independent errors.

    double prob = 1.0;
    int numSources = 0;

    StringBuilder sb = new StringBuilder();

    boolean crcSaysNo = false;
    boolean gotGold = false;
    
    for (SourceProb sp : sps)
    {
      if (sp.matchesAgentType(SourceProb.AgentType.EVIDENCE))
      {
        numSources++;

        if (sp.matchesAgentType(SourceProb.AgentType.GOLD))
          gotGold = true;
        
        // prob holds the chance that every evidence source is wrong. For example, sources at 0.8
        // and 0.5 leave 0.2 × 0.5 = 0.1, which becomes 0.9 after the final 1 - prob.
        prob *= (1.0 - sp.getProb());

        if (numSources > 1)
          sb.append(", ");
        sb.append(sp.getAgent());
        Pair<String, String> tokens =
          KbManipulation.getTokensFromConceptSource(sp.getComment());

        // Parentheses stay empty when no tokens come from the source comment; otherwise they hold
        // "left,right".
        sb.append("(");
        if (tokens != null)
        {
          if (tokens.getLeft() != null)
            sb.append(tokens.getLeft());

          sb.append(",");
          
          if (tokens.getRight() != null)
            sb.append(tokens.getRight());
        }
        sb.append(")");
      }
      else if (sp.matchesAgentType(SourceProb.AgentType.TAG))
      {
        // A rejecting tag clears the count and the gold flag and stops the scan. The belief then
        // scores 0 and cannot be promoted by the gold or two-source rule, though a file score can
        // still promote it.
        if (sp.getAgent().equals("ConceptRelationChooser") && sp.getProb() < 0.001)
        {
          numSources = 0;
          gotGold = false;
          sb.append(" (Rejected by ConceptRelationChooser)");
          break;
        }
      }
    }

    if (numSources == 0)
    {
      // No source == confidence assertion.  Turn this into a negative
      // assertion (this is a hack!) by setting probability to 0.
      prob = 0;
    }
    else
    {
      prob = 1.0 - prob;
    }

    dst.probability = prob;
    dst.comment = sb.toString();

    if (promoteIfGold && gotGold)
      dst.promoted = true;
    else if (promoteIfTwoSources && numSources >= 2)
      dst.promoted = true;
    else
    {
      // When no earlier rule promotes, only a file score at or above promotionThreshold promotes,
      // and it replaces the combined probability. A belief missing from the file is not promoted.
      String key = arg1.asString() + "\t" + slot.asString() + "\t" + arg2.asString();
      log.debug("bkdb: check for \"" + key + "\"");
      Double score = promotions.get(key);
      if (score == null || score < promotionThreshold)
        dst.promoted = false;
      else
      {
        dst.promoted = true;
        dst.probability = score;
      }
    }

    // Runs last, so a gold source blocks promotion whichever rule promoted the belief.
    if (depromoteIfGold && gotGold)
      dst.promoted = false;
  }
}
