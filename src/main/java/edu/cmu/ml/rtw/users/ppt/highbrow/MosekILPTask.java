/*
 * Builds a MOSEK mixed-integer program that chooses a set of topic nodes under prerequisite edges,
 * then reads back its solution. CreateTask must run first. It creates the environment and task,
 * adds one 0/1 integer variable per node and one continuous slack in [0,1] per prerequisite pair,
 * with the row derived − base − slack ≤ 0. It then fixes the target topic to 1 and sets a
 * minimizing objective of node count plus score-weighted slacks. The status, objective-value and
 * active-variable methods read the integer (itg) or basic (bas) solution stored in the task, which
 * GetMosekTask exposes. Names map to columns through the shared VariableManager, and rows are
 * numbered through nextConstraintIdx.
 */
package edu.cmu.ml.rtw.users.ppt.highbrow;

import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.MessagePrinter;
import edu.cmu.ml.rtw.util.Pair;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import mosek.ArrayLengthException;
import mosek.Env;
import mosek.Task;
import mosek.Warning;

public class MosekILPTask {
	/**
	 * When true, each constraint term and objective coefficient is printed; CreateTask overwrites
	 * it from the "verbose" config entry, defaulting to false.
	 */
	private boolean _verbose = true;
	/**
	 * Maps variable names to task column indices; Initialize replaces it on every CreateTask, so
	 * earlier mappings are dropped.
	 */
	private VariableManager _vm;
	
	public static String _kxVarPrefix = "x";
	/**
	 * Slack names are SLACK_base_derived, so a repeated base/derived pair reuses one slack
	 * variable but still gets its own constraint row.
	 */
	public static String _kSlackPrefix = "SLACK";
	
	protected Env _env = null;
	protected Task _task = null;
	/**
	 * Kept across CreateTask calls so SetObjective can zero the previous coefficients first;
	 * GetActiveVaribales reads it to print each active variable's cost.
	 */
	PrimalObjective _primalObjective = null;
	
	int nextVarIdx = 0;
	/**
	 * Next row to fill; DefineVariablesAndConstraints starts it at 0 and SetTargetTopic continues
	 * from where the prerequisite rows stopped.
	 */
	int nextConstraintIdx = 0;
	
	HashSet<String> _constraints; // No constraint duplications
	
	/**
	 * The order matters: Initialize creates the task and its columns, the prerequisite step needs
	 * both, SetTargetTopic needs the target's variable to exist, and SetObjective looks up every
	 * slack. slack_coeff must be in config and parse as a double.
	 */
	public void CreateTask(
			Hashtable config, 
			String id,
			ArrayList<Prereq> preReqs,
			HashSet<String> uniqNodes,			
			ArrayList<String> priors,
			String targetTopic
		) {
		
		double slackCoeff = Double.parseDouble(Defaults.GetValueOrDie(config, "slack_coeff")); // TODO: should this depend on the id?
	
		_verbose = Defaults.GetValueOrDefault((String)config.get("verbose"), false);
		
		MessagePrinter.Print("Going to initialize ...");
		Initialize(uniqNodes, preReqs);
		
		MessagePrinter.Print("Going to define variables ...");
		DefineVariablesAndConstraints(preReqs);
		
		MessagePrinter.Print("Going to set target topic variables ...");
		SetTargetTopic(id, targetTopic);
			
		MessagePrinter.Print("Going to set objective ...");
		SetObjective(id, uniqNodes, preReqs, priors, slackCoeff);
		
		MessagePrinter.Print("Done with task creation ...");
	}
	
