/*
 * Integration tests that drive the administrator's screens over HTTP against one web app server
 * shared by the whole class, then check the results in its database. Each test reads a screen's
 * form into a field map with form(), changes a few fields, URL-encodes them and posts them back.
 * The browser's session comes from the JVM's default cookie handler. query() and update() read and
 * write rows directly. Every test logs in as admin itself, and tests that change shared state
 * (settings, the super-user flag, the password) put it back in finally blocks so later tests start
 * from the same data.
 */
package com.bridalix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bridalix.survey.WebAppServer.encode;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The administrator's screens for login, users and groups, folders, setup and system status,
 * driven over HTTP as a browser does (forms read from the page and posted back) with the results
 * read back from the database.
 */
public class AdminUserIT
{
	/**
	 * Set once in startServer and shared by every test, so the database and the session carry over
	 * between tests.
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
		// Null when WebAppServer.start() threw; JUnit 4 still runs @AfterClass then, and this
		// check keeps a NullPointerException from hiding the startup failure.
		if (server != null)
			server.stop();
	}

	/** The fields of the page's form that posts action=<action>, as a browser would send them. */
	private static Map<String, String> form(String page, String action)
	{
		// Non-greedy and with (?s), so each find() yields one form body across line breaks; the
		// first form carrying the wanted action field is used.
		Matcher f = Pattern.compile("(?s)<form[^>]*>(.*?)</form>").matcher(page);
		while (f.find())
		{
			String body = f.group(1);
			// Accepts a field named "action" or any name ending in "Action" (such as loginAction).
			// The action text goes into the pattern as is, so callers pass plain words.
			if (!Pattern.compile("name=\"(\\w*A|a)ction\" value=\"" + action + "\"").matcher(body).find())
				continue;
			Map<String, String> fields = new LinkedHashMap<>();
			// Only inputs written as type first, then name, in double quotes are picked up. For a
			// repeated name (such as radio buttons), the last put wins.
			Matcher m = Pattern.compile("<input type=\"(\\w+)\" name=\"([^\"]*)\"([^>]*)>").matcher(body);
			while (m.find())
			{
				Matcher v = Pattern.compile("value=\"([^\"]*)\"").matcher(m.group(3));
				// Only &amp; is unescaped; an input without a value attribute is sent as "".
				String value = v.find() ? v.group(1).replace("&amp;", "&") : "";
				// Unchecked checkboxes are left out, as a browser sends nothing for them; every
				// other input type is kept.
				if (!m.group(1).equals("checkbox") || m.group(3).contains("checked"))
					fields.put(m.group(2), value);
			}
			// Textarea content is taken raw, with no entity decoding.
			m = Pattern.compile("(?s)<textarea name=\"([^\"]*)\"[^>]*>(.*?)</textarea>").matcher(body);
			while (m.find())
				fields.put(m.group(1), m.group(2));
			// a select sends its selected option, else its first
			m = Pattern.compile("(?s)<select name=\"([^\"]*)\"[^>]*>(.*?)</select>").matcher(body);
			while (m.find())
			{
				Matcher o = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(m.group(2));
				// If no option is marked selected, o is replaced by a matcher for the first
				// option; a select with no options is left out.
				if (o.find() || (o = Pattern.compile("<option value=\"([^\"]*)\"").matcher(m.group(2))).find())
					fields.put(m.group(1), o.group(1));
			}
			return fields;
		}
		// Failing with the whole page in the message shows which screen came back instead of the
		// expected one.
		throw new AssertionError("no form with action=" + action + " in " + page);
	}

