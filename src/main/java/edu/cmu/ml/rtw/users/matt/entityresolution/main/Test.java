/*
 * Parses the command-line arguments into a configuration with RunInferenceOnline.setupConfig, then
 * passes that configuration and a fixed document filename to RunInferenceOnline.loadDocument.
 */
package edu.cmu.ml.rtw.users.matt.entityresolution.main;

import edu.cmu.ml.rtw.users.matt.document.DocumentFactory;
import edu.cmu.ml.rtw.users.matt.document.StanfordDocumentFactory;
import edu.cmu.ml.rtw.users.matt.entityresolution.config.Configuration;
import edu.cmu.ml.rtw.users.matt.entityresolution.mention.NodeFeatureExtractor;

import java.io.IOException;

class Test {

    private static DocumentFactory doc_factory = new StanfordDocumentFactory();
    private static NodeFeatureExtractor extractor = new NodeFeatureExtractor();
    public static void main(String[] args) throws IOException {
        String stanford_base = "/home/someuser/data/tac_kbp/2011_entity_linking_docs/merged_stanford/";
        String filename = "eng-NG-31-141957-9978961.stanford";

        Configuration config = RunInferenceOnline.setupConfig(args);

        // Only the bare filename is passed here; stanford_base is not combined with it in this
        // method.
        RunInferenceOnline.loadDocument(config, filename);
    }


}
