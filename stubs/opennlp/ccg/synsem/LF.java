// Stand-in for OpenCCG (opennlp.ccg), which no package registry serves: only what the project calls.
package opennlp.ccg.synsem;

/** A logical form. */
public interface LF {
}
