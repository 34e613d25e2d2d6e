/*
 * Holds one token's fields as an immutable value. Equality and hashing compare all six fields, and
 * a null string equals only another null.
 */
package edu.cmu.ml.rtw.users.matt.document;

/**
 * One token of a parsed sentence: the word (its type), lemma, 1-based position, part of speech,
 * named-entity tag and, in merged documents, the known referent (null when there is none).
 */
public class Token {
  private final String type;
  private final String lemma;
  private final int num;
  private final String pos;
  private final String ner;
  private final String known_referent;

  public Token(String type, String lemma, int num, String pos, String ner, String known_referent) {
    this.type = type;
    this.lemma = lemma;
    this.num = num;
    this.pos = pos;
    this.ner = ner;
    this.known_referent = known_referent;
  }

  public String getType() {
    return type;
  }

  public String getLemma() {
    return lemma;
  }

  public int getNum() {
    return num;
  }

  public String getPartOfSpeech() {
    return pos;
  }

  public String getKnownReferent() {
    return known_referent;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Every field that equals compares also feeds the hash, each step multiplying by 31, so equal
    // tokens always hash equally. A null string adds 0 and the position is added as is.
    result = prime * result + ((known_referent == null) ? 0 : known_referent.hashCode());
    result = prime * result + ((lemma == null) ? 0 : lemma.hashCode());
    result = prime * result + ((ner == null) ? 0 : ner.hashCode());
    result = prime * result + num;
    result = prime * result + ((pos == null) ? 0 : pos.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    Token other = (Token) obj;
    // The position is compared first, so a mismatch there returns false before any string is
    // compared.
    if (num != other.num) return false;
    if (!same(type, other.type)) return false;
    if (!same(lemma, other.lemma)) return false;
    if (!same(pos, other.pos)) return false;
    if (!same(ner, other.ner)) return false;
    return same(known_referent, other.known_referent);
  }

  /**
   * A null-aware string comparison: two nulls match, and a null never matches a non-null string.
   */
  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }
}
