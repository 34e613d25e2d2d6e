// Stand-in for mosek.Error of the MOSEK Java API: a call the task cannot carry out.
package mosek;

public class Error extends Exception {
    public Error(String name, String msg) {
        super(1, name, msg);
    }
}
