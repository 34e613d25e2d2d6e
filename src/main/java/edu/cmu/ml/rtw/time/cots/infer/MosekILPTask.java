/*
 * Builds and queries a MOSEK integer linear program that decides, for every fact carrying a
 * COMBO_SCORES time series, at which dates each measured instance of that fact holds. CreateTask
 * runs a fixed pipeline over shared state. Initialize parses the constraint types and creates the
 * Env and Task with every column preallocated. DefineVariables then registers three binary columns
 * per measurement in the VariableManager. DefineConstraints appends rows while creating slack
 * columns on demand and recording their penalties. SetObjective last maximizes score-weighted x
 * variables minus slack penalties. Once the task has been optimized, the status, objective and
 * GetActiveVaribales methods read the solution back through the same variable names.
 */
package edu.cmu.ml.rtw.time.cots.infer;

import edu.cmu.ml.rtw.time.cots.data.Constants;
import edu.cmu.ml.rtw.time.cots.data.Entity;
import edu.cmu.ml.rtw.time.cots.data.Fact;
import edu.cmu.ml.rtw.time.cots.data.FactGraph;
import edu.cmu.ml.rtw.time.cots.data.TemporalEdge;
import edu.cmu.ml.rtw.time.cots.data.TemporalGraph;
import edu.cmu.ml.rtw.time.cots.data.TimeSeries;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntDoubleIterator;
import gnu.trove.TObjectDoubleIterator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import mosek.ArrayLengthException;
import mosek.Env;
import mosek.Task;
import mosek.Warning;

/**
 * Class to initialize and instantiate the MOSEK Integer Linear Program.
 *
 */
public class MosekILPTask {

        // verbose modes (useful for debugging)
        private boolean _verbose = false;

        // variable manager (maintains the index and name of variables)
        private VariableManager _vm;

        // prefixes for the different type of variables
        public static String _kxVarPrefix = "x";
        /**
         * zb and ze mark, for each measurement, the date where an instance's span begins and ends;
         * sl names the slack columns that let a coupling row be violated at a penalty added to the
         * objective.
         */
        private String _kzbVarPrefix = "zb";
        private String _kzeVarPrefix = "ze";
        private String _kSlackVarPrefix = "sl";

        // MOSEK environment and task
        protected Env _env = null;
        /**
         * Stays null until ConfigureTaskParams runs, so every method that touches it requires
         * Initialize to have run first.
         */
        protected Task _task = null;

        // primal objective
        PrimalObjective _primalObjective = null;

        // constraints to add
        HashSet<String> _constraints;

        // slack variable to penalty
        TIntDoubleHashMap _slackVarId2PenaltyMap;

        /**
         * The call order matters: Initialize creates _vm and _task; DefineVariables must precede
         * DefineConstraints because every builder resolves columns by name through _vm.GetIdx;
         * DefineConstraints also creates slack columns and fills _slackVarId2PenaltyMap, which
         * SetObjective reads.
         */
        public void CreateTask(Hashtable config, String id, String mode,
                        FactGraph fg,
                        TemporalGraph tg) {
                // Falls back to false when the config has no verbose entry.
                _verbose = Defaults.GetValueOrDefault((String) config.get("verbose"), false);

                MessagePrinter.Print( "Going to initialize ..." );
                // Also preallocates all columns (x, zb, ze plus the slack estimate), which
                // DefineVariables and the slack builders then fill by index.
                Initialize(mode, fg, tg);

                MessagePrinter.Print( "Going to define variables ..." );
                DefineVariables(mode, fg);

                MessagePrinter.Print( "Going to set constraints ..." );
                // Constraint rows are appended one at a time, and the row index is threaded
                // through each builder so that it stays equal to the number of rows already
                // appended.
                DefineConstraints(config, id, mode, fg, tg);
                // Variable creation is closed only here, after the inter-relation builders had
                // their chance to add slack columns lazily.
                _vm.StopVariableGrowth();

                MessagePrinter.Print( "Going to set objective ..." );
                // Must come after DefineConstraints, since slack coefficients exist only once the
                // penalty map has been filled.
                SetObjective(config, id, fg);
                MessagePrinter.Print( "Done with task creation ..." );
        }

         /**
          * Walks every fact with COMBO_SCORES, every date index and every instance measured at
          * that date, and registers three binary columns per measurement. Facts without a series
          * get no columns, and later builders rely on a column existing exactly where a
          * measurement exists. The indices handed out by _vm must stay below the column count
          * appended in ConfigureTaskParams; the estimate there counts these same measurements
          * times three.
          */
         private void DefineVariables(String mode, FactGraph fg) {
        
         for( Fact f: fg.getEdges() ) {
         if( !f.properties.containsKey("COMBO_SCORES") )
         continue;
        
         TimeSeries ts = (TimeSeries)f.properties.get("COMBO_SCORES");
         for (int ti = 0; ti < ts.GetLength(); ti++) {
         Date d = ts.GetDateAtIndex(ti);
        
         try {
         TObjectDoubleIterator iter = ts.GetMeasurementsAtIndex(ti).iterator();
         while (iter.hasNext()) {
         iter.advance();
        
         // The instance string "factname-##-key" is rebuilt character for character in every
         // constraint builder and split apart again in GetActiveVaribales, so its format has to
         // stay in step across the class.
         int varIdx = _vm.AddVariable(Variable.GetVarName(_kxVarPrefix, d, f.name + "-##-" + iter.key()));
         // Bound key ra with range [0, 1] together with the integer type below makes the column
         // binary.
         _task.putbound(Env.accmode.var, varIdx, Env.boundkey.ra, 0.0, 1.0);
         _task.putvartype(varIdx, Env.variabletype.type_int);
        	
         if( _verbose )
         MessagePrinter.Print( "NEW VAR: " + _vm.GetVariableString(varIdx) + " " + varIdx );
        	
         int zbVarIdx = _vm.AddVariable(Variable.GetVarName(_kzbVarPrefix, d, f.name + "-##-" + iter.key()));
         _task.putbound(Env.accmode.var, zbVarIdx, Env.boundkey.ra, 0.0, 1.0);
         _task.putvartype(zbVarIdx, Env.variabletype.type_int);
        	
         // Each measurement therefore yields the triple x, zb, ze, which is the factor 3 used by
         // the column estimate.
         int zeVarIdx = _vm.AddVariable(Variable.GetVarName(_kzeVarPrefix, d, f.name + "-##-" + iter.key()));
         _task.putbound(Env.accmode.var, zeVarIdx, Env.boundkey.ra, 0.0, 1.0);
         _task.putvartype(zeVarIdx, Env.variabletype.type_int);
			        
           	}
             } catch (mosek.Exception e) {
              e.printStackTrace();
              // Any solver error while defining columns ends the run instead of leaving a
              // half-built model.
              MessagePrinter.PrintAndDie( "Terminating ...");
             }
         }                		
         }
         }

        /**
         * Creates one binary column on demand, used only for slack variables during constraint
         * building, and returns its index so the caller can record its penalty.
         */
        private int AddSingleIntegerVariable(String varName) {
                int varIdx = -1;
                try {
                        varIdx = _vm.AddVariable(varName);
                        _task.putbound(Env.accmode.var, varIdx, Env.boundkey.ra, 0.0, 1.0);
                        _task.putvartype(varIdx, Env.variabletype.type_int);
                } catch (mosek.Exception e) {
                        e.printStackTrace();
                        MessagePrinter.PrintAndDie("Terminating ...");
                }
                return varIdx;
        }

