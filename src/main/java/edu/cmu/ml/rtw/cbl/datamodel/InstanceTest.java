/*
 * Checks that one cooccurrence count set on a new category instance is stored once under its
 * pattern with count 4.
 */
package edu.cmu.ml.rtw.cbl.datamodel;

import org.junit.Assert;
import org.junit.Test;

public class InstanceTest
{
  @Test
  public void testCooccurrenceCounts()
  {
    Category cat = new Category("city");
    Instance inst = new CategoryInstance("a city instance", cat);

    inst.setCooccurrenceCount("blah _", 4);
    Assert.assertEquals(1, inst.getCooccurrenceCounts().size());
    Assert.assertEquals(4, inst.getCooccurrenceCounts().get("blah _"));
  }
}
