/*
 * Launcher for relation CPL: main hands a new instance and the arguments to TinkerToyServices, and
 * tinkerToyRun builds a CPL, loads its relation properties and calls the relation core.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class NBayesRelationCPL implements TinkerToy {
	protected Logger log = Logger.getLogger(  NBayesRelationCPL.class );
	
	public void tinkerToyRun(TinkerToyServices tts) throws Exception {
		log.setLevel((Level) Priority.DEBUG);
		
		CPL main = new CPL();
		// Properties are parsed and checked before the relation core is requested.
		main.parseVerifyUseRelationProperties(tts);
		CPL.CPLCore relationCPL = main.getRelationCPLCore();
		
		// Run Relation-CPL
		relationCPL.call(); 
	}
	
	public static void main(String[] args) {
		TinkerToyServices.runTinkerToy(new NBayesRelationCPL(), args);
	}
}
