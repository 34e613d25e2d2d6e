/*
 * Shows a window that asks, for each candidate, whether it belongs to a category, and collects the
 * answers. reveal builds one yes/no radio pair per candidate, with "yes" preselected, and keeps
 * the pairs in buttonGroups in the same order as candidates. When Submit is pressed, the listener
 * sorts the candidates into vMap under key 1 (yes) or 0 (no), sets isVerified and hides the
 * window. Callers read the answers through getVMap and isVerified, and vMap stays null until the
 * first Submit.
 */
package edu.cmu.ml.rtw.gui;

import edu.cmu.ml.rtw.cbl.datamodel.Candidate;
import edu.cmu.ml.rtw.cbl.datamodel.Category;
import edu.cmu.ml.rtw.cbl.datamodel.CategoryInstance;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

public class RTWGui extends JFrame {

	private Map<Integer, Vector<Candidate>> vMap = null;
	Vector<Candidate> candidates = null;
	Vector<ButtonGroup> buttonGroups = null;
	private boolean isVerified = false;

	/**
	 * Brings the GUI up for the specified set of candidates
	 */
	public void reveal(Vector<Candidate> candidates, String categoryName) {
		try {
			// Clearing the content pane lets a second reveal replace the earlier list instead of
			// adding to it.
			this.getContentPane().removeAll();
			this.candidates = candidates;
			// Starting a fresh list keeps each group's index equal to its candidate's index, which
			// the listener relies on.
			buttonGroups = new Vector<ButtonGroup>();
			setSize(500, 400);
			try {
				UIManager
						.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch (Exception e) {
				// Only Windows has this look and feel; elsewhere the default one is kept.
			}
			// Do the scroll bar thing
			JScrollPane scrollPane = new JScrollPane();
			JPanel panel = new JPanel();
			panel.setBackground(Color.WHITE);
			panel.setLayout(new RiverLayout());

			for (int i = 0; i < candidates.size(); i++) {
				// Every candidate must be a CategoryInstance, or this cast throws and the catch
				// below rethrows it.
				CategoryInstance ci = (CategoryInstance) candidates.get(i);
				JLabel label = new JLabel(ci.getName() + " is a "
						+ categoryName);
				JRadioButton yesButton = new JRadioButton("yes", true);
				// The action command holds "index:answer", so the listener needs no other lookup;
				// for example, the third candidate set to no yields "2:0".
				yesButton.setActionCommand(i + ":" + 1);
				JRadioButton noButton = new JRadioButton("no");
				noButton.setActionCommand(i + ":" + 0);
				ButtonGroup myButtonGroup = new ButtonGroup();
				myButtonGroup.add(yesButton);
				myButtonGroup.add(noButton);
				buttonGroups.add(myButtonGroup);
				JPanel innerPanel = new JPanel();
				innerPanel.add(label);
				innerPanel.add(yesButton);
				innerPanel.add(noButton);
				panel.add("p center", innerPanel);
			}
			JButton submit = new JButton("Submit");
			submit.addActionListener(new MyActionListener());
			panel.add("p center", submit);
			scrollPane.setViewportView(panel);

			getContentPane().add(scrollPane);
			setVisible(true);
		} catch (Exception e) {
			System.out.println(e.toString());
			throw new RuntimeException(e);
		}
	}

	class MyActionListener implements ActionListener {

		/**
		 * Get the command we saved of the YES/NO category information
		 */
		public void actionPerformed(ActionEvent e) {
			// Each Submit rebuilds the map from scratch, so only the current selections appear in
			// it.
			vMap = new HashMap<Integer, Vector<Candidate>>();
			// Create the structures for the outputs
			vMap.put(0, new Vector<Candidate>());
			vMap.put(1, new Vector<Candidate>());
			for (int i = 0; i < buttonGroups.size(); i++) {
				ButtonGroup currGroup = buttonGroups.get(i);
				// Every group has "yes" preselected, so a selection is always present here.
				String command = currGroup.getSelection().getActionCommand();
				System.out.println(command);
				String[] splitted = command.split(":");
				// For "2:0", key 0 receives candidates.get(2).
				vMap.get((Integer.valueOf(splitted[1])))
						.add(candidates.get(Integer.valueOf(splitted[0])));
			}
			isVerified = true;
			setVisible(false);
		}
	}

	public Map<Integer, Vector<Candidate>> getVMap() {
		return vMap;
	}

	public void setVMap(Map<Integer, Vector<Candidate>> map) {
		vMap = map;
	}

	public boolean isVerified() {
		return isVerified;
	}

	public void setVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}

	public static void main(String[] args) {
		Vector<Candidate> candidates = new Vector<Candidate>();
		CategoryInstance inst1 = new CategoryInstance("cat", new Category(
				"mammal"));
		CategoryInstance inst2 = new CategoryInstance("dog", new Category(
				"mammal"));
		CategoryInstance inst3 = new CategoryInstance("snake", new Category(
				"reptile"));
		candidates.add(inst1);
		candidates.add(inst2);
		candidates.add(inst3);
		RTWGui gui = new RTWGui();
		// This demo asks about all three instances as mammals, including the one built with the
		// reptile category.
		gui.reveal(candidates, "mammal");
	}
}
