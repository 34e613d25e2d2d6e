package edu.cmu.ml.rtw.ontext.ml;

/**
 * Exception thrown when the {@code string} does not match the input {@code regex}
 */
public class WrongFormatException extends Exception {
	
	private final String regex, string;
	
	/**
	 * Both values are stored unchanged, so callers can report them without parsing the message
	 * text.
	 */
	public WrongFormatException(String regex, String string) {
		super("String: " + string + " doesn't fit regex pattern: " + regex);
		this.regex = regex;
		this.string = string;
	}
	
	public String regex() { return this.regex; }
	public String string() { return this.string; }
	
}
