/*
 * Prints debug text to standard output through the static debug method.
 */
package com.obnotra.karmadbi;

public class Debug
{
	String fn = null;

	public Debug() { }

	public Debug(String fn)
	{
		this.fn = fn;
	}

	public static void debug(String str)
	{
		System.out.println(str);
	}
}
