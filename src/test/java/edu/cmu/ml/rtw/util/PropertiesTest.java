/*
 * Tests Properties: loading the file named after this class, typed getters with defaults, per-file
 * and command-line overrides, prefix filtering and a missing file.
 */
package edu.cmu.ml.rtw.util;

import static org.junit.Assert.*;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class PropertiesTest {
    private static final String CLASS = PropertiesTest.class.getName();

    /**
     * The per-file override is static state, so it is cleared after each test to keep one test's
     * override from reaching the next.
     */
    @After
    public void clearOverride() {
        Properties.setPerFileOverride(CLASS + ".properties", null);
    }

    @Test
    public void readsTheFileNamedAfterTheClassWithTypedValuesAndDefaults() {
        Properties p = Properties.loadFromClassName(CLASS);
        assertEquals("base", p.getProperty("name"));
        assertEquals(7, p.getPropertyIntegerValue("count"));
        assertTrue(p.getPropertyBooleanValue("flag"));
        // A missing boolean reads as false, while the one-argument integer getter throws when its
        // key is missing.
        assertFalse(p.getPropertyBooleanValue("noSuchFlag"));
        assertEquals(3, p.getPropertyIntegerValue("noSuchCount", 3));
        assertNull(p.getPropertyIntegerValue("noSuchCount", null));
        assertEquals("dflt", p.getProperty("noSuchKey", "dflt"));
        assertArrayEquals(new String[] { "a", "b", "c" }, p.getPropertyValueArray("list"));
        try {
            p.getPropertyIntegerValue("noSuchCount");
            fail("a missing required number must throw");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void perFileOverrideAndCommandLineOverridesWin() {
        Properties o = new Properties();
        o.put("name", "override");
        o.put("extra", "x");
        // Worked: the override replaces name and adds extra, while count still comes from the file
        // as 7.
        Properties.setPerFileOverride(CLASS + ".properties", o);
        Properties p = Properties.loadFromClassName(CLASS);
        assertEquals("override", p.getProperty("name"));
        assertEquals("x", p.getProperty("extra"));
        assertEquals(7, p.getPropertyIntegerValue("count"));

        // The map entry count=9 beats the file value, and the per-file override for name still
        // applies.
        p = Properties.loadFromClassName(CLASS, Collections.singletonMap("count", "9"), false);
        assertEquals(9, p.getPropertyIntegerValue("count"));
        assertEquals("override", p.getProperty("name"));
    }

    @Test
    public void filterPropertiesCutsThePrefix() {
        // Keys starting with components. are kept with that prefix cut off, leaving two entries
        // such as "1".
        Properties c = Properties.loadFromClassName(CLASS).filterProperties("components.", true);
        assertEquals(2, c.size());
        assertArrayEquals(new String[] { "CPL", "SEAL" }, c.getPropertyValueArray("1"));
    }

    @Test
    public void missingFileIsEmptyOnlyWhenAllowed() {
        assertTrue(Properties.loadFromClassName("no.such.Clazz").isEmpty());
        try {
            Properties.loadProperties("no.such.Clazz.properties");
            fail("a missing required file must throw");
        } catch (RuntimeException expected) {
        }
    }
}
