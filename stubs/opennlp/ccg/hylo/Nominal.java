// Stand-in for OpenCCG (opennlp.ccg), which no package registry serves: only what the project calls.
package opennlp.ccg.hylo;

import opennlp.ccg.synsem.LF;

/** A name for a state (an entity or event) of the logical form. */
public interface Nominal extends LF {
    public String getName();
}
