import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import matrix.db.Context;
import matrix.db.MQLCommand;

/**
 * Stand-in of the host's command line, for running the program outside the host: runs each line
 * of standard input on one in-memory Context and prints its result, or "Error: " and its error.
 */
public class HostShell
{
	public static void main(String[] args) throws IOException
	{
		Context context = new Context();
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		for (String line = reader.readLine(); null != line; line = reader.readLine())
		{
			if (!line.trim().isEmpty())
			{
				System.out.println(mql.executeCommand(context, line) ? mql.getResult() : "Error: " + mql.getError());
			}
		}
	}
}
