/*
 * JUnit class with empty before and after hooks around its single test method, which writes one
 * line to standard output.
 */
package edu.cmu.ml.rtw.micro.postproc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RelationArgMergerTest {

    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
    }

    @Test
    public void testAddInstancesFromSentence() {
        //TODO: this doesn't test anything.
        System.out.println("NaN");
    }

}
