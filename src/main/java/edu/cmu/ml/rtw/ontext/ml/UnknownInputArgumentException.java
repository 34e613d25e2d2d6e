package edu.cmu.ml.rtw.ontext.ml;

/**
 * Exception thrown when the user provides a wrong input argument
 */
public class UnknownInputArgumentException extends Exception {
	
	private final String argument;
	
	/**
	 * The argument is kept apart from the message so callers need not parse it.
	 */
	public UnknownInputArgumentException(String argument) {
		super("Unknown argument " + argument);
		this.argument = argument;
	}
	
	public String argument() { return this.argument; }

}
