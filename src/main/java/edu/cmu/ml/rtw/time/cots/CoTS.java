package edu.cmu.ml.rtw.time.cots;

import edu.cmu.ml.rtw.time.cots.data.Fact;
import edu.cmu.ml.rtw.time.cots.data.FactGraph;
import edu.cmu.ml.rtw.time.cots.data.LoadTemporalGraph;
import edu.cmu.ml.rtw.time.cots.data.TemporalGraph;
import edu.cmu.ml.rtw.time.cots.data.TimeSeries;
import edu.cmu.ml.rtw.time.cots.infer.MosekILPTask;
import edu.cmu.ml.rtw.time.cots.query.LoadQueryOutput;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TObjectDoubleHashMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Hashtable;

import mosek.Warning;

/**
 * COTS is a method for scoping facts. Scoping means imputing occurs_since 
 * and occurs_until dates for <a, r, b> triples, where the relation r holds 
 * between a and b for all time between occurs_since and occurs_until.
 * <br/>
 * Inference is formulated as an integer linear program and solved with Mosek.
 */
public class CoTS {

  /**
   * Load the fact graph, copy GOOG_SCORES into COMBO_SCORES and
   * impute missing values at known correct dates
   */
  public static void Run0(Hashtable config) {
    // initialize the fact graph from the data
    FactGraph fg = LoadQueryOutput.LoadData(config);

    // Move lexical feature scores to COMBO_SCORES field; here this is GOOG_SCORES.
    for (Fact f : fg.getEdges()) {
      // Run0 always takes GOOG_SCORES and ignores count_source_type.
      if (f.properties.containsKey("GOOG_SCORES"))
        f.properties.put("COMBO_SCORES", f.properties.get("GOOG_SCORES"));
    }

    // impute missing count readings with defaults at dates we know they are true/false.
    ImputeMissingCountsAtKnowCorrectTimes(config, fg);
  }

  /**
   * Run the entire COTS pipeline
   */
  public static void Run(Hashtable config) {
    // Load config values
    String runId = Defaults.GetValueOrDie(config, "run_id");
    String mode = Defaults.GetValueOrDie(config, "mode");

    // initialize the fact graph from the data
    FactGraph fg = LoadQueryOutput.LoadData(config);

    // Move the count features selected by <count_source_type> to the COMBO_SCORES field.
    for (Fact f : fg.getEdges()) {
      // Any count_source_type other than GOOG_SCORES or GIGA_SCORES is rejected. Edges without the
      // chosen source get no COMBO_SCORES here, so imputation and evaluation later skip them.
      String countSource = GetCountSourceType(config);

      if (f.properties.containsKey(countSource))
        f.properties.put("COMBO_SCORES", f.properties.get(countSource));
    }

    // impute missing count readings with defaults at dates we know they are true/false.
    ImputeMissingCountsAtKnowCorrectTimes(config, fg);

    // Load the temporal graph
    TemporalGraph tg = LoadTemporalGraph.Load(config);
    tg.PrettyPrint();

    // run inference
    ArrayList<Pair<String, Date>> scopedFacts = RunInference(config, runId, mode, fg, tg);

    // If an eval file is given, test how many of the predictions were correct
    EvaluateScopedFacts(config, fg, scopedFacts);
  }

  /**
   * Formulate and run inference
   * @param config - config hashtable
   * @param runId - runid used to name the task
   * @param mode - inference mode passed to the task
   * @param fg populated fact graph
   * @param tg - temporal graph
   * @return the active scoped facts
   */
  public static ArrayList<Pair<String, Date>> RunInference(Hashtable config,
                                                           String runId, String mode,
                                                           FactGraph fg, TemporalGraph tg) {
    String extendedId = runId;

    MosekILPTask taskWrapper = new MosekILPTask();
    taskWrapper.CreateTask(config, extendedId, mode, fg, tg);

    // Run inference
    RunInference(taskWrapper);

    // Print active scoped facts
    ArrayList<Pair<String, Date>> scopedFacts = null;
    if (!taskWrapper.IsIntSolutionFeasible()) {
    }
    HashSet<String> alreadyScopedEdges = new HashSet<String>();
    for (Fact f : fg.getEdges())
      if (f.IsTimeScoped()) {
        MessagePrinter.Print("SCOPED_EDGE:" + f.toStringNoId());
        // Edges that already carry dates are printed, and their id-free strings are passed to
        // GetActiveVaribales.
        alreadyScopedEdges.add(f.toStringNoId());
      }

    scopedFacts = taskWrapper.GetActiveVaribales(config, extendedId, alreadyScopedEdges);

    return scopedFacts;
  }

