/*
 * Builds a MOSEK integer linear program that chooses which (date, instance) measurements of the
 * given time series to mark active, maximizing the sum of their measurement values, then reads the
 * solver's answer back. CreateTask must run first: Initialize parses the mode into a constraint
 * set, creates the task and preallocates columns; DefineVariables registers every variable name in
 * a VariableManager, which maps names to column indices; SetObjective and the constraint builders
 * look those indices up by name. Rows are appended one at a time through AddSingleConstraint, with
 * a running row counter threaded through every builder. After a caller solves the task obtained
 * from GetMosekTask, the status, objective and GetActiveVaribales methods read the basic or
 * integer solution.
 */
package edu.cmu.ml.rtw.time.infer;

import edu.cmu.ml.rtw.time.cots.infer.Evaluator;
import edu.cmu.ml.rtw.time.cots.infer.PrimalObjective;
import edu.cmu.ml.rtw.time.cots.infer.TimeSpan;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;
import gnu.trove.TObjectDoubleIterator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import mosek.ArrayLengthException;
import mosek.Env;
import mosek.Task;
import mosek.Warning;

public class MosekILPTask {
	/**
	 * When true, AddSingleConstraint prints every coefficient it writes;
	 * DefineInterRelationCouplingConstraints switches it on for its own rows and restores the old
	 * value afterwards.
	 */
	private boolean _verbose = false; 
	private VariableManager _vm;
	/**
	 * Prefix of the binary selection variables; each name is built by Variable.GetVarName from a
	 * prefix, a date and an instance key.
	 */
	public static String _kxVarPrefix = "x";
	/**
	 * Prefixes of the beginning (zb) and end (ze) indicator variables, created only when the
	 * SINGLE_SPAN constraint type is on.
	 */
	private String _kzbVarPrefix = "zb";
	private String _kzeVarPrefix = "ze";
	protected Env _env = null;
	protected Task _task = null;
	/**
	 * Parallel index and coefficient lists of the objective; SetObjective replaces it, and
	 * GetActiveVaribales reads coefficients from it when logging.
	 */
	PrimalObjective _primalObjective = null; 
	/**
	 * Constraint type tokens parsed from the mode string; each builder checks membership here
	 * before adding rows.
	 */
	HashSet<String> _constraints; 

	/**
	 * The order is required: Initialize creates the variable manager, constraint set and task, and
	 * the later steps look variables up by name, so variables must be defined before the objective
	 * and constraints refer to them.
	 */
	public void CreateTask(Hashtable config,
			String id,
			String mode,
			ArrayList<TimeSeries> tsList) {
		MessagePrinter.Print("Going to initialize ...");
		Initialize(mode, tsList);

		MessagePrinter.Print("Going to define variables ...");
		DefineVariables(mode, tsList);
		MessagePrinter.Print("Going to set objective ...");
		SetObjective(id, tsList);

		MessagePrinter.Print("Going to set constraints ...");
		DefineConstraints(config, id, mode, tsList);
		MessagePrinter.Print("Done with task creation ...");
	}

	/**
	 * Each measurement at each date gets one x column, and under SINGLE_SPAN also one zb and one
	 * ze column. Example: two dates with three measured instances each give 6 x columns, or 18
	 * with SINGLE_SPAN, which is the same total that ConfigureTaskParams preallocates.
	 */
	private void DefineVariables(String mode, ArrayList<TimeSeries> tsList) {
		for(TimeSeries ts: tsList) {
			for(int ti = 0; ti < ts.GetLength(); ti++) {
				Date d = ts.GetDateAtIndex(ti);
				try {
					TObjectDoubleIterator iter = ts.GetMeasurementsAtIndex(ti).iterator();
					while (iter.hasNext()) {
						iter.advance();
						int varIdx = _vm.AddVariable(Variable.GetVarName(_kxVarPrefix, d, 
								(String)iter.key()));
						// A range bound of 0 to 1 together with the integer type makes the column
						// binary.
						_task.putbound(Env.accmode.var, varIdx, Env.boundkey.ra, 0, 1);
						_task.putvartype(varIdx, Env.variabletype.type_int);
						if(_constraints.contains("SINGLE_SPAN")){
							int zbVarIdx = _vm.AddVariable(Variable.GetVarName(_kzbVarPrefix, d, 
									(String)iter.key()));
							_task.putbound(Env.accmode.var, zbVarIdx, Env.boundkey.ra, 0, 1);
							_task.putvartype(zbVarIdx, Env.variabletype.type_int);
							int zeVarIdx = _vm.AddVariable(Variable.GetVarName(_kzeVarPrefix, d, 
									(String)iter.key()));
							_task.putbound(Env.accmode.var, zeVarIdx, Env.boundkey.ra, 0, 1);
							_task.putvartype(zeVarIdx, Env.variabletype.type_int);
						}
					}
				} catch (mosek.Exception e) {
					e.printStackTrace();
					MessagePrinter.PrintAndDie("Terminating ...");
				}
			}
		}
		// Called once every name is registered, before SetObjective and the constraint builders
		// start looking names up.
		_vm.StopVariableGrowth();
	}

