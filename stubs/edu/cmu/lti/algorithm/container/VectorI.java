// Stand-in for the PRA library's containers (edu.cmu.lti, not served by any registry).
package edu.cmu.lti.algorithm.container;

import java.util.ArrayList;

public class VectorI extends ArrayList<Integer> {
}
