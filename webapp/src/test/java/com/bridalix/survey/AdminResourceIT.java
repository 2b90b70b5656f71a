/*
 * Drives the administrator's resource screens over HTTP against one server, started once for the
 * whole class and logged in as admin before any test runs; the tests rely on that login for later
 * requests. Each test moves as a browser would: link() picks an href out of a fetched page, form()
 * turns one of its forms into the fields a browser would post, and postMultipart() sends uploads.
 * query() then reads the database directly to check what the screens stored. Names carry
 * System.nanoTime() so that rows and files left by other runs do not match, and several tests
 * delete what they made in a finally block.
 */
package com.bridalix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bridalix.survey.WebAppServer.encode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource screens driven over HTTP as a browser does, after the administrator's login: a file
 * uploaded, listed, downloaded and deleted; a dropdown list saved from the question editor, listed
 * with its items and deleted; an invitee list made, its import file checked, its invitees exported
 * back on its edit screen; a question library made, given a question and exported; a header made,
 * edited and deleted.
 */
public class AdminResourceIT
{
	/**
	 * Shared by every test and helper. It stays null only if WebAppServer.start threw, which
	 * stopServer checks.
	 */
	private static WebAppServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = WebAppServer.start();
		// Logging in once here lets every test run as the administrator. A test that logs out must
		// log in again before it ends, or the tests after it run without that login.
		server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin");
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void fileIsUploadedListedDownloadedAndDeleted() throws Exception
	{
		// The nanoTime suffix makes later contains(name) checks match only this run's file.
		String name = "resourceit-" + System.nanoTime() + ".txt";
		String list = server.get(link(server.get("/admin/resources.do").body, "action=viewFileResources")).body;
		// The page actions of the resource screens (actionmenus.xml "resources") link the other lists.
		assertEquals(200, server.get(link(list, "action=viewCSSResources")).status);
		// The add link is the one carrying resourceType=9, and the form it opens must echo that
		// value in its hidden field.
		Map<String, String> f = form(server.get(link(list, "action=viewAddFileResource", "resourceType=9")).body, "addFileResource");
		assertEquals("9", f.get("resourceType"));
		WebAppServer.Page page = postMultipart("/admin/file.do", f, "uploadFile", name, "uploaded by AdminResourceIT".getBytes(StandardCharsets.UTF_8));
		assertEquals(page.body, 200, page.status);

		// fileListType=1 is the own-files list, where the upload above is expected to appear.
		list = server.get("/admin/resources.do?action=viewFileResources&fileListType=1").body;
		assertTrue(list, list.contains(name));
		String download = link(list, "action=downloadFileResource", name);
		// The download link carries the stored path, URL-encoded and relative to webapp.dir.
		// Decoding it locates the file on disk, so the test can see the file written now and
		// removed after the delete.
		Matcher path = Pattern.compile("resourcePath=([^&]*)").matcher(download);
		assertTrue(download, path.find());
		File stored = new File(System.getProperty("webapp.dir"), URLDecoder.decode(path.group(1), "UTF-8"));
		assertTrue(stored.getPath(), stored.isFile());
		assertEquals("uploaded by AdminResourceIT", server.get(download).body);

		// The delete must remove the file on disk as well as its list entry, and both are checked.
		server.get(link(list, "action=deleteResource", name));
		assertFalse(stored.getPath(), stored.exists());
		assertFalse(server.get("/admin/resources.do?action=viewFileResources&fileListType=1").body.contains(name));
	}

