/*
 * Tests GeneratePrereqFeatures.main, which joins prerequisite pairs with turker votes and writes
 * one labelled feature line per pair. The second test builds a throwaway MariaDB server on a free
 * local port and loads a small Wikipedia dump. It then turns on the database and score-file
 * features and stops the server in a finally block.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow.prereq_classify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Features of prerequisite pairs from a tiny Wikipedia in JWPL's tables, on a MariaDB server that
 * the test starts on localhost (skipped where MariaDB is not installed), plus score files and
 * turker votes.
 */
public class GeneratePrereqFeaturesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the command's exit code with its output discarded, or -1 if it has not finished
     * within 60 seconds.
     */
    static int run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        return p.waitFor(60, TimeUnit.SECONDS) ? p.exitValue() : -1;
    }

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** One turker row: 34 other columns, the page URL, source, its URL, target, then votes. */
    static String vote(String src, String trg, String... votes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 34; i++) sb.append("\"x\",");
        sb.append("\"http://en.wikipedia.org/wiki/" + src + "\",\"" + src + "\",\"u\",\"" + trg + "\"");
        // Every field is quoted and comma-separated; the votes follow the target, and an "end"
        // field closes the row.
        for (String v : votes) sb.append(",\"" + v + "\"");
        return sb.append(",\"end\"\n").toString();
    }

    /** Two turkers giving the same label make it the pair's label. */
    @Test
    public void unanimousVotesLabelThePair() throws Exception {
        File pairs = write("pairs.txt", "Limit\tCalculus\n");
        File mturk = write("mturk.csv", vote("Limit", "Calculus", "yes", "yes", "", "", ""));
        File out = new File(tmp.getRoot(), "feats.txt");
        // With no database or score-file option this run needs no server, so the line carries only
        // the label and the pair.
        GeneratePrereqFeatures.main(new String[] {"prereq_pairs_file=" + pairs, "feature_file=" + out, "mturk_output_file=" + mturk});
        // The label comes first, then the tab-joined pair and a trailing space where features
        // would follow.
        assertEquals(Arrays.asList("yes Limit\tCalculus "), Files.readAllLines(out.toPath()));
    }

    @Test
    public void featuresFromWikipediaScoresAndVotes() throws Exception {
        // The test is skipped, not failed, where the MariaDB server binary is absent.
        assumeTrue(new File("/usr/sbin/mariadbd").canExecute());
        File data = tmp.newFolder("data");
        String sock = tmp.getRoot() + "/sock", user = System.getProperty("user.name");
        assertEquals(0, run("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=" + user,
                "--auth-root-authentication-method=normal"));
        int port;
        // Port 0 makes the OS pick a free port, and the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Root does setup over the Unix socket in the temporary folder, while the code under test
        // connects over TCP to 127.0.0.1.
        Process server = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--socket=" + sock,
                "--port=" + port, "--bind-address=127.0.0.1", "--user=" + user, "--character-set-server=utf8mb3",
                "--collation-server=utf8mb3_general_ci", "--skip-character-set-client-handshake")
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "server.log")).start();
        try {
            String setup = "CREATE DATABASE wikipedia CHARACTER SET utf8 COLLATE utf8_general_ci;"
                    + " CREATE USER 'wikiuser'@'127.0.0.1' IDENTIFIED BY 'pw'; GRANT ALL ON wikipedia.* TO 'wikiuser'@'127.0.0.1';";
            int rc = -1;
            // Retries the setup every 500 ms, up to 60 times, because the server needs time before
            // it accepts connections.
            for (int i = 0; i < 60 && rc != 0; i++) {
                Thread.sleep(500);
                rc = run("mariadb", "--no-defaults", "-S", sock, "-u", "root", "-e", setup);
            }
            assertEquals(0, rc);
            File sql = new File(getClass().getResource("tiny-wikipedia.sql").toURI());
            // The extra "bash" fills $0, so the socket and the dump path arrive as $1 and $2 for
            // the input redirection.
            assertEquals(0, run("bash", "-c", "mariadb --no-defaults -S \"$1\" -u root wikipedia < \"$2\"", "bash", sock, sql.getPath()));

            File pairs = write("pairs.txt", "Derivative\tCalculus\nCalculus\tDerivative\n");
            // Worked: Calculus's 1.0 shows up as log(1 + 1.0) = log 2, as TRG_PR on the forward
            // pair and as SRC_PR on the reverse pair.
            File pr = write("pagerank.txt", "Calculus\t1.0\n");
            // Worked: the 0.5 score from Derivative to Calculus becomes SRC_RWR_SCORE log(1 + 0.5)
            // = log 1.5 on the forward pair.
            File hl = write("hlink-rwr.txt", "Derivative\tCalculus\t0.5\n");
            // Votes yes, yes, no give the forward pair the label yes. The final row has too few
            // columns, yet both pairs are still written.
            File mturk = write("mturk.csv", vote("Derivative", "Calculus", "yes", "yes", "no", "", "")
                    + vote("Calculus", "Derivative", "no", "", "", "", "") + "too,short\n");
            File out = new File(tmp.getRoot(), "feats.txt");
            GeneratePrereqFeatures.main(new String[] {"prereq_pairs_file=" + pairs, "feature_file=" + out,
                    "mturk_output_file=" + mturk, "page_rank_score=" + pr, "hyperlink_rwr_scores=" + hl,
                    "use_page_content_feats=true", "use_wiki_hlink_rwr_feats=true", "use_category_identity_feats=true",
                    "wiki_db_host=127.0.0.1:" + port, "wiki_db_name=wikipedia?useOldUTF8Behavior=true", "wiki_db_user=wikiuser", "wiki_db_password=pw"});
            List<String> lines = Files.readAllLines(out.toPath());
            // Sorting puts the reverse pair, labelled 0, ahead of the forward one whatever order
            // the lines were written in.
            Collections.sort(lines);
            assertEquals(2, lines.size());
            // One turker label alone is not a majority, so the reverse pair stays unlabelled.
            List<String> rev = Arrays.asList(lines.get(0).split(" ")), fwd = Arrays.asList(lines.get(1).split(" "));
            assertEquals(Arrays.asList("0", "Calculus\tDerivative"), rev.subList(0, 2));
            assertTrue(rev.toString(), rev.containsAll(Arrays.asList("SRC_LINK_IN_TRG_SECTION=NULL:1.0", "CATEGORY_OLAP:1.0",
                    "SRC_PR:" + Math.log(2))));
            assertEquals(Arrays.asList("yes", "Derivative\tCalculus"), fwd.subList(0, 2));
            assertTrue(fwd.toString(), fwd.containsAll(Arrays.asList("TRG_LINK_IN_SRC_SECTION=NULL:1.0",
                    "TRG_LINK_IN_SRC_SECTION_NUM=1:1.0", "SRC_TRG_OLAP_CATEGORY=calculus:1.0", "SRC_CAT=calculus:1.0",
                    "NUM_SEC_MENTIONS:" + Math.log(2), "SRC_RWR_SCORE:" + Math.log(1.5), "TRG_PR:" + Math.log(2))));
        } finally {
            server.destroy();
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
