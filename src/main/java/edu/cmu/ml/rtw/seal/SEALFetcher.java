/*
 * Hands a query queue to a ThreadController running SEALFetcherThread workers, with this object
 * receiving their messages; FetchSEAL builds one per batch and polls getFinishedAll every 500 ms
 * until finishedAll() sets the flag.
 */
package edu.cmu.ml.rtw.seal;

import ie.moguntia.threads.MessageReceiver;
import ie.moguntia.threads.Queue;
import ie.moguntia.threads.ThreadController;

import org.apache.log4j.Logger;

public class SEALFetcher implements MessageReceiver{

	private static Logger log = Logger.getLogger(SEALFetcher.class);
	boolean finishedAll = false;
	
	public SEALFetcher(Queue q, int maxThreads) throws InstantiationException, IllegalAccessException {
		new ThreadController(SEALFetcherThread.class, maxThreads, 1, q, 0, this);
	}

	public void finishedAll() {
		finishedAll = true;
	}
	
	@Override
	public void receiveMessage(Object o, int threadId) {
		// A null message counts as a failed fetcher thread and aborts with an exception; any other
		// message is only logged.
		if (o != null){
			log.info("received message: " + o.toString());
		} else {
			// one fetcher thread failed
			throw new RuntimeException("SEAL fetcher thread failed");
		}
	}

	@Override
	public void finished(int threadId) {
	}

	public boolean getFinishedAll(){
		return finishedAll;
	}
}
