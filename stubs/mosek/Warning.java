// Stand-in for mosek.Warning of the MOSEK Java API: a non-fatal condition reported by a call.
package mosek;

public class Warning extends Exception {
    public Warning(int code, String name, String msg) {
        super(code, name, msg);
    }
}
