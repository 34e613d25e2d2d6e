package edu.cmu.ml.rtw.micro.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A coreference entity: the set of mentions that refer to it.
 */
public class Entity {
	/**
	 * Mention does not override equals, so two Mention objects with the same id are two separate
	 * entries here.
	 */
	Set<Mention> mentions = new HashSet<Mention>();
	/**
	 * Duplicate ids collapse in this set even when the Mention objects differ.
	 */
	Set<Integer> mentionIds = new HashSet<Integer>();

	public void addMention(Mention em) {
		// Mention.entity is left unchanged here.
		mentions.add(em);
		mentionIds.add(em.id);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Mention IDs: " + mentionIds + "\n");
		// The order follows HashSet iteration and is not stable.
		for (Mention em : mentions)
			sb.append(em.toString() + "\n");
		return sb.toString();
	}

	public static class Mention {
		public int id;
		public int sentId;
		public String content;
		public Entity entity;
		public int nonSpaceBeforeCnt; // number of non space tokens/characters
										// before the mention starts (in the
										// whole document)
		public int nonSpaceAfterCnt; // number of non space tokens/characters
										// before the mention ends (in the whole
										// document)
		public int corefSentBegin; // when there is a coref node, offset is
									// hidden; sent offset of begin
		public int corefSentEnd; // when there is a coref node, offset is
									// hidden; sent offset of end

		public Map<String, OldBelief> beliefs = new HashMap<String, OldBelief>();

		public Mention(int id) {
			this.id = id;
		}


		@Override
		public String toString() {
			return String.format(
					"[id: %d, sentId: %d, content: %s, spcBf: %d, spcAf: %d]",
					id, sentId, content, nonSpaceBeforeCnt, nonSpaceAfterCnt);
		}
	}
}
