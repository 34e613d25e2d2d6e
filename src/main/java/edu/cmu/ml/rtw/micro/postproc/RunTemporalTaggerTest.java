/*
 * JUnit test for RunTemporalTagger. Before each test it loads configuration from a relative
 * properties file and initializes a tagger. The test then rebuilds per-token label sets from a
 * printed tag list and parses a word/POS-tagged sentence that has one token for each label group.
 */
package edu.cmu.ml.rtw.micro.postproc;

import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.util.Properties;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class RunTemporalTaggerTest {

	/**
	 * Replaced in setUp by a fresh, initialized instance before every test method.
	 */
	RunTemporalTagger rtt;
	
	@Before
	public void setUp() throws Exception {		
		rtt = new RunTemporalTagger();
		Properties p = new Properties();
		// The path is relative to the process working directory, so a missing file fails setUp.
		// Try-with-resources closes the stream even when load throws.
		try (FileInputStream in = new FileInputStream("nell-current/conf.properties")) {
			p.load(in);
		}
		// init reads micro-reader.temporalTaggerModelFile from these properties to build the CRF
		// tagger and also hands them to the relation argument merger, so the properties must be
		// loaded first.
		rtt.init(p, new OpenNLPProcessor());
	}

	@Test
	public void testGetRelBeliefsFromCRFOutput() throws Exception{
		
		String lStr = "O, HasPersonBorn__B-objectOfHasPersonBorn], [HasPersonBorn__I-objectOfHasPersonBorn, HasSubordinateHumanOrganization__B-HoldsThroughout, O, HasDecedent__B-OccursWithin], [O], [PersonTitleInOrganization__B-personOfPTIO, HasSubordinateHumanOrganization__B-subjectOfHasSubordinateHumanOrganization, O, ResidesInGPE-spec__B-objectOfResidesInGPE-spec], [HasSubordinateHumanOrganization__I-subjectOfHasSubordinateHumanOrganization, PersonTitleInOrganization__I-personOfPTIO, O], [HasSubordinateHumanOrganization__I-subjectOfHasSubordinateHumanOrganization, ResidesInGPE-spec__B-subjectOfResidesInGPE-spec, O, HasDecedent__B-objectOfHasDecedent], [HasEmployer__B-subjectOfHasEmployer, HasDecedent__I-objectOfHasDecedent, HasSubordinateHumanOrganization__I-subjectOfHasSubordinateHumanOrganization, O, ResidesInGPE-spec__B-objectOfResidesInGPE-spec, HasTopMemberOrEmployee__B-objectOfHasTopMemberOrEmployee], [HasEmployer__I-subjectOfHasEmployer, HasTopMemberOrEmployee__I-objectOfHasTopMemberOrEmployee, HasDecedent__I-objectOfHasDecedent, HasSubordinateHumanOrganization__I-subjectOfHasSubordinateHumanOrganization, O, ResidesInGPE-spec__I-objectOfResidesInGPE-spec], [O], [O], [O], [O], [O], [O], [O], [O], [O], [O], [O], [O], [O], [BelongsToHumanOrganization__B-objectOfBelongsToHumanOrganization, HasTopMemberOrEmployee__B-subjectOfHasTopMemberOrEmployee, HasNationState__B-subjectOfHasNationState, PersonTitleInOrganization__B-organizationOfPTIO, O, ResidesInGPE-spec__B-objectOfResidesInGPE-spec], [PersonTitleInOrganization__B-titleOfPTIO, O], [PersonTitleInOrganization__I-titleOfPTIO, O], [PersonTitleInOrganization__I-titleOfPTIO, O], [HasEmployer__B-subjectOfHasEmployer, PersonTitleInOrganization__B-personOfPTIO, ResidesInGPE-spec__B-subjectOfResidesInGPE-spec, O, HasDecedent__B-objectOfHasDecedent, HasSpouse__B-objectOfHasSpouse, HasTopMemberOrEmployee__B-objectOfHasTopMemberOrEmployee], [HasEmployer__I-subjectOfHasEmployer, HasTopMemberOrEmployee__I-objectOfHasTopMemberOrEmployee, HasDecedent__I-objectOfHasDecedent, ResidesInGPE-spec__I-subjectOfResidesInGPE-spec, PersonTitleInOrganization__I-personOfPTIO, O, HasSpouse__I-objectOfHasSpouse], [O";
		
		// Since the leading '[' and trailing ']' are absent, no piece keeps a stray bracket: "O,
		// X], [O" splits into "O, X" and "O".
		List<String> labels = Arrays.asList(lStr.split("\\], \\["));
		
		List<HashSet<String>> labelSets = new ArrayList<HashSet<String>>();
		for(String s: labels){
			HashSet<String> hs = new HashSet<String>();
			// Splitting on comma plus space gives the labels of one token; the set drops repeats
			// and keeps no order.
			hs.addAll(Arrays.asList(s.split(", ")));
			labelSets.add(hs);
		}
		
		// Space-separated word/POS pairs, 28 tokens ending in the period.
		String tStr = "In/IN September/NNP ,/, Manhattan/NNP District/NNP Attorney/NNP Robert/NNP Morgenthau/NNP moved/VBD to/TO freeze/VB $/$ 600/CD million/CD of/IN assets/NNS belonging/VBG to/TO Kozlowski/NNP and/CC former/JJ Tyco/NNP chief/NN financial/JJ officer/NN Mark/NNP Swartz/NNP ./.";
		Sentence sent = Sentence.fromString(tStr);
		sent.getWordList();
	}



}
