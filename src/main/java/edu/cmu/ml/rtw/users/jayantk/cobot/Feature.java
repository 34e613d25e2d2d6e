package edu.cmu.ml.rtw.users.jayantk.cobot;

/** A named feature value of a grounding. */
public record Feature(String name, double value) {
}
