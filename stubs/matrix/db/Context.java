package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host's connection, for running the program outside the host: it holds the
 * connection's database in memory, read and written by MQLCommand.
 */
public class Context
{
	/** Business objects, each as { type, name, revision }. */
	final List<String[]> _businessObjects = new ArrayList<String[]>();

	/** Connections, each as { relationship type, physical id }. */
	final List<String[]> _connections = new ArrayList<String[]>();

	/** Filters by name, each as { name, type, where clause }. */
	final Map<String, String[]> _filters = new LinkedHashMap<String, String[]>();
}
