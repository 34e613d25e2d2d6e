/*
 * Runs the shell toy with an AdaGrad logistic-regression classifier and picks a mode from the
 * first argument. -c converts features and exits, -i opens an interactive shell over the trained
 * models, and any other arguments go to TinkerToyServices for a standard run. Properties are
 * loaded under this class's name.
 */
package edu.cmu.ml.rtw.shell;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.shell.classify.ShellClassifier;
import edu.cmu.ml.rtw.shell.classify.ShellLogRegADAGRAD;
import edu.cmu.ml.rtw.tinkertoy.TinkerToyServices;
import edu.cmu.ml.rtw.util.Properties;

public class AllPairsToy extends ShellToy {
	
	@Override
	protected void initProperties() {
		properties = Properties.loadFromClassName(AllPairsToy.class.getName());
	}

	@Override
	protected ShellClassifier makeClassifier() {
		// The classifyWithSparseVectors property defaults to false when it is not set.
		boolean classifyWithSparseVectors = properties.getPropertyBooleanValue("classifyWithSparseVectors",false);
		return new ShellLogRegADAGRAD(alphabet, classifyWithSparseVectors);
	}

	@Override
	public String getName() {
		return AllPairsToy.class.getSimpleName();
	}

	public static void main(String[] args) throws Exception {
		AllPairsToy tt = new AllPairsToy();
		// With no arguments, only the usage text is printed and the process exits with status 0.
		if (args.length == 0) {
			System.out.println("Usage:");
			System.out.println("\t" + tt.getName() + " -c\t\t1. convert features into cabinet format");
			System.out.println("\t" + tt.getName() + " ...\t\t2. run standard TinkerToy (e.g., train models)");
			System.out.println("\t" + tt.getName() + " -i\t\t3. query models in interactive mode");
			System.out.println();
			System.exit(0);
		}
		// Each mode ends in System.exit, so at most one branch runs.
		if (args.length>0 && args[0].equals("-c")) {
			tt.new ShellConverter(args);
			System.exit(0);
		}
		if (args.length>0 && args[0].equals("-i")) {
			// In -i mode the database path is taken from the third argument, when one is given.
			if (args.length > 2)
				KbManipulation.setDbFilePath(args[2],true);
            ShellInterface i = tt.new ShellInterface();
            i.cmdLineShell();
            // The shell is stopped before the database is closed. closeDBs is called only when
            // KbManipulation reports an open database.
            i.kill();
			if(KbManipulation.isDbOpen())
				KbManipulation.closeDBs();
			System.exit(0);
		}

		// This is reached only when the first argument is neither -c nor -i.
		TinkerToyServices.runTinkerToy(tt, args);
        System.exit(0);		
	}

}
