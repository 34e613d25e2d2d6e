package edu.cmu.ml.rtw.micro.nary.pipes;

import cc.mallet.pipe.Pipe;
import cc.mallet.types.AugmentableFeatureVector;
import cc.mallet.types.Instance;
import cc.mallet.types.Label;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.ParsePattern;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.core.Tree;
import edu.cmu.ml.rtw.micro.old.SyntacticExtractorBase;
import edu.cmu.ml.rtw.nlp.Stemmer;
import edu.cmu.ml.rtw.pra.on_demand.PRARMI;
import edu.cmu.ml.rtw.pra.on_demand.PRARMIFactory;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.util.Pair;
import edu.cmu.ml.rtw.util.Properties;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** Defines the different pipes that can be used to build a RelationInstanceRecognizer:
 * syntactic pipes (like the DepPathPipe), pipes that use external knowledge resources
 * (like the PRAFeaturePipe), pipes that look at the context around the arguments (like the
 * ContextFeaturesPipe), and pipes that look at the actual arguments (like the NPContentPipe).
 */
public class RelationInstanceRecognizerPipes {

  /** Dependency path between the two arguments, but with few bells and whistles. Works
   * with binary and unary relations.
   */
  public static class DepPathPipe extends Pipe {
    /**
     * Unary instances get one feature for the argument's last token. It is the first letter of the
     * token's POS, its dependency relation, "->", and the first letter of its head's POS. Head
     * indices are one-based, so a head of 0 or less adds nothing after the arrow.
     */
    static Logger log = Logger.getLogger(DepPathPipe.class);

    @Override
    public Instance pipe(Instance carrier) {
      AugmentableFeatureVector afv = (AugmentableFeatureVector)carrier.getData();
      Belief b = (Belief)carrier.getName();
      Sentence sent = (Sentence)carrier.getSource();

      // if we're training a unary relation, do something special,
      // otherwise go on to the binary case
      Span span1 = b.getArg(0);
      String role1 = b.getArgRoles().get(0);
      String arg1Str = span1.getText();
      if( b.getArgs().size() == 1 ) {
        int i = span1.getEndTokenIndex();
        int headInd = sent.getHead(i);
        String feat = sent.getPos(i).charAt(0) + "-" + sent.getDepRel(i) + "->";
        if( headInd > 0 ) feat += sent.getPos(headInd-1).charAt(0);
        afv.add("DP=" + feat, 1.0);
      } else {
        Span span2 = b.getArg(1);
        String role2 = b.getArgRoles().get(1);
        String arg2Str = span2.getText();

        // Make sure the args are in order by sentence index.  Need to do
        // this so that the dep paths generated below are always the same,
        // independent of the args' order in the instance.  For asymmetric
        // relations this isn't an issue, but for symmetric ones like conjunct it
        // matters.
        boolean arg1First = true;
        // The sentence-order swap also changes which role is role1 in the DP_ path feature. The
        // same pair therefore yields the same feature whichever argument comes first in the
        // instance.
        if( span2.getStartTokenIndex() < span1.getStartTokenIndex() ) {
          arg1First = false;
          span1 = b.getArg(1);
          role1 = b.getArgRoles().get(1);
          arg1Str = span1.getText();
          span2 = b.getArg(0);
          role2 = b.getArgRoles().get(0);
          arg2Str = span2.getText();
        }

        // Use the subtrees at the end of each argument.
        Tree[] subtrees = Tree.loadSubtrees(sent);
        // The subtree array is indexed one past the token index, so entry end+1 belongs to the
        // argument's last token.
        Tree t1 = subtrees[span1.getEndTokenIndex() + 1];
        Tree t2 = subtrees[span2.getEndTokenIndex() + 1];
        if( t1 != null && t2 != null ) {
          ParsePattern p = SyntacticExtractorBase.extractParsePattern(t1, t2, sent, true);
          if( p == null ) {
            // This can happen if the subtree path gets rid of one of the args (because
            // it's a coref, for example).
            return carrier;
          }

          String feat;

          // Path length is bucketed as at most 3, 4-5, 6-8, or 9 and up. For example, a 5-word
          // path gives "DP_LEN=4_5".
          int len = p.getWordInds().size();
          if( len <= 3 ) {
            feat = "DP_LEN=LE_3";
            afv.add(feat, 1.0);
          } else if( len <= 5 ) {
            feat = "DP_LEN=4_5";
            afv.add(feat, 1.0);
          } else if( len <= 8 ) {
            feat = "DP_LEN=6_7_8";
            afv.add(feat, 1.0);
          } else {
            feat = "DP_LEN=GE_9";
            afv.add(feat, 1.0);
          }

          // We generate two different types of features from the path.
          // One includes all the verbs in the path; the other includes 
          // the full path.
          for(Integer integer : p.getWordInds()) {
            int ind = (int)integer;
            if( sent.getPos(ind).startsWith("V") ) {
              feat = "DP_VERB=" + Stemmer.Stem(sent.getWord(ind));
              afv.add(feat, 1.0);
            }
          }
          feat = "DP_" + role1 + "_" + role2 + "=" + p.toPathString();
          afv.add(feat, 1.0);
        } else System.err.println("null subtrees for " + span1 + " or " + span2);
      }
      return carrier;
    }
  }
  
