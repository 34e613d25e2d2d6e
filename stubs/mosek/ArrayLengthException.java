// Stand-in for mosek.ArrayLengthException of the MOSEK Java API: an output array given to the
// task is shorter than the data asked for.
package mosek;

public class ArrayLengthException extends RuntimeException {
    public ArrayLengthException(String msg) {
        super(msg);
    }
}