  /**
   * For every time-scoped fact, make sure a count reading exists at each year
   * from its start date to its end date, imputing a default value where none is present.
   */
  private static void ImputeMissingCountsAtKnowCorrectTimes(Hashtable config, FactGraph fg) {
    // For each time-scoped, non-ignored edge with COMBO_SCORES, this steps one calendar year at a
    // time from startDate while the date is not after endDate. For start 2001-06-01 and end
    // 2003-01-01 it visits 2001-06-01 and 2002-06-01, then stops at 2003-06-01. The end year is
    // only visited when its day of year is not earlier than the start's.
    for (Fact f : fg.getEdges()) {
      // Skip unscoped and ignored edges
      if (!f.IsTimeScoped()) continue;
      if (f.IsIgnoreEdge()) continue;

      // Retrieve the combined count scores
      TimeSeries comboSeries = (TimeSeries) f.properties.get("COMBO_SCORES");

      // unseen fact move to next one ...
      if (comboSeries == null) continue;

      // Check if there are any missing values from t_since to t_until
      for (Date d = f.startDate; d.compareTo(f.endDate) <= 0;) {
        // No counts available at this date
        TObjectDoubleHashMap m = comboSeries.Lookup(d, true);

        // So we impute a default value for this fact
        if (m.size() == 0) {
          // Date.getYear counts from 1900.
          MessagePrinter.Print("IMPUTING VALUE FOR " + f.name + " AT " + (d.getYear() + 1900));
          // A single def_obj reading of 1.0 stands in for the missing count at that year.
          m.put("def_obj", 1.0);
        }

        // next date
        Calendar calendar = new GregorianCalendar(2009, 11, 31, 23, 30, 0);
        // setTime replaces the date given to the constructor, so the next date depends only on d.
        calendar.setTime(d);
        calendar.add(Calendar.YEAR, 1);
        d = calendar.getTime();
      }
    }
  }

  /**
   * A convenience task wrapper for making inference calls cleaner
   */
  private static void RunInference(MosekILPTask taskWrapper) {
    MessagePrinter.Print("Going to run inference ...");

    // A mosek.Error is printed, the task disposed and the process ended with status 1. A
    // Warning ends the process with status 1.
    try {
      long startTime = System.currentTimeMillis();

      taskWrapper.GetMosekTask().optimize();

      long endTime = System.currentTimeMillis();
      MessagePrinter.Print("Time taken in inference:\t" + 1.0 * (endTime - startTime) / 1000.0
                           + " (sec)");
    } catch (mosek.Error e) {
      System.out.println("ERROR_2 " + e.toString() + " " + e.name + "\nERROR_MSG:" + e.getMessage()
                         + "\nSTACK_TRACE:");
      e.printStackTrace();

      taskWrapper.Dispose();
      System.exit(1);
    } catch (Warning w) {
      System.out.println("WARNING_2 Solve " + w.code + " " + w.name);
      System.exit(1);
    }

    MessagePrinter.Print("Done with inference ...");
  }