  /** Generates features from the local window of up to three words on each side of
   * each argument, with the argument itself replaced by its role name.  Arguments are
   * handled in sentence order, and the window of one argument does not reach into the other.
   */

  public static class ContextFeaturesPipe extends Pipe {
    static Logger log = Logger.getLogger(ContextFeaturesPipe.class);

    @Override
    public Instance pipe(Instance carrier) {
      AugmentableFeatureVector afv = (AugmentableFeatureVector)carrier.getData();
      Sentence sent = (Sentence)carrier.getSource();
      Belief b = (Belief)carrier.getName();

      Span firstSpan = null;
      Span secondSpan = null;
      String firstRole = null;
      String secondRole = null;
      boolean arg1First = true;

      firstSpan = b.getArg(0);
      firstRole = b.getArgRoles().get(0);
      if( b.getArgs().size() > 1 ) {
        secondSpan = b.getArg(1);
        secondRole = b.getArgRoles().get(1);
        if (b.getArg(0).getStartTokenIndex() > b.getArg(1).getStartTokenIndex()) {
          arg1First = false;
          firstSpan = b.getArg(1);
          firstRole = b.getArgRoles().get(1);
          secondSpan = b.getArg(0);
          secondRole = b.getArgRoles().get(0);
        }
      }

      // The first argument's right window stops just before the second argument. The second
      // argument's left window starts just after the first one ends. A unary argument may use the
      // whole sentence.
      int maxInd = (b.getArgs().size() > 1) ? secondSpan.getStartTokenIndex() - 1 : sent.size() - 1;
      addContextFeatsAroundArg(sent, firstSpan, firstRole, afv, (arg1First ? "1" : "2"), 0, maxInd);
      if( b.getArgs().size() > 1 ) {
        addContextFeatsAroundArg(sent, secondSpan, secondRole, afv, (arg1First ? "2" : "1"), firstSpan.getEndTokenIndex() + 1, sent.size()-1);
      }

      return carrier;
    }

    /**
     * cf holds up to three left words, the role, and up to three right words, so at most 7
     * entries. Every window position emits a trigram, and also a 4-gram while a fourth word
     * remains.
     */
    private void addContextFeatsAroundArg(Sentence sent, Span arg, String role, AugmentableFeatureVector afv, String argNum, int leftLimit, int rightLimit) {
      List<String> cf = new ArrayList<String>();

      String argFeat = role;
      // get the left window
      for (int i = arg.getStartTokenIndex() - 1, j = 1; i >= leftLimit && j <= 3; i--, j++) {
        cf.add(sent.getWord(i));
      }
      Collections.reverse(cf);
      cf.add(argFeat);

      // get the right window
      for (int i = arg.getEndTokenIndex() + 1, j = 1; i <= rightLimit && j <= 3; i++, j++) {
        cf.add(sent.getWord(i));
      }

      // cf should be at least length 3
      if( cf.size() < 3 ) return;

      // add features for all 3-grams
      StringBuilder sb = new StringBuilder();
      // Worked example with cf = [a,b,c,R,d,e,f], R being the role. The features are "a_b___R",
      // "a_b_c_R", "b_c_R", "b_c_R_d", "c_R_d", "c_R_d_e", "R_d_e", "R_d_e_f", "R___e_f". Note
      // that "a_b_c" and "d_e_f" are never emitted.
      for (int i = 0; i < cf.size() - 2; i++) {
        boolean argIncluded = false;
        // special case for last trigram, if the arg feature ended up in the second
        // word for whatever reason, it will add two underscores below
        if( i == cf.size() - 3 && i > 0 && cf.get(i - 1).equals(argFeat) ) {
          sb.append(argFeat + "__");
        } else {
          sb.append(cf.get(i));
          if( cf.get(i).equals(argFeat) ) argIncluded = true;
        }
        sb.append("_");

        sb.append(cf.get(i + 1));
        if( cf.get(i + 1).equals(argFeat) ) argIncluded = true;
        sb.append("_");

        // if the arg is not in the first trigram, add a feature with the arg appended
        if( i == 0 && !argIncluded && !cf.get(i + 2).equals(argFeat) ) {
          String feat = sb.toString();
          feat += "__" + argFeat;
          afv.add(feat, 1.0);
          sb.append(cf.get(i + 2));
        } else {
          sb.append(cf.get(i + 2));
          String feat = sb.toString();
          afv.add(feat, 1.0);
        }

        if( i < cf.size() - 3 ) {
          sb.append("_");
          sb.append(cf.get(i + 3));
          String feat = sb.toString();
          afv.add(feat, 1.0);
        }
        // Clear the builder so each position starts empty.
        sb.delete(0, sb.length());
      }
    }
  }

