import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This program manages the session filters, by name, for the life of the session. ConfigFilterFactory
 * creates, releases and prints them through it, and puts their input filter id in the where clause
 * of their host filter.
 */
public class CfgDynFiltering_mxJPO
{
	/**
	 * Trace name.
	 */
	private final String _PRGM_NAME = "CfgDynFiltering";

	/**
	 * The session filters by name.
	 */
	public static final Map<String, SessionFilter> _mapSessions = new LinkedHashMap<String, SessionFilter>();

	/**
	 * One session filter: its root paths, its binaries and its input filter id.
	 */
	public static class SessionFilter
	{
		private final List<String> _rootpaths = new ArrayList<String>();
		private final List<String> _binaries = new ArrayList<String>();
		/**
		 * Made once, when the filter is built. A name released and then inited again gets a new
		 * id.
		 */
		private final String _inputFilterId = UUID.randomUUID().toString();

		/**
		 * @param context
		 *            the host <code>Context</code> object
		 * @return the unique id of this session filter, made when it was created
		 */
		public String getInputFilterId(Context context)
		{
			// The context is not used. This always returns the id fixed when the filter was built.
			return _inputFilterId;
		}
	}

	/**
	 * Builds a new instance of CfgDynFiltering_mxJPO
	 *
	 * @param context
	 *            the host <code>Context</code> object
	 * @param args
	 *            command arguments
	 */
	public CfgDynFiltering_mxJPO(Context context, String[] args)
	{
	}

	/**
	 * Call this command to register, release and print the session filters:
	 * init NAME [rootpath P...] [binary B...], release NAME, releaseAll, print NAME, printAll
	 *
	 * @param context
	 *            the host <code>Context</code> object
	 * @param args
	 *            command arguments
	 * @return "TRUE"
	 * @throws Exception
	 *             if the operation fails
	 */
	public String mxMain(Context context, String[] args) throws Exception
	{
		// Every throw below calls TraceOut first, so each "> mxMain" trace line is matched by a
		// "<" line.
		ConfigTrace.TraceIn(_PRGM_NAME, "mxMain");
		// No arguments at all throws ArrayIndexOutOfBoundsException here. Commands other than
		// releaseAll, printAll and unknown ones also read args[1], which throws the same way when
		// it is missing.
		String command = args[0];

		if ("init".equalsIgnoreCase(command))
		{
			SessionFilter filter = new SessionFilter();
			// The collector stays null until the first keyword, so a value before any keyword is
			// rejected. A repeated keyword switches back to the same list and appends to it:
			// "rootpath P1 rootpath P2" gives [P1, P2].
			List<String> collector = null;
			// Index 1 is the filter name, so values start at 2.
			for (int idx = 2; idx < args.length; ++idx)
			{
				if ("rootpath".equalsIgnoreCase(args[idx]))
				{
					collector = filter._rootpaths;
				}
				else if ("binary".equalsIgnoreCase(args[idx]))
				{
					collector = filter._binaries;
				}
				else if (null != collector)
				{
					collector.add(args[idx]);
				}
				else
				{
					ConfigTrace.TraceOut(_PRGM_NAME);
					throw new MatrixException("Unexpected arg: " + args[idx]);
				}
			}
			// This check comes after the arguments are parsed and before put. A duplicate name
			// therefore leaves the existing filter and its id unchanged.
			if (_mapSessions.containsKey(args[1]))
			{
				ConfigTrace.TraceOut(_PRGM_NAME);
				throw new MatrixException("Session filter " + args[1] + " already exists");
			}
			_mapSessions.put(args[1], filter);
			ConfigTrace.Trace(_PRGM_NAME, "Session filter " + args[1] + " : " + filter._inputFilterId);
		}
		else if ("release".equalsIgnoreCase(command))
		{
			// Values are never null, so a null result means the name is not registered.
			if (null == _mapSessions.remove(args[1]))
			{
				ConfigTrace.TraceOut(_PRGM_NAME);
				throw new MatrixException("No session filter " + args[1]);
			}
		}
		else if ("releaseAll".equalsIgnoreCase(command))
		{
			_mapSessions.clear();
		}
		else if ("print".equalsIgnoreCase(command))
		{
			SessionFilter filter = _mapSessions.get(args[1]);
			if (null == filter)
			{
				ConfigTrace.TraceOut(_PRGM_NAME);
				throw new MatrixException("No session filter " + args[1]);
			}
			print(args[1], filter);
		}
		else if ("printAll".equalsIgnoreCase(command))
		{
			// The LinkedHashMap keeps init order, so printAll lists filters in the order they were
			// registered.
			for (Map.Entry<String, SessionFilter> session : _mapSessions.entrySet())
			{
				print(session.getKey(), session.getValue());
			}
		}
		else
		{
			ConfigTrace.TraceOut(_PRGM_NAME);
			throw new MatrixException("Unknown command : " + command);
		}

		ConfigTrace.TraceOut(_PRGM_NAME);
		return "TRUE";
	}

	/**
	 * Writes one session filter on one line to standard output
	 *
	 * @param filterName
	 * @param filter
	 */
	private void print(String filterName, SessionFilter filter)
	{
		// A List prints as "[P1, P2]", or as "[]" when empty.
		System.out.println(filterName + " : inputFilterId " + filter._inputFilterId + " rootpaths " + filter._rootpaths + " binaries " + filter._binaries);
	}
}
