// Stand-in for the PRA library's containers (edu.cmu.lti, not served by any registry).
package edu.cmu.lti.algorithm.container;

import java.util.HashMap;

public class MapSS extends HashMap<String, String> {
}
