package edu.cmu.ml.rtw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * String-to-string settings, read from java.util.Properties-format files.
 *
 * A settings file is named after the class it configures: loadFromClassName("a.b.C") reads
 * "a.b.C.properties". loadProperties looks for a file first as a path (relative to the working
 * directory, so a run can put its own file there), then as a resource at the root of the
 * classpath (src/main/resources). Values set with setPerFileOverride for a file name are laid
 * over whatever that file holds each time it is loaded, and the values set with setOverrides (the
 * -D settings of a TinkerToy's command line) over every file.
 *
 * A list value is written comma-separated and read with getPropertyValueArray.
 */
public class Properties extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(Properties.class);

    /** Per-file overrides: file name -> values laid over that file when it is loaded. */
    protected static final Map<String, Properties> perFileOverrides = new HashMap<String, Properties>();

    /** Values laid over every file loaded; null for none. */
    protected static Properties overrides = null;

    public Properties() {
        super();
    }

    public Properties(Map<String, String> m) {
        super(m);
    }

    /** Settings of the class named, from "<className>.properties"; empty if there is no such file. */
    public static Properties loadFromClassName(String className) {
        return loadProperties(className + ".properties", true);
    }

    /**
     * Settings of the class named, with overrides (may be null) laid over them, as the -D options
     * of a command line do.  Unless allowMissing is set, the settings file must exist.
     */
    public static Properties loadFromClassName(String className, Map<String, String> overrides,
            boolean allowMissing) {
        Properties p = loadProperties(className + ".properties", allowMissing);
        if (overrides != null) p.putAll(overrides);
        return p;
    }

    /** Reads the named settings file; throws if it can be found neither as a path nor on the classpath. */
    public static Properties loadProperties(String filename) {
        return loadProperties(filename, false);
    }

    /**
     * Reads the named settings file (see the class comment for where it is looked for) and lays
     * its per-file override over it.  When allowMissing is set, a missing file gives empty
     * settings (plus any override) instead of an exception.
     */
    public static Properties loadProperties(String filename, boolean allowMissing) {
        Properties p = new Properties();
        try {
            InputStream is = null;
            File f = new File(filename);
            if (f.isFile()) {
                is = new FileInputStream(f);
            } else {
                is = Properties.class.getClassLoader().getResourceAsStream(filename);
            }
            if (is != null) {
                try {
                    p.load(is);
                } finally {
                    is.close();
                }
            } else if (!allowMissing) {
                throw new RuntimeException("Properties file " + filename
                        + " not found in the working directory or on the classpath");
            } else {
                log.debug("No properties file " + filename + "; using empty settings");
            }
        } catch (IOException e) {
            throw new RuntimeException("Reading properties file " + filename, e);
        }
        synchronized (perFileOverrides) {
            Properties override = perFileOverrides.get(filename);
            if (override != null) p.putAll(override);
            if (overrides != null) p.putAll(overrides);
        }
        return p;
    }

    /** From now on, every settings file loaded gets these values laid over it.  Null removes them. */
    public static void setOverrides(Map<String, String> values) {
        synchronized (perFileOverrides) {
            overrides = values == null ? null : new Properties(values);
        }
    }

    /**
     * From now on, every load of the settings file filename (e.g. "a.b.C.properties") gets the
     * values of override laid over the values in the file.  A null override removes it.
     */
    public static void setPerFileOverride(String filename, Properties override) {
        synchronized (perFileOverrides) {
            if (override == null) perFileOverrides.remove(filename);
            else perFileOverrides.put(filename, new Properties(override));
        }
    }

    /** Adds the settings of a java.util.Properties-format stream, replacing equal keys. */
    public void load(InputStream is) throws IOException {
        java.util.Properties jp = new java.util.Properties();
        jp.load(is);
        for (String k : jp.stringPropertyNames()) put(k, jp.getProperty(k));
    }

    /** Adds all of other's settings, replacing equal keys. */
    public void load(Properties other) {
        putAll(other);
    }

    public Iterable<String> getPropertyNames() {
        return new ArrayList<String>(keySet());
    }

    public String getProperty(String key) {
        return get(key);
    }

    public String getProperty(String key, String defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : v;
    }

    public void setProperty(String key, Object value) {
        put(key, value == null ? null : value.toString());
    }

    /**
     * The settings whose keys start with prefix.  With removePrefix, the prefix is cut off their
     * keys ("components.1" -> "1").
     */
    public Properties filterProperties(String prefix, boolean removePrefix) {
        Properties p = new Properties();
        for (Map.Entry<String, String> e : entrySet()) {
            if (e.getKey().startsWith(prefix))
                p.put(removePrefix ? e.getKey().substring(prefix.length()) : e.getKey(), e.getValue());
        }
        return p;
    }

    /** Value that must be there: a missing key is an error. */
    protected String getRequired(String key) {
        String v = get(key);
        if (v == null) throw new RuntimeException("No value for property \"" + key + "\"");
        return v.trim();
    }

    /** "true" (any case) is true; any other value, or a missing key, is false. */
    public boolean getPropertyBooleanValue(String key) {
        return Boolean.parseBoolean(getProperty(key, "false").trim());
    }

    public Boolean getPropertyBooleanValue(String key, Boolean defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Boolean.valueOf(Boolean.parseBoolean(v.trim()));
    }

    public int getPropertyIntegerValue(String key) {
        return Integer.parseInt(getRequired(key));
    }

    public Integer getPropertyIntegerValue(String key, Integer defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Integer.valueOf(v.trim());
    }

    public long getPropertyLongValue(String key) {
        return Long.parseLong(getRequired(key));
    }

    public Long getPropertyLongValue(String key, Long defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Long.valueOf(v.trim());
    }

    public double getPropertyDoubleValue(String key) {
        return Double.parseDouble(getRequired(key));
    }

    public Double getPropertyDoubleValue(String key, Double defaultValue) {
        String v = get(key);
        return v == null ? defaultValue : Double.valueOf(v.trim());
    }

    public boolean getPropertyBooleanValue(String key, boolean defaultValue) {
        return getPropertyBooleanValue(key, Boolean.valueOf(defaultValue)).booleanValue();
    }

    public int getPropertyIntegerValue(String key, int defaultValue) {
        return getPropertyIntegerValue(key, Integer.valueOf(defaultValue)).intValue();
    }

    public long getPropertyLongValue(String key, long defaultValue) {
        return getPropertyLongValue(key, Long.valueOf(defaultValue)).longValue();
    }

    public double getPropertyDoubleValue(String key, double defaultValue) {
        return getPropertyDoubleValue(key, Double.valueOf(defaultValue)).doubleValue();
    }

    /** A comma-separated list value, items trimmed; null if the key is missing. */
    public String[] getPropertyValueArray(String key) {
        String v = get(key);
        if (v == null) return null;
        List<String> items = new ArrayList<String>();
        for (String s : v.split(",")) {
            if (s.trim().length() > 0) items.add(s.trim());
        }
        return items.toArray(new String[items.size()]);
    }

    public int[] getPropertyIntegerValueArray(String key) {
        String[] s = getPropertyValueArray(key);
        if (s == null) throw new RuntimeException("No value for property \"" + key + "\"");
        int[] a = new int[s.length];
        for (int i = 0; i < s.length; i++) a[i] = Integer.parseInt(s[i]);
        return a;
    }

    public double[] getPropertyDoubleValueArray(String key) {
        String[] s = getPropertyValueArray(key);
        if (s == null) throw new RuntimeException("No value for property \"" + key + "\"");
        double[] a = new double[s.length];
        for (int i = 0; i < s.length; i++) a[i] = Double.parseDouble(s[i]);
        return a;
    }
}