  /** Just looks at the words in the NPs and generates a feature based on them.  Can be
   * used for binary relation instances and unary instances.  For unary instances the
   * feature is the role and the NP; for binary ones it is both roles and both NPs.
   *  */
  public static class NPContentPipe extends Pipe {
    static Logger log = Logger.getLogger(NPContentPipe.class);

    @Override
    public Instance pipe(Instance carrier) {
      AugmentableFeatureVector afv = (AugmentableFeatureVector)carrier.getData();
      Belief b = (Belief)carrier.getName();
      List<String> argRoles = b.getArgRoles();
      Span span1 = b.getArg(0);

      // this should only work for unary involving arg 0, or both args of a binary/nary
      if( b.getArgs().size() == 1 ) {
        String feat = b.getArgRoles().get(0) + "=" + span1.getText().replace(" ", "_");
        afv.add(feat, 1.0);
        return carrier;
      }

      Span span2 = b.getArg(1);
      String np1 = span1.getText();
      String np2 = span2.getText();
      String role1 = argRoles.get(0);
      String role2 = argRoles.get(1);

      // Order by the role name, so the feature does not depend on the order
      // of the arguments in the instance.
      if (role1.compareTo(role2) > 0) {
        role1 = argRoles.get(1);
        np1 = span2.getText();

        role2 = argRoles.get(0);
        np2 = span1.getText();
      }

      String feat = role1 + "=" + np1 + "__" + role2 + "=" + np2;
      afv.add(feat, 1.0);

      return carrier;
    }
  }

  /** Uses a bunch of information taken from PRA, including which relations in PRA's KB have
   * instances involving the candidate arguments as well as the relations that are predicted
   * by the PRA RMI.
   */
  public static class PRAFeaturePipe extends Pipe {
    static Logger log = Logger.getLogger(PRAFeaturePipe.class);
    private PRARMI pra = null;
    private ArrayList<String> relationNames;
    private String method;
    private int maxResults;
    private boolean ignoreCase = false;
    private boolean usePathFeats = false;
    private boolean useBooleanFeats = false;
    private boolean useSameFeatureName = false;
    private boolean useRolesInFeatures = false;
    private String modelSet = null;
    private String clsName = PRAFeaturePipe.class.getSimpleName();

    public PRAFeaturePipe(Properties p) {
      // Get the parameters from the property file.
      method = p.get(clsName + ".method");
      maxResults = p.getPropertyIntegerValue(clsName + ".maxResults");
      ignoreCase = p.getPropertyBooleanValue(clsName + ".ignoreCase");
      usePathFeats = p.getPropertyBooleanValue(clsName + ".usePathFeats");
      useBooleanFeats = p.getPropertyBooleanValue(clsName + ".useBooleanFeats");
      useSameFeatureName = p.getPropertyBooleanValue(clsName + ".useSameFeatureName");
      useRolesInFeatures = p.getPropertyBooleanValue(clsName + ".useRolesInFeatures");
      modelSet = p.get(clsName + ".modelSet");
      String nellRelationFileName = p.get(clsName + ".nellRelationFileName");


      // Get the set of relations we will predict with PRA.
      relationNames = IoUtil.LoadFile(nellRelationFileName);
      log.info("Total " + relationNames.size() + " from " + nellRelationFileName);
      pra = PRARMIFactory.getLocallyCachedPRARMI(p.get(clsName + ".PRACacheFile") + "." + modelSet);
      log.info("Got PRARMI");
    }

