/*
 * Pairs each record of a gzipped WARC stream with its mention lines from a tab-separated file, and
 * yields one MentionAnnotatedWarc for each record that has mentions. Both inputs are walked once,
 * in step, as a merge. Each input is expected in ascending order of the number after the last '-'
 * in the record id, which is also the first column of each mention line. initializeNext does the
 * merge and parks its result in nextWarc, and hasNext and next only trigger it.
 */
package edu.cmu.ml.rtw.us.preprocess;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import edu.cmu.lemurproject.WarcRecord;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * {@code Iterator<MentionAnnotatedWarc>} which treats multiple input
 * streams as a pair-wise, ordered collection. Use
 * {@code MentionAnnotatedWarcIterator#fromFilenames(String, String)} to
 * construct it.
 *
 */
public class MentionAnnotatedWarcIterator implements Iterator<MentionAnnotatedWarc> {
  private final DataInputStream warcStream;
  private final BufferedReader mentionReader;

  // Look-ahead mention line and its warc id, kept across calls. Starting at -1 makes the
  // catch-up loop read at least one line for the first record.
  private String mentionLine = null;
  private int mentionWarcIdInt = -1;

  // Used to manage of the one-record look-ahead mandated
  // by the Iterator interface.
  private boolean nextInitialized;
  private MentionAnnotatedWarc nextWarc;

  public MentionAnnotatedWarcIterator(DataInputStream warcStream, BufferedReader mentionReader) {
    this.warcStream = Preconditions.checkNotNull(warcStream);
    this.mentionReader = Preconditions.checkNotNull(mentionReader);
    
    nextInitialized = false;
    nextWarc = null;
  }
  
  /**
   * Opens the WARC file through gzip. If the mention file cannot be opened, the WARC stream that
   * is already open is closed before the exception is rethrown.
   */
  public static MentionAnnotatedWarcIterator fromFilenames(String warcFilename, String mentionTsvFilename) throws IOException {
    DataInputStream warcStream = new DataInputStream(new GZIPInputStream(new FileInputStream(warcFilename))); 
    BufferedReader mentionReader;
    try {
      mentionReader = new BufferedReader(new FileReader(mentionTsvFilename));
    } catch (IOException e) {
      warcStream.close();
      throw e;
    }
    
    return new MentionAnnotatedWarcIterator(warcStream, mentionReader);
  }
  
  /**
   * Parses the digits after the last '-', so "a-b-00012" gives 12. An id with no '-' is parsed
   * whole, and a non-numeric suffix throws NumberFormatException.
   */
  private static int warcIdToInt(String warcId) {
    return Integer.parseInt(warcId.substring(warcId.lastIndexOf("-") + 1));
  }
  
  /**
   * Reads WARC records until one of them yields an annotated warc. It skips records with no
   * WARC-TREC-ID, records with no mention lines, and records whose charset fromWarcAndMentionTsv
   * rejects. At the end of the WARC stream, nextWarc becomes null.
   */
  private void initializeNext() {
    try {
      boolean done = false;
      
      while (!done) {
        WarcRecord warc = WarcRecord.readNextWarcRecord(warcStream);
        if (warc != null) {
          String warcId = warc.getHeaderMetadataItem("WARC-TREC-ID");
          if (warcId != null) {
            int warcIdInt = warcIdToInt(warcId);
            
            // Advance until the mention warc ids catch up.
            while (mentionWarcIdInt < warcIdInt) {              
              mentionLine = mentionReader.readLine();
              if (mentionLine != null) {
                String mentionWarcId = mentionLine.substring(0, mentionLine.indexOf('\t')); 
                mentionWarcIdInt = warcIdToInt(mentionWarcId);
              } else {
                // MAX_VALUE at end of file stops both loops for this record and every later one,
                // so later records are skipped until the WARC stream ends.
                mentionWarcIdInt = Integer.MAX_VALUE;
              }
            }
            
            // Read mentions for this warc.
            List<String> mentionLines = Lists.newArrayList();
            // Collects every consecutive line with this id, and the first line with a larger id
            // stays in mentionLine for later records. For example, with mention ids 10, 12, 12, 13
            // and record 12, the catch-up loop drops 10, this loop takes both 12s, and 13 is held.
            while (mentionWarcIdInt == warcIdInt) {
              mentionLines.add(mentionLine);
              mentionLine = mentionReader.readLine();
              if (mentionLine != null) {
                String mentionWarcId = mentionLine.substring(0, mentionLine.indexOf('\t'));
                mentionWarcIdInt = warcIdToInt(mentionWarcId);
              } else {
                mentionWarcIdInt = Integer.MAX_VALUE;
              }
            }
            
            if (mentionLines.size() > 0) {
              MentionAnnotatedWarc mentionAnnotatedWarc = MentionAnnotatedWarc
                  .fromWarcAndMentionTsv(warc, mentionLines);
              if (mentionAnnotatedWarc != null) {
                nextWarc = mentionAnnotatedWarc;
                done = true;
              }
            }
          }
        } else {
          nextWarc = null;
          done = true;
        }
      }
      nextInitialized = true;
    } catch (IOException e) {
      // Iterator methods cannot throw checked exceptions, so I/O errors surface as unchecked ones.
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean hasNext() {
    if (!nextInitialized) {
      initializeNext();
    }
    
    return nextWarc != null;
  }

  @Override
  public MentionAnnotatedWarc next() {
    if (!nextInitialized) {
      initializeNext();
    }
    
    MentionAnnotatedWarc current = nextWarc;
    // Advances at once, so the stream is always read one record ahead of the caller.
    initializeNext();
    return current;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
