// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class IoUtils {
  public static List<String> readLines(String filename) {
    try {
      return Files.readAllLines(Paths.get(filename), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static <T> T readSerializedObject(String filename, Class<T> clazz) {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(filename))) {
      return clazz.cast(in.readObject());
    } catch (IOException | ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static void serializeObjectToFile(Object object, String filename) {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(filename))) {
      out.writeObject(object);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
