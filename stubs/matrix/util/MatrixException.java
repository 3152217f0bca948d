package matrix.util;

/**
 * Stand-in of the host's exception, for running the program outside the host.
 */
public class MatrixException extends Exception
{
	public MatrixException(String message)
	{
		super(message);
	}
}
