package edu.cmu.ml.rtw.seal;

import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SEAL specific command line interface.
 * 
 * Works for both starting and stopping SEAL.
 */
public class MartignySEALStartStop 
{

	private static Logger log = Logger.getLogger(MartignySEALStartStop.class);
	
	private String sealServer; 
	private String sealRestartUser;
	
	public MartignySEALStartStop(String sealServer, String sealRestartUser){
		this.sealServer = sealServer;
		this.sealRestartUser = sealRestartUser;
	}
	
	/**
	 * With a null or empty restart user, nothing is run. Both methods always return true, and the
	 * ssh exit status is not checked.
	 */
	public boolean startSEAL() {
		if (sealRestartUser!=null && sealRestartUser.length()>0) {
			// Pass user and server as separate arguments so no shell interprets them
			List<String> command = Arrays.asList("ssh", "-n", "-i", "data/keys/tomcat_startup", "-l", sealRestartUser, sealServer);
			QuickProcessExecutor.exec(command, log, System.out, System.err);
		} 
		return true;
	}

	public boolean shutdownSEAL() {

		if (sealRestartUser!=null && sealRestartUser.length()>0) {
			// Pass user and server as separate arguments so no shell interprets them
			List<String> errmsg = Arrays.asList("ssh", "-n", "-i", "data/keys/tomcat_shutdown", "-l", sealRestartUser, sealServer);
			QuickProcessExecutor.exec(errmsg, log, System.out, System.err);
		}
		return true;
	}
	
}