    public static String toString(PRARMI.Result r) {
      return String.format("%s ( %s , %s ) [ %.4f ] -- %s", r.relation, r.arg1, r.arg2, r.score, r.provenance);
    }

    @Override
    public Instance pipe(Instance carrier) {
      // Only binary instances get features from this pipe.
      Belief b = (Belief)carrier.getName();
      List<Span> args = b.getArgs();

      if( args.size() != 2 ) return carrier;
      AugmentableFeatureVector afv = (AugmentableFeatureVector)carrier.getData();
      Label target = (Label)carrier.getTarget();
      boolean isNoneLabel = false;
      if (target != null) {
        // lookupIndex with false never adds "NONE" to the alphabet. When the label is absent it
        // returns -1, which matches no target index.
        isNoneLabel = target.getLabelAlphabet().lookupIndex("NONE", false) == target.getIndex();
      }
      List<String> argRoles = b.getArgRoles();
      assert args.size() == argRoles.size();
      // Role features are generated only when a target exists and it is not NONE.
      boolean generateArgRelFeats = target != null && !isNoneLabel ? true : false;

      // Sort the role names lexicographically
      String role1 = argRoles.get(0);
      String role2 = argRoles.get(1);
      if (role1.compareTo(role2) > 0) {
        role1 = argRoles.get(1);
        role2 = argRoles.get(0);
      }

      String arg1 = args.get(0).getText(), arg2 = args.get(1).getText();
      // Lowercasing here must match the lowercasing in GetLiterals, or the contains checks below
      // never match.
      arg1 = ignoreCase ? arg1.toLowerCase() : arg1;
      arg2 = ignoreCase ? arg2.toLowerCase() : arg2;
      try {
        HashSet<String> featSets = new HashSet<String>();

        String feat = null;
        StringBuilder sb = new StringBuilder();
        for (String rel : relationNames) {
          Map<String, List<PRARMI.Result>> resultMap = null;
          
          // A failure of this first query is swallowed and skips the relation.
          try {
            resultMap = pra.predictArg2s(arg1, rel, maxResults, method, modelSet);
          } catch (Exception e) {}

          if (resultMap == null) continue;

          // Now get the literals and add the best confidence (conf).
          Pair<Double,Map<String,List<String>>> arg2Literals = GetLiterals(resultMap, ignoreCase);

          // conf is the best score in the whole result map, not the score of the matched literal.
          // useBooleanFeats forces it to 1.0.
          double conf = useBooleanFeats ? 1.0 : arg2Literals.getLeft();

          // Check if arg2 is in the list of other concepts that are literals for this relation.
          if (arg2Literals.getRight().keySet().contains(arg2)) {
            sb.append(rel + "\t");

            // Features from the relation, and optionally from the raw paths.
            feat = "INFER_REL" + (useSameFeatureName ? "" : ("_" + method)) + "=" + rel;
            afv.add(feat, conf);
            
            if (usePathFeats && method.equals("+PRA")) {
              for (String prov : arg2Literals.getRight().get(arg2)) {
                // Only the text before the first tab of each provenance entry is used.
                String[] parts = prov.split("\\t");
                feat = "INFER_REL_" + method + "=" + rel + ":::" + parts[0];
                afv.add(feat, conf);
              }
            }

            // Features about the relation and the roles of the args:
            //   INFER_ROLE1_ROLE2_REL=role1-#-role2-#-rel
            if (generateArgRelFeats && useRolesInFeatures) {
              feat = "INFER_ROLE1_ROLE2_REL_" + method + "=" + role1 + "-#-" + role2 + "-#-" + rel;
              afv.add(feat, conf);
              if (usePathFeats && method.equals("+PRA")) {
                for (String prov : arg2Literals.getRight().get(arg2)) {
                  // The regex strips a trailing tab and number. For example, "x\t-0.25" becomes
                  // "x".
                  feat = "INFER_ROLE1_ROLE2_REL_" + method + "=" + role1 + "-#-" + role2 + "-#-" + rel + ":::" + prov.replaceAll("\\t[\\d\\.-]+$", "");
                  afv.add(feat, conf);
                }
              }
            }
            // The reverse query with arg2 is tried only when the forward query did not match.
            continue;
          }

          // So arg2 isn't in the list. Does the same thing happen if arg2 is in the KB and arg1
          // happens to be in pra's results?
          resultMap = pra.predictArg2s(arg2, rel, maxResults, method, modelSet);

          if (resultMap == null) continue;
          Pair<Double,Map<String,List<String>>> arg1Literals = GetLiterals(resultMap, ignoreCase);

          conf = useBooleanFeats ? 1.0 : arg1Literals.getLeft(); 

          // check if arg1 is in the literals list for arg2
          if (arg1Literals.getRight().keySet().contains(arg1)) {
            sb.append(rel + "\t");

            // Using the same types of features as above.
            feat = "INFER_REL" + (useSameFeatureName ? "" : ("_" + method)) + "=" + rel;
            afv.add(feat, conf);
            
            if (usePathFeats && method.equals("+PRA")) {
              for (String prov : arg1Literals.getRight().get(arg1)) {
                feat = "INFER_REL" + (useSameFeatureName ? "" : ("_" + method)) + "=" + rel + ":::" + prov.replaceAll("\\t[\\d\\.-]+$", "");
                afv.add(feat, conf);
              }
            }

            if (generateArgRelFeats && useRolesInFeatures) {
              // Features about the relation and the roles of the args:
              //   INFER_ROLE1_ROLE2_REL=role1-#-role2-#-rel
              feat = "INFER_ROLE1_ROLE2_REL" + (useSameFeatureName ? "" : ("_" + method)) + "=" + role1 + "-#-" + role2 + "-#-" + rel;
              afv.add(feat, conf);
              if (usePathFeats && method.equals("+PRA")) {
                for (String prov : arg1Literals.getRight().get(arg1)) {
                  feat = "INFER_ROLE1_ROLE2_REL" + (useSameFeatureName ? "" : ("_" + method)) + "=" + role1 + "-#-" + role2 + "-#-" + rel + ":::" + prov.replaceAll("\\t[\\d\\.-]+$", "");
                  afv.add(feat, conf);
                }
              }
            }

          }
        }
      } catch (RemoteException re) {
      }

      return carrier;
    }

