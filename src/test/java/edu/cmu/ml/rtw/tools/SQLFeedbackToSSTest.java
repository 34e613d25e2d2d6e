/*
 * Starts a throwaway MariaDB server in a temporary folder, loads the browser schema, and runs the
 * tools over TCP as a user created for the test; the server is stopped in finally. SQLFeedbackToSS
 * writes the feedback rows to a tab-separated file. SpreadsheetEdits turns those rows into KB
 * commands through runTinkerToy. UpdateKBBrowser then loads the SmallKb KB into tables prefixed
 * with the run id, which are read back over JDBC. A second test runs SpreadsheetEdits alone on
 * hand-written rows.
 */
package edu.cmu.ml.rtw.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWDoubleValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWLocation;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.SmallKb;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SQLFeedbackToSS, and the browser update (UpdateKBBrowser, DumpKB's sql1 dump) for the KB browser, against a MariaDB server on localhost that the test starts in a temporary
 * directory (skipped where MariaDB is not installed).
 */
public class SQLFeedbackToSSTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts a command with its output discarded and waits up to 60 seconds. It returns the exit
     * code, or -1 when the command has not finished in time.
     */
    static int run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        return p.waitFor(60, TimeUnit.SECONDS) ? p.exitValue() : -1;
    }

    @Test public void feedbackBecomesSpreadsheetRowsAndTheKBLoadsIntoBrowserTables() throws Exception {
        // The assumption skips the test, rather than failing it, when the server binary is absent.
        assumeTrue(new File("/usr/sbin/mariadbd").canExecute());
        File data = tmp.newFolder("data");
        String sock = tmp.getRoot() + "/sock";
        assertEquals(0, run("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=" + System.getProperty("user.name"),
                            "--auth-root-authentication-method=normal"));
        int port;
        // Binding port 0 gets a free port, and the socket is closed at once so the server can take
        // that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Process server = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--socket=" + sock,
                "--port=" + port, "--bind-address=127.0.0.1", "--user=" + System.getProperty("user.name"))
            .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "server.log")).start();
        try {
            String setup = "CREATE DATABASE kbbrowser; CREATE USER 'nell'@'127.0.0.1' IDENTIFIED BY 'pw';"
                + " GRANT ALL ON kbbrowser.* TO 'nell'@'127.0.0.1';";
            int rc = -1;
            // The server needs time to start, so the root client retries every 500 ms, up to 60
            // tries (about 30 seconds), until it succeeds.
            for (int i = 0; i < 60 && rc != 0; i++) {
                Thread.sleep(500);
                rc = run("mariadb", "--no-defaults", "-S", sock, "-u", "root", "-e", setup);
            }
            assertEquals(0, rc);
            File schema = new File(getClass().getResource("/edu/cmu/ml/rtw/tools/kbbrowser-feedback.sql").toURI());
            // bash loads the schema by input redirection, with the socket and schema paths passed
            // as $1 and $2 instead of being pasted into the command string.
            assertEquals(0, run("bash", "-c", "mariadb --no-defaults -S \"$1\" -u root kbbrowser < \"$2\"", "bash", sock, schema.getPath()));

            String out = tmp.getRoot() + "/fb.tsv";
            new SQLFeedbackToSS().runCmdLine(new String[] {"-h", "127.0.0.1:" + port, "-u", "nell", "-p", "pw", "-d", "kbbrowser",
                                                           "--expunge-date=2025-01-01T00:00:00", out});
            List<String> rows = Files.readAllLines(new File(out).toPath());
            // The first line is a header, so comparison starts at index 1; every field is quoted.
            assertEquals(Arrays.asList(
                "\"bob\"\t\"livesin\"\t\"+\"\t\"pittsburgh\"\t\"7\"\t\"ann\"\t\"2026-01-05T10:00:00\"",
                "\"mary\"\t\"generalizations\"\t\"-\"\t\"city\"\t\"6\"\t\"ann\"\t\"2026-01-06T10:00:00\"",
                "\"mary\"\t\"livesin\"\t\"+livesin,concept,concept\"\t\"boston\"\t\"-1\"\t\"ann via DUALIST\"\t\"2026-01-07T10:00:00\""),
                rows.subList(1, rows.size()));
            SmallKb.build(tmp.getRoot() + "/kb.tch");
            KbManipulation.closeDBs();
            // the feedback rows (but the DUALIST one, whose "+relation,domain,range" SpreadsheetEdits reads
            // as a relation name) become KB edits
            Files.write(new File(out).toPath(), rows.subList(0, 3));
            String tcf = tmp.getRoot() + "/fb.tcf";
            // The positional arguments are iteration 8, the KB path, the toy name, run id r1 and
            // the command file; the input file arrives as a -D override.
            TinkerToyServices.runTinkerToy(new SpreadsheetEdits(), new String[] {"-DinputFile=" + out, "8", tmp.getRoot() + "/kb.tch", "SpreadsheetEdits", "r1", tcf});
            String edits = FileUtility.readFileIntoString(tcf);
            assertTrue(edits, edits.contains("<entity>bob livesin</entity><slot>candidateValues</slot><value>\"pittsburgh\"</value>"));
            // The "-" on mary's generalizations row becomes a known negative of city.
            assertTrue(edits, edits.contains("<entity>city</entity><slot>knownNegatives</slot><value>\"mary\"</value>"));
            // the browser update: UpdateKBBrowser, with the active-learning queries (-a), dumps the KB (DumpKB sql1)
            // and loads it at host:port into the browser's tables
            new UpdateKBBrowser().run(new String[] {"-a", "-h", "127.0.0.1:" + port, "-u", "nell", "-p", "pw", "-d", "kbbrowser",
                                                    tmp.getRoot() + "/kb.tch", "r1"});
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:" + port + "/kbbrowser", "nell", "pw")) {
                ResultSet rs = c.createStatement().executeQuery("SELECT fbstr FROM t1_feedback WHERE fid = 10");
                rs.next();
                // The feedback string joins the source, action and date with "||".
                assertEquals("ann||+||2026-01-05T10:00:00", rs.getString(1));
                // The run id r1 prefixes the facts, entities and predicates tables, and p.relation
                // limits the join to relation predicates.
                rs = c.createStatement().executeQuery("SELECT e2.name, f.iteration FROM r1_facts f JOIN r1_entities e ON e.eid = f.arg1"
                    + " JOIN r1_predicates p ON p.pid = f.pid JOIN r1_entities e2 ON e2.eid = f.arg2"
                    + " WHERE e.name = 'concept:athlete:bob' AND p.name = 'livesin' AND p.relation");
                rs.next();
                assertEquals("concept:city:pittsburgh", rs.getString(1));
                assertEquals(4, rs.getInt(2));
                // This query fails unless -a created the queries table with a score column.
                c.createStatement().executeQuery("SELECT score FROM r1_queries");
            }
        } finally {
            // UpdateKBBrowser leaves its sql1 dump files, named NELL.r1.*, in the working folder,
            // and they are deleted here.
            for (File f : new File(".").listFiles())
                if (f.getName().matches("NELL\\.r1\\..*\\.sql1.*")) f.delete();
            // Destroying the server and then waiting a bounded time stops it before the temporary
            // folder is removed.
            server.destroy();
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /** SpreadsheetEdits alone (no MariaDB), on rows as SQLFeedbackToSS writes them. */
    @Test public void spreadsheetEditsTakesTheNamedRelationAndRunsRelationRIE() throws Exception {
        // Adds boston as a candidate of bob's livesin, with a CPL evidence record at iteration 5.
        // The KB is then closed so that SpreadsheetEdits can open it.
        SmallKb.build(tmp.getRoot() + "/kb.tch");
        RTWLocation cand = KbManipulation.getCandidateValues("bob", "livesin");
        KbManipulation.addValue(cand, new RTWStringValue("boston"), false, true);
        KbManipulation.addSP(cand.element(new RTWStringValue("boston")), new RTWStringValue("CPL"), SourceProb.AgentType.EVIDENCE,
                "2026-01-05", new RTWIntegerValue(5), new RTWStringValue(""), new RTWDoubleValue(0.9), new RTWIntegerValue(5));
        KbManipulation.closeDBs();
        String in = tmp.getRoot() + "/fb.tsv";
        // The header row names the seven columns in the order SQLFeedbackToSS writes them.
        Files.write(new File(in).toPath(), Arrays.asList(
            "\"Entity\"\t\"Relation\"\t\"Action\"\t\"Value\"\t\"Iteration of Promotion\"\t\"Action Source\"\t\"Action Date\"",
            "\"mary\"\t\"livesin\"\t\"-worksin\"\t\"boston\"\t\"6\"\t\"ann\"\t\"2026-01-06T10:00:00\"",
            "\"dummy1\"\t\"livesin\"\t\"RIE\"\t\"concept:dummy2\"\t\"4\"\t\"ann\"\t\"2026-01-07T10:00:00\""));
        String tcf = tmp.getRoot() + "/fb.tcf";
        TinkerToyServices.runTinkerToy(new SpreadsheetEdits(), new String[] {"-DinputFile=" + in, "8", tmp.getRoot() + "/kb.tch", "SpreadsheetEdits", "r1", tcf});
        String edits = FileUtility.readFileIntoString(tcf);
        // "-worksin" on a livesin row makes the negative on worksin
        assertTrue(edits, edits.contains("<slot>kNSlot</slot><value>\"worksin\"</value>"));
        // relation RIE at iteration 4 drops the candidacy whose evidence dates from iteration 5
        assertTrue(edits, edits.contains("<type>decandidateRel</type><value>\"boston\"</value><location>bob</location><predicate>\"livesin\"</predicate>"));
    }
}
