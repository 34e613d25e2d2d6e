package edu.cmu.ml.rtw.time.utils;

import java.util.Map;

/**
 * Lookups of configuration values: required keys end the program when absent, optional ones
 * fall back to a default.
 */
public class Defaults {

    public static String GetValueOrDie(Map<String, String> config, String key) {
        String value = config.get(key);
        if (value == null) MessagePrinter.PrintAndDie("Missing required config value: " + key);
        return value;
    }

    public static String GetValueOrDefault(String value, String def) {
        return (value == null) ? def : value;
    }

    public static boolean GetValueOrDefault(String value, boolean def) {
        return (value == null) ? def : Boolean.parseBoolean(value.trim());
    }
}
