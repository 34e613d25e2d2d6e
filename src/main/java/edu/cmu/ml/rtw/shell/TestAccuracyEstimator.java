/*
 * Measures how predicted category members compare with a knowledge base. main turns command-line
 * paths into a call to writeAccuracyEstimate, which loads positive, negative and gold sets per
 * category through KbMaps and creates one CategoryStatistics per category. It then reads
 * candidateValues put commands from a Theo commands file as Prediction objects, labels each by
 * which set holds its noun phrase, and tallies the labels. Precision, recall and gold recall are
 * derived per category and written, with every prediction, to a tab-separated report; the static
 * cstats map carries the tallies between these steps, so they must run in that order.
 */
package edu.cmu.ml.rtw.shell;

import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.TheoCommand;
import edu.cmu.ml.rtw.kb.TheoCommandsFileReader;
import edu.cmu.ml.rtw.tools.KbMaps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class TestAccuracyEstimator {
  
  /**
   * Static so that main can build them before any instance exists.
   */
  private static Option pathToKb;
  private static Option help ;
  private static Option pathToTCFile;
  private static Option pathToCab;
  private static Option pathToOFile;
  private static Option pathToKbo;
  private static Option pathToCategoriesList;
  private static Logger logger = Logger.getLogger(TestAccuracyEstimator.class);
  
  private KbMaps kbmaps = new KbMaps(); 
  
  /**
   * Maps each category to its tallies and predictions; static, so every instance shares it, and
   * the constructor empties it by replacing it.
   */
  private static Map<RTWValue, CategoryStatistics> cstats;
  
  /**
   * Null until a category list is read; writeAccuracyEstimate then replaces it with the categories
   * that have a positives entry in the knowledge base.
   */
  private Set<RTWValue> categories;
  
  public TestAccuracyEstimator(){
    cstats = new HashMap<RTWValue, CategoryStatistics>();
    categories = null;
  }

  public static void main(String[] args) {
    Options options = new Options();
    
    // OptionBuilder keeps its settings in static state until create is called, so each group of
    // calls must end with create before the next option is built.
    OptionBuilder.withArgName("file");
    OptionBuilder.withDescription("full path of Knowledge base");
    OptionBuilder.hasArg();
    pathToKb = OptionBuilder.create("kb");
    
    OptionBuilder.withArgName("file");
    OptionBuilder.withDescription("full path of TheoCmds file");
    OptionBuilder.hasArg();
    pathToTCFile = OptionBuilder.create("tcf");
    
    OptionBuilder.withArgName("file");
    OptionBuilder.withDescription("full path of output file to be generated");
    OptionBuilder.hasArg();
    pathToOFile = OptionBuilder.create("of");
    
    OptionBuilder.withArgName("file");
    OptionBuilder.withDescription("full path of Cabinet");
    OptionBuilder.hasArg();
    pathToCab = OptionBuilder.create("cab");
    
    
    OptionBuilder.withArgName("file");
    OptionBuilder.withDescription("full path of knowledge base output file to be generated");
    OptionBuilder.hasArg();
    pathToKbo = OptionBuilder.create("kbo");
    
    OptionBuilder.withArgName("file");
    OptionBuilder.withDescription("full path to categories list");
    OptionBuilder.hasArg();
    pathToCategoriesList = OptionBuilder.create("cl");
    
    help = new Option("help", false, "print help message");
    
    options.addOption(pathToKb);
    options.addOption(pathToTCFile);
    options.addOption(pathToOFile);
    options.addOption(help);
    options.addOption(pathToCab);
    options.addOption(pathToKbo);
    options.addOption(pathToCategoriesList);
    
    HelpFormatter formatter = new HelpFormatter();
    CommandLineParser parser = new BasicParser();
    CommandLine cl = null;
    try
    {
        cl = parser.parse(options, args);
    }
    catch(ParseException pe)
    {
        // A parse error prints its message and ends the run before any file is opened.
        System.out.println(pe.getMessage());
        return;
    }
    
    // Help prints usage and exits before any file is read, even if other options are given.
    if (cl.hasOption("help"))
    {
        formatter.printHelp(TestAccuracyEstimator.class.getName(), options, true);
        System.exit(0);
    }
    
    TestAccuracyEstimator tar = new TestAccuracyEstimator();
    // The category list is optional; without it categories is still null when passed to
    // readKnowledgeBase.
    if(cl.hasOption("cl"))
      tar.initializeCategories(cl.getOptionValue("cl"));
    tar.writeAccuracyEstimate(cl.getOptionValue("kb"), cl.getOptionValue("tcf"),
                                cl.getOptionValue("cab"), cl.getOptionValue("of"));
  }
  
  /**
   * Adds each line of the file unchanged as one category name, with no trimming or skipping of
   * blank lines. On an IOException the message is printed and whatever lines were read so far
   * remain in the set.
   */
  public void initializeCategories(String categoryFilePath){
    categories = new HashSet<RTWValue>();
    BufferedReader br;
    String line;
    try{
      br = new BufferedReader(new FileReader(categoryFilePath));
      while((line = br.readLine()) != null)
        categories.add(new RTWStringValue(line));
      br.close();
    }catch(IOException ioe){
      System.out.println(ioe.getMessage());
    }
  }
  
  /**
   * Needs categories to be non-null, so it can run only after the category list is read or the
   * knowledge base has set the categories.
   */
  public void initializeCStats(){
    for(RTWValue category : categories)
      cstats.put(category, new CategoryStatistics());
  }
  
  public void writeAccuracyEstimate(String kbFileName, String theoCmdsFileName,
                                    String cabinetFileName,String outputFileName){
    kbmaps.readKnowledgeBase(kbFileName,cabinetFileName,categories);
    logger.info("Finished reading Kb . . .");
    // Replacing the set before initializeCStats means stats are created for every category that
    // has positives, not only the listed ones.
    categories = kbmaps.getPositives().keySet();
    initializeCStats();
    // Must follow initializeCStats, because a prediction whose category has no stats entry aborts
    // the run.
    parseTheoCmdsFile(theoCmdsFileName);
    logger.info("Finished parsing Theo Cmds . . .");
    computePrecisionRecall();
    writeTopPredsToFile(outputFileName);
    logger.info("Generated output file . . .");
  }
  
  /**
   * Writes a three-line header naming the column layout, then one block per category in the map's
   * iteration order. A block is a separator row, a row with the category and its three
   * percentages, and one row per prediction giving noun phrase, probability and its label. A write
   * failure is rethrown as a RuntimeException, so a partial report does not pass silently.
   */
  public void writeTopPredsToFile(String opfile){
    Set<RTWValue> categories = cstats.keySet();
    BufferedWriter bw;
    try{
      bw = new BufferedWriter(new FileWriter(opfile));
      bw.write("category\tp\tr\tgr");
      bw.write("\n");
      bw.write("NP\tProb\tfoundIn");
      bw.write("\n");
      bw.write("(numPositiveExamples,numNegativeExamples)");
      bw.write("\n");
      for(RTWValue cat : categories){
        CategoryStatistics cstat = cstats.get(cat);
        bw.write("##########################################################################################");
        bw.write("\n");
        bw.write(cat.asString());
        bw.write("\t");
        bw.write(Float.toString(cstat.precision));
        bw.write("\t");
        bw.write(Float.toString(cstat.recall));
        bw.write("\t");
        bw.write(Float.toString(cstat.grecall));
        bw.write("\n");
        for(Prediction p : cstat.tpreds){
          bw.write("\n");
          bw.write(p.getNp());
          bw.write("\t");
          bw.write(Double.toString(p.getProbability()));
          bw.write("\t");
          FoundIn fin = p.getFin();
          if(fin == FoundIn.POS)
            bw.write("POS");
          else if(fin == FoundIn.NEG)
            bw.write("NEG");
          else if(fin == FoundIn.GPOS)
            bw.write("GPOS");
          else if(fin == FoundIn.GNEG)
            bw.write("GNEG");
          else
            bw.write("NONE");
        }
        bw.write("\n");
      }
      bw.close();
    }catch(IOException ioe){
      System.out.println(ioe.getMessage());
      throw new RuntimeException("Could not write output file " + opfile, ioe);
    }
  }
  
  public void computePrecisionRecall(){
    Set<RTWValue> categories = cstats.keySet();
    for(RTWValue cat : categories){
      CategoryStatistics cstat = cstats.get(cat);
      // Counts a prediction as correct when it was found in positives or gold positives. For
      // example, 3 POS and 2 GPOS among 8 predictions give 62.5. A category with no predictions
      // divides 0f by 0f, which yields NaN rather than throwing.
      cstat.precision = (float)(cstat.cpos + cstat.cgpos) / (float) cstat.tpreds.size();
      cstat.precision *= 100;
      // Gold recall divides only gold-positive hits by the gold set size; an empty gold set gives
      // -1 to mark it as undefined.
      if(kbmaps.getGoldPositives().get(cat).size() > 0){
        cstat.grecall = (float)cstat.cgpos / (float)(kbmaps.getGoldPositives().get(cat).size());
        cstat.grecall *= 100;
      }else
        cstat.grecall = -1;
      if(kbmaps.getPositives().get(cat).size() > 0){
        // Recall counts both kinds of hits against the size of the positives set alone. For
        // example, 5 hits against 10 positives give 50; an empty positives set gives -1.
        cstat.recall = (float)(cstat.cpos+cstat.cgpos) / (float)(kbmaps.getPositives().get(cat).size());
        cstat.recall *= 100;
      }else
        cstat.recall = -1;
    }
  }
  
  
  @SuppressWarnings("unchecked")
  public void parseTheoCmdsFile(String theocfn){
    TheoCommandsFileReader theofr = new TheoCommandsFileReader(theocfn);
    while(theofr.hasNext()){
      TheoCommand theoCmd = theofr.next();
      // Uses exact class equality, so subclasses of RTWPutValueCommand are skipped as well as
      // other command types.
      if(theoCmd.getClass().equals(RTWPutValueCommand.class)){
        RTWPutValueCommand cmd = RTWPutValueCommand.castFrom(theoCmd);
        String slot = cmd.getSlot();
        if(slot.equals("candidateValues")){
          Prediction prediction = new Prediction();
          RTWValue cat = cmd.getValue();
          prediction.setCategory(cat);
          // Takes only the first entity element and lowercases it, so the lookups in assignFoundIn
          // compare the lowercased form.
          prediction.setNp(cmd.getEntity().get(0).toLowerCase());
          prediction.setProbability(cmd.getProbability());
          assignFoundIn(prediction);
          // Any prediction whose category has no stats entry throws, stopping the whole parse.
          if(cstats.containsKey(cat)){
            CategoryStatistics cstat = cstats.get(cat);
            cstat.tpreds.add(prediction);
            // A prediction that matched no set is stored in tpreds but raises no counter, yet it
            // still counts in the precision denominator.
            if(prediction.getFin() == FoundIn.GPOS)
              cstat.cgpos++;
            else if(prediction.getFin() == FoundIn.POS)
              cstat.cpos++;
            else if(prediction.getFin() == FoundIn.GNEG)
              cstat.cgneg++;
            else if(prediction.getFin() == FoundIn.NEG)
              cstat.cneg++;
          }else
            throw new RuntimeException("Unknown category found");  
        }
      }
    }
  }
  
  /**
   * Checks the four sets in turn, and each later match overwrites the earlier one, so GNEG wins
   * over NEG, NEG over GPOS, and GPOS over POS. If nothing matches, no label is set here, and the
   * report prints NONE for it.
   */
  public void assignFoundIn(Prediction p){
    if(kbmaps.getPositives().containsKey(p.getCategory()) && kbmaps.getPositives().get(p.getCategory()).contains(p.getNp()))
      p.setFin(FoundIn.POS);
    if(kbmaps.getGoldPositives().containsKey(p.getCategory()) && kbmaps.getGoldPositives().get(p.getCategory()).contains(p.getNp()))
      p.setFin(FoundIn.GPOS);
    if(kbmaps.getNegatives().containsKey(p.getCategory()) && kbmaps.getNegatives().get(p.getCategory()).contains(p.getNp()))
      p.setFin(FoundIn.NEG);
    if(kbmaps.getGoldNegatives().containsKey(p.getCategory()) && kbmaps.getGoldNegatives().get(p.getCategory()).contains(p.getNp()))
      p.setFin(FoundIn.GNEG);
  }
  
  /**
   * Dumps, for each category in categories, a separator, the name followed by a colon, then its
   * positives and gold positives one per line. categories must be set first. IOExceptions are only
   * printed, and progress is reported every 50 categories.
   */
  public void writeKbContents(String ofname){
    BufferedWriter bw;
    int numCat = 0;
    try{
      bw = new BufferedWriter(new FileWriter(ofname));
      for(RTWValue category : categories){
        bw.write("##########################################################################################");
        bw.write("\n");
        bw.write(category.asString()+":");
        if(kbmaps.getPositives().containsKey(category)){
          Set<String> tset = kbmaps.getPositives().get(category);
          for(String s: tset){
            bw.write("\n");
            bw.write(s);
          }
        }
        if(kbmaps.getGoldPositives().containsKey(category)){
          Set<String> tset = kbmaps.getGoldPositives().get(category);
          for(String s : tset){
            bw.write("\n");
            bw.write(s);
          }
        }
        bw.write("\n");
        numCat++;
        if(numCat%50 == 0)
          System.out.println(numCat+" categories dumped to knowledge base output file . . .");
      }
      bw.close();
    }catch(IOException ioe){
      System.out.println(ioe.getMessage());
    }
  }
}
