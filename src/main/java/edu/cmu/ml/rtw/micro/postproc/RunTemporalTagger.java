package edu.cmu.ml.rtw.micro.postproc;

import edu.cmu.ml.rtw.micro.core.Belief;
import edu.cmu.ml.rtw.micro.core.Ontology;
import edu.cmu.ml.rtw.micro.core.Sentence;
import edu.cmu.ml.rtw.micro.core.Span;
import edu.cmu.ml.rtw.micro.io.KBPTrainingBeliefsWriter;
import edu.cmu.ml.rtw.micro.io.KBPTrainingSentsReader;
import edu.cmu.ml.rtw.micro.main.MicroReaderResult;
import edu.cmu.ml.rtw.micro.nary.KBPMultiCRFTagger;
import edu.cmu.ml.rtw.micro.nary.KBPTemporalTagger2;
import edu.cmu.ml.rtw.micro.nary.RelationArgMerger;
import edu.cmu.ml.rtw.nlp.OpenNLPProcessor;
import edu.cmu.ml.rtw.util.Properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Tags every sentence with a CRF, merges tagged spans into relation beliefs, and adds those
 * beliefs to the result. Each argument also gets a category belief, and roles and predicates get
 * namespace prefixes.
 */
public class RunTemporalTagger implements PostProcessor{
	static Logger log = Logger.getLogger(RunTemporalTagger.class);

	KBPMultiCRFTagger tt;
	RelationArgMerger ram;
	
	
	public void init(Properties p, OpenNLPProcessor nlp){
		
		// The model path comes from micro-reader.temporalTaggerModelFile. postProcess uses tt and
		// ram, so this must run first.
		tt = new KBPMultiCRFTagger(p.get("micro-reader.temporalTaggerModelFile"), nlp);
		ram = new RelationArgMerger();
		ram.init(p);
		
	}
	
	public void postProcess(MicroReaderResult mrr){
		List<Belief> allRelBeliefs = new ArrayList<>();
		
		// Beliefs from all sentences are collected first. Filtering and namespacing happen in a
		// second pass over the whole list.
		for(Sentence sent : mrr.doc.getSentences()){
			String sentStr = sent.toShortString();
			log.debug("looking for temporal args in: " + sentStr);
			List<String> tokList = KBPTemporalTagger2.String2List(sentStr);
			String bioStr;
			try {
				// The BIO string is sized to the tagger's own token count, so the features line up
				// with the tokens being tagged.
				bioStr = KBPTrainingBeliefsWriter.mrrToBIOString(mrr, sent, tokList.size());
			} catch (Exception e) {
				// One failing sentence aborts the whole document rather than being skipped.
				throw new RuntimeException("error creating BIO string for: " + mrr, e);
			}
			
			log.debug("micro-feats: " + bioStr);
			ArrayList<HashSet<String>> labels = tt.tagSentence(sentStr,  bioStr);
			log.debug("tt labels: ");
			List<Belief> labeledSpans = KBPTrainingSentsReader.getLabeledSpansFromBIOStringSet(labels, sent);
			
			for(Belief b: labeledSpans)
				log.debug("span labeled by CRF: " + b);
			
			// Each entry holds the beliefs built for one relation in this sentence; only the
			// values are kept.
			HashMap<String, List<Belief>> rel2FinalBeliefsMap = ram.constructRelInstance(labeledSpans, sent);
			
			for(List<Belief> l : rel2FinalBeliefsMap.values())
				allRelBeliefs.addAll(l);
			
			
		}
	
		//we will transform the relation Beliefs to fit in with the rest of NELL
		//and then add them to the mrr
		
		for(Belief b : allRelBeliefs){
			//we just change the types and namespaces and add it to the mrr

			Map<String, String> argTypes = Ontology.kbpArgTypes.get(b.getPredicate());
			//null involves a relation that TT doesn't care about
			if (argTypes == null)
			{
			    continue;
			}
			
			// A HasNationState belief survives only if its first argument already has a category
			// belief with predicate "country". An argument with no category beliefs at all is
			// dropped as well.
			if(b.getPredicate().equals("HasNationState")){ //special case for HasNationState
				List<Belief> l = mrr.categoryBeliefs.get(b.getArg(0));
				if (l == null)
				{
				    continue;
				}
				
				boolean found = false;
				for(Belief cb :l){
					log.debug("category belief for HasNationState: " + cb);
					if(cb.getPredicate().equals("country"))
					{
					    found = true;
                        break;
					}
				}
				//even though TT found it. we will only allow it if NELL does
				if (!found)
				{
				    continue;
				}
			}
			
			List<Span> args = b.getArgs();
			List<String> argRoles = b.getArgRoles();
			// Keyed by the whole argument span list, so beliefs over the same arguments share one
			// list.
			List<Belief> bels = mrr.relationBeliefs.get(args);
			if (bels == null)
			{
				bels = new ArrayList<>();
				mrr.relationBeliefs.put(args, bels);
			}
			// The same object gets the eru: predicate prefix after this, so the stored belief
			// carries the prefixed name.
			bels.add(b);

			//now we want to add belief for referent span type
			log.debug("adding category beliefs for args of: " + b);
			for(int i=0;i<args.size();i++){ 
				Span arg = args.get(i);
				// The bare role is needed here: argTypes is keyed by unprefixed roles, and the
				// category belief below also uses the bare role.
				String role = argRoles.get(i);
				String type = "kbp:"+argTypes.get(role);
				// Time roles get "t:" and all others "eru:", e.g. HoldsThroughout becomes
				// t:HoldsThroughout and subjectOfHasEmployer becomes eru:subjectOfHasEmployer.
				String namespace = role.startsWith("Occurs") || role.startsWith("Clipped") || role.startsWith("Holds") ? "t:" : "eru:";
				argRoles.set(i,namespace+role); //TODO this is hackish
				
				List<Belief> l = mrr.categoryBeliefs.get(arg);
				if (l == null)
				{
					l = new ArrayList<>();
					mrr.categoryBeliefs.put(arg, l);
				}
				// Each argument gets a category belief with the relation's score and sentence.
				l.add(new Belief(type, Arrays.asList(arg), Arrays.asList(role), b.getScore(), b.getSent(), null));
			}
			//fix the namespace of the relation pred
			b.setPredicate("eru:"+b.getPredicate());
		}
	}
}
