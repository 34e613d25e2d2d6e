package edu.cmu.ml.rtw.micro.core;

import java.util.ArrayList;

/** The labelled mentions of one instance (or one document). */
public class MentionLabelCluster extends ArrayList<MentionLabel> {
    private static final long serialVersionUID = 1L;

    public MentionLabel apply(int i) { return get(i); }
}
