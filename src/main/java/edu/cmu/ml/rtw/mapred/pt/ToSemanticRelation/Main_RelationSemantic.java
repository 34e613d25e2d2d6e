package edu.cmu.ml.rtw.mapred.pt.ToSemanticRelation;

import edu.cmu.ml.rtw.mapred.pt.misc.Log;

public class Main_RelationSemantic
{	
	public static void main (String[] args)	throws Exception
	{
		// Exceptions from job setup are logged and printed, not rethrown.
		try
		{
		AllPairs_Relation.buildAllPairs();	
		}
		catch(Exception e)
		{
			Log.send("\nError on handling options");
			e.printStackTrace();
		}
	}
}
