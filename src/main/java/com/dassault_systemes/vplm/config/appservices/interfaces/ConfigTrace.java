package com.dassault_systemes.vplm.config.appservices.interfaces;

/**
 * Traces of the configuration programs, one line each on standard error, led by the trace name.
 */
public class ConfigTrace
{
	/**
	 * Traces the entry in a method
	 *
	 * @param name
	 *            the trace name
	 * @param method
	 *            the method entered
	 */
	public static void TraceIn(String name, String method)
	{
		Trace(name, "> " + method);
	}

	/**
	 * Traces a message
	 *
	 * @param name
	 *            the trace name
	 * @param message
	 *            the message
	 */
	public static void Trace(String name, String message)
	{
		// This writes to standard error, so it never mixes into what print writes to standard
		// output. Example: "[CfgDynFiltering] > mxMain".
		System.err.println("[" + name + "] " + message);
	}

	/**
	 * Traces the way out of the method last entered
	 *
	 * @param name
	 *            the trace name
	 */
	public static void TraceOut(String name)
	{
		// No method is named here, so entry and exit lines pair up only by nesting.
		Trace(name, "<");
	}
}
