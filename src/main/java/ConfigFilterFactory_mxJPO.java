import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.utilities.FilterWhereClauseBuilder;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * This utility serves as factory for dynamic ENOVIA filters. A session filter is created through the
 * CfgDynFiltering program, together with an ENOVIA filter whose where clause refers to it.
 *
 * You can use this utility to:
 * - create session wide filters (init command) and their ENOVIA counterpart filter
 * - release session wide filters and delete their ENOVIA counterpart (release & releaseAll command)
 * - print and help debugging (print & printAll command)
 */
public class ConfigFilterFactory_mxJPO
{
	/**
	 * Name of the program managing the session filters, also used as trace name.
	 */
	private final String _PRGM_NAME_CFGDYNFILTERING = "CfgDynFiltering";

	/**
	* Composition matrix lookup is skipped when the MX_SKIP_COMPOMATRIX environment variable is set.
	*/
	private static final boolean _DeactivateCompositionMatrixFiltering = (null != Sys.getEnv("MX_SKIP_COMPOMATRIX"));


	private static final String CountOrder = "COUNT(true)";
	private static final String ParentMatrixType = "Model";
	private static final String SecondMatrixType = "Hardware Build";
	private static final String MatrixStar = "*";
	private static final String StaticMappingType = "VPMCfgInstanceConfiguration";


	/**
	 * Builds a new instance of ConfigFilterFactory_mxJPO
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param args
	 *            command arguments
	 */
	public ConfigFilterFactory_mxJPO(Context context, String[] args)
	{
	}

	/**
	 * Call this command to create, destroy and print your session filters
	 * 
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param args
	 *            command arguments
	 * @throws Exception
	 *             if the operation fails
	 */
	public String mxMain(Context context, String[] args) throws Exception
	{
		ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "mxMain");
		
