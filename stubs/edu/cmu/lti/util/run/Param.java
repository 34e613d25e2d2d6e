// Stand-in for the PRA library's global settings (edu.cmu.lti, not served by any registry).
package edu.cmu.lti.util.run;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/** Global key=value settings the learners read, from a conf file and overrides. */
public class Param {
    public static String path_proj = ".";
    protected static Map<String, String> values = new HashMap<String, String>();

    /** "k=v,k=v" */
    public static synchronized void overwrite(String s) {
        for (String kv : s.split(",")) put(kv);
    }

    /** Lines "k=v"; lines starting with '#' or white space are comments. */
    public static synchronized void overwriteFrom(String file) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            for (String line = br.readLine(); line != null; line = br.readLine())
                if (!line.isEmpty() && !line.startsWith("#") && !Character.isWhitespace(line.charAt(0))) put(line);
            br.close();
        } catch (Exception e) {
            throw new RuntimeException("overwriteFrom(\"" + file + "\")", e);
        }
    }

    protected static void put(String kv) {
        int i = kv.indexOf('=');
        if (i > 0) values.put(kv.substring(0, i).trim(), kv.substring(i + 1).trim());
    }

    public static synchronized String get(String key, String def) {
        String v = values.get(key);
        return v == null ? def : v;
    }
}
