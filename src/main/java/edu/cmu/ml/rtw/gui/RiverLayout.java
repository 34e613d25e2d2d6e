/*
 * Lays out the visible components in rows built by rows(), which both size() and layoutContainer()
 * use, so the size reported and the placement agree. addLayoutComponent records each component's
 * constraint string and has() matches it word by word. Both size() and layoutContainer() hold the
 * container's tree lock while they read the components.
 */
package edu.cmu.ml.rtw.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout that flows components left to right like text.  The name a component is added under holds
 * its constraints: "p" starts a new paragraph (a row after a gap), "br" a new line, and "center"
 * centers the row the component ends up in.
 */
public class RiverLayout implements LayoutManager {

	/**
	 * In pixels: HGAP comes before a row and after each component, and PARAGRAPH_GAP replaces VGAP
	 * above a row whose first component has "p".
	 */
	private static final int HGAP = 5, VGAP = 5, PARAGRAPH_GAP = 10;

	private final Map<Component, String> constraints = new HashMap<Component, String>();

	public void addLayoutComponent(String name, Component comp) {
		// A null name is kept as "", so the component has no constraint words.
		constraints.put(comp, name == null ? "" : name);
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private boolean has(Component c, String word) {
		String s = constraints.get(c);
		if (s == null) return false;
		// Words are split on whitespace, so "p center" matches both "p" and "center".
		for (String w : s.trim().split("\\s+"))
			if (w.equals(word)) return true;
		return false;
	}

	/** Splits the visible components into rows, as the constraints say. */
	private List<List<Component>> rows(Container parent) {
		List<List<Component>> rows = new ArrayList<List<Component>>();
		List<Component> row = new ArrayList<Component>();
		for (Component c : parent.getComponents()) {
			if (!c.isVisible()) continue;
			// A break only ends a non-empty row, so a leading "br" makes no empty row, which
			// row.get(0) would fail on.
			if ((has(c, "p") || has(c, "br")) && !row.isEmpty()) {
				rows.add(row);
				row = new ArrayList<Component>();
			}
			row.add(c);
		}
		if (!row.isEmpty()) rows.add(row);
		return rows;
	}

	private Dimension size(Container parent, boolean preferred) {
		synchronized (parent.getTreeLock()) {
			int w = 0, h = 0;
			for (List<Component> row : rows(parent)) {
				int rw = 0, rh = 0;
				for (Component c : row) {
					Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
					// For example, widths 40 and 60 give rw 110, counting the gap after each
					// component.
					rw += d.width + HGAP;
					rh = Math.max(rh, d.height);
				}
				w = Math.max(w, rw);
				// The gap above each row is summed here, as layoutContainer adds it before placing
				// the row.
				h += rh + (has(row.get(0), "p") ? PARAGRAPH_GAP : VGAP);
			}
			Insets in = parent.getInsets();
			// The extra HGAP is the gap before the first component; the extra VGAP is the bottom
			// margin.
			return new Dimension(w + in.left + in.right + HGAP, h + in.top + in.bottom + VGAP);
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, true);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, false);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int width = parent.getWidth() - in.left - in.right;
			int y = in.top;
			for (List<Component> row : rows(parent)) {
				y += has(row.get(0), "p") ? PARAGRAPH_GAP : VGAP;
				int rw = 0, rh = 0;
				boolean center = false;
				for (Component c : row) {
					Dimension d = c.getPreferredSize();
					rw += d.width + HGAP;
					rh = Math.max(rh, d.height);
					// One "center" anywhere in the row centers the whole row.
					center |= has(c, "center");
				}
				// For example, width 300 and rw 110 start the row at in.left + 95; Math.max keeps
				// at least HGAP when the row is wider than the container.
				int x = in.left + (center ? Math.max(HGAP, (width - rw) / 2) : HGAP);
				for (Component c : row) {
					Dimension d = c.getPreferredSize();
					// Each component is centered vertically in its row: one 20 high in a row 30
					// high is shifted down 5.
					c.setBounds(x, y + (rh - d.height) / 2, d.width, d.height);
					x += d.width + HGAP;
				}
				y += rh;
			}
		}
	}
}
