/*
 * Runs the relation extraction of AllPairs_Relation locally over the configured input file and
 * prints each pair line to standard output instead of counting it. Each line gets the same cleanup
 * as in the mapper and is tried against every relation context from ContextReader.
 */
package edu.cmu.ml.rtw.mapred.pt.test;

import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ContextReader;
import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ObjectToColectSringsToRelation;
import edu.cmu.ml.rtw.mapred.pt.ParserTreatment.HelperMethods;
import edu.cmu.ml.rtw.mapred.pt.misc.TwitterMiningConf;
import edu.cmu.ml.rtw.mapred.pt.ToSemanticRelation.RelationContext;
import edu.cmu.ml.rtw.mapred.pt.ToSemanticRelation.RelationContextInTaggedSentence;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.hadoop.io.Text;

public class ClassTest_ToRelation {

	public static void main (String[] args) throws Exception
	{		
		FileInputStream in;
		BufferedInputStream BR = null;
		String sentenceClueWeb;

		in = new FileInputStream  (new TwitterMiningConf().getInputPath());
		BR = new BufferedInputStream(in);
				
		Scanner scan;
		scan = new Scanner (BR,"UTF-8");		
		// Runs of CR or LF characters separate sentences, so blank lines produce no tokens.
		scan.useDelimiter("[\n\r]+");		
		String A = null;
		String B = null;
		while (scan.hasNext()){
			// The same literal replacement and blank collapsing as in ContextMatcher, so the
			// printed lines match the job's keys.
			sentenceClueWeb = HelperMethods.RemoveDuplicateBlanks(scan.next().replace("/PNM .*//PNT", "/PNM"));
			
			ContextReader contextReader = new ContextReader();
			RelationContext relationContext = new RelationContext();

			// A new reader for each sentence restarts the context list; a null return ends it.
			while ((relationContext = contextReader.getNextRelationContext()) != null)
			{						
		
				RelationContextInTaggedSentence cits = new RelationContextInTaggedSentence(relationContext, sentenceClueWeb);

				if (cits.isContextInSentence())		
				{
					List<ObjectToColectSringsToRelation> namedEntity = new ArrayList<ObjectToColectSringsToRelation>();
					namedEntity = cits.getNamedEntity();
					
					if (namedEntity.size() > 0)
					{
						
						if (B != sentenceClueWeb)
						{
							B = sentenceClueWeb;
						}
						
						// Prints one line per pair with no count, so a repeated pair shows as
						// repeated lines rather than as a summed total.
						for ( int i = 0; i<namedEntity.size(); i++)
							
							System.out.println(new Text(namedEntity.get(i).getNamedEntity_left()+" || "+namedEntity.get(i).getNamedEntity_right() +"\t"+"arg1 "+cits.showStringThatMatchesContextOfRelations(namedEntity.get(i).getRelationContext())+" arg2"));																	
					}
				
					namedEntity = null;
				}
				
				cits = null;
				System.gc();
			}

			relationContext = null;
			contextReader = null;
			sentenceClueWeb = null;
			System.gc();
		}
		
		in.close();
		BR.close();
		scan.close();
	}
}
