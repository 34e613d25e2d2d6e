/*
 * Runs TopicPlanner.main from a config file naming prerequisite edges, prior knowledge, a target
 * and gold topics, then checks the printed score line and the DOT graph it writes. Standard output
 * is swapped for a buffer and restored in a finally block.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TopicPlannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * The plan for "integral" takes the strong prerequisite chain down to the prior "algebra" and
     * pays the slack of the weak edge from "functions" instead of adding that topic.
     */
    @Test
    public void plansTheCheapestPrerequisiteSet() throws Exception {
        // Each line is source topic, target topic and edge weight. The 0.1 edge from functions is
        // the weak one, and series lies beyond the target.
        File prereqs = write("prereqs.txt", "algebra\tlimits\t1.0\nlimits\tderivative\t1.0\n"
                + "functions\tderivative\t0.1\nderivative\tintegral\t1.0\nintegral\tseries\t1.0\n");
        File priors = write("priors.txt", "algebra\n");
        File gold = write("gold.txt", "limits\nderivative\nintegral\n");
        File dot = new File(tmp.getRoot(), "plan.dot");
        File config = write("planner.conf", "prereqs_file=" + prereqs + "\nprior_knowledge_nodes=" + priors
                + "\ntarget_topic=integral\nrun_id=t1\nslack_coeff=5\ngold_nodes=" + gold + "\noutput_dot_file=" + dot + "\n");
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            TopicPlanner.main(new String[] {config.getPath()});
        } finally {
            System.setOut(old);
        }
        // The prior counts as a predicted node: 3 of the 4 are gold.
        String out = bytes.toString("UTF-8");
        // Recall 1.0 is 3 of the 3 gold nodes, and precision 0.75 is those 3 hits over 4 predicted
        // nodes. 5.0 echoes slack_coeff after run id t1.
        assertTrue(out, out.contains("t1\t5.0\tPRECISION:\t0.75\tRECALL:\t1.0\t4\t3\t3"));
        // The DOT file holds only the strong chain from the prior to the target, so neither
        // functions nor series is drawn.
        assertEquals("digraph G{;\n\talgebra -> limits;\n\tlimits -> derivative;\n\tderivative -> integral;\n};",
                new String(Files.readAllBytes(dot.toPath()), StandardCharsets.UTF_8));
    }
}
