import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import matrix.db.Context;
import matrix.db.MQLCommand;

import org.junit.After;
import org.junit.Test;

/**
 * Runs each job as the host does: execute program ConfigFilterFactory ... on a new Context; checks the
 * where clause of the host filter that init creates.
 */
public class ConfigFilterFactoryTest
{
	/**
	 * JUnit makes a new instance for each test, so host filters do not carry over between tests.
	 */
	private final Context context = new Context();
	private final MQLCommand mql = new MQLCommand();

	@After
	public void releaseSessions()
	{
		// The session map is static and outlives each test, so it must be emptied here or names
		// would collide in the next test.
		CfgDynFiltering_mxJPO._mapSessions.clear();
	}

	private String run(String command, String... args)
	{
		// The command's error message becomes the assertion message.
		assertTrue(mql.getError(), mql.executeCommand(context, command, args));
		return mql.getResult();
	}

	private String fail(String command)
	{
		assertFalse(mql.executeCommand(context, command));
		return mql.getError();
	}

	/**
	 * Only standard output is captured; traces go to standard error. The finally block restores
	 * the stream even when the assertion fails.
	 */
	private String printed(String command)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try
		{
			assertEquals("TRUE", run(command));
		}
		finally
		{
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void initThenRelease()
	{
		assertEquals("TRUE", run("execute program ConfigFilterFactory init F1 rootpath P1 P2"));
		String id = CfgDynFiltering_mxJPO._mapSessions.get("F1").getInputFilterId(context);
		// No binaries and no mode were given, so the clause uses mode "default" and the session's
		// input filter id.
		assertEquals("name F1\ntype *\nwhere evaluate[effectivity(default," + id + ")] == TRUE", run("print filter F1"));

		assertEquals("TRUE", run("execute program ConfigFilterFactory release F1"));
		assertFalse(CfgDynFiltering_mxJPO._mapSessions.containsKey("F1"));
		// Release is expected to delete the host filter as well as the session.
		assertEquals("Filter F1 does not exist", fail("print filter F1"));
	}

	@Test
	public void releaseAll()
	{
		run("execute program ConfigFilterFactory init F1 rootpath P1");
		run("execute program ConfigFilterFactory init F2 binary B1");
		assertEquals("TRUE", run("execute program ConfigFilterFactory releaseAll"));
		assertTrue(CfgDynFiltering_mxJPO._mapSessions.isEmpty());
	}

	@Test
	public void printAndPrintAll()
	{
		run("execute program ConfigFilterFactory init F1 rootpath P1");
		run("execute program ConfigFilterFactory init F2 binary B1");
		String one = printed("execute program ConfigFilterFactory print F2");
		assertTrue(one, one.startsWith("F2 : ") && one.contains("[B1]") && !one.contains("F1"));
		// Running the program with no command is expected to print the same thing as printAll.
		for (String all : new String[] { printed("execute program ConfigFilterFactory printAll"), printed("execute program ConfigFilterFactory") })
		{
			assertTrue(all, all.contains("F1 : ") && all.contains("[P1]") && all.contains("F2 : "));
		}
	}

	@Test
	public void wrongArguments()
	{
		assertEquals("Unexpected binary arg without value", fail("execute program ConfigFilterFactory init F1 binary"));
		assertEquals("Arg rootpath already defined", fail("execute program ConfigFilterFactory init F1 rootpath P1 rootpath P2"));
		assertEquals("Unknown command : frobnicate", fail("execute program ConfigFilterFactory frobnicate"));
		// A failed init must leave no session behind.
		assertTrue(CfgDynFiltering_mxJPO._mapSessions.isEmpty());
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void initWithoutName() throws Exception
	{
		String[] args = { "init" };
		// This calls the program directly because MQLCommand turns exceptions into an error result
		// instead of throwing them.
		new ConfigFilterFactory_mxJPO(context, args).mxMain(context, args);
	}

	@Test
	public void releaseOfUnknownSessionStillDeletesHostFilter()
	{
		// This is a host filter with no session behind it. Release must still delete it, even
		// though it reports the missing session.
		run("add filter $1 appliesto rel both type $2 where $3", "F1", "*", "true");
		assertTrue(fail("execute program ConfigFilterFactory release F1").contains("F1"));
		assertEquals("Filter F1 does not exist", fail("print filter F1"));
	}

	@Test
	public void secondInitOfExistingHostFilter()
	{
		run("execute program ConfigFilterFactory init F1 rootpath P1");
		String id = CfgDynFiltering_mxJPO._mapSessions.get("F1").getInputFilterId(context);
		// A second init of the same name fails and keeps the first filter's id.
		assertTrue(fail("execute program ConfigFilterFactory init F1 rootpath P2").endsWith("Session filter F1 already exists"));
		assertEquals(id, CfgDynFiltering_mxJPO._mapSessions.get("F1").getInputFilterId(context));

		run("add filter $1 appliesto rel both type $2 where $3", "F2", "*", "true");
		// When the host filter already exists, init fails and registers no session.
		assertTrue(fail("execute program ConfigFilterFactory init F2 rootpath P2").startsWith("Unable to add filter F2"));
		assertFalse(CfgDynFiltering_mxJPO._mapSessions.containsKey("F2"));
	}

	@Test
	public void whereClauseWithStaticMappingAndCompositionMatrix()
	{
		// The expected clause relies on these two records to add both the staticmapping and
		// compositionmatrix terms. The next test has neither record, so only the effectivity term
		// remains.
		run("add bus VPMCfgInstanceConfiguration C1 A");
		run("add connection \"Manufacturing Plan Breakdown\" from Model M1 A to \"Hardware Build\" H1 A");
		// "mode" ends the binary list, and the mode value 150 goes first in the effectivity call.
		assertEquals("TRUE", run("execute program ConfigFilterFactory init F1 binary B1 B2 mode 150"));
		String id = CfgDynFiltering_mxJPO._mapSessions.get("F1").getInputFilterId(context);
		assertEquals("name F1\ntype *\nwhere ((evaluate[effectivity(150,B1,B2)] == TRUE) || (evaluate[staticmapping(" + id
				+ ")] == TRUE)) && (evaluate[compositionmatrix(" + id + ")] == TRUE)", run("print filter F1"));
	}

	@Test
	public void whereClauseInEmptyDatabase()
	{
		run("execute program ConfigFilterFactory init F1 binary B1 B2 mode 150");
		assertEquals("name F1\ntype *\nwhere evaluate[effectivity(150,B1,B2)] == TRUE", run("print filter F1"));
	}
}
