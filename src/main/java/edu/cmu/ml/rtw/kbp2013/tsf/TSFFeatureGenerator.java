/*
 * Turns tab-separated relation instances into labelled dependency-path feature lines.
 * generateFeatures parses each line's text with CoreNLP and finds the source entity, target entity
 * and temporal expression as token spans in the first sentence. It then reduces each span to one
 * dependency head. Paths between the entity heads and the temporal-expression head yield path,
 * preposition and verb features. These come from the collapsed graph and, optionally, from a copy
 * with coreference edges added. Features build up in one StringBuffer as space-separated
 * NAME=value:1 items and are written as label, tab, features.
 */
package edu.cmu.ml.rtw.kbp2013.tsf;

import edu.cmu.ml.rtw.kbp2013.document.StanfordCoreNLPLoader;
import edu.cmu.ml.rtw.time.utils.ConfigReader;
import edu.cmu.ml.rtw.time.utils.Defaults;
import edu.cmu.ml.rtw.time.utils.IoUtil;
import edu.cmu.ml.rtw.util.Pair;
import edu.stanford.nlp.dcoref.CorefChain;
import edu.stanford.nlp.dcoref.CorefCoreAnnotations;
import edu.stanford.nlp.ling.AbstractCoreLabel;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.IndexedWord;
import edu.stanford.nlp.pipeline.Annotation;
import edu.stanford.nlp.semgraph.SemanticGraph;
import edu.stanford.nlp.semgraph.SemanticGraphCoreAnnotations;
import edu.stanford.nlp.semgraph.SemanticGraphEdge;
import edu.stanford.nlp.trees.GrammaticalRelation;
import edu.stanford.nlp.util.CoreMap;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class TSFFeatureGenerator {
		
	public static void generateFeatures(Hashtable config){
		
		// The config keys file_name, use_multi_anal_feat and feat_file must all be present. The
		// output name gets the flag appended, so feat_file feats with the flag on writes to
		// feats_multi_anal_true.
		String fileName = Defaults.GetValueOrDie(config, "file_name");
		boolean useMultiAnalFeat = Boolean.parseBoolean(Defaults.GetValueOrDie(config, "use_multi_anal_feat"));
		String featFileName = Defaults.GetValueOrDie(config, "feat_file") + "_multi_anal_" + useMultiAnalFeat ;
		// load file to memory
		// get every instance
		// parse the document
		// process the sentence
		// write the file to disk
		try {
			// IOExceptions from opening, reading or writing are printed and swallowed. The inner
			// finally closes the writer even when a runtime exception, such as one from a short
			// input line, escapes.
			BufferedWriter bw = new BufferedWriter(new FileWriter(featFileName));
			try {
			
			ArrayList<String> lines = IoUtil.LoadFile(fileName);
			
			int totalSkipped = 0;
			int lineNum = 0;
			int generated = 0;
			for(String l: lines){
				lineNum++;
				if(lineNum%1000 == 0){
					System.out.println("Processed: " + lineNum + " skipped: " + totalSkipped);
				}
				if(lineNum%6000 == 0){
					break;
				}
				// A line needs at least ten tab fields: 0 is the source entity, 2 the target
				// entity, 5 the temporal expression (only the part before the first @ is kept), 8
				// the label and 9 the text to parse.
				String[] fields = l.split("\t");
				
				String srcEntity = fields[0].trim();
				String trgEntity = fields[2].trim();
				String temporalExp = fields[5].trim().split("@")[0];
				String label = fields[8].trim();
				
				long t0 = System.currentTimeMillis();
				// Only the first parsed annotation and, below, its first sentence are used, so all
				// three spans must lie in that sentence.
				Annotation annotatedDoc = StanfordCoreNLPLoader.parseFromString(fields[9].trim()).get(0);
				long t1 = System.currentTimeMillis();
				
				CoreMap annotatedSentence = getFirstSentenceFromDoc(annotatedDoc);
				SemanticGraph basicDeps = annotatedSentence.get(SemanticGraphCoreAnnotations.BasicDependenciesAnnotation.class);
				List<CoreLabel> tokens = annotatedSentence.get(CoreAnnotations.TokensAnnotation.class);
				
				Pair<Integer, Integer> srcMatches = matchEntity(srcEntity, tokens);
				Pair<Integer, Integer> trgMatches = matchEntity(trgEntity, tokens);
				Pair<Integer, Integer> teMatches = matchEntity(temporalExp, tokens);
				
				Map<Integer, CorefChain> corefChains = annotatedDoc.get(CorefCoreAnnotations.CorefChainAnnotation.class);
				System.out.print("null_coref " + (corefChains == null));
				// matchEntity sets both ends to -1 together, so this drops any instance where one
				// of the three strings does not occur in the sentence.
				if((srcMatches.getLeft() == -1 ||
					srcMatches.getRight() == -1 ||
					trgMatches.getLeft() == -1 ||
					trgMatches.getRight() == -1 ||
					teMatches.getLeft() == -1 ||
					teMatches.getRight() == -1)){
					totalSkipped++;
					System.out.println("    SKIPPING");
					continue;
				}
				System.out.println("    NOT_SKIPPING");
				
				StringBuffer feats = new StringBuffer(); // this should be better integrated with maps
				SemanticGraph collapsedDeps = annotatedSentence.get(SemanticGraphCoreAnnotations.CollapsedDependenciesAnnotation.class);
				
				// Heads are taken from the basic dependency graph but then used as path endpoints
				// in the collapsed and coreference graphs.
				IndexedWord srcEntityHead = getDependencyHead(basicDeps, tokens.get(srcMatches.getLeft()), tokens.get(srcMatches.getRight()));
				IndexedWord trgEntityHead = getDependencyHead(basicDeps, tokens.get(trgMatches.getLeft()), tokens.get(trgMatches.getRight()));
				IndexedWord teHead = getDependencyHead(basicDeps, tokens.get(teMatches.getLeft()), tokens.get(teMatches.getRight()));
				
				// With coreference on, path features are added twice, first from the augmented
				// graph and then from the collapsed one, under the same feature names.
				if(corefChains != null && useMultiAnalFeat){
					SemanticGraph depPlusCoref = combineSemanticGraphs(basicDeps, collapsedDeps, corefChains);
					System.out.println("Edges in collapsedDeps: " + collapsedDeps.edgeCount() + " " + "Edges_in_collapse+coref: " + depPlusCoref.edgeCount());
					addDepdencyPathFeat(feats, depPlusCoref, srcEntityHead, trgEntityHead, teHead); // multi representation unified semantic graph
				}
				
				addDepdencyPathFeat(feats, collapsedDeps, srcEntityHead, trgEntityHead, teHead);
				// Verbs on the path from each entity head to the temporal head become extra
				// features; a null path is ignored by addIntermediateWordFeats.
				addIntermediateWordFeats(feats, collapsedDeps.getShortestUndirectedPathNodes(srcEntityHead, teHead));
				addIntermediateWordFeats(feats, collapsedDeps.getShortestUndirectedPathNodes(trgEntityHead, teHead));
				
				String featStr = feats.toString().trim();
				// Instances that produced no feature are neither written nor counted.
				if(featStr.length() > 0){
					generated++;
					bw.write( label + "\t" + featStr + "\n"); 	
				}
			}
			System.out.println("Total_skipped: " + totalSkipped + " generated_instances: " + generated);
			} finally {
				bw.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}		
	}
	
	/**
	 * Copies every edge of sg, then links each ordered pair of mentions in a chain with a "coref"
	 * edge from the earlier to the later mention. A chain of n mentions adds n(n-1)/2 edges, e.g.
	 * 4 mentions add 6. Only mentions in the first sentence, the one basicDeps holds, are linked;
	 * their heads are looked up in basicDeps by head index.
	 */
	public static SemanticGraph combineSemanticGraphs(SemanticGraph basicDeps, SemanticGraph sg, Map<Integer, CorefChain> coref){
		SemanticGraph retSg = new SemanticGraph();
		for(SemanticGraphEdge sge: sg.edgeIterable()){
			// The copy reuses sg's nodes and relations, so adding coref edges to it leaves sg
			// itself unchanged.
			retSg.addEdge(sge.getGovernor(), sge.getDependent(), sge.getRelation(), sge.getWeight(), false);
		}
		for(Integer ci: coref.keySet()){
			CorefChain cc = coref.get(ci);
			List<CorefChain.CorefMention> mentions = cc.getMentionsInTextualOrder();
			for(int mi=0; mi< mentions.size(); mi++){
				if(mentions.get(mi).sentNum != 1) continue;
				IndexedWord src = basicDeps.getNodeByIndex(mentions.get(mi).headIndex);
				for(int mi2 = mi+1; mi2 < mentions.size(); mi2++){
					if(mentions.get(mi2).sentNum != 1) continue;
					IndexedWord trg = basicDeps.getNodeByIndex(mentions.get(mi2).headIndex);
					retSg.addEdge(src, trg, GrammaticalRelation.valueOf("coref"), 1.0, false);
				}
			}
		}
		return retSg;
		
	}
	
	/**
	 * Only nodes whose part-of-speech tag starts with V, the Penn verb tags such as VBD, add
	 * features: one for the surface word and one for its lemma. Untagged nodes are skipped.
	 */
	public static void addIntermediateWordFeats(StringBuffer feats, List<IndexedWord> nodes){
		if(nodes == null) return;
		for(IndexedWord w: nodes){
			AbstractCoreLabel w2 = w;
			String pos = w2.get(CoreAnnotations.PartOfSpeechAnnotation.class);
			if(pos == null)
				continue;
			if(pos.startsWith("V")){
				feats.append(" VERB=" + w.get(CoreAnnotations.TextAnnotation.class) + ":1");
				feats.append(" VERB_LEMMA=" + w.lemma() + ":1");
			}
		}
		
	}
	
	/**
	 * Each path is rendered by the edge list's toString with all spaces removed, so the whole path
	 * becomes one feature value. A pair with no path found contributes nothing.
	 */
	public static void addDepdencyPathFeat(StringBuffer feats, SemanticGraph sg, IndexedWord srcEntHead, IndexedWord trgEntHead, IndexedWord teHead){
		List<SemanticGraphEdge> edges1 = sg.getShortestUndirectedPathEdges(srcEntHead, teHead);
		if(edges1 != null){
			feats.append(" E1_TE_DEP_PATH=");
			feats.append(edges1.toString().replaceAll(" ","") + ":1");
			addPrepositionEdgeFeat(feats, edges1);
		}
		List<SemanticGraphEdge> edges2 = sg.getShortestUndirectedPathEdges(trgEntHead, teHead);
		if(edges2 != null){
			feats.append(" E2_TE_DEP_PATH=");
			feats.append(edges2.toString().replaceAll(" ","") + ":1");
			addPrepositionEdgeFeat(feats, edges2);
		}
	}
	
	/**
	 * Every edge whose lowercased relation name starts with prep, such as prep_in in collapsed
	 * graphs, adds one PREP_DEP feature. Repeats on a path add repeated features.
	 */
	public static void addPrepositionEdgeFeat(StringBuffer feats, List<SemanticGraphEdge> edges){
		for(SemanticGraphEdge sge: edges){
			String relName = sge.getRelation().toString().trim().toLowerCase();
			if(relName.startsWith("prep")){
				feats.append(" PREP_DEP=");
				feats.append(relName + ":1");
			}
		}
	}
	
	/**
	 * Prefixes each relation with an underscore, so relations nsubj and prep_in give
	 * _nsubj_prep_in, and an empty list gives an empty string.
	 */
	public static String getTypedPath(List<SemanticGraphEdge> edges){
		StringBuffer sb = new StringBuffer();
		for(SemanticGraphEdge sge: edges){
			sb.append("_" + sge.getRelation());
		}
		return sb.toString().trim();
	}
	
	/**
	 * Wraps the first and last tokens of a span as graph nodes and takes their common ancestor in
	 * dg as the span head. If none is found, the last token is used as the head.
	 */
	public static IndexedWord getDependencyHead(SemanticGraph dg, CoreLabel startTok, CoreLabel endTok){
		
		IndexedWord start = new IndexedWord(startTok);
		IndexedWord end = new IndexedWord(endTok);
		IndexedWord hw = dg.getCommonAncestor(start, end);
		if(hw == null){
			return end;
		}
		return hw;
	}
	
	public static CoreMap getFirstSentenceFromDoc(Annotation annDoc){
		List<CoreMap> sentences = annDoc.get(CoreAnnotations.SentencesAnnotation.class);
		return sentences.get(0);
	}
	
	public static void writeInstancesToFile(String featFileName, ArrayList<String> labelFeats){
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(featFileName));
			for(String l: labelFeats){
				bw.write(l+"\n");
			}
			bw.close();
		}catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Finds the leftmost start token and, from it, the shortest run whose texts joined by single
	 * spaces equal entity exactly. It returns the first and last token indexes, or -1 for both
	 * when nothing matches.
	 */
	public static Pair<Integer, Integer> matchEntity(String entity, CoreMap sentence){
		List<CoreLabel> tokens = sentence.get(CoreAnnotations.TokensAnnotation.class);
		StringBuffer sb;
		Pair<Integer, Integer> p = new Pair<Integer, Integer>(-1,-1);
		boolean found = false;
		for(int sti=0; sti<tokens.size(); sti++){
			System.out.println(tokens.get(sti).index() + " " + tokens.get(sti).lemma());
			sb = new StringBuffer();
			for(int eti=sti; eti<tokens.size(); eti++){
				sb.append(" " + tokens.get(eti).get(CoreAnnotations.TextAnnotation.class));
				if(sb.toString().trim().equals(entity)){
					p = new Pair<Integer, Integer>(sti,eti);
					found = true;
					break;
				}
			}
			if(found){
				break;
			}
		}
		return p;
	}
	
	/**
	 * Same search as the sentence version, but spaces are dropped from both sides before
	 * comparing. Tokens U.S. and Army at positions 1 and 2 therefore match entity U.S. Army or
	 * U.S.Army as (1, 2).
	 */
	public static Pair<Integer, Integer> matchEntity(String entity, List<CoreLabel> tokens){
		StringBuffer sb;
		Pair<Integer, Integer> p = new Pair<Integer, Integer>(-1,-1);
		boolean found = false;
		for(int sti=0; sti<tokens.size(); sti++){
			sb = new StringBuffer();
			for(int eti=sti; eti<tokens.size(); eti++){
				sb.append(" " + tokens.get(eti).get(CoreAnnotations.TextAnnotation.class));
				if(sb.toString().trim().replaceAll(" ", "").equals(entity.replaceAll(" ", ""))){
					p = new Pair<Integer, Integer>(sti,eti);
					found = true;
					break;
				}
			}
			if(found){
				break;
			}
		}
		return p;
	}
	
	
	public static void main(String[] args) 
	{
		Hashtable config = ConfigReader.read_config(args);
		generateFeatures(config);
	
	}
}
