package edu.cmu.ml.rtw.kod;

import edu.cmu.ml.rtw.pra.on_demand.PRARMIFactory;

/**
 * Hands out the JSON0Querier to use: the PRA RMI service that PRARMIFactory's settings name.
 */
public class JSON0QuerierFactory {
    public static JSON0Querier getJSON0Querier() {
        return new JSON0RMIQuerier(PRARMIFactory.getPRARMI());
    }
}