	/**
	 * A user who is no super user (the administrator with its super-user record set aside: the Lite
	 * edition has one user seat) downloads its own files and the common files, but not a file in
	 * another user's folder (user 2's, named in the download link in place of its own folder).
	 */
	@Test
	public void userWhoIsNoSuperUserDownloadsOnlyItsOwnAndTheCommonFiles() throws Exception
	{
		String name = "resourceit-" + System.nanoTime() + ".txt";
		// The array has size 3 so the list type indexes it directly; index 0 stays unused.
		String[] downloads = new String[3]; // by list type: 1 my files, 2 common files
		for (int listType = 1; listType <= 2; listType++)
		{
			String list = server.get("/admin/resources.do?action=viewFileResources&fileListType=" + listType).body;
			Map<String, String> f = form(server.get(link(list, "action=viewAddFileResource", "resourceType=9")).body, "addFileResource");
			// This replaces whatever fileListType the form carried, so the upload lands in the
			// list being walked.
			f.put("fileListType", "" + listType);
			postMultipart("/admin/file.do", f, "uploadFile", name, ("file of list " + listType).getBytes(StandardCharsets.UTF_8));
			list = server.get("/admin/resources.do?action=viewFileResources&fileListType=" + listType).body;
			downloads[listType] = link(list, "action=downloadFileResource", name);
		}
		// This confirms the own-files link points into folder 1, because the link forged below is
		// made by swapping that segment for folder 2.
		assertTrue(downloads[1], downloads[1].contains("%2Ffile%2F1%2F"));
		File other = new File(System.getProperty("webapp.dir"), "upload/file/2/" + name);
		// mkdirs returns true only if it created the folder. The flag makes cleanup remove a
		// folder only when this test made it.
		boolean folderMade = other.getParentFile().mkdirs();
		Files.write(other.toPath(), "file of user 2".getBytes(StandardCharsets.UTF_8));
		try
		{
			server.setAdminSuperUser(false);
			// The logout and fresh login come after the record change, so the session in use is
			// one opened after it.
			server.get("/admin/login.do?loginAction=logout");
			server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin");
			assertEquals("file of list 1", server.get(downloads[1]).body);
			assertEquals("file of list 2", server.get(downloads[2]).body);
			// This is the same link with the folder segment swapped to user 2's. The answer must
			// be the not-authorized page, not the text written above.
			WebAppServer.Page page = server.get(downloads[1].replace("%2Ffile%2F1%2F", "%2Ffile%2F2%2F"));
			assertFalse(page.body, page.body.contains("file of user 2"));
			assertTrue(page.body, page.body.contains("You are not authorized to view this page."));
		}
		finally
		{
			// The super-user record is restored before logging in again, so the session that later
			// tests use has full rights once more.
			server.setAdminSuperUser(true);
			other.delete();
			if (folderMade)
				other.getParentFile().delete();
			server.get("/admin/login.do?loginAction=logout");
			server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin");
			// Each upload is removed through the delete link on its own list, for both list types.
			for (int listType = 1; listType <= 2; listType++)
				server.get(link(server.get("/admin/resources.do?action=viewFileResources&fileListType=" + listType).body, "action=deleteResource", name));
		}
	}

	@Test
	public void dropdownListIsSavedFromTheQuestionEditorAndListed() throws Exception
	{
		String name = "Colours " + System.nanoTime();
		// The dropdown is saved from a question in a fresh library, which the finally block
		// deletes.
		long libId = newLibrary("Dropdown library " + name);
		try
		{
			// the question editor saves a dropdown question's items as a reusable dropdown under its save name
			String content = server.get("/admin/questionLibrary.do?action=viewLibraryContent&questionLibId=" + libId).body;
			Map<String, String> f = form(server.get(link(content, "action=insertQuestion")).body, "finish");
			f.put("isRating", "false");
			f.put("isDropdown", "true");
			// refreshQuestion posts the editor back with the dropdown flag set. The answer comes
			// back with the dropdown fields, so the finish form is read again from that page.
			f.put("action", "refreshQuestion");
			f = form(server.post("/admin/question.do", encode(f)).body, "finish");
			f.put("questionText", "Which colour?");
			// The items are separated by CRLF, as a browser sends a textarea. They are expected
			// back as one item per line in this order, sorted by SortValue.
			f.put("dropdownItems", "Red\r\nGreen\r\nBlue");
			f.put("dropdownSaveName", name);
			content = server.post("/admin/question.do", encode(f)).body;
			assertTrue(content, content.contains("Which colour?"));
			List<List<String>> dropdown = query("SELECT DropdownId FROM OPS_Dropdown WHERE DropdownName = ?", name);
			assertEquals(1, dropdown.size());
			String id = dropdown.get(0).get(0);
			// Ids come back as strings from query(), so the id is parsed to Long for the
			// parameter.
			assertEquals("[[Red], [Green], [Blue]]", query("SELECT ItemName FROM OPS_DropdownItem WHERE DropdownId = ? ORDER BY SortValue", Long.valueOf(id)).toString());

			String list = server.get(link(server.get("/admin/resources.do").body, "action=viewDropdownResources")).body;
			assertTrue(list, list.contains(name));
			// DropdownAction (a screen only 001 holds) deletes it; its answer then names a hidden forward
			server.get(link(list, "action=deleteResource", "resourceId=" + id + "&"));
			assertTrue(query("SELECT DropdownId FROM OPS_Dropdown WHERE DropdownId = ?", Long.valueOf(id)).isEmpty());
		}
		finally
		{
			server.get("/admin/questionLibrary.do?action=deleteLibrary&questionLibId=" + libId);
		}
	}

