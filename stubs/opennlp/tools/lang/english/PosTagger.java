// Stand-in for opennlp.tools.lang.english.PosTagger (OpenNLP 1.4; no registry serves that line):
// reads a 1.4-format maxent model file (e.g. tag.bin.gz) and tags with the served OpenNLP 1.5
// POSTaggerME. tag(String) gives "word/TAG word/TAG ...".
package opennlp.tools.lang.english;

import java.io.File;
import java.io.IOException;

import opennlp.maxent.io.SuffixSensitiveGISModelReader;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.postag.TagDictionary;

public class PosTagger extends POSTaggerME {
    public PosTagger(String modelFile, TagDictionary dict) throws IOException {
        super(new SuffixSensitiveGISModelReader(new File(modelFile)).getModel(), dict);
    }
}
