/*
 * Keeps the largest size ICPair items seen, using a min-heap whose head is the smallest kept item.
 */
package edu.cmu.ml.rtw.tools;

import java.util.PriorityQueue;

class TFeatures {
	int size;
	private PriorityQueue<ICPair> pq;
	
	public TFeatures(int s){
		size = s;
		pq = new PriorityQueue<ICPair>(size);
	}

	/**
	 * Once the heap is full, a new item replaces the smallest kept one only if it compares
	 * strictly greater.
	 */
	public void add(ICPair icp){
		if(pq.size() < size)
			pq.add(icp);
		else{
			ICPair smallest = pq.peek();
			if(icp.compareTo(smallest) > 0){
				pq.remove();
				pq.add(icp);
			}
		}
	}
	
	public PriorityQueue<ICPair> getPq() {
		return pq;
	}

	/**
	 * Drains the heap into an array largest-first. The heap is empty afterwards, and if fewer than
	 * size items were kept, the leading slots stay null.
	 */
	public ICPair[] getSortedTFeatures(){
		ICPair[] temp = new ICPair[size];
		int i = size - 1;
		while(pq.isEmpty() == false){
			temp[i] = pq.remove();
			--i;
		}
		
		return temp;
	}

}
