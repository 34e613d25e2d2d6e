// Stand-in for OpenCCG (opennlp.ccg), which no package registry serves: only what the project calls.
package opennlp.ccg.hylo;

/** The mode (relation name) of a diamond. */
public interface Mode {
}
