package edu.cmu.ml.rtw.micro.core;

import java.util.List;

/** Scores the category label of a one-argument mention. */
public class CategoryTemplate extends Model.Template {
    public CategoryTemplate(List<String> labels) { super(labels); }
}
