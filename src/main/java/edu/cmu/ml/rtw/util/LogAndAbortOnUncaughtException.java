/*
 * Thread.UncaughtExceptionHandler that logs the failure as fatal, passes the exception message to
 * Utility.send when an address is set, and then ends the whole JVM with exit status 3. One shared
 * instance is handed out; the address is static, so setting it changes the behavior of that
 * instance.
 */
package edu.cmu.ml.rtw.util;

import org.apache.log4j.Logger;

public class LogAndAbortOnUncaughtException implements Thread.UncaughtExceptionHandler {
	protected static Logger log = Logger.getLogger(LogAndAbortOnUncaughtException.class);
	protected static LogAndAbortOnUncaughtException instance = new LogAndAbortOnUncaughtException();
	protected static String emailAddress = null;

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		log.fatal("Uncaught exception from thread " + t.getName() + ".  Aborting all threads!", e);
		if (emailAddress!=null && emailAddress.trim().length()>0) {
			log.info("Sending email report to: " + emailAddress);
			Utility.send(emailAddress, emailAddress, "Error report", e.getMessage());
		}
		System.exit(3);
	}
	
	public static void setEmailAddress(String addr) {
		emailAddress = addr;
	}
	
	public static LogAndAbortOnUncaughtException getInstance() {
		return instance;
	}
	
	public static LogAndAbortOnUncaughtException getInstance(String addr) {
		setEmailAddress(addr);
		return getInstance();
	}
}
