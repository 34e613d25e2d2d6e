package edu.cmu.ml.rtw.tinkertoy;

import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Starts top-level TinkerToys (NELLLearn, NELLUpdate, ...) in the background on the working KB
 * named by workingKbFilePath in MBLExecutionManager's settings, each applying its output to the
 * KB when done, and waits for them.
 */
public class TinkerToyManager
{
    private static Logger log = Logger.getLogger(TinkerToyManager.class);

    protected String runID;
    protected String kbLocation;
    protected ExecutorService pool = Executors.newCachedThreadPool();
    protected List<Future<TinkerToyInvoker>> running = new ArrayList<Future<TinkerToyInvoker>>();
    protected List<String> runningNames = new ArrayList<String>();

    public TinkerToyManager(String runID)
    {
        this.runID = runID;
        this.kbLocation = Properties.loadFromClassName("edu.cmu.ml.rtw.mbl.MBLExecutionManager")
                .getProperty("workingKbFilePath");
    }

    public void invokeAsync(String name, int iteration)
    {
        invokeAsync(name, iteration, null);
    }

    public synchronized void invokeAsync(final String name, int iteration, final Properties overrides)
    {
        log.info(iteration + ": Starting " + name);
        final TinkerToysInvoker tti = new TinkerToysInvoker(kbLocation, iteration, runID, 1);
        // The top-level toys log with the driver, into MBL.log
        tti.logName = "MBL";
        running.add(pool.submit(() -> tti.run(name, overrides)));
        runningNames.add(name);
    }

    /**
     * Waits for everything started so far.  Unless ignoreFailures is set, a toy that failed
     * makes this throw once all have finished.
     */
    public synchronized void waitForAll(boolean ignoreFailures)
    {
        RuntimeException failure = null;
        for (int i = 0; i < running.size(); i++)
        {
            Exception e;
            try
            {
                e = running.get(i).get().getException();
            }
            catch (ExecutionException ee)
            {
                Throwable c = ee.getCause();
                e = (c instanceof Exception) ? (Exception)c : new RuntimeException(c);
            }
            catch (InterruptedException ie)
            {
                throw new RuntimeException("Interrupted while waiting for " + runningNames.get(i), ie);
            }
            if (e != null)
            {
                log.error("TinkerToy " + runningNames.get(i) + " failed", e);
                if (failure == null)
                    failure = new RuntimeException("TinkerToy " + runningNames.get(i) + " failed", e);
            }
        }
        running.clear();
        runningNames.clear();
        if (failure != null && !ignoreFailures)
            throw failure;
    }
}
