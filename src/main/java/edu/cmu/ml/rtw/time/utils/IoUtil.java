package edu.cmu.ml.rtw.time.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads small text files (UTF-8) into memory. An unreadable file ends the program.
 */
public class IoUtil {

    /** All lines of the file, in order. */
    public static ArrayList<String> LoadFile(String path) {
        ArrayList<String> lines = new ArrayList<String>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) lines.add(line);
            br.close();
        } catch (IOException e) {
            MessagePrinter.PrintAndDie("Cannot read file " + path + ": " + e.getMessage());
        }
        return lines;
    }

    /** The whole file as one string, its lines joined by a space. */
    public static String LoadFileInOneLine(String path) {
        StringBuilder sb = new StringBuilder();
        for (String line : LoadFile(path)) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(line);
        }
        return sb.toString();
    }

    /** Field idx (0-based) of each line split on the regex sep; lines too short are skipped. */
    public static ArrayList<String> LoadFieldFromFile(String path, String sep, int idx) {
        ArrayList<String> fields = new ArrayList<String>();
        for (String line : LoadFile(path)) {
            String[] parts = line.split(sep);
            if (parts.length > idx) fields.add(parts[idx]);
        }
        return fields;
    }

    /** First tab-separated field of each line. */
    public static ArrayList<String> LoadFirstFieldFile(String path) {
        return LoadFieldFromFile(path, "\t", 0);
    }
}
