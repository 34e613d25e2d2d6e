package edu.cmu.ml.rtw.time.utils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reads the command-line configuration of the time tools: a list of key=value tokens. A token
 * without '=' names a config file, and so does config_file=path; each file line is one more
 * key=value pair (blank lines and lines starting with '#' are skipped). Later pairs override
 * earlier ones.
 */
public class ConfigReader {

    public static Hashtable<String, String> read_config(String[] args) {
        Hashtable<String, String> config = new Hashtable<String, String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq < 0) {
                read_config_file(arg, config);
                continue;
            }
            String key = arg.substring(0, eq).trim();
            String value = arg.substring(eq + 1).trim();
            if (key.equals("config_file")) read_config_file(value, config);
            config.put(key, value);
        }
        return config;
    }

    private static void read_config_file(String path, Hashtable<String, String> config) {
        ArrayList<String> lines = IoUtil.LoadFile(path);
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            if (eq < 0) MessagePrinter.PrintAndDie("Bad line in config file " + path + ": " + line);
            config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }
}
