package edu.cmu.ml.rtw.util.processexec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Keeps one external process running and talks to it line by line: feedInput() queues lines,
 * sendInput() writes them to the process's stdin, and each line the process writes to stdout or
 * stderr is handed, from a reader thread, to processStdOut() or processStdErr().
 */
public abstract class IncrementalInputProcessExecutor {
    protected ProcessConfig config;
    protected Process process;
    protected Writer stdin;
    protected final StringBuilder inputBuffer = new StringBuilder();
    protected Thread outThread, errThread;

    protected void setConfig(ProcessConfig config) {
        this.config = config;
    }

    /** Called with each line (without its line end) the process writes to stdout. */
    protected abstract void processStdOut(String line);

    /** Called with each line (without its line end) the process writes to stderr. */
    protected abstract void processStdErr(String line);

    /** Starts the process and the threads reading its output. */
    public void kickOff() {
        try {
            ProcessBuilder pb = new ProcessBuilder(config.getCommand());
            if (config.getWorkingDir() != null && config.getWorkingDir().length() > 0)
                pb.directory(new File(config.getWorkingDir()));
            process = pb.start();
            stdin = new OutputStreamWriter(process.getOutputStream(), config.getCharset());
            outThread = reader(process.getInputStream(), true);
            errThread = reader(process.getErrorStream(), false);
        } catch (IOException e) {
            throw new RuntimeException("Unable to start " + config, e);
        }
    }

    protected Thread reader(final InputStream is, final boolean isStdOut) throws IOException {
        final BufferedReader r = new BufferedReader(new InputStreamReader(is, config.getCharset()));
        Thread t = new Thread(config.getName() + (isStdOut ? " stdout" : " stderr")) {
            public void run() {
                try {
                    for (String line; (line = r.readLine()) != null; ) {
                        if (isStdOut) processStdOut(line);
                        else processStdErr(line);
                    }
                } catch (IOException e) {
                    processStdErr("Reading output of " + config.getName() + ": " + e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Queues input followed by a line end; nothing is written before sendInput(). */
    public synchronized void feedInput(String input) {
        inputBuffer.append(input).append('\n');
    }

    /** Writes the queued input to the process and flushes it. */
    public synchronized void sendInput() {
        try {
            stdin.write(inputBuffer.toString());
            stdin.flush();
            inputBuffer.setLength(0);
        } catch (IOException e) {
            throw new RuntimeException("Writing to " + config, e);
        }
    }

    /** Closes the process's stdin, waits for it to end and for its output to be read; returns its exit status. */
    public int terminate() {
        try {
            stdin.close();
            int status = process.waitFor();
            outThread.join();
            errThread.join();
            return status;
        } catch (IOException e) {
            throw new RuntimeException("Closing " + config, e);
        } catch (InterruptedException e) {
            throw new RuntimeException("Waiting for " + config, e);
        }
    }
}
