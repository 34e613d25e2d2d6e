package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import java.util.Map;
import java.util.TreeMap;

/** Passes the command-line properties on to CPL.
    CPLBootStrapper doesn't actually do much: the real work is done by
    the CPL class.
 */
public class CPLBootStrapper implements TinkerToy {

  public static void main( String [] args) {
      System.out.println( "[CPLBootStrapper] Time to strap up those boots!");
      Map<String, String> props = new TreeMap<String, String>();
      // Each argument is split on the separator. Text after a second separator is dropped, and an
      // argument without the separator throws ArrayIndexOutOfBoundsException. A repeated key keeps
      // its last value.
      for( int i = 0; i < args.length; i++){
        String[] bits = args[ i].split( MakePropertiesFiles.PROPERTY_VALUE.toString());
        props.put( bits[ 0], bits[ 1]);
      }
      CPL.gimmeProperties( props);
      System.out.println( "[CPLBootStrapper] That was boot-strap-TASTIC!");
      System.exit( 0);
  }

  public void tinkerToyRun(TinkerToyServices tts) throws Exception {
      System.out.println( "Doing nothing in tinkerToyRun. All action "
          + "happens in main().");
  }

  public String getName() { return "CPLBootStrapper"; }
}
