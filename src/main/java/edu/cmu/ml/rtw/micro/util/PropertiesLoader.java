/*
 * Loads and saves property files, plus a one-line form that names a base file and then overrides
 * or removes single keys. A file that sets training.basePropsFile is layered over that base file,
 * found next to it. Any load failure comes back as an unchecked RuntimeException.
 */
package edu.cmu.ml.rtw.micro.util;

import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class PropertiesLoader {
  
  public static Properties loadProps(String propsFileName) {
    Properties p = new Properties();
    try {
    FileInputStream fis = new FileInputStream(propsFileName);
    p.load(fis);
    fis.close();
    
    // The base file is resolved against the child file's directory; with a bare file name
    // getParent() is null and the base name is used as given.
    String basePropsFile = p.get("training.basePropsFile");
    if (basePropsFile != null) {
      File f = new File(propsFileName);
      String dir = f.getParent();
      Properties p1 = new Properties();
      FileInputStream fis2 = new FileInputStream(new File(dir, basePropsFile));
      p1.load(fis2);
      fis2.close();
      // The reference key is dropped from the child before the merge so it is not copied into the
      // combined result.
      p.keySet().remove("training.basePropsFile");
      p1.load(p);
      p = p1;
    }
    return p;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static void saveProps(Properties p, String propsFileName) {
    List<String> propStrs = new ArrayList<String>();
    for (String k : p.getPropertyNames()) {
      propStrs.add(k + "=" + p.get(k));
    }
    FileUtility.writeListToFile(propStrs, propsFileName);
  }

  /**
   * The format of line is:
   * baseFileName _,_ key1=val1 _,_ key2=val2 ...
   */
  public static Properties loadPropsLine(String parent, String line) {
    // Example: "run.props _,_ a=1 _,_ b=***null***" loads parent/run.props, sets a to 1 and
    // removes b.
    String[] parts = line.split(" _,_ ");
    String baseName = parts[0];
    Properties p = loadProps(new File(parent, baseName).getPath());
    for (int j=1; j<parts.length; j++) {
      String part = parts[j];
      // The limit of 2 keeps later '=' in the value, so "x=a=b" sets x to "a=b".
      String[] keyValue = part.split("=", 2);
      if (keyValue[1].equals("***null***")) {
        p.remove(keyValue[0]);
      } else {
        p.setProperty(keyValue[0], keyValue[1]);
      }
    }
    return p;
  }
}
