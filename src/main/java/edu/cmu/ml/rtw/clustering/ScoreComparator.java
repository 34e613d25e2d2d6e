package edu.cmu.ml.rtw.clustering;

import java.util.Comparator;

/**
 * Comparator that compares MultiViewInstances by the score assigned to their
 * label under a particular view.
 *
 */
public class ScoreComparator implements Comparator<MultiViewInstance> {

  private String viewName;
  private int orderingInt;
  
  /**
   * Generates a new score comparator.
   * @param viewName The name of the view whose scores are being
   * compared
   * @param descendingOrder If this value is true, then the comparator
   * creates an ordering where larger scores come first. If
   * false then lower scores come first.
   */
  public ScoreComparator(String viewName, boolean descendingOrder) {
    this.viewName = viewName;
    if (descendingOrder) {
      // Negating Double.compare reverses the order, so larger scores sort first.
      this.orderingInt = -1;
    } else {
      this.orderingInt = 1;
    }
  }
  
  @Override
  public int compare(MultiViewInstance i1, MultiViewInstance i2) {
    return orderingInt * Double.compare(i1.getScore(viewName), i2.getScore(viewName));
  }

}
