package edu.cmu.ml.rtw.shantytoy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/** A Manager for multiple InstanceScorer objects that runs them in parallel.
 * 
 *  Any failure in a component is rethrown as a RuntimeException; no attempt
 *  is made to recover.
 * 
 *  Because input is distributed over bounded queues, each InstanceScorer's
 *  scoreInstances() must exhaust its input iterator, or the input thread
 *  will block forever.
 */
public class ManyToOneScorer
     implements InstanceScorer
{
	private static final Logger log = Logger.getLogger(ManyToOneScorer.class);
	
	/** Special sentinel Instance subclass that marks the end of a queue */
	protected class NoMoreInstances extends SimpleInstance implements Instance {}
	
	/**  Distributes the input instances round-robin over the scorers' input queues,
	 *   then sends a NoMoreInstances sentinel to each of them. */
	protected class InputRunnable
	     implements Runnable
	{
		Iterator<Instance> it;
		@Override
		public void run()
		{
			try {
				// nextQ is advanced before the first offer, so distribution starts at queue 1.
				// With a single queue it wraps straight to 0.
				int nextQ = 0;
				int numQs = inputQs.size();
				int numConsecutiveRefusals = 0;
				while (it.hasNext()) {
					Instance next = it.next();
					while (true) {
						if (++nextQ >= numQs) nextQ = 0;
						// Non-blocking offers are tried for up to six full rounds, e.g. 24
						// refusals with 4 queues. After that, each offer waits 1 microsecond, so
						// the instance goes to whichever queue frees first.
						if (numConsecutiveRefusals < 6*numQs) {
							if (inputQs.get(nextQ).offer(next)) {
								// Resetting here lets the next instance start with fast offers
								// again.
								numConsecutiveRefusals = 0;
								break;
							}
						} else {
							// All queues have been full for a while; wait briefly on each
							if (inputQs.get(nextQ).offer(next, 1L, TimeUnit.MICROSECONDS)) {
								numConsecutiveRefusals = 0;
								break;
							}
						}
						numConsecutiveRefusals++;
					}
				}
				log.debug("Input iterator has been exhausted.  Sending NoMoreInstances signals.");
				// put blocks until there is space, so every scorer gets its sentinel even when its
				// queue is full.
				for (BlockingQueue<Instance> q: inputQs)
					q.put(new NoMoreInstances());
			} catch (Exception e) {
				throw new RuntimeException("run()", e);
			}
		}
		public InputRunnable(Iterator<Instance> it) {
			this.it = it;
		}
	}
	
	/**  Iterator over the unpredictable order of instances produced by the InstanceScorer(s).
	 *   Ends after a NoMoreInstances sentinel has arrived from every scorer. */
	protected class OutputIterator
             implements Iterator<Instance>
    {
		/**
		 * Counts the scorers whose sentinel has not yet arrived.
		 */
		int numNullsToGo;
		Instance next = null;
		/**
		 * Keeps one instance read ahead, and null in next means the stream has ended. take()
		 * blocks until some scorer produces output.
		 */
		protected void fetchNext(boolean fetchingFirst) throws NoSuchElementException {
			if (!fetchingFirst && next == null)
				throw new NoSuchElementException();
			try {
				while (true) {
					next = outputQ.take();
					// Sentinels are swallowed until the last one arrives, and only then does next
					// become null.
					if (next instanceof NoMoreInstances) {
						if (scorerFailure != null)
							throw new RuntimeException("A scorer failed", scorerFailure);
						numNullsToGo--;
						if (numNullsToGo > 0)
							continue;
						next = null;
					}
					break;
				}
			} catch (Exception e) {
				throw new RuntimeException("fetchNext(" + fetchingFirst + ")", e);
			}
		}
		@Override
		public boolean hasNext()
		{
			return next != null;
		}
		@Override
		public Instance next() throws NoSuchElementException
		{
			Instance tmp = next;
			fetchNext(false);
			return tmp;
		}
		@Override
		public void remove() throws UnsupportedOperationException
		{
			throw new UnsupportedOperationException();
		}
		/**
		 * Blocks until the first output arrives or every scorer has finished.
		 */
		public OutputIterator(int numThreads)
		{
			numNullsToGo = numThreads;
			fetchNext(true);
		}
    }
	
	/**  Iterable wrapper around OutputIterator.
	 */
	protected class OutputIterable
	         implements Iterable<Instance>
	{
		int numThreads;
		@Override
		public Iterator<Instance> iterator()
		{
			return new OutputIterator(numThreads);
		}
		public OutputIterable(int numThreads)
		{
			this.numThreads = numThreads;
		}
	}
	
	/**  Runs a single InstanceScorer over its input queue, feeding the shared output queue. */
	protected class ScorerRunnable
             implements Runnable
    {
		protected BlockingQueue<Instance> inputQ;
		protected InstanceScorer scorer;
		
		/**  Iterator over this scorer's input queue that ends at the
		 *   NoMoreInstances sentinel.
		 */
		protected class InputIterator implements Iterator<Instance>
		{
			Instance next = null;
			protected void fetchNext(boolean fetchingFirst) throws NoSuchElementException {
				if (!fetchingFirst && next == null)
					throw new NoSuchElementException();
				try {
					// Blocks until InputRunnable delivers an instance or the sentinel.
					next = inputQ.take();
					if (next instanceof NoMoreInstances)
						next = null;
				} catch (Exception e) {
					throw new RuntimeException("fetchNext(" + fetchingFirst + ")", e);
				}
			}
			@Override
			public boolean hasNext()
			{
				return next != null;
			}
			@Override
			public Instance next() throws NoSuchElementException
			{
				Instance tmp = next;
				fetchNext(false);
				return tmp;
			}
			@Override
			public void remove() throws UnsupportedOperationException
			{
				throw new UnsupportedOperationException();
			}
			public InputIterator() {
				fetchNext(true);
			}
		}
		protected class InputIterable implements Iterable<Instance>
		{
			@Override
			public Iterator<Instance> iterator() {
				return new InputIterator();
			}
		}
		
		@Override
		public void run()
		{
			try {
				// Whether the scorer's Iterable is lazy or not, its work runs in this thread.
				Iterator<Instance> outIt = scorer.scoreInstances(new InputIterable()).iterator();
				while (outIt.hasNext()) {
					try {
						// Blocks when the output queue is full, so the caller must keep draining
						// the OutputIterable.
						outputQ.put(outIt.next());
					} catch (NoSuchElementException e) {
						log.error("Your iterator has a bug.  Ignoring NoSuchElementException and treating as end of iteration", e);
						break;
					}
				}
				// Also sent after the NoSuchElementException break, so OutputIterator's count can
				// still reach zero.
				outputQ.put(new NoMoreInstances());
			} catch (Exception e) {
				log.error("Scorer failed; sending NoMoreInstances so the output iteration ends with the failure", e);
				scorerFailure = e;
				try {
					outputQ.put(new NoMoreInstances());
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
				throw new RuntimeException("run()", e);
			}
		}
		
		public ScorerRunnable(BlockingQueue<Instance> inputQueue, InstanceScorer instanceScorer)
		{
			this.inputQ = inputQueue;
			this.scorer = instanceScorer;
		}
    }
	
	protected List<BlockingQueue<Instance>> inputQs;
	protected Collection<InstanceScorer> scorers;
	protected BlockingQueue<Instance> outputQ;
	/** A scorer's failure, rethrown to the caller by the OutputIterator */
	protected volatile Exception scorerFailure = null;

	/**
	 * @param scorers
	 *            Will be called to score in parallel, so any external
	 *            resources they use must be thread safe. The constructor
	 *            does NOT make a copy of this.
	 */
	public ManyToOneScorer(Collection<InstanceScorer> scorers)
	{
		// Each input queue holds 200 instances, and the output queue holds 200 per scorer, e.g.
		// 600 for 3 scorers.
		int bufferLen = 200;
		int numScorers = scorers.size();
		if (numScorers < 1)
			throw new RuntimeException("At least one InstanceScorer object must be given");
		inputQs = new ArrayList<BlockingQueue<Instance>>(numScorers);
		// inputQs is sized from this collection now, and scoreInstances pairs queues with scorers
		// by index, so its size must not change afterward.
		this.scorers = scorers;
		for (int i=0; i<numScorers; i++) {
			inputQs.add(new ArrayBlockingQueue<Instance>(bufferLen, false));
		}
		outputQ = new ArrayBlockingQueue<Instance>(numScorers*bufferLen);
	}
	
	@Override
	public void initializeScorer()
	{
		for (InstanceScorer scorer: scorers)
			scorer.initializeScorer();
	}

	/**  Returns an Iterable over the merged output of all scorers.
	 *   The instances of the input Iterable are divided among the scorers,
	 *   which run in parallel.
	 *   <p>
	 *   It is the responsibility of the caller to make sure their InstanceScorers
	 *   share no non-thread safe external resources.
	 */
	@Override
	public Iterable<Instance> scoreInstances(Iterable<Instance> instances)
	{
		int numThreads = scorers.size();

		// One thread per scorer plus one for input. All of them must run at once, since each
		// blocks waiting on the others.
		ExecutorService threadPool = Executors.newFixedThreadPool(numThreads + 1);
		
		threadPool.execute(new InputRunnable(instances.iterator()));

		int i = 0;
		for (InstanceScorer scorer: scorers)
			threadPool.execute(new ScorerRunnable(inputQs.get(i++), scorer));
		
		// Queued tasks still run to completion, and the pool threads end once the scorers finish.
		threadPool.shutdown();
		// Returns immediately while scoring continues in the background.
		return new OutputIterable(numThreads);
	}
}
