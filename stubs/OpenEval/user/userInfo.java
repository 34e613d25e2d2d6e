// Stand-in for the OpenEval program's user settings (OpenEval is not served by any registry).
package OpenEval.user;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** The predicate to work on, and where OpenEval's working directory (OpenEvalHome) is. */
public class userInfo {
    protected String predicate;
    protected String mode;
    protected String searchEngineName;

    public userInfo(String predicate, String mode) {
        this.predicate = predicate;
        this.mode = mode;
    }

    public void setShowExtractedFeatures(boolean b) {}
    public void setShouldMergeSteps(boolean b) {}
    public void setSearchEngineName(String name) { searchEngineName = name; }
    public String getPredicate() { return predicate; }

    /**
     * OpenEvalHome: the system property of that name, else the OpenEval.properties setting (a file
     * here, else on the classpath).
     */
    public static String home() {
        if (System.getProperty("OpenEvalHome") != null) return System.getProperty("OpenEvalHome");
        try {
            Properties p = new Properties();
            InputStream is = new File("OpenEval.properties").isFile() ? new FileInputStream("OpenEval.properties")
                : userInfo.class.getClassLoader().getResourceAsStream("OpenEval.properties");
            if (is != null) { p.load(is); is.close(); }
            return p.getProperty("OpenEvalHome", "OpenEvalHome");
        } catch (Exception e) {
            throw new RuntimeException("home()", e);
        }
    }

    /** The predicate's data directory: home/workspaceJAVA/FactEvaluator/DATA/pred. */
    public File dataDir() {
        return new File(home() + "/workspaceJAVA/FactEvaluator/DATA/" + predicate);
    }
}
