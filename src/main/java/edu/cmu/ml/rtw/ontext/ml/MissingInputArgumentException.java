/*
 * Signals a required command-line argument that was not supplied, keeping its name and description
 * available separately.
 */
package edu.cmu.ml.rtw.ontext.ml;

public class MissingInputArgumentException extends Exception
{
	private final String argumentMissing;
	
	private final String argumentDescription;
	
	public MissingInputArgumentException(String argumentMissing,String argumentDescription)
	{
		// For example: Required argument -kbPath { Path to the knowledge base file } missing!
		super("Required argument " + argumentMissing + " { " + argumentDescription + " } missing!");
		
		this.argumentDescription = argumentDescription;
		this.argumentMissing = argumentMissing;
	}
	
	public String argumentMissing()
	{
		return(this.argumentMissing);
	}
	
	public String argumentDescription()
	{
		return(this.argumentDescription);
	}
}