	/** The first column of the first row of the query, or null. */
	private static String query(String sql, Object... args) throws Exception
	{
		// Each call opens its own connection from the server and closes it with the statement.
		try (Connection c = server.db(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				// Every type comes back as a string, so counts and ids compare as text, e.g. "0"
				// for a reset attempt counter.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Binds parameters as query() does; the affected row count is not checked.
	 */
	private static void update(String sql, Object... args) throws Exception
	{
		try (Connection c = server.db(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		}
	}

	private static WebAppServer.Page login(String password) throws Exception
	{
		// The password is appended without URL encoding; the values used here are word characters
		// only.
		return server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=" + password);
	}

	/** The session id the browser holds (its JSESSIONID cookie). */
	private static String sessionId()
	{
		// Relies on the default handler being a CookieManager; any other handler fails the cast.
		for (HttpCookie c : ((CookieManager)CookieHandler.getDefault()).getCookieStore().getCookies())
			if (c.getName().equals("JSESSIONID"))
				return c.getValue();
		return null;
	}

	/** The page at path, asked for by another browser, one that sends no cookies. */
	private static WebAppServer.Page getWithoutCookies(String path) throws Exception
	{
		// With the default handler set to null, the request carries no stored cookies.
		CookieHandler browser = CookieHandler.getDefault();
		CookieHandler.setDefault(null);
		try
		{
			return server.get(path);
		}
		finally
		{
			// Restored in finally so the main session survives even if the request throws.
			CookieHandler.setDefault(browser);
		}
	}

	@Test
	public void loginRefusesWrongPasswordThenAcceptsRight() throws Exception
	{
		// Logging out first makes the wrong password hit a session that is not already logged in.
		server.get("/admin/login.do?loginAction=logout");
		WebAppServer.Page page = login("wrong-password");
		assertTrue(page.body, page.body.contains("The login name or password is wrong."));
		// Only a positive count is required, since earlier failed logins may have added to it.
		assertTrue("a failed login is counted", Integer.parseInt(query("SELECT LoginAttempts FROM OPS_User WHERE Login = 'admin'")) > 0);
		assertTrue(server.get("/admin/index.do").body.contains("name=\"loginPassword\""));

		String before = sessionId();
		assertNotNull("the login page gives a session", before);
		// A correct login resets LoginAttempts to "0", checked two lines below.
		page = login("admin");
		assertEquals(page.body, 200, page.status);
		assertFalse(page.body, page.body.contains("name=\"loginPassword\""));
		assertEquals("0", query("SELECT LoginAttempts FROM OPS_User WHERE Login = 'admin'"));
		assertTrue(server.get("/admin/userAdmin.do?action=viewUserAdmin").body.contains("action=viewEditUser&userId=1"));
		// the login gives a new session: the id held before it does not open the admin pages
		assertNotEquals("a new session id after login", before, sessionId());
		// The old id is sent only in the URL path, with no cookies, so the server can match the
		// request to that session alone; it must answer with the login form.
		String old = getWithoutCookies("/admin/userAdmin.do;jsessionid=" + before + "?action=viewUserAdmin").body;
		assertFalse(old, old.contains("action=viewEditUser&userId=1"));
		assertTrue(old, old.contains("name=\"loginPassword\""));
	}

	@Test
	public void groupGetsAMemberAndTheUserScreenSaves() throws Exception
	{
		login("admin");
		// nanoTime keeps the name unique, so the lookup by name finds this run's row only.
		String name = "Group " + System.nanoTime();
		Map<String, String> f = form(server.get("/admin/userGroup.do?action=viewAddUserGroup").body, "addUserGroup");
		f.put("name", name);
		f.put("description", "made by AdminUserIT");
		server.post("/admin/userGroup.do", encode(f));
		String groupId = query("SELECT UserGroupId FROM OPS_UserGroup WHERE UserGroupName = ?", name);
		assertNotNull("group stored", groupId);
		try
		{
			f = form(server.get("/admin/userGroup.do?action=viewAddMembers&userGroupId=" + groupId).body, "addMembers");
			// add_1 is the member checkbox for user 1, the admin whose membership is checked
			// below.
			f.put("add_1", "true");
			server.post("/admin/userGroup.do", encode(f));
			assertEquals(groupId, query("SELECT UserGroupId FROM OPS_UserGroupMember WHERE UserId = 1 AND UserGroupId = ?", Long.valueOf(groupId)));

			// The Lite edition has one user seat, which the administrator takes: a new user is refused.
			String users = query("SELECT COUNT(*) FROM OPS_User");
			WebAppServer.Page page = server.post("/admin/user.do", "action=addUser&userLogin=adminuserit&password=Pass1word"
				+ "&confirmPassword=Pass1word&userGroup=" + groupId + "&language=en");
			assertTrue(page.body, page.body.contains("Maximum users reached"));
			assertEquals(users, query("SELECT COUNT(*) FROM OPS_User"));

			// The user screen stores what it posts.
			String userName = query("SELECT UserName FROM OPS_User WHERE UserId = 1");
			f = form(server.get("/admin/user.do?action=viewEditUser&userId=1").body, "editUser");
			f.put("userName", "Admin " + name);
			server.post("/admin/user.do", encode(f));
			assertEquals("Admin " + name, query("SELECT UserName FROM OPS_User WHERE UserId = 1"));
			f.put("userName", userName);
			server.post("/admin/user.do", encode(f));
		}
		finally
		{
			// groupId is known to be non-null here, because the assertNotNull runs before the try.
			server.get("/admin/userGroup.do?action=deleteUserGroup&userGroupId=" + groupId);
		}
	}

	@Test
	public void folderIsCreatedFromTheStartPageMenu() throws Exception
	{
		login("admin");
		String start = server.get("/admin/index.do").body;
		// The href is HTML-escaped, so the query string holds &amp;, which is unescaped before the
		// GET.
		Matcher link = Pattern.compile("href=\"(/admin/folder\\.do\\?action=viewAddFolder&amp;folderId=-1)\"").matcher(start);
		assertTrue("the page action menu offers a new folder: " + start, link.find());
		String title = "Folder " + System.nanoTime();
		Map<String, String> f = form(server.get(link.group(1).replace("&amp;", "&")).body, "addFolder");
		f.put("folderTitle", title);
		f.put("description", "made by AdminUserIT");
		server.post("/admin/folder.do", encode(f));
		// The folder is looked up under the same -1 parent the menu link passed as folderId.
		String folderId = query("SELECT SurveyGroupId FROM OPS_SurveyGroup WHERE GroupTitle = ? AND ParentGroupId = -1", title);
		assertNotNull("folder stored", folderId);
		assertTrue(server.get("/admin/index.do?action=viewFolderContent&folderId=-1").body.contains(title));
		server.get("/admin/folder.do?action=deleteFolder&folderId=" + folderId);
	}

	@Test
	public void questionEditorStoresANumericQuestion() throws Exception
	{
		login("admin");
		String name = "Question editor " + System.nanoTime();
		Map<String, String> f = form(server.get("/admin/folderSurvey.do?action=viewAddSurvey&folderId=-1").body, "addSurvey");
		f.put("surveyName", name);
		server.post("/admin/folderSurvey.do", encode(f));
		String surveyId = query("SELECT SurveyId FROM OPS_Survey WHERE SurveyName = ?", name);
		assertNotNull("survey stored", surveyId);
		try
		{
			// new question 1; the type list sets the flags and refreshes, as its script does
			f = form(server.get("/admin/question.do?action=insertQuestion&surveyId=" + surveyId + "&questionNo=1").body, "finish");
			f.put("isRating", "false");
			f.put("isNumeric", "true");
			f.put("action", "refreshQuestion");
			// The refreshed page is read again, because its form now holds the numeric fields such
			// as numFieldSize.
			f = form(server.post("/admin/question.do", encode(f)).body, "finish");
			assertTrue(f.toString(), f.containsKey("numFieldSize"));
			f.put("questionText", "How many guests?");
			f.put("numReq", "true");
			f.put("numReqError", "Please give a number.");
			f.put("action", "finish");
			server.post("/admin/question.do", encode(f));
			// The stored type for this numeric question is 2.
			assertEquals("2", query("SELECT QuestionType FROM OPS_Question WHERE SurveyId = ? AND QuestionText = 'How many guests?'",
				Long.valueOf(surveyId)));
			// Reopening the question checks that numReq comes back checked and that the error text
			// is kept.
			String page = server.get("/admin/question.do?surveyId=" + surveyId + "&questionNo=1").body;
			assertTrue(page, page.contains("name=\"numReq\" value=\"true\" checked"));
			assertTrue(page, page.contains("Please give a number."));
		}
		finally
		{
			server.get("/admin/folder.do?action=deleteSurvey&surveyId=" + surveyId);
		}
	}

	@Test
	public void setupSavesASystemSetting() throws Exception
	{
		login("admin");
		// saved stays untouched for the restore; f is a copy that is changed.
		Map<String, String> saved = form(server.get("/admin/setup.do?action=viewEditSystemSettings").body, "editSystemSettings");
		String mailServer = query("SELECT MainMailserver FROM OPS_SystemInfo");
		Map<String, String> f = new LinkedHashMap<>(saved);
		f.put("fromName", "AdminUserIT " + System.nanoTime());
		if (f.get("mainMailServer").isEmpty())
			f.put("mainMailServer", "localhost");
		try
		{
			server.post("/admin/setup.do", encode(f));
			// The from name is stored as the system attribute 'email from name', not in
			// OPS_SystemInfo.
			assertEquals(f.get("fromName"), query("SELECT StringValue FROM OPS_SystemAttribute WHERE AttributeName = 'email from name'"));
		}
		finally
		{
			// back to the settings as they were (a setup without a mail server cannot be saved: the database takes it)
			server.post("/admin/setup.do", encode(saved.get("mainMailServer").isEmpty() ? f : saved));
			// Written directly because the restore post cannot bring back an empty mail server.
			update("UPDATE OPS_SystemInfo SET MainMailserver = ?", mailServer);
			update("UPDATE OPS_SystemAttribute SET StringValue = ? WHERE AttributeName = 'email from name'", saved.get("fromName"));
		}
	}

	@Test
	public void systemStatusAnswersWithTheDatabaseCounts() throws Exception
	{
		login("admin");
		WebAppServer.Page page = server.get("/admin/systemStatus.do?action=viewSystemStatus");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("id=\"total_user_count\""));
		// The Ajax handler answers with XML label/value pairs in CDATA. The expected value is the
		// user count read at assertion time, with this exact line break and tab.
		String counts = server.get("/admin/systemStatusAjax.do?action=getResourceCounts").body;
		assertTrue(counts, counts.contains("<label><![CDATA[total_user_count]]></label>\n\t\t<value><![CDATA["
			+ query("SELECT COUNT(*) FROM OPS_User") + "]]></value>"));
	}

	/**
	 * A user who is no super user (the administrator with its super-user record set aside: the Lite
	 * edition has one user seat): a survey it has no permission on is not deleted, the answer is the
	 * no-access page; the system status page and its data handlers refuse it.
	 */
	@Test
	public void userWhoIsNoSuperUserGetsNoSystemStatusAndDeletesNoSurveyOutsideItsPermissions() throws Exception
	{
		login("admin");
		String name = "No permission " + System.nanoTime();
		Map<String, String> f = form(server.get("/admin/folderSurvey.do?action=viewAddSurvey&folderId=-1").body, "addSurvey");
		f.put("surveyName", name);
		server.post("/admin/folderSurvey.do", encode(f));
		String surveyId = query("SELECT SurveyId FROM OPS_Survey WHERE SurveyName = ?", name);
		assertNotNull("survey stored", surveyId);
		try
		{
			// Logging out and in again after the change gives a session made without super-user
			// rights.
			server.setAdminSuperUser(false);
			server.get("/admin/login.do?loginAction=logout");
			login("admin");
			// The refusal is a normal 200 page showing the no-access text, not an error status.
			WebAppServer.Page page = server.get("/admin/folder.do?action=deleteSurvey&surveyId=" + surveyId);
			assertEquals(page.body, 200, page.status);
			assertTrue(page.body, page.body.contains("You are not authorized to view this page."));
			assertEquals(surveyId, query("SELECT SurveyId FROM OPS_Survey WHERE SurveyId = ?", Long.valueOf(surveyId)));

			page = server.get("/admin/systemStatus.do?action=viewSystemStatus");
			assertTrue(page.body, page.body.contains("You are not authorized to view this page."));
			// Every system status data handler must return no items and only the noAccess key.
			for (String handler : new String[] { "getCurrentActivity", "getRunningSurveys", "getMostActiveSurveys", "getResourceCounts",
				"getSystemResourceStatus" })
			{
				page = server.get("/admin/systemStatusAjax.do?action=" + handler);
				assertFalse(handler + ": " + page.body, page.body.contains("<items>"));
				assertTrue(handler + ": " + page.body, page.body.contains("global.noAccess"));
			}
		}
		finally
		{
			// Super-user rights come back before the cleanup delete, so that delete is not
			// refused.
			server.setAdminSuperUser(true);
			server.get("/admin/login.do?loginAction=logout");
			login("admin");
			server.get("/admin/folder.do?action=deleteSurvey&surveyId=" + surveyId);
		}
		// Checked after the finally block, so it also confirms the cleanup delete worked.
		assertNull(query("SELECT SurveyId FROM OPS_Survey WHERE SurveyId = ?", Long.valueOf(surveyId)));
	}

	@Test
	public void contextGuideDetailsOpenForTheGuidesOfSetupAndUsers() throws Exception
	{
		login("admin");
		// The setup screen is opened before its guide, as a browser would open it, so the guide
		// details follow from that screen.
		server.get("/admin/setup.do?action=viewSystemSettings");
		WebAppServer.Page page = server.get("/admin/contextguide.do?action=viewDetails&guideType=setup&resourceId=0");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("guideItemType=editSystemSettings"));
		assertTrue(page.body, page.body.contains("guideItemType=administrateLicenses"));
		server.get("/admin/userAdmin.do?action=viewUserAdmin");
		page = server.get("/admin/contextguide.do?action=viewDetails&guideType=user&resourceId=0");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("guideItemType=usersHistory"));
	}

	/**
	 * Forgotten password, with the mail going to a GreenMail SMTP server named on the setup screen:
	 * the login screen's link mails a new password that logs in; a change request mails a link whose
	 * screen refuses a password shorter than the policy's 8 characters and stores a longer one.
	 */
	@Test
	public void forgottenPasswordIsMailedAndChangedThroughTheMailedLink() throws Exception
	{
		login("admin");
		Map<String, String> saved = form(server.get("/admin/setup.do?action=viewEditSystemSettings").body, "editSystemSettings");
		String mailServer = query("SELECT MainMailserver FROM OPS_SystemInfo");
		String mailPort = query("SELECT StringValue FROM OPS_SystemAttribute WHERE AttributeName = 'main mail port'");
		String hash = query("SELECT Password FROM OPS_User WHERE Login = 'admin'");
		GreenMail smtp;
		// Port 0 lets the system pick a free port; the socket is closed so GreenMail can bind that
		// port.
		try (ServerSocket s = new ServerSocket(0))
		{
			smtp = new GreenMail(new ServerSetup(s.getLocalPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		}
		smtp.start();
		try
		{
			Map<String, String> f = new LinkedHashMap<>(saved);
			f.put("mainMailServer", "127.0.0.1");
			f.put("mainMailServerPort", "" + smtp.getSmtp().getPort());
			// User name and encryption are cleared for the local SMTP server.
			f.put("mainMailServerUserName", "");
			f.put("mainMailServerEncryptionMethod", "");
			server.post("/admin/setup.do", encode(f));
			// the user screens refuse every address (Utilities.isValidEmail), so admin's is set in the store
			ClassLoader app = server.getAppClassLoader();
			// Loaded through the app's class loader, so the call works on the running web app's
			// own classes and static state.
			Class<?> users = Class.forName("com.bridalix.survey.business.UserManager", true, app);
			Object admin = users.getMethod("getUserByLogin", String.class).invoke(null, "admin");
			Object prefs = admin.getClass().getMethod("getPreferences").invoke(admin);
			prefs.getClass().getMethod("setEmail", String.class).invoke(prefs, "admin@example.com");
			// Stores the changed preferences, including the mail address, for the admin user.
			users.getMethod("updateThisUser", admin.getClass()).invoke(null, admin);
			server.get("/admin/login.do?loginAction=logout");

			Matcher link = Pattern.compile("href=\"([^\"]*loginAction=sendPassword)\"").matcher(server.get("/admin/login.do").body);
			assertTrue(link.find());
			f = form(server.get(link.group(1)).body, "sendPassword");
			f.put("loginName", "admin");
			server.post("/admin/sendPassword.do", encode(f));
			// Waits up to 20 seconds for one message.
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("admin@example.com", ((InternetAddress)mail.getAllRecipients()[0]).getAddress());
			// the line after the login name (the labels come from Utilities' bundle, whose name is hidden)
			Matcher password = Pattern.compile(" admin<br>[^<]* (\\w+)<br>").matcher(GreenMailUtil.getBody(mail));
			assertTrue(GreenMailUtil.getBody(mail), password.find());
			// A page without the password field means the mailed password logged in.
			assertFalse(login(password.group(1)).body.contains("name=\"loginPassword\""));
			server.get("/admin/login.do?loginAction=logout");

			// Emptied so that message index 0 below is the change-password mail.
			smtp.purgeEmailFromAllMailboxes();
			f = form(server.get("/admin/login.do?loginAction=changePassword").body, "requestPassword");
			f.put("loginName", "admin");
			server.post("/admin/changePassword.do", encode(f));
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			String body = GreenMailUtil.getBody(smtp.getReceivedMessages()[0]);
			// The mailed link is absolute; only its path and query are kept to request through the
			// server.
			link = Pattern.compile("href=\"[^\"]*(/admin/changePassword\\.do\\?[^\"]*)\"").matcher(body);
			assertTrue(body, link.find());
			f = form(server.get(link.group(1).replace("&amp;", "&")).body, "changePassword");
			f.put("newPassword", "admin");
			f.put("confirmNewPassword", "admin");
			WebAppServer.Page page = server.post("/admin/changePassword.do", encode(f));
			// "admin" has 5 characters, below the policy minimum of 8, so the screen refuses it.
			assertTrue(page.body, page.body.contains("Minimum password length: 8."));
			f.put("newPassword", "Wedding2026");
			f.put("confirmNewPassword", "Wedding2026");
			server.post("/admin/changePassword.do", encode(f));
			assertFalse(login("Wedding2026").body.contains("name=\"loginPassword\""));
		}
		finally
		{
			smtp.stop();
			// admin's password and settings as they were ("admin" is shorter than the change screen allows)
			update("UPDATE OPS_User SET Password = ?, LoginAttempts = 0 WHERE Login = 'admin'", hash);
			// Removes the user attributes that the mail flows and the password change may have
			// added.
			update("DELETE FROM OPS_UserAttribute WHERE UserId = 1 AND AttributeName IN ('email', 'key', 'pw change exp date', 'passwordLastUpdated')");
			// The restored hash lets "admin" log in again, which the setup post needs.
			login("admin");
			// Posted only when a mail server was saved, since the form cannot store an empty one;
			// the direct updates below bring back the raw values either way.
			if (!saved.get("mainMailServer").isEmpty())
				server.post("/admin/setup.do", encode(saved));
			update("UPDATE OPS_SystemInfo SET MainMailserver = ?", mailServer);
			update("UPDATE OPS_SystemAttribute SET StringValue = ? WHERE AttributeName = 'main mail port'", mailPort);
		}
	}
}
