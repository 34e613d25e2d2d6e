/*
 * Creates EntityParams, either empty or parsed from plain or gzip text written by
 * EntityParams.printToString. Both file readers wrap a stream and hand it to fromPlainTextReader.
 * That method closes the reader and feeds each parsed count through increment, so subclasses that
 * override emptyParams and increment keep their own behaviour. combineParams is only supported by
 * subclasses such as DPEntityParamFactory. testFileIO and main read each listed name from two
 * directories, gzip first and then plain, and discard the results.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class EntityParamFactory {
  public EntityParamFactory() {
  }

  /**
   * Subclasses can override this to change the object type that fromPlainTextReader fills.
   */
  public EntityParams emptyParams(Dictionary dict) {
    return new EntityParams(dict);
  }

  public EntityParams combineParams(Dictionary dict, EntityParams concept_params, EntityParams category_params) {
    throw new UnsupportedOperationException();
  }

  public EntityParams fromPlainTextReader (BufferedReader reader, Dictionary dict) throws IOException{
    String key = null;
    String value = null;
    int index = -1;
    int count = -1;
    int key_index = -1;
    int value_index = -1;

    EntityParams params = this.emptyParams(dict);
    String line;
    try {
    while ((line = reader.readLine()) != null) {
      // Feature lines have no leading space and end in a colon, which is dropped. Value lines
      // start with two spaces and read "value: count". For example, "  foo: 3" gives the value
      // "foo" and the count 3, and is added under the most recent feature.
      if (line.charAt(0) != ' ') {
        key = new String(line.substring(0, line.length() - 1));
        key_index = dict.getIndex(key);
      } else {
        // The last colon is used so that a value containing a colon still splits correctly. The
        // count starts two characters later, past the ": " separator.
        index = line.lastIndexOf(':');
        value = new String(line.substring(2, index));
        value_index = dict.getIndex(value);
        count = Integer.parseInt(line.substring(index + 2));
        params.increment(key_index, value_index, count);
      }
    }
    } finally {
      reader.close();
    }
    return params;
  }

  public EntityParams fromPlainTextFile(File file, Dictionary dict) throws IOException{
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    return this.fromPlainTextReader(reader, dict);
  }

  public EntityParams fromGZIPTextFile(File file, Dictionary dict) throws IOException{
    BufferedReader reader = new BufferedReader(new InputStreamReader(
      new GZIPInputStream(new FileInputStream(file))));
    return this.fromPlainTextReader(reader, dict);
  }

  public static void testFileIO(File filelist, Dictionary dict) throws IOException {
    EntityParamFactory factory = new EntityParamFactory();
    String params_dir = "/home/researcher/concept_resolution/svo_params/";
    String write_to_dir = "/home/researcher/concept_resolution/test_params/";
    BufferedReader reader;
    String line;

    reader = new BufferedReader(new FileReader(filelist));
    EntityParams params;

    int i = 0;
    while ((line = reader.readLine()) != null) {
      String filename = write_to_dir+line;
      params = factory.fromGZIPTextFile(new File(filename), dict);

      filename = params_dir+line;
      params = factory.fromPlainTextFile(new File(filename), dict);
    }
    reader.close();
  }
  public static void main (String[] args) throws IOException {
    String filelist = "/home/researcher/concept_resolution/svo_params_list.txt";
    Dictionary dict = new Dictionary();
    testFileIO(new File(filelist), dict);
  }
}