	/**
	 * For each edge this registers the base, derived and slack variables if new, then adds one row
	 * derived − base − slack ≤ 0. Example: base = 0 and derived = 1 force slack = 1, which costs
	 * slackCoeff * score in the objective; base = 1 lets slack stay 0.
	 */
	private void DefineVariablesAndConstraints(ArrayList<Prereq> preReqs) {
		
		nextConstraintIdx = 0;
		for(Prereq p : preReqs) {
			try {
				
				// left node, might be a prior
				if(!_vm.IsPresent(p.GetBase())) {
					int varIdx = _vm.AddVariable(Variable.GetVarName(_kxVarPrefix, p.GetBase()));
					// A [0,1] range together with the integer type makes each node variable
					// binary.
					_task.putbound(Env.accmode.var, varIdx, Env.boundkey.ra, 0.0, 1.0);
					_task.putvartype(varIdx, Env.variabletype.type_int);					
				}
				int leftVarIdx = _vm.GetIdx(Variable.GetVarName(_kxVarPrefix, p.GetBase()));							
								
				// This might be a topic node
				if(!_vm.IsPresent(p.GetDerived())) {
					int varIdx = _vm.AddVariable(Variable.GetVarName(_kxVarPrefix, p.GetDerived()));
					_task.putbound(Env.accmode.var, varIdx, Env.boundkey.ra, 0.0, 1.0);
					_task.putvartype(varIdx, Env.variabletype.type_int);
				}
				int rightVarIdx = _vm.GetIdx(Variable.GetVarName(_kxVarPrefix, p.GetDerived()));

				// The slack between the prereq pair
				String slackName = _kSlackPrefix + "_" + p.GetBase() + "_" + p.GetDerived();
				if(!_vm.IsPresent(slackName)) {
					int varIdx = _vm.AddVariable(Variable.GetVarName(_kxVarPrefix, slackName));
					_task.putbound(Env.accmode.var, varIdx, Env.boundkey.ra, 0.0, 1.0);					
					// The slack is continuous, so only the constraint and the objective's
					// minimization decide its value.
					_task.putvartype(varIdx, Env.variabletype.type_cont);
				}
				int slackVarIdx = _vm.GetIdx(Variable.GetVarName(_kxVarPrefix, slackName));
								
				TIntArrayList constraintVarIdx = new TIntArrayList();
				TDoubleArrayList constrVarCoeffs = new TDoubleArrayList();
				
				// Use the same constraint for prereq edges involving priors	
				constraintVarIdx.add(leftVarIdx);
				constrVarCoeffs.add(-1.0);
				
				constraintVarIdx.add(slackVarIdx);
				constrVarCoeffs.add(-1.0);
				
				constraintVarIdx.add(rightVarIdx);
				constrVarCoeffs.add(1.0);
				
				// With bound key up only the upper bound 0.0 applies; the lower bound argument has
				// no effect.
				AddSingleConstraint("SINGLE_PREREQ", nextConstraintIdx++, Env.boundkey.up, 0.0, 0.0, constraintVarIdx, constrVarCoeffs);
									
			} catch (mosek.Exception e) {
				e.printStackTrace();
				MessagePrinter.PrintAndDie("Terminating ...");
			}
		}
		
		// Called once every prerequisite's variables are registered, before the target and
		// objective steps look names up.
		_vm.StopVariableGrowth();
	}
	
	private void SetTargetTopic(String id, String targetTopic) {		
		// Only prerequisite endpoints get variables, so targetTopic has to appear as a base or
		// derived node in some edge.
		int targetVarIdx = _vm.GetIdx(Variable.GetVarName(_kxVarPrefix, targetTopic));
		TIntArrayList constraintVarIdx = new TIntArrayList();
		TDoubleArrayList constrVarCoeffs = new TDoubleArrayList();
		
		constraintVarIdx.add(targetVarIdx);
		constrVarCoeffs.add(1.0);
		// Fixing 1 ≤ x ≤ 1 selects the target, and the prerequisite rows then push its bases to 1
		// or make their slacks pay.
		AddSingleConstraint("TARGET_NODE_VAR_FIX", nextConstraintIdx++, Env.boundkey.fx, 1.0, 1.0, constraintVarIdx, constrVarCoeffs);				
	}
	