    /**
     * Returns the highest score seen and a map from each literal to the provenance of a result
     * that produced it. Later results overwrite earlier ones with the same literal.
     */
    private Pair<Double,Map<String,List<String>>> GetLiterals(Map<String,List<PRARMI.Result>> resultMap, boolean ignoreCase) throws RemoteException {
      Map<String,List<String>> res = new HashMap<String,List<String>>();
      double highest = -Double.MAX_VALUE;

      // Loop over each result from PRA.
      // conceptArg1 is usually the arg1 used to query PRA.
      // r.arg1 is the arg1 associated with the result PRA returned.
      for (String conceptArg1 : resultMap.keySet()) {
        for (PRARMI.Result r : resultMap.get(conceptArg1)) {
          if (r.score > highest) highest = r.score;
          // Get the literal string for this result.
          Collection<String> strs = pra.getLiteralStrings(r.arg2, r.relation);
          if (strs == null) continue;
          for (String literal : strs) {
            // Underscores become spaces so literals compare with the argument text. Lowercasing
            // happens first.
            res.put(((ignoreCase ? literal.toLowerCase() : literal).replaceAll("_", " ")), r.provenance);
          }
        }
      }
      return Pair.create(highest, res);
    }
  }

  /** Adds a feature for each span of text between the two arguments that is in the text list.
   * Features are the concatenation of the name string and the text (e.g., text=hello)
   *  */
  public static class InterArgumentTextListMembersip extends Pipe {
    static Logger log = Logger.getLogger(InterArgumentTextListMembersip.class);

    private String name = "";
    private HashSet<String> textList;
    private boolean ignoreCase = false;
    private String clsName = InterArgumentTextListMembersip.class.getSimpleName();


