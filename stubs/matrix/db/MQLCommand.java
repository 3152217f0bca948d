package matrix.db;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Stand-in of the host's command runner, for running the program outside the host. It runs the
 * few commands that the program and its README use, on the database that the Context holds.
 * A command is split into words at white space (a word in double quotes stays whole, a trailing
 * ";" is dropped), and a word $N stands for the Nth argument, whole.
 */
public class MQLCommand
{
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private String _result = "";
	private String _error = "";

	/**
	 * Nothing to open: the database is the one the Context holds.
	 */
	public void open(Context context)
	{
	}

	public boolean executeCommand(Context context, String command, List<String> args)
	{
		return executeCommand(context, command, args.toArray(new String[args.size()]));
	}

	/**
	 * Runs the command; never throws.
	 *
	 * @return true on success, with the result kept; false on failure, with the error kept
	 */
	public boolean executeCommand(Context context, String command, String... args)
	{
		_result = "";
		_error = "";
		try
		{
			_result = run(context, words(command, args));
			return true;
		}
		catch (Exception exception)
		{
			Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
			_error = null != cause.getMessage() ? cause.getMessage() : cause.toString();
			return false;
		}
	}

	public String getResult()
	{
		return _result;
	}

	public String getError()
	{
		return _error;
	}

	private static List<String> words(String command, String[] args)
	{
		command = command.trim();
		if (command.endsWith(";"))
		{
			command = command.substring(0, command.length() - 1);
		}
		List<String> words = new ArrayList<String>();
		Matcher matcher = WORD.matcher(command);
		while (matcher.find())
		{
			String word = null != matcher.group(1) ? matcher.group(1) : matcher.group(2);
			words.add(word.matches("\\$\\d+") ? args[Integer.parseInt(word.substring(1)) - 1] : word);
		}
		return words;
	}

	/**
	 * @return true where the words are as many as the pattern's and each matches its non-null keyword
	 */
	private static boolean is(List<String> words, String... pattern)
	{
		if (words.size() != pattern.length)
		{
			return false;
		}
		for (int idx = 0; idx < pattern.length; ++idx)
		{
			if (null != pattern[idx] && !pattern[idx].equalsIgnoreCase(words.get(idx)))
			{
				return false;
			}
		}
		return true;
	}

	private static String run(Context context, List<String> w) throws Exception
	{
		if (w.size() > 2 && is(w.subList(0, 2), "execute", "program"))
		{
			String[] args = w.subList(3, w.size()).toArray(new String[w.size() - 3]);
			Class<?> program = Class.forName(w.get(2) + "_mxJPO");
			Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, args);
			return (String) program.getMethod("mxMain", Context.class, String[].class).invoke(instance, context, args);
		}
		if (is(w, "add", "bus", null, null, null))
		{
			context._businessObjects.add(new String[] { w.get(2), w.get(3), w.get(4) });
			return "";
		}
		if (is(w, "add", "connection", null, "from", null, null, null, "to", null, null, null))
		{
			context._connections.add(new String[] { w.get(2), UUID.randomUUID().toString() });
			return "";
		}
		if (is(w, "eval", "expr", "COUNT(true)", "on", "temp", "query", "bus", null, null, null))
		{
			int count = 0;
			for (String[] object : context._businessObjects)
			{
				count += matches(w.get(7), object[0]) && matches(w.get(8), object[1]) && matches(w.get(9), object[2]) ? 1 : 0;
			}
			return Integer.toString(count);
		}
		if (is(w, "query", "connection", "type", null, "limit", null, "select", "physicalid"))
		{
			StringBuilder result = new StringBuilder();
			int limit = Integer.parseInt(w.get(5));
			for (String[] connection : context._connections)
			{
				if (limit > 0 && connection[0].equals(w.get(3)))
				{
					result.append("physicalid = ").append(connection[1]).append('\n');
					--limit;
				}
			}
			return result.toString();
		}
		if (is(w, "add", "filter", null, "appliesto", "rel", "both", "type", null, "where", null))
		{
			if (context._filters.containsKey(w.get(2)))
			{
				throw new MatrixException("Filter " + w.get(2) + " already exists");
			}
			context._filters.put(w.get(2), new String[] { w.get(2), w.get(7), w.get(9) });
			return "";
		}
		if (is(w, "delete", "filter", null))
		{
			filter(context, w.get(2));
			context._filters.remove(w.get(2));
			return "";
		}
		if (is(w, "print", "filter", null))
		{
			String[] filter = filter(context, w.get(2));
			return "name " + filter[0] + "\ntype " + filter[1] + "\nwhere " + filter[2];
		}
		throw new MatrixException("Unknown command: " + w);
	}

	private static boolean matches(String pattern, String value)
	{
		return "*".equals(pattern) || pattern.equals(value);
	}

	private static String[] filter(Context context, String name) throws MatrixException
	{
		String[] filter = context._filters.get(name);
		if (null == filter)
		{
			throw new MatrixException("Filter " + name + " does not exist");
		}
		return filter;
	}
}
