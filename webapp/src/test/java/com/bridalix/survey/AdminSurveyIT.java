/*
 * Logs in once as the administrator, then drives the editing screens. Each step fetches a screen,
 * scrapes its form with form(), changes a few fields, posts it back, and checks the outcome with
 * query() or setting() on the database reached through server.db(). The static server and its
 * cookie session carry the login from test to test. Steps that open a public survey or poll page
 * log out first and log back in afterwards, so later requests stay authenticated. Names carry a
 * clock value so one test's rows never match another's lookups.
 */
package com.bridalix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.bridalix.survey.WebAppServer.encode;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The survey editing screens after an administrator's login, driven over HTTP as a browser does
 * (the fields of the screen's form posted back): a survey made in a new folder, a question added
 * and edited in the question editor, survey settings changed, a poll made and shown on its page;
 * each result read back from the database.
 */
public class AdminSurveyIT
{
	/**
	 * Shared by every test of the class: start() assigns it, stop() shuts it down, and the login
	 * posted in start() is kept by the cookies across requests.
	 */
	private static WebAppServer server;

	@BeforeClass
	public static void start() throws Exception
	{
		server = WebAppServer.start();
		WebAppServer.Page page = server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin&loginUrl=");
		// The page body is the assertion message, so a failed login shows what the server
		// answered.
		assertEquals(page.body, 200, page.status);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// start() may fail before server is assigned; the null check keeps cleanup from throwing
		// over that first failure.
		if (server != null)
			server.stop();
	}

	/** The fields the page's form to the path sends, as a browser would (checked boxes only). */
	private static Map<String, String> form(WebAppServer.Page page, String path)
	{
		// An error page would scrape into misleading fields, so anything but a 200 fails here.
		assertEquals(page.body, 200, page.status);
		// Only the first form whose action attribute equals path exactly is used; Pattern.quote
		// keeps the dots and question marks of the path from acting as regex syntax, and (?s) lets
		// the form span lines.
		Matcher f = Pattern.compile("(?s)<form[^>]*action=\"" + Pattern.quote(path) + "\"[^>]*>(.*?)</form>").matcher(page.body);
		assertTrue(page.body, f.find());
		String body = f.group(1);
		Map<String, String> fields = new LinkedHashMap<>();
		// Inputs are matched only with type written before name and attributes in double quotes;
		// group 3 holds the remaining attributes, searched below for value and checked.
		Matcher m = Pattern.compile("<input type=\"(\\w+)\" name=\"([^\"]*)\"([^>]*)>").matcher(body);
		while (m.find())
		{
			Matcher v = Pattern.compile("value=\"([^\"]*)\"").matcher(m.group(3));
			// Only &amp; is unescaped, and other entities are posted as written; an input without
			// a value attribute sends an empty string.
			String value = v.find() ? v.group(1).replace("&amp;", "&") : "";
			// Checkboxes and radios count only when checked; for a repeated name the later entry
			// overwrites the earlier one in the map.
			boolean box = m.group(1).equals("checkbox") || m.group(1).equals("radio");
			if (!box || m.group(3).contains("checked"))
				fields.put(m.group(2), value);
		}
		// Textarea content is taken raw, without unescaping entities.
		m = Pattern.compile("(?s)<textarea name=\"([^\"]*)\"[^>]*>(.*?)</textarea>").matcher(body);
		while (m.find())
			fields.put(m.group(1), m.group(2));
		m = Pattern.compile("(?s)<select name=\"([^\"]*)\"[^>]*>(.*?)</select>").matcher(body);
		while (m.find())
		{
			// A select sends the option marked selected, else its first option; a select with no
			// options is left out. The second matcher is assigned inside the condition only when
			// no selected option exists.
			Matcher o = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(m.group(2));
			if (o.find() || (o = Pattern.compile("<option value=\"([^\"]*)\"").matcher(m.group(2))).find())
				fields.put(m.group(1), o.group(1));
		}
		// The LinkedHashMap keeps document order, so the encoded body lists fields as the page
		// does.
		return fields;
	}

	/** The first column of the first row of the query, or null. */
	private static String query(String sql, Object... args) throws Exception
	{
		// Each call takes its own connection from server.db() and closes it, so one read never
		// sees another's statement state.
		try (Connection c = server.db(); PreparedStatement ps = c.prepareStatement(sql))
		{
			// JDBC parameters are numbered from 1, hence i + 1; setObject lets the driver bind by
			// Java type, for example a long survey id.
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				// An empty result gives null, which callers turn into a failure with assertNotNull
				// or a NumberFormatException from Long.parseLong.
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** A survey setting as SurveyDB stores it (the string value, else the number). */
	private static String setting(long surveyId, String name) throws Exception
	{
		// COALESCE takes the first non-null of the big text, the short string and the number cast
		// to text, so one query reads a setting of any stored kind. For example, a setting held
		// only as LongValue 2 comes back as "2".
		return query("SELECT COALESCE(BigTextValue, StringValue, CAST(LongValue AS VARCHAR)) FROM OPS_SurveyAttribute"
			+ " WHERE SurveyId = ? AND AttributeName = ?", surveyId, name);
	}

	/** A new survey made on the new survey screen in a new folder made on the folder screen. */
	private static long newSurvey(String name) throws Exception
	{
		// The add-folder screen is opened under folderId -1 and its form posted back with only the
		// title changed, so its hidden fields go back as the screen set them.
		Map<String, String> folder = form(server.get("/admin/folder.do?action=viewAddFolder&folderId=-1"), "/admin/folder.do");
		folder.put("folderTitle", "Folder " + name);
		server.post("/admin/folder.do", encode(folder));
		// MAX takes the newest folder if the title repeats; the title embeds the caller's unique
		// name.
		String folderId = query("SELECT MAX(SurveyGroupId) FROM OPS_SurveyGroup WHERE GroupTitle = ?", "Folder " + name);
		assertNotNull(folderId);

		Map<String, String> survey = form(server.get("/admin/folderSurvey.do?action=viewAddSurvey&folderId=" + folderId),
			"/admin/folderSurvey.do");
		survey.put("surveyName", name);
		server.post("/admin/folderSurvey.do", encode(survey));
		// The survey is found by name alone, so callers must pass a name no other survey has.
		String surveyId = query("SELECT SurveyId FROM OPS_Survey WHERE SurveyName = ?", name);
		assertNotNull("the survey is stored", surveyId);
		// Both ids are compared as the strings the queries return.
		assertEquals("in the folder", folderId, query("SELECT SurveyGroupId FROM OPS_Survey WHERE SurveyId = ?", Long.parseLong(surveyId)));
		return Long.parseLong(surveyId);
	}

	/** Saves question no as the question editor posts a numeric question (QuestionAction.finish). */
	private static void saveNumericQuestion(long surveyId, int no, String text) throws Exception
	{
		// Posts straight to the editor without reading its page. Sent again for an existing
		// number, the call replaces that question rather than adding one, as the first test's
		// count of 1 shows. The texts are URL-encoded in UTF-8 so their spaces and question marks
		// survive.
		server.post("/admin/question.do", "action=finish&surveyId=" + surveyId + "&questionNo=" + no
			+ "&isNumeric=true&numFieldSize=5&numError=" + URLEncoder.encode("Not a number.", "UTF-8")
			+ "&questionText=" + URLEncoder.encode(text, "UTF-8"));
	}

	/** Saves the question that the editor opened at the path shows as a multiple choice with the options given. */
	private static void saveChoiceQuestion(String editorPath, String text, String... options) throws Exception
	{
		// The editor page at editorPath supplies the hidden fields, so the same helper saves a
		// first question reached through the question list and one inserted at a given number.
		Map<String, String> question = form(server.get(editorPath), "/admin/question.do");
		question.put("action", "finish");
		// Rating is turned off and multiple choice on; the poll test reads back QuestionType 3 for
		// such a question.
		question.put("isRating", "false");
		question.put("isMultiple", "true");
		question.put("questionText", text);
		// Options fill multOpt0, multOpt1, … in the order given; any further option fields on the
		// form are posted unchanged.
		for (int i = 0; i < options.length; i++)
			question.put("multOpt" + i, options[i]);
		server.post("/admin/question.do", encode(question));
	}

	@Test
	public void surveyInAFolderGetsAQuestionThatIsEditedAndShown() throws Exception
	{
		// The timestamp keeps the name unique across runs, which newSurvey's lookup by name needs.
		String name = "Survey screens " + System.currentTimeMillis();
		long surveyId = newSurvey(name);
		// a new survey starts with one question column (the survey page divides by it)
		assertEquals("1", setting(surveyId, "col count"));

		// the empty question list sends the administrator on to a new first question
		server.get("/admin/questionList.do?action=viewQuestionList&surveyId=" + surveyId);
		saveNumericQuestion(surveyId, 1, "How many guests will come?");
		assertEquals("How many guests will come?", query("SELECT QuestionText FROM OPS_Question WHERE SurveyId = ? AND QuestionNo = 1", surveyId));
		assertEquals("2", query("SELECT QuestionType FROM OPS_Question WHERE SurveyId = ? AND QuestionNo = 1", surveyId));

		// Saving number 1 a second time edits the stored question; the count below stays at 1.
		saveNumericQuestion(surveyId, 1, "How many guests will you bring?");
		assertEquals("How many guests will you bring?", query("SELECT QuestionText FROM OPS_Question WHERE SurveyId = ? AND QuestionNo = 1", surveyId));
		assertEquals("1", query("SELECT COUNT(*) FROM OPS_Question WHERE SurveyId = ?", surveyId));

		WebAppServer.Page page = server.get("/admin/questionList.do?action=viewQuestionList&surveyId=" + surveyId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("How many guests will you bring?"));
		// The list links to the editor for question 1.
		assertTrue(page.body, page.body.contains("action=viewEditQuestion&questionNo=1"));

		// once the administrator logs out (releasing the survey), the new survey's page shows the question
		server.get("/admin/login.do?loginAction=logout");
		// The login is restored before the assertions, so a failing check does not leave the
		// following tests logged out.
		page = server.get("/s?s=" + surveyId);
		server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin&loginUrl=");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("How many guests will you bring?"));
		// its look (font) is the default survey template's style sheet
		assertTrue(page.body, page.body.contains("href=\"/template/survey/common/default/style.css\""));
	}

	@Test
	public void pollMadeOnTheScreensGetsItsQuestionAndShowsIt() throws Exception
	{
		String name = "Poll screens " + System.currentTimeMillis();
		Map<String, String> folder = form(server.get("/admin/folder.do?action=viewAddFolder&folderId=-1"), "/admin/folder.do");
		folder.put("folderTitle", "Folder " + name);
		server.post("/admin/folder.do", encode(folder));
		String folderId = query("SELECT MAX(SurveyGroupId) FROM OPS_SurveyGroup WHERE GroupTitle = ?", "Folder " + name);
		Map<String, String> poll = form(server.get("/admin/folderSurvey.do?action=viewAddSurvey&isPoll=true&folderId=" + folderId),
			"/admin/folderSurvey.do");
		poll.put("surveyName", name);
		server.post("/admin/folderSurvey.do", encode(poll));
		// The row must also have ContentType 2; if none matches, parseLong gets null and throws.
		long pollId = Long.parseLong(query("SELECT SurveyId FROM OPS_Survey WHERE SurveyName = ? AND ContentType = 2", name));

		// the empty poll's question list opens the new first question; saved as a multiple choice
		saveChoiceQuestion("/admin/questionList.do?action=viewQuestionList&surveyId=" + pollId, "Which cake?", "Chocolate", "Lemon");
		assertEquals("3", query("SELECT QuestionType FROM OPS_Question WHERE SurveyId = ? AND QuestionNo = 1", pollId));
		// string_agg with ORDER BY OptionIndex joins the options in their stored order, so
		// "Chocolate,Lemon" checks both the texts and their order.
		assertEquals("Chocolate,Lemon", query("SELECT string_agg(o.OptionText, ',' ORDER BY o.OptionIndex) FROM OPS_Question q"
			+ " JOIN OPS_QuestionMultiple m ON m.QuestionId = q.QuestionId JOIN OPS_QuestionMultipleOption o"
			+ " ON o.QuestionMultipleId = m.QuestionMultipleId WHERE q.SurveyId = ?", pollId));

		Map<String, String> look = form(server.get("/admin/surveyLookFeel.do?action=viewPollLookFeel&surveyId=" + pollId), "/admin/surveyLookFeel.do");
		look.put("action", "savePollLookFeel");
		look.put("formWidth", "240");
		// The width of 240 set here is expected back on the poll page as width=240.
		server.post("/admin/surveyLookFeel.do", encode(look));
		// the publish page gives the script tag of the poll (as text, encoded once)
		WebAppServer.Page page = server.get("/admin/publish.do?action=viewPublishSurvey&surveyId=" + pollId);
		// server.url gives the full address the publish page is expected to embed; the tag must
		// appear escaped, starting with &lt;script.
		assertTrue(page.body, page.body.contains("&lt;script src='" + server.url("/ps?s=" + pollId) + "'"));

		server.get("/admin/login.do?loginAction=logout");
		page = server.get("/ps?s=" + pollId);
		server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin&loginUrl=");
		assertEquals(page.body, 200, page.status);
		// Each expected piece is checked on its own and named in the failure message.
		for (String shown : new String[] { "Which cake?", "Chocolate", "Lemon", "width=240" })
			assertTrue(shown + ": " + page.body, page.body.contains(shown));
	}

	@Test
	public void settingsScreensStoreWhatTheyShow() throws Exception
	{
		long surveyId = newSurvey("Survey settings " + System.currentTimeMillis());

		Map<String, String> texts = form(server.get("/admin/surveyTexts.do?action=viewSurveyTexts&surveyId=" + surveyId), "/admin/surveyTexts.do");
		texts.put("action", "saveSurveyTexts");
		texts.put("surveyHeading", "Our wedding");
		texts.put("surveyIntro", "Please tell us who comes.");
		texts.put("thankYouNote", "Thank you, see you there!");
		server.post("/admin/surveyTexts.do", encode(texts));
		assertEquals("Our wedding", setting(surveyId, "survey heading"));
		assertEquals("Please tell us who comes.", setting(surveyId, "intro"));
		assertEquals("Thank you, see you there!", setting(surveyId, "thank you"));

		Map<String, String> look = form(server.get("/admin/surveyLookFeel.do?action=viewSurveyLookFeel&surveyId=" + surveyId), "/admin/surveyLookFeel.do");
		// The look screen shows the one column a new survey is stored with.
		assertEquals("1", look.get("columnCount"));
		look.put("isAdvanced", "on");
		look.put("css", "wedding.css");
		look.put("columnCount", "0");
		// no column: refused, nothing stored
		WebAppServer.Page page = server.post("/admin/surveyLookFeel.do", encode(look));
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("class=\"errors\""));
		// After the refused post, the stored count is still 1.
		assertEquals("1", setting(surveyId, "col count"));
		// The same map goes out again with a valid count, so the advanced flag and style sheet set
		// earlier are saved in this post.
		look.put("columnCount", "2");
		look.put("formWidth", "640");
		server.post("/admin/surveyLookFeel.do", encode(look));
		assertEquals("2", setting(surveyId, "col count"));
		assertEquals("640", setting(surveyId, "form width"));
		assertEquals("wedding.css", setting(surveyId, "CSS URL"));

		// the largest upload is given in kilobytes, up to the system's limit in megabytes
		Map<String, String> behavior = form(server.get("/admin/surveyBehavior.do?action=viewSurveyBehavior&surveyId=" + surveyId), "/admin/surveyBehavior.do");
		behavior.put("maxUploadSize", "2048");
		server.post("/admin/surveyBehavior.do", encode(behavior));
		// 2048 kilobytes are stored as bytes: 2048 × 1024 = 2097152.
		assertEquals(String.valueOf(2048 * 1024), setting(surveyId, "upload size"));

		// a screen that changes only the survey's texts stores them too
		Map<String, String> login = form(server.get("/admin/surveyLoginTexts.do?action=viewSurveyLoginTexts&surveyId=" + surveyId), "/admin/surveyLoginTexts.do");
		login.put("surveyLoginButton", "Let me in");
		server.post("/admin/surveyLoginTexts.do", encode(login));
		assertEquals("Let me in", setting(surveyId, "surveyLoginButton"));
		// Reopening the screen after the save shows no error block.
		assertFalse(server.get("/admin/surveyLoginTexts.do?action=viewSurveyLoginTexts&surveyId=" + surveyId).body.contains("class=\"errors\""));
	}

	/** Takes the survey as a new respondent, answering each page's question with option index answer; the questions shown. */
	private static String takeSurvey(long surveyId, String answer) throws Exception
	{
		// shown collects names such as "q1"; with one-digit numbers each adds two characters, so
		// shown.length() / 2 counts the pages answered.
		String shown = "";
		((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
		// With the cookie store emptied, this request starts a new respondent; the cast needs the
		// default handler to be a CookieManager.
		WebAppServer.Page page = server.get("/s?s=" + surveyId);
		// Continues while the page has a multiple-choice input and lacks RESP_COMPLETED; the
		// pattern is rebuilt each pass because page changes.
		for (Matcher q; (q = Pattern.compile("name=(q\\d+)multiple").matcher(page.body)).find() && !page.body.contains("RESP_COMPLETED");)
		{
			shown += q.group(1);
			// Page n is answered with character n of answer: after "q1" the length is 2, so
			// charAt(0). If more pages come than answer has characters, charAt throws.
			page = server.post("/s", WebAppServer.hiddenFields(page.body) + q.group(1) + "multiple=" + answer.charAt(shown.length() / 2 - 1));
		}
		return shown;
	}

	/**
	 * A survey of three Yes/No questions, a page each, and a branch on "Yes" to question 1 (a) and
	 * to question 2 (b) that hides question 3, saved on the branch screen with the formula type and
	 * box given (refused first without a title).
	 */
	private static long branchedSurvey(String formulaType, String formula) throws Exception
	{
		// nanoTime names keep the three surveys made in one test distinct.
		long surveyId = newSurvey("Branching " + System.nanoTime());
		// Question 1 is made from the empty question list, questions 2 and 3 by insertQuestion at
		// their number, each a Yes/No choice.
		for (int no = 1; no <= 3; no++)
			saveChoiceQuestion(no == 1 ? "/admin/questionList.do?action=viewQuestionList&surveyId=" + surveyId
				: "/admin/question.do?action=insertQuestion&surveyId=" + surveyId + "&questionNo=" + no, "Question " + no, "Yes", "No");
		server.get("/admin/questionList.do?action=setPageBreaks&surveyId=" + surveyId);

		// a thread of its own sets the page breaks and holds the survey until it ends
		WebAppServer.Page page;
		// Retries up to 100 times, 100 ms apart (about ten seconds), while the screen shows the
		// locked title. After that the last page is used anyway, and form() fails if it has no
		// branch form.
		for (int i = 0; (page = server.get("/admin/branching.do?action=viewAddBranchCondition&surveyId=" + surveyId + "&questionNo=1"))
			.body.contains("<title>Survey locked</title>") && i < 100; i++)
			Thread.sleep(100);
		Map<String, String> branch = form(page, "/admin/branching.do");
		branch.put("action", "addBranchCondition");
		// conditionQNo1 points the second condition at question 2 and selectedQuestionNos names
		// question 3 as the one to hide.
		branch.put("conditionCount", "2");
		branch.put("conditionQNo1", "2");
		branch.put("mcond0", "on");
		branch.put("selectedQuestionNos", "3");
		branch.put("formulaType", formulaType);
		branch.put("readableFormula", formula);
		// Without branchTitle the screen answers with its error block; the title is added and the
		// same fields posted again.
		assertTrue(server.post("/admin/branching.do", encode(branch)).body.contains("class=\"errors\""));
		branch.put("branchTitle", "Yes twice");
		server.post("/admin/branching.do", encode(branch));
		return surveyId;
	}

	@Test
	public void branchSavedWithItsFormulaTypeHidesAQuestion() throws Exception
	{
		// and/or build the formula from the conditions (the box's text left aside); a custom formula stays as typed
		for (String[] type : new String[][] { { "0", "", "a and b", "q1q2q3" }, { "1", "b", "a or b", "q1q2" }, { "3", "b", "b", "q1q2q3" } })
		{
			long surveyId = branchedSurvey(type[0], type[1]);
			assertEquals(type[2], query("SELECT Formula FROM OPS_Branch WHERE SurveyId = ?", surveyId));
			// Logged out so takeSurvey gets respondent pages; the login is restored at the end of
			// each pass.
			server.get("/admin/login.do?loginAction=logout");
			// The failure message is the expected formula, naming the row that failed.
			assertEquals(type[2], type[3], takeSurvey(surveyId, "010"));
			assertEquals(type[2], "q1q2", takeSurvey(surveyId, "00"));
			server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin&loginUrl=");
		}
	}
}
