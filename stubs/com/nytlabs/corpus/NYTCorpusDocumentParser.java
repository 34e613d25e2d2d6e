// Stand-in for com.nytlabs.corpus.NYTCorpusDocumentParser (NYT Annotated Corpus tools; no
// registry serves them): reads the guid (doc-id id-string) and the paragraphs of the
// block class="full_text" from a document's NITF XML. The DTD is not loaded.
package com.nytlabs.corpus;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NYTCorpusDocumentParser {
    /**
     * Fills in only the guid and the full-text body, whereas the parser in the corpus tools also
     * reads the other NITF fields of a document, such as its headline and publication date.
     */
    public NYTCorpusDocument parseNYTCorpusDocumentString(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            NYTCorpusDocument out = new NYTCorpusDocument();
            NodeList ids = doc.getElementsByTagName("doc-id");
            if (ids.getLength() > 0) out.setGuid(Long.parseLong(((Element) ids.item(0)).getAttribute("id-string").trim()));
            NodeList blocks = doc.getElementsByTagName("block");
            for (int i = 0; i < blocks.getLength(); i++) {
                Element block = (Element) blocks.item(i);
                if (!"full_text".equals(block.getAttribute("class"))) continue;
                StringBuilder body = new StringBuilder();
                NodeList ps = block.getElementsByTagName("p");
                for (int j = 0; j < ps.getLength(); j++) body.append(ps.item(j).getTextContent().trim()).append('\n');
                out.setBody(body.toString());
            }
            return out;
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a readable NYT corpus document", e);
        }
    }
}
