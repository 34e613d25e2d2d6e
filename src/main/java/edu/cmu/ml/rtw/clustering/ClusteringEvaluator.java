/*
 * Scores a proposed clustering of strings against a gold clustering, which is either passed in or
 * loaded from a comma-separated file. Both evaluation methods first index the proposed clusters by
 * item. They then walk each gold cluster, drop items that no proposed cluster holds, and skip gold
 * clusters left with at most one item. Resolver recall credits each gold cluster with its overlap
 * against one best-matching proposed cluster, while pairwise recall credits each pair of gold
 * items placed together.
 */
package edu.cmu.ml.rtw.clustering;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ClusteringEvaluator {
    private static Logger log = Logger.getLogger(EntityResolver.class);

    private Set<Cluster> goldClustering;
    
    public ClusteringEvaluator(Set<Cluster> goldClustering) {
        this.goldClustering = goldClustering;
    }
    
    /**
     * Micro-averaged over gold clusters. For gold {a,b,c,d} with d absent from proposed, and
     * proposed clusters {a,b,x} and {c}, the overlap ratios are 2/4 and 1/4. So {a,b,x} wins, and
     * this gold cluster adds 2 to the numerator and 3 to the denominator.
     */
    public double evaluateResolverRecall(Set<Cluster> proposed) {
        HashMap<String, Cluster> proposedClusterMap = generateClusterMap(proposed);
        
        int numCommonElts = 0;
        int numTotalGoldElts = 0;

        for (Cluster gold : goldClustering) {
            // For each cluster in gold, find the element in proposed to which it was mapped
            Cluster bestMatch = null;
            double matchPct = 0;
            
            Set<String> itemsToIgnore = new HashSet<String>();
                
            for (String item : gold.getItems()) {
                Cluster containingCluster = proposedClusterMap.get(item);
                
                if (containingCluster == null) {
                    itemsToIgnore.add(item);
                    continue;
                }
                
                Set<String> commonElts = containingCluster.commonElts(gold);
                double commonPct = (double)commonElts.size() / gold.getSize();
                // The strict comparison keeps the first cluster found on a tie. The ratio only
                // ranks candidates, so dividing by the full gold size, ignored items included,
                // never changes which one wins.
                if (commonPct > matchPct) {
                    bestMatch = containingCluster;
                    matchPct = commonPct;
                }
            }
            
            int numCommon = 0;
            int numGold = gold.getSize() - itemsToIgnore.size();

            // A gold cluster with zero or one item present in proposed says nothing about merging,
            // so it is left out of both totals.
            if (numGold <= 1)
                continue;

            if (bestMatch != null) {
                numCommon = bestMatch.commonElts(gold).size();
                log.info(gold + " - " + itemsToIgnore + " ==> " + bestMatch + "(" + numCommon + " / " + numGold + ")"); 
            } else {
                log.info(gold + " - " + itemsToIgnore + " ==> ? (" + numCommon + " / " + numGold + ")"); 
            }
            numTotalGoldElts += numGold;
            numCommonElts += numCommon;
        }
    
        log.info("Resolver Recall: " + numCommonElts + " / " + numTotalGoldElts);
        // If every gold cluster was skipped, both totals are zero and this division yields NaN.
        return (double)numCommonElts / numTotalGoldElts;
    }

    /**
     * Each unordered pair of present gold items is counted once, so three present items give three
     * decisions. A pair is correct when the proposed cluster indexed for the first item also holds
     * the second. Returns NaN when no pair exists.
     */
    public double evaluatePairwiseRecall(Set<Cluster> proposed) {
        HashMap<String, Cluster> proposedClusterMap = generateClusterMap(proposed);

        int numCorrectDecisions = 0;
        int numGoldDecisions = 0;
        for (Cluster goldCluster : goldClustering) {
            Set<String> itemSet = new HashSet<String>(goldCluster.getItems());
            itemSet.retainAll(proposedClusterMap.keySet());
            if (itemSet.size() <= 1)
                continue;
            List<String> items = new ArrayList<String>(itemSet);
            for (int i = 0; i < items.size() - 1; i++) {
                for (int j = i + 1; j < items.size(); j++) {
                    if (proposedClusterMap.get(items.get(i)).getItems().contains(items.get(j))) {
                        numCorrectDecisions++;
                        log.info(items.get(i) + " <==> " + items.get(j) + " (1)");
                    } else {
                        log.info(items.get(i) + " <==> " + items.get(j) + " (0)");
                    }
                    numGoldDecisions++;
                }
            }
        }
        log.info("Pairwise Recall: " + numCorrectDecisions + " / " + numGoldDecisions);
        
        return (double)numCorrectDecisions / numGoldDecisions;
    }
    
    /**
     * An item held by several proposed clusters maps to whichever of them the iteration reaches
     * last.
     */
    private HashMap<String, Cluster> generateClusterMap(Set<Cluster> proposed) {
        HashMap<String, Cluster> proposedClusterMap = new HashMap<String, Cluster>();
        for (Cluster c : proposed) {
            for (String item : c.getItems()) {
                proposedClusterMap.put(item, c);
            }
        }
        return proposedClusterMap;
    }

    
    /**
     * Each line becomes one gold cluster: items are split on commas and trimmed, and repeats
     * within a line collapse in the set. The finally block closes the reader even when reading
     * fails.
     */
    public static ClusteringEvaluator initializeFromFile(String filename) throws IOException {
        File f = new File(filename);
        if (!f.exists()) {
            throw new IOException("Gold clustering file does not exist: " + filename);
        }
        log.info("loading gold clustering from: " + filename);

        Set<Cluster> goldClustering = new HashSet<Cluster>();

        // Expects a file consisting of lines of the format
        //
        // np1, np2, ...
        BufferedReader inputStream = null;

        try {
            inputStream = new BufferedReader(new FileReader(filename));

            String l;
            while ((l = inputStream.readLine()) != null) {
                String processed = l.trim();
                String[] nps = (processed).split(",");
                Set<String> currentStrings = new HashSet<String>();
                for(int i = 0; i < nps.length; i++) {
                    currentStrings.add(nps[i].trim());
                }
                Cluster currentCluster = new Cluster(currentStrings);
                log.info(currentCluster);
                goldClustering.add(currentCluster);
            } 
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        return new ClusteringEvaluator(goldClustering);
    }
 }
