package edu.cmu.ml.rtw.users.matt.entityresolution.model;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Corpus;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Entity;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.EntityAssignment;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.MentionSet;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NpToEntityMapping;
import edu.cmu.ml.rtw.users.matt.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base class for all models, since they're all similar in their general
 * structure (i.e. take a list of mentions, output an Entity object for each mention).
 *
 */
public abstract class Model {
	protected Entity null_entity;
	protected NpToEntityMapping np_mapping;

	public LinkedBlockingQueue<MentionSet> docs;
	/**
	 * Workers compare against this exact instance by identity, so it is never passed to
	 * inferDocumentEntities.
	 */
	public final MentionSet end = new MentionSet(null, null, null);
	
	public Model(Entity null_entity, NpToEntityMapping np_mapping) {
		this.null_entity = null_entity;
		this.np_mapping = np_mapping;
	}
	
	public Entity getNullEntity() {
		return this.null_entity;
	}
	
	public NpToEntityMapping getNpMapping() {
		return this.np_mapping;
	}
	
	/**
	 * Abstract method for labeling a single document and getting the entity labels
	 */
	public abstract List<Entity> inferDocumentEntities(MentionSet doc);
	
	/**
	 * Parallelized labeling of entire corpus.
	 * We parallelize by passing documents through a thread-safe queue. num_threads worker
	 * threads are created to actually run the labelings.
	 * We pass the EntityAssignment object around so that object can be updated with the labels.
	 * The responsibility of updating the assignment obj members lies with the worker thread code.
	 */
	public void labelCorpus(Corpus corpus, EntityAssignment assignment, int num_threads) {
		assignment.startNewAssignment();

		// The queue is replaced on every call, so two labelCorpus calls on one model would share
		// it.
		this.docs = new LinkedBlockingQueue<MentionSet>();

		try {
			for(MentionSet d : corpus.getDocuments()) {
				// The queue is unbounded, so every document is queued before any worker starts.
				this.docs.put(d);
			}
			// Add poison pills
			for(int i = 0; i < num_threads; i++)
				this.docs.put(this.end);
		}
		catch(InterruptedException e) {
			System.out.println("Main thread interrupted...");
		}

		ArrayList<Thread> workers = new ArrayList<Thread>();
		for(int j = 0; j < num_threads; j++) {
			workers.add(new Thread(new InferenceWorkerThread(assignment)));
		}
		for(Thread t : workers)
			t.start();

		try {
			for(Thread t : workers)
				t.join();
		}
		catch(InterruptedException e) {
			System.out.println("Main thread interrupted...");
		}
	}

	private class InferenceWorkerThread implements Runnable {
		private EntityAssignment assignment;

		public InferenceWorkerThread(EntityAssignment assignment) {
			this.assignment = assignment;
		}
		
		public void run() {
			try {
				MentionSet d = null;
				while((d = Model.this.docs.take()) != Model.this.end) {
					// Log progress as the number of documents still queued
					int i = Model.this.docs.size();
					if(i % 200 == 0)
						Logger.log(i);
					
					// All workers call setLabels and inferDocumentEntities at the same time, on
					// the same assignment and model.
					assignment.setLabels(d, Model.this.inferDocumentEntities(d));
				}
			}
			catch(InterruptedException e) {
				System.out.println("Worker thread interrupted");
			}
		}
	}
}
