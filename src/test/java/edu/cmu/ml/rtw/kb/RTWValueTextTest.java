/*
 * Checks that values, locations and commands come back equal after conversion to their text or XML
 * forms. Values go through toMachineString and RTWValue.parse, and locations through toString and
 * RTWLocationBase.parseLocation. Commands go through toXML, a command-collection stream, and a
 * temporary commands file read back by readOne. Each test also checks accessors that the restored
 * objects must still answer, such as the element types inside nested lists. The tests share no
 * state; each builds its own objects.
 */
package edu.cmu.ml.rtw.kb;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Values, locations and commands round-trip through their text forms.
 */
public class RTWValueTextTest {

    @Test public void valuesRoundTrip() {
        // The string mixes quotes, a newline, a backslash and bracketed commas, so parsing has to
        // undo every escape and must not split on the embedded list syntax. An empty list, an
        // immutable nested list and a tiny double check that nesting and number types return.
        RTWValue v = new RTWArrayListValue(new RTWStringValue("say \"hi\"\n\\ [x, y]"), new RTWIntegerValue(-3),
                new RTWDoubleValue(2.0), new RTWBooleanValue(true), new RTWArrayListValue(),
                new RTWImmutableListValue(new RTWStringValue("12"), new RTWDoubleValue(1e-9)));
        RTWValue back = RTWValue.parse(v.toMachineString());
        assertEquals(v, back);
        // getNumValues counts only the six top-level elements; index 2 must still be a double, so
        // 2.0 is not read back as an integer.
        assertTrue(back.getNumValues() == 6 && ((RTWListValue) back).get(2) instanceof RTWDoubleValue);
        // Element 5 holds the digit-only string "12", which must come back as a string rather than
        // a number.
        assertTrue(((RTWListValue) ((RTWListValue) back).get(5)).get(0) instanceof RTWStringValue);
        // assertSame: parsing the marker name must yield the shared instance, so identity checks
        // against NO_THEO_VALUE keep working.
        assertSame(RTWValue.NO_THEO_VALUE, RTWValue.parse("NO_THEO_VALUE"));
        // values equal the plain Java values they hold
        assertTrue(new RTWIntegerValue(0).equals(0) && new RTWStringValue("any").equals("any"));
        // Equality depends on the numeric type: integer 1 and double 1.0 are not equal.
        assertFalse(new RTWIntegerValue(1).equals(new RTWDoubleValue(1.0)));
    }

    @Test public void bagAccessors() {
        RTWListValue one = new RTWArrayListValue(new RTWStringValue("a"));
        assertEquals("a", one.needString());
        // On an empty list, intoScalar gives a value whose isNull is true, while intoString gives
        // plain null.
        assertTrue(new RTWArrayListValue().intoScalar().isNull());
        assertNull(new RTWArrayListValue().intoString());
        try {
            new RTWArrayListValue(new RTWStringValue("a"), new RTWStringValue("b")).needScalar();
            // fail throws AssertionError, which is an Error and not a RuntimeException, so the
            // catch below cannot swallow it.
            fail();
        } catch (RuntimeException e) {
            // two values are no scalar
        }
        try {
            // The fail inside the loop catches an iterator that yields the integer; the fail after
            // it catches one that yields nothing. Only a throw from stringIter itself passes.
            for (RTWStringValue s : new RTWArrayListValue(new RTWIntegerValue(1)).stringIter()) fail(s.toString());
            fail();
        } catch (RuntimeException e) {
            // not a string
        }
    }

    @Test public void locationsRoundTrip() {
        RTWLocation loc = KbManipulation.getLoc("new york", "generalizations").subslot("candidateValues")
            .element(new RTWStringValue("big city")).subslot("source");
        // The multi-word entity is quoted, and an element is marked with '=' before its quoted
        // value.
        assertEquals("\"new york\" generalizations candidateValues =\"big city\" source", loc.toString());
        assertEquals(loc, new KbMLocation(RTWLocationBase.parseLocation(loc.toString())));
        // The first parent() drops "source" and the second drops the element, leaving
        // candidateValues as the last slot.
        assertEquals("candidateValues", loc.parent().parent().lastAsSlot());
        assertEquals("new york", loc.getPrimitiveEntity());
    }

    @Test public void commandsRoundTrip() {
        // The '<' in the entity, the '&' in the value and the newline in the comment force XML
        // escaping; p2 must rebuild all of them from the XML.
        RTWPutValueCommand put = new RTWPutValueCommand("candidateValues", KbManipulation.getLoc("A <b>", "teams"),
                new RTWStringValue("x & y"), 0.5, "CPL", SourceProb.AgentType.LEARNER, "2026/12/17", 3, "c\nd");
        // Set before toXML so the command comment is part of the round trip.
        put.setCommandComment("novel");
        RTWPutValueCommand p2 = new RTWPutValueCommand(put.toXML());
        assertEquals(put.toXML(), p2.toXML());
        assertEquals(Arrays.asList("A <b>", "teams"), p2.getEntity());
        assertEquals("c\nd", p2.getComment());
        assertEquals(SourceProb.AgentType.LEARNER, p2.getAgentType());
        assertTrue(p2.getEntityIsLiteral());

        TheoCommandCollectionWriter w = new TheoCommandCollectionWriter();
        // The two deletes differ in form: one takes a value, a location and a predicate; the other
        // takes plain strings and a null.
        w.write(new RTWDeleteCommand("depromoteRel", new RTWStringValue("b"), KbManipulation.getLoc("a"), "r"));
        w.write(new RTWDeleteCommand("depromoteCat", "a", "cat", null));
        // The writer's stream becomes one batch command holding both deletes in write order, as
        // the index checks below show.
        RTWDeleteCommand batch = new RTWDeleteCommand(w.getInputStream());
        RTWDeleteCommand d2 = (RTWDeleteCommand) readOne(batch);
        assertEquals(batch.toXML(), d2.toXML());
        assertEquals("r", d2.batch.get(0).predicate.asString());
        // For the string-form delete, the test expects "cat" as the first location element.
        assertEquals("cat", d2.batch.get(1).location.get(0));

        RTWRenameCommand r = new RTWRenameCommand("entity", "a", new RTWStringValue("b"));
        assertEquals(r.toXML(), readOne(r).toXML());
    }

    /** cmd written to a commands file and read back. */
    protected TheoCommand readOne(TheoCommand cmd) {
        try {
            // deleteOnExit removes the file only when the JVM ends, so each call leaves a distinct
            // temp file until then.
            java.io.File f = java.io.File.createTempFile("cmd", ".tcf");
            f.deleteOnExit();
            TheoCommandsFileWriter w = new TheoCommandsFileWriter(f.getPath());
            w.write(cmd);
            // Closing the writer ends the file before the reader opens the same path.
            w.close();
            TheoCommandsFileReader in = new TheoCommandsFileReader(f);
            TheoCommand c = in.next();
            // No second command may follow, so the file held exactly the one command written.
            assertFalse(in.hasNext());
            in.close();
            return c;
        } catch (java.io.IOException e) {
            // Wrapped so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
