// Stand-in for org.platanios.learn.data.DataSetInMemory (no registry serves the library).
package org.platanios.learn.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSetInMemory<T> implements DataSet<T> {
    private final List<T> instances = new ArrayList<T>();

    public int size() {
        return instances.size();
    }

    public void add(T instance) {
        instances.add(instance);
    }

    public Iterator<T> iterator() {
        return instances.iterator();
    }
}
