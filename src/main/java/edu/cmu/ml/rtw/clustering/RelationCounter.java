/*
 * Accumulates a real-valued count per ordered (domain, range) pair for one relation. Unseen pairs
 * read as 0.0 through the map's default, so increments need no prior setup, and logRelationCounts
 * writes each stored pair at debug level.
 */
package edu.cmu.ml.rtw.clustering;

import com.jayantkrish.jklol.util.DefaultHashMap;

import edu.cmu.ml.rtw.kb.RTWValue;

import org.apache.log4j.Logger;

/**
 * Stores counts of instances of a relation between different pairs of domain/range nodes.
 *
 */
public class RelationCounter {
  private final RTWValue relationName;
  private final DefaultHashMap<DomainRange, Double> counts;

  private static Logger log = Logger.getLogger(RelationCounter.class);
  
  public RelationCounter(RTWValue relationName) {
    this.relationName = relationName;
    this.counts = new DefaultHashMap<DomainRange, Double>(0.0);
  }
  
  public void incrementDomainRangeCount(RTWValue domain, RTWValue range, double count) {
    DomainRange domainRange = new DomainRange(domain, range);
    // Adds to the current total; for example, increments of 1.0 and then 0.5 for the same pair
    // leave 1.5.
    counts.put(domainRange, counts.get(domainRange)+count);
  }

  public double getDomainRangeCount(RTWValue domain, RTWValue range) {
    return counts.get(new DomainRange(domain, range));
  }
  
  public void logRelationCounts() {
    for (DomainRange domainRange : counts.keySet()) {
      log.debug(domainRange.toString() + " : " + counts.get(domainRange));
    }
  }
  
  private static class DomainRange {
    private final RTWValue domain;
    private final RTWValue range;
    
    public DomainRange(RTWValue domain, RTWValue range) {
      this.domain = domain;
      this.range = range;
    }
    
    @Override
    public int hashCode() {
      // Order matters: (a, b) and (b, a) are different keys, which matches equals comparing domain
      // with domain and range with range.
      return domain.hashCode()*371 + range.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
      if (o instanceof DomainRange) {
        DomainRange other = (DomainRange) o;
        return other.domain.equals(domain) && other.range.equals(range);
      } else {
        return false;
      }
    }
    
    @Override
    public String toString() {
      return "(" + domain + ", " + range + ")";
    }
  }
}
