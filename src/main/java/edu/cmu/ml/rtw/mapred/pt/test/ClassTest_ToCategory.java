/*
 * Runs category extraction locally over the configured input file and prints the results, with no
 * Hadoop job involved. Each line is cleaned with literal tag rewrites. It is then tried against
 * every category context from ContextReader, and each found entity is printed with its matched
 * context string.
 */
package edu.cmu.ml.rtw.mapred.pt.test;

import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ContextReader;
import edu.cmu.ml.rtw.mapred.pt.CommonClasses.ObjectToColectStringsToCategory;
import edu.cmu.ml.rtw.mapred.pt.ParserTreatment.HelperMethods;
import edu.cmu.ml.rtw.mapred.pt.misc.TwitterMiningConf;
import edu.cmu.ml.rtw.mapred.pt.ToCategory.Context;
import edu.cmu.ml.rtw.mapred.pt.ToCategory.ContextInTaggedSentence;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ClassTest_ToCategory {

	public static void main (String[] args) throws Exception
	{		
		FileInputStream in;
		BufferedInputStream BR = null;
		String sentenceClueWeb;

		in = new FileInputStream  (new TwitterMiningConf().getInputPath());
		BR = new BufferedInputStream(in);
				
		Scanner scan;
		scan = new Scanner (BR,"UTF-8");		
		// One or more CR or LF characters end a token, so blank lines and Windows line endings
		// yield no empty sentences.
		scan.useDelimiter("[\n\r]+");		
		
		while (scan.hasNext()){
			// All the replacements are literal text, not regexes; they run left to right before
			// duplicate blanks are collapsed.
			sentenceClueWeb = HelperMethods.RemoveDuplicateBlanks(scan.next().replace(",*//PNT tais/LCJ1 como/LCJ2", " tais/LCJ1 como/LCJ2").replace(",*//PNT tais/LADV1 como/LADV2", " tais/LADV1 como/LADV2").replace(",*//PNT tal/LCJ1 como/LCJ2", " tal/LCJ1 como/LCJ2").replace(",*//PNT tal/LADV1 como/LADV2", " tal/LADV1 como/LADV2").replace("LADV2 :*//PNT", "LADV2").replace("LCJ2 :*//PNT", "LCJ2").replace("/PNM .*//PNT", "/PNM").replace("!/PNT", ""));
			ContextReader contextReader = new ContextReader();
			Context context = new Context();

			// A new ContextReader for each sentence restarts the context list, so every context is
			// tried on every sentence; a null return ends the list.
			while ((context = contextReader.getNextContext()) != null)
			{						
				ContextInTaggedSentence cits = new ContextInTaggedSentence(context, sentenceClueWeb);
				
				if (cits.isContextInSentence())
				{
					List<ObjectToColectStringsToCategory> namedEntity = new ArrayList<ObjectToColectStringsToCategory>();
					namedEntity = cits.getNamedEntity();
					if (namedEntity.size() > 0)
					{
						for ( int i = 0; i<namedEntity.size(); i++)
							System.out.println(namedEntity.get(i).getNamedEntity()+"\t"+cits.showStringThatMatchesContext(namedEntity.get(i).getContext(), namedEntity.get(i).getEntityOrientation()));
					}
					namedEntity = null;
				}
				
				cits = null;
				context = null;
				System.gc();
			}

			contextReader = null;
			sentenceClueWeb = null;
			System.gc();
		}
		
		in.close();
		BR.close();
		scan.close();
	}
}
