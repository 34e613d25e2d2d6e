package edu.cmu.ml.rtw.mapred.pt.misc;

/**
 * Reports a message of the pattern-mining runs on standard error.
 */
public class Log
{
	public static void send(String message)
	{
		System.err.println(message);
	}
}
