/*
 * Turns a file or an in-memory string into a Document by opening an input stream and passing it,
 * with a name, to the subclass's stream parser. IO failures are logged, traced and rethrown
 * unchecked.
 */
package edu.cmu.ml.rtw.users.matt.document;

import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class DocumentFactory {
  public Document createDocument(File file) {
    String path = file.getAbsolutePath();
    // Keeps only the part after the last '/', so a/b/doc.txt becomes doc.txt; with no slash,
    // lastIndexOf gives -1 and the whole path is kept.
    path = new String(path.substring(path.lastIndexOf('/') + 1));
    try {
      return createDocument(new FileInputStream(file), path);
    } catch (IOException e) {
      Logger.log("IOException in createDocument");
      e.printStackTrace();
      throw new RuntimeException("IOException in createDocument");
    }
  }

  public Document createDocument(String string) {
    try {
      // The string is encoded as UTF-8 and given a fixed name, since it has no file.
      return createDocument(new ByteArrayInputStream(string.getBytes("UTF-8")), "no path");
    } catch (IOException e) {
      Logger.log("IOException in createDocument");
      e.printStackTrace();
      throw new RuntimeException("IOException in createDocument");
    }
  }

  public abstract Document createDocument(InputStream stream, String path);
}
