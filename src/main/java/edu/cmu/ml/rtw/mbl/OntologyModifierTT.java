/*
 * Turns the category and relation spreadsheets named in the run's properties into
 * ontology-modifier command files using external scripts, then applies those files to the
 * knowledge base. tinkerToyRun copies the run's properties, output stream, run ID and iteration
 * into fields. updateOntology uses those fields to name the generated files and to commit the
 * result, so it must run after them. The command files are replayed into one OntologyModifier,
 * categories before relations, and its changes go out as Theo commands.
 */
package edu.cmu.ml.rtw.mbl;

import com.google.common.collect.Lists;

import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.kb.TheoCommandsFileReader;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.tools.OntologyModifier;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.util.List;

import org.apache.log4j.Logger;

/** Apply the changes given in some ontology spreadsheets to the knowledge
 * base, using OntologyModifier.
 */
public class OntologyModifierTT implements TinkerToy
{
  private static final Logger log =
    Logger.getLogger(OntologyModifierTT.class);

  protected Properties properties;
  protected TheoCommandOutputStream tcfOut;
  protected String runID;
  protected int iteration;

  /**
   * Logs the process description, then runs it through QuickProcessExecutor, passing the given
   * logger on.
   */
  protected void exec(List<String> command, Logger logger)
  {
    QuickProcessExecutor qpe = new QuickProcessExecutor(command, logger);
    log.info("Running " + qpe);
    qpe.run();
  }

  protected void updateOntology(String categorySpreadsheet,
                                String relationSpreadsheet)
  {
    String bash = FileUtility.findBinary("bash");
    String categoryOM = null;
    String relationOM = null;
    
    // An empty path skips that kind of change. bash redirection writes the script's stdout into
    // the .om file: with run ID r1 and iteration 7, the name is NELL.r1.007.categories.om. The
    // script path is relative to the working directory.
    if (!categorySpreadsheet.equals(""))
    {
      categoryOM = String.format("NELL.%s.%03d.categories.om", runID,
                                 iteration);
      exec(Lists.newArrayList(bash, "-c",
                              "src/scripts/ontology/tsv_to_om_category.pl " +
                              categorySpreadsheet + " " + iteration +
                              " > " + categoryOM), log);
    }

    if (!relationSpreadsheet.equals(""))
    {
      relationOM = String.format("NELL.%s.%03d.relations.om", runID,
                                 iteration);
      exec(Lists.newArrayList(bash, "-c",
                              "src/scripts/ontology/tsv_to_om_relation.pl " +
                              relationSpreadsheet + " " + iteration +
                              " > " + relationOM), log);
    }

    String first = null;
    String second = null;

    // Category commands are processed before relation commands. If neither spreadsheet was given
    // there is nothing to apply, so the run fails.
    if (categoryOM != null)
    {
      first = categoryOM;
      if (relationOM != null)
        second = relationOM;
    }
    else if (relationOM != null)
    {
      first = relationOM;
    }
    else
    {
      throw new RuntimeException("No ontology spreadsheets given!");
    }
    
    // The modifier starts from the ontology currently in the KB. It takes the edits from each
    // generated file, and commit sends the result to the run's Theo command stream.
    OntologyModifier om = new OntologyModifier();
    om.initializeFromKB();
    om.process(new TheoCommandsFileReader(first));
    if (second != null)
      om.process(new TheoCommandsFileReader(second));
    om.commit(tcfOut);
  }

  public void tinkerToyRun(TinkerToyServices tts) throws Exception
  {
    properties = tts.getProperties();
    tcfOut = tts.getTheoCommandOutputStream();
    runID = tts.getRunID();
    iteration = tts.getIteration();

    // A missing property defaults to the empty string, which updateOntology treats as absent.
    String categorySpreadsheet = properties.getProperty("categorySpreadsheet",
                                                        "");
    String relationSpreadsheet = properties.getProperty("relationSpreadsheet",
                                                        "");
    
    updateOntology(categorySpreadsheet, relationSpreadsheet);
  }

  public static void main(String args[]) throws Exception
  {
    TinkerToyServices.runTinkerToy(new OntologyModifierTT(), args);
    // System.exit ends the JVM once the run returns, even if non-daemon threads remain.
    System.exit(0);
  }
}
