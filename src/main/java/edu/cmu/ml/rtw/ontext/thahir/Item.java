package edu.cmu.ml.rtw.ontext.thahir;

/**
 * An instance ("np1/np2") with its score in a cluster; items sort by score, highest first.
 */
public class Item implements Comparable<Item> {
	public String item;
	public double score;

	public int compareTo(Item o) {
		return Double.compare(o.score, score);
	}
}
