package edu.cmu.ml.rtw.kod;

import java.rmi.RemoteException;

/**
 * Answers JSON0 queries: the predictions for the query's assertion made by the agents named in
 * method (comma-separated, e.g. "CKB,OCMC,OE"; null for the KB alone) with the models of modelSet
 * (null for the default).
 */
public interface JSON0Querier {
    public JSON0Result getJSON0(JSON0Prediction query, String method, String modelSet) throws RemoteException;
}
