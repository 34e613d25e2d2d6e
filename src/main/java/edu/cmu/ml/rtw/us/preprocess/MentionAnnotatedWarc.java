package edu.cmu.ml.rtw.us.preprocess;

import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;

import edu.cmu.lemurproject.WarcRecord;
import edu.cmu.ml.rtw.mapred.sentences.HTMLUtil;
import edu.cmu.ml.rtw.mapred.sentences.SentenceUtil;
import edu.cmu.ml.rtw.util.WARCUtil;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;

/**
 * A WARC record paired with the mention annotations whose first TSV column matches its
 * WARC-TREC-ID. The six mention arrays are parallel: index j in each describes the same mention.
 */
public class MentionAnnotatedWarc {

  // This is the maximum size of a WARC record's content, in bytes,
  // that we will parse.
  protected static final int MAX_WARC_SIZE = 70 * 1048576;

  /**
   * Mention offsets are byte offsets into this record's raw content, the same bytes that sentences
   * are searched for in.
   */
  private final WarcRecord warc;
  private final Charset charset;

  // Mention data for this warcFile
  private final int[] mentionStartByteOffsets;
  private final int[] mentionEndByteOffsets; // Exclusive
  private final String[] mentions;
  private final String[] mentionEntityIds;
  private final double[] mentionContextScores;
  private final double[] contextScores;

  private static final WARCUtil warcUtil = new WARCUtil();
  private static final HTMLUtil htmlUtil = new HTMLUtil();
  private static final SentenceUtil sentenceUtil = new SentenceUtil();

  /**
   * Stores the arrays as given, without copying or length checks, so callers must keep them
   * parallel.
   */
  public MentionAnnotatedWarc(WarcRecord warc, Charset charset,
                                    int[] mentionStartByteOffsets, int[] mentionEndByteOffsets,
                                    String[] mentions, String[] mentionEntityIds,
                                    double[] mentionContextScores, double[] contextScores) {
    this.warc = warc;
    this.charset = charset;

    this.mentionStartByteOffsets = mentionStartByteOffsets;
    this.mentionEndByteOffsets = mentionEndByteOffsets;
    this.mentions = mentions;
    this.mentionEntityIds = mentionEntityIds;
    this.mentionContextScores = mentionContextScores;
    this.contextScores = contextScores;
  }

