/*
 * Loads a rules file, reads an MLN, adds the relevant rule clauses, and writes the result to the
 * output path.
 */
package edu.cmu.ml.rtw.ontext.ml;

public class PrologFileGenerator
{
	public static void main(String[] args)
	{
		if(args.length < 3)
		{
			System.out.println("Needs input and output file paths");
			return;
		}
		
		try
		{
			// The false and candidate rule paths are passed empty.
			KbRulesManager.loadRulesFile(args[0],"","");
			
			MLN m = new MLN();
			
			m.readMLN(args[1]);
			
			KbRulesManager.addRelevantClausesToMLN(m,false,false);
			
			m.writeMLN(args[2]);
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}
}
