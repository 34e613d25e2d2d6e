/*
 * Skeleton for running a batch of Callable jobs on a fixed-size thread pool. main builds 20 Job
 * instances and submits them with invokeAll on 10 threads, which blocks until all have finished.
 * Calling get on each Future then rethrows any job's failure as ExecutionException, which is
 * printed along with any interruption.
 */
package edu.cmu.ml.rtw.users.mwgreave.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class MultithreadedApplicationTemplate  
{
	public static void main(String[] args)
	{
		int numThreadsPer = 10;
		
		// Job queue
		ExecutorService fixedWorkers = Executors.newFixedThreadPool(numThreadsPer);
		ExecutorService dynamicThreads = Executors.newCachedThreadPool();
		
		List<Job> jobList = new ArrayList<Job>();
		int numJobs = 20;
		
		
		for(int i = 0; i < numJobs; i++)
			jobList.add(new Job());
		
		try 
		{
			List<Future<Object>> futures = fixedWorkers.invokeAll(jobList);
			
			for(Future<Object> f : futures)
				f.get();
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		catch (ExecutionException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	public static class Job implements Callable<Object>
	{
		@Override
		public Object call() throws Exception 
		{				
			// Placeholder body; work put here runs on a pool thread, and its return value comes
			// back through Future.get.
			return null;
		}			
	}
}