  /**
   * Produces a {@code MentionAnnotatedWarc} from a raw {@code WarcRecord} and
   * and tab-delimited line from which to take the mention annotations. Returns
   * {@code null} if the warc's character encoding specified in {@code mentionTsvLines}
   * is missing or cannot be found on the platform.  
   */
  public static MentionAnnotatedWarc fromWarcAndMentionTsv(WarcRecord warc,
      List<String> mentionTsvLines) {
    List<Integer> startOffsets = Lists.newArrayList();
    List<Integer> endOffsets = Lists.newArrayList();
    List<String> mentions = Lists.newArrayList();
    List<String> mentionEntityIds = Lists.newArrayList();
    List<Double> mentionContextScores = Lists.newArrayList();
    List<Double> contextScores = Lists.newArrayList();
    
    String charsetString = null;
    
    String warcId = warc.getHeaderMetadataItem("WARC-TREC-ID");
    for (String tsvLine : mentionTsvLines) {
      // Expected columns are id, charset, mention, start byte, end byte, mention context score,
      // context score and entity id. A matching line with fewer than eight columns throws
      // ArrayIndexOutOfBoundsException, and a non-numeric offset or score throws
      // NumberFormatException. Lines for other ids are ignored.
      String[] parts = tsvLine.split("\t");
      if (parts[0].equals(warcId)) {
        // Each matching line overwrites this, so the charset of the last matching line wins.
        charsetString = parts[1];
        mentions.add(parts[2]);
        startOffsets.add(Integer.parseInt(parts[3]));
        endOffsets.add(Integer.parseInt(parts[4]));
        mentionContextScores.add(Double.parseDouble(parts[5]));
        contextScores.add(Double.parseDouble(parts[6]));
        mentionEntityIds.add(parts[7]);
      }
    }
    
    Charset charset = null;
    try {
        // If no line matches or the charset column is blank, charset stays null and the method
        // returns null.
        if (charsetString != null && charsetString.trim().length() != 0) {
            charset = Charset.forName(charsetString);
        }
    } catch (Exception e) {
        System.err.println("Illegal charset: " + charsetString);
    }

    if (charset == null) {
      return null;
    }
    
    return new MentionAnnotatedWarc(warc, charset,
        Ints.toArray(startOffsets), Ints.toArray(endOffsets),
        mentions.toArray(new String[0]), mentionEntityIds.toArray(new String[0]),
        Doubles.toArray(mentionContextScores), Doubles.toArray(contextScores));
  }

  
  /**
   * Returns only sentences that contain at least one mention aligning exactly with token
   * boundaries. Parse and logical form are left null.
   */
  public List<MentionAnnotatedWarcSentence> getMentionAnnotatedSentences() {
    List<String> sentences = getSentencesFromWarc(warc, charset);

    // Determine the byte offset of each sentence . This step is necessary so that
    // we can map sentences to mentions.
    List<String> sentencesWithOffsets = Lists.newArrayList();
    List<byte[]> sentenceBytes = Lists.newArrayList();
    List<Integer> sentenceStartOffsets = Lists.newArrayList();
    List<Integer> sentenceEndOffsets = Lists.newArrayList();
    for (String sentence : sentences) {
      // Re-encoding with the record's charset makes the bytes comparable with the raw content. A
      // sentence whose text was changed by HTML extraction is not found and is skipped.
      byte[] curSentenceBytes = sentence.getBytes(charset);
      // Bytes.indexOf gives the first occurrence, so a sentence repeated in the document always
      // maps to its first position.
      int byteOffset = getSentenceByteOffset(curSentenceBytes, warc);

      // If we can't find the byte offset of a sentence, we need to skip it.
      if (byteOffset != -1) {
        sentencesWithOffsets.add(sentence);
        sentenceBytes.add(curSentenceBytes);
        sentenceStartOffsets.add(byteOffset);
        // The end is exclusive. For example, a 25-byte sentence at byte 100 spans [100, 125).
        sentenceEndOffsets.add(byteOffset + curSentenceBytes.length);
      }
    }

    List<MentionAnnotatedWarcSentence> annotatedSentences = Lists.newArrayList();
    // Find mention offsets in each annotated sentence
    for (int i = 0; i < sentencesWithOffsets.size(); i++) {

      // Keep only the mentions that lie within the current sentence, and
      // make their offsets sentence-relative by subtracting the byte offset
      // of the sentence.
      List<Integer> inSentenceStartByteOffsets = Lists.newArrayList();
      List<Integer> inSentenceEndByteOffsets = Lists.newArrayList();
      List<String> mentionStrings = Lists.newArrayList();
      List<String> mentionIds = Lists.newArrayList();
      // A mention is kept only if it lies wholly inside the sentence's byte range. A mention
      // crossing a sentence boundary is dropped.
      for (int j = 0; j < mentionStartByteOffsets.length; j++) {
        // Check if current annotation is in the bounds of
        // the current sentence.
        if (mentionStartByteOffsets[j] >= sentenceStartOffsets.get(i) &&
            mentionEndByteOffsets[j] <= sentenceEndOffsets.get(i)) {
          mentionStrings.add(mentions[j]);
          mentionIds.add(mentionEntityIds[j]);
          // For example, a mention at bytes 130-135 in a sentence starting at byte 100 becomes
          // 30-35.
          inSentenceStartByteOffsets.add(
              mentionStartByteOffsets[j] - sentenceStartOffsets.get(i));
          inSentenceEndByteOffsets.add(
              mentionEndByteOffsets[j] - sentenceStartOffsets.get(i));
        }
      }

      // If there are annotations in this sentence, include it.
      if (mentionStrings.size() > 0) {
        // Tokenize each mention-containing sentence.
        String sentence = sentencesWithOffsets.get(i);
        String[] tokenizedSentence = sentenceUtil.tokenizeSentence(sentence);

        // Code to determine token start and end offsets.
        int[] tokenStartByteOffsets = new int[tokenizedSentence.length];
        int[] tokenEndByteOffsets = new int[tokenizedSentence.length];
        // The search moves forward through the sentence so that repeated tokens match successive
        // occurrences. Lengths are measured in encoded bytes so that multibyte characters count
        // correctly: in UTF-8, token "a" in "é a" starts at char 2 but at byte 3.
        int curCharOffset = 0;
        int curByteOffset = 0;
        for (int j = 0; j < tokenizedSentence.length; j++) {
          int firstCharIndex = sentence.indexOf(tokenizedSentence[j], curCharOffset);
          // The text skipped between tokens, such as whitespace, is encoded and added to the byte
          // position.
          tokenStartByteOffsets[j] = curByteOffset + sentence.substring(curCharOffset,
              firstCharIndex).getBytes(charset).length;
          curCharOffset = firstCharIndex + tokenizedSentence[j].length();
          curByteOffset = tokenStartByteOffsets[j] +
              tokenizedSentence[j].getBytes(charset).length;
          tokenEndByteOffsets[j] = curByteOffset;
        }

        // Map byte offsets to token offsets.
        List<Integer> mentionTokenStartOffsets = Lists.newArrayList();
        List<Integer> mentionTokenEndOffsets = Lists.newArrayList();
        List<String> foundMentionStrings = Lists.newArrayList();
        List<String> foundMentionEntityIds = Lists.newArrayList();
        for (int j = 0; j < mentionStrings.size(); j++) {
          int tokenStart = -1;
          int tokenEnd = -1;
          for (int k = 0; k < tokenizedSentence.length; k++) {
            // Only exact matches count. A mention whose start or end falls inside a token is
            // thrown out below.
            if (tokenStartByteOffsets[k] == inSentenceStartByteOffsets.get(j)) {
              tokenStart = k;
            }
            if (tokenEndByteOffsets[k] == inSentenceEndByteOffsets.get(j)) {
              // The token end is exclusive. A mention covering tokens 2 and 3 gives [2, 4).
              tokenEnd = k + 1;
            }
          }
          // Throw out mentions we could not associate with tokens.
          if (tokenStart != -1 && tokenEnd != -1) {
            mentionTokenStartOffsets.add(tokenStart);
            mentionTokenEndOffsets.add(tokenEnd);
            foundMentionStrings.add(mentionStrings.get(j));
            foundMentionEntityIds.add(mentionIds.get(j));
          }
        }

        // Filter out sentences in which there are no entity mentions.
        if (foundMentionStrings.size() > 0) {
          // Add sentences to annotatedSentences.
          String posTaggedSentence = sentenceUtil.posTagTokenizedSentence(tokenizedSentence);
          List<String> posTags = Lists.newArrayList();
          // Tagged tokens look like "token/TAG". Only the text after the last "/" is kept as the
          // tag.
          for (String taggedToken : posTaggedSentence.split("\\s+")) {
            posTags.add(taggedToken.substring(taggedToken.lastIndexOf("/") + 1));
          }

          annotatedSentences.add(new MentionAnnotatedWarcSentence(sentencesWithOffsets.get(i),
              tokenizedSentence, posTags.toArray(new String[0]),
              foundMentionStrings.toArray(new String[0]), foundMentionEntityIds.toArray(new String[0]),
              Ints.toArray(mentionTokenStartOffsets), Ints.toArray(mentionTokenEndOffsets),
              null, null));
        }
      }
    }
    return annotatedSentences;
  }

