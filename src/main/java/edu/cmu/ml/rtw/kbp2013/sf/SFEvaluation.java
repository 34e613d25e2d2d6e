/*
 * Accumulates counts for one named result row, derives recall, precision and F1 from them, and
 * prints the row under a fixed tab-separated header; add and divide let several rows be summed and
 * then averaged.
 */
package edu.cmu.ml.rtw.kbp2013.sf;

import java.io.PrintStream;

public class SFEvaluation {
  public double a = 0d;
  public double b = 0d;
  public double knownB = 0d;
  public double c = 0d;
  public double numPredictions;
  public String name;
  public double d;
  public double recall;
  public double precision;
  public double f1;

  public SFEvaluation(String name, int numPredictions) {
    this.numPredictions = numPredictions;
    this.name = name;
  }

  public void printColumnNames(PrintStream out) {
    out.println("RELATION\t\t\t\tPOS\tFA\tKFA\tMISS\tNEG\tRECALL\tPREC\tF1");
  }

  public void calculate() {
    // d is what remains of numPredictions after a, b and c. With a=3, b=1, c=2, recall is 0.6,
    // precision 0.75 and F1 about 0.667; a zero denominator gives NaN rather than an exception.
    d = numPredictions - a - b - c;
    recall = a / (a + c);
    precision = a / (a + b);
    f1 = 2 * (precision * recall / (precision + recall));    
  }
  
  public void printColumnValues(PrintStream out) {
    out.println(String.format("%36s\t%d\t%d\t%d\t%d\t%d\t%.4f\t%.4f\t%.4f", 
        name, (int) a, (int) b, (int) knownB, (int) c, (int) d, recall, 
        precision, f1));
  }

  /**
   * Sums the derived recall, precision and F1 too, so dividing by the number of added rows
   * afterwards gives their per-row means, not metrics recomputed from pooled counts.
   */
  public void add(SFEvaluation eval) {
    a += eval.a;
    b += eval.b;
    knownB += eval.knownB;
    c += eval.c;
    numPredictions += eval.numPredictions;
    d += eval.d;
    recall += eval.recall;
    precision += eval.precision;
    f1 += eval.f1;
  }

  public void divide(double denominator) {
    a /= denominator;
    b /= denominator;
    knownB /= denominator;
    c /= denominator;
    numPredictions /= denominator;
    d /= denominator;
    recall /= denominator;
    precision /= denominator;
    f1 /= denominator;
  }
}
