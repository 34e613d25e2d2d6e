// Stand-in for the mosek.Exception class of the MOSEK Java API (a commercial native solver that
// no registry serves): the base of the errors and warnings a task reports.
package mosek;

public class Exception extends RuntimeException {
    public final int code;
    public final String name;

    public Exception(int code, String name, String msg) {
        super(name + ": " + msg);
        this.code = code;
        this.name = name;
    }
}
