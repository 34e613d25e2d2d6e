// Stand-in for org.platanios.learn.data.DataSet (no registry serves the library).
package org.platanios.learn.data;

public interface DataSet<T> extends Iterable<T> {
    int size();

    void add(T instance);
}
