/*
 * Throwable subclass whose only member besides serialVersionUID is the inner type Unimplemented.
 */
package edu.cmu.ml.rtw.users.mwgreave.util;

public class Exceptions extends Throwable
{

	private static final long serialVersionUID = 1L;

	public class Unimplemented extends Exceptions 
	{
		private static final long serialVersionUID = 1L;
	}

}
