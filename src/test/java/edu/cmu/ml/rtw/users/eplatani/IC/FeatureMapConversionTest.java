/*
 * Writes a small TCHStoreMap cabinet, starts a private MariaDB server in a temporary directory and
 * runs FeatureMapConversion's main against it through a per-file properties override. The cabinet
 * holds an alphabet entry and one list per noun phrase; the test then reads the features table
 * back and decodes each Java-serialized SparseVector. The override is set inside the test and
 * removed after it, so other tests see the class's normal settings.
 */
package edu.cmu.ml.rtw.users.eplatani.IC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;

import edu.cmu.ml.rtw.kb.RTWArrayListValue;
import edu.cmu.ml.rtw.kb.RTWDoubleValue;
import edu.cmu.ml.rtw.kb.RTWIntegerValue;
import edu.cmu.ml.rtw.kb.RTWListValue;
import edu.cmu.ml.rtw.kb.RTWStringValue;
import edu.cmu.ml.rtw.kb.TCHStoreMap;
import edu.cmu.ml.rtw.util.Properties;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.platanios.learn.math.matrix.SparseVector;

/**
 * FeatureMapConversion's main copies the feature vectors of a cabinet into a MariaDB server on
 * localhost that the test starts in a temporary directory (skipped where MariaDB is not installed).
 */
public class FeatureMapConversionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static final String SETTINGS = FeatureMapConversion.class.getName() + ".properties";

    @After public void dropOverride() {
        Properties.setPerFileOverride(SETTINGS, null);
    }

    /**
     * Runs a command with its output discarded and returns its exit status, or -1 if it is still
     * running after 60 seconds.
     */
    static int run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        return p.waitFor(60, TimeUnit.SECONDS) ? p.exitValue() : -1;
    }

    /**
     * Wraps each argument as a KB value by its runtime type: Integer and Double keep their numeric
     * type, anything else becomes its string.
     */
    static RTWListValue list(Object... vs) {
        RTWListValue l = new RTWArrayListValue();
        for (Object v : vs)
            l.add(v instanceof Integer ? new RTWIntegerValue((Integer) v)
                  : v instanceof Double ? new RTWDoubleValue((Double) v) : new RTWStringValue(v.toString()));
        return l;
    }

    @Test public void featureVectorsOfEachNounPhraseGoToTheDatabase() throws Exception {
        assumeTrue(new File("/usr/sbin/mariadbd").canExecute());
        String cabinet = tmp.getRoot() + "/features.tch";
        TCHStoreMap map = new TCHStoreMap();
        map.open(cabinet, false);
        // The alphabet names three features; each noun phrase stores index, value pairs, so
        // pittsburgh has 4.0 at index 0 and 2.0 at index 1, and lake erie has 3.0 at index 2.
        map.put("##ALPHABET##", list("cities such as _", "mayor of _", "_ is a lake"));
        map.put("pittsburgh", list(0, 4.0, 1, 2.0));
        map.put("lake erie", list(2, 3.0));
        map.close();

        File data = tmp.newFolder("data");
        String sock = tmp.getRoot() + "/sock";
        assertEquals(0, run("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=" + System.getProperty("user.name"),
                            "--auth-root-authentication-method=normal"));
        int port;
        // Binding port 0 lets the system pick a free port, which is released when the socket
        // closes so mariadbd can bind it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Process server = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--socket=" + sock,
                "--port=" + port, "--bind-address=127.0.0.1", "--skip-name-resolve", "--user=" + System.getProperty("user.name"))
            .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "server.log")).start();
        try {
            String setup = "CREATE DATABASE IF NOT EXISTS learn";
            int rc = -1;
            // The server starts asynchronously, so the database creation is retried every half
            // second, up to 60 times or about 30 seconds, until the client exits with 0.
            for (int i = 0; i < 60 && rc != 0; i++) {
                Thread.sleep(500);
                rc = run("mariadb", "--no-defaults", "-S", sock, "-u", "root", "-e", setup);
            }
            assertEquals(0, rc);
            Properties settings = new Properties();
            settings.put("pathToFeaturesCabinet", cabinet);
            settings.put("databaseHost", "jdbc:mariadb://127.0.0.1:" + port + "/");
            Properties.setPerFileOverride(SETTINGS, settings);

            FeatureMapConversion.main(new String[0]);

            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/learn", "root", null)) {
                // Ordering by name puts lake erie before pittsburgh, so each row can be checked in
                // turn.
                ResultSet rs = c.createStatement().executeQuery("SELECT name, view, features FROM features ORDER BY name");
                assertEquals(true, rs.next());
                assertEquals("lake erie", rs.getString(1));
                assertEquals(1, rs.getInt(2));
                SparseVector v = (SparseVector) new ObjectInputStream(rs.getBinaryStream(3)).readObject();
                // The size is 3, the alphabet's length, although only index 2 is set.
                assertEquals(3, v.size());
                assertArrayEquals(new int[] {2}, v.indices());
                assertEquals(true, rs.next());
                assertEquals("pittsburgh", rs.getString(1));
                v = (SparseVector) new ObjectInputStream(rs.getBinaryStream(3)).readObject();
                assertArrayEquals(new int[] {0, 1}, v.indices());
                assertArrayEquals(new double[] {4.0, 2.0}, v.values(), 0);
                assertFalse("the alphabet entry is no noun phrase", rs.next());
            }
        } finally {
            // The server is stopped in finally so a failing assertion leaves no mariadbd process
            // running.
            server.destroy();
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
