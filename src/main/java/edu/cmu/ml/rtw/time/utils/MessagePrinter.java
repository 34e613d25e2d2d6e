package edu.cmu.ml.rtw.time.utils;

/**
 * Console messages of the time tools; PrintAndDie reports a fatal problem and ends the program.
 */
public class MessagePrinter {

    public static void Print(String msg) {
        System.out.println(msg);
    }

    public static void PrintAndDie(String msg) {
        System.err.println(msg);
        System.exit(1);
    }
}
