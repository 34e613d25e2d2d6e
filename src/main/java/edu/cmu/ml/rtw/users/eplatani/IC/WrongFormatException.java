/*
 * Checked exception reporting that a string does not match a regular expression; it keeps both so
 * handlers can read them back through regex() and string().
 */
package edu.cmu.ml.rtw.users.eplatani.IC;

public class WrongFormatException extends Exception
{
    private final String regex;
    private final String string;
    
    public WrongFormatException(String regex, String string)
    {
        super("String: "+ string + " doesn't fit regex pattern: " + regex);
        this.regex = regex;
        this.string = string;
    }
    
    public String regex(){return regex;}
    public String string(){return string;}
}
