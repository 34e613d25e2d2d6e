/*
 * Thread-shared FIFO of predicate strings: push appends and always returns true, and pop removes
 * from the front, returning null when empty.
 */
package edu.cmu.ml.rtw.seal;

import ie.moguntia.threads.Queue;

import java.util.LinkedList;

public class SEALQueue implements Queue{
	LinkedList<String> queue = new LinkedList<String>();
	
	public int getQueueSize() {
		return queue.size();
	}
	
	synchronized public Object pop() {
		if (queue.size()==0) return null;
		else{
			String s = queue.removeFirst();
			return (Object) s;
		}
	}

	synchronized public boolean push(Object url) {
		String s = (String) url;
		queue.addLast(s);
		return true;
	}
	
	public synchronized void clear(){
		queue.clear();
	}

}
