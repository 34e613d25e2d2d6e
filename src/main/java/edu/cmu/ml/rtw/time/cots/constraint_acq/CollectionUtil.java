/*
 * Flattens a Trove label-to-score map into a list sorted by descending score, and renders that
 * list as text.
 */
package edu.cmu.ml.rtw.time.cots.constraint_acq;

import gnu.trove.TObjectDoubleHashMap;
import gnu.trove.TObjectDoubleIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Helpers over label-to-score maps.
 */
public class CollectionUtil {

    /** The entries of the map as pairs, highest score first. */
    public static ArrayList<ObjectDoublePair> ReverseSortMap(TObjectDoubleHashMap m) {
        ArrayList<ObjectDoublePair> list = new ArrayList<ObjectDoublePair>();
        TObjectDoubleIterator iter = m.iterator();
        while (iter.hasNext()) {
            iter.advance();
            // The iterator must be advanced before key() and value() can read the current entry.
            list.add(new ObjectDoublePair(iter.key(), iter.value()));
        }
        Collections.sort(list, new Comparator<ObjectDoublePair>() {
            public int compare(ObjectDoublePair a, ObjectDoublePair b) {
                // The arguments are swapped to get descending order. Collections.sort is stable,
                // so equal scores keep the map's iteration order. For example, {a:0.2, b:0.9}
                // gives b, then a.
                return Double.compare(b.GetScore(), a.GetScore());
            }
        });
        return list;
    }

    /** "label:score" entries, highest score first, separated by a space. */
    public static String Map2String(TObjectDoubleHashMap m) {
        StringBuilder sb = new StringBuilder();
        for (ObjectDoublePair p : ReverseSortMap(m)) {
            // The separator goes only between entries, so an empty map gives an empty string.
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.GetLabel()).append(':').append(p.GetScore());
        }
        return sb.toString();
    }
}
