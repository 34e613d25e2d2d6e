package edu.cmu.ml.rtw.util.processexec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Runs an external command to its end in the calling thread.  The child's stdin is closed.  Its
 * stdout and stderr are copied to the given streams; when none are given they are logged line by
 * line to the given Logger (stdout as info, stderr as warn), or, when that is null too, copied to
 * System.out and System.err.
 */
public class QuickProcessExecutor implements Runnable {
    protected final List<String> command;
    protected final Logger logger;
    protected final OutputStream out;
    protected final OutputStream err;
    protected int exitStatus = -1;
    protected volatile IOException pumpError;
    /** Variables set in the child's environment, over those of this process. */
    public final Map<String, String> environment = new HashMap<String, String>();

    public QuickProcessExecutor(List<String> command, Logger logger) {
        this(command, logger, null, null);
    }

    public QuickProcessExecutor(List<String> command, Logger logger, OutputStream out, OutputStream err) {
        this.command = new ArrayList<String>(command);
        this.logger = logger;
        this.out = out;
        this.err = err;
    }

    /** Runs command and returns its exit status. */
    public static int exec(List<String> command, Logger logger) {
        return exec(command, logger, null, null);
    }

    /** Same as exec(command, logger). */
    public static int run(List<String> command, Logger logger) {
        return exec(command, logger);
    }

    /** Runs command with its stdout copied into out and its stderr into err; returns its exit status. */
    public static int exec(List<String> command, Logger logger, OutputStream out, OutputStream err) {
        QuickProcessExecutor qpe = new QuickProcessExecutor(command, logger, out, err);
        qpe.run();
        return qpe.getExitStatus();
    }

    /**
     * Runs the command to its end.  A command that cannot be started throws; a nonzero exit
     * status is logged and kept for getExitStatus().
     */
    @Override
    public void run() {
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.environment().putAll(environment);
            Process p = pb.start();
            p.getOutputStream().close();
            Thread errThread = pump(p.getErrorStream(), err, false);
            Thread outThread = pump(p.getInputStream(), out, true);
            exitStatus = p.waitFor();
            outThread.join();
            errThread.join();
            if (pumpError != null)
                throw new RuntimeException("Unable to copy output of " + command, pumpError);
            if (exitStatus != 0 && logger != null)
                logger.error(command + " exited with status " + exitStatus);
        } catch (IOException e) {
            throw new RuntimeException("Unable to run " + command, e);
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while running " + command, e);
        }
    }

    protected Thread pump(final InputStream is, final OutputStream os, final boolean isStdout) {
        Thread t = new Thread() {
            public void run() {
                try {
                    if (os == null && logger != null) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(is));
                        String line;
                        while ((line = r.readLine()) != null) {
                            if (isStdout) logger.info(line);
                            else logger.warn(line);
                        }
                    } else {
                        OutputStream dst = os != null ? os : (isStdout ? System.out : System.err);
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = is.read(buf)) > 0) dst.write(buf, 0, n);
                        dst.flush();
                    }
                } catch (IOException e) {
                    if (logger != null) logger.warn("Reading output of " + command, e);
                    pumpError = e;
                    byte[] skip = new byte[8192];
                    try {
                        while (is.read(skip) >= 0) { }
                    } catch (IOException ignored) {
                    }
                }
            }
        };
        t.start();
        return t;
    }

    /** Exit status of the last run, -1 before any. */
    public int getExitStatus() {
        return exitStatus;
    }

    @Override
    public String toString() {
        return command.toString();
    }
}
