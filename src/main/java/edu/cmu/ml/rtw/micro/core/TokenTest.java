/*
 * Checks that Token.fromString splits a word/POS/head/depRel string into its fields and accepts
 * inputs with a character-offset prefix.
 */
package edu.cmu.ml.rtw.micro.core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TokenTest {

    @Before
    public void setUp() throws Exception {

    }

    @After
    public void tearDown() throws Exception {

    }

    @Test
    public void testFromString() throws Exception {
        // The date parse only prints and feeds no assertion.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date newDate = df.parse("2001-01-01");
        System.out.println(newDate);
        Token t = Token.fromString("this/NN/0/ROOT");
        Assert.assertEquals("this", t.getWord());
        Assert.assertEquals("ROOT", t.getDepRel());
        Assert.assertEquals(0L, t.getHead());
        Assert.assertEquals("NN", t.getPos());
        // Only checks that parsing does not throw: after the prefix is stripped, the slash at
        // position 0 is kept as the word '/'.
        t = Token.fromString("<176,176>://VBG/11/NMOD");
        t = Token.fromString("<176,176>:this/NN/11/NMOD");
        Assert.assertEquals("this", t.getWord());
    }

}
