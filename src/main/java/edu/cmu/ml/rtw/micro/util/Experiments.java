/*
 * Turns a file of experiment configuration lines into an ordered list of Hadoop Tool jobs and runs
 * them one after another. run reads the file named by the last command-line argument and builds a
 * Properties object for each line that is not skipped. It saves each one to a generated file under
 * config/tmp and puts that name in as the last argument. It then queues one Runnable per requested
 * phase, in fixed pipeline order. main runs each job with ToolRunner, and catStar merges the files
 * of an output directory into one file, with optional prefix filtering.
 */
package edu.cmu.ml.rtw.micro.util;

import edu.cmu.ml.rtw.mapred.depparse.DependencyParser;
import edu.cmu.ml.rtw.micro.factoriebased.MapredMicroNell;
import edu.cmu.ml.rtw.micro.factoriebased.train.MapredTrainMicroNell;
import edu.cmu.ml.rtw.micro.patternbased.train.ContextFilter;
import edu.cmu.ml.rtw.micro.patternbased.train.Evaluator;
import edu.cmu.ml.rtw.micro.patternbased.train.ExampleLabeler;
import edu.cmu.ml.rtw.micro.patternbased.train.Factzor;
import edu.cmu.ml.rtw.micro.patternbased.train.FeatureExtractor;
import edu.cmu.ml.rtw.micro.patternbased.train.FeatureScreener;
import edu.cmu.ml.rtw.micro.patternbased.train.LabelCounter;
import edu.cmu.ml.rtw.micro.patternbased.train.MBWTrainer;
import edu.cmu.ml.rtw.micro.patternbased.train.PerceptronThresholdTuner;
import edu.cmu.ml.rtw.micro.patternbased.train.PerceptronTrainer;
import edu.cmu.ml.rtw.micro.patternbased.train.RelationFactzor;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Experiments {
    /**
     * Pipeline stages: their names are matched against the comma-separated training.phases
     * property, and the last listed name also picks the description used to name the saved
     * properties file.
     */
    public static enum Phase {
        FACTZOR_CTX,
        FACTZOR_FIL,
        FACTZOR_MEN,
        FEATS,
        LABEL,
        SCREEN,
        MODELS,
        TUNE,
        EVAL,
	FACTORIE;
    }

    /**
     * One queued job: the Tool to run, its own argument array and a step label.
     */
    public static class Runnable {
        public Tool tool;
        public String[] args;
        public String msg;

        public Runnable(Tool tool, String[] args, String msg) {
            this.tool = tool;
            this.args = args;
            this.msg = msg;
        }
    }

    public static void main(String[] args) throws Exception {
        for (Runnable runnable : run(args)) {
            try {
                // Each job gets a fresh Configuration, and an exception is only printed, so later
                // jobs in the list still run after an earlier one failed.
                ToolRunner.run(new Configuration(), runnable.tool, runnable.args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
}

    public static List<Runnable> run(String[] args) throws Exception {
        List<Runnable> ret = new ArrayList<Runnable>();
        // Computed once, before args' last entry is overwritten below, so every config line is
        // resolved against the experiments file's directory.
        String parent = new File(args[args.length-1]).getParent();
        for (String line : FileUtility.readFileIntoList(args[args.length-1])) {
            // Lines starting with # or local-base produce no jobs.
            if (line.startsWith("#") || line.startsWith("local-base")) continue;
            Properties p = PropertiesLoader.loadPropsLine(parent, line);
            String prefix = p.get("training.prefix");
            // Job order comes from the fixed sequence of if-blocks below, not from the order in
            // this list; only the last entry feeds the props file name.
            List<String> phases = Arrays.asList(p.get("training.phases").split(","));
	    //set model properties file
	    String propsFileName = "config/tmp/" + 
		(p.getPropertyBooleanValue("featurizeOnly") && p.getPropertyBooleanValue("featurize") ?
		 ExperimentDescriptions.getFeatsDirName(p) :
		 ExperimentDescriptions.getDesc(Phase.valueOf(phases.get(phases.size()-1)), p).replace("/", "^")) +
		//eval mode
		"_" + p.get("trainMode") + "_" +
		//modelInst if eval mode
		(p.get("modelsDir") == null || p.getPropertyBooleanValue("trainMode") ?
		 p.get("iteration") : 
		 p.get("modelsDir").replaceAll("^.*models\\/", "").replaceAll("\\/", "_"));
	    // Descriptions from getDesc have '/' replaced by '^', but a feats dir name is used as is,
	    // so mkdirs creates every parent it implies.
	    new File(propsFileName).getParentFile().mkdirs();
	    PropertiesLoader.saveProps(p, propsFileName);
	    //modify last argument
	    args[args.length-1] = propsFileName;
	    // Every tool reads the saved properties file as its last argument; the longer arrays leave
	    // trailing slots for tools that need more arguments, and each Runnable gets its own copy
	    // because argsPlusOne is overwritten between phases.
	    String[] argsPlusOne = new String[args.length+1];
	    String[] argsPlusThree = new String[args.length+3];
	    for (int i = 0; i < args.length; i++) {
		argsPlusOne[i] = args[i];
		argsPlusThree[i] = args[i];
	    }

            if (phases.contains(Phase.FACTZOR_CTX.toString())) {
                // The trailing 'contexts' or 'mentions' argument selects the factzor mode; prefix
                // 'cat' picks Factzor and any other prefix RelationFactzor.
                argsPlusOne[argsPlusOne.length-1] = "contexts";
                ret.add(new Runnable(
                    (Tool)(prefix.equals("cat") ? new Factzor() : new RelationFactzor()),
                    Arrays.copyOf(argsPlusOne, argsPlusOne.length), "learning contexts"));
            }

            if (phases.contains(Phase.FACTZOR_FIL.toString()) &&
                    !p.get("training.factzor.context-filter.metric").equals("NONE")) {
                ret.add(new Runnable(new ContextFilter(),
                    Arrays.copyOf(args, args.length), "filtering contexts"));
            }

            if (phases.contains(Phase.FACTZOR_MEN.toString())) {
                argsPlusOne[argsPlusOne.length-1] = "mentions";
                ret.add(new Runnable(
                    (Tool)(prefix.equals("cat") ? new Factzor() : new RelationFactzor()),
                    Arrays.copyOf(argsPlusOne, argsPlusOne.length), "gathering context mentions"));
            }

	    if (phases.contains(Phase.FEATS.toString())) {
		//parse mentions if specified by infExperiment and putatively also by trainingExperiment
		if (p.getPropertyBooleanValue("inference." + prefix + ".useParseFeats") &&
		    p.getPropertyBooleanValue("training.feature-extractor.parseMentions")) {
		    // argsPlusThree.length-4 equals args.length-1, so the parser gets the mentions
		    // directory in place of the properties file, then an output directory, the literal 2
		    // and percExamples; with two original args it receives [args0, mentionsDir, featsDir,
		    // 2, percExamples].
		    argsPlusThree[argsPlusThree.length-4] = p.get("training.hdfsBaseDir") + "/" + 
			p.get("training.nellDir") + "/" + prefix + "-mentions/" +
			ExperimentDescriptions.getDesc(Phase.FACTZOR_MEN, p);
		    argsPlusThree[argsPlusThree.length-3] = p.get("training.hdfsBaseDir") + "/" + 
			p.get("training.nellDir") + "/" + prefix + "-mentions/" +
			ExperimentDescriptions.getDesc(Phase.FEATS, p);
		    argsPlusThree[argsPlusThree.length-2] = "2";
		    argsPlusThree[argsPlusThree.length-1] = p.get("training.models.percExamples");
		    ret.add(new Runnable(new DependencyParser(), 
					 Arrays.copyOf(argsPlusThree, argsPlusThree.length),
					 "parsing mentions"));
		}

                // Queued after the optional parse job, so the parse runs first when both are
                // requested.
                ret.add(new Runnable(new FeatureExtractor(),
                    Arrays.copyOf(args, args.length), "extracting features"));
            }

            if (phases.contains(Phase.LABEL.toString()) &&
                    !p.get("training.example-labeler.tasks").equals("NONE")) {
                ret.add(new Runnable(new ExampleLabeler(),
                    Arrays.copyOf(args, args.length), "labeling examples"));
            }

            // Label counting is queued ahead of feature screening within this phase.
            if (phases.contains(Phase.SCREEN.toString())) {
                ret.add(new Runnable(new LabelCounter(),
                    Arrays.copyOf(args, args.length), "counting labels"));
                ret.add(new Runnable(new FeatureScreener(),
                    Arrays.copyOf(args, args.length), "screening features"));
            }

            if (phases.contains(Phase.MODELS.toString())) {
		//Perceptron
		if (p.get("inference." + prefix + ".classifierClassName").equals("edu.cmu.ml.rtw.micro.classify.PerceptronClassifier")) {
		    ret.add(new Runnable(new PerceptronTrainer(),
					 Arrays.copyOf(args, args.length), "training models"));
		}
		//MBW
		if (p.get("inference." + prefix + ".classifierClassName").equals("edu.cmu.ml.rtw.micro.classify.MBWClassifier")) {
		    ret.add(new Runnable(new MBWTrainer(),
					 Arrays.copyOf(args, args.length), "training models"));
		}
            }

            // Tuning always uses the perceptron tuner, whichever trainer was queued.
            if (phases.contains(Phase.TUNE.toString())) {
                ret.add(new Runnable(new PerceptronThresholdTuner(),
                    Arrays.copyOf(args, args.length), "tuning thresholds"));
            }

            if (phases.contains(Phase.EVAL.toString())) {
                ret.add(new Runnable(new Evaluator(),
                    Arrays.copyOf(args, args.length), "evaluating models"));
            }

            if (phases.contains(Phase.FACTORIE.toString())) {
		// trainMode true queues the FACTORIE trainer, otherwise the job that runs an existing
		// model.
		if (p.getPropertyBooleanValue("trainMode")) {
		    ret.add(new Runnable(new MapredTrainMicroNell(),
					 Arrays.copyOf(args, args.length), "training FACTORIE-based model"));
		} else {
		    ret.add(new Runnable(new MapredMicroNell(),
					 Arrays.copyOf(args, args.length), "running FACTORIE-based model"));
		}
            }
        }
        return ret;
    }

    /**
     * Prints the failing step to stderr and ends the JVM with status 1.
     */
    public static void exitMsg(String stepName) {
        System.err.println("Exiting because of error when " + stepName);
        System.exit(1);
    }

    public static void catStar(FileSystem fs, Path srcDir, Path destFile) throws Exception {
        catStar(fs, srcDir, destFile, null, null, false);
    }

    /**
     * Copies every line of every entry in srcDir except _temporary into destFile, adding a newline
     * to each. A line is kept only if it lacks ignorePrefix and has keepOnlyPrefix; null turns
     * either test off. When keepOnlyPrefix is set and keepKeepOnlyPrefix is false, the prefix is
     * cut off: keepOnlyPrefix "A\t" turns line "A\tx" into "x".
     */
    public static void catStar(FileSystem fs, Path srcDir, Path destFile, String ignorePrefix,
        String keepOnlyPrefix, boolean keepKeepOnlyPrefix) throws Exception {
        FSDataOutputStream out = fs.create(destFile, true);
        BufferedReader br = null;
        try {
            FileStatus[] status = fs.listStatus(srcDir);
            for (int i = 0; i < status.length; i++) {
                Path fName = status[i].getPath();
                // Skips the _temporary entry that Hadoop jobs leave in output directories.
                if (fName.getName().equals("_temporary")) continue;
                br = new BufferedReader(
                    new InputStreamReader( fs.open(fName)));
                String line = br.readLine();
                while(line != null) {
                    if ((ignorePrefix == null || !line.startsWith(ignorePrefix)) &&
                            (keepOnlyPrefix == null || line.startsWith(keepOnlyPrefix))) {
                        out.write((keepOnlyPrefix != null && !keepKeepOnlyPrefix ?
                            line.substring(keepOnlyPrefix.length()) : line).getBytes());
                        out.write("\n".getBytes());
                    }
                    line=br.readLine();
                }
                br.close();
            }
            out.close();
        } catch(Exception e) {
            throw new RuntimeException(
                "catStar(\""+srcDir+"\",\""+destFile+"\",\""+ignorePrefix+"\",\""+keepOnlyPrefix+"\",\""+keepKeepOnlyPrefix+"\",\""+")", e);
        } finally {
            // closeStream accepts null, so this also releases br and out when an exception skipped
            // the close calls above.
            IOUtils.closeStream(br);
            IOUtils.closeStream(out);
        }
    }
}