	@Test
	public void inviteeListIsImportedAndExportedBack() throws Exception
	{
		String name = "Invitees " + System.nanoTime();
		String list = server.get(link(server.get("/admin/resources.do").body, "action=viewInviteeListResources")).body;
		Map<String, String> f = form(server.get(link(list, "action=viewAddInviteeList")).body, "addInviteeList");
		f.put("inviteeListName", name);
		list = server.post("/admin/inviteeList.do", encode(f)).body;
		assertTrue(list, list.contains(name));
		// The list name is unique through nanoTime, so the first row's first column is this list's
		// id.
		long listId = Long.parseLong(query("SELECT InvitationListId FROM OPS_InvitationList WHERE InvitationListName = ?", name).get(0).get(0));
		try
		{
			byte[] csv = "email,name\nalice@example.com,Alice\nbob@example.com,Bob\n".getBytes(StandardCharsets.UTF_8);
			// The import screen checks each address with Utilities.isValidEmail, whose pattern is a
			// hidden string that no address matches: the file is refused and nothing is stored.
			f = form(server.get(link(list, "action=viewAddInvitees", "inviteeListId=" + listId + "&")).body, "addInvitees");
			// isInviteeManual comes in checked, since form() keeps only checked checkboxes.
			// Removing it and adding isInviteeImport posts the form as if the import option had
			// been chosen.
			f.remove("isInviteeManual");
			f.put("isInviteeImport", "true");
			f.put("importType", "0");
			f.put("delimiter", ",");
			WebAppServer.Page page = postMultipart("/admin/inviteeList.do", f, "importFile", "invitees.csv", csv);
			assertTrue(page.body, page.body.contains("inviteeImport.error.invalidEmailAddress"));
			String items = "SELECT Email, InviteeName FROM OPS_InvitationListItem WHERE InvitationListId = ? ORDER BY SortValue";
			assertTrue(query(items, listId).isEmpty());

			// the file imported as the action imports it once its checks pass
			File file = File.createTempFile("invitees", ".csv");
			Files.write(file.toPath(), csv);
			// ResourceManager is loaded through the app's class loader, so the singleton reached
			// is the one the running web app uses, along with its database.
			Object manager = Class.forName("com.bridalix.survey.business.ResourceManager", true, server.getAppClassLoader()).getMethod("getInstance").invoke(null);
			// The arguments are the list id, the CSV file, the comma delimiter and false.
			manager.getClass().getMethod("importInvitees", long.class, File.class, String.class, boolean.class).invoke(manager, listId, file, ",", false);
			assertEquals("[[alice@example.com, Alice], [bob@example.com, Bob]]", query(items, listId).toString());

			// the list's screen shows the invitees exported back (InviteeExporter)
			Map<String, String> edit = form(server.get(link(list, "action=viewResource", "resourceId=" + listId + "&")).body, "editInvitees");
			String exported = edit.get("invitees");
			// The export puts name before email, the reverse of the import file. (?s) with \s+
			// accepts any line ending between rows.
			assertTrue(exported, exported.matches("(?s)name,email\\s+Alice,alice@example\\.com\\s+Bob,bob@example\\.com\\s*"));
		}
		finally
		{
			// The URL is built directly rather than taken from a page, with resourceType=2 as the
			// delete call for this list.
			server.get("/admin/resources.do?action=deleteResource&resourceType=2&resourceId=" + listId);
		}
		// This is checked after the finally block, so it proves the cleanup delete removed the
		// list.
		assertTrue(query("SELECT InvitationListId FROM OPS_InvitationList WHERE InvitationListId = ?", listId).isEmpty());
	}

