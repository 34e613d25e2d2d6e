// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra.postprocess;

import edu.cmu.lti.util.run.Param;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.List;

/**
 * Summarises the models of the current task (output_folder/task.models) in
 * publish_folder/summary.txt: per relation, its number of paths, its bias and its strongest path.
 */
public class ReporterPRA {
    public void run(String[] args) {
        try {
            File[] models = new File(Param.get("output_folder", ".") + "/" + Param.get("task", "train") + ".models").listFiles();
            File out = new File(Param.get("publish_folder", "eval"));
            out.mkdirs();
            PrintWriter pw = new PrintWriter(new File(out, "summary.txt"));
            for (File m : models == null ? new File[0] : models) {
                List<String> lines = Files.readAllLines(m.toPath());
                String best = "";
                double bestW = Double.NEGATIVE_INFINITY, bias = 0;
                for (String l : lines) {
                    String[] c = l.split("\t");
                    double w = Double.parseDouble(c[0]);
                    if (c[1].equals("bias")) bias = w;
                    else if (w > bestW) { bestW = w; best = c[1]; }
                }
                pw.println(m.getName() + "\t" + Math.max(0, lines.size() - 1) + "\t" + bias + "\t" + best);
            }
            pw.close();
        } catch (Exception e) {
            throw new RuntimeException("run()", e);
        }
    }
}
