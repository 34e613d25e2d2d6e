/*
 * Holds one weight per dictionary index and scores a feature set by summing each feature's value
 * times its weight. That sum is the log score, and getJointProb exponentiates it. Weights come
 * from gradient steps, from setWeights, or from tab-separated "name<TAB>weight" files, and
 * printToString writes all slots back in that same format. Indexing assumes the array is at least
 * as large as the highest index used, so ensureCapacity must run after the dictionary grows.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.parameters;

import edu.cmu.ml.rtw.users.matt.entityresolution.mention.BinaryFeature;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Dictionary;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.Feature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LogLinearParameters {
  private Dictionary dict;
  private double[] weights;

  /**
   * The initial array length, before ensureCapacity or setWeights changes it.
   */
  private int default_size = 100;

  public LogLinearParameters(Dictionary dict) {
    this.dict = dict;
    this.weights = new double[this.default_size];
  }

  public Dictionary getDictionary() {
    return dict;
  }

  public int getNumFeatures() {
    return this.weights.length;
  }

  public void setWeights(double[] weights) {
    this.weights = weights;
  }

  public void takeGradientStep(double[] gradient, double stepSize, double regularizationWeight) {
    if (gradient.length > this.weights.length) {
      throw new RuntimeException("Gradient dimension must be less than or equal to weights");
    }
    for (int i=0; i<gradient.length; i++) {
      // The weight decays by regularizationWeight times itself. For example, w=1, gradient 2, step
      // 0.1 and reg 0.01 give 1 + 0.2 - 0.01 = 1.19. Slots past the gradient's length are left
      // unchanged.
      this.weights[i] += gradient[i] * stepSize - regularizationWeight * this.weights[i];
    }
  }

  public double getLogProb(int feature) {
    return this.weights[feature];
  }

  public double getLogProb(BinaryFeature feature) {
    return this.getLogProb(feature.getType());
  }

  public double getLogJointProb(Collection<? extends Feature> features) {
    double log_prob = 0;
    for (Feature f : features) {
      log_prob += f.getValue() * this.getLogProb(f.getType());
    }
    return log_prob;
  }

  public double getJointProb(Collection<? extends Feature> features) {
    return Math.exp(this.getLogJointProb(features));
  }

  public void ensureCapacity() {
    int max_index = dict.getNextIndex();
    if (max_index < this.weights.length) {
      return;
    } else {
      // The array grows to one more than the next index, so every index the dictionary has issued
      // fits. For example, a next index of 150 gives 151 slots.
      double[] new_weights = new double[max_index + 1];
      System.arraycopy(this.weights, 0, new_weights, 0, this.weights.length);
      this.weights = new_weights;
    }
  }

  public void writeToFile(File outfile) throws IOException {
    this.writeToWriter(new FileWriter(outfile));
  }

  public void writeToWriter(FileWriter writer) throws IOException {
    writer.write(this.printToString());
    writer.close();
  }
  public void setFromFile(File file) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    try {
      this.setFromReader(reader);
    } finally {
      reader.close();
    }
  }

  public void setFromReader(BufferedReader reader) throws IOException {
     this.weights = new double[this.default_size];
     // All weights are collected first so the array can be sized once from the dictionary. If a
     // name repeats, the last weight wins. Features absent from the file keep the weight 0.
     Map<Integer, Double> weight_map = new HashMap<Integer, Double>();
     String line;
     while ((line = reader.readLine()) != null) {
       String[] parts = line.split("\t");
       int feature = dict.getIndex(parts[0]);
       double weight = Double.parseDouble(parts[1]);
       weight_map.put(feature, weight);
     }

     this.ensureCapacity();

     for (Map.Entry<Integer, Double> entry : weight_map.entrySet()) {
       this.weights[entry.getKey()] = entry.getValue();
     }
  }

  public String printToString() throws IOException {
    StringBuilder builder = new StringBuilder();
    // Writes every slot, including index 0 and unset zeros, one per line in the format
    // setFromReader parses.
    for (int i = 0; i < this.weights.length; i++) {
      builder.append(dict.getString(i));
      builder.append("\t");
      builder.append(this.weights[i]);
      builder.append("\n");
    }
    return builder.toString();
  }
}
