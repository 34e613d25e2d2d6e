// Stand-in for OpenCCG (opennlp.ccg), which no package registry serves: only what the project calls.
package opennlp.ccg.hylo;

import opennlp.ccg.synsem.LF;

/** A hybrid-logic formula. */
public abstract class HyloFormula implements LF {
}