  private static void EvaluateScopedFacts(Hashtable config, FactGraph fg,
                                          ArrayList<Pair<String, Date>> scopedFacts) {
    if (!config.containsKey("eval_fact_file")) {
      MessagePrinter.Print("No evaluation to perform as no eval file specified!");
      return;
    }

    // Only edges with count scores are evaluated, so gather those first:
    HashSet<String> validEdges = new HashSet<String>();
    for (Fact f : fg.getEdges()) {
      if (f.properties.containsKey("COMBO_SCORES")) {
        validEdges.add(f.name);
      }
    }

    try {

      // The same date_format applies to the config limits and to the eval file's dates.
      SimpleDateFormat dateFormatter = new SimpleDateFormat(Defaults.GetValueOrDie(config,
                                                                                   "date_format"));
      Date startDateLimit = dateFormatter.parse(Defaults.GetValueOrDie(config, "start_date"));
      Date endDateLimit = dateFormatter.parse(Defaults.GetValueOrDie(config, "end_date"));

      String evalFactFile = Defaults.GetValueOrDie(config, "eval_fact_file");
      ArrayList<String> lines = IoUtil.LoadFile(evalFactFile);

      int totalPredicted = 0;
      int correct = 0;
      int totalPotentialPreds = 0;
      int totalFacts = 0;

      for (String l : lines) {
        // A limit of -1 keeps trailing empty fields, so the last two indexes are always the occurs
        // since and until columns.
        String[] fields = l.split("\t", -1);

        // Skip unknown edges
        String fact = fields[4] + "-##-" + fields[3] + "-##-" + fields[5];

        if (!validEdges.contains(fact)) continue;

        // Skip facts whose occurs since/until fields are marked with '#'
        String occursSince = fields[fields.length - 2];
        String occursUntil = fields[fields.length - 1];
        if (occursSince.startsWith("#") || occursUntil.startsWith("#")) continue;

        // Parse the occurs since/until dates
        Date startDate = null;
        Date endDate = null;
        try {
          // "null" in any case leaves that date unset.
          if (!occursSince.toLowerCase().equals("null"))
            startDate = dateFormatter.parse(occursSince);
          if (!occursUntil.toLowerCase().equals("null"))
            endDate = dateFormatter.parse(occursUntil);
        } catch (Exception e) {
          e.printStackTrace();
        }

        // Skip facts whose dates are unset or could not be parsed
        if (startDate == null || endDate == null) continue;

        // Skip if the facts dates are before start or ater end date limit
        if (startDate.before(startDateLimit) ||
            endDate.after(endDateLimit)) continue;

        // So let's add up potential no. of predictions
        totalPotentialPreds += (endDate.getYear() - startDate.getYear() + 1);

        //So there were facts being evaluated
        totalFacts++;

        boolean isPredicted = false;
        boolean isCorrect = false;

        Date predDate = null;
        // Every scored pair whose fact matches counts as one prediction. It is correct when its
        // year lies within the fact's start and end years, inclusive.
        for (Pair<String, Date> p : scopedFacts) {
          String scopedFactStr = p.getLeft();
          predDate = p.getRight();

          if (scopedFactStr.equals(fact)) {
            // we found match for the fact
            totalPredicted++;
            isPredicted = true;

            // check if the predDate is in the start and end date
            if (predDate.getYear() >= startDate.getYear() &&
                predDate.getYear() <= endDate.getYear()) {
              correct++;
              isCorrect = true;
              MessagePrinter.Print("CORRECT\t" + fact + "\t" + startDate.getYear() + "\t"
                                   + endDate.getYear() + "\t" + predDate.getYear());
              // This continues the scan of scopedFacts, so later pairs for the same fact are still
              // counted.
              continue;
            } else {
              MessagePrinter.Print("NOT_CORRECT\t" + fact + "\t" + startDate.getYear() + "\t"
                                   + endDate.getYear() + "\t" + predDate);
            }

          }
        }

        // if didn't predict any fact thats also interesting
        if (!isPredicted) {
          MessagePrinter.Print("NO_PRED\t" + fact + "\t" + startDate.getYear() + "\t"
                               + endDate.getYear());
        }
      }

      // Print some numbers
      double precision = 1.0 * correct / totalPredicted;
      double recall = 1.0 * correct / totalPotentialPreds;
      double f1 = (2 * precision * recall) / (precision + recall);

      MessagePrinter.Print("\nTOTAL_EVAL_FACTS:\t" + totalFacts + "\tTOTAL_POTENTIAL_PREDS:\t"
                           + totalPotentialPreds + "\tTOTAL_PREDICTED:\t" + totalPredicted
                           + "\tCORRECT:\t" + correct + "\tPRECISION:\t" + precision + "\tRECALL:\t"
                           + recall + "\tF1:\t" + f1);

    } catch (ParseException e) {
      MessagePrinter.Print("Date Parsing Exception ... skipping this one: " + e.getMessage());
    }

  }

  private static String GetCountSourceType(Hashtable config) {
    String countSourceType = Defaults.GetValueOrDie(config, "count_source_type");

    if (countSourceType.equals("GOOG_SCORES")) return "GOOG_SCORES";
    else if (countSourceType.equals("GIGA_SCORES")) return "GIGA_SCORES";
    else
      MessagePrinter.PrintAndDie("Invalid ount_source_type: " + countSourceType);
    // Reached only if PrintAndDie returns.
    return null;
  }

  public static void main(String[] args) {
    Hashtable config = ConfigReader.read_config(args);

    MessagePrinter.Print("CONFIG:");
    for (Object k : config.keySet())
      MessagePrinter.Print(k + " = " + config.get(k));
    MessagePrinter.Print("");

    Run(config);
  }
}
