// Stand-in for the jklol library class of the same name (not on any registry): only the members this project calls.
package com.jayantkrish.jklol.cfg;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import com.jayantkrish.jklol.models.Factor;

/**
 * A beam-search CFG parser over binary-rule and terminal distributions. Stand-in: it keeps the
 * distributions and settings; it has no parsing engine, so beamSearch finds no trees.
 */
public class CfgParser implements Serializable {
  private static final long serialVersionUID = 1L;
  private final Factor binaryDistribution;
  private final Factor terminalDistribution;
  private final int beamSize;
  private final boolean canSkipTerminals;

  public CfgParser(Factor binaryDistribution, Factor terminalDistribution, int beamSize, boolean canSkipTerminals) {
    this.binaryDistribution = binaryDistribution;
    this.terminalDistribution = terminalDistribution;
    this.beamSize = beamSize;
    this.canSkipTerminals = canSkipTerminals;
  }

  public Factor getBinaryDistribution() { return binaryDistribution; }

  public Factor getTerminalDistribution() { return terminalDistribution; }

  public int getBeamSize() { return beamSize; }


  public CfgParser setParameters(int newBeamSize, boolean newCanSkipTerminals) {
    return new CfgParser(binaryDistribution, terminalDistribution, newBeamSize, newCanSkipTerminals);
  }

  /** Stand-in: no parsing engine, so no trees are found. */
  public List<ParseTree> beamSearch(List<?> terminals) { return Collections.emptyList(); }
}
