/*
 * Holds, with no setters, one training example: a token entity string, a nominal mention string
 * and a numeric weight.
 */
package edu.cmu.ml.rtw.npparser;

/**
 * Small wrapper class for a NP structure training example.
 *
 */
public class TrainingExample {

	private String tokenEntity;
	private String nominalMention;
	private double weight;
	
	public TrainingExample(String tokenEntity, String nominalMention, double weight) {
		this.tokenEntity = tokenEntity;
		this.nominalMention = nominalMention;
		this.weight = weight;
	}
	
	public double getWeight() { return weight; }
	public String getNominal() { return nominalMention; }
	public String getTokenEntity() { return tokenEntity; }
}