	/**
	 * Every x column gets its measurement value as the objective coefficient under maximization.
	 * The index list accumulates across all series, so one PrimalObjective covers them all; each x
	 * index is re-derived by calling AddVariable with the same name used in DefineVariables.
	 */
	private void SetObjective(String id, ArrayList<TimeSeries> tsList) {
		TIntArrayList varIndices = new TIntArrayList();
		TDoubleArrayList varCoeff = new TDoubleArrayList();

		try {
			for(TimeSeries ts: tsList) {
				_task.putobjsense(Env.objsense.maximize);
				// If an objective was set before, its coefficients are reset to 0 first, so no
				// column keeps a value from the earlier objective.
				if(_primalObjective != null) {
					TIntArrayList indices = _primalObjective.GetPrimalObjectiveVariableIndices();
					for(int i = 0; i < indices.size(); i++)
						_task.putcj(indices.get(i), 0.0);
				}
				for(int ti = 0; ti < ts.GetLength(); ti++) { 
					Date d = ts.GetDateAtIndex(ti);
					TObjectDoubleIterator iter = ts.GetMeasurementsAtIndex(ti).iterator();

					while (iter.hasNext()) {
						iter.advance();

						int varIdx = _vm.AddVariable(Variable.GetVarName(_kxVarPrefix, d, 
								(String)iter.key()));
						varIndices.add(varIdx);
						varCoeff.add(iter.value());
					}
				}
			}
			_primalObjective = new PrimalObjective(varIndices, varCoeff);
			TIntArrayList indices = _primalObjective.GetPrimalObjectiveVariableIndices();
			TDoubleArrayList coeffs = _primalObjective.GetPrimalObjectiveVariableCoefficients();
			// The objective has no constant term.
			_task.putcfix(0.0);

			for(int i = 0; i < indices.size(); i++) {
				// Logs each coefficient with the caller's id next to the variable's name.
				MessagePrinter.Print("COEFF\t" + id + "\t" + coeffs.get(i) 
						+ "\t"+ _vm.GetVariableString(indices.get(i)));
				_task.putcj(indices.get(i), coeffs.get(i));
			}
		}
		catch ( mosek.Exception e ) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Each builder takes the next free row index and returns the one after its last row. The
	 * counter must stay equal to the task's row count, because AddSingleConstraint appends a row
	 * and then writes to that index. SINGLE_SPAN also adds the functional rows. Inter-relation
	 * rows need both the INTER_REL token and the config key. Training spans are fixed whatever the
	 * mode.
	 */
	private void DefineConstraints(Hashtable config,
			String id,
			String mode,
			ArrayList<TimeSeries> tsList) {
		int nextConstraintIdx = 0;
		for(TimeSeries ts: tsList) {
			if(_constraints.contains("FUNCTIONAL")) {
				nextConstraintIdx = AddFunctionalConstraints(nextConstraintIdx, ts);
			}
			if(_constraints.contains("POINT")) {
				nextConstraintIdx = AddPointConstraints(nextConstraintIdx, ts);
			}
			if(_constraints.contains("SINGLE_SPAN")) {
				nextConstraintIdx = AddFunctionalConstraints(nextConstraintIdx, ts);
				nextConstraintIdx = AddBeginningConsistencyConstraints(nextConstraintIdx, ts);
				nextConstraintIdx = AddSingleBeginningConstraints(nextConstraintIdx, ts);
				nextConstraintIdx = AddEndConsistencyConstraints(nextConstraintIdx, ts);
				nextConstraintIdx = AddSingleEndConstraints(nextConstraintIdx, ts);
				nextConstraintIdx = AddEndAfterBeginningConstraints(nextConstraintIdx, ts);
			}				
		}
		if(_constraints.contains("INTER_REL") && config.containsKey("inter_relation_constraints")) {
			nextConstraintIdx = DefineInterRelationCouplingConstraints(config, nextConstraintIdx, mode, tsList);
		}
		nextConstraintIdx = FixTrainSpanVariables(config, nextConstraintIdx);
		MessagePrinter.Print("Total constraints: "+nextConstraintIdx);
	}

	/**
	 * One row per date index: the x columns of all instances measured at that date sum to at most
	 * 1, so at most one instance is picked per date. With the up bound key only the upper bound 1
	 * applies. A date with no measurements still gets a row with no terms.
	 */
	private int AddFunctionalConstraints(int nextConstraintIdx,
			TimeSeries ts) {
		for(int ti = 0; ti < ts.GetLength(); ti++) { 
			Date d = ts.GetDateAtIndex(ti);
			TIntArrayList constraintVarIdx = new TIntArrayList();
			TDoubleArrayList constrVarCoeffs = new TDoubleArrayList();

			TObjectDoubleIterator iter = ts.GetMeasurementsAtIndex(ti).iterator();
			while (iter.hasNext()) {
				iter.advance();
				constraintVarIdx.add(_vm.GetIdx(
						Variable.GetVarName(_kxVarPrefix, d, (String)iter.key())));
				constrVarCoeffs.add(1.0);
			}
			AddSingleConstraint("FUNCT", nextConstraintIdx++, Env.boundkey.up, 0.0, 1.0, constraintVarIdx, constrVarCoeffs);
		}
		return nextConstraintIdx;
	}
	
	/**
	 * One row per instance: its x columns across all dates sum to at most 1, so it is picked on at
	 * most one date. Instances with no measurement get no row and use no index.
	 */
	private int AddPointConstraints(int nextConstraintIdx,
			TimeSeries ts) {
		Iterator<String> iter = ts.GetInstanceVocabularyIterator();
		while(iter.hasNext()) {
			String inst = iter.next();
			TIntArrayList constraintVarIdx = new TIntArrayList();
			TDoubleArrayList constrVarCoeffs = new TDoubleArrayList();
			for(int ti = 0; ti < ts.GetLength(); ti++) {
				Date d = ts.GetDateAtIndex(ti);
				if(ts.GetMeasurementsAtIndex(ti).containsKey(inst)) {
					constraintVarIdx.add(_vm.GetIdx(
							Variable.GetVarName(_kxVarPrefix, d, inst)));
					constrVarCoeffs.add(1.0);
				}
			}
			if(constraintVarIdx.size() > 0) {
				AddSingleConstraint("POINT", nextConstraintIdx++, Env.boundkey.up, 0.0, 1.0, constraintVarIdx, constrVarCoeffs);
			}
		}
		return nextConstraintIdx;
	}
	
	
	/**
	 * Two rows per measurement make zb(t) mark where a run of selected dates starts. Example:
	 * x(t-1)=0, x(t)=1 gives -zb+1-0 <= 0, so zb(t) is forced to 1; with x(t-1)=1 the second row
	 * only needs zb >= 0. The first row, zb <= x, stops zb from being 1 on a date that is not
	 * selected.
	 */
	private int AddBeginningConsistencyConstraints(int nextConstraintIdx,
			TimeSeries ts) {
		for(int ti = 0; ti < ts.GetLength(); ti++) {
			Date d = ts.GetDateAtIndex(ti);
			TObjectDoubleIterator iter = ts.GetMeasurementsAtIndex(ti).iterator();

			while (iter.hasNext()) {
				iter.advance();
				String inst =(String)iter.key();

				TIntArrayList conVarIndices = new TIntArrayList();
				TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
				//adding: zb - x <= 0
				conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzbVarPrefix, d, inst)));
				conVarCoeffs.add(1.0);

				conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst)));
				conVarCoeffs.add(-1.0);

				AddSingleConstraint("BCont_1", nextConstraintIdx++, Env.boundkey.up,
						0.0, 0.0, conVarIndices, conVarCoeffs);
				conVarIndices.clear();
				conVarCoeffs.clear();

				//adding: -zb + x - x(t-1) <= 0
				conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzbVarPrefix, d, inst)));
				conVarCoeffs.add(-1.0);

				conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst)));
				conVarCoeffs.add(1.0);

				//the term on x(t-1) is added only if it exists
				if (ti > 0 && _vm.IsPresent(Variable.GetVarName(_kxVarPrefix, ts.GetDateAtIndex(ti-1), inst))) {
					conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, ts.GetDateAtIndex(ti-1), inst)));
					conVarCoeffs.add(-1.0);
				}
				AddSingleConstraint("BCont_2", nextConstraintIdx++, Env.boundkey.up,
						0.0, 0.0, conVarIndices, conVarCoeffs);
			} // while
		} // for
		return nextConstraintIdx;
	}

	/**
	 * Per instance, at most one zb column is 1. Together with the consistency rows, each 0-to-1
	 * step in the instance's x values needs its own zb, so the selected dates form at most one
	 * run.
	 */
	private int AddSingleBeginningConstraints(int nextConstraintIdx,
			TimeSeries ts) {
		Iterator<String> iter = ts.GetInstanceVocabularyIterator();
		while(iter.hasNext()) {
			String inst = iter.next();
			TIntArrayList conVarIndices = new TIntArrayList();
			TDoubleArrayList conVarCoeffs = new TDoubleArrayList();

			for(int ti = 0; ti < ts.GetLength(); ti++) {
				Date d = ts.GetDateAtIndex(ti);
				if(_vm.IsPresent(Variable.GetVarName(_kzbVarPrefix, d, inst))) {
					conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzbVarPrefix, d, inst)));
					conVarCoeffs.add(1.0);
				}
			} 
			AddSingleConstraint("SB", nextConstraintIdx++, Env.boundkey.up, 0.0, 1.0, conVarIndices, conVarCoeffs);
		}
		return nextConstraintIdx;
	}


	/**
	 * Mirrors the beginning rows, looking at the next date: ze(t) is forced to 1 when x(t)=1 and
	 * x(t+1)=0 or missing, and ze <= x keeps ze off unselected dates.
	 */
	private int AddEndConsistencyConstraints(int nextConstraintIdx,
			TimeSeries ts) {
		for(int ti = 0; ti < ts.GetLength(); ti++) {
			Date d = ts.GetDateAtIndex(ti);
			TObjectDoubleIterator iter = ts.GetMeasurementsAtIndex(ti).iterator();
			while (iter.hasNext()) {
				iter.advance();
				String inst =(String)iter.key();

				TIntArrayList conVarIndices = new TIntArrayList();
				TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
				//adding: ze - x <= 0
				conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzeVarPrefix, d, inst)));
				conVarCoeffs.add(1.0);

				conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst)));
				conVarCoeffs.add(-1.0);

				AddSingleConstraint("ECont_1", nextConstraintIdx++, Env.boundkey.up,
						0.0, 0.0, conVarIndices, conVarCoeffs);
				conVarIndices.clear();
				conVarCoeffs.clear();

				//adding: -ze + x - x(t+1) <= 0
				conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzeVarPrefix, d, inst)));
				conVarCoeffs.add(-1.0);

				conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst)));
				conVarCoeffs.add(1.0);

				//the term on x(t+1) is added only if it exists
				if (ti < ts.GetLength()-1 && 
						_vm.IsPresent(Variable.GetVarName(_kxVarPrefix, ts.GetDateAtIndex(ti+1), inst))) {
					conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, ts.GetDateAtIndex(ti+1), inst)));
					conVarCoeffs.add(-1.0);
				}
				AddSingleConstraint("ECont_2", nextConstraintIdx++, Env.boundkey.up,
						0.0, 0.0, conVarIndices, conVarCoeffs);
			} // while
		} // for
		return nextConstraintIdx;
	}

	/**
	 * Per instance, the sum of t*zb minus the sum of t*ze must be at most 0, where t is the date
	 * in epoch milliseconds. Example: zb on at t=1000 and ze on at t=3000 gives 1000-3000=-2000 <=
	 * 0, which is allowed; the reverse gives +2000 and is infeasible. When neither is on, the row
	 * is 0 <= 0.
	 */
	private int AddEndAfterBeginningConstraints(int nextConstraintIdx,
			TimeSeries ts) {
		Iterator<String> iter = ts.GetInstanceVocabularyIterator();
		while(iter.hasNext()) {
			String inst = iter.next();
			TIntArrayList conVarIndices = new TIntArrayList();
			TDoubleArrayList conVarCoeffs = new TDoubleArrayList();

			for(int ti = 0; ti < ts.GetLength(); ti++) {
				Date d = ts.GetDateAtIndex(ti);
				long t = d.getTime();
				if(_vm.IsPresent(Variable.GetVarName(_kzbVarPrefix, d, inst))) {
					conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzbVarPrefix, d, inst)));
					conVarCoeffs.add(1.0 * t);
				}
				if(_vm.IsPresent(Variable.GetVarName(_kzeVarPrefix, d, inst))) {
					conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzeVarPrefix, d, inst)));
					conVarCoeffs.add(-1.0 * t);
				}
			} 
			// time of beginning must not exceed time of end
			AddSingleConstraint("E>B", nextConstraintIdx++, Env.boundkey.up, 0.0, 0.0, conVarIndices, conVarCoeffs);
		}
		return nextConstraintIdx;
	}
	
	/**
	 * Per instance, at most one ze column is 1; this is the end-side counterpart of
	 * AddSingleBeginningConstraints.
	 */
	private int AddSingleEndConstraints(int nextConstraintIdx,
			TimeSeries ts) {
		Iterator<String> iter = ts.GetInstanceVocabularyIterator();
		while(iter.hasNext()) {
			String inst = iter.next();
			TIntArrayList conVarIndices = new TIntArrayList();
			TDoubleArrayList conVarCoeffs = new TDoubleArrayList();

			for(int ti = 0; ti < ts.GetLength(); ti++) {
				Date d = ts.GetDateAtIndex(ti);
				if(_vm.IsPresent(Variable.GetVarName(_kzeVarPrefix, d, inst))) {
					conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzeVarPrefix, d, inst)));
					conVarCoeffs.add(1.0);
				}

			} 
			AddSingleConstraint("SE", nextConstraintIdx++, Env.boundkey.up, 0.0, 1.0, conVarIndices, conVarCoeffs);

		}
		return nextConstraintIdx;
	}

	/**
	 * Loads training spans from the file named by seed_label_file and adds equality rows (range 1
	 * to 1) that force the indicator at a span's start date and the ze at its end date to 1. Each
	 * row is added only when the presence test passes; without SINGLE_SPAN there are no ze
	 * columns, so no rows are added. The two lists are reused and cleared before each row.
	 */
	private int FixTrainSpanVariables(Hashtable config, int nextConstraintIdx) {
		HashMap<String, TimeSpan> trainSpans = Evaluator.LoadSpans2(config, 
				Defaults.GetValueOrDie(config, "seed_label_file"));
		TIntArrayList conVarIndices = new TIntArrayList();
		TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
		for(String inst: trainSpans.keySet()) {
			TimeSpan span = trainSpans.get(inst);
			conVarIndices.clear();
			conVarCoeffs.clear();
			if(_vm.IsPresent(Variable.GetVarName(_kzeVarPrefix, span.startDate, inst))) {
				conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzbVarPrefix, span.startDate, inst)));
				conVarCoeffs.add(1.0);
				AddSingleConstraint("TRAIN_START", nextConstraintIdx++, Env.boundkey.ra, 1.0, 1.0, conVarIndices, conVarCoeffs);
			}
			conVarIndices.clear();
			conVarCoeffs.clear();
			if(_vm.IsPresent(Variable.GetVarName(_kzeVarPrefix, span.endDate, inst))) {
				conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzeVarPrefix, span.endDate, inst)));
				conVarCoeffs.add(1.0);
				AddSingleConstraint("TRAIN_END", nextConstraintIdx++, Env.boundkey.ra, 1.0, 1.0, conVarIndices, conVarCoeffs);
			}			
		}
		return nextConstraintIdx;
	}
	
	/**
	 * Reads a tab-separated file of lines of the form instance, type, instance, skipping lines
	 * that start with '#'. Dates come from the first series only. For each date where both
	 * instances have an x column it adds rows by type: mutex gives x1+x2 <= 1; contains gives
	 * x2-x1 <= 0, so inst2 may be on only where inst1 is on; aligned adds that row and its mirror,
	 * forcing equality; before sums t*x1 - t*x2 over all dates. Type names match
	 * case-insensitively, and an unknown type adds nothing.
	 */
	private int DefineInterRelationCouplingConstraints(Hashtable config,
			int nextConstraintIdx,
			String mode,
			ArrayList<TimeSeries> tsList) {
		boolean oldVal = _verbose;
		_verbose = true;
		try {		
			String cf = Defaults.GetValueOrDie(config, "inter_relation_constraints");
			TIntArrayList conVarIndices = new TIntArrayList();
			TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
			BufferedReader bfr = new BufferedReader(new FileReader(cf));
			String line;
			while((line = bfr.readLine()) != null) {
				if(line.startsWith("#"))
					continue;
				String fields[] = line.split("\t");
				// The assert is checked only when assertions are enabled; otherwise a line with
				// fewer than three fields throws when fields[2] is read.
				assert(fields.length == 3);
				String inst1 = fields[0];
				String constraintType = fields[1];
				String inst2 = fields[2];
				for(int ti = 0; ti < tsList.get(0).GetLength(); ti++) {
					Date d = tsList.get(0).GetDateAtIndex(ti);

					if(!_vm.IsPresent(Variable.GetVarName(_kxVarPrefix, d, inst1))
							|| !_vm.IsPresent(Variable.GetVarName(_kxVarPrefix, d, inst2)))
						continue;
					conVarIndices.clear();
					conVarCoeffs.clear();
					if(constraintType.toLowerCase().equals("mutex")) {
						conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst1)));
						conVarCoeffs.add(1.0);
						conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst2)));
						conVarCoeffs.add(1.0);
						AddSingleConstraint("MUTEX", nextConstraintIdx++, Env.boundkey.up, 
								0.0, 1.0, conVarIndices, conVarCoeffs);
					}
					if(constraintType.toLowerCase().equals("contains")) {
						conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst1)));
						conVarCoeffs.add(-1.0);
						conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst2)));
						conVarCoeffs.add(1.0);
						AddSingleConstraint("CONTAINS", nextConstraintIdx++, Env.boundkey.up, 
								0.0, 0.0, conVarIndices, conVarCoeffs);
					}
					if(constraintType.toLowerCase().equals("aligned")) {
						conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst1)));
						conVarCoeffs.add(-1.0);
						conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst2)));
						conVarCoeffs.add(1.0);
						AddSingleConstraint("ALIGNED", nextConstraintIdx++, Env.boundkey.up, 
								0.0, 0.0, conVarIndices, conVarCoeffs);
						conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst1)));
						conVarCoeffs.add(1.0);
						conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst2)));
						conVarCoeffs.add(-1.0);
						AddSingleConstraint("ALIGNED", nextConstraintIdx++, Env.boundkey.up, 
								0.0, 0.0, conVarIndices, conVarCoeffs);
					}
					if(constraintType.toLowerCase().equals("before")) {
						for(int ti2 = 0; ti2 < tsList.get(0).GetLength(); ti2++) {
							Date d2 = tsList.get(0).GetDateAtIndex(ti2);
							long t = d2.getTime();
							if(_vm.IsPresent(Variable.GetVarName(_kxVarPrefix, d2, inst1))) {
								conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d2, inst1)));
								conVarCoeffs.add(1.0 * t);
							}
							if(_vm.IsPresent(Variable.GetVarName(_kxVarPrefix, d2, inst2))) {
								conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d2, inst2)));
								conVarCoeffs.add(-1.0 * t);
							}
						}
						AddSingleConstraint("BEFORE", nextConstraintIdx++, Env.boundkey.up, 
								0.0, 0.0, conVarIndices, conVarCoeffs);
					}
				}
			}
			bfr.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		// Restored only on the normal path, because an IOException ends the process first.
		_verbose = oldVal;
		return nextConstraintIdx;
	}

	/**
	 * Appends one empty row, then sets its bound and coefficients at constrIdx, so constrIdx must
	 * equal the number of rows that existed before the call. The index and coefficient lists are
	 * parallel, entry by entry. Any MOSEK exception ends the process.
	 */
	public void AddSingleConstraint(String conPrefix, int constrIdx, Env.boundkey bk,
			double lb, double ub, TIntArrayList varIndices, TDoubleArrayList varCoeffs) {
		assert(varIndices.size() == varCoeffs.size());
		try {
			_task.append(Env.accmode.con,1);
			_task.putbound(Env.accmode.con, constrIdx,bk,lb,ub);
			for(int cvi = 0; cvi < varIndices.size(); cvi++) {
				if(_verbose) {
					MessagePrinter.Print("CONSTRAINT-"+conPrefix+" "+constrIdx
							+" "+_vm.GetVariableString(varIndices.get(cvi))+" "
							+varCoeffs.get(cvi)+" "+bk.toString()+" "+lb+" "+ub);
				}
				_task.putaij (constrIdx, varIndices.get(cvi), varCoeffs.get(cvi));
			}			
		}
		catch ( mosek.Exception  e ) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Mode is split on commas. Any token outside the five known names ends the process, and
	 * repeated tokens collapse in the set. The instance vocabularies must exist before the point
	 * and single-span builders iterate over them, and the task must exist before DefineVariables
	 * writes bounds.
	 */
	private void Initialize(String mode,
			ArrayList<TimeSeries> tsList) {
		_vm = new VariableManager();
		//mode is a ',' separated list of individual constraints
		//these can be any of the following: NO_CONSTRAINT, FUNCTIONAL, POINT, SINGLE_SPAN, INTER_REL
		String constrList[] = mode.split(",");
		_constraints = new HashSet<String>();
		for(int i = 0; i < constrList.length; i++) {
			String s = constrList[i];
			if(!s.equals("NO_CONSTRAINT") && !s.equals("FUNCTIONAL") && !s.equals("POINT") 
					&& !s.equals("SINGLE_SPAN") && !s.equals("INTER_REL")) {
				MessagePrinter.PrintAndDie("Invalid Constraint type: "+s);
			}
			_constraints.add(s);
		}
		MessagePrinter.Print("Total constraint types loaded: "+_constraints.size());

		CollectUniqueInstances(tsList);
		ConfigureTaskParams(mode, tsList);
	}

	private void CollectUniqueInstances(ArrayList<TimeSeries> tsList) {
		for(TimeSeries ts: tsList)
			ts.CalculateInstanceVocabulary();
	}

	/**
	 * Setting every absolute and relative MIP gap tolerance to zero makes the solver keep going
	 * until it proves the optimum rather than stop early near it, and log level 0 silences solver
	 * output. The number of columns appended equals the total number of measurements, tripled
	 * under SINGLE_SPAN. Example: 10 measurements give 30 columns, one for each x, zb and ze that
	 * DefineVariables will name.
	 */
	private void ConfigureTaskParams(String mode,
			ArrayList<TimeSeries> tsList) {
		try
		{
			_env     = new Env();
			@SuppressWarnings("unused")
			MessagePrinter msgPrinter = new MessagePrinter();
			_env.init();
			// Create a task
			_task = new Task(_env, 0, 0);

			_task.putdouparam(Env.dparam.mio_tol_abs_gap, 0.0);
			_task.putdouparam(Env.dparam.mio_tol_rel_gap, 0.0);
			_task.putdouparam(Env.dparam.mio_near_tol_abs_gap, 0.0);
			_task.putdouparam(Env.dparam.mio_near_tol_rel_gap, 0.0);
			_task.putintparam(Env.iparam.log, 0);
			int numVariableEstimate = 0;
			for(TimeSeries ts: tsList) {
				numVariableEstimate += GetVariableNumberEstimate(ts);
			}
			if(_constraints.contains("SINGLE_SPAN"))
				numVariableEstimate *=3;
			MessagePrinter.Print("MAX NUM VARS: "+numVariableEstimate);
			_task.putmaxnumvar(numVariableEstimate);
			_task.append(Env.accmode.var,numVariableEstimate);
		}
		catch (mosek.Exception  e)
		{
			System.out.println(e.toString());
			System.exit(1);
		}
	}

	/**
	 * The number of measurements over all date indices, which equals the number of x columns the
	 * series gets.
	 */
	private static int GetVariableNumberEstimate(TimeSeries ts) {
		int varCount = 0;
		for(int ti = 0; ti < ts.GetLength(); ti++) {
			varCount += ts.GetMeasurementsAtIndex(ti).size(); 
		}
		return varCount; 
	}

	/**
	 * One per date index, which is the number of functional rows AddFunctionalConstraints adds for
	 * the series.
	 */
	private static int GetConstraintNumberEstimate(TimeSeries ts) {
		return ts.GetLength();
	}

	/**
	 * Lets the caller run the optimizer; the status and value getters below read whatever solution
	 * the task holds afterwards.
	 */
	public Task GetMosekTask() {
		return _task;
	}

	/**
	 * True only when the integer solution is integer_optimal and the problem is primal feasible.
	 * Warnings and errors return false; after an ArrayLengthException the status slots stay null,
	 * so the comparison also gives false.
	 */
	public boolean IsIntSolutionFeasible() {		
		Env.prosta[] problemStatus = new Env.prosta[1];
		Env.solsta[] solutionStatus = new Env.solsta[1];

		try {
			_task.getsolutionstatus(Env.soltype.itg,problemStatus, solutionStatus);
		} catch (Warning w) {
			System.out.println("WARNING IsIntSolutionFesible "+w.code+" "+w.name);
			return false;
		} catch (mosek.Error e) {
			System.out.println("ERROR IsIntSolutionFesible "+e.name);
			return false;
		} catch (ArrayLengthException e) {
			System.out.println(e);
		}

		MessagePrinter.Print(problemStatus[0]+" "+Env.prosta.prim_feas+" "+
				solutionStatus[0]+" "+Env.solsta.integer_optimal);
		return (solutionStatus[0] == Env.solsta.integer_optimal 
				&& problemStatus[0] == Env.prosta.prim_feas);
	}


	/**
	 * Checks the basic solution, which is the LP relaxation. Exceptions are only printed, and if
	 * the status is never filled the null slot makes the result false.
	 */
	public boolean IsPrimalFeasible() {
		Env.prosta[] problemStatus = new Env.prosta[1];
		Env.solsta[] solutionStatus = new Env.solsta[1];
		try {
			_task.getsolutionstatus(Env.soltype.bas,problemStatus, solutionStatus);
		} catch (Warning w) {
			System.out.println("WARNING IsPrimalFeasible "+w.code+" "+w.name);
		} catch (mosek.Error e) {
			System.out.println("ERROR IsPrimalFeasible "+e.name);
		} catch (ArrayLengthException e) {
			System.out.println(e);
		}
		return (solutionStatus[0] == Env.solsta.optimal);
	}

	/**
	 * Objective value of the integer solution. On any caught exception the array slot keeps its
	 * default, so 0.0 is returned.
	 */
	public double GetPrimalObjectiveValue() {
		double[] primalObjVal = new double[1];

		try {
			_task.getprimalobj(Env.soltype.itg, primalObjVal);
		} catch (Warning w) {
			System.out.println(w);
		} catch (ArrayLengthException e) {
			System.out.println(e);
		} catch (mosek.Error e) {
			System.out.println(e);
		}

		return primalObjVal[0];
	}

	/**
	 * Same as GetPrimalObjectiveValue but for the basic (LP relaxation) solution, again returning
	 * 0.0 on a caught exception.
	 */
	public double GetPrimalObjectiveValueLPR() {
		double[] primalObjVal = new double[1];

		try {
			_task.getprimalobj(Env.soltype.bas, primalObjVal);
		} catch (Warning w) {
			System.out.println(w);
		} catch (ArrayLengthException e) {
			System.out.println(e);
		} catch (mosek.Error e) {
			System.out.println(e);
		}

		return primalObjVal[0];
	}

	/**
	 * The task is disposed before the environment it was created from. The null checks allow a
	 * call even if ConfigureTaskParams never created them.
	 */
	public void Dispose() {
		if(_task != null)
			_task.dispose();
		if(_env != null)
			_env.dispose();
	}

	/**
	 * Reads the integer solution value of every column and treats any value above 0 as active.
	 * Each active column's name is parsed back into a Variable and logged with the year from
	 * GetYear and its objective coefficient. Under SINGLE_SPAN, active zb and ze columns are
	 * included as well.
	 */
	public HashSet<Variable> GetActiveVaribales(Hashtable config, String id) {
		HashSet<Variable> retSet = new HashSet<Variable>();
		// The same layout that Date.toString produces; the date part of each name string is parsed
		// with it.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		try {
			int varCount[] = new int[1];
			_task.getnumvar(varCount);
			double[] xx = new double[varCount[0]];
			_task.getsolutionslice(Env.soltype.itg, Env.solitem.xx, 0, varCount[0], xx);
			for(int i=0; i < xx.length; i++) {
				if(xx[i] > 0) {
					String varString = _vm.GetVariableString(i);
					retSet.add(new Variable(dateFormatter, varString));
					MessagePrinter.Print("ACTIVE_VAR\t" + id + "\t" + i + "\t" + 
							_vm.GetVariableString(i) + "\t" + 
							GetYear(varString) + "\t" + _primalObjective.GetCoefficient(i));
				}
			}
		} catch (mosek.Exception e) {
			e.printStackTrace();
			System.exit(1);
		} catch (ArrayLengthException ale) {
			ale.printStackTrace();
			System.exit(1);
		}
		return retSet;
	}
	/**
	 * Expects the second "-##-" field to be date text. Under the pattern "EEE MMM dd HH:mm:ss zzz
	 * yyyy", its last space-separated token is the year.
	 */
	private String GetYear(String varString) {
		VariableManager manager = _vm;
		String fields[] = varString.split("-##-");
		String parts[] = fields[1].split(" ");
		return parts[parts.length-1];
	}
}