	@Test
	public void questionLibraryIsMadeAndGetsAQuestion() throws Exception
	{
		String name = "Library " + System.nanoTime();
		long libId = newLibrary(name);
		try
		{
			String list = server.get("/admin/resources.do?action=viewQuestionLibraryResources").body;
			// the resources page counts the libraries that the list shows
			Matcher count = Pattern.compile("viewQuestionLibraryResources\">[^<]*</a></td>\\s*<td>(\\d+)</td>").matcher(server.get("/admin/resources.do").body);
			assertTrue(count.find());
			// Splitting with limit -1 counts the export links. For example, a page with three
			// links splits into 4 pieces, giving 3, even when a link ends the page.
			assertEquals(list.split("action=viewExportLibrary", -1).length - 1, Integer.parseInt(count.group(1)));
			String content = server.get(link(list, "action=viewResource", "resourceId=" + libId + "&")).body;
			Map<String, String> f = form(server.get(link(content, "action=insertQuestion")).body, "finish");
			f.put("questionText", "Which song should the band play?");
			content = server.post("/admin/question.do", encode(f)).body;
			assertTrue(content, content.contains("Which song should the band play?"));
			assertEquals("[[1, Which song should the band play?]]",
				query("SELECT QuestionNo, QuestionText FROM OPS_Question WHERE SurveyId = ? AND QuestionType <> 0", libId).toString());

			f = form(server.get(link(list, "action=viewExportLibrary", "questionLibId=" + libId)).body, "exportLibrary");
			// The export answer's body is the exported library itself, so it must contain the
			// question text.
			String xml = server.post("/admin/questionLibrary.do", encode(f)).body;
			assertTrue(xml, xml.contains("Which song should the band play?"));
		}
		finally
		{
			server.get("/admin/questionLibrary.do?action=deleteLibrary&questionLibId=" + libId);
		}
	}

	@Test
	public void headerIsMadeEditedAndDeleted() throws Exception
	{
		String name = "Header " + System.nanoTime();
		String list = server.get(link(server.get("/admin/resources.do").body, "action=viewHeaderResources")).body;
		Map<String, String> f = form(server.get(link(list, "action=viewAddHeader")).body, "addHeader");
		f.put("name", name);
		f.put("text", "<h1>Welcome</h1>");
		server.post("/admin/headerFooter.do", encode(f));
		String header = "SELECT HeaderFooterId, HeaderFooterText, Type FROM OPS_HeaderFooter WHERE HeaderFooterName = ?";
		List<List<String>> row = query(header, name);
		assertEquals(1, row.size());
		String id = row.get(0).get(0);
		// The whole row is compared as text: its id, the unchanged HTML text and the type 1.
		assertEquals("[" + id + ", <h1>Welcome</h1>, 1]", row.get(0).toString());

		list = server.get("/admin/resources.do?action=viewHeaderResources").body;
		// The list fetched here is reused for the delete link below, since the header's id does
		// not change on edit.
		f = form(server.get(link(list, "action=viewResource", "resourceId=" + id + "&")).body, "editHeader");
		assertEquals("<h1>Welcome</h1>", f.get("text"));
		f.put("text", "<h1>Welcome again</h1>");
		server.post("/admin/headerFooter.do", encode(f));
		assertEquals("<h1>Welcome again</h1>", query(header, name).get(0).get(1));

		server.get(link(list, "action=deleteResource", "resourceId=" + id + "&"));
		assertTrue(query(header, name).isEmpty());
	}

	/** A question library made on its screen; its id. */
	private static long newLibrary(String name) throws Exception
	{
		String list = server.get(link(server.get("/admin/resources.do").body, "action=viewQuestionLibraryResources")).body;
		Map<String, String> f = form(server.get(link(list, "action=viewAddLibrary")).body, "addLibrary");
		f.put("questionLibName", name);
		list = server.post("/admin/questionLibrary.do", encode(f)).body;
		assertTrue(list, list.contains(name));
		// ContentType = 1 limits the match to libraries, and expecting exactly one row guards
		// against a duplicate name.
		List<List<String>> lib = query("SELECT SurveyId FROM OPS_Survey WHERE SurveyName = ? AND ContentType = 1", name);
		assertEquals(1, lib.size());
		return Long.parseLong(lib.get(0).get(0));
	}

