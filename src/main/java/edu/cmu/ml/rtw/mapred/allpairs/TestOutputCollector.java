package edu.cmu.ml.rtw.mapred.allpairs;

import edu.cmu.ml.rtw.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.OutputCollector;

/**
 * Keeps everything a mapper or reducer collects, in order, so a test can look at it. Hadoop
 * reuses key and value objects, so the pair holds what they were at collect time.
 */
public class TestOutputCollector<K, V> implements OutputCollector<K, V> {
  private final List<Pair<K, V>> output = new ArrayList<Pair<K, V>>();

  public static <K, V> TestOutputCollector<K, V> create() {
    return new TestOutputCollector<K, V>();
  }

  @SuppressWarnings("unchecked")
  public void collect(K key, V value) {
    if (key instanceof Text) key = (K) new Text((Text) key);
    if (value instanceof Text) value = (V) new Text((Text) value);
    output.add(Pair.create(key, value));
  }

  public List<Pair<K, V>> getOutput() {
    return output;
  }
}
