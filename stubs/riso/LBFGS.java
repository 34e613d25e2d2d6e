// Stand-in for riso.LBFGS (no registry serves it): limited-memory BFGS minimisation in reverse
// communication. The caller evaluates f and g at x, calls lbfgs, and calls again while iflag[0]
// is 1; iflag[0] == 0 on entry starts a new run, and 0 on return means converged. Steps use a
// backtracking (Armijo) line search. diag and iprint are accepted and not used.
package riso;

public class LBFGS {
    public static class ExceptionWithIflag extends Exception {
        public int iflag;

        public ExceptionWithIflag(int iflag, String message) {
            super(message);
            this.iflag = iflag;
        }

        public String toString() {
            return getMessage() + " (iflag == " + iflag + ")";
        }
    }

    private static double[][] s, y;
    private static double[] rho, x0, g0, d;
    private static double f0, step, gd0;
    private static int stored, newest, evals;

    public static void lbfgs(int n, int m, double[] x, double f, double[] g, boolean diagco, double[] diag,
            int[] iprint, double eps, double xtol, int[] iflag) throws ExceptionWithIflag {
        if (iflag[0] != 1 || x0 == null || x0.length != n) {
            s = new double[m][n];
            y = new double[m][n];
            rho = new double[m];
            stored = 0;
            newest = -1;
        } else if (f <= f0 + 1e-4 * step * gd0) {
            // accepted: keep the correction pair if it is a curvature one
            int k = (newest + 1) % m;
            double sy = 0;
            for (int i = 0; i < n; i++) {
                s[k][i] = x[i] - x0[i];
                y[k][i] = g[i] - g0[i];
                sy += s[k][i] * y[k][i];
            }
            if (sy > 1e-300) {
                rho[k] = 1 / sy;
                newest = k;
                stored = Math.min(stored + 1, m);
            }
        } else {
            // backtrack: quadratic interpolation, kept within [0.1, 0.5] of the step
            double t = -gd0 * step * step / (2 * (f - f0 - gd0 * step));
            step = Double.isNaN(t) ? step * 0.5 : Math.max(0.1 * step, Math.min(0.5 * step, t));
            if (++evals > 20 || step * norm(d) < xtol) {
                System.arraycopy(x0, 0, x, 0, n);
                iflag[0] = -1;
                throw new ExceptionWithIflag(-1, "Line search failed");
            }
            for (int i = 0; i < n; i++) x[i] = x0[i] + step * d[i];
            iflag[0] = 1;
            return;
        }
        if (norm(g) <= eps * Math.max(1, norm(x))) {
            iflag[0] = 0;
            return;
        }
        direction(n, m, g);
        gd0 = dot(g, d);
        if (!(gd0 < 0)) { // not a descent direction: forget the history
            stored = 0;
            direction(n, m, g);
            gd0 = dot(g, d);
        }
        x0 = x.clone();
        g0 = g.clone();
        f0 = f;
        step = stored == 0 ? 1 / Math.max(norm(g), 1e-300) : 1;
        evals = 0;
        for (int i = 0; i < n; i++) x[i] = x0[i] + step * d[i];
        iflag[0] = 1;
    }

    /** d = -H g by the two-loop recursion over the stored pairs. */
    private static void direction(int n, int m, double[] g) {
        d = new double[n];
        for (int i = 0; i < n; i++) d[i] = -g[i];
        double[] alpha = new double[m];
        for (int j = 0, k = newest; j < stored; j++, k = (k - 1 + m) % m) {
            alpha[k] = rho[k] * dot(s[k], d);
            for (int i = 0; i < n; i++) d[i] -= alpha[k] * y[k][i];
        }
        if (stored > 0) {
            double gamma = 1 / (rho[newest] * dot(y[newest], y[newest]));
            for (int i = 0; i < n; i++) d[i] *= gamma;
        }
        for (int j = 0, k = (newest - stored + 1 + m) % m; j < stored; j++, k = (k + 1) % m) {
            double beta = rho[k] * dot(y[k], d);
            for (int i = 0; i < n; i++) d[i] += (alpha[k] - beta) * s[k][i];
        }
    }

    private static double dot(double[] a, double[] b) {
        double r = 0;
        for (int i = 0; i < a.length; i++) r += a[i] * b[i];
        return r;
    }

    private static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }
}
