/*
 * Each test uses one server that is started once for the class and stopped after all its tests.
 * Its static state is read through the web app's own class loader. The page checks look for a 200
 * status and fixed fragments of markup.
 */
package com.bridalix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the web app on the PostgreSQL database that setup-db.sh makes and checks the start:
 * InitServlet recorded no error, the login screen shows and the system info page reads the
 * database.
 */
public class StartIT
{
	/**
	 * Shared by all tests of the class; it stays null when start fails, which is why stopServer
	 * checks it.
	 */
	private static WebAppServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = WebAppServer.start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void startRecordsNoInitError() throws Exception
	{
		// Both values are read before the assertion, so a failed start shows the recorded error in
		// the message; invoke boxes the boolean result, hence the cast.
		Object failed = server.callStatic("com.bridalix.survey.view.InitServlet", "hasInitEncounteredErrors");
		Object error = server.callStatic("com.bridalix.survey.view.InitServlet", "getInitError");
		assertFalse("init error: " + error, (Boolean)failed);
	}

	@Test
	public void loginScreenShows() throws Exception
	{
		WebAppServer.Page page = server.get("/admin/login.do");
		// Every assertion passes the page body as its message, so a failure prints the whole
		// answer.
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("/admin/login.do"));
		assertTrue(page.body, page.body.contains("name=\"loginName\""));
		assertTrue(page.body, page.body.contains("name=\"loginPassword\""));
		assertTrue(page.body, page.body.contains("name=\"loginAction\" value=\"login\""));
		assertFalse(page.body, page.body.contains("???"));
	}

	@Test
	public void systemInfoReadsTheDatabase() throws Exception
	{
		// Opening this page makes the app query its database, so the fragments below show the
		// connection and schema state as the running program sees them.
		WebAppServer.Page page = server.get("/admin/sys.do");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("Database connection: </td><td class='green'>OK"));
		assertTrue(page.body, page.body.contains("Database up to date: </td><td><span class='green'>YES"));
		assertTrue(page.body, page.body.contains("OPS-GS_OK"));
	}
}
