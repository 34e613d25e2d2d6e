/*
 * Issues a single delete command for the conceptInstances slot of concept:everypromotedthing
 * through the TinkerToy command stream, with Theo initialized before the command and deinitialized
 * after it.
 */
package edu.cmu.ml.rtw.clustering;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.RTWDeleteCommand;
import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

public class ConceptDeleter implements TinkerToy
{
  private TheoKB theoKB;

  public ConceptDeleter()
  {
    theoKB = new TheoKB();
  }


  public void tinkerToyRun(TinkerToyServices tts) throws Exception
  {
    theoKB.initializeTheo();
    theoKB.useTinkerToyServices(tts);
    tts.getTheoCommandOutputStream().write(
        new RTWDeleteCommand("conceptInstances", (String) null, null, "concept:everypromotedthing"));
    theoKB.deinitializeTheo();
  }


  public static void main(String[] argv) throws Exception
  {
    TinkerToyServices.runTinkerToy(new ConceptDeleter(), argv);
    System.exit(0);
  }
}
