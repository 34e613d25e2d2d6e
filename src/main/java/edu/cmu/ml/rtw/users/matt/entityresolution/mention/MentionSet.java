/*
 * Holds the mentions of one source file and the coreference links between them, and converts the
 * whole set to and from a line-based text format. printToString writes one block per mention, each
 * ended by a blank line. It then writes a "Coreference Relations:" header and one "referring
 * antecedent" pair of list positions per line. fromReader parses that layout back. Feature types,
 * feature values and head words appear in the text as dictionary strings and are turned back into
 * indices with the dictionaries passed in, so writing and reading should use matching main and
 * discourse dictionaries.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MentionSet {
  private final String filename;
  private final List<Mention> mentions;
  private final Collection<CorefMentions> coref_mentions;

  public MentionSet(String filename, List<Mention> mentions, Collection<CorefMentions> coref_mentions) {
    this.filename = filename;
    this.mentions = mentions;
    this.coref_mentions = coref_mentions;
  }

  public String getFilename() {
    return filename;
  }

  public List<Mention> getMentions() {
    return mentions;
  }

  public Mention getMention(int i) {
    return mentions.get(i);
  }

  public Collection<CorefMentions> getCorefMentions() {
    return coref_mentions;
  }

  public int numMentions() {
    return mentions.size();
  }

  public String printToString(Dictionary main_dict, Dictionary discourse_dict) throws IOException {
    StringBuilder builder = new StringBuilder();
    builder.append("Mentions:");
    // A mention's position in this list is the number used in coreference lines and in other
    // mentions' discourse feature keys.
    for (int i = 0; i < numMentions(); i++) {
      Mention m = mentions.get(i);
      builder.append("\nMention: ");
      // Informational only: fromReader ignores this number and numbers mentions by the order of
      // their blocks.
      builder.append(i);
      for (MultinomialFeature f : m.getSemFeatures()) {
        builder.append("\nSemantic Feature: ");
        builder.append(main_dict.getString(f.getType()));
        builder.append(" --> ");
        // The value is cast to int and written as a main-dictionary string; the reader turns it
        // back into an index with getIndex.
        builder.append(main_dict.getString((int)f.getValue()));
      }
      Map<Integer, Collection<BinaryFeature>> features = m.getDiscourseFeatures();
      for (Map.Entry<Integer, Collection<BinaryFeature>> e : features.entrySet()) {
        for (BinaryFeature f : e.getValue()) {
          builder.append("\nDiscourse Feature: ");
          // The key is the index of a candidate antecedent mention; one line is written per
          // feature, so a key with several features appears on several lines.
          builder.append(e.getKey());
          builder.append(" --> ");
          builder.append(discourse_dict.getString(f.getType()));
        }
      }
      for (Map.Entry<String, Integer> lookup : m.getLookupStrings().entrySet()) {
        builder.append("\nLookup String: ");
        builder.append(lookup.getKey());
        // Key and value are joined by ": ", which is also the reader's split token, so neither may
        // itself contain ": " if the text is to parse back.
        builder.append(": ");
        builder.append(main_dict.getString(lookup.getValue()));
      }
      builder.append("\nIs pronoun: ");
      builder.append(m.isPronoun());
      builder.append("\nIs proper: ");
      builder.append(m.isProper());
      builder.append("\nHead word: ");
      builder.append(main_dict.getString(m.getHeadWord()));
      // -1 marks no deterministic antecedent; the line is then left out, and the reader defaults
      // to -1 when it is absent.
      if (m.getDeterministicAntecedent() != -1) {
        builder.append("\nDeterministic Antecedent: ");
        builder.append(m.getDeterministicAntecedent());
      }
      Entity known_ref = m.getKnownReferent();
      // With no known referent the line is omitted, and the reader leaves the referent null.
      if (known_ref != null) {
        builder.append("\nKnown referent: ");
        builder.append(known_ref.getName());
      }
      // This newline plus the next mention's leading newline forms the blank line that closes a
      // block in fromReader; after the last mention, the newline before the relations header does
      // the same.
      builder.append("\n");
    }
    builder.append("\nCoreference Relations:\n");
    for (CorefMentions r : coref_mentions) {
      // indexOf gives the first position of an equal mention in the list, or -1 if the mention is
      // not in it.
      builder.append(mentions.indexOf(r.getReferring()));
      builder.append(" ");
      builder.append(mentions.indexOf(r.getAntecedent()));
      builder.append("\n");
    }
    return builder.toString();
  }

  public void writeToFile(File outfile, Dictionary main_dict, Dictionary discourse_dict) throws IOException {
    writeToWriter(new FileWriter(outfile), main_dict, discourse_dict);
  }

  public void writeToWriter(FileWriter writer, Dictionary main_dict, Dictionary discourse_dict) throws IOException {
    try {
      // The writer is closed in the finally block even when building or writing the text throws.
      writer.write(printToString(main_dict, discourse_dict));
    } finally {
      writer.close();
    }
  }

  /**
   * Load a mention set in the format written by printToString.
   * Known referents may be null.
   */
  public static MentionSet fromReader(BufferedReader reader, String filename, EntityFactory factory, Dictionary main_dict, Dictionary discourse_dict) throws IOException {
    List<Mention> mentions = new ArrayList<Mention>();
    List<CorefMentions> coref_mentions = new ArrayList<CorefMentions>();
    String line = reader.readLine();
    // The first line must be exactly "Mentions:"; any other header aborts the load.
    if (!line.equals("Mentions:")) throw new RuntimeException("Bad format for mention file!");
    Collection<MultinomialFeature> sem_features = new ArrayList<MultinomialFeature>();
    Map<Integer, Collection<BinaryFeature>> discourse_features = new HashMap<Integer, Collection<BinaryFeature>>();
    Map<String, Integer> lookup_strings = new HashMap<String, Integer>();
    int deterministic_antecedent = -1;
    int head_word = -1;
    boolean is_pronoun = false;
    boolean is_proper = false;
    Entity known_ref = null;
    while ((line = reader.readLine()) != null) {
      // Ends the mention section; fields read since the last blank line are not turned into a
      // mention.
      if (line.equals("Coreference Relations:")) break;
      if (line.equals("")) {
        // The list size becomes the mention's index, so indices match list positions. Fresh
        // collections are then allocated so the next mention does not share this one's maps.
        Mention m = new Mention(sem_features, discourse_features, lookup_strings, deterministic_antecedent, is_pronoun, is_proper, head_word, mentions.size(), known_ref);
        mentions.add(m);
        sem_features = new ArrayList<MultinomialFeature>();
        discourse_features = new HashMap<Integer, Collection<BinaryFeature>>();
        lookup_strings = new HashMap<String, Integer>();
        deterministic_antecedent = -1;
        is_pronoun = false;
        is_proper = false;
        known_ref = null;
        head_word = -1;
      } else {
        // For "Lookup String: k: v" the split gives the label, then the key in parts[1] and the
        // value in parts[2].
        String[] parts = line.split(": ");
        if (parts[0].equals("Mention")) {
          // Mention line, ignore
        } else if (parts[0].equals("Semantic Feature")) {
          String[] fields = parts[1].split(" --> ");
          MultinomialFeature f = new MultinomialFeature(main_dict.getIndex(fields[0]), main_dict.getIndex(fields[1]));
          sem_features.add(f);
        } else if (parts[0].equals("Discourse Feature")) {
          String[] fields = parts[1].split(" --> ");
          // Features for the same antecedent index are collected into one list, creating it on
          // first sight of that index.
          int ante_mention = Integer.parseInt(fields[0]);
          BinaryFeature f = new BinaryFeature(discourse_dict.getIndex(fields[1]));
          Collection<BinaryFeature> m_features = discourse_features.get(ante_mention);
          if (m_features == null) {
            m_features = new ArrayList<BinaryFeature>();
            discourse_features.put(ante_mention, m_features);
          }
          m_features.add(f);
        } else if (parts[0].equals("Lookup String")) {
          lookup_strings.put(parts[1], main_dict.getIndex(parts[2]));
        } else if (parts[0].equals("Is pronoun")) {
          if (parts[1].equals("true")) is_pronoun = true;
          else is_pronoun = false;
        } else if (parts[0].equals("Is proper")) {
          if (parts[1].equals("true")) is_proper = true;
          else is_proper = false;
        } else if (parts[0].equals("Head word")) {
          head_word = main_dict.getIndex(parts[1]);
        } else if (parts[0].equals("Deterministic Antecedent")) {
          deterministic_antecedent = Integer.parseInt(parts[1]);
        } else if (parts[0].equals("Known referent")) {
          // Entity names may themselves contain ": ", so rejoin the pieces
          String entity_str = parts[1];
          for (int i = 2; i < parts.length; i++) entity_str += ": " + parts[i];
          known_ref = factory.createEntity(entity_str);
        } else {
          // Any other label is a format error: the offending line is printed and loading stops
          // with an exception.
          System.out.println("Syntax error in mention file:");
          System.out.println(parts[0]);
          System.out.println(parts[1]);
          throw new RuntimeException("Mention file error!");
        }
      }
    }
    // Each remaining line holds "referring antecedent" positions into the mention list; a position
    // that is out of range makes List.get throw.
    while ((line = reader.readLine()) != null) {
      String[] parts = line.split(" ");
      Mention ref = mentions.get(Integer.parseInt(parts[0]));
      Mention ante = mentions.get(Integer.parseInt(parts[1]));
      coref_mentions.add(new CorefMentions(ref, ante));
    }
    // fromReader closes the reader itself, so the caller cannot read anything more from it.
    reader.close();
    return new MentionSet(filename, mentions, coref_mentions);
  }

  public static MentionSet fromFile(File file, EntityFactory factory, Dictionary main_dict, Dictionary discourse_dict) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
    try {
      // The file's path becomes the set's filename.
      return fromReader(reader, file.getPath(), factory, main_dict, discourse_dict);
    } finally {
      reader.close();
    }
  }

  public static void main(String[] args) {
  }

}
