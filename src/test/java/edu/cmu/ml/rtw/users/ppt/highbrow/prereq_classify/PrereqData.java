package edu.cmu.ml.rtw.users.ppt.highbrow.prereq_classify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A feature file in GeneratePrereqFeatures' format, and the printout of a classifier main. */
class PrereqData {

    /** Source2Target pairs link the target in the first section; the others overlap in category. */
    static File features(File dir) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append("Source2Target S" + i + "\tT" + i + " TRG_LINK_IN_SRC_SECTION_NUM=1:1.0 SRC_PR:0." + i + "\n");
            sb.append("Target2Source T" + i + "\tS" + i + " CATEGORY_OLAP:1.0 SRC_PR:0." + i + "\n");
        }
        sb.append("0 A\tB TRG_LINK_IN_SRC_SECTION_NUM=1:1.0\nDoNotKnow C\tD CATEGORY_OLAP:1.0\n");
        File f = new File(dir, "feats.txt");
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    interface Main {
        void run() throws Exception;
    }

    static String printout(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString("UTF-8");
    }
}