	/**
	 * Minimizes the sum of x over non-prior nodes plus slackCoeff * score * slack for each edge.
	 * Example: slackCoeff 2 and score 0.5 give coefficient 1.0, so breaking that edge costs as
	 * much as selecting one more node. Priors get no cost term.
	 */
	private void SetObjective(String id, HashSet<String> uniqNodes, ArrayList<Prereq> preReqs, ArrayList<String> priors, double slackCoeff) {
		
		TIntArrayList varIndices = new TIntArrayList();
		TDoubleArrayList varCoeff = new TDoubleArrayList();
		
		try {			
			// set the basic objective sense
			_task.putobjsense(Env.objsense.minimize);
			
			// On a second call the old terms are set to 0.0 first, so coefficients from an earlier
			// objective do not linger.
			if(_primalObjective != null) {
				TIntArrayList indices = _primalObjective.GetPrimalObjectiveVariableIndices();				
				for(int i=0; i < indices.size(); i++)
					_task.putcj(indices.get(i), 0.0);				
			} 
			
			// Add variables to the objective			
			for(String nodeName : uniqNodes) {				
				// Don't add variables for priors, these can not be active
				if(!priors.contains(nodeName)) {
					int varIdx = _vm.GetIdx(Variable.GetVarName(_kxVarPrefix, nodeName));
					varIndices.add(varIdx);
					varCoeff.add(1.0);
				}
			}
				
			// Add the all slack variables to get the entire objective
			for(Prereq p : preReqs) {
				String slackName = _kSlackPrefix + "_" + p.GetBase() + "_" + p.GetDerived();
				int slackVarIdx = _vm.GetIdx(Variable.GetVarName(_kxVarPrefix, slackName));
				varIndices.add(slackVarIdx);
				varCoeff.add(slackCoeff * p.GetScore());
			}
			// Saved so the next call can clear these same indices and so active variables can
			// report their coefficient.
			_primalObjective = new PrimalObjective(varIndices, varCoeff);
			
			TIntArrayList indices = _primalObjective.GetPrimalObjectiveVariableIndices();
			TDoubleArrayList coeffs = _primalObjective.GetPrimalObjectiveVariableCoefficients();
						
			// reset constant objective to 0.0
			_task.putcfix(0.0);
			for(int i=0; i < indices.size(); i++) {				
				if(_verbose)
					MessagePrinter.Print("COEFF\t" + id + "\t" + coeffs.get(i) + "\t" + _vm.GetVariableString(indices.get(i)));				
				_task.putcj(indices.get(i), coeffs.get(i));
			}
		} catch (mosek.Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Appends one row and writes its coefficients; constrIdx must be the index of the row just
	 * appended, which holds inside this class because rows are only appended here and numbered
	 * from 0. varIndices and varCoeffs are parallel lists.
	 */
	public void AddSingleConstraint(String conPrefix, int constrIdx, Env.boundkey bk, double lb, double ub, TIntArrayList varIndices, TDoubleArrayList varCoeffs) {
		assert varIndices.size() == varCoeffs.size();
						
		try {
			_task.append(Env.accmode.con, 1);
						
			// set the bounding constrait for t1, t2 pair 
			_task.putbound(Env.accmode.con, constrIdx, bk, lb, ub);
			
			for(int cvi = 0; cvi < varIndices.size(); cvi++) {
				if(_verbose)
					MessagePrinter.Print("CONSTRAINT-" +conPrefix + " " +
							 constrIdx + " " +
							 _vm.GetVariableString(varIndices.get(cvi)) + " " + 
							 varCoeffs.get(cvi) + " " +
							 bk.toString() + " " +
							 lb + " " + 
							 ub);
						
				_task.putaij(constrIdx, varIndices.get(cvi), varCoeffs.get(cvi));
			}
		} catch(mosek.Exception e) {
			e.printStackTrace();
			System.exit(1);
		} 			
	}
	
	private void Initialize (HashSet<String> uniqNodes, ArrayList<Prereq> preReqs) {
			_vm = new VariableManager();
			
			ConfigureTaskParams(uniqNodes, preReqs);			
	}
	
	/**
	 * Creates a new environment and an empty task, sets all four integer gap tolerances to zero so
	 * a solution counts as optimal only with no gap, turns logging off, and appends every column
	 * at once. The count is nodes + prerequisites + 1; for example 5 nodes and 7 edges give 13
	 * columns. Indices from the VariableManager must fall within these columns.
	 */
	private void ConfigureTaskParams(HashSet<String> uniqNodes, ArrayList<Prereq> preReqs) {
		try {
			// Initialize the environment
			_env = new Env();
			MessagePrinter milp_msg = new MessagePrinter();
			_env.init();
						
			// Initialize the task
			_task = new Task(_env, 0, 0);
				
			// Tell mosek to maintain exact solutions: 
			// (1) We don't allow partial credit for any pre-requisite pair
			// (2) Are forcing the binary variables to be integers but this might not be reflected in the solution
			// (3) At optimality, we need to assign either 0 or 1 to the binary variables. Having a tolerance gap means
			// that we might get 1-1e-5 assigned to the binary variables which is not acceptable.
			_task.putdouparam(Env.dparam.mio_tol_abs_gap, 0.0);
			_task.putdouparam(Env.dparam.mio_tol_rel_gap, 0.0);
			_task.putdouparam(Env.dparam.mio_near_tol_abs_gap, 0.0);
			_task.putdouparam(Env.dparam.mio_near_tol_rel_gap, 0.0);		
			
			// Turn off logging
			_task.putintparam(Env.iparam.log, 0);
		
			// Initialize task/(get number of constraints and variables) 
			int numVariableEstimate = uniqNodes.size() + preReqs.size() + 1;
			MessagePrinter.Print("MAX NUM VARS: " + numVariableEstimate);
			_task.putmaxnumvar(numVariableEstimate);
			_task.append(Env.accmode.var, numVariableEstimate);
		} catch (mosek.Exception e) {
			System.out.println(e.toString());
			System.exit(1);
		}
	}
	
	private static int GetConstraintNumberEstimate (ArrayList<Pair<String, String>> preReqs) {
		// a constraint for every pre-reqiuisite pair.
		return preReqs.size();	
	}
	
	public Task GetMosekTask() {
		return _task;
	}
	
	/**
	 * Reads the integer solution status; returns true only for integer_optimal with a
	 * primal-feasible problem, and false on a MOSEK warning or error.
	 */
	public boolean IsIntSolutionFeasible() {
	
		Env.prosta[]  problemStatus = new Env.prosta[1];
		Env.solsta[]    solutionStatus = new Env.solsta[1];
		
		try {
			_task.getsolutionstatus(Env.soltype.itg, problemStatus, solutionStatus);
		} catch (Warning w) {
			System.out.println("WARNING IsIntSolutionFesible " + w.code + " " + w.name);
			return false;
		} catch (mosek.Error e) {
			System.out.println("ERROR IsIntSolutionFesible "+e.name);
			return false;
		} catch (ArrayLengthException e) {
			System.out.println(e);
		}

		MessagePrinter.Print (problemStatus[0] + " " + Env.prosta.prim_feas + " " + solutionStatus[0] + " " + Env.solsta.integer_optimal);
		return (solutionStatus[0] == Env.solsta.integer_optimal && problemStatus[0] == Env.prosta.prim_feas);		
	}
	

	/**
	 * Checks the basic solution, used for the LP relaxation; only the solution status is compared,
	 * against optimal.
	 */
	public boolean IsPrimalFeasible() {
		Env.prosta[]  problemStatus = new Env.prosta[1];
		Env.solsta[]    solutionStatus = new Env.solsta[1];		
		
		try {
			_task.getsolutionstatus(Env.soltype.bas, problemStatus, solutionStatus);
		} catch (Warning w) {
			System.out.println("WARNING IsPrimalFeasible " + w.code + " " + w.name);						
		} catch (mosek.Error e) {
			System.out.println("ERROR IsPrimalFeasible "+e.name);							
		} catch (ArrayLengthException e) {
			System.out.println(e);
		}

		return solutionStatus[0] == Env.solsta.optimal;
	}
	
	/**
	 * Objective of the integer solution; if MOSEK reports a warning or error it is printed and 0.0
	 * from the fresh array is returned.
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
	 * Same as GetPrimalObjectiveValue but for the basic solution, so it gives the relaxed LP
	 * objective.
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
	 * The task is disposed before the environment it was created in; null checks let this run when
	 * CreateTask never did.
	 */
	public void Dispose() {
		if(_task != null)
			_task.dispose();
		if(_env != null)
			_env.dispose();		
	}

	/**
	 * Reads the whole integer primal vector and returns a Variable for every strictly positive
	 * entry, slacks included. CreateTask must have run, since the printout reads _primalObjective.
	 */
	public HashSet<Variable> GetActiveVaribales(Hashtable config, String id) {
		HashSet<Variable> retSet = new HashSet<Variable>();
		
		try {
			// Get the 'high' values of the variables through xx
			int[] varCount = new int[1];
			_task.getnumvar(varCount);
			double[] xx = new double[varCount[0]];
			
			// Get the solution
			_task.getsolutionslice(Env.soltype.itg,
					Env.solitem.xx,
					0,
					varCount[0],
					xx);
			
			// Check the non-zero variables and get the corresponding variable name
			for(int i=0; i < xx.length; i++) {				
				// Any value above zero counts, so a slack at a fractional value is reported as
				// active too.
				if(xx[i] > 0) {
					String varString = _vm.GetVariableString(i);					
					Variable v = new Variable(varString);
					retSet.add(v);
					
					MessagePrinter.Print("ACTIVE_VAR\t" + id + "\t" + v.instance + "\t" + i + "\t" + varString + "\t" + _primalObjective.GetCoefficient(i));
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
}
