package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Stand-in of the host's command utility, for running the program outside the host.
 */
public class MqlUtil
{
	/**
	 * Runs a command with its $N arguments; the flag is not used by this stand-in.
	 *
	 * @return the result of the command, trimmed
	 * @throws MatrixException
	 *             with the error of the command, where it fails
	 */
	public static String mqlCommand(Context context, String command, boolean flag, String[] args) throws MatrixException
	{
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		if (!mql.executeCommand(context, command, args))
		{
			throw new MatrixException(mql.getError());
		}
		return mql.getResult().trim();
	}
}