		if(_DeactivateCompositionMatrixFiltering)
		{
			ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "######################################################################");
			ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "############ COMPOSITION MATRIX COMPUTATION DEACTIVATED    ############");
			ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "######################################################################");
			
		}
			
		String mode = "default";
		boolean result = true;
		String currentArg = null;

		try
		{
			if (args.length == 0)
			{
				// No argument -> print all filters
				result &= printAll(context);
			}
			else
			{
				// The loop stops at the first command returning false, so commands after a failure
				// are skipped; a thrown exception also stops the loop and propagates.
				for (int idx = 0; idx < args.length && result; )
				{
					// idx is advanced inside each branch by the number of values the command
					// consumes, so a missing value surfaces as an ArrayIndexOutOfBoundsException
					// caught below.
					currentArg = args[idx++];

					if ("init".equalsIgnoreCase(currentArg))
					{
						// New (session) filter
						String filterName = args[idx++];
						List<String> rootpaths = null;
						List<String> binaries = null;
						String sub = null;
						// This inner loop consumes every remaining argument, so init must be the
						// last command on the line; anything after it is read as an init option.
						for (; idx < args.length; ++idx)
						{
							if ("rootpath".equalsIgnoreCase(args[idx]))
							{
								if (null != rootpaths)
								{
									ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
									throw new MatrixException("Arg rootpath already defined");
								}

								// Only the list is created here; the following arguments are
								// collected into it until another keyword switches the collector.
								rootpaths = new ArrayList<String>(args.length);
								sub = args[idx];
							}
							else if ("binary".equalsIgnoreCase(args[idx]))
							{
								if (null != binaries)
								{
									ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
									throw new MatrixException("Arg binary already defined");
								}

								binaries = new ArrayList<String>();
								sub = args[idx];
							}
							else if ("mode".equalsIgnoreCase(args[idx]))
							{
								// mode takes exactly one value; if mode is the last argument,
								// reading it throws ArrayIndexOutOfBoundsException.
								++idx;
								mode = args[idx];
							}
							else if (null != sub)
							{
								// Handle collector
								if ("rootpath".equalsIgnoreCase(sub))
								{
									// Handle rootpath
									rootpaths.add(args[idx]);
								}
								else if ("binary".equalsIgnoreCase(sub))
								{
									binaries.add(args[idx]);
								}
							}
							else if (3 == args.length || 5 == args.length)
							{
								// Unboxed parameter instead of being named
								binaries = Arrays.asList(new String[] { args[idx] });
							}
							else
							{
								ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
								throw new MatrixException("Unexpected arg: " + args[idx]);
							}
						}

						// A "binary" keyword with no following value leaves an empty list, which
						// is rejected here rather than passed on to init.
						if (null != binaries && binaries.isEmpty())
						{
							ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
							throw new MatrixException("Unexpected binary arg without value");
						}

						result &= init(context, filterName, rootpaths, binaries, mode);
					}
					else if ("release".equalsIgnoreCase(currentArg))
					{
						// Clean up when done
						result &= release(context, args[idx++]);
					}
					else if ("releaseAll".equalsIgnoreCase(currentArg))
					{
						// Clean up all filters
						result &= releaseAll(context);
					}
					else if ("print".equalsIgnoreCase(currentArg))
					{
						// Print exactly one filter
						result &= print(context, args[idx++]);
					}
					else if ("printAll".equalsIgnoreCase(currentArg))
					{
						// Print all registered filter
						result &= printAll(context);
					}
					else
					{
						ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
						throw new MatrixException("Unknown command : " + currentArg);
					}
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException exception)
		{
			// The exception is traced with the command being parsed and rethrown unchanged, so
			// callers still see the original exception type.
			ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "Wrong number of arguments for command : " + currentArg + " - " + exception.toString().trim());
			ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
			throw exception;
		}

		ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
		// The result is returned as the text "TRUE" or "FALSE", not as a boolean.
		return result ? "TRUE" : "FALSE";
	}
	
	
	
	/**
	* check if there are static mapping in the DB
	*
	*/
	private boolean isThereAtLeastOneStaticMapping(Context context) throws MatrixException
	{
		
		ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "isThereAtLeastOneStaticMapping");
		
		
		String selectCount;
		boolean atLeastOneStaticMappingExists;
		
		// Counts every object of the static mapping type with any name and revision; the MQL
		// result is compared as text.
		selectCount= MqlUtil.mqlCommand(context, "eval expr $1 on temp query bus $2 $3 $4",true, new String[] { CountOrder, StaticMappingType, MatrixStar, MatrixStar });
		ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "selectCount on Static Mapping : " + selectCount);
		
		// Only the exact text "0" means none; any other output, including a count with extra
		// whitespace, is treated as at least one.
		if(selectCount.equals("0"))
		{
			atLeastOneStaticMappingExists = false;
			ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "No VPMCfgInstanceConfiguration in the database, no static mapping");
		}
		else
		{
			atLeastOneStaticMappingExists = true;
			ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "There are " + selectCount + " static mapping in the database (VPMCfgInstanceConfiguration)");
		}
		
		ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "atLeastOneStaticMappingExists : " + atLeastOneStaticMappingExists);
		
		ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
		return atLeastOneStaticMappingExists;
	}
	
	
	/**
	* check if there composition matrix in the DB
	*/
	private boolean isThereAtLeastOneCompositionMatrixExists(Context context) throws MatrixException
	{
		
		ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "isThereAtLeastOneCompositionMatrixExists");
		
		String selectExistence;
		boolean atLeastOneCompositionMatrixExists;
		
		atLeastOneCompositionMatrixExists = false;
		// When MX_SKIP_COMPOMATRIX is set, no query runs and the method always reports false.
		if (!_DeactivateCompositionMatrixFiltering) 
		{
			String typeArg01 = "connection";
			String selectableArg04 = "physicalid";
			// 1    
			String relationArg01 = "Child Composition Binary";
			// Each query is limited to one connection, so an empty result means no connection of
			// that relationship type exists; the three types are checked in order and the first
			// hit ends the search.
			selectExistence= MqlUtil.mqlCommand(context, "query $1 type $2 limit 1 select $3",true, new String[] { typeArg01, relationArg01, selectableArg04 });
			ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "selectExistencePCB01 : " + selectExistence);
			
			if(selectExistence == null || selectExistence.isEmpty())
			{
				// 2
				String relationArg02 = "Parent Composition Binary";
				selectExistence= MqlUtil.mqlCommand(context, "query $1 type $2 limit 1 select $3",true, new String[] { typeArg01, relationArg02, selectableArg04 });
				ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "selectExistencePCB02 : " + selectExistence);
				
				if(selectExistence == null || selectExistence.isEmpty())
				{
					// 3
					String relationArg03 = "Manufacturing Plan Breakdown";
					selectExistence= MqlUtil.mqlCommand(context, "query $1 type $2 limit 1 select $3",true, new String[] { typeArg01, relationArg03, selectableArg04 });
					ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "selectExistencePCB03 : " + selectExistence);
					
					if(selectExistence != null && !selectExistence.isEmpty())
					{
						atLeastOneCompositionMatrixExists = true;
						ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "there is at least one " + relationArg03 +  " in the database");
					}
				}
				else
				{
					atLeastOneCompositionMatrixExists = true;
					ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "there is at least one " + relationArg02 +  " in the database");
				}
			}
			else
			{
				atLeastOneCompositionMatrixExists = true;
				ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "there is at least one " + relationArg01 +  " in the database");
			}
		}

		ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "AtLeastOneCompositionMatrixExists : " + atLeastOneCompositionMatrixExists);
		
		ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
		return atLeastOneCompositionMatrixExists;
	}
	

	/**
	 * Creates the session filter and its ENOVIA counterpart filter
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param filterName
	 * @param rootpaths
	 * @param binaries
	 * @param mode
	 * @return true on success
	 * @throws Exception
	 */
	private boolean init(Context context, String filterName, List<String> rootpaths, List<String> binaries, String mode) throws Exception
	{
		ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "init");
		ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "filterName : " + filterName);

		
		MQLCommand mql = new MQLCommand();
		mql.open(context);
				
		// Create the session filter through the CfgDynFiltering program
		final String COMMAND = "execute program";

		
		// Test if there are static mapping or/and composition matrices in the DB
		boolean atLeastOneStaticMappingExists = isThereAtLeastOneStaticMapping(context);
		// Both checks run before the session filter is created, so their MQL queries do not run in
		// between the two filter creation steps.
		boolean atLeastOneCompositionMatrixExists = isThereAtLeastOneCompositionMatrixExists(context);
		
		
		List<String> arguments = new ArrayList<String>();
		arguments.add(_PRGM_NAME_CFGDYNFILTERING);
		arguments.add("init");
		arguments.add(filterName);
		if (null != rootpaths && !rootpaths.isEmpty())
		{
			arguments.add("rootpath");
			arguments.addAll(rootpaths);
		}
		if (null != binaries && !binaries.isEmpty())
		{
			arguments.add("binary");
			arguments.addAll(binaries);
		}
		// Builds one positional placeholder per argument, e.g. five arguments give "execute
		// program $1 $2 $3 $4 $5;".
		StringBuffer buffer = new StringBuffer(COMMAND);
		for (int idx = 1; idx <= arguments.size(); ++idx)
		{
			buffer.append(" $");
			buffer.append(idx);
		}
		buffer.append(";");
		
		// The session filter must exist before the where clause is built, because a %filterId%
		// placeholder is resolved from the registered session below.
		if (!mql.executeCommand(context, buffer.toString(), arguments))
		{
			ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
			throw new MatrixException("Execute program " + _PRGM_NAME_CFGDYNFILTERING + " init fail: " + mql.getError().trim());
		}
		
		// Create the ENOVIA filter with the computed where clause
		final String FILTER_COMMANDS = "add filter $1 appliesto rel both type $2 where $3";
		try
		{
			String whereClause = buildFilterWhereClause(context, filterName, binaries, atLeastOneStaticMappingExists, atLeastOneCompositionMatrixExists, mode);
			ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "[CFG][Factory] Filter Where Clause : " + whereClause);
			// "*" makes the filter apply to every relationship type.
			String[] argsAddFilter = {filterName, "*", whereClause};
			
			if (!mql.executeCommand(context, FILTER_COMMANDS, argsAddFilter))
			{
				ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
				throw new MatrixException("Unable to add filter " + filterName + ": " + mql.getError().trim());
			}
		}
		catch (Exception e)
		{
			// If this step fails, the session filter created above is released, so that no stale session stays.
			mql.executeCommand(context, "execute program $1 $2 $3;", new String[] { _PRGM_NAME_CFGDYNFILTERING, "release", filterName });
			throw e;
		}
		ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
		return true;
	}
	
	
	/**
	* build the where clause of the filter
	*
	* @param context
	*            the eMatrix <code>Context</code> object
	* @param filterName
	* @param binaries
	* @param atLeastOneStaticMappingExists
	* @param atLeastOneCompositionMatrixExists
	* @param mode
	* @return WhereClause, String of the where clause
	*/
	private String buildFilterWhereClause(Context context, String filterName, List<String> binaries, boolean atLeastOneStaticMappingExists, boolean atLeastOneCompositionMatrixExists, String mode)
	   throws MatrixException {
		String whereClause = FilterWhereClauseBuilder.buildFilterWhereClause(context, filterName, binaries, atLeastOneStaticMappingExists, atLeastOneCompositionMatrixExists,mode);
		// replaceAll treats its arguments as regular expressions, so a replacement containing "$"
		// or "\" would be interpreted rather than copied literally.
		if(whereClause.contains("%filterId%")) {
			// Assumes the session for filterName was registered by the init call; if it is absent,
			// get returns null and this line throws NullPointerException.
			whereClause = whereClause.replaceAll("%filterId%",CfgDynFiltering_mxJPO._mapSessions.get(filterName).getInputFilterId(context));
		}
		return whereClause;
	}


	/**
	 * Releases the session filter and deletes its ENOVIA counterpart
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param filterName
	 * @return true on success
	 * @throws MatrixException
	 */
	private boolean release(Context context, String filterName) throws MatrixException
	{
		ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "release");
		MatrixException exception = null;
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		
		// 1. Release the filter
		final String COMMAND = "execute program $1 $2 $3;";
		// A failed release does not stop the delete step; the filter is still removed from the
		// database.
		if (!mql.executeCommand(context, COMMAND, new String[] { _PRGM_NAME_CFGDYNFILTERING, "release", filterName }))
		{
			ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "Unable to release filter session " + filterName);
			exception = new MatrixException(mql.getError().trim());
		}
		// 2. Remove the filter from the database
		if (!mql.executeCommand(context, "delete filter $1;", new String[] { filterName }))
		{
			ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "Unable to delete filter " + filterName);
			// When both steps fail, only the first error is kept and thrown.
			if (null == exception)
			{
				exception = new MatrixException(mql.getError().trim());
			}
		}
		if (null != exception)
		{
			ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
			throw exception;
		}
		ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
		return true;
	}


	/**
	 * Releases all session filters
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @return true
	 * @throws MatrixException
	 */
	private boolean releaseAll(Context context) throws MatrixException
	{
		ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "releaseAll");
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		
		// Release all filters
		final String COMMAND = "execute program $1 $2;";
		// The outcome of the command is ignored; this always returns true and deletes no ENOVIA
		// filters.
		mql.executeCommand(context, COMMAND, new String[] { _PRGM_NAME_CFGDYNFILTERING, "releaseAll" });
		ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
		return true;
	}


	/**
	 * Prints one session filter
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @param filterName
	 * @return true
	 * @throws Exception
	 */
	private boolean print(Context context, String filterName) throws Exception
	{
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		final String COMMAND = "execute program $1 $2 $3;";
		// Unlike the other commands, print and printAll do not trace entry and exit, and ignore
		// the command outcome.
		mql.executeCommand(context, COMMAND, new String[] { _PRGM_NAME_CFGDYNFILTERING, "print", filterName });
		return true;
	}


	/**
	 * Prints all session filters
	 *
	 * @param context
	 *            the eMatrix <code>Context</code> object
	 * @return true
	 * @throws Exception
	 */
	private boolean printAll(Context context) throws Exception
	{
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		final String COMMAND = "execute program $1 $2;";
		mql.executeCommand(context, COMMAND, new String[] { _PRGM_NAME_CFGDYNFILTERING, "printAll" });
		return true;
	}
}
