/*
 * Parses command-line arguments for a single shared instance. Flags are registered with addFlag
 * into a map that holds each flag's default, description, mandatory mark and current value.
 * parseInput compiles the two regexes at call time, so setFlagRegex and setNonFlagsArgsRegex must
 * run before it; it assigns each flag the argument that follows it and joins all other arguments
 * under the empty key. validateInput then checks mandatory flags, and get reads the values.
 */
package edu.cmu.ml.rtw.ontext.ml;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputParser
{
	// Private constructor for the singleton design pattern.
	private InputParser ()	{	}
	
	private static final InputParser singletonInstance = new InputParser();
	
	public static InputParser getInstance ()
	{
		return singletonInstance;
	}
	
	private String flagRegex = "^-.*" ;
	private String nonFlagsArgsRegex = ".*" ;
	private Pattern inputFlag = null;
	private Pattern nonFlags = null;
	
	public String flagRegex ()
	{
		return flagRegex;
	}
	
	public void setFlagRegex (String s)
	{
		flagRegex = s;
	}
	
	public String nonFlagsArgsRegex ()
	{
		return nonFlagsArgsRegex;
	}
	
	public void setNonFlagsArgsRegex (String s)
	{
		nonFlagsArgsRegex = s;
	}
	
	private HashMap<String, InputData> inputFlags = new HashMap<String, InputData>();
	
	/**
	 * Registering the same flag again replaces its entry and resets its current value to the new
	 * default.
	 */
	public void addFlag (String flag, String defaultValue, String description, boolean mandatory)
	{
		InputData inputData = new InputData(defaultValue, description, mandatory);
		inputFlags.put(flag, inputData);
	}
	
	public void setFlagValue (String flag, String value) throws UnknownInputArgumentException
	{
		if (inputFlags.containsKey(flag))
		{
			inputFlags.get(flag).setCurrentValue(value);
		}
		else
		{
			throw new UnknownInputArgumentException(flag);
		}
	}
	
	public String get (String flag) throws UnknownInputArgumentException
	{
		if (inputFlags.containsKey(flag))
		{
			return inputFlags.get(flag).currentValue();
		}
		else
		{
			throw new UnknownInputArgumentException(flag);
		}
	}
	
	public void parseInput (String [] args) throws UnknownInputArgumentException
	{
		// The empty key collects positional arguments; re-registering it on each call clears
		// earlier ones, and get("") throws before the first call.
		inputFlags.put("", new InputData("", "", false));
		
		inputFlag = Pattern.compile(flagRegex);
		nonFlags = Pattern.compile(nonFlagsArgsRegex);
		
		for (int i = 0; i < args.length; ++i)
		{
			Matcher matcher = inputFlag.matcher(args[i]);
			
			// With the default regex, any argument starting with '-' must be a registered flag or
			// parsing throws.
			if (matcher.matches())
			{
				if (inputFlags.containsKey(args[i]))
				{
					// The next argument is taken as the value even if it looks like a flag, so "-a
					// -b" sets -a to "-b"; a flag in last position gets "".
					if (i+1 < args.length)
					{
						InputData data = inputFlags.get(args[i]);
						data.setCurrentValue(args[++i]);
					}
					else
					{
						inputFlags.get(args[i]).setCurrentValue("");
					}
				}
				else
				{
					throw new UnknownInputArgumentException(args[i]);
				}
			}
			else
			{
				if (nonFlags.matcher(args[i]).matches())
				{
					// Each positional argument is appended after a comma, so "x y" yields ",x,y".
					inputFlags.get("").setCurrentValue(inputFlags.get("").currentValue() + "," + args[i]);
				}
				else
				{
					throw new UnknownInputArgumentException(args[i]);
				}
			}
		}
	}
	
	public void validateInput () throws MissingInputArgumentException
	{
		for (String key : inputFlags.keySet())
		{
			// A mandatory flag with a non-empty default passes even when absent from the
			// arguments; HashMap order decides which missing flag is reported.
			if (inputFlags.get(key).mandatory && inputFlags.get(key).currentValue().isEmpty())
			{
				throw new MissingInputArgumentException (key, inputFlags.get(key).description());
			}
		}
	}
	
	public void printDescriptions ()
	{
		// Flags print in HashMap iteration order, not in the order they were registered.
		for (String s : inputFlags.keySet())
		{
			if (s.isEmpty())
				continue;
			
			System.out.println(s + (inputFlags.get(s).mandatory() ? "(CANNOT be empty):" : ""));
			System.out.println("\tDEFAULT: " + inputFlags.get(s).defaultValue());
			System.out.println("\tDESCRIPTION: " + inputFlags.get(s).description());
		}
	}
	
	private class InputData
	{
		private String defaultValue;
		private String description;
		private String currentValue;
		private boolean mandatory;
		
		public InputData (String defaultValue, String description, boolean mandatory)
		{
			this.defaultValue = defaultValue;
			this.description = description;
			this.mandatory = mandatory;
			
			// The current value starts as the default until parseInput or setFlagValue replaces
			// it.
			this.currentValue = defaultValue;
		}
		
		public String defaultValue ()
		{
			return defaultValue;
		}
		
		public String description ()
		{
			return description;
		}
		
		public boolean mandatory ()
		{
			return mandatory;
		}
		
		public String currentValue ()
		{
			return currentValue;
		}
		
		public void setCurrentValue (String s)
		{
			currentValue = s;
		}
	}
	
}