    public InterArgumentTextListMembersip(Properties p) {
      name = p.get(clsName + ".name");
      ignoreCase = p.getPropertyBooleanValue(clsName + ".ignoreCase");
      textList = new HashSet<String>();
      ArrayList<String> lines = IoUtil.LoadFile(p.get(clsName + ".lexFile"));
      for(String l : lines) {
        String[] fields = l.split("\t");
        // Each lexFile line is "text\tcount". A line is kept only when its count is strictly above
        // countThreshold. Lines without a second field are skipped, and a non-numeric count throws
        // NumberFormatException.
        if( fields.length > 1 && Integer.parseInt(fields[1]) > p.getPropertyIntegerValue(clsName + ".countThreshold") ){
          textList.add( ignoreCase ? fields[0].toLowerCase() : fields[0] );
        }
      }
    }

    @Override
    public Instance pipe(Instance carrier) {
      Belief b = (Belief)carrier.getName();
      if( b.getArgs().size() != 2 ) return carrier;
      AugmentableFeatureVector afv = (AugmentableFeatureVector)carrier.getData();
      Sentence sent = (Sentence)carrier.getSource();

      // set the start and end token to where we should look for members of the text list
      int startIdx, endIdx;
      // The search range is the gap between the two arguments. Adjacent or overlapping spans give
      // startIdx > endIdx, and nothing is added.
      if( b.getArg(0).getStartTokenIndex() < b.getArg(1).getStartTokenIndex() ) {
        startIdx = b.getArg(0).getEndTokenIndex() + 1;
        endIdx = b.getArg(1).getStartTokenIndex() - 1;
      } else {
        startIdx = b.getArg(1).getEndTokenIndex() + 1;
        endIdx = b.getArg(0).getStartTokenIndex() - 1;
      }

      int numToks = sent.size();
      // Every contiguous token run inside the gap is tested, which is quadratic in the gap length.
      for(int i = startIdx; i < numToks && i <= endIdx; i++) {
        // Loop over all spans starting at i.
        String span = "";
        for(int k = i; k < numToks && k <= endIdx; k++) {
          span += (k > i ? " " : "") + sent.getWord(k);
          span = ignoreCase ? span.toLowerCase() : span;

          if( textList.contains(span) ) {
            // Spaces become underscores in the feature, giving for example name + "=of_the".
            afv.add(name + "=" + span.replaceAll(" ", "_"), 1.0);
          }
        }
      }

      return carrier;
    }
  }

  public static void Run(String method, String np1, String np2, String relation, String modelSet) {
    // Queries the remote PRARMI rather than the cached one, with a fixed cap of 10 results.
    int maxResults = 10;

    try {
      PRARMI pra = PRARMIFactory.getPRARMI();
      Map<String, List<PRARMI.Result>> resultMap = pra.predictArg2s(np1, relation, maxResults, method, modelSet);
      outputInHumanFormat(resultMap, pra);

    } catch (RemoteException re) {
      re.printStackTrace();
    }
  }

  /** Prints PRA's results in a human-readable form.
   */
  public static void outputInHumanFormat(Map<String, List<PRARMI.Result>> resultMap, PRARMI pra) {
    try {

      for (String conceptArg1 : resultMap.keySet()) {
        String literals = null;
        // Literals are tab-joined. If none are returned, literals stays null and prints as "null".
        for (String literal : pra.getLiteralStrings(conceptArg1, null)) {
          if (literals == null) literals = "";
          else literals += "\t";
          literals += literal;
        }

        System.out.println("Results for " + conceptArg1 + " (a.k.a. " + literals + "):");

        for (PRARMI.Result r : resultMap.get(conceptArg1)) {

          literals = null;
          for (String literal : pra.getLiteralStrings(r.arg2, r.relation)) {
            if (literals == null) literals = "";
            else literals += "\t";
            literals += literal;
          }
          System.out.println("\t" + r.arg1 + " " + r.relation + " " + r.arg2 + String.format(" (%.4f) (a.k.a ", r.score) + literals + ")");

          for (String prov : r.provenance) {
            System.out.println("\t\t" + prov);
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including a remote one, is rethrown unchecked.
      throw new RuntimeException("outputInHumanFormat(<results>, <pra>)", e);
    }
  }
  
  
  public static void main(String[] args) {
    // The arguments are, in order: method, np1, np2, relation, modelSet.
    Run(args[0], args[1], args[2], args[3], args[4]);
  }

}
