/*
 * Reads tab-separated NP and label files from a directory, asks a JSON0Querier for the OCMC
 * component's probability of each NP under the label's category, and writes one row per answered
 * NP to an output file beside each input. main picks input files by extension and calls
 * processNPsFromTextFile, which issues one query per line through issueJSON0Query and reads only
 * the first prediction. NPs with no prediction or no OCMC score are reported on standard output
 * and left out of the output.
 */
package edu.cmu.ml.rtw.users.eplatani.IC;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kod.JSON0Prediction;
import edu.cmu.ml.rtw.kod.JSON0Querier;
import edu.cmu.ml.rtw.kod.JSON0QuerierFactory;
import edu.cmu.ml.rtw.kod.JSON0Result;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class CMCData
{

  public static void main(String[] args)
  {
    
    // The only argument is the directory path; with none the program exits with status 3.
    if(args.length == 0)
    {
      System.out.println("Need a directory with NPs text files!");
      System.exit(3);
    }

    try
    {
      File directory = new File(args[0]);
      // A path that is not a directory makes listFiles return null, and the loop then throws into
      // the catch below.
      for(File textFile : directory.listFiles())
      {
        // Only entries whose extension from getFileExtension equals txt exactly, case included,
        // are read.
        if(getFileExtension(textFile.getName()).equals("txt"))
        {
          System.out.println("Currently processing the file: " + textFile.getName());
          // processNPsFromTextFile catches its own exceptions, so a failing file does not stop the
          // remaining ones.
          processNPsFromTextFile(textFile.getCanonicalPath());
        }
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  
  public static void processNPsFromTextFile(String filename)
  {
    JSON0Querier          kodQuerier;
    FileInputStream       inputFileStream;
    FileWriter            outputFileStream;
    BufferedReader        inputFileReader = null;
    BufferedWriter        outputFileWriter = null;
    String                line;
    String[]              lineParts;

    try
    {
      // A new querier is created for each input file.
      kodQuerier = JSON0QuerierFactory.getJSON0Querier();
      
      inputFileStream = new FileInputStream(filename);
      inputFileReader = new BufferedReader(new InputStreamReader(inputFileStream));
      
      // Cuts the path at the last character code 46 past position 0 and appends CMCOutput.txt
      // directly, with no separator added.
      outputFileStream = new FileWriter(filename.substring(0, filename.lastIndexOf(46) > 0 ? filename.lastIndexOf(46) : filename.length()) + "CMCOutput.txt");
      outputFileWriter = new BufferedWriter(outputFileStream);
      
      while((line = inputFileReader.readLine()) != null)
      {
        //Split text from file and get response
        lineParts = line.split("\t");
        // Only the first "not " is removed to get the relation, so the line "paris\tnot city"
        // queries city while the written row keeps "not city"; a line without a tab, or a failed
        // query, throws and ends the loop for this file.
        JSON0Result kodResult = issueJSON0Query(kodQuerier, "\"" + lineParts[0] + "\"", lineParts[1].replaceFirst("not ", ""), null, "OCMC,UNMAP,NOTHRESH,NOFILTER", null);
        //Make sure that predictions exist
        if(kodResult.predictions.size() > 0)
        {
          //Report NPs with more than one prediction
          if(kodResult.predictions.size() > 1)
          {
            // Only the first prediction is used below; this line just reports how many came back.
            System.out.println("\t" + lineParts[0] + ": " + kodResult.predictions.size());
          }
          
          //Extract OCMC prediction
          Boolean foundOCMC = false;
          for(SourceProb sp : kodResult.predictions.get(0).getSourceProbs())
          {
            if(sp.getAgent().equals("OCMC"))
            {
              outputFileWriter.write(lineParts[0] + "\t" + lineParts[1] + "\t" + sp.getProb() + "\n");
              foundOCMC = true;
              // Stops at the first OCMC source, so at most one row is written per input line.
              break;
            }
          }
          if(!foundOCMC)
          {
            System.out.println("\tNo OCMC prediction returned for NP: " + lineParts[0]);
          }
        }
        else
        {
          System.out.println("\tNo predictions returned for NP: " + lineParts[0]);
        }
      }
      
      //Close input stream reader and output stream writer
      inputFileReader.close();
      outputFileWriter.close();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      // Closing again here covers the exception path, and each close has its own try so one
      // failing close does not skip the other.
      try
      {
        if(inputFileReader != null) inputFileReader.close();
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
      try
      {
        if(outputFileWriter != null) outputFileWriter.close();
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  /**
   * Quoted arguments become literals with the quotes stripped, unquoted ones go through
   * KbManipulation.gpe, a missing relation or arg1 throws, and any failure is rethrown with the
   * arguments in the message.
   */
  protected static JSON0Result issueJSON0Query(JSON0Querier querier, String arg1, String relation, String arg2, String method, String modelSet)
  {
      boolean arg1Literal;
      boolean arg2Literal;
      try
      {
          if(relation == null || relation.equals("") || relation.equals("\"\"")) throw new RuntimeException("Missing predicate");
          RTWValue predicate=KbManipulation.gpe(relation);
          arg1Literal = false;
          if(arg1 == null || arg1.equals("") || arg1.equals("\"\"")) throw new RuntimeException("Missing arg1");
          if(arg1.length()>1 && arg1.charAt(0)=='"'&&arg1.charAt(arg1.length()-1)=='"')
          {
              arg1Literal = true;
              arg1=arg1.substring(1, arg1.length()-1);
          }
          JSON0Prediction query;
          // A missing second argument gives a query with only arg1 and the predicate.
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
          throw new RuntimeException("doJSON0Query(<querier>, "+arg1+", "+relation+", "+arg2+", "+method+", "+modelSet+")", e);
      }
  }
  
  /**
   * Returns the text after the last character code 46, or an empty string when it is absent or at
   * index 0.
   */
  private static String getFileExtension(String filename)
  {
    int i = filename.lastIndexOf(46);
  
    if(i > 0 )
    {
        return filename.substring(i+1);
    }
    else
    {
        return "";
    }
   }
}
