// Stand-in for ie.moguntia.threads.MessageReceiver (no registry serves it): callbacks of a
// ThreadController's worker threads.
package ie.moguntia.threads;

public interface MessageReceiver {
    void receiveMessage(Object o, int threadId);

    /** A worker thread found the queue empty and ended. */
    void finished(int threadId);

    /** All worker threads have ended. */
    void finishedAll();
}
