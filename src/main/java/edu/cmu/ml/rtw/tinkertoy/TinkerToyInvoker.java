package edu.cmu.ml.rtw.tinkertoy;

import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.processexec.QuickProcessExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One run of one component, by its component name.  Names map to TinkerToy classes through the
 * settings file edu.cmu.ml.rtw.tinkertoy.TinkerToyInvoker.properties (name=class, e.g.
 * MBL=edu.cmu.ml.rtw.mbl.MBLCore); a name that is not listed there is taken as a class name.
 * The toy runs in a JVM of its own (src/scripts/invoke.pl, from the working folder, on this JVM's
 * classpath) with the overrides as -D settings, logs to <logName>.log (log4j.properties), and writes
 * its Theo commands to NELL.<runID>.<iteration>.<name>.tcf unless told otherwise.
 */
public class TinkerToyInvoker implements Runnable
{
    private static Logger log = Logger.getLogger(TinkerToyInvoker.class);

    protected String ttName;
    protected int iteration;
    protected String runID;
    protected Properties overrides = new Properties();
    protected String theoCommandsOutputFile;
    protected String kbLocation = null;
    protected String logName;
    protected Exception exception = null;

    public TinkerToyInvoker(String ttName, int iteration, String runID)
    {
        this.ttName = ttName;
        this.iteration = iteration;
        this.runID = runID;
        this.logName = ttName;
        this.theoCommandsOutputFile = String.format("NELL.%s.%03d.%s.tcf", runID, iteration, ttName);
    }

    /**
     * The class of the TinkerToy that the component name names.
     */
    public static String getClassName(String ttName)
    {
        Properties registry = Properties.loadFromClassName(TinkerToyInvoker.class.getName());
        return registry.getProperty(ttName, ttName);
    }

    public void overrideProperties(Properties properties)
    {
        if (properties != null)
            overrides.putAll(properties);
    }

    public void overrideTheoCommandsOutputFile(String theoCommandsOutputFile)
    {
        this.theoCommandsOutputFile = theoCommandsOutputFile;
    }

    public void overrideKBLocation(String kbLocation)
    {
        this.kbLocation = kbLocation;
    }

    /**
     * Runs the toy to the end.  A failure (a nonzero exit) is logged and kept for getException
     * instead of thrown.
     */
    public void run()
    {
        exception = null;
        try
        {
            List<String> command = new ArrayList<String>();
            command.add("src/scripts/invoke.pl");
            command.add("-Drtw.log=" + logName);
            command.add(getClassName(ttName));
            for (Map.Entry<String,String> e : overrides.entrySet())
                if (e.getValue() != null) // unset, as getProperty reads a null
                    command.add("-D" + e.getKey() + "=" + e.getValue());
            command.add(Integer.toString(iteration));
            command.add(kbLocation == null ? "" : kbLocation);
            command.add(ttName);
            command.add(runID);
            command.add(theoCommandsOutputFile);
            QuickProcessExecutor qpe = new QuickProcessExecutor(command, null);
            qpe.environment.put("RTW_CLASSPATH", System.getProperty("java.class.path"));
            log.info("Running " + qpe);
            qpe.run();
            if (qpe.getExitStatus() != 0)
                throw new RuntimeException(command + " exited with status " + qpe.getExitStatus());
        }
        catch (Throwable e)
        {
            log.error("TinkerToy " + ttName + " failed on iteration " + iteration, e);
            exception = (e instanceof Exception) ? (Exception)e : new RuntimeException(e);
        }
    }

    public Exception getException()
    {
        return exception;
    }

    public String getName()
    {
        return ttName;
    }

    public String getTheoCommandsOutputFile()
    {
        return theoCommandsOutputFile;
    }
}
