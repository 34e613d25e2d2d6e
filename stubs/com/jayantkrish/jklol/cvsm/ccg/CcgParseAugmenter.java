// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cvsm.ccg;

import com.jayantkrish.jklol.ccg.CcgParse;

/** Adds logical forms to the terminals of a parse. */
public interface CcgParseAugmenter {
  CcgParse addLogicalForms(CcgParse parse);
}
