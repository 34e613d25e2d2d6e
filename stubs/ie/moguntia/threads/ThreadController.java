// Stand-in for ie.moguntia.threads.ThreadController (no registry serves it): starts up to
// maxThreads instances of threadClass on the queue q and tells mr when all have ended.
// maxLevel/level (crawl depth) are kept on the threads; this stand-in runs one level.
package ie.moguntia.threads;

public class ThreadController {
    private int running;
    private final MessageReceiver mr;

    public ThreadController(Class threadClass, int maxThreads, int maxLevel, Queue q, int level,
            MessageReceiver mr) throws InstantiationException, IllegalAccessException {
        this.mr = mr;
        int n = Math.max(1, Math.min(maxThreads, q.getQueueSize()));
        ControllableThread[] threads = new ControllableThread[n];
        for (int i = 0; i < n; i++) {
            threads[i] = (ControllableThread) threadClass.newInstance();
            threads[i].id = i;
            threads[i].level = level;
            threads[i].queue = q;
            threads[i].mr = mr;
            threads[i].tc = this;
        }
        running = n;
        for (ControllableThread t : threads) t.start();
    }

    synchronized void finished(ControllableThread t) {
        if (--running == 0) mr.finishedAll();
    }
}
