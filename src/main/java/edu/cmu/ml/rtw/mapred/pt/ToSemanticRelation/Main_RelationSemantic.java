package edu.cmu.ml.rtw.mapred.pt.ToSemanticRelation;

import edu.cmu.ml.rtw.mapred.pt.misc.Log;

public class Main_RelationSemantic
{	
	public static void main (String[] args)	throws Exception
	{
		// Exceptions from job setup are logged and printed, and the program exits with status 1.
		try
		{
		AllPairs_Relation.buildAllPairs();	
		}
		catch(Exception e)
		{
			Log.send("\nError on handling options");
			e.printStackTrace();
			System.exit(1);
		}
	}
}
