/*
 * Holds one training example that is either fully supervised (with a syntax parse) or distantly
 * supervised, so both kinds can share one training list. Each static factory fills one field and
 * passes null for the other, and isFullSupExample tells callers which getter holds the data.
 */
package edu.cmu.ml.rtw.users.jayantk.extract;

import edu.cmu.ml.rtw.users.jayantk.EntityLinkedWeakSupExample;
import edu.cmu.ml.rtw.users.jayantk.ccg.EntityLinkedCcgExample;

/**
 * Example for training a mixed full-supervision/distantly-supervised
 * CCG relation extraction model. Examples are either fully-supervised
 * (with a syntax parse) or distantly-supervised.
 */
public class CcgMixedExample {  
  private final EntityLinkedCcgExample fullSupExample;
  private final EntityLinkedWeakSupExample weakSupExample;
  
  private CcgMixedExample(EntityLinkedCcgExample fullSupExample, EntityLinkedWeakSupExample weakSupExample) {
    this.fullSupExample = fullSupExample;
    this.weakSupExample = weakSupExample;
  }

  public static CcgMixedExample createWeakSupExample(EntityLinkedWeakSupExample example) {
    return new CcgMixedExample(null, example);
  }
  
  public static CcgMixedExample createFullSupExample(EntityLinkedCcgExample fullSupExample) {
    return new CcgMixedExample(fullSupExample, null);
  }
  
  /**
   * Only the full-supervision field is tested, so createFullSupExample(null) gives an example that
   * reads as distantly supervised with a null weak example.
   */
  public boolean isFullSupExample() {
    return fullSupExample != null;
  }
  
  public EntityLinkedCcgExample getFullSupExample() {
    return fullSupExample;
  }

  public EntityLinkedWeakSupExample getWeakSupExample() {
    return weakSupExample;
  }
}
