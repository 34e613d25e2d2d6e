package edu.cmu.ml.rtw.tinkertoy;

import edu.cmu.ml.rtw.kb.KBfromTextFile;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs batches of components on one KB and iteration.  The toys of a batch run side by side, each
 * in its own JVM (at most maxConcurrent at a time; zero or less means all at once), and open the KB
 * read-only; when all have finished, the Theo commands of those that succeeded are applied to the
 * KB in the order the names were given, so that the next batch sees them.  A toy that fails is logged and its
 * commands are left out; the caller can look at each invoker's getException.
 */
public class TinkerToysInvoker
{
    private static Logger log = Logger.getLogger(TinkerToysInvoker.class);

    protected String kbLocation;
    protected int iteration;
    protected String runID;
    protected int maxConcurrent;
    /** The log each toy writes, <logName>.log; null: the toy's own name. */
    protected String logName = null;

    public TinkerToysInvoker(String kbLocation, int iteration, String runID, int maxConcurrent)
    {
        this.kbLocation = kbLocation;
        this.iteration = iteration;
        this.runID = runID;
        this.maxConcurrent = maxConcurrent;
    }

    public TinkerToyInvoker run(String name, Properties overrides)
    {
        return run(Collections.singletonList(name), name, overrides).get(0);
    }

    public List<TinkerToyInvoker> run(List<String> names, String batchName, Properties overrides)
    {
        Timer t = new Timer();
        t.start();
        List<TinkerToyInvoker> toys = new ArrayList<TinkerToyInvoker>();
        for (String name : names)
        {
            if (name.trim().length() == 0)
                continue;
            TinkerToyInvoker toy = new TinkerToyInvoker(name.trim(), iteration, runID);
            toy.overrideKBLocation(kbLocation);
            toy.overrideProperties(overrides);
            if (logName != null)
                toy.logName = logName;
            toys.add(toy);
        }
        log.info(iteration + ": Running batch " + batchName + " of " + toys.size() + " TinkerToys");
        if (toys.isEmpty())
            return toys;

        boolean wasOpen = KbManipulation.isDbOpen();
        int threads = maxConcurrent > 0 ? Math.min(maxConcurrent, toys.size()) : toys.size();
        ExecutorService pool = Executors.newFixedThreadPool(threads);
        try
        {
            for (TinkerToyInvoker toy : toys)
                pool.execute(toy);
            pool.shutdown();
            while (!pool.awaitTermination(1, TimeUnit.MINUTES))
                log.debug("Waiting for batch " + batchName);
        }
        catch (InterruptedException e)
        {
            pool.shutdownNow();
            throw new RuntimeException("Interrupted while running batch " + batchName, e);
        }

        // Apply the outputs to the KB
        if (wasOpen)
            KbUtility.setReadWrite();
        else
            KbManipulation.setDbFilePath(kbLocation, false);
        try
        {
            for (TinkerToyInvoker toy : toys)
            {
                if (toy.getException() != null)
                {
                    log.error(iteration + ": Not applying the output of " + toy.getName() + " because it failed");
                    continue;
                }
                String tcf = toy.getTheoCommandsOutputFile();
                if (!new File(tcf).exists())
                    continue;
                log.info(iteration + ": Applying " + tcf + " to " + kbLocation);
                KBfromTextFile.kbFromRTWPutValueTheoCommands(tcf);
            }
        }
        finally
        {
            if (wasOpen)
                KbUtility.setReadOnly();
            else
                KbManipulation.closeDBs();
        }
        log.info(iteration + ": Batch " + batchName + " took " + t.getElapsedTimeFracHr());
        return toys;
    }
}
