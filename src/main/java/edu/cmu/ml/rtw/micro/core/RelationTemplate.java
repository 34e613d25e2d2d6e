package edu.cmu.ml.rtw.micro.core;

import java.util.List;

/** Scores the relation label of a two-argument mention. */
public class RelationTemplate extends Model.Template {
    public RelationTemplate(List<String> labels) { super(labels); }
}
