/*
 * Captures the log4j output of UpdateKBBrowser's class logger in a string while run uploads with a
 * MySQL password given, then checks that the log shows the command but not the password.
 */
package edu.cmu.ml.rtw.tools;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class UpdateKBBrowserTest {
    /** The upload of an existing sql file (no KB given) logs its command without the MySQL password. */
    @Test
    public void uploadLogsNoPassword() throws Exception {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger logger = Logger.getLogger(UpdateKBBrowser.class);
        // INFO is set on this logger itself so INFO messages reach the appender whatever level it
        // would inherit.
        logger.setLevel(Level.INFO);
        logger.addAppender(appender);
        try {
            new UpdateKBBrowser().run(new String[] {"--iter", "1", "-h", "127.0.0.1:9", "-u", "nell", "-p", "s3cret", "-d", "kbbrowser"});
        } finally {
            logger.removeAppender(appender);
            // A null level makes the logger inherit its level again, so later tests see the
            // configured one.
            logger.setLevel(null);
        }
        assertTrue(log.toString(), log.toString().contains("Running"));
        assertFalse(log.toString(), log.toString().contains("s3cret"));
    }
}
