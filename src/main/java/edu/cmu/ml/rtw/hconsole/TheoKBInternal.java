package edu.cmu.ml.rtw.hconsole;

import edu.cmu.ml.rtw.course.TheoKB;
import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.RTWDeleteCommand;
import edu.cmu.ml.rtw.kb.RTWValue;
import edu.cmu.ml.rtw.kb.TheoCommandCollectionWriter;

import java.util.ArrayList;
import java.util.List;

/*******************************************************************
 * This package-level (NOT public) class extends TheoKB with deletions,
 * most of which are queued and written out together by deleteQueue.
 * 
 */

class TheoKBInternal extends TheoKB {
	/**
	 * Holds queued deletes until deleteQueue; it is replaced after each flush.
	 */
	protected TheoCommandCollectionWriter deleteBatch = new TheoCommandCollectionWriter();

	// Deletes ////////////////////////////////////////////////

	public void removeFromSlot(String slotAddr, RTWValue value) {
		// Not queued: this is written immediately. Every space-separated word of slotAddr becomes
		// part of the location.
		RTWDeleteCommand cmd = new RTWDeleteCommand("slotvalue", value, KbManipulation.getLoc(slotAddr.split(" ")), null);
		tts.getTheoCommandOutputStream().write(cmd);
	}

	public void removeFromSlot(String slotAddr, String value) {
		removeFromSlot(slotAddr, KbManipulation.gpe(value));
	}

	/**
	 * qdepromoteCat(entity, category)
	 * Queues a depromoteCat delete of entity from category.
	 * An empty or null category means no category location is given.
	 */
	public void qdepromoteCat(String entity, String category, boolean doDesc) {
		List<String> location = null;
		// An empty string is treated like null, and the location stays null.
		if (category != null && !category.equals("")) {
			location = new ArrayList<String>();
			location.add(category);
		}
		RTWDeleteCommand cmd = new RTWDeleteCommand("depromoteCat", KbManipulation.gpe(entity), KbManipulation.getLoc(location), null);
		if (doDesc) {
			// Appends the suffix, giving "depromoteCatDesc".
			cmd.deleteType = cmd.deleteType + "Desc";
		}
		deleteBatch.write(cmd);
	}
	
	/**
	 * qdepromoteRel(arg1, relation, arg2)
	 * Queues a depromoteRel delete of arg2 from the relation slot of arg1.
	 * doDesc is not supported and must be false.
	 */
	public void qdepromoteRel(String arg1, String relation, String arg2, boolean doDesc) {
		// doDesc is not supported
		if (doDesc) {
			throw new RuntimeException("I told you to leave doDesc false");
		}
		// arg1 is the location, arg2 is the value and relation is passed as the fourth argument.
		RTWDeleteCommand cmd = new RTWDeleteCommand("depromoteRel", KbManipulation.gpe(arg2), KbManipulation.getLoc(arg1), KbManipulation.gpe(relation));
		deleteBatch.write(cmd);
	}

	/**
     * qdecandidateCat(entity, category)
     * Queues a decandidateCat delete of entity from category.
     * An empty or null category means no category location is given.
     * @param doDesc normally false. If true, the delete type becomes decandidateCatDesc.
	 */
	public void qdecandidateCat(String entity, String category, boolean doDesc) {
		List<String> location = null;
		if (category != null && !category.equals("")) {
			location = new ArrayList<String>();
			location.add(category);
		}
		RTWDeleteCommand cmd = new RTWDeleteCommand("decandidateCat", KbManipulation.gpe(entity), KbManipulation.getLoc(location), null);
		if (doDesc) {
			cmd.deleteType = "decandidateCatDesc";
		}
		deleteBatch.write(cmd);
	}

	/**
	 * qdecandidateRel(arg1, relation, arg2)
	 * Queues a decandidateRel delete of arg2 from the relation slot of arg1.
	 * doDesc is not supported and must be false.
	 */
	public void qdecandidateRel(String arg1, String relation, String arg2, boolean doDesc) {
		if (doDesc) {
			throw new RuntimeException("I told you to leave doDesc false");
		}
		RTWDeleteCommand cmd = new RTWDeleteCommand("decandidateRel", KbManipulation.gpe(arg2), KbManipulation.getLoc(arg1), KbManipulation.gpe(relation));
		deleteBatch.write(cmd);
	}

	public void qdeleteEntity(String entity) {
		// The entity is passed as a plain String, not converted with gpe.
		RTWDeleteCommand cmd = new RTWDeleteCommand("entity", entity, null, null);
		deleteBatch.write(cmd);
	}

	public void qdeleteNonInstance(String entity) {
		RTWDeleteCommand cmd = new RTWDeleteCommand("noninstance", entity, null, null);
		deleteBatch.write(cmd);
	}

	/** Actually perform deletes */
	public void deleteQueue() {
		// All queued deletes go out as one command, and one is written even when nothing was
		// queued.
		RTWDeleteCommand cmd = new RTWDeleteCommand(deleteBatch.getInputStream());
		tts.getTheoCommandOutputStream().write(cmd);
		// Reset only after the write returns, so if the write throws, the queued deletes are kept.
		deleteBatch = new TheoCommandCollectionWriter();
	}

}
