/*
 * Drives RTWGui with two category candidates and collects its labelled buttons in component order.
 * It then clicks "no" for the second candidate and then Submit, and checks how the window has
 * sorted the candidates. reveal and the clicks run on the Swing event thread through
 * invokeAndWait, so the assertions run only after the GUI has handled them.
 */
package edu.cmu.ml.rtw.gui;

import static org.junit.Assert.*;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.CategoryInstance;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/** Needs a display (e.g. Xvfb); skipped when headless. */
public class RTWGuiTest
{
    /**
     * Walks the component tree depth first and adds each button with non-empty text, so unlabelled
     * buttons are left out; the order follows getComponents, which is what lets the test index the
     * buttons by position.
     */
    static void buttons(Container c, List<AbstractButton> out)
    {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && !((AbstractButton) child).getText().isEmpty())
                out.add((AbstractButton) child);
            if (child instanceof Container)
                buttons((Container) child, out);
        }
    }

    @Test
    public void submitFilesEachCandidateUnderItsAnswer() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final Vector<Candidate> candidates = new Vector<Candidate>();
        candidates.add(new CategoryInstance("cat", new Category("mammal")));
        candidates.add(new CategoryInstance("snake", new Category("reptile")));
        final RTWGui gui = new RTWGui();
        final List<AbstractButton> buttons = new ArrayList<AbstractButton>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                gui.reveal(candidates, "mammal");
                buttons(gui.getContentPane(), buttons);
            }
        });
        assertTrue(gui.isVisible());
        // yes/no for cat, yes/no for snake, Submit
        assertEquals(5, buttons.size());
        // Index 3 is snake's "no" button, because each candidate has a yes/no pair and Submit
        // comes last.
        assertEquals("no", buttons.get(3).getText());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                buttons.get(3).doClick();
                buttons.get(4).doClick();
            }
        });
        assertTrue(gui.isVerified());
        assertFalse(gui.isVisible());
        // Snake, answered "no", ends up under key 0; cat, which got no click, ends up alone under
        // key 1.
        assertEquals(1, gui.getVMap().get(1).size());
        assertEquals("cat", ((CategoryInstance) gui.getVMap().get(1).get(0)).getName());
        assertEquals("snake", ((CategoryInstance) gui.getVMap().get(0).get(0)).getName());
        gui.dispose();
    }
}
