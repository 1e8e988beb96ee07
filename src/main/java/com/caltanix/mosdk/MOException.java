/*
 * Checked exception for the SDK, built empty, from a message, or wrapping another exception as its
 * cause.
 */
package com.caltanix.mosdk;

public class MOException extends Exception
{
	private static final long serialVersionUID	= 1L;

	public MOException()
	{
		super();
	}
	
	public MOException(Exception aEx)
	{
		super(aEx);
	}
	
	public MOException(String aDescription)
	{
		super(aDescription);
	}
}
