package edu.cmu.ml.rtw.micro.util;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.io.KBPTrainingSentsReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TuningMentionCreatorTest {
  @Test
  public void testGetBeliefsFromBIOString() {
    Sentence sent = Sentence.fromString("This is a test sentence that has many labels .");
    // Token 2 opens Pred__FullNP, and tokens 3 and 4 extend it to "a test sentence" (2,4). Token 3
    // also opens Blah__BaseNP, which token 4 extends to (3,4). Tokens 0 and 9 give single-token
    // spans, and O adds nothing.
    String labStr = "X__B-BaseNP O Pred__B-FullNP Blah__B-BaseNP:Pred__I-FullNP Blah__I-BaseNP:Pred__I-FullNP O O O O Bar__B-Punc";
    List<String> labels = Arrays.asList(labStr.split(" "));
    List<Belief> ret = KBPTrainingSentsReader.getLabeledSpansFromBIOString(labels, sent);
    System.out.println(ret);
    // Spans come out in no fixed order, so both sides are compared sorted.
    String[] exp = {"X__BaseNP ::: arg1: This (0,0) <-1,-1> ::: 1.000000 ::: ",
    		"Pred__FullNP ::: arg1: a test sentence (2,4) <-1,-1> ::: 1.000000 ::: ",
    		"Blah__BaseNP ::: arg1: test sentence (3,4) <-1,-1> ::: 1.000000 ::: ",
    		"Bar__Punc ::: arg1: . (9,9) <-1,-1> ::: 1.000000 ::: "};
    // Both sides are sorted because the spans come out in no fixed order.
    assertEquals(sorted(Arrays.asList(exp)), sorted(ret));
    
    // Tokens carry word/POS tags, while the expected arguments hold only the words.
    sent = Sentence.fromString("In/IN 2001/CD he/PRP took/VBD the/DT job/NN of/IN CEO/NNP only/RB to/TO resign/VB months/NNS later/RB ,/, citing/VBG personal/JJ reasons/NNS ./.");
    labStr = "HasPersonBorn__I-subjectOfHasPersonBorn:O "+
        "BelongsToHumanOrganization__B-HoldsThroughout:HasPersonBorn__B-OccursWithin:"
        +"PersonTitleInOrganization__B-HoldsThroughout:O:HasTopMemberOrEmployee__B-HoldsThroughout:AttendsSchool__B-HoldsThroughout:HasSpouse__B-HoldsThroughout "+
        "PersonTitleInOrganization__B-personOfPTIO:BelongsToHumanOrganization__B-subjectOfBelongsToHumanOrganization:O:HasTopMemberOrEmployee__B-objectOfHasTopMemberOrEmployee "+
        "O O O O HasNationState__B-subjectOfHasNationState:O:ResidesInGPE-spec__B-objectOfResidesInGPE-spec O O O O O O O O O O";
    labels = Arrays.asList(labStr.split(" "));
    ret = KBPTrainingSentsReader.getLabeledSpansFromBIOString(labels, sent);
    System.out.println(ret);
    exp = new String[] {
        "BelongsToHumanOrganization__HoldsThroughout ::: arg1: 2001 (1,1) <-1,-1> ::: 1.000000 ::: ",
                "HasPersonBorn__OccursWithin ::: arg1: 2001 (1,1) <-1,-1> ::: 1.000000 ::: ",
                "PersonTitleInOrganization__HoldsThroughout ::: arg1: 2001 (1,1) <-1,-1> ::: 1.000000 ::: ",
                "AttendsSchool__HoldsThroughout ::: arg1: 2001 (1,1) <-1,-1> ::: 1.000000 ::: ",
                "HasTopMemberOrEmployee__HoldsThroughout ::: arg1: 2001 (1,1) <-1,-1> ::: 1.000000 ::: ",
                "HasSpouse__HoldsThroughout ::: arg1: 2001 (1,1) <-1,-1> ::: 1.000000 ::: ",
                "PersonTitleInOrganization__personOfPTIO ::: arg1: he (2,2) <-1,-1> ::: 1.000000 ::: ",
                "BelongsToHumanOrganization__subjectOfBelongsToHumanOrganization ::: arg1: he (2,2) <-1,-1> ::: 1.000000 ::: ",
                "HasTopMemberOrEmployee__objectOfHasTopMemberOrEmployee ::: arg1: he (2,2) <-1,-1> ::: 1.000000 ::: ",
                "HasNationState__subjectOfHasNationState ::: arg1: CEO (7,7) <-1,-1> ::: 1.000000 ::: ",
                "ResidesInGPE-spec__objectOfResidesInGPE-spec ::: arg1: CEO (7,7) <-1,-1> ::: 1.000000 ::: "};
    assertEquals(sorted(Arrays.asList(exp)), sorted(ret));
  }

  /**
   * Converting through toString lets the beliefs be compared with the expected strings.
   */
  private static List<String> sorted(List<?> l) {
    List<String> ret = new ArrayList<String>();
    for (Object o : l) ret.add(o.toString());
    Collections.sort(ret);
    return ret;
  }
}
