package edu.cmu.ml.rtw.tinkertoy;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.KbUtility;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWPutValueCommand;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.kb.TheoCommandOutputStream;
import edu.cmu.ml.rtw.kb.TheoCommandsFileWriter;
import edu.cmu.ml.rtw.util.Properties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * What a running TinkerToy is given: its iteration, KB, name, run ID, settings and the stream its
 * Theo commands go to.  The KB is opened read-only for the run unless it is already open; the
 * commands are applied to the KB afterwards by whoever started the toy (TinkerToysInvoker).
 *
 * Commandline of a TinkerToy's main:
 *   [-Dkey=value ...] <iteration> <kbLocation> <ttName> <runID> <theoCommandsOutputFile>
 * where -D adds to / overrides settings in the toy's properties file (<toy class>.properties) and in
 * every other settings file the run loads.
 */
public class TinkerToyServices
{
    private static Logger log = Logger.getLogger(TinkerToyServices.class);

    protected int iteration;
    protected String kbLocation;
    protected String ttName;
    protected String runID;
    protected String theoCommandsOutputFile;
    protected TinkerToy tt;
    protected Properties properties;
    protected String dateString;
    protected TheoCommandOutputStream tcos = null;
    protected boolean openedKB = false;

    public TinkerToyServices()
    {
    }

    /**
     * The toy's settings are those of its own properties file with the given properties laid
     * over them; until shutdown, they are laid over every other settings file loaded too.
     */
    public void initialize(int iteration, String kbLocation, String ttName, String runID,
            String theoCommandsOutputFile, TinkerToy tt, Map<String,String> properties)
    {
        this.iteration = iteration;
        this.kbLocation = kbLocation;
        this.ttName = ttName;
        this.runID = runID;
        this.theoCommandsOutputFile = theoCommandsOutputFile;
        this.tt = tt;
        this.dateString = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        Properties.setOverrides(properties);
        this.properties = Properties.loadFromClassName(tt.getClass().getName());

        if (kbLocation != null && !kbLocation.equals("") && !KbManipulation.isDbOpen())
        {
            KbManipulation.setDbFilePath(kbLocation, true);
            openedKB = true;
        }
    }

    /**
     * Writes one slot of this run's history event (see KbUtility) to the Theo commands output.
     */
    protected void writeHistory(String slot, RTWValue value)
    {
        RTWPutValueCommand cmd = new RTWPutValueCommand(slot, KbManipulation.getLoc(getNELLHistoryEventEntity()), value,
                1.0, ttName, SourceProb.AgentType.GOLD, dateString, iteration, "");
        cmd.setEntityIsLiteral(false);
        cmd.setValueIsLiteral(false);
        tcos.write(cmd);
    }

    /**
     * Ends the history event of a run that finished, so that applying its Theo commands records
     * in the KB that ttName ran at this iteration (KbUtility.getGreatestIterationForAgent).  The
     * event is begun when the output is opened, so commands applied only in part leave an event
     * without an iteration.
     */
    protected void recordHistoryEvent()
    {
        getTheoCommandOutputStream();
        writeHistory("iteration", new RTWIntegerValue(iteration));
    }

    /**
     * Closes the Theo commands output, drops the overrides, and closes the KB if initialize opened it.
     */
    public void shutdown()
    {
        Properties.setOverrides(null);
        if (tcos != null)
        {
            tcos.close();
            tcos = null;
        }
        if (openedKB)
        {
            KbManipulation.closeDBs();
            openedKB = false;
        }
    }

    public int getIteration()
    {
        return iteration;
    }

    public String getKBLocation()
    {
        return kbLocation;
    }

    public String getTTName()
    {
        return ttName;
    }

    public String getRunID()
    {
        return runID;
    }

    public String getDateString()
    {
        return dateString;
    }

    public Properties getProperties()
    {
        return properties;
    }

    /**
     * The stream the toy's Theo commands go to: the theoCommandsOutputFile, opened on first use.
     */
    public synchronized TheoCommandOutputStream getTheoCommandOutputStream()
    {
        if (tcos == null)
        {
            tcos = new TheoCommandsFileWriter(theoCommandsOutputFile);
            writeHistory("generalizations", new RTWStringValue(KbUtility.HISTORY_EVENT));
            writeHistory("eventAgent", new RTWStringValue(ttName));
            writeHistory("dateString", new RTWStringValue(dateString));
        }
        return tcos;
    }

    /**
     * The KB entity that records this run of this toy (its agent, iteration and date).
     */
    public String getNELLHistoryEventEntity()
    {
        return String.format("nellhistoryevent_%s_%03d_%s", runID, iteration, ttName).toLowerCase()
                .replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * Runs tt with the given settings overrides, shutting the services down afterwards.
     */
    public static void runTinkerToy(TinkerToy tt, int iteration, String kbLocation, String ttName,
            String runID, String theoCommandsOutputFile, Map<String,String> properties)
    {
        TinkerToyServices tts = new TinkerToyServices();
        tts.initialize(iteration, kbLocation, ttName, runID, theoCommandsOutputFile, tt, properties);
        log.info("Running " + ttName + " (" + tt.getClass().getName() + ") for iteration " + iteration
                + " on " + kbLocation + ", writing " + theoCommandsOutputFile);
        try
        {
            tt.tinkerToyRun(tts);
            tts.recordHistoryEvent();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException("TinkerToy " + ttName + " failed", e);
        }
        finally
        {
            tts.shutdown();
        }
    }

    /**
     * Runs tt from the commandline arguments described in the class comment.
     */
    public static void runTinkerToy(TinkerToy tt, String[] args)
    {
        Map<String,String> overrides = new HashMap<String,String>();
        int i = 0;
        for (; i < args.length && args[i].startsWith("-D"); i++)
        {
            // Split at the first "=" only, so "-Da=b=c" sets a to "b=c".
            String[] kv = args[i].substring(2).split("=", 2);
            if (kv.length != 2 || kv[0].isEmpty())
                throw new IllegalArgumentException("Unparsable property override \"" + args[i] + "\"");
            overrides.put(kv[0], kv[1]);
        }
        if (args.length - i != 5)
            throw new IllegalArgumentException("Usage: " + tt.getClass().getName()
                    + " [-Dkey=value ...] <iteration> <kbLocation> <ttName> <runID> <theoCommandsOutputFile>");
        runTinkerToy(tt, Integer.parseInt(args[i]), args[i+1], args[i+2], args[i+3], args[i+4], overrides);
    }
}