         private void SetObjective(Hashtable config, String id, FactGraph fg) {
                Double slackTermLambda = Double.parseDouble(Defaults.GetValueOrDie(config, "slack_term_lambda"));
                // When true every slack costs exactly 1 in the objective; otherwise each slack
                // costs its temporal edge weight.
                boolean setUnitStackCoeff = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "set_unit_stack_coeff"));
                
                // Two parallel lists: position i of varCoeff is the objective coefficient of
                // column varIndices.get(i).
                TIntArrayList varIndices = new TIntArrayList();
                TDoubleArrayList varCoeff = new TDoubleArrayList();
        
                try {
			         // Only x columns receive a score; zb, ze and any column not listed keep a
			         // zero coefficient.
			         for( Fact f: fg.getEdges() ) {
			                 if( !f.properties.containsKey("COMBO_SCORES") ) {
			                         continue;
			                 }
			                 
			                 TimeSeries ts = (TimeSeries)f.properties.get("COMBO_SCORES");
			                 for (int ti = 0; ti < ts.GetLength(); ti++) {
                                        Date d = ts.GetDateAtIndex(ti);
                                        
                                        TObjectDoubleIterator iter = ts.GetMeasurementsAtIndex(ti).iterator();
                                        while (iter.hasNext()) {
                                                iter.advance();
                                                // The x column is looked up by the same name
                                                // DefineVariables built, so its coefficient is the
                                                // measurement value at that date for that instance.
                                                int varIdx = _vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, f.name + "-##-" + iter.key()));
                                                varIndices.add( varIdx );
                                                varCoeff.add( (Double)iter.value() );
                                        }
                                }
			                 
			         }                    
        
                        // add the slack variable coefficients
                        TIntDoubleIterator slackIter = _slackVarId2PenaltyMap.iterator();
                        // Slack columns enter with a negative coefficient so that maximizing
                        // prefers leaving them at 0. Example: an x scored 0.8 that needs a slack
                        // of weight 0.5 still adds 0.3 when chosen, while one scored 0.4 would
                        // lower the objective by 0.1.
                        while (slackIter.hasNext()) {
                                slackIter.advance();
                                varIndices.add( slackIter.key() );
                                // The map holds the weight stored when each slack was first
                                // created; later calls for an existing slack name do not change
                                // it.
                                if( setUnitStackCoeff )
                                        varCoeff.add( -1.0 );
                                else
                                        varCoeff.add( (Double)(-1 * slackIter.value()) );
                        }
                        
                        // set task parameters
                        _task.putobjsense(Env.objsense.maximize);
        
                        // reset non-zero primal objectives values
                        if( _primalObjective != null ) {
                                // Zeroes the coefficients of an earlier objective so that calling
                                // this method again does not leave stale terms on columns missing
                                // from the new list.
                                TIntArrayList indices = _primalObjective.GetPrimalObjectiveVariableIndices();
                                for( int i=0; i<indices.size(); ++i )
                                        _task.putcj(indices.get(i), 0.0);
                        }
                        
                        // Kept in the field so GetActiveVaribales can print the coefficient of
                        // each active column.
                        _primalObjective = new PrimalObjective(varIndices, varCoeff);
                        TIntArrayList indices = _primalObjective.GetPrimalObjectiveVariableIndices();
                        TDoubleArrayList coeffs = _primalObjective.GetPrimalObjectiveVariableCoefficients();
                
                        // set the new primal objectives
                        _task.putcfix( 0.0 );
                        // The constant term is set to 0 just before this loop, so the objective is
                        // exactly the sum of these products.
                        for( int i=0; i<indices.size(); ++i ) {
                                // Logs every coefficient tagged with the task id, one
                                // tab-separated line per column.
                                MessagePrinter.Print( "COEFF\t" + id + "\t" + coeffs.get(i) + "\t" + _vm.GetVariableString(indices.get(i)) );
                                _task.putcj( indices.get(i), coeffs.get(i) );
                        }
                } catch( mosek.Exception  e ) {
                        e.printStackTrace();
                        // A solver error while setting the objective ends the process.
                        System.exit(1);
                } 
          }

        /**
         * Adds rows per fact in a fixed order: point rows, then the five single-span families,
         * then inter-relation coupling, and finally scope-fixing rows. Scope-fixing is not gated
         * by the mode string, so it runs for every mode, including NO_CONSTRAINT.
         */
        private void DefineConstraints( Hashtable config,
                        String id,
                        String mode,
                        FactGraph fg,
                        TemporalGraph tg) {

                // Rows are numbered from 0 because the task is created with no rows and every row
                // is appended through AddSingleConstraint.
                int nextConstraintIdx=0;
                // Facts without a COMBO_SCORES series have no columns, so no per-fact rows are
                // built for them.
                for( Fact f: fg.getEdges() ) {
                        if( !f.properties.containsKey("COMBO_SCORES") )
                                continue;

                        TimeSeries ts = (TimeSeries)f.properties.get("COMBO_SCORES");

                        // Add the functional constraint
                        // a. each fact is associated with at most a single value
                        if( _constraints.contains( "FUNCTIONAL") ) {
                                MessagePrinter.PrintAndDie("Functional Constraint has not been implement yet!");
                        }

                        // Add the point constraint
                        // a. each fact instantaneously holds for one value at a time
                        if( _constraints.contains( "POINT" ) )
                                nextConstraintIdx = AddPointConstraints( nextConstraintIdx, f, ts );


                        // The five span families work together: BCont/ECont force zb and ze to 1
                        // at the edges of a selected run, SB/SE allow one of each, and E>B orders
                        // them, which leaves at most one contiguous run of selected dates per
                        // instance.
                        if( _constraints.contains( "SINGLE_SPAN" ) ) {
                                // Beginning consistency constraint (if an assignment is made, there
                                // has to be a beginning point)
                                nextConstraintIdx = AddBeginningConsistencyConstraints( nextConstraintIdx, f, ts );

                                // Only a single beginning point
                                nextConstraintIdx = AddSingleBeginningConstraints( nextConstraintIdx, f, ts );

                                // Ending consistency constraint (if an assignment is made, there
                                // has to be an ending point)
                                nextConstraintIdx = AddEndConsistencyConstraints( nextConstraintIdx, f, ts );

                                // Only a single ending point
                                nextConstraintIdx = AddSingleEndConstraints( nextConstraintIdx, f, ts );

                                // End after beginning constraint
                                nextConstraintIdx = AddEndAfterBeginningConstraints( nextConstraintIdx, f, ts );
                        }
                }


                // add pairing different kinds of facts using entity level constraints
                if( _constraints.contains( "INTER_REL") && tg != null  )
                        nextConstraintIdx = InterRelationCouplingConstraints(config, nextConstraintIdx, fg, tg);

                // Inter-relation coupling needs both its mode token and a non-null temporal graph;
                // without either it is skipped and only the scope-fixing rows follow.
                MessagePrinter.Print( "Total constraints before fixing train spans: " + nextConstraintIdx );
                // fix spans for the already considered facts
                nextConstraintIdx = FixAlreadyScopedFacts( nextConstraintIdx, fg );
                MessagePrinter.Print( "Total constraints overall: " + nextConstraintIdx );
        }

        // for each fact, at any given time point at most a single value is active
        private int AddFunctionalConstraints(int nextConstraintIdx, Fact f, TimeSeries ts) {
                
                // For each date index, the x columns of every instance measured at that date must
                // sum to at most 1. Example: keys a and b measured on one date give x_a + x_b <=
                // 1. One row is appended per date, even when a date has no measurements.
                for (int ti = 0; ti < ts.GetLength(); ti++) {
                        Date d = ts.GetDateAtIndex(ti);
                        
                        TIntArrayList constraintVarIdx = new TIntArrayList();
                        TDoubleArrayList constrVarCoeffs = new TDoubleArrayList();
                        
                        TObjectDoubleIterator iter = ts.GetMeasurementsAtIndex(ti).iterator();
                        while (iter.hasNext()) {
                                iter.advance();
                                constraintVarIdx.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, f.name + "-##-" + iter.key())));
                                constrVarCoeffs.add( (Double)1.0 );
                        }
			            // Bound key up ignores the lower bound argument, so only ub = 1 constrains
			            // the row.
			            AddSingleConstraint("FUNCT", nextConstraintIdx++, 
			                                Env.boundkey.up, 0.0, 1.0, 
			                                constraintVarIdx, constrVarCoeffs);
                }
                return nextConstraintIdx;
         }
        
        
        // each instance can be active at most at a single time point
        private int AddPointConstraints(int nextConstraintIdx, Fact f, TimeSeries ts) {
                // For each instance in the series vocabulary, the x columns over all dates where
                // it is measured must sum to at most 1, so the instance can be selected at no more
                // than one date. Example: measured at three dates gives x1 + x2 + x3 <= 1. The
                // vocabulary comes from CollectUniqueInstances, which must have run beforehand.
                Iterator<String> iter = ts.GetInstanceVocabularyIterator();
                while (iter.hasNext()) {
                        // for a given entity
                        String inst = iter.next();
                        
                        TIntArrayList constraintVarIdx = new TIntArrayList();
                        TDoubleArrayList constrVarCoeffs = new TDoubleArrayList();
                        
                        for( int ti=0; ti<ts.GetLength(); ++ti ) {
                                Date d = ts.GetDateAtIndex(ti);
                                
                                // get all variables involving the entity
                                if( ts.GetMeasurementsAtIndex(ti).containsKey(inst) ) {
                                        constraintVarIdx.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, f.name + "-##-" + inst)));
                                        constrVarCoeffs.add((Double) 1.0);
                                }
                        }
                        
                        // add a constraint that the sum of the above variables doesn't exceeed 1
                        if( constraintVarIdx.size() > 0 ) 
				            AddSingleConstraint("POINT", nextConstraintIdx++,
	        						                Env.boundkey.up, 0.0, 1.0,
	                                                constraintVarIdx, constrVarCoeffs);
                }
                return nextConstraintIdx;
         }
        
        
        // beginning point has to exist
        private int AddBeginningConsistencyConstraints(int nextConstraintIdx, Fact f, TimeSeries ts) {
                
                // Appends two rows per measurement. BCont_1 encodes zb <= x, so a span cannot
                // begin on an unselected date. BCont_2 encodes x - x_prev - zb <= 0, that is zb >=
                // x - x_prev. Traced cases: x_prev = 0 and x = 1 force zb = 1; x_prev = 1 and x =
                // 1 leave zb free, and SB then pushes it to 0.
                for (int ti = 0; ti < ts.GetLength(); ti++) {
                        Date d = ts.GetDateAtIndex(ti);
                        
                        TObjectDoubleIterator iter = ts.GetMeasurementsAtIndex(ti).iterator();
                        while (iter.hasNext()) {
                                iter.advance();
                                String inst = f.name + "-##-" + iter.key();
                                
                                // constraint 1: zb <= x
                                // 0 <= x - zb
                                TIntArrayList conVarIndices = new TIntArrayList();
                                TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
                                conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzbVarPrefix, d, inst)));
                                conVarCoeffs.add(1.0);
                                conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst)));
                                conVarCoeffs.add(-1.0);
				                AddSingleConstraint("BCont_1", nextConstraintIdx++,
        								 Env.boundkey.up, 0., 0.,
        								 conVarIndices, conVarCoeffs);
                                
                                // constraint 2: z_b - x + x_prev >= 0
                                conVarIndices.clear();
                                conVarCoeffs.clear();
                                conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzbVarPrefix, d, inst)));
                                conVarCoeffs.add(-1.0);
                                conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst)));
                                conVarCoeffs.add(1.0);
                                // The previous date index is used only when the instance was
                                // measured there. Otherwise the row reduces to x - zb <= 0, and
                                // together with BCont_1 zb equals x, so selecting that date always
                                // counts as a beginning. This covers index 0 and dates after a gap
                                // in measurements.
                                if( ti>0 && _vm.IsPresent(Variable.GetVarName(_kxVarPrefix, ts.GetDateAtIndex(ti-1), inst)) ) {
                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, ts.GetDateAtIndex(ti-1), inst)));
                                        conVarCoeffs.add(-1.0);
                                }
				                AddSingleConstraint("BCont_2", nextConstraintIdx++, 
								                    Env.boundkey.up, 0., 0.,
								                    conVarIndices, conVarCoeffs);
                        }
                }
                return nextConstraintIdx;
         }
        
        
        // only a single beginning point exists
        private int AddSingleBeginningConstraints(int nextConstraintIdx, Fact f, TimeSeries ts) { 
                // One row per vocabulary instance caps the sum of its zb columns over all dates at
                // 1. Combined with BCont_2, a second run of selected dates would need a second
                // beginning, so at most one run is possible.
                Iterator<String> iter = ts.GetInstanceVocabularyIterator();
                while (iter.hasNext()) {
                        String inst = f.name + "-##-" + iter.next();
                        TIntArrayList conVarIndices = new TIntArrayList();
                        TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
                        
                        for (int ti = 0; ti < ts.GetLength(); ti++) {
                                Date d = ts.GetDateAtIndex(ti);
                                if (_vm.IsPresent(Variable.GetVarName(_kzbVarPrefix, d, inst))) {
                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzbVarPrefix, d, inst)));
                                        conVarCoeffs.add(1.0);
                                }
                        }
                        AddSingleConstraint("SB", nextConstraintIdx++, Env.boundkey.up, 0., 1.,
                                        conVarIndices, conVarCoeffs);
                }
                return nextConstraintIdx;
         }
        
        
        // end point has to exist
        private int AddEndConsistencyConstraints(int nextConstraintIdx, Fact f, TimeSeries ts) {
                // Mirror of the beginning rows using the next date index. ECont_1 is ze <= x.
                // ECont_2 is x - x_next - ze <= 0, so a selected date whose next measured date is
                // unselected, or which has no measured successor, must be an end.
                for (int ti = 0; ti < ts.GetLength(); ti++) {
                        Date d = ts.GetDateAtIndex(ti);
                        
                        TObjectDoubleIterator iter = ts.GetMeasurementsAtIndex(ti).iterator();
                        while (iter.hasNext()) {
                                iter.advance();
                                String inst = f.name + "-##-" + iter.key();
                                
                                // constraint 1: ze <= x
                                // ze - x <= 0
                                TIntArrayList conVarIndices = new TIntArrayList();
                                TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
                                conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzeVarPrefix, d, inst)));
                                conVarCoeffs.add(1.0);
                                conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst)));
                                conVarCoeffs.add(-1.0);
			                    AddSingleConstraint("ECont_1", nextConstraintIdx++, 
                			                        Env.boundkey.up, 0., 0.,
                                                    conVarIndices, conVarCoeffs);
                
                                // constraint 2: ze - x + x_next >= 0
                                conVarIndices.clear();
                                conVarCoeffs.clear();
                                conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzeVarPrefix, d, inst)));
                                conVarCoeffs.add(-1.0);
                                conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst)));
                                conVarCoeffs.add(1.0);
                
                                // At the last date index, or when the instance is unmeasured at
                                // the next one, x_next is left out, which forces ze to equal x
                                // there.
                                if( ti<ts.GetLength()-1 && _vm.IsPresent(Variable.GetVarName(_kxVarPrefix, ts.GetDateAtIndex(ti+1), inst)) ) {
                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, ts.GetDateAtIndex(ti+1), inst)));
                                        conVarCoeffs.add(-1.0);
                                }
				                AddSingleConstraint("ECont_2", nextConstraintIdx++,
	        						                Env.boundkey.up, 0., 0.,
	        						                conVarIndices, conVarCoeffs);
                        }
                }
                return nextConstraintIdx;
         }
        
        
        // only a single end point exists
        private int AddSingleEndConstraints(int nextConstraintIdx, Fact f, TimeSeries ts) {
                // One row per vocabulary instance caps the sum of its ze columns over all dates at
                // 1, the counterpart of the single-beginning row.
                Iterator<String> iter = ts.GetInstanceVocabularyIterator();
                while (iter.hasNext()) {
                        String inst = f.name + "-##-" + iter.next();
                        
                        TIntArrayList conVarIndices = new TIntArrayList();
                        TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
                        
                        for (int ti = 0; ti < ts.GetLength(); ti++) {
                                Date d = ts.GetDateAtIndex(ti);
                                if (_vm.IsPresent(Variable.GetVarName(_kzeVarPrefix, d, inst))) {
                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzeVarPrefix, d, inst)));
                                        conVarCoeffs.add(1.0);
                                }
                        }
                        AddSingleConstraint("SE", nextConstraintIdx++, Env.boundkey.up, 0., 1.,
                                        conVarIndices, conVarCoeffs);
                }
                return nextConstraintIdx;
         }
        
        // end after beginning constraints
        private int AddEndAfterBeginningConstraints(int nextConstraintIdx, Fact f, TimeSeries ts) {
                // One row per vocabulary instance: the sum of t * zb minus the sum of t * ze must
                // be <= 0, with t in epoch milliseconds from Date.getTime. With at most one
                // beginning and one end, this orders them. Example: begin at t = 100 and end at t
                // = 300 give 100 - 300 = -200 <= 0; if nothing is selected every term is 0.
                Iterator<String> iter = ts.GetInstanceVocabularyIterator();
                while (iter.hasNext()) {
                        String inst = f.name + "-##-" + iter.next();
                        TIntArrayList conVarIndices = new TIntArrayList();
                        TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
                        
                        for (int ti = 0; ti < ts.GetLength(); ti++) {
                                Date d = ts.GetDateAtIndex(ti);
                                long t = d.getTime();
                                
                                if (_vm.IsPresent(Variable.GetVarName(_kzbVarPrefix, d, inst))) {
                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzbVarPrefix, d, inst)));
                                        conVarCoeffs.add(1.0 * t);
                                }
                
                                if (_vm.IsPresent(Variable.GetVarName(_kzeVarPrefix, d, inst))) {
                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kzeVarPrefix, d, inst)));
                                        conVarCoeffs.add(-1.0 * t);
                                }
                        }
                        AddSingleConstraint("E>B", nextConstraintIdx++, Env.boundkey.up, 0., 0.,
                                        conVarIndices, conVarCoeffs);
                }
                return nextConstraintIdx;
         }
        
        
        // fix fact which are already scoped
        private int FixAlreadyScopedFacts( int nextConstraintIdx,
                                                                           FactGraph fg ) {
                
                // For every time-scoped fact that also has a series, pins each of its x columns to
                // 1 on dates inside [startDate, endDate] and to 0 outside. Both bounds are
                // inclusive, since only dates strictly before or after are excluded. Example: a
                // scope of 2003 to 2005 over yearly dates 2002 to 2006 yields 0, 1, 1, 1, 0. The
                // two lists are reused and cleared for every row.
                TIntArrayList conVarIndices = new TIntArrayList();
                TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
                                        
                for (Fact f : fg.getEdges()) {
                        // only fix the facts that have time scopes
                        if (!f.IsTimeScoped())
                                continue;
                        
                        // if the scoped-fact is not relevant to the current dataset, ignore this
                        TimeSeries f2Ts = (TimeSeries)f.properties.get("COMBO_SCORES");
                        if( f2Ts == null )
                                continue;
                        
                        StringBuffer sb = new StringBuffer();
                        for( int di=0; di<f2Ts.GetLength(); ++di ) {
                                Date d = f2Ts.GetDateAtIndex(di);
                                
                                boolean inRange = true;
                                if( d.before(f.startDate) || d.after(f.endDate) )
                                        inRange = false;
                                
                                TObjectDoubleIterator iter = f2Ts.GetMeasurementsAtIndex(di).iterator();
                                while (iter.hasNext()) {
                                        iter.advance();
                                        String inst1 = f.name + "-##-" + iter.key();
                                        String varName1 = Variable.GetVarName(_kxVarPrefix, d, inst1);
                                        
                                        if( _vm.IsPresent( varName1 ) ) {
                                                conVarIndices.clear();
                                                conVarCoeffs.clear();
        
                                                conVarIndices.add(_vm.GetIdx( varName1 ));
                                                conVarCoeffs.add(1.0);
        
                                                int val = (inRange) ? 1 : 0;
                                                if( _verbose )
                                                        MessagePrinter.Print( "** ADDING SCOPED BOUNDING CONSTRAINT: " + varName1 );
                                                // Date.getYear returns the year minus 1900, so the
                                                // log shows 105:1 for a selected 2005 date.
                                                sb.append(" " + d.getYear() + ":" + val);
                                                // Bound key fx with lb = ub = val turns the row into
                                                // the equality x = val.
                                                AddSingleConstraint("SCOPE_BOUND", nextConstraintIdx++, Env.boundkey.fx, val, val,conVarIndices, conVarCoeffs);
                                        }
                                }
                        }
                        // One summary line per scoped fact, listing year:value pairs for every
                        // pinned column.
                        MessagePrinter.Print( "** SCOPING FACT: " + f.name + " " + sb.toString().trim());
                }
                return nextConstraintIdx;
         }
        
        
        // define inter-relation coupling constraints
        private int InterRelationCouplingConstraints( Hashtable config,
                                                      int nextConstraintIdx,
                                                      FactGraph fg,
                                                      TemporalGraph tg ) {
                // For each entity named in the anchor file, visits every ordered pair of distinct
                // facts incident to it and looks for a temporal edge between their relations. If
                // f1.relation to f2.relation is missing, it tries the reverse and swaps source and
                // target. BEFORE and DURING use the found direction, and AFTER is turned into
                // BEFORE with the roles exchanged. Any other edge type ends the run.
                System.out.println("Temporal Graph Size (V, E): " + tg.getVertexCount() + " " + tg.getEdgeCount());
        
                // Entity membership is tested with ArrayList.contains, a linear scan per vertex.
                ArrayList<String> anchorEntityNames =
                                IoUtil.LoadFirstFieldFile( Defaults.GetValueOrDie(config, "anchor_entity_file") );
                
                for( Entity v: fg.getVertices() ) {
                        if( anchorEntityNames.contains(v.name) == false )
                                continue;
                        
		                Iterator<Fact> iter1 = fg.getIncidentEdges(v).iterator();
		                while( iter1.hasNext() ) {
		                        Fact f1 = iter1.next();
                        
                                // Because both orders are visited, an edge found for (f1, f2) is
                                // found again for (f2, f1) with the same source and target after
                                // the swap. Its rows are then appended twice, while the slack
                                // column, looked up by name, is shared.
                                Iterator<Fact> iter2 = fg.getIncidentEdges(v).iterator();
                                while( iter2.hasNext() ) {
                                        Fact f2 = iter2.next();
                                        
                                        if( f1.equals(f2) ) continue;
                        
                                        Fact srcFact = f1;
                                        Fact trgFact = f2;
                        
                                        // get an edge b/w the source and target vertices
                                        TemporalEdge te = tg.findEdge( f1.relation, f2.relation );
                                        if (te == null) {
                                                te = tg.findEdge( f2.relation, f1.relation );
                                                srcFact = f2;
                                                trgFact = f1;
                                        }
                        
                                        if( te == null ) {
                                                if( _verbose == true )
                                                        MessagePrinter.Print( "No temporal constraint found!" );
                                                continue;
                                        }
        
                                        // skip the facts which have already been scoped before or dosn't have time-series
                                        // information in the current dataset
                                        if (srcFact.properties.containsKey("COMBO_SCORES") == false 
                                                || trgFact.properties.containsKey("COMBO_SCORES") == false ) {
                                                // Pairs where either fact lacks a series are
                                                // skipped, because both builders below need the
                                                // columns that only a series creates.
                                                MessagePrinter.Print( "Return 1" );
                                                continue;
                                        }
        
                                        if (_verbose == true)
                                                MessagePrinter.Print("CONSTRAINT_CAND\t"
                                                                + srcFact.toString() + "\t"
                                                                + te.type.toString() + "\t"
                                                                + trgFact.toString() + "\t" + te.weight);
        
                                        // impose the "before" constraint
                                        if ( te.type == Constants.TemporalRelationType.BEFORE ) {
                                                nextConstraintIdx = AddBeforeConstraint(nextConstraintIdx, srcFact, te, trgFact);
                                        }
                                        else if ( te.type == Constants.TemporalRelationType.DURING ) {
                                                nextConstraintIdx = AddDuringConstraint(nextConstraintIdx, srcFact, te, trgFact);
                                        }
                                        else if ( te.type == Constants.TemporalRelationType.AFTER ) {
                                                // An AFTER edge from source to target is handled as
                                                // the target being before the source.
                                                nextConstraintIdx = AddBeforeConstraint(nextConstraintIdx, trgFact, te, srcFact);
                                        }
                                        else
                                                MessagePrinter.PrintAndDie( "Constraint Not Implemented Yet: " + srcFact.toString() + "\t" + te.type.toString() + "\t" + trgFact.toString() );
                                }
                        }
                }
                return nextConstraintIdx;
         }
        
        
        // fact1: x1, fact2: x2, slack: sl
        // wherever fact2 holds, fact1 has to hold as well unless the slack is paid:
        //         x2 - x1 - sl <= 0
        private int AddDuringConstraint( int nextConstraintIdx,
                                                                     Fact f1,
                                                                     TemporalEdge te,
                                                                     Fact f2 ) {
                // Walks f2's series and, for each measured key and date, couples f2's x with f1's
                // x for the same key at the same date. Slack columns are created on first use,
                // take the edge weight as their penalty, and occupy columns counted by
                // SlackVariableEstimate. f2's column must exist because f2 has a measurement
                // there; a missing one ends the run.
                TIntArrayList conVarIndices = new TIntArrayList();
                TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
        
                // add the during constraint
                TimeSeries f2Ts = (TimeSeries)f2.properties.get("COMBO_SCORES");
                for( int di=0; di<f2Ts.GetLength(); ++di ) {
                        Date d = f2Ts.GetDateAtIndex(di);
                
                        TObjectDoubleIterator iter = f2Ts.GetMeasurementsAtIndex(di).iterator();
                        while (iter.hasNext()) {
                                iter.advance();
                                String inst1 = f1.name + "-##-" + iter.key();
                                String varName1 = Variable.GetVarName(_kxVarPrefix, d, inst1);
                                String inst2 = f2.name + "-##-" + iter.key();
                                String varName2 = Variable.GetVarName(_kxVarPrefix, d, inst2);
        
                                // always the second variable should exist
                                if( !_vm.IsPresent( varName2 ) )
                                        MessagePrinter.PrintAndDie("SOMETHING WRONG, MISSING VAR:" + varName2);
                                
        
                                if( _vm.IsPresent( varName1 ) ) {
                                        conVarIndices.clear();
                                        conVarCoeffs.clear();
        
                                        // The slack is per date and per instance pair, so each
                                        // violated date is penalized separately. Example: x2 = 1
                                        // with x1 = 0 forces sl = 1 and costs the edge weight in
                                        // the objective.
                                        String slackVarStr =
                                                        inst1 + "-##-" + te.type.toString() + "-##-" + inst2;
                                        String slackVarName =
                                                        Variable.GetVarName( _kSlackVarPrefix, d, slackVarStr );
                                        if( _vm.IsPresent( slackVarName ) == false ) {
                                                int slackVarId = AddSingleIntegerVariable( slackVarName );
                                                _slackVarId2PenaltyMap.put( slackVarId, te.weight );
                                        }
        
                                        // -sl - x1 + x2 <= 0
                                        conVarIndices.add(_vm.GetIdx( slackVarName ));
                                        conVarCoeffs.add(-1.0);
                                        conVarIndices.add(_vm.GetIdx(varName1));
                                        conVarCoeffs.add(-1.0);
                                        conVarIndices.add(_vm.GetIdx(varName2));
                                        conVarCoeffs.add(1.0);
                                        AddSingleConstraint("DURING", nextConstraintIdx++, 
        		                                                Env.boundkey.up, 0., 0.,
        		                                                conVarIndices, conVarCoeffs);
                                }
                                
                                // fact1 has no variable at this date, so fact2 can only hold by paying the slack
                                else {
                                        conVarIndices.clear();
                                        conVarCoeffs.clear();
        
                                        // Here the slack name carries only f2's instance and the
                                        // date, so every f1 missing a measurement at this date
                                        // shares one slack for that f2 instance. The row x2 - sl
                                        // <= 0 makes selecting f2 at this date always pay the
                                        // penalty.
                                        String slackVarStr = inst2;
                                        String slackVarName =
                                                        Variable.GetVarName(_kSlackVarPrefix, d, slackVarStr);
                                        if( _vm.IsPresent( slackVarName ) == false ) {
                                                int slackVarId = AddSingleIntegerVariable( slackVarName );
                                                _slackVarId2PenaltyMap.put( slackVarId, te.weight );
                                        }
                                        
                                        conVarIndices.add(_vm.GetIdx( slackVarName ));
                                        conVarCoeffs.add(-1.0);
                                        conVarIndices.add(_vm.GetIdx(varName2));
                                        conVarCoeffs.add(1.0);
        
                                        if( _verbose )
                                                MessagePrinter.Print( "** DURING VIOLATION CONSTRAINT (NO MEASUREMENT FOR): " + varName1);
                                        AddSingleConstraint("DURING2", nextConstraintIdx++,
						        					                Env.boundkey.up, 0., 0.,
						        					                conVarIndices, conVarCoeffs);
                                        }
                                }
                        }
                        
                return nextConstraintIdx;
         }

        // the end of fact1 has to precede the beginning of fact2 unless the slack is paid:
        //         sum(t * ze1) - sum(t * zb2) - M * sl <= 0, with M the sum of |t| over the date terms
        private int AddBeforeConstraint( int nextConstraintIdx,
                                                                         Fact f1,
                                                                         TemporalEdge te,
                                                                         Fact f2 ) {
                // Builds one row per fact pair: -M * sl + sum(t * ze of f1) - sum(t * zb of f2) <=
                // 0, with t in epoch milliseconds. A single slack, without a date, is named from
                // both factStr values and the edge type.
                TIntArrayList conVarIndices = new TIntArrayList();
                TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
                
                String slackVarStr = f1.factStr() + "-##-" + te.type + "-##-" + f2.factStr();
                String slackVarName = Variable.GetVarName( _kSlackVarPrefix, slackVarStr );
                if( _vm.IsPresent( slackVarName ) == false ) {
                        int slackVarId = AddSingleIntegerVariable( slackVarName );
                        _slackVarId2PenaltyMap.put( slackVarId, te.weight );
                }

                // add slack term
                double slackCoeff = 0.0;
                // The slack term sits at position 0 so that its coefficient can be overwritten as
                // M grows.
                conVarIndices.add(_vm.GetIdx( slackVarName ));
                conVarCoeffs.add(-1.0);
        
                TimeSeries f1Ts = (TimeSeries)f1.properties.get("COMBO_SCORES");
                TimeSeries f2Ts = (TimeSeries)f2.properties.get("COMBO_SCORES");
                // Returns before appending any row, leaving the slack column created above without
                // a row.
                if( f1Ts == null || f2Ts == null ) {
                        System.out.println( "Time Series missing for " + slackVarName );
                        return nextConstraintIdx;
                }
        
                for( int ti=0; ti<f1Ts.GetLength(); ++ti ) {
                        Date d = f1Ts.GetDateAtIndex(ti);
                        long t = d.getTime();
        
                        TObjectDoubleIterator iter1 = f1Ts.GetMeasurementsAtIndex(ti).iterator();
                        while (iter1.hasNext()) {
                                iter1.advance();
        
                                String inst1 = f1.name + "-##-" + iter1.key();
                                String varName1 = Variable.GetVarName(_kzeVarPrefix, d, inst1);
                                if( _vm.IsPresent( varName1 ) ) {
                                        conVarIndices.add(_vm.GetIdx(varName1));
                                        // End variables of every f1 instance enter with +t, and
                                        // beginning variables of every f2 instance with -t.
                                        // Example: f1 ending at t = 5 and f2 beginning at t = 8
                                        // give 5 - 8 - M * sl = -3 - M * sl <= 0, which holds with sl = 0.
                                        conVarCoeffs.add(1.0 * t);
                                        // M accumulates |t| over every term added, so the time
                                        // terms can never exceed M when all columns are binary.
                                        // Reversed example: f1 ending at t = 8 and f2 beginning at
                                        // t = 5 give M = 13 and 8 - 5 - 13 * sl <= 0, which forces
                                        // sl = 1.
                                        slackCoeff += Math.abs(1.0 * t);
                                        conVarCoeffs.set(0, -slackCoeff);
                                }
                                else {
                                        MessagePrinter.PrintAndDie("SOMETHING WRONG, MISSING VAR:" + varName1);
                                }
                        }
                }
        
                // Every measurement of f2 contributes its zb column with -t, so the sums run over
                // all instances of each fact.
                for( int ti=0; ti<f2Ts.GetLength(); ++ti ) {
                        Date d = f2Ts.GetDateAtIndex(ti);
                        long t = d.getTime();
        
                        TObjectDoubleIterator iter2 = f2Ts.GetMeasurementsAtIndex(ti).iterator();
                        while (iter2.hasNext()) {
                                iter2.advance();
        
                                String inst2 = f2.name + "-##-" + iter2.key();
                                String varName2 = Variable.GetVarName(_kzbVarPrefix, d, inst2);
                                if( _vm.IsPresent( varName2 ) ) {
                                        conVarIndices.add(_vm.GetIdx(varName2));
                                        conVarCoeffs.add(-1.0 * t);
                                        slackCoeff += Math.abs(1.0 * t);
                                        conVarCoeffs.set(0, -slackCoeff);
                                }
                                else {
                                        MessagePrinter.PrintAndDie("SOMETHING WRONG, MISSING VAR:" + varName2);
                                }
                        }
                }
                
                AddSingleConstraint("BEFORE", nextConstraintIdx++,
        		                    Env.boundkey.up, 0., 0.,
        		                    conVarIndices, conVarCoeffs);
                return nextConstraintIdx;
         }
        
        
        /**
         * Reads a tab-separated rule file named by inter_relation_constraints, one rule per line
         * as instance, type, instance, skipping lines that start with "#". For each date of the
         * first series where both instances have x columns, it appends rows for mutex, contains,
         * aligned or before. Verbose output is forced on while it runs and restored afterwards. An
         * empty tsList throws IndexOutOfBoundsException.
         */
        private int DefineInterRelationCouplingConstraints(Hashtable config, int nextConstraintIdx,
                        String mode, ArrayList<TimeSeries> tsList) {
                boolean oldVal = _verbose;
                _verbose = true;
                try {
                        String cf = Defaults
                                        .GetValueOrDie(config, "inter_relation_constraints");
        
                        TIntArrayList conVarIndices = new TIntArrayList();
                        TDoubleArrayList conVarCoeffs = new TDoubleArrayList();
        
                        BufferedReader bfr = new BufferedReader(new FileReader(cf));
                        String line;
                        while ((line = bfr.readLine()) != null) {
                                if (line.startsWith("#"))
                                        continue;
                                String[] fields = line.split("\t");
                                // The field count is checked only when Java assertions are
                                // enabled; otherwise a short line fails with an index exception
                                // below.
                                assert (fields.length == 3);
                
                                String inst1 = fields[0];
                                String constraintType = fields[1];
                                String inst2 = fields[2];
                
                                for (int ti = 0; ti < tsList.get(0).GetLength(); ti++) {
                                        Date d = tsList.get(0).GetDateAtIndex(ti);
                                        if (_vm.IsPresent(Variable.GetVarName(_kxVarPrefix, d, inst1))
                                                        && _vm.IsPresent(Variable.GetVarName(_kxVarPrefix, d, inst2)) ) {
                                                // The lists are cleared once per date, so each rule
                                                // type starts its row from empty lists.
                                                conVarIndices.clear();
                                                conVarCoeffs.clear();
                
                                                // add a mutual exclusion constrain between the two entity
                                                // TODO: Do we need temporal constraint
                                                if (constraintType.toLowerCase().equals("mutex")) {
                                                        // x11 + x12 <= 0
                                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst1)));
                                                        conVarCoeffs.add(1.0);
                                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst2)));
                                                        conVarCoeffs.add(1.0);
                                                        
                                                        AddSingleConstraint("MUTEX", nextConstraintIdx++,
                        		                                                Env.boundkey.up, 0., 0.,
                        		                                                conVarIndices, conVarCoeffs);
                                                }
                
                                                // add a contains constraint between the two entity
                                                // (if e1 holds e2 holds as well)
                                                // -x11 + x12 <= 0
                                                if (constraintType.toLowerCase().equals("contains")) {
                                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst1)));
                                                        conVarCoeffs.add(-1.0);
                                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst2)));
                                                        conVarCoeffs.add(1.0);
                                                        AddSingleConstraint("CONTAINS", nextConstraintIdx++,
                        		                                                Env.boundkey.up, 0., 0.,
                        		                                                conVarIndices, conVarCoeffs);
                                                }
                                                
                                                // @todo: are these constraints different from contains or mutex?
                                                // add an aligned constraint between two entity
                                                // (if e1 then e2 as well and vice versa)
                                                // -x11 + x12 <= 0
                                                // x11 - x12 <= 0
                                                if (constraintType.toLowerCase().equals("aligned")) {
                                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst1)));
                                                        conVarCoeffs.add(-1.0);
                                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst2)));
                                                        conVarCoeffs.add(1.0);
                                                        AddSingleConstraint("ALIGNED", nextConstraintIdx++,
                                                                            Env.boundkey.up,
                                                                            0., 0.,
                                                                            conVarIndices, conVarCoeffs);
                
                                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst1)));
                                                        conVarCoeffs.add(1.0);
                                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d, inst2)));
                                                        conVarCoeffs.add(-1.0);
                                                        AddSingleConstraint("ALIGNED", nextConstraintIdx++,
                        		                                                Env.boundkey.up, 0., 0.,
                        		                                                conVarIndices, conVarCoeffs);
                                                }
                
                                                //@todo: are these constraints different from contains or mutex?
                                                //add a beginning constraint between two entity 
                                                // sum(t * x11) - sum(t * x12) <= 0
                                                if (constraintType.toLowerCase().equals("before")) {
                                                        // The before rule sums over every date of the first
                                                        // series, weighting inst1's x columns by +t and
                                                        // inst2's by -t, so the row compares the total
                                                        // selected times of the two instances.
                                                        for (int ti2 = 0; ti2 < tsList.get(0).GetLength(); ti2++) {
                                                                Date d2 = tsList.get(0).GetDateAtIndex(ti2);
                                                                long t = d2.getTime();
                                                                if (_vm.IsPresent(Variable.GetVarName(_kxVarPrefix, d2, inst1))) { 
                                                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d2, inst1)));
                                                                        conVarCoeffs.add(1.0 * t);
                                                                }
                                                                if (_vm.IsPresent(Variable.GetVarName(_kxVarPrefix, d2, inst2))) {
                                                                        conVarIndices.add(_vm.GetIdx(Variable.GetVarName(_kxVarPrefix, d2, inst2)));
                                                                        conVarCoeffs.add(-1.0 * t);
                                                                }
                                                        }
                                                        
                                                        AddSingleConstraint("BEFORE", nextConstraintIdx++,
                        		                                                Env.boundkey.up, 0., 0.,
                        		                                                conVarIndices, conVarCoeffs);
                                                }
                                        }
                                }
                        }
                        bfr.close();
                } catch (IOException e) {
                        e.printStackTrace();
                        System.exit(1);
                }
                _verbose = oldVal;
                return nextConstraintIdx;
        }
        
        
        /**
         * 
         * @param conPrefix - used just for print what type of constraint is being added
         */
        public void AddSingleConstraint(String conPrefix,
                                                                        int constrIdx,
                                                                        Env.boundkey bk,
                                                                        double lb,
                                                                        double ub,
                                                                        TIntArrayList varIndices,
                                                                        TDoubleArrayList varCoeffs) {
                // Appends exactly one row and then bounds row constrIdx, so constrIdx must equal
                // the number of rows appended before this call, or the bound and coefficients land
                // on another row. With bound key up the lb argument is ignored; with fx, lb and ub
                // must be equal. The size check runs only with assertions enabled.
                assert( varIndices.size() == varCoeffs.size() );
        
                try {
                        // create a new constraint
                        _task.append(Env.accmode.con, 1);
                        _task.putbound(Env.accmode.con, constrIdx, bk, lb, ub);
        
                        // set the linear constraint coefficients
                        if( _verbose )
                                MessagePrinter.Print( "\nADDING SINGLE CONSTRAINT-" + conPrefix + " " + bk.toString() + " " + lb + " " + ub );
        
                        for( int cvi=0; cvi<varIndices.size(); ++cvi ) {
                                if( _verbose )
                                        MessagePrinter.Print( "ADDING SINGLE CONSTRAINT-" + conPrefix + " " + constrIdx
                                                        + " " + _vm.GetVariableString( varIndices.get(cvi) ) + " " + bk.toString() + " " + lb + " " + ub);
        
                        // Coefficients are written one entry at a time into the new row.
                        _task.putaij(constrIdx, varIndices.get(cvi), varCoeffs.get(cvi));
                        }
        
                        if( _verbose )
                                System.out.print( "\n" );
        
                } catch (mosek.Exception e) {
                        e.printStackTrace();
                        // Any solver error while adding a row ends the process.
                        System.exit(1);
                }
         }
        
         /**
          * This counts slack variables for sizing the task. Every ordered pair of distinct facts
          * that shares an entity, and whose relations are joined by an out edge in tg, adds to the
          * count: the number of measurements in f2's series for a DURING edge (none if f2 has no
          * series), and 1 for any other type. It looks
          * at all entities, not only the anchors.
          */
         private int SlackVariableEstimate(FactGraph fg, TemporalGraph tg) {
         // Runs over every entity before any anchor filtering, so it counts at least the pairs the
         // coupling pass will visit.
         int numSlackEstimate = 0;
        
         for( Entity v: fg.getVertices() ) {
                 Iterator<Fact> iter1 = fg.getIncidentEdges(v).iterator();
                 while( iter1.hasNext() ) {
                         Fact f1 = iter1.next();
                         Iterator<Fact> iter2 = fg.getIncidentEdges(v).iterator();
                         while( iter2.hasNext() ) {
                                 Fact f2 = iter2.next();
                                 if( f1.equals(f2) )
                                         continue;
                                 
                                 // Relations that are not vertices of tg add nothing to the
                                 // estimate.
                                 if( tg.getVertices().contains(f1.relation) == false )
                                         continue;
                        
                                 // iterate over the neighboring temporal relations
                                 for( TemporalEdge te: tg.getOutEdges(f1.relation) ) {
                                         if( te.target.equals(f2.relation) ) {
                                                 // The DURING branch mirrors AddDuringConstraint,
                                                 // which can create one slack per measurement of f2;
                                                 // the other branch mirrors AddBeforeConstraint's
                                                 // single slack per fact pair.
                                                 if( te.type == Constants.TemporalRelationType.DURING ) {
                                                         if( f2.properties.containsKey("COMBO_SCORES") )
                                                                 numSlackEstimate += GetVariableNumberEstimate((TimeSeries)f2.properties.get("COMBO_SCORES"));
                                                 }
                                                 else
                                                         numSlackEstimate += 1;
                                         }
                                 }
                         }
                 }
         }
         return numSlackEstimate;
         }
        
        /**
         * 
         * @param mode - type of constraints to add
         */
        private void Initialize(String mode,
                        FactGraph fg,
                        TemporalGraph tg) {
                // Creates a fresh VariableManager and penalty map, so every call builds state from
                // scratch. The mode string is split on commas and each token must match a known
                // type exactly. Example: "POINT,SINGLE_SPAN" loads two types, while "POINT,
                // SINGLE_SPAN" ends the run because " SINGLE_SPAN" carries a leading space.
                // NO_CONSTRAINT is accepted, but no builder tests for it.
                _vm = new VariableManager();
                _slackVarId2PenaltyMap = new TIntDoubleHashMap();
                
                // find out which all constraints to be added
                String[] constrList = mode.split(",");
                _constraints = new HashSet<String>();
                for (String s : constrList) {
                        if (!s.equals("NO_CONSTRAINT") && !s.equals("FUNCTIONAL")
                                        && !s.equals("POINT")
                                        && !s.equals("SINGLE_SPAN")
                                        && !s.equals("INTER_REL")) {
                                MessagePrinter.PrintAndDie("Invalid Constraint type: "
                                                + s);
                        }
                        _constraints.add(s);
                }
                MessagePrinter.Print("Total constraint types loaded: " + _constraints.size() );
                
                // collect unique instances
                CollectUniqueInstances( fg );
                
                ConfigureTaskParams( mode, fg, tg );
        
        }
        
        /**
         * Computes the instance vocabulary of every series once, before any builder iterates over
         * it; the point and single-span builders depend on this.
         */
        private void CollectUniqueInstances( FactGraph fg  ) {
         for( Fact f: fg.getEdges() ) {
                 if( f.properties.containsKey("COMBO_SCORES") ) {
                         TimeSeries ts = (TimeSeries)f.properties.get("COMBO_SCORES");
                         ts.CalculateInstanceVocabulary();
                 }
         }
        }


        /**
         * set the mosek parameters, including integer optimality criteria
         */
         private void ConfigureTaskParams(String mode,
                                                                          FactGraph fg,
                                                                          TemporalGraph tg) {
                 // Creates the environment and an empty task (0 rows, 0 columns), then sets every
                 // mixed-integer gap tolerance to 0. The search therefore stops only at a proven
                 // optimum rather than at a near-optimal integer solution. Solver logging is
                 // turned off.
                 try {
                         _env = new Env();
                         MessagePrinter printer = new MessagePrinter();
                             _env.init();
                         _task = new Task(_env, 0, 0);
                
                         _task.putdouparam(Env.dparam.mio_tol_abs_gap, 0.0);
                         _task.putdouparam(Env.dparam.mio_tol_rel_gap, 0.0);
                         _task.putdouparam(Env.dparam.mio_near_tol_abs_gap, 0.0);
                         _task.putdouparam(Env.dparam.mio_near_tol_rel_gap, 0.0);
                                 
                         // disable log
                         _task.putintparam(Env.iparam.log, 0);
        
                         // get estimate for maximum number of variables
                         int numVariableEstimate = 0;
                         // The column count is the number of measurements across all series.
                         // Example: two facts with 4 and 6 measurements give 10 * 3 = 30 columns,
                         // plus the slack estimate.
                         for( Fact f: fg.getEdges() ) {
                                 if( f.properties.containsKey("COMBO_SCORES") ) {
                                         TimeSeries ts = (TimeSeries)f.properties.get("COMBO_SCORES");
                                         numVariableEstimate += GetVariableNumberEstimate(ts);
                                 }
                         }
                         numVariableEstimate *= 3; // 3 variables for each <x, ze, zb> tuple
        
                         // estimate the maximum number of slack variables
                         int slackVarEstimate = (tg != null) ? SlackVariableEstimate(fg, tg) : 0;
                        
                         numVariableEstimate += slackVarEstimate;
                         MessagePrinter.Print( "MAX NUM VARS: " + numVariableEstimate + " SLACK: " + slackVarEstimate );
                                // All columns are appended up front, so later putbound and putaij
                                // calls address existing indices; a VariableManager index at or
                                // beyond this count would fall outside the task.
                                _task.putmaxnumvar(numVariableEstimate);
        
                         // append so many variables
                         _task.append(Env.accmode.var, numVariableEstimate);
                 } catch ( mosek.Exception  e ) {
                    System.out.println(e.toString());
                    System.exit(1);
                 }
         }
        
        
        /**
         * Counts measurements summed over all date indices, which equals the number of x columns
         * DefineVariables creates for the series.
         */
        private static int GetVariableNumberEstimate(TimeSeries ts) {
                int varCount = 0;
                for( int ti=0; ti<ts.GetLength(); ++ti )
                        varCount += ts.GetMeasurementsAtIndex(ti).size();
                return varCount;
        }
        
        
        /**
         * Returns the number of date indices in the series.
         */
        private static int GetConstraintNumberEstimate(TimeSeries ts) {
                return ts.GetLength();
        }
        
        
        /**
         * Exposes the underlying task so a caller can optimize it before reading the results back
         * through the methods below.
         */
        public Task GetMosekTask() {
                return _task;
         }
        
        
        /**
         * Reads the status of the integer solution and returns true only when the problem is
         * primal feasible and the solution is integer optimal. Solver warnings and errors print
         * and return false. An ArrayLengthException leaves the arrays null, so both comparisons
         * then fail and the result is also false.
         */
        public boolean IsIntSolutionFeasible() {
                Env.prosta problemStatus[] = new Env.prosta[1];
                Env.solsta solutionStatus[] = new Env.solsta[1];
                try {
                        _task.getsolutionstatus(Env.soltype.itg, problemStatus, solutionStatus);
                } catch (Warning w) {
                        System.out.println("WARNING IsIntSolutionFesible " + w.code + " "
                                        + w.name);
                        return false;
                } catch (mosek.Error e) {
                        System.out.println("ERROR IsIntSolutionFesible " + e.name);
                        return false;
                } catch (ArrayLengthException e) {
                        System.out.println(e);
                }
                
                MessagePrinter.Print(problemStatus[0] + " " + Env.prosta.prim_feas + " "
                                + solutionStatus[0] + " " + Env.solsta.integer_optimal);
        
                return solutionStatus[0] == Env.solsta.integer_optimal
                                && problemStatus[0] == Env.prosta.prim_feas;
         }
        
        
        /**
         * Reads the status of the basic solution. Exceptions are only printed, and the status
         * array stays null in that case, so the comparison returns false.
         */
        public boolean IsPrimalFeasible() {
                Env.prosta problemStatus[] = new Env.prosta[1];
                Env.solsta solutionStatus[] = new Env.solsta[1];
                try {
                        _task.getsolutionstatus(Env.soltype.bas, problemStatus, solutionStatus);
                } catch (Warning w) {
                        System.out.println("WARNING IsPrimalFeasible " + w.code + " "
                                        + w.name);
                } catch (mosek.Error e) {
                        System.out.println("ERROR IsPrimalFeasible " + e.name);
                } catch (ArrayLengthException e) {
                        System.out.println(e);
                }
                return solutionStatus[0] == Env.solsta.optimal;
         }
        
        
        /**
         * Returns the objective value of the integer solution; after any caught exception it
         * returns 0.0, the default value of the new array.
         */
        public double GetPrimalObjectiveValue() {
                double primalObjVal[] = new double[1];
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
         * Same as GetPrimalObjectiveValue but reads the basic solution, again returning 0.0 when
         * an exception is caught.
         */
        public double GetPrimalObjectiveValueLPR() {
                double primalObjVal[] = new double[1];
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
         * Disposes the task before the environment it was created in; either may be null if
         * Initialize never ran.
         */
        public void Dispose() {
                if (_task != null)
                        _task.dispose();
                if (_env != null)
                        _env.dispose();
         }

        /**
         * Reads the integer solution for every column and handles each column with a positive
         * value. Its name is split on "-##-" and fields 2 to 4 are joined into an edge name; names
         * with fewer than five fields, such as date-less slacks, get an empty edge name. Edges in
         * alreadyScopedEdges are only logged as SCOPED_VAR. Other positive columns are logged as
         * ACTIVE_VAR, and those starting with the x prefix are also returned with the date parsed
         * from field 1.
         */
        public ArrayList<Pair<String, Date>> GetActiveVaribales( Hashtable config,
                                                                 String id,
                                                                 HashSet<String> alreadyScopedEdges ) {
                ArrayList<Pair<String, Date>> activeSet = new ArrayList<Pair<String, Date>>();
                // The pattern is the one Date.toString produces; Locale.US keeps day and month
                // names parseable in any default locale.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US); 
                try {


                        int varCount[] = new int[1];
                        _task.getnumvar(varCount);
                        double[] xx = new double[varCount[0]];
                        _task.getsolutionslice(Env.soltype.itg, Env.solitem.xx, 0, varCount[0],
                                        xx);

                        for (int i = 0; i < xx.length; i++)
                                if (xx[i] > 0) {
                                        String varString = _vm.GetVariableString(i);
                                        // The limit -1 keeps trailing empty fields, so an instance
                                        // key that ends in "-##-" still yields its full field
                                        // count.
                                        String []parts = varString.split("-##-", -1);
                                        String edgeName = "";
                                        if (parts.length >= 5) {
                                            edgeName = parts[2] + "-##-" + parts[3] + "-##-" + parts[4];

                                        }
                                        if (alreadyScopedEdges.contains(edgeName)) {
                                            MessagePrinter.Print("SCOPED_VAR\t"
                                                                 + id + "\t" + i + "\t" + varString + "\t" + GetYear(varString) + "\t"
                                                                 + _primalObjective.GetCoefficient(i));

                                        } else {
                                            // Only x columns are returned; zb, ze and slack
                                            // columns start with other prefixes and are only
                                            // logged.
                                            if (varString.startsWith(_kxVarPrefix)) {
                                                activeSet.add(new Pair<String, Date>(edgeName, dateFormatter.parse(parts[1])));
                                            }
                                            MessagePrinter.Print("ACTIVE_VAR\t"
                                                                 + id + "\t" + i + "\t" + varString + "\t" + GetYear(varString) + "\t"
                                                                 + _primalObjective.GetCoefficient(i));
                                        }
                                }
                } catch (mosek.Exception e) {
                        e.printStackTrace();
                        System.exit(1);
                } catch (ArrayLengthException ale) {
                        ale.printStackTrace();
                        System.exit(1);
                }catch (ParseException e) {
                    e.printStackTrace();
                    System.exit(1);
                }
                return activeSet;
        }


        /**
         * Takes the second "-##-" field and returns its last space-separated token. Example: "Sat
         * Jan 01 00:00:00 EST 2005" gives "2005". A name with fewer than two fields throws
         * ArrayIndexOutOfBoundsException.
         */
        private String GetYear(String str) {
                String[] fields = str.split("-##-");
                String[] parts = fields[1].split(" ");
                return parts[parts.length - 1];
        }
}
