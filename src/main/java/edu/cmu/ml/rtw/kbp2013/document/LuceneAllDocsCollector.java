package edu.cmu.ml.rtw.kbp2013.document;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Scorer;

/**
 * A Lucene Collector that keeps every hit (not just the top N), in the order the searcher
 * delivers them, with its index-wide document number and score.
 */
public class LuceneAllDocsCollector extends Collector {
    private final List<ScoreDoc> hits = new ArrayList<ScoreDoc>();
    private Scorer scorer;
    private int docBase;

    @Override
    public void setScorer(Scorer scorer) throws IOException {
        this.scorer = scorer;
    }

    @Override
    public void collect(int doc) throws IOException {
        hits.add(new ScoreDoc(docBase + doc, scorer == null ? 0f : scorer.score()));
    }

    @Override
    public void setNextReader(IndexReader reader, int docBase) throws IOException {
        this.docBase = docBase;
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        return true;
    }

    public List<ScoreDoc> getHits() {
        return hits;
    }
}
