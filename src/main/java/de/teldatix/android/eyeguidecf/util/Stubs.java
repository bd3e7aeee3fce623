package de.teldatix.android.eyeguidecf.util;

/**
 * stubbed out hooks that do nothing
 */
public class Stubs
{
	/**
	 * Empty hook; calling it has no effect.
	 */
	public static void reset()
	{
	}
	
	public static void flush()
	{
	}
	
	/**
	 * Always returns null.
	 */
	public static String getPlaceholder()
	{
		return null;
	}
}
