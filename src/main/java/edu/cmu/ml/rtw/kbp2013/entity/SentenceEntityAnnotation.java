/*
 * Holds the entity mentions found in one sentence, rejecting a null list at construction and
 * returning that same list unchanged.
 */
package edu.cmu.ml.rtw.kbp2013.entity;

import com.google.common.base.Preconditions;

import java.util.List;

public class SentenceEntityAnnotation {
  private final List<EntityMention> mentions;

  public SentenceEntityAnnotation(List<EntityMention> mentions) {
    this.mentions = Preconditions.checkNotNull(mentions);
  }

  public List<EntityMention> getMentions() {
    return mentions;
  }
}
