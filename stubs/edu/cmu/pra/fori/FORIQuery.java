// Stand-in for the PRA library (edu.cmu.pra, path ranking over a graph; not served by any registry).
package edu.cmu.pra.fori;

import edu.cmu.pra.model.Query;

public class FORIQuery extends Query {
}
