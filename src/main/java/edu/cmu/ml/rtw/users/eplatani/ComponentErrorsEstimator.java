/*
 * Reads labelled noun phrases from a tab-separated file, or from each file in a directory, asks a
 * JSON0Querier about each one, and writes per-component scores to a new file beside each input.
 * main loads the input path and the directory flag from properties, then run opens one querier
 * and, for each input file, writes a header, takes the category from the file name and hands every
 * line to processLine. processLine builds a query through issueJSON0Query, reads only the first
 * prediction's source probabilities and appends one tab-separated row. Lines whose query fails or
 * returns nothing are dropped without a message.
 */
package edu.cmu.ml.rtw.users.eplatani;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kod.JSON0Prediction;
import edu.cmu.ml.rtw.kod.JSON0Querier;
import edu.cmu.ml.rtw.kod.JSON0QuerierFactory;
import edu.cmu.ml.rtw.kod.JSON0Result;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ComponentErrorsEstimator
{
    private static final Logger log = Logger.getLogger(ComponentErrorsEstimator.class);

    protected Properties properties;
    /**
     * Holds the path to a single input file, or to a directory whose every entry is read when
     * isDirectory is true; each output file is written next to its input.
     */
    protected String pathToCPL2Predictions;
    /**
     * Parsed with Boolean.parseBoolean, so a missing or misspelled value counts as false and
     * single-file mode is used.
     */
    protected boolean isDirectory;

    /**
     * Must run before run(), which reads both fields without checking for null.
     */
    private void readProperties()
    {
        properties = Properties.loadFromClassName(ComponentErrorsEstimator.class.getName());
        pathToCPL2Predictions = properties.getProperty("pathToCPL2Predictions");
        isDirectory = Boolean.parseBoolean(properties.getProperty("isDirectory"));
    }

    /**
     * We receive as input a file (or a directory of files) with instances from a certain category along with their label,
     * and for every instance (using the JSON0Querier) we get the predictions of the CPL, SEAL, OCMC and OE
     * components and write them to a file (where fields are separated using TABs): <NP, LABEL, CPL_KB_VALUE, SEAL_VALUE, CMC_VALUE, OE_VALUE>.
     * Lines whose label is NaN are skipped; a component without a prediction is denoted by '-' sign.
     */
    public void run()
    {
        try
        {
            JSON0Querier          kodQuerier;
            FileInputStream       inputFileStream;
            FileWriter            outputFileStream;
            BufferedReader        inputFileReader;
            BufferedWriter        outputFileWriter;
            String                line;
            int                   numberOfLinesProcessed;
            int                   numberOfLinesWritten;
            String                category;

            // One querier is created and shared by every input file and line.
            kodQuerier = JSON0QuerierFactory.getJSON0Querier();
            
            if(!isDirectory)
            {
      			  // Cuts the input path at the last occurrence of character code 46 when that lies
      			  // past position 0, otherwise keeps the whole path, then appends
      			  // .all_predictions.txt.
      			  outputFileStream = new FileWriter(pathToCPL2Predictions.substring(0, pathToCPL2Predictions.lastIndexOf(46) > 0 ? pathToCPL2Predictions.lastIndexOf(46) : pathToCPL2Predictions.length()) + ".all_predictions.txt");
      			  outputFileWriter = new BufferedWriter(outputFileStream);
      				
      				//Write header of output file
      				outputFileWriter.write("Input\tCPL\tCPL_KB\tSEAL\tCMC\tOE\n");
      				
      				inputFileStream = new FileInputStream(pathToCPL2Predictions);
              inputFileReader = new BufferedReader(new InputStreamReader(inputFileStream));
              numberOfLinesProcessed = 0;
              numberOfLinesWritten = 0;
              // The category is everything in the bare file name before the first '.', e.g.
              // "city.labels.txt" gives "city", and it is sent as the relation of each query. A
              // file name with no '.' throws here, which ends the run.
              category = new File(pathToCPL2Predictions).getName().substring(0, new File(pathToCPL2Predictions).getName().indexOf('.'));
              log.info(category + " -- Starting processing lines...");
              
              // Each line is expected as NP, TAB, label; any further fields are ignored.
              while((line = inputFileReader.readLine()) != null)
              {
                  numberOfLinesProcessed++;
                  processLine(line, category, kodQuerier, outputFileWriter);
                  if(numberOfLinesWritten % 100 == 0)
                  {
                      outputFileWriter.flush();
                  }

                  // Progress is logged every 1000 input lines, and skipped lines count too.
                  if(numberOfLinesProcessed % 1000 == 0)
                  {
                      log.info(category + " -- Number of lines processed: " + numberOfLinesProcessed);
                  }
              }

              inputFileReader.close();
				      outputFileWriter.close();
				    }
				    else
				    {
				    	// listFiles takes its snapshot before the loop, so output files created
				    	// here are not read in this pass; each entry gets its own header, counters
				    	// and category, as in the single-file branch.
				    	for(File file : new File(pathToCPL2Predictions).listFiles())
				    	{
			    			outputFileStream = new FileWriter(new File(file.getParentFile(), file.getName().substring(0, file.getName().lastIndexOf(46) > 0 ? file.getName().lastIndexOf(46) : file.getName().length()) + ".all_predictions.txt"));
      			  		outputFileWriter = new BufferedWriter(outputFileStream);
      				
	      					//Write header of output file
	      				outputFileWriter.write("Input\tCPL\tCPL_KB\tSEAL\tCMC\tOE\n");
      				
			    			inputFileStream = new FileInputStream(file);
	              inputFileReader = new BufferedReader(new InputStreamReader(inputFileStream));
	              numberOfLinesProcessed = 0;
	              numberOfLinesWritten = 0;
	              // Same rule as the single-file branch: a name with no '.' throws
	              // StringIndexOutOfBoundsException, which ends the whole run, including the files
	              // not yet reached.
	              category = file.getName().substring(0, file.getName().indexOf('.'));
	              
	              log.info(category + " -- Starting processing lines...");
	              
	              while((line = inputFileReader.readLine()) != null)
	              {
	                  numberOfLinesProcessed++;
	                  processLine(line, category, kodQuerier, outputFileWriter);
	                  if(numberOfLinesWritten % 100 == 0)
	                  {
	                      outputFileWriter.flush();
	                  }
	
	                  if(numberOfLinesProcessed % 1000 == 0)
	                  {
	                      log.info(category + " -- Number of lines processed: " + numberOfLinesProcessed);
	                  }
	              }
	
	              inputFileReader.close();
					      outputFileWriter.close();
				    	}
				    }
        }
        catch(Exception ex)
        {
            // Any failure in any file ends the run here after the stack trace is printed; nothing
            // is rethrown, so main sees a normal return.
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns the text after the last occurrence of character code 46, or an empty string when
     * there is none or it sits at index 0.
     */
    private String getFileExtension(String filename)
    {
      int i = filename.lastIndexOf(46);
      if (i > 0)
        return filename.substring(i + 1);
      else
        return "";
    }

    /**
     * Returns 1 when a row was written, and 0 when the label is NaN, the query failed or no
     * prediction came back.
     */
    private int processLine(String line, String category, JSON0Querier kodQuerier, BufferedWriter outputFileWriter)
    {
        JSON0Result kodResult;
        String[] lineParts;

        // A line without a tab has no lineParts[1], so the check below throws outside the try and
        // the caller's catch ends the run.
        lineParts = line.split("\t");
        String cplKbScore;
        String sealScore;
        String cmcScore;
        String oeScore;

        if(!lineParts[1].equals("NaN"))
        {
          try
          {
              // Wrapping the NP in double quotes makes issueJSON0Query pass it as a literal string
              // instead of converting it with gpe; the category is the relation and no second
              // argument is given.
              kodResult = issueJSON0Query(kodQuerier, "\"" + lineParts[0] + "\"", category, null, "CKB,OCMC,OE,UNMAP,NOTHRESH,NOFILTER", null);
              
              //Make sure that predictions exist
              if(kodResult.predictions.size() > 0)
              {
                  //Initialize scores
                  cplKbScore = "-";
                  // A '-' stays for any component that is absent from the first prediction.
                  sealScore = "-";
                  cmcScore = "-";
                  oeScore = "-";

                  //Parse predictions
                  for(SourceProb sp : kodResult.predictions.get(0).getSourceProbs())
                  {
                      // Only these four agents are read and any other is ignored; if one agent
                      // appears twice, the later probability overwrites the earlier one.
                      if(sp.getAgent().equals("CPL"))
                      {
                          cplKbScore = String.valueOf(sp.getProb());
                      }
                      else if(sp.getAgent().equals("SEAL"))
                      {
                          sealScore = String.valueOf(sp.getProb());
                      }
                      else if(sp.getAgent().equals("OCMC"))
                      {
                          cmcScore = String.valueOf(sp.getProb());
                      }
                      else if(sp.getAgent().equals("OE"))
                      {
                          oeScore = String.valueOf(sp.getProb());
                      }
                  }

                  //Output the scores of the first prediction
                  outputFileWriter.write(lineParts[0] + "\t" + lineParts[1] + "\t" + cplKbScore + "\t" +
                          sealScore + "\t" + cmcScore + "\t" + oeScore + "\n");

                  //1 line was written
                  return 1;
              }
              else
              {
                  return 0;
              }
          }
          catch(Exception ex)
          {
              // Query failures, including those wrapped by issueJSON0Query, and write errors drop
              // the line without a message.
              return 0;
          }
        }
        return 0;
    }

    /**
     * Builds a JSON0Prediction from string arguments and runs it with the given method and model
     * set. An argument in double quotes, e.g. "\"paris\"", is stripped to paris and passed as a
     * literal; an unquoted one is converted with KbManipulation.gpe, as the predicate always is. A
     * missing relation or arg1 throws, and a missing arg2 gives a query with only arg1 and the
     * predicate.
     */
    protected static JSON0Result issueJSON0Query(JSON0Querier querier, String arg1, String relation, String arg2, String method, String modelSet)
    {
        boolean arg1Literal;
        boolean arg2Literal;
        try
        {
            // Null, an empty string and an empty quoted pair all count as missing.
            if(relation == null || relation.equals("") || relation.equals("\"\"")) throw new RuntimeException("Missing predicate");
            RTWValue predicate=KbManipulation.gpe(relation);
            arg1Literal = false;
            if(arg1 == null || arg1.equals("") || arg1.equals("\"\"")) throw new RuntimeException("Missing arg1");
            // Requiring a length above 1 keeps a lone quote character from being read as both the
            // opening and the closing quote.
            if(arg1.length()>1 && arg1.charAt(0)=='"'&&arg1.charAt(arg1.length()-1)=='"')
            {
                arg1Literal = true;
                arg1=arg1.substring(1, arg1.length()-1);
            }
            JSON0Prediction query;
            if(!(arg2==null||arg2.equals("")||arg2.equals("\"\""))) {
                arg2Literal = false;
                if(arg2.length()>1 && arg2.charAt(0)=='"'&&arg2.charAt(arg2.length()-1)=='"')
                {
                    arg2Literal = true;
                    arg2=arg2.substring(1, arg2.length()-1);
                }
                if(arg1Literal) {
                    if(arg2Literal)
                    {
                        query=new JSON0Prediction(arg1, predicate, arg2);
                    }
                    else
                    {
                        query=new JSON0Prediction(arg1, predicate, KbManipulation.gpe(arg2));
                    }
                } else {
                    if(arg2Literal)
                    {
                        query=new JSON0Prediction(KbManipulation.gpe(arg1), predicate, arg2);
                    }
                    else
                    {
                        query=new JSON0Prediction(KbManipulation.gpe(arg1), predicate, KbManipulation.gpe(arg2));
                    }
                }
            } else {
                if(arg1Literal) {
                    query=new JSON0Prediction(arg1, predicate);
                } else {
                    query=new JSON0Prediction(KbManipulation.gpe(arg1), predicate);
                }
            }
            return querier.getJSON0(query, method, modelSet);
        }
        catch(Exception e)
        {
            // Every failure, including the missing-argument checks above, is rethrown with the
            // call's arguments in the message; arg1 and arg2 appear stripped if their quotes were
            // already removed.
            throw new RuntimeException("doJSON0Query(<querier>, "+arg1+", "+relation+", "+arg2+", "+method+", "+modelSet+")", e);
        }
    }

    public static void main(String[] args) throws Exception
    {
        try
        {
            ComponentErrorsEstimator cee = new ComponentErrorsEstimator();
            // Properties must be loaded first; run catches its own exceptions, so failures from
            // readProperties are what reach the catch below.
            cee.readProperties();
            cee.run();
        }
        catch (Exception e)
        {
            // Exit status 2 marks a failure that escaped setup.
            log.fatal("Uncaught exception", e);
            System.exit(2);
        }
    }
}
