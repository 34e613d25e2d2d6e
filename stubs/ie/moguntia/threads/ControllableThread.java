// Stand-in for ie.moguntia.threads.ControllableThread (no registry serves it): a worker that
// pops items from its controller's queue and hands each to process until the queue is empty.
package ie.moguntia.threads;

public abstract class ControllableThread extends Thread {
    protected int id;
    protected int level;
    protected Queue queue;
    protected MessageReceiver mr;
    protected ThreadController tc;

    public abstract void process(Object o);

    public void run() {
        try {
            for (Object o; (o = queue.pop()) != null; ) process(o);
        } finally {
            mr.finished(id);
            tc.finished(this);
        }
    }
}
