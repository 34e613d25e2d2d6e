/*
 * Sends a JSON0 query to a PRARMI and turns the reply into a JSON0Result. getJSON0 flattens the
 * query's RTWValues into strings inside a PRARMI.ItemsItem. getJSON0Result maps each returned item
 * back, rebuilding entities and the predicate with KbManipulation.gpe.
 */
package edu.cmu.ml.rtw.kod;

import java.rmi.RemoteException;

import edu.cmu.ml.rtw.kb.KbManipulation;
import edu.cmu.ml.rtw.kb.SourceProb;
import edu.cmu.ml.rtw.pra.on_demand.PRARMI;

/**
 * A JSON0Querier asking a PRARMI (normally the remote PRA service).
 */
public class JSON0RMIQuerier implements JSON0Querier {
    protected PRARMI prarmi;

    public JSON0RMIQuerier(PRARMI prarmi) {
        this.prarmi = prarmi;
    }

    public JSON0Result getJSON0(JSON0Prediction query, String method, String modelSet) throws RemoteException {
        PRARMI.ItemsItem ii = new PRARMI.ItemsItem();
        ii.lit1 = query.getLit1();
        // Each RTWValue is sent as its asString form, and an absent one stays null.
        ii.ent1 = query.getEnt1() == null ? null : query.getEnt1().asString();
        ii.predicate = query.getPredicate() == null ? null : query.getPredicate().asString();
        ii.lit2 = query.getLit2();
        ii.ent2 = query.getEnt2() == null ? null : query.getEnt2().asString();
        return getJSON0Result(prarmi.getJSON0(ii, -1, -1, method, modelSet, null, -1));
    }

    /** The result the service gave, as predictions. */
    public static JSON0Result getJSON0Result(PRARMI.Result2 r) {
        JSON0Result result = new JSON0Result(r.kind);
        for (PRARMI.ItemsItem item : r.items) {
            // Entity and predicate strings become RTWValues again, while literals pass through
            // unchanged.
            JSON0Prediction p = new JSON0Prediction(item.lit1, item.ent1 == null ? null : KbManipulation.gpe(item.ent1),
                    item.predicate == null ? null : KbManipulation.gpe(item.predicate), item.lit2,
                    item.ent2 == null ? null : KbManipulation.gpe(item.ent2));
            // Justifications are copied in reply order, and an item without any keeps an empty
            // list.
            if (item.justifications != null) {
                for (SourceProb sp : item.justifications) {
                    p.getSourceProbs().add(sp);
                }
            }
            result.predictions.add(p);
        }
        // A reply without an entity map leaves entMap empty.
        if (r.entMap != null) {
            result.entMap.addAll(r.entMap);
        }
        return result;
    }
}
