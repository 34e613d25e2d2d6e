package edu.cmu.ml.rtw.mbl;

import static org.junit.Assert.assertTrue;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.SmallKb;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** OntologyModifierTT turns the ontology spreadsheets into ontology edits of the KB. */
public class OntologyModifierTTTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void spreadsheetsAddACategoryAndARelation() throws Exception {
        String kb = tmp.getRoot() + "/kb.tch", tcf = tmp.getRoot() + "/om.tcf";
        SmallKb.build(kb);
        KbManipulation.closeDBs();
        File cats = tmp.newFile("cats.tsv"), rels = tmp.newFile("rels.tsv");
        Files.write(cats.toPath(), "Category\tgeneralizations\thumanformat\nriver\teverypromotedthing\tRiver\n".getBytes("UTF-8"));
        Files.write(rels.toPath(), "Relation\tgeneralizations\tdomain\trange\nflowsthrough\trelatedto\triver\tcity\n".getBytes("UTF-8"));
        try {
            TinkerToyServices.runTinkerToy(new OntologyModifierTT(), new String[] {"-DcategorySpreadsheet=" + cats,
                "-DrelationSpreadsheet=" + rels, "3", kb, "OntologyModifierTT", "t", tcf});
        } finally {
            new File("NELL.t.003.categories.om").delete();
            new File("NELL.t.003.relations.om").delete();
        }
        String out = FileUtility.readFileIntoString(tcf);
        assertTrue(out, out.contains("<entity>river</entity><slot>generalizations</slot><value>\"everypromotedthing\"</value>"));
        assertTrue(out, out.contains("<entity>flowsthrough</entity><slot>range</slot><value>\"city\"</value>"));
        // each comes with its concept twin and the links, as the seed's predicates have them
        assertTrue(out, out.contains("<entity>concept:river</entity><slot>generalizations</slot><value>\"concept:everypromotedthing\"</value>"));
        assertTrue(out, out.contains("<entity>river</entity><slot>conceptcategory</slot><value>\"concept:river\"</value>"));
        assertTrue(out, out.contains("<entity>concept:river</entity><slot>tokencategory</slot><value>\"river\"</value>"));
        assertTrue(out, out.contains("<entity>concept:flowsthrough</entity><slot>range</slot><value>\"concept:city\"</value>"));
        assertTrue(out, out.contains("<entity>concept:flowsthrough</entity><slot>tokenrelation</slot><value>\"flowsthrough\"</value>"));
        assertTrue(out, out.contains("<entity>concept:flowsthrough</entity><slot>candidatepredicateof</slot><value>\"concept:flowsthrough\"</value>"));
    }
}
