package edu.cmu.ml.rtw.ontext.thahir;

/**
 * FindNewRelations over the files of the relation-extraction pipeline (RunRelationExtraction)
 * instead of the KB: the ontology comes from the extracted instances, the current relations and
 * the extracted patterns.
 */
public class FindNewRelationsSeq {

	/** Fewest distinct domain and range categories a cluster needs to be proposed. */
	public static final int DOM_RANGE_MIN = 2;

	/**
	 * Arguments: relInstances relPatterns extractedInstances curRelations clusterDir tagDic
	 * tagFile extractedPatterns catFile newRelationsOut relationFeaturesOut batch.
	 */
	public static void main(String[] args) {
		if (args.length < 11) {
			System.err.println("USAGE: FindNewRelationsSeq <relInstances> <relPatterns> <extractedInstances> <curRelations> <clusterDir> <tagDic> <tagFile> <extractedPatterns> <catFile> <newRelations> <relationFeatures> [batch]");
			System.exit(1);
		}
		ExtractRelationCategoryInstances.main(new String[] {args[2], args[7], args[3]});
		FindNewRelations.findNewRelations(args[0], args[1], args[4], args[5], args[6], args[8], args[9], args[10]);
	}
}
