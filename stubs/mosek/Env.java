// Stand-in for mosek.Env of the MOSEK Java API (commercial native solver, served by no registry).
// It only holds the constant types the callers use; the solving is done by mosek.Task.
package mosek;

public class Env {
    public enum accmode { var, con }
    public enum boundkey { fx, ra, up }
    public enum dparam { mio_tol_abs_gap, mio_tol_rel_gap, mio_near_tol_abs_gap, mio_near_tol_rel_gap }
    public enum iparam { log }
    public enum objsense { maximize, minimize }
    public enum prosta { prim_feas, prim_infeas, unknown }
    public enum solsta { optimal, integer_optimal, unknown }
    public enum soltype { bas, itg }
    public enum solitem { xx }
    public enum variabletype { type_int, type_cont }

    public void init() {
    }

    public void dispose() {
    }
}
