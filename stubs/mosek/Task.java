// Stand-in for mosek.Task of the MOSEK Java API (commercial native solver, served by no registry).
// It keeps the (mixed-integer) linear program the callers build and hands it to ojAlgo's pure-Java
// solver on optimize(): the integer program gives the itg solution, its LP relaxation the bas one.
// New variables are fixed at zero until bounded; new constraints are free until bounded.
package mosek;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;

public class Task {
    private static class Row {
        Double lb = null, ub = null;
        boolean integer = false;
        double c = 0.0;
        Map<Integer, Double> coeffs = new LinkedHashMap<Integer, Double>();
    }

    private final ArrayList<Row> vars = new ArrayList<Row>();
    private final ArrayList<Row> cons = new ArrayList<Row>();
    private double cfix = 0.0;
    private Env.objsense sense = Env.objsense.minimize;
    private final EnumMap<Env.dparam, Double> dparams = new EnumMap<Env.dparam, Double>(Env.dparam.class);
    private final EnumMap<Env.iparam, Integer> iparams = new EnumMap<Env.iparam, Integer>(Env.iparam.class);
    private final EnumMap<Env.soltype, double[]> solutions = new EnumMap<Env.soltype, double[]>(Env.soltype.class);
    private final EnumMap<Env.soltype, Optimisation.State> states = new EnumMap<Env.soltype, Optimisation.State>(Env.soltype.class);

    public Task(Env env, int maxnumcon, int maxnumvar) {
        vars.ensureCapacity(maxnumvar);
        cons.ensureCapacity(maxnumcon);
    }

    /**
     * Parameters are only stored here and solve never reads them, unlike MOSEK, where the
     * mixed-integer gap tolerances decide when the search stops and log sets how much the solver
     * prints.
     */
    public void putdouparam(Env.dparam param, double value) {
        dparams.put(param, value);
    }

    public void putintparam(Env.iparam param, int value) {
        iparams.put(param, value);
    }

    public void putmaxnumvar(int maxnumvar) {
        vars.ensureCapacity(maxnumvar);
    }

    public void append(Env.accmode mode, int num) {
        for (int i = 0; i < num; i++) {
            Row r = new Row();
            if (mode == Env.accmode.var) {
                r.lb = 0.0;
                r.ub = 0.0;
                vars.add(r);
            } else {
                cons.add(r);
            }
        }
    }

    private Row get(Env.accmode mode, int i) {
        ArrayList<Row> rows = (mode == Env.accmode.var) ? vars : cons;
        if (i < 0 || i >= rows.size())
            throw new Error("err_index", mode + " index " + i + " out of range [0, " + rows.size() + ")");
        return rows.get(i);
    }

    public void putbound(Env.accmode mode, int i, Env.boundkey bk, double lb, double ub) {
        Row r = get(mode, i);
        switch (bk) {
        case fx: r.lb = lb; r.ub = lb; break;
        case ra: r.lb = lb; r.ub = ub; break;
        case up: r.lb = null; r.ub = ub; break;
        }
    }

    public void putvartype(int j, Env.variabletype type) {
        get(Env.accmode.var, j).integer = (type == Env.variabletype.type_int);
    }

    public void putcj(int j, double cj) {
        get(Env.accmode.var, j).c = cj;
    }

    public void putcfix(double cfix) {
        this.cfix = cfix;
    }

    public void putobjsense(Env.objsense sense) {
        this.sense = sense;
    }

    public void putaij(int i, int j, double aij) {
        get(Env.accmode.var, j);
        get(Env.accmode.con, i).coeffs.put(j, aij);
    }

    /** Solves the integer program (itg solution) and its LP relaxation (bas solution). */
    public void optimize() {
        solutions.clear();
        states.clear();
        // Both solutions are made even when no variable is integer or when some are, unlike MOSEK,
        // which for a problem with integer variables reports only the itg solution and for a
        // continuous one no itg solution.
        solve(Env.soltype.itg, true);
        solve(Env.soltype.bas, false);
    }

    private void solve(Env.soltype type, boolean integer) {
        ExpressionsBasedModel model = new ExpressionsBasedModel();
        ArrayList<Variable> mv = new ArrayList<Variable>();
        for (int j = 0; j < vars.size(); j++) {
            Row r = vars.get(j);
            Variable v = model.addVariable("x" + j).lower(r.lb).upper(r.ub).weight(r.c);
            v.integer(integer && r.integer);
            mv.add(v);
        }
        for (int i = 0; i < cons.size(); i++) {
            Row r = cons.get(i);
            if (r.coeffs.isEmpty()) continue;
            // Rows are scaled to a largest coefficient of 1 (callers use dates in milliseconds
            // as coefficients), which leaves the feasible set unchanged.
            double scale = 0.0;
            for (double a : r.coeffs.values()) scale = Math.max(scale, Math.abs(a));
            if (scale == 0.0) scale = 1.0;
            Expression e = model.addExpression("c" + i).lower(r.lb == null ? null : r.lb / scale)
                    .upper(r.ub == null ? null : r.ub / scale);
            for (Map.Entry<Integer, Double> a : r.coeffs.entrySet())
                e.set(mv.get(a.getKey()), a.getValue() / scale);
        }
        Optimisation.Result res = (sense == Env.objsense.maximize) ? model.maximise() : model.minimise();
        states.put(type, res.getState());
        if (!res.getState().isFeasible()) return;
        double[] x = new double[vars.size()];
        for (int j = 0; j < x.length; j++) {
            x[j] = res.doubleValue(j);
            if (integer && vars.get(j).integer) x[j] = Math.rint(x[j]);
        }
        solutions.put(type, x);
    }

    private double[] solution(Env.soltype type) {
        double[] x = solutions.get(type);
        if (x == null) throw new Error("err_no_solution", "no " + type + " solution is defined");
        return x;
    }

    public void getsolutionstatus(Env.soltype type, Env.prosta[] prosta, Env.solsta[] solsta) {
        if (prosta.length < 1 || solsta.length < 1) throw new ArrayLengthException("status arrays are empty");
        Optimisation.State s = states.get(type);
        if (s == null) throw new Error("err_no_solution", "the task has not been optimized");
        prosta[0] = s.isFeasible() ? Env.prosta.prim_feas
                : (s == Optimisation.State.INFEASIBLE ? Env.prosta.prim_infeas : Env.prosta.unknown);
        if (!s.isOptimal()) solsta[0] = Env.solsta.unknown;
        else solsta[0] = (type == Env.soltype.itg) ? Env.solsta.integer_optimal : Env.solsta.optimal;
    }

    public void getprimalobj(Env.soltype type, double[] primalobj) {
        if (primalobj.length < 1) throw new ArrayLengthException("primalobj is empty");
        double[] x = solution(type);
        double obj = cfix;
        for (int j = 0; j < x.length; j++) obj += vars.get(j).c * x[j];
        primalobj[0] = obj;
    }

    public void getnumvar(int[] numvar) {
        numvar[0] = vars.size();
    }

    /** Copies the values of variables first..last-1 of the given solution into values. */
    public void getsolutionslice(Env.soltype type, Env.solitem item, int first, int last, double[] values) {
        if (values.length < last - first) throw new ArrayLengthException("values holds " + values.length + " < " + (last - first));
        double[] x = solution(type);
        System.arraycopy(x, first, values, 0, last - first);
    }

    public void dispose() {
        vars.clear();
        cons.clear();
        solutions.clear();
        states.clear();
    }
}
