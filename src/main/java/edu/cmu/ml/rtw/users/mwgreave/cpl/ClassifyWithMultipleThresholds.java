/*
 * Runs trained learners against several posterior thresholds at once and logs what each run
 * reports. Properties are read and checked first. Then a parent CPL is built, and its category
 * learner, its relation learner or both are trained according to runType. One core per learner is
 * made for every threshold line in the file. Each core is wrapped in a Callable, the whole list
 * goes to a fixed thread pool, and results are logged in list order once every task ends. The
 * three phases share the fields below and must run in the order tinkerToyRun calls them.
 */
package edu.cmu.ml.rtw.users.mwgreave.cpl;

import edu.cmu.ml.rtw.tinkertoy.TinkerToy;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.users.mwgreave.util.IO;
import edu.cmu.ml.rtw.users.mwgreave.util.WSpace;
import edu.cmu.ml.rtw.util.Properties;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class ClassifyWithMultipleThresholds implements TinkerToy{
	protected static Logger log = Logger.getLogger(ClassifyWithMultipleThresholds.class);



	protected Properties props;
	protected String posteriorThresoldsFile;
	/**
	 * One task per learner per threshold, in file order; filled by constructDataStructures and run
	 * as a single batch.
	 */
	protected List<RunCPLCore> manyPosteriorCPLs;
	protected ExecutorService wPool;
	protected int numberOfWorkerThreads;
	protected int runType;
	/**
	 * Parent object whose trained learners every core is built on; each core is an inner-class
	 * instance of it.
	 */
	protected CPL papaCPL;

	/**
	 * Adapts a core to a Callable so the pool can run it; the string its performance method
	 * returns becomes the Future value that is later logged.
	 */
	public class RunCPLCore implements Callable<String>{
		public CPL.CPLCore c;
		public RunCPLCore(CPL.CPLCore c){
			this.c = c;
		}
		public String call() throws Exception{
			return c.extractAndDisplayPerformance();
		}
	}

	public void tinkerToyRun(TinkerToyServices tts) throws Exception{
		log.debug("in tinkerToyRun");
		// Order matters: the pool size, run type and threshold path read here are used by the next
		// two calls.
		parseVerifyInitalizePropertiesDependent(tts);
		constructDataStructures(tts);
		runClassifyWithMultipleThresholds();
	}



	public void constructDataStructures(TinkerToyServices tts) throws Exception{
		log.debug("in constructDataStructures");
		// The pool size was already checked to be at least 1, so the pool never gets a zero or
		// negative count.
		wPool = Executors.newFixedThreadPool(numberOfWorkerThreads);
		papaCPL = new CPL(tts, tts.getProperties());
		// Training happens once, before any threshold is read, so every core built below starts
		// from the same trained learners.
		switch(runType){
		case(0):{
			log.info("*** *** *** CATEGORY LEARNING ONLY *** *** ***");
			papaCPL.categoryCPL.getToTrainedState();
			break;
		}
		case(1):{
			log.info("*** *** *** RELATION LEARNING ONLY *** *** ***");
			papaCPL.relationCPL.getToTrainedState();
			break;
		}
		case(2):{
			log.info("*** *** *** CATEGORY & RELATION LEARNING *** *** ***");
			papaCPL.categoryCPL.getToTrainedState();
			papaCPL.relationCPL.getToTrainedState();
			break;
		}
		default:{
			String error = "Undefined running type:\t" + runType;
			log.fatal(error);
			throw new RuntimeException(error);
		}
		}
		manyPosteriorCPLs = new ArrayList<RunCPLCore>();
		BufferedReader br = null;
		try{
			br = IO.reader(posteriorThresoldsFile);
			String line;
			while((line = br.readLine())!= null){
				// One threshold per line; a blank or non-numeric line throws
				// NumberFormatException, which the IOException handler below does not catch.
				double posterior = Double.parseDouble(line);
				log.info("Will run an experiment with posterior threshold:\t" +posterior);
				CPL.CPLCore nuCPLCore;
				switch(runType){
				case(0):{
					nuCPLCore = papaCPL.new CPLCore(papaCPL.categoryCPL);
					nuCPLCore.minPosterior = posterior;
					manyPosteriorCPLs.add(new RunCPLCore(nuCPLCore));
					continue;
				}
				case(1):{
					nuCPLCore = papaCPL.new CPLCore(papaCPL.relationCPL);
					nuCPLCore.minPosterior  = posterior;
					manyPosteriorCPLs.add(new RunCPLCore(nuCPLCore));
					continue;
				}
				// Both learners get the same threshold, so a file of 3 lines under runType 2
				// yields 6 tasks, with category before relation for each line.
				case(2):{
					nuCPLCore = papaCPL.new CPLCore(papaCPL.categoryCPL);
					nuCPLCore.minPosterior  = posterior;
					manyPosteriorCPLs.add(new RunCPLCore(nuCPLCore));
					nuCPLCore = papaCPL.new CPLCore(papaCPL.relationCPL);
					nuCPLCore.minPosterior = posterior;
					manyPosteriorCPLs.add(new RunCPLCore(nuCPLCore));
					continue;
				}
				default:{
					String error = "Undefined running type:\t" + runType;
					log.fatal(error);
					throw new RuntimeException(error);
				}
				}
			}
		}
		catch(IOException ioe){
			String error = "[IOException encountered when readning from:" +
			posteriorThresoldsFile + "]\n" + ioe.getMessage();
			ioe.printStackTrace();
			log.fatal(error);
			throw new RuntimeException(error);
		}
		finally{
			if(br != null){
				try{
					br.close();
				}
				catch(IOException closeException){
					log.warn("Could not close " + posteriorThresoldsFile + ":\t" + closeException.getMessage());
				}
			}
		}
		log.debug("exiting constructDataStructures");
	}

	public void runClassifyWithMultipleThresholds(){
		log.debug("in runClassifyWithMultipleThresholds");
		try{
			// Blocks until every task ends; the futures come back in the same order as the task
			// list.
			List<Future<String>> results = wPool.invokeAll(manyPosteriorCPLs);
			// Every task is done here; the idle workers end, so a failed task cannot keep the JVM up.
			wPool.shutdown();
			for(int i=0; i<results.size();i++){
				// get does not wait here; if a task threw, its ExecutionException stops the loop,
				// so results after it are not logged.
				log.info(results.get(i).get());
			}
		}
		catch(InterruptedException ie){
			String err = "[InterruptedException encountered in runClassifyWithMultipleThresholds: could not complete set of tasks.]\n"
				+ ie.getMessage();
			log.fatal(err);
			ie.printStackTrace();
			throw new RuntimeException(err);
		}
		catch(ExecutionException ee){
			String err = "[ExecutionException encountered in runClassifyWithMultipleThresholds: could not retrieve value of completed task.]\n"
				+ ee.getMessage();
			log.fatal(err);
			ee.printStackTrace();
			throw new RuntimeException(err);
		}
		log.info("Done running experiments.");
	}


	public void parseVerifyInitalizePropertiesDependent(TinkerToyServices tts){
		log.debug("in parseVerifyInitalizePropertiesDependent");
		props = tts.getProperties();
		// Collects every problem so they are all reported in one exception; once it is checked
		// empty, it is reused for the startup summary.
		StringBuilder sb = new StringBuilder();

		numberOfWorkerThreads = props.getPropertyIntegerValue("numberOfWorkerThreads", 1);
		sb.append(numberOfWorkerThreads<1 ? "numberOfWorkerThreads ("+numberOfWorkerThreads+") must be >= 1\n": "");

		// 0 learns categories only, 1 relations only, 2 both; any other value is refused later.
		runType = props.getPropertyIntegerValue("runType", 0);

		posteriorThresoldsFile = props.getProperty("posteriorThresoldsFile");
		sb.append(!WSpace.fileExists(posteriorThresoldsFile) ? "posteriorThresoldsFile:\t" + posteriorThresoldsFile + "\tdoes not exist\n" : "");

		if(sb.length() > 0){
			log.fatal(sb.toString());
			throw new RuntimeException(sb.toString());
		}
		sb.append("Using worker pool thread with these number of workers:\t" + numberOfWorkerThreads + "\n");
		sb.append("Running experiments as described in the newline-deliminted file at:\t" +
				posteriorThresoldsFile +"\n");
		log.info(sb.toString());
	}


	public String getName(){
		return "ClassifyWithMultipleThresholds";
	}




	public static void main(String args[]){
		System.out.println("Starting ClassifyWithMultipleThresholds.");
		log.setLevel((Level) Priority.DEBUG);
		TinkerToyServices.runTinkerToy(new ClassifyWithMultipleThresholds(), args);
		System.out.println("Exiting ClassifyWithMultipleThresholds.");
		// Ends the process with status 0 once the run returns.
		System.exit(0);
	}



}
