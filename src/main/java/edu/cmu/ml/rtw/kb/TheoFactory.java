package edu.cmu.ml.rtw.kb;

import edu.cmu.ml.rtw.util.Properties;

/**
 * Opens Theo KBs.  The store format is "n4j" (an embedded Neo4j directory, N4JTheo0) or "tch"
 * (the Tokyo Cabinet KB file, TCHTheo0); without one given, the "kbFormat" setting of
 * MBLExecutionManager.properties is used, else "n4j".
 */
public class TheoFactory {
    public static Theo0 openTheo0(String location, boolean readOnly, boolean createFlag, String format) {
        if (format == null)
            format = Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager")
                .getProperty("kbFormat", "n4j");
        if (format.equals("n4j"))
            return new N4JTheo0(location, readOnly, createFlag);
        if (format.equals("tch"))
            return new TCHTheo0(location, readOnly, createFlag);
        throw new RuntimeException("No Theo0 store for KB format \"" + format + "\"");
    }

    public static Theo1 openTheo1(String location, boolean readOnly, boolean createFlag, String format) {
        return new Theo1(openTheo0(location, readOnly, createFlag, format));
    }
}