	/** The first link of the page whose URL contains all the texts. */
	private static String link(String page, String... texts)
	{
		// hrefs are tried in page order. Each text must appear as a plain substring of the URL.
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
		// The labelled continue moves on to the next href as soon as one text is missing.
		search: while (m.find())
		{
			for (String t : texts)
				if (!m.group(1).contains(t))
					continue search;
			// &amp; is unescaped because the page HTML-escapes & inside attributes, while a
			// browser requests the raw URL.
			return m.group(1).replace("&amp;", "&");
		}
		// Failing with the whole page in the message shows which links were on offer.
		throw new AssertionError("no link with " + String.join(", ", texts) + " in " + page);
	}

	/** The fields of the page's form that posts action=<action>, as a browser would send them. */
	private static Map<String, String> form(String page, String action)
	{
		// The non-greedy body matches each form separately. The first form whose hidden action
		// field equals the argument is used.
		Matcher f = Pattern.compile("(?s)<form[^>]*>(.*?)</form>").matcher(page);
		while (f.find())
		{
			String body = f.group(1);
			if (!body.contains("name=\"action\" value=\"" + action + "\""))
				continue;
			Map<String, String> fields = new LinkedHashMap<>();
			// An input is found only when its type attribute comes before its name; an input
			// without a value attribute gets "".
			Matcher m = Pattern.compile("<input type=\"(\\w+)\" name=\"([^\"]*)\"([^>]*)>").matcher(body);
			while (m.find())
			{
				Matcher v = Pattern.compile("value=\"([^\"]*)\"").matcher(m.group(3));
				String value = v.find() ? v.group(1).replace("&amp;", "&") : "";
				// Checkboxes and radios are sent only when checked, and file and submit inputs
				// never, as a browser leaves them out.
				if (!m.group(1).matches("checkbox|radio|file|submit") || m.group(3).contains("checked"))
					fields.put(m.group(2), value);
			}
			// Textarea text is unescaped with &amp; last, so "&amp;lt;" becomes "&lt;" rather than
			// "<".
			m = Pattern.compile("(?s)<textarea name=\"([^\"]*)\"[^>]*>(.*?)</textarea>").matcher(body);
			while (m.find())
				fields.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
			// This is put last, so it wins over any field already named action.
			fields.put("action", action);
			return fields;
		}
		throw new AssertionError("no form with action=" + action + " in " + page);
	}

	/** Posts a multipart form as a browser sends a file upload. */
	private static WebAppServer.Page postMultipart(String path, Map<String, String> fields, String fileField, String fileName, byte[] file) throws Exception
	{
		// The nanoTime suffix makes the boundary unlikely to occur in the field values or the file
		// bytes.
		String boundary = "----AdminResourceIT" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each field becomes a plain part, in the map's order, with its value written as it
		// stands.
		for (Map.Entry<String, String> f : fields.entrySet())
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f.getKey() + "\"\r\n\r\n" + f.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
			+ "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		// The closing boundary ends with -- and follows the file bytes after a CRLF.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection)new URL(server.url(path)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream())
		{
			body.writeTo(out);
		}
		int status = c.getResponseCode();
		// For status 400 and above, getInputStream throws, so the error stream is read instead. It
		// may be null, in which case the body is "".
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
		{
			return new WebAppServer.Page(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The rows of the query, each its columns as strings. */
	private static List<List<String>> query(String sql, Object... args) throws Exception
	{
		// Each call opens its own connection from server.db() and closes it on return.
		try (Connection c = server.db(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				List<List<String>> rows = new ArrayList<>();
				while (rs.next())
				{
					List<String> row = new ArrayList<>();
					// Every column is read with getString, so results compare as text, for example
					// "[[1, Which song should the band play?]]".
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						row.add(rs.getString(i));
					rows.add(row);
				}
				return rows;
			}
		}
	}
}
