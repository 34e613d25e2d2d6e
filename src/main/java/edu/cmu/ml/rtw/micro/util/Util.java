package edu.cmu.ml.rtw.micro.util;

public class Util {

    /** Prints the JVM's used, free and total memory (MB) to stderr. */
    public static void printMemUsage() {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024 * 1024;
        System.err.println("Memory used: " + (rt.totalMemory() - rt.freeMemory()) / mb + "MB, free: "
                + rt.freeMemory() / mb + "MB, total: " + rt.totalMemory() / mb + "MB, max: " + rt.maxMemory() / mb + "MB");
    }
}
