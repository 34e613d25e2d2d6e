package edu.cmu.ml.rtw.users.matt.entityresolution.mention;

import edu.cmu.ml.rtw.users.matt.util.Logger;
import edu.cmu.ml.rtw.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class for features taken from a knowledge base.  Features for each pair
 * of entities are cached, so extraction from the knowledge base is only done
 * once per pair.  The cache can also be written to and read from a file.
 * 
 * Subclasses should have a getFeaturesFromKb, and define how a single
 * feature is read from and printed to a line.
 */
public abstract class KbFeatures {
  protected Dictionary dict;
  // Map from pairs of entities to the set of features which link them.
  private ConcurrentHashMap<Pair<Entity, Entity>, Collection<RealValuedFeature>> map;

  public KbFeatures(Dictionary d) {
    dict = d;
    map = new ConcurrentHashMap<Pair<Entity, Entity>, Collection<RealValuedFeature>>();
  }

  /**
   * Use the compareTo ordering for entity names to create a pair of entities in
   * a canonical order, so that we don't get separate entries for (a,b) and 
   * (b,a).
   */
  public static Pair<Entity, Entity> createEntityPair(Entity e1, Entity e2) {
    // The larger name goes left, so names "b" and "a" give (b, a) in either argument order. Equal
    // names give (e2, e1).
    if (e1.getName().compareTo(e2.getName()) > 0) return new Pair(e1, e2);
    else return new Pair(e2, e1);
  }
  
  /**
   * Get the features for this pair of entities, using the map. Note that the
   * entities must be in canonical order (see createEntityPair).
   */
  public Collection<RealValuedFeature> getFeatures(Pair<Entity, Entity> pair) {
    // Any stored collection, even an empty one, counts as a hit. Only an absent key goes to the
    // knowledge base.
    Collection<RealValuedFeature> features = map.get(pair);
    if (features != null) return features;
    features = getFeaturesFromKb(pair);
    // ConcurrentHashMap rejects null values, so getFeaturesFromKb must return a collection, never
    // null.
    map.put(pair, features);
    return features;
  }

  /**
   * Called only on a cache miss, with the pair exactly as the caller passed it, so callers must
   * put the pair in canonical order first.
   */
  public abstract Collection<RealValuedFeature> getFeaturesFromKb(Pair<Entity, Entity> pair);

  public void writeToFile(File outfile) throws IOException {
    writeToWriter(new FileWriter(outfile));
  }

  /**
   * Closes the writer it is given, so the caller must not write to it afterward.
   */
  public void writeToWriter(FileWriter writer) throws IOException {
    writer.write(printToString());
    writer.close();
  }

  /**
   * Load features for the whole data set from a file cache.  Input format:
   * each pair of entities on a line, tab-separated; each feature on its own
   * line, indented with a tab and formatted as defined in subclass as part of
   * readFeatureFromLine().  Create Entity objects and use them in the pair
   * and feature, as appropriate.
   */
  public void setFromFile(File file, EntityFactory factory) {
    setFromFile(file, factory, null);
  }
  
  /**
   * Only use features for entities in that set.
   */
  public void setFromFile(File file, EntityFactory factory, Set<Entity> attested_entities) {
    // A file that cannot be opened leaves the cache untouched. A read error partway through leaves
    // it cleared and partly filled. Neither error is rethrown.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
      setFromReader(reader, factory, attested_entities);
    } catch (IOException e) {
      Logger.log("IOException thrown in setFromFile()");
      e.printStackTrace();
    }
  }

  /**
   * Use features for all entities.
   */
  public void setFromReader(BufferedReader reader, EntityFactory factory) {
    setFromReader(reader, factory, null);
  }
  
  /**
   * Add features for each pair of entities to the map, keeping only pairs
   * whose entities are both in attested_entities (if it is not null).
   * Create the pair in canonical order.
   */
  public void setFromReader(BufferedReader reader, EntityFactory factory, Set<Entity> attested_entities) {
    // Loading replaces the whole cache, including anything getFeatures already computed.
    map.clear();
    Pair<Entity, Entity> pair = null;
    Collection<RealValuedFeature> features = null;
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.isEmpty()) continue;
        // A tab-indented line belongs to the most recent header line. It is trimmed before the
        // subclass parses it.
        if (line.startsWith("\t")) {
          features.add(readFeatureFromLine(line.trim()));
        } else {
          // line with the entities/top-levels on it.  Start a new group of
          // features.  Put the last group in the map.
          if (pair != null) {
            Entity e1 = pair.getLeft();
            Entity e2 = pair.getRight();
            if (attested_entities == null || (attested_entities.contains(e1) && attested_entities.contains(e2))) {
              Collection<RealValuedFeature> seen_features = map.get(pair);
              // A pair seen twice in the file, in either order, has its features merged into the
              // first group's list.
              if (seen_features == null) map.put(pair, features);
              else seen_features.addAll(features);
            }
          }
          // A header line needs at least two tab-separated names. Any extra fields are ignored.
          String[] parts = line.split("\t");
          Entity e1 = factory.createEntity(parts[0]);
          Entity e2 = factory.createEntity(parts[1]);
          // Canonical order makes headers (a,b) and (b,a) share one map key.
          pair = createEntityPair(e1, e2);
          features = new ArrayList<RealValuedFeature>();
        }
      }
      // The last group has no header after it, so it is put in the map here.
      if (pair != null && (attested_entities == null || (attested_entities.contains(pair.getLeft()) && attested_entities.contains(pair.getRight())))) {
        Collection<RealValuedFeature> seen_features = map.get(pair);
        if (seen_features == null) map.put(pair, features);
        else seen_features.addAll(features);
      }
   } catch (IOException e) {
      Logger.log("IOException thrown in setFromReader()");
      e.printStackTrace();
    }
  }

  /**
   * Read the line into a feature in whatever format subclass uses.
   */
  protected abstract RealValuedFeature readFeatureFromLine(String line);

  /**
   * Output follows the map's iteration order, which is unspecified. Each group is a header line,
   * then tab-indented feature lines, then a blank line.
   */
  public String printToString() throws IOException {
    StringBuilder builder = new StringBuilder();
    for (Pair<Entity, Entity> pair : map.keySet()) {
      builder.append(pair.getLeft().getName());
      builder.append("\t");
      builder.append(pair.getRight().getName());
      builder.append("\n");
      for (RealValuedFeature feature : map.get(pair)) {
        builder.append("\t");
        builder.append(printFeatureToLine(feature));
        builder.append("\n");
      }
      builder.append("\n");
    }
    return builder.toString();
  }

  protected abstract String printFeatureToLine(RealValuedFeature feature);
}
