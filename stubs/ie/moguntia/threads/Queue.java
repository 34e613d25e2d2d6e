// Stand-in for ie.moguntia.threads.Queue (no registry serves it): the work queue a
// ThreadController drains; pop returns null when it is empty.
package ie.moguntia.threads;

public interface Queue {
    int getQueueSize();

    Object pop();

    boolean push(Object o);

    void clear();
}