  // Given a WarcRecord, turns its HTML content into a list of sentence (Strings).
  private static List<String> getSentencesFromWarc(WarcRecord warc, Charset charset) {
    String recordType = warc.getHeaderRecordType();

    // Skip warcinfo, request and metadata records.
    if (recordType.equals("warcinfo") || recordType.equals("request")
        || recordType.equals("metadata")) {
      return Collections.emptyList();
    } else {
      // If the document content is too large, we throw it out.
      int docByteLength = warc.getContent().length;
      if (docByteLength > MAX_WARC_SIZE) {
        return Collections.emptyList();
      }

      String line = new String(warc.getContent(), charset);
      String docId = warcUtil.getDocID(warc);

      String documentText = htmlUtil.extractTextFromWebReply(line, docId);
      // Documents rejected by the filter produce no sentences.
      if (sentenceUtil.documentFilterPredicate(documentText, docId)) {
        return sentenceUtil.splitTextIntoSentences(documentText);
      }
      return Collections.emptyList();
    }
  }

  // Find the byte offset of the target sequence within the current warc,
  // or return -1, if we cannot find it.
  private static int getSentenceByteOffset(byte[] sentenceBytes, WarcRecord warc) {
    // Returns the first match or -1. Guava returns 0 for an empty target.
    return Bytes.indexOf(warc.getContent(), sentenceBytes);
  }
}
