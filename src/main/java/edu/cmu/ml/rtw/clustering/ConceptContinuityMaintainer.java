/*
 * Carries candidate beliefs from an earlier set of concept entities onto a rebuilt set, in two
 * separate runs that share one state file in the working directory. Phase 1 walks the instances of
 * the everyPromotedThing category and writes two sections, separated by a blank line: first token
 * and candidate-generalization lines, then per-slot candidate values with their serialized
 * sources. Phase 2 reads the first section into maps and pairs each current concept with old
 * concepts whose tokens all refer to it and whose generalization sets line up. It then reads the
 * second section from the same reader and emits put-value commands that copy each matched old
 * concept's values and sources onto its new concept.
 */
package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.kb.AbstractSourceProb;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * ConceptContinuityMaintainer detects equivalent concepts between old and
 * new concept-building processes based on the tokens and candidate
 * generalizations they have, then copies the saved candidate values and
 * their sources from each old concept onto its matching new concept.
 */
public class ConceptContinuityMaintainer implements TinkerToy
{
  private static final Logger log =
    Logger.getLogger(ConceptContinuityMaintainer.class);
  private static final String tinkerToyName = "CCM";

  /**
   * Heap figures in MB, refreshed and logged at each progress report of either phase.
   */
  protected long totalMemory, usedMemory;
  protected Properties properties;
  /**
   * kbStateFile is derived from workingDir in tinkerToyRun and must be set before either phase
   * runs.
   */
  protected String workingDir, kbStateFile;
  /**
   * When true, matching logs each skipped or ignored candidate and keeps scanning tokens after a
   * preferred collision instead of stopping early.
   */
  protected boolean verboseMatching;

