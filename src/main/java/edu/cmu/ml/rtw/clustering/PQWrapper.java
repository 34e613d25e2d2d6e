/*
 * Pairs an item with a double score so that a PriorityQueue orders items by ascending score.
 */
package edu.cmu.ml.rtw.clustering;

public class PQWrapper<T> implements Comparable<PQWrapper<T>> {
	private T item;
	private double score;
	
	private int id;
	private static int nextId = 0;
	
	private PQWrapper(T item, double score, int id) {
		this.item = item;
		this.score = score;
		this.id = id;
	}
	
	public static <T> PQWrapper<T> create(T item, double score) {
		// Ids come from one static counter shared by every type argument, so they give a global
		// creation order.
		return new PQWrapper<T>(item, score, nextId++);
	}
	
	public T getItem() {
		return item;
	}
	
	public double getScore() {
		return score;
	}
	
	@Override
	public int compareTo(PQWrapper<T> o) {
		// Lower scores come first, so callers negate scores to poll the highest first. Equal
		// scores go by earlier creation.
		int value = Double.compare(score, o.score); 
		if (value == 0) {
			// Ties are broken by creation order
			return id - o.id;
		}
		return value;
	}
	
	public String toString() {
		return item.toString() + ":" + score;
	}

}
