/*
 * Tests two parts of ParseToLf: its Gson instance writes a lambda-calculus Expression as a JSON
 * string of its text and reads it back equal, and its main turns a JSON list of parsed queries
 * into logical forms. The main test builds a one-word CCG parse, writes the queries, the
 * logical-form templates and the syntax patterns to temporary files, and reads what main prints.
 */
package edu.cmu.ml.rtw.us.preprocess;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.jayantkrish.jklol.ccg.CcgCategory;
import com.jayantkrish.jklol.ccg.CcgParse;
import com.jayantkrish.jklol.ccg.DependencyStructure;
import com.jayantkrish.jklol.ccg.HeadedSyntacticCategory;
import com.jayantkrish.jklol.ccg.IndexedPredicate;
import com.jayantkrish.jklol.ccg.lambda.Expression;
import com.jayantkrish.jklol.ccg.lambda.ExpressionParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseToLfTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes text as UTF-8 to a new temporary file and returns its path, for use as a command-line
     * argument.
     */
    String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void logicalFormsTravelAsTheirText() {
        Gson gson = ParseToLf.getGson();
        Expression e = ExpressionParser.lambdaCalculus().parseSingleExpression("(lambda x (and (city x) (in x pittsburgh)))");
        String json = gson.toJson(e, Expression.class);
        assertEquals("\"(lambda x (and (city x) (in x pittsburgh)))\"", json);
        assertEquals(e, gson.fromJson(json, Expression.class));
    }

    /** A parsed query read from its JSON gets the logical form of its lexicon templates. */
    @Test
    public void queryParsesGetLogicalForms() throws Exception {
        HeadedSyntacticCategory noun = HeadedSyntacticCategory.parseFrom("N{0}");
        CcgParse parse = CcgParse.forTerminal(noun, CcgCategory.parseFrom("N{0},,0 cities"), Arrays.asList("cities"),
                Arrays.asList("NNS"), Collections.<IndexedPredicate>emptySet(), Collections.<DependencyStructure>emptyList(),
                Arrays.asList("cities"), 1.0, null, 0, 0);
        QueryJson q = new QueryJson("cities", null, null, null, new String[] {"cities"}, new String[] {"NNS"}, parse);
        String queries = file("q.json", ParseToLf.getGson().toJson(Arrays.asList(q)));
        // The template pairs the category N{0} with a lambda body whose %s the word fills, so
        // cities gives (lambda x (cities x)).
        String templates = file("lf.txt", "N{0},(lambda x (%s x))\n");
        String patterns = file("syn.txt", "# identity\n(N{0})\n");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            ParseToLf.main(new String[] {"--queryJson", queries, "--lfTemplates", templates, "--syntaxTransformations", patterns});
        } finally {
            // Restoring System.out in finally keeps later tests printing to the console even if
            // main throws.
            System.setOut(stdout);
        }
        String[] lines = out.toString("UTF-8").split("\n");
        assertEquals("cities", lines[0]);
        assertEquals("(lambda x (cities x))", lines[2]);
    }
}
