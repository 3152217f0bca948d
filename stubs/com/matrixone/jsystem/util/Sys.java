package com.matrixone.jsystem.util;

/**
 * Stand-in of the host's system utility, for running the program outside the host.
 */
public class Sys
{
	/**
	 * @return the value of the process environment variable, or null where it is not set
	 */
	public static String getEnv(String name)
	{
		return System.getenv(name);
	}
}
