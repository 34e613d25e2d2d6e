/*
 * Turns a document's micro-reader beliefs into two one-line XML records, an S-ELF one and an X-ELF
 * one. init loads settings and mapping tables. writeBeliefs then rewrites every belief in place
 * through mapToMRPPredicates, which renames predicates, swaps arguments, adds argument roles and
 * drops lower-scored duplicates. It then sets the document date on the optional temporal
 * normalizer and writes both variants from the same rewritten beliefs, with S-ELF filtering out
 * generic "cmu:" predicates. Entity ids assigned while writing categories link relation arguments
 * to individuals.
 */
package edu.cmu.ml.rtw.micro.io;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.main.MicroReaderResult;
import edu.cmu.ml.rtw.time.micro.HeidelTimeTagger;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.StringUtils;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;
import edu.cmu.ml.rtw.util.files.FileUtility;

import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BBNELFBeliefsWriter implements BeliefsWriter {
  static Logger log = Logger.getLogger(BBNELFBeliefsWriter.class);
  static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  String domain; 

  /**
   * Controls how a mapped predicate is applied: NORMAL only renames it, while SWITCH and SPLIT
   * also swap the first two arguments, and SPLIT takes the first entry of a comma-separated
   * target.
   */
  public static enum MappingType { 
    NORMAL, SPLIT, SWITCH;
  } 
  /**
   * Maps a source predicate to its mapping. Category and relation files share this map, so a
   * relation line overrides a category line with the same key.
   */
  Map<String, Pair<MappingType, String>> predsMap = new HashMap<String, Pair<MappingType,String>>();
  /**
   * Maps a target relation name to its argument roles, in column order from the arg-to-relation
   * file.
   */
  Map<String, List<String>> relArgRoles = new HashMap<String, List<String>>();
  /**
   * Maps role names containing "Of" back to the relation that lists them.
   */
  Map<String, String> relArgRoleToRel = new HashMap<String, String>();
  /**
   * Stays null unless temporal normalization is enabled; the code that uses it checks for null.
   */
  HeidelTimeTagger timeExpNormalizer;
  boolean catWriteVerbose = false, relWriteVerbose = false;
  DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
  //read off file: tab-delim file with type label, mention and ID to give a specific individual
  //if no ID found, create one
  Map<String, String> boundIndiv = new HashMap<String, String>();
  
  /**
   * Reads the settings; a missing verbose flag parses as false. The mapping files load before the
   * optional normalizer and the bound-individual table.
   */
  public void init(Properties p) {
    catWriteVerbose = Boolean.parseBoolean(p.get("micro-reader.cat.verbose"));
    relWriteVerbose = Boolean.parseBoolean(p.get("micro-reader.rel.verbose"));
    this.domain = p.get("micro-reader.domain");
    
    loadPredMappings(p);
    
    if (p.getPropertyBooleanValue("micro-reader.rel.normalizeTemporalArgs")) {
      // The tagger config path is resolved relative to the working directory.
      String[] args = new String[] {p.get("micro-reader.workingDir") + "/" + p.get("micro-reader.heidelTaggerConf")};
      Hashtable config = ConfigReader.read_config(args);
      timeExpNormalizer = new HeidelTimeTagger(config);
    }
    
    // Unlike the mapping files, this path is used as given and is not joined with the working
    // directory.
    String boundIndivFile = p.get("micro-reader.boundIndivFile");
    if (boundIndivFile != null) {
      for (String line : FileUtility.readFileIntoList(boundIndivFile)) {
        String[] parts = line.split("\\t");
        // The key is the type label and the mention joined by a tab, which is how writeElfBeliefs
        // looks it up; a later line with the same key replaces an earlier one.
        boundIndiv.put(parts[0] + "\t" + parts[1], parts[2]);
      }
    }
  }
  
  /**
   * Fills predsMap and relArgRoles from up to three optional files under the working directory; an
   * absent property skips that file.
   */
  private void loadPredMappings(Properties p) {
    String catMapFile = p.get("micro-reader.cat.mapping");
    String workingDir = p.get("micro-reader.workingDir");
    if (catMapFile != null) {
      catMapFile = workingDir + "/" + catMapFile;
      log.debug("loading category mapping from: " + catMapFile);
      for (String line : FileUtility.readFileIntoList(catMapFile)) {
        String[] parts = line.split("\\t");
        predsMap.put(parts[0], Pair.create(MappingType.NORMAL, parts[1]));
      }
    }
    
    String relMapFile = p.get("micro-reader.rel.mapping");
    if (relMapFile != null) {
      relMapFile = workingDir + "/" + relMapFile;
      log.debug("loading relation mapping from: " + relMapFile);
      for (String line : FileUtility.readFileIntoList(relMapFile)) {
        String[] parts = line.split("\\t");
        // The second column must name a MappingType exactly, otherwise valueOf throws and loading
        // stops.
        predsMap.put(parts[0], Pair.create(MappingType.valueOf(parts[1]), parts[2]));
      }
    }
    
    String argToRelMapFile = p.get("micro-reader.rel.argToRelMapping");
    if (argToRelMapFile != null) {
      argToRelMapFile = workingDir + "/" + argToRelMapFile;
      log.debug("loading arg-to-relation mapping from: " + argToRelMapFile);
      for (String line : FileUtility.readFileIntoList(argToRelMapFile)) {
        // Skips the header line.
        if (line.startsWith("Name")) continue;
        String[] parts = line.split(",");
        List<String> argRoles = new ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
          // Java's remainder keeps the sign, so only columns 2, 5, 8 and so on pass: for
          // "R,P,roleA,x,y,roleB" the roles are [roleA, roleB].
          if ((i-2) % 3 == 0) { // arg1/2/3 occur every 3rd position, plus relationName and predName
            argRoles.add(parts[i]);
            if (parts[i].contains("Of"))
              relArgRoleToRel.put(parts[i], parts[0]);
          }
        }
        // Builds the comma-joined role list only for the debug log.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < argRoles.size(); i++) {
          if (i > 0) sb.append(",");
          sb.append(argRoles.get(i));
        }
        log.debug(parts[0] + ": " + sb);
        relArgRoles.put(parts[0], argRoles);
      }
    }
  }
  
  public void setDomain(String domain) {
    this.domain = domain;
  }
  
  /*
   * Returns the S-ELF and X-ELF parts of the document, each on its own line.
   */
  String writeBeliefsToElfString(MicroReaderResult mrr, String docId) throws Exception {
    // Both variants share one StringWriter; each gets the docId, a tab and its tag as a prefix,
    // followed by its indented XML.
    StringWriter sw = new StringWriter();
    sw.write(docId + "\tself\t");
    StreamResult result = new StreamResult(sw);
    writeElfBeliefs(docId, result, true, mrr);
    
    sw.write(docId + "\txelf\t");
    result = new StreamResult(sw);
    writeElfBeliefs(docId, result, false, mrr);
    
    // Removing every newline and the indentation after it collapses both documents onto one line.
    // The X-ELF prefix is then replaced to restore a single line break, giving exactly two lines.
    return sw.toString().replaceAll("\n\\s*", "").replace(docId + "\txelf\t", "\n" + docId + "\txelf\t");
  }
  
  /**
   * Builds one XML document for the chosen variant and writes it to result. Entity ids and their
   * counter are local, so the two variants are numbered independently. Categories are written
   * first because relation arguments look up their ids in entityIds.
   */
  private void writeElfBeliefs(String docID, StreamResult result, 
      boolean s_elf, MicroReaderResult mrr) throws Exception { 
    log.debug("writing " + (s_elf ? "S-ELF" : "X-ELF") + " beliefs...");
    Map<Span, String> entityIds = new HashMap<Span, String>();
    int entityCnt = 0;

    DocumentBuilder builder = dbf.newDocumentBuilder();
    Document newXmlDoc = builder.newDocument();
    
    Element root = newXmlDoc.createElement("doc");
    newXmlDoc.appendChild(root);
    root.setAttribute("id", docID);
    root.setAttribute("elf-version", "2.2");
    root.setAttribute("source", "CMU");
    if (s_elf)
      root.setAttribute("contents", "S-ELF");
    else
      root.setAttribute("contents", "X-ELF");
    root.setAttribute("xmlns", "http://www.bbn.com/MR/ELF");

    // write ELF categories
    for (List<Belief> bels : mrr.categoryBeliefs.values()) {
      if (bels.size() == 0) continue;
      // Every belief in the list is treated as sharing the first belief's first argument, which
      // serves as the entity span.
      Span s = bels.get(0).getArg(0);

      // keep labels of the domain, "t:" labels and, for X-ELF only, generic "cmu:" labels
      Set<Belief> labels = new HashSet<Belief>();
      for (Belief b : bels) {
        if (!b.getPredicate().startsWith(domain + ":") && 
            (s_elf || !b.getPredicate().startsWith("cmu:")) &&
            !b.getPredicate().startsWith("t:"))
          continue;
        labels.add(b);
      }
      if (labels.size() == 0) continue;
      Element entityElem = newXmlDoc.createElement("individual");
        
      // write entity name if not event (no name)
      if (!bels.get(0).getPredicate().equals("nfl:NFLGame")) {
        Element srcElem = newXmlDoc.createElement("name");
        srcElem.setAttribute("start", s.startCharacterOffset + "");
        srcElem.setAttribute("end", s.endCharacterOffset + "");
        srcElem.setAttribute("name", s.getText());
        srcElem.appendChild(newXmlDoc.createTextNode(s.getText()));
        entityElem.appendChild(srcElem);
      }

      // write each type tag
      int numLabels = 0;
      String boundId = null;
      for (Belief bel : labels) {
        String label = bel.getPredicate();
        // Labels ending in "thing" produce no type tag; if they are all the entity had, it is
        // dropped below.
        if (label.endsWith("thing")) continue;
        numLabels++;
        // The element is always named "type"; only the attribute name changes, to "subtype", for
        // "cmu:" labels in S-ELF.
        String elName = (label.startsWith("cmu:") && s_elf) ? "subtype" : "type";
        Element entityTypeElem = newXmlDoc.createElement("type");
        entityTypeElem.setAttribute("start", s.startCharacterOffset + "");
        entityTypeElem.setAttribute("end", s.endCharacterOffset + "");
        if (catWriteVerbose) {
          entityTypeElem.setAttribute("p", String.format("%.6f", bel.getScore()));
          entityTypeElem.setAttribute("source", bel.getMemo());
        }
        entityTypeElem.setAttribute(elName, label);
        entityTypeElem.appendChild(newXmlDoc.createTextNode(s.getText()));
        entityElem.appendChild(entityTypeElem);
        // The first label with a bound-individual entry for this mention supplies the id; when
        // several match, HashSet iteration order decides.
        if (boundId == null)
          boundId = boundIndiv.get(label + "\t" + s.getText());
      }
      if (numLabels == 0) continue;  // only "thing" labels
      // Without a bound id, ids count up from 1 per variant, so the first and second unbound
      // entities get "1" and "2"; the counter does not advance for bound or dropped entities.
      String id = boundId != null ? boundId : ((++entityCnt) + "");  //tie together name and type
      entityIds.put(s, id);
      entityElem.setAttribute("id", id);
      root.appendChild(entityElem);
    }
  
    // write ELF relations
    // s-elf skips generic "cmu:" predicates; x-elf writes all predicates
    for (List<Belief> bels : mrr.relationBeliefs.values()) {
      if (bels.size() == 0) continue;

      // Only the first belief of each list is written; mapToMRPPredicates has already removed
      // same-predicate duplicates from the list.
      Belief b = bels.get(0);

      if (s_elf) {
        if (b.getPredicate().startsWith("cmu:"))
          continue;
      }
      
      log.debug("writing belief: " + b);

      Element relationElem = newXmlDoc.createElement("relation");
      relationElem.setAttribute("name", b.getPredicate());
      // Relation offsets span the whole sentence, not just the arguments, and the sentence text
      // goes in a child element.
      relationElem.setAttribute("start", b.getSent().getStartChar() + "");
      relationElem.setAttribute("end", b.getSent().getEndChar() + "");
      relationElem.setAttribute("p", String.format("%.6f", b.getScore()));
      if (relWriteVerbose) relationElem.setAttribute("source", b.getMemo());
      root.appendChild(relationElem);
      
      Element textElem = newXmlDoc.createElement("text");
      textElem.appendChild(newXmlDoc.createTextNode(b.getSent().getStr()));
      relationElem.appendChild(textElem);

      for (int i = 0; i < b.getArgs().size(); i++) {
        Span arg = b.getArg(i); 
        Element argElem = newXmlDoc.createElement("arg");
        
        // Roles come from mapToMRPPredicates and are indexed in step with the arguments.
        String role = b.getArgRoles().get(i);
        argElem.setAttribute("role", role);
        // Temporal args get a normalized value attribute. When normalization fails or is turned
        // off, the error is printed and the arg is still written, only without a value.
        if (role.startsWith("t:")) {
          ArrayList<String> tokens = StringUtils.String2List(arg.getText());
          // Only the first tag the normalizer returns is used as the value.
          ArrayList<Pair<String, String>> ret = timeExpNormalizer == null ? null : timeExpNormalizer.TagSingleSentence(tokens);
          log.debug("temporal arg normalization: " + ret);
          if (ret == null || ret.size() == 0 || ret.get(0).getRight().length() == 0)
            System.err.println("Temporal arg normalization error: " + arg.getText() + "\n" +
              b.getSent().getStr());
          else
            argElem.setAttribute("value", ret.get(0).getRight());
          // Temporal args are typed as strings whether or not a value was found.
          argElem.setAttribute("type", "xsd:string");
        }
        else {
          // Arguments whose span matches no written individual, such as spans whose labels were
          // all filtered out, get no id attribute.
          String id = entityIds.get(arg);
          if (id != null && id.length() > 0)  
            argElem.setAttribute("id", entityIds.get(arg));
        }
        argElem.setAttribute("start", arg.startCharacterOffset + "");
        argElem.setAttribute("end", arg.endCharacterOffset + "");
        argElem.appendChild(newXmlDoc.createTextNode(arg.getText()));
        relationElem.appendChild(argElem);
      }
    }
    
    DOMSource source = new DOMSource(newXmlDoc);
    TransformerFactory transFactory = TransformerFactory.newInstance();

    // Indentation is requested here, and writeBeliefsToElfString strips the newlines it produces.
    transFactory.setAttribute("indent-number", new Integer(2));
    Transformer transformer = transFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.transform(source, result);
  }
  
  /*
   * Map from MRP->BBN preds map (for predicates with extractors or classifiers -- generate SPLIT/SWITCH versions, if available)
   * Both writing S-ELF/X-ELF should be displaying the same set of predictions
   */
  public void mapToMRPPredicates(MicroReaderResult mrr, Sentence sent) {
    // Category and relation lists are processed together, but only lists whose first belief is in
    // sent, so calling this once per sentence touches each list at most once. Beliefs with "eru:"
    // or "kbp:" predicates are left in their list unchanged.
    Collection<List<Belief>> beliefsByPosition = new ArrayList<List<Belief>>();
    beliefsByPosition.addAll(mrr.categoryBeliefs.values());
    beliefsByPosition.addAll(mrr.relationBeliefs.values());
    for (List<Belief> bels : beliefsByPosition) {
      if (bels.size() == 0 || bels.get(0).getSent() != sent) continue;
      Set<Belief> mapped = new HashSet<Belief>();
      for (Belief bel : bels) {
        log.debug("considering bel: " + bel);
        if (bel.getPredicate().startsWith("eru:") || bel.getPredicate().startsWith("kbp:"))
          continue;
        Pair<MappingType, String> mapping = predsMap.get(bel.getPredicate());
        String newPred = "";
        if (mapping == null) {
            // An unmapped predicate gets a "cmu:" prefix, and a relation also gets generic roles
            // cmu:arg1 through cmu:argN, one per argument.
            newPred = "cmu:" + bel.getPredicate();
            if (bel.getArgs().size() > 1) {
              for (int i = 1; i <= bel.getArgs().size(); i++)
                bel.getArgRoles().add("cmu:arg" + i);
            }
        }
        else {
          if (mapping.getLeft() == MappingType.NORMAL)
            newPred = mapping.getRight();
          else {
            // Swapping needs two arguments, so a one-argument belief with a SWITCH or SPLIT
            // mapping is rejected.
            if (bel.getArgs().size() < 2)
              throw new RuntimeException("non-NORMAL mapping for category?: " + bel);
            
            Span arg1 = bel.getArg(0), arg2 = bel.getArg(1);
            if (mapping.getLeft() == MappingType.SWITCH) {
              newPred = mapping.getRight();
              
              //swap arguments
              Span a = arg1;
              arg1 = arg2;
              arg2 = a;
              bel.getArgs().set(0, arg1);
              bel.getArgs().set(1, arg2);
            }
            else if (mapping.getLeft() == MappingType.SPLIT) {
              // Only the first comma-separated target is used.
              String[] pts = mapping.getRight().split(",");
              newPred = pts[0]; 
            
              //swap arguments
              Span a = arg1;
              arg1 = arg2;
              arg2 = a;
              bel.getArgs().set(0, arg1);
              bel.getArgs().set(1, arg2);
            }
          }
          if (bel.getArgs().size() > 1) {
            // The target relation's first two roles from the arg-to-relation file are appended, in
            // the argument order left after any swap.
            List<String> roles = relArgRoles.get(newPred);
            bel.getArgRoles().add(roles.get(0));
            bel.getArgRoles().add(roles.get(1));
          }
        }
        // The belief object itself is renamed, so both writing passes see the change.
        bel.setPredicate(newPred);
        mapped.add(bel);
        log.debug("mapped belief: " + bel);
      }
      Set<Belief> rem = new HashSet<Belief>();
      
      // some predicates repeat with different sub-predicates -- retain the one with the highest score
      for (Belief bel : mapped)
        for (Belief b : mapped)
          if (b != bel && (b.getPredicate().equals(bel.getPredicate()))) {
            // Among beliefs with equal predicates, the higher score wins, e.g. with 0.9 and 0.5
            // only the 0.5 belief lands in rem. On a tie, the belief examined first marks the
            // other, and a belief already marked cannot mark back, so one of the pair survives.
            if (bel.getScore() > b.getScore() || (bel.getScore() == b.getScore() && !rem.contains(bel)))
              rem.add(b);
          }
      // Removal is from the lists held in mrr, so dropped beliefs disappear from the output.
      for (Belief b : rem)
        bels.remove(b);
    }
  }
  
  //docs of format NYT19980101.0066
  private String getDateStrFromDocId(String docID) {
    // Strips leading non-digits and a trailing dot-and-digits suffix, then reads four digits as
    // the year, two as the month and the rest as the day. For example, "ABC" plus eight digits
    // plus ".0066" becomes yyyy-MM-dd. With fewer than six digits, substring throws, and
    // writeBeliefs rethrows that.
    String d = docID.replaceAll("^[^\\d]+", "").replaceAll("\\.\\d+$", "");
    return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6);
  }
  
  /**
   * Mapping must run first because writing reads the renamed predicates and added roles. The date
   * parsed from the document id is passed to the normalizer as the document creation time. Any
   * failure, including a malformed id, is rethrown unchecked.
   */
  public String writeBeliefs(MicroReaderResult mrr) {
   for (Sentence sent : mrr.doc.getSentences()) {
      mapToMRPPredicates(mrr, sent);
    }
    String ret = null;
    try {
      Date d = df.parse(getDateStrFromDocId(mrr.doc.getDocID()));
      log.debug("Doc creation time: " + d);
      if (timeExpNormalizer != null)
        timeExpNormalizer.setDCT(d);
      ret = writeBeliefsToElfString(mrr, mrr.doc.getDocID());
      return ret;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