  /** Stores information matching concepts to tokens and candidate generalizations to disk. */
  protected void doPhase1()
  {
    try
    {
      // Each concept gets a token line and then a generalization line, both starting with the
      // concept and tab-separated; e.g. concept c with tokens a and b and candidate generalization
      // g yields "c\ta\tb" then "c\tg". With no tokens or no generalizations that line is just the
      // concept with no tab.
      Writer out = new BufferedWriter(new FileWriter(kbStateFile));
      RTWValue rootCategory =
        KbManipulation.getValue("conceptCategory", "everyPromotedThing").needScalar();
      int conceptCount = 0;
      log.info("Writing concept -> token mapping...");
      Iterator<RTWValue> cit = KbUtility.getExhaustiveCategoryInstanceIterator(rootCategory, true);
      while (cit.hasNext())
      {
        // Progress is logged every 100000 concepts, including before the first one; dividing by
        // 1048576 converts bytes to MB.
        if (conceptCount % 100000 == 0)
        {
          System.gc();
          totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
          usedMemory  = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
          log.info("Processed " + conceptCount / 1000 + "k entities... \t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
        conceptCount++;
        RTWValue concept = cit.next();
        out.write(concept.asString());
        for (RTWValue token : KbManipulation.getValue("referredtobytoken", concept).iter())
          out.write("\t" + token.asString());
        out.write("\n" + concept.asString());
        for (RTWValue cand : KbManipulation.getCandidateValues(concept, "generalizations").iter())
          out.write("\t" + cand.asString());
        out.write("\n");
      }
      System.gc();
      totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
      usedMemory  = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
      log.info("Processed " + conceptCount + " entities in total \t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
      // This blank line ends the first section; phase 2 stops its first read loop on it and
      // continues with the same reader into the second section.
      out.write("\n");

      log.info("Writing potentially-reusable concept-side source information");
      conceptCount = 0;
      // A fresh iterator is needed because the first pass consumed the earlier one.
      cit = KbUtility.getExhaustiveCategoryInstanceIterator(rootCategory, true);
      while (cit.hasNext())
      {
        if (conceptCount % 100000 == 0)
        {
          System.gc();
          totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
          usedMemory  = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
          log.info("Processed " + conceptCount / 1000 + "k entities... \t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
        conceptCount++;
        RTWValue concept = cit.next();
        // The concept line and each slot line are written lazily, so concepts and slots with no
        // kept sources leave nothing in the file. The section reads as a concept line with no tab,
        // a tab-prefixed slot line, then value-tab-source lines.
        boolean wroteConcept = false;
        for (String cslot : KbManipulation.getSubSlots(KbManipulation.getLoc(concept)))
        {
          // Sub-slots that are not candidate slots of a predicate come back null; only
          // generalizations and relations are carried.
          RTWValue slot = KbManipulation.getValue("candidatepredicateof", cslot).intoScalar();
          if (slot.isNull() || (! slot.equals("generalizations") && ! KbUtility.isRelation(slot)))
            continue;
          if (KbUtility.isTokenRelation(slot))
          {
            log.warn("Discarding token relation " + slot + " found on concept entity " + concept);
            continue;
          }
          boolean wroteSlot = false;
          RTWLocation loc = KbManipulation.getLoc(concept, slot);
          // For each value, non-promoter sources are written before promoter sources, in two
          // passes over the same source list.
          for (RTWValue candValue : KbManipulation.getCandidateValues(concept, slot).iter())
          {
            for (SourceProb sp : KbManipulation.getAllSourceProbs(loc, candValue))
            {
              boolean write = false;
              if (sp.getAgentType().matches(SourceProb.AgentType.PROMOTER))
                continue;
              Pair<String, String> tokens = KbManipulation.getTokensFromConceptSource(sp.getComment());
              // A non-promoter source is kept only if its comment yields a token pair with neither
              // side set; a null pair or any set side drops it.
              if (tokens != null && tokens.getLeft() == null && tokens.getRight() == null)
              {
                if (! wroteConcept)
                {
                  out.write(concept.asString() + "\n");
                  wroteConcept = true;
                }
                if (! wroteSlot)
                {
                  out.write("\t" + slot.asString() + "\n");
                  wroteSlot = true;
                }
                out.write(candValue.asString() + "\t" + AbstractSourceProb.toMachineString(sp) + "\n");
              }
            }
            for (SourceProb sp : KbManipulation.getAllSourceProbs(loc, candValue))
            {
              boolean write = false;
              if (! sp.getAgentType().matches(SourceProb.AgentType.PROMOTER))
                continue;
              if (! wroteConcept)
              {
                out.write(concept.asString() + "\n");
                wroteConcept = true;
              }
              if (! wroteSlot)
              {
                out.write("\t" + slot.asString() + "\n");
                wroteSlot = true;
              }
              out.write(candValue.asString() + "\t" + AbstractSourceProb.toMachineString(sp) + "\n");
            }
          }
        }
      }
      System.gc();
      totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
      usedMemory  = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
      log.info("Processed " + conceptCount + " entities in total \t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");

      out.close();
    }
    catch (Exception e)
    {
      // Any failure, including I/O, is rethrown unchecked with the phase named.
      throw new RuntimeException("phase1()", e);
    }
  }

  /**
   * Matches the current concepts to the old ones stored on disk and writes the
   * saved source information of each matched old concept onto its new concept.
   */
  protected void doPhase2(TinkerToyServices tts)
  {
    try
    {
      // token2Concept is the inverse of concept2Token and is built from the same lines; a token
      // shared by several old concepts lists each of them.
      Map<RTWValue, Collection<RTWValue>> token2Concept =
        new HashMap<RTWValue, Collection<RTWValue>>();
      Map<RTWValue, Collection<RTWValue>> concept2Token =
        new HashMap<RTWValue, Collection<RTWValue>>();
      Map<RTWValue, Collection<RTWValue>> concept2CandGen =
        new HashMap<RTWValue, Collection<RTWValue>>();
      log.info("Reading token / concept mapping from " + kbStateFile + "...");
      // One reader serves both sections, so the first loop must stop exactly at the blank line
      // written by phase 1.
      BufferedReader in = new BufferedReader(new FileReader(kbStateFile));
      int lineNum = 0;
      RTWValue prevConcept = null;
      String line = null;
      try
      {
        while (true)
        {
          line = in.readLine();
          // A blank line ends the token section; reaching end of file here leaves nothing for the
          // copy loop to read.
          if (line == null || line.equals(""))
            break;
          lineNum++;
          if (lineNum % 1000000 == 0)
          {
            totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
            usedMemory  = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
            log.info(lineNum / 1000000 + "M lines..." +
                " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
          }
          // A line with no tab still becomes prevConcept, so a following generalization line for
          // the same concept is recognized as such.
          int pos = line.indexOf("\t");
          if (pos < 0)
          {
            log.warn("Ignoring line containing no tab: " + line);
            prevConcept = KbManipulation.gpe(line);
            continue;
          }
          RTWValue concept = KbManipulation.gpe(line.substring(0, pos));
          // The second consecutive line for a concept holds its generalizations, which relies on
          // phase 1 writing each concept's two lines adjacently. A concept whose token line had no
          // tab is also caught here, because that tabless line set prevConcept.
          if (concept.equals(prevConcept))
          {
            List<RTWValue> candGens = new ArrayList<RTWValue>();
            while (true)
            {
              // Splits the rest of the line on tabs; the last field runs to the end of the line,
              // so each pass adds at least one value.
              int nextPos = line.indexOf("\t", pos + 1);
              if (nextPos < 0)
              {
                candGens.add(KbManipulation.gpe(line.substring(pos + 1)));
                break;
              }
              String candGen = line.substring(pos + 1, nextPos);
              candGens.add(KbManipulation.gpe(candGen));
              pos = nextPos;
            }
            if (candGens.isEmpty())
              throw new RuntimeException("Line contains concept but no cand gens");
            concept2CandGen.put(concept, candGens);
            continue;
          }
          prevConcept = concept;
          List<RTWValue> tokens = new ArrayList<RTWValue>();
          while (true)
          {
            int nextPos = line.indexOf("\t", pos + 1);
            if (nextPos < 0)
            {
              tokens.add(KbManipulation.gpe(line.substring(pos + 1)));
              break;
            }
            String token = line.substring(pos + 1, nextPos);
            tokens.add(KbManipulation.gpe(token));
            pos = nextPos;
          }
          if (tokens.isEmpty())
            throw new RuntimeException("Line contains concept but no tokens");
          concept2Token.put(concept, tokens);
          for (RTWValue token : tokens)
          {
            if (! token2Concept.containsKey(token))
              token2Concept.put(token, new ArrayList<RTWValue>());
            token2Concept.get(token).add(concept);
          }
        }
      }
      catch (Exception e)
      {
        throw new RuntimeException("At " + kbStateFile + ":" + lineNum, e);
      }
      // Maps each old concept to the new concept that receives its saved values; the copy loop
      // looks up both the current old concept and entity-valued slot values here.
      Map<RTWValue, RTWValue> old2New = new HashMap<RTWValue, RTWValue>();
      RTWValue rootCategory =
        KbManipulation.getValue("conceptCategory", "everyPromotedThing").needScalar();
      int conceptCount = 0;
      log.info("Matching current concepts to old concepts...");
      Iterator<RTWValue> cit = KbUtility.getExhaustiveCategoryInstanceIterator(rootCategory, true);
      while (cit.hasNext())
      {
        if (conceptCount % 100000 == 0)
        {
          System.gc();
          totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
          usedMemory  = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
          log.info("Processed " + conceptCount / 1000 + "k entities... \t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
        }
        conceptCount++;

        RTWValue newConcept = cit.next();
        // For each new concept, at most one preferred and one unpreferred old match is tracked; a
        // second, distinct candidate of the same kind is a collision.
        RTWValue matchingPreferredConcept = null, matchingUnpreferredConcept = null;
        boolean preferredMatchCollision = false, unpreferredMatchCollision = false;
        RTWLocation newConceptReferredTo =
          KbManipulation.getLoc(newConcept, "referredtobytoken");
        // Candidates come only from old concepts sharing at least one token with the new concept.
        // The same old concept is reached once per shared token, and the equals checks below treat
        // that as the same match, not a collision.
        for (RTWValue newToken : KbManipulation.getValue(newConceptReferredTo).iter())
        {
          Collection<RTWValue> oldConcepts =
            token2Concept.get(newToken);
          if (oldConcepts == null)
          {
            if (verboseMatching)
              log.debug("No token2Concept entry for " + newToken + " of " + newConcept);
            continue;
          }
          for (RTWValue oldConcept : oldConcepts)
          {
            boolean skip = false;
            // An old concept qualifies only if every one of its tokens also refers to the new
            // concept; e.g. old tokens {a, b} against new tokens {a} is skipped on b.
            for (RTWValue oldToken : concept2Token.get(oldConcept))
            {
              if (newConceptReferredTo.contains(oldToken))
                continue;
              if (verboseMatching)
                log.debug("Skipping oldConcept " + oldConcept + " because newConcept " + newConcept +
                  " is not referred to by oldToken " + oldToken);
              skip = true;
              break;
            }
            if (skip)
              continue;

            // oldHasAllNew means the new generalizations are a subset of the old ones, and
            // newHasAllOld means the reverse; both true means equal sets. A missing or empty
            // generalization set on either side satisfies the matching subset test.
            RTWLocation newGens = KbManipulation.getCandidateValues(newConcept, "generalizations");
            Collection<RTWValue> oldGens = concept2CandGen.get(oldConcept);
            if (oldGens == null)
              oldGens = new ArrayList<RTWValue>();
            boolean oldHasAllNew = true;
            for (RTWValue newGen : KbManipulation.getValue(newGens).iter())
            {
              if (oldGens.contains(newGen))
                continue;
              oldHasAllNew = false;
              break;
            }
            boolean newHasAllOld = true;
            for (RTWValue oldGen : oldGens)
            {
              if (newGens.contains(oldGen))
                continue;
              newHasAllOld = false;
              break;
            }
            // A preferred match is one where the old concept covers all the new generalizations.
            // Two different preferred candidates collide, except that a candidate with exactly
            // equal generalization sets is mapped right away and clears the collision flag.
            if (oldHasAllNew)
            {
              log.debug("Made preferred match from old " + oldConcept + " to new " + newConcept);
              if (matchingPreferredConcept == null || matchingPreferredConcept.equals(oldConcept))
                matchingPreferredConcept = oldConcept;
              else
              {
                preferredMatchCollision = true;
                if (newHasAllOld)
                {
                  log.debug("Preferred match collision from " + oldConcept + " to " + newConcept +
                    " but adding the mapping anyway because it is a perfect match");
                  RTWValue prev = old2New.get(oldConcept);
                  if (prev != null && ! prev.equals(newConcept))
                    log.warn("Overriding previous match from " + oldConcept + " to " + prev +
                      " with " + newConcept);
                  old2New.put(oldConcept, newConcept);
                  preferredMatchCollision = false;
                }
              }
            }
            else if (unpreferredMatchCollision && ! verboseMatching)
              ;
            else if (matchingPreferredConcept != null)
              ;
            else if (newHasAllOld)
            {
              // Reached only while no preferred match is held; unpreferred matches go straight
              // into old2New rather than waiting for the end of the token scan.
              log.debug("Made unpreferred match from old " + oldConcept + " to new " + newConcept);
              if (matchingUnpreferredConcept == null || matchingUnpreferredConcept.equals(oldConcept))
              {
                RTWValue prev = old2New.get(oldConcept);
                if (prev != null && ! prev.equals(newConcept))
                  log.warn("Overriding previous match from " + oldConcept + " to " + prev +
                    " with " + newConcept);
                matchingUnpreferredConcept = oldConcept;
                old2New.put(oldConcept, newConcept);
              }
              else
              {
                // A second, distinct unpreferred candidate is also mapped, so several old concepts
                // can end up pointing at this one new concept.
                unpreferredMatchCollision = true;
                RTWValue prev = old2New.get(oldConcept);
                if (prev != null && ! prev.equals(newConcept))
                  log.warn("Overriding previous match from " + oldConcept + " to " + prev +
                    " with " + newConcept);
                old2New.put(oldConcept, newConcept);
                unpreferredMatchCollision = false;
              }
            }
            else if (verboseMatching)
                log.debug("Ignoring sub-unpreferred match between old " + oldConcept +
                  " (" + oldGens + ") and new " + newConcept + " (" + newGens.dump() + ")");

            // Without verbose logging, a preferred collision ends the scan of this old-concept
            // list and, just below, of the remaining tokens.
            if (preferredMatchCollision && ! verboseMatching)
              break;
          }
          if (preferredMatchCollision && ! verboseMatching)
            break;
        }
        // A preferred collision leaves no preferred mapping for this new concept, though perfect
        // and unpreferred matches already put into old2New stay.
        if (preferredMatchCollision)
          log.debug("No match for " + newConcept + " due to preferred match collision");
        else if (matchingPreferredConcept != null)
        {
          log.debug("Accepting preferred match from old " + matchingPreferredConcept +
            " to new " + newConcept);
          // A later new concept can claim an old concept that is already mapped; the last
          // assignment wins and a warning is logged.
          RTWValue prev = old2New.get(matchingPreferredConcept);
          if (prev != null && ! prev.equals(newConcept))
            log.warn("Overriding previous match from " + matchingPreferredConcept + " to " + prev +
              " with " + newConcept);
          old2New.put(matchingPreferredConcept, newConcept);
        }
        else if (unpreferredMatchCollision)
          log.debug("No match for " + newConcept + " due to unpreferred match collision");
        else if (matchingUnpreferredConcept != null)
          ; // unpreferred matches were already recorded in old2New above
        else
          log.debug("No decent matches for " + newConcept);
      }
      // Only old2New is needed from here on, so the phase-1 maps are dropped before the copy pass
      // to let their memory be reclaimed.
      token2Concept = null;
      concept2Token = null;
      concept2CandGen = null;
      System.gc();
      totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
      usedMemory  = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
      log.info("Processed " + conceptCount + " entities in total \t(JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
      // numMatches counts old concepts that have a mapping, which is also the most that
      // processedMatches can reach in the progress log below.
      int numMatches = old2New.size();
      log.info("Matched " + String.format("%.2f", 100. * numMatches/conceptCount) + "% of new concepts " +
        String.format("(%d of %d)", numMatches, conceptCount));

      int processedMatches = 0;
      RTWValue curConcept = null;
      RTWValue newConcept = null;
      String curSlot = null;
      try
      {
        // Reads the second section: a tabless line switches the current old concept and looks up
        // its new one, a line starting with a tab names the slot, and any other line is a value
        // and a serialized source split at the first tab.
        while (true)
        {
          line = in.readLine();
          if (line == null)
            break;
          lineNum++;
          if (lineNum % 100000 == 0)
          {
            totalMemory = Runtime.getRuntime().totalMemory() / 1048576;
            usedMemory  = totalMemory - Runtime.getRuntime().freeMemory() / 1048576;
            log.info(processedMatches + " of a max of " + numMatches + " (" +
              String.format("%.1f", (100. * processedMatches/numMatches)) + "%) " +
              lineNum / 1000 + "k lines..." +
                " (JVM Total:" + totalMemory + "MB, Used:" + usedMemory + "MB)");
          }
          int tabPos = line.indexOf("\t");
          if (tabPos < 0)
          {
            curConcept = KbManipulation.gpe(line);
            newConcept = old2New.get(curConcept);
            if (newConcept != null)
              processedMatches++;
            continue;
          }
          // Slot and value lines under an unmatched old concept are skipped, so curSlot is only
          // set and used while a matched concept is current.
          if (newConcept == null)
            continue;
          if (tabPos == 0)
          {
            curSlot = line.substring(1);
            continue;
          }
          RTWValue value = KbManipulation.gpe(line.substring(0, tabPos));
          SourceProb sp = AbstractSourceProb.fromMachineString(line.substring(tabPos + 1));
          // For relation slots, an old entity value is rewritten to its matched new concept. An
          // unmatched value is dropped if the relation entifies its instances or the value is an
          // entity, so only non-entity values of non-entifying relations pass through unchanged.
          if (! curSlot.equals("generalizations"))
          {
            RTWValue newValue = old2New.get(value);
            if (newValue != null)
              value = newValue;
            else if (KbUtility.doesRelationEntifyInstances(KbManipulation.gpe(curSlot)) ||
                KbManipulation.isEntity(value))
              continue;
          }
          else if (! KbManipulation.getCandidateValues(newConcept, curSlot).contains(value))
          {
            // Generalizations are copied only when the new concept already has the value as a
            // candidate, so sources attach to existing candidates and no new category is
            // introduced.
            log.debug("Not adding novel generalization " + value + " to new concept " + newConcept);
            continue;
          }
          // A promoter source becomes a put of the value into the slot's candidateValues, followed
          // by a put of the value with its source directly into the slot. Other sources are
          // written with their source into the candidateValues sub-slot only.
          if (sp.getAgentType().matches(SourceProb.AgentType.PROMOTER))
          {
            RTWPutValueCommand cmd =
              new RTWPutValueCommand("candidateValues", KbManipulation.getLoc(newConcept, curSlot), value);
            cmd.setEntityIsLiteral(false);
            cmd.setValueIsLiteral(false);
            tts.getTheoCommandOutputStream().write(cmd);
            KbUtility.writePutValueWithSourceProb(
                tts.getTheoCommandOutputStream(), curSlot, KbManipulation.getLoc(newConcept), value, sp);
          }
          else
            KbUtility.writePutValueWithSourceProb(
              tts.getTheoCommandOutputStream(), "candidateValues", KbManipulation.getLoc(newConcept, curSlot), value, sp);
        }
      }
      catch (Exception e)
      {
        throw new RuntimeException("At " + kbStateFile + ":" + lineNum, e);
      }

      log.info("Done!");
      in.close();
    }
    catch (Exception e)
    {
      throw new RuntimeException("phase2()", e);
    }
  }

  /**
   * Reads phase, workingDir (default ccmWorkingDir) and verboseMatching from the properties,
   * creates the working directory if it is absent, and runs one phase. Phase 2 reads the state
   * file written by an earlier phase-1 run in the same working directory; any other phase value
   * raises an error.
   */
  public void tinkerToyRun(TinkerToyServices tts) throws Exception
  {
    this.properties = tts.getProperties();
    int phase = properties.getPropertyIntegerValue("phase");
    workingDir = properties.getProperty("workingDir", "ccmWorkingDir");
    kbStateFile = workingDir + "/kbStateFile.csv";
    verboseMatching = properties.getPropertyBooleanValue("verboseMatching", false);

    File workingDirFile = new File(workingDir);
    if (! workingDirFile.exists())
      workingDirFile.mkdirs();

    if (phase == 1)
    {
      tts.getTheoCommandOutputStream();
      doPhase1();
    }
    else if (phase == 2)
    {
      tts.getTheoCommandOutputStream();
      doPhase2(tts);
    }
    else
      throw new RuntimeException("Improper phase setting");
  }

  public static void main(String[] argv) throws Exception
  {
    // System.exit ends the JVM once the run returns.
    TinkerToyServices.runTinkerToy(new ConceptContinuityMaintainer(), argv);
    System.exit(0);
  }
}
