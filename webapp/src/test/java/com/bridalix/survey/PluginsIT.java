/*
 * Tests the bundled plugins in a running web app started once for the class. The nested Callable
 * classes build surveys or change app state inside the app's class loader, reached through make,
 * makeFor or defineInApp plus reflection on their static fields. The tests then drive the public
 * survey pages and admin screens over HTTP. refusesThenPasses is the shared path for the validator
 * plugins: a wrong answer must bring back the plugin's error text, and a right one must complete
 * the survey. Admin screens are reached after adminLogin, and plugin function screens go through
 * runFunction, which reads success from a redirect.
 */
package com.bridalix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.view.admin.ActionUtil;

/**
 * The plugins' jobs in the running program, on surveys made as the admin screens make them: the
 * plugin screen lists every plugin loaded; the validator plugins (007-011) refuse a wrong answer and
 * pass a right one when the survey is taken; the survey login plugin (016) guards a survey with its
 * own login form; 005 replaces the save screen, 012 (set up on its settings page) the save message;
 * 015's two survey-menu functions and 004's CSV export run from the plugin function screen; 014's
 * report is listed with the survey's reports and 013's element shows in the HTML report.
 */
public class PluginsIT
{
	private static final String QUESTION = "How many guests will come?";
	private static final String FREE_TEXT_QUESTION = "Tell us about the wedding.";
	private static final String WORD_MISSING = "Please mention the cake.";
	private static final String PLUGIN_PACKAGE = "com.bridalix.plugin.survey.";
	/**
	 * Used both as the survey's login class and in the setup link the plugin screen must show.
	 */
	private static final String LOGIN_PLUGIN = "com.bridalix.plugin.survey.SurveyLoginPlugin.SurveyLoginPlugin";

	/**
	 * Started once in startServer and shared by every test, so surveys made by one test stay in
	 * the database for the others.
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

	/** Runs in the web app's class loader: a free-text question validated by the free-text validator plugin. */
	public static final class MakeFreeTextSurvey implements Callable<Long>
	{
		@Override
		public Long call()
		{
			User2 user = SystemGlobals.getSystemUser();
			String name = "Free text validator plugin test " + System.currentTimeMillis();
			SurveyProxy survey = SurveyManager2.createSurvey(user, -1, name, 0);
			survey.setSurveyHeading(name);
			ActionUtil.applyDefaultsWithSender(user, survey, "en");
			SurveyManager2.setDefaultValuesFromPlugins(survey);
			survey.setColumnCount(1);
			SurveyManager2.updateSurvey(user, survey);
			Question q = survey.insertQuestion(1);
			q.setQuestionText(FREE_TEXT_QUESTION);
			q.setFreeTextOn(true);
			q.setFreeTextRows(3);
			q.setFreeTextColumns(40);
			// as QuestionFormProcessor.applyValidators attaches a ticked validator plugin with its prefixed settings
			String plugin = "com.bridalix.plugin.survey.FreeTextValidatorPlugin.FreeTextValidatorPlugin";
			ValidatorPlugin vp = new ValidatorPlugin(8, 1, plugin, survey.getSurveyId(), 1);
			java.util.HashMap<String, String> attr = new java.util.HashMap<>();
			// Settings keys carry the plugin's simple name as a prefix; the word "cake" and
			// WORD_MISSING are what freeTextValidatorPlugin posts against and looks for.
			attr.put("FreeTextValidatorPlugin_freeTextMaxLength", "100");
			attr.put("FreeTextValidatorPlugin_wordRequired", "cake");
			attr.put("FreeTextValidatorPlugin_errorMessage", WORD_MISSING);
			vp.setAttributes(attr);
			q.addValidator(vp);
			survey.setQuestionChecked(q, 1);
			survey.getSurveyData().markModified();
			SurveyManager2.updateSurvey(user, survey);
			survey.releaseLock();
			return survey.getSurveyId();
		}
	}

	/** Runs in the web app's class loader: a one-question survey whose respondents log in through the login plugin. */
	public static final class MakeLoginSurvey implements Callable<Long>
	{
		@Override
		public Long call()
		{
			User2 user = SystemGlobals.getSystemUser();
			String name = "Login plugin test " + System.currentTimeMillis();
			SurveyProxy survey = SurveyManager2.createSurvey(user, -1, name, 0);
			survey.setSurveyHeading(name);
			ActionUtil.applyDefaultsWithSender(user, survey, "en");
			SurveyManager2.setDefaultValuesFromPlugins(survey);
			survey.setColumnCount(1);
			SurveyManager2.updateSurvey(user, survey);
			survey.insertQuestion(1);
			QuestionNumeric q = (QuestionNumeric)survey.changeQuestionType(1, 2);
			q.setQuestionText(QUESTION);
			q.setNumericType(1);
			Validator v = new ValidatorNumeric(1, 1);
			v.setErrorMessage("Not a number.");
			q.addValidator(v);
			survey.setQuestionChecked(q, 1);
			survey.getSurveyData().markModified();
			SurveyManager2.updateSurvey(user, survey);
			// as SurveySecurityAction saves "login through a plugin"
			survey.setAuthenticationType(3);
			survey.setAuthPluginClass(LOGIN_PLUGIN);
			SurveyManager2.updateSurveyAndChildren(user, survey);
			survey.releaseLock();
			return survey.getSurveyId();
		}
	}

	/**
	 * Runs in the web app's class loader: a one-question survey for the plugin named by kind, made as
	 * the question editor makes it (QuestionAction.createMatrix, QuestionFormProcessor), with the
	 * validator plugin attached with its prefixed settings (QuestionFormProcessor.applyValidators).
	 */
	public static final class MakePluginSurvey implements Callable<Long>
	{
		/**
		 * Static because the instance is made by reflection with no arguments; makeFor sets it on
		 * the app-loader class just before call, so it holds the last kind set.
		 */
		public static String kind;

		@Override
		public Long call()
		{
			User2 user = SystemGlobals.getSystemUser();
			String name = kind + " test " + System.currentTimeMillis();
			SurveyProxy survey = SurveyManager2.createSurvey(user, -1, name, 0);
			survey.setSurveyHeading(name);
			ActionUtil.applyDefaultsWithSender(user, survey, "en");
			SurveyManager2.setDefaultValuesFromPlugins(survey);
			survey.setColumnCount(1);
			SurveyManager2.updateSurvey(user, survey);
			Question q = survey.insertQuestion(1);
			java.util.HashMap<String, String> attr = new java.util.HashMap<>();
			// Each kind gets the question shape its plugin checks; any kind not named here keeps
			// the question inserted above.
			if (kind.equals("MatrixSumValidatorPlugin") || kind.equals("MaxPercentagePlugin"))
			{
				// two rows of whole-number cells under a label column, as the cell editor sets them
				QuestionMatrix m = (QuestionMatrix)survey.changeQuestionType(1, 4);
				// Two columns by three rows with cells addressed (column, row): labels on the top
				// row and left column, number cells at column 1 rows 1 and 2, posted as
				// q1matrix_1_1 and q1matrix_1_2.
				survey.setMatrixSize(m, 2, 3);
				survey.setMatrixVisibleRows(m, 3);
				cell(survey, m, QuestionMatrixCell.LABEL, "", 0, 0);
				cell(survey, m, QuestionMatrixCell.LABEL, "Guests", 1, 0);
				cell(survey, m, QuestionMatrixCell.LABEL, "Family", 0, 1);
				cell(survey, m, QuestionMatrixCell.LABEL, "Friends", 0, 2);
				cell(survey, m, QuestionMatrixCell.NUMERIC_INT, null, 1, 1);
				cell(survey, m, QuestionMatrixCell.NUMERIC_INT, null, 1, 2);
				q = m;
				if (kind.equals("MatrixSumValidatorPlugin"))
				{
					// A target sum of 100, so matrixSumValidatorPlugin posts one pair that misses
					// it and one that meets it.
					attr.put("MatrixSumValidatorPlugin_sum", "100");
					attr.put("MatrixSumValidatorPlugin_type", "2");
				}
				else
					attr.put("MaxPercentagePlugin_maxPercentage", "100");
			}
			else if (kind.equals("OtherFieldRequiredPlugin"))
			{
				QuestionMultiple m = (QuestionMultiple)survey.changeQuestionType(1, 3);
				ArrayList<QuestionMultipleOption> opts = new ArrayList<>();
				for (String t : new String[] {"Church", "Beach", "Other"})
				{
					QuestionMultipleOption o = new QuestionMultipleOption();
					o.setText(t);
					// Only "Other", option index 2, gets a text field, posted as q1multiple_Other
					// with q1multiple=2.
					o.setHasField(t.equals("Other"));
					opts.add(o);
				}
				m.setOptions(opts);
				q = m;
			}
			else if (kind.equals("Numeric"))
			{
				// A plain numeric question with no validator plugin, used by the tests that need
				// answers or reports rather than a refusal.
				QuestionNumeric n = (QuestionNumeric)survey.changeQuestionType(1, 2);
				n.setNumericType(1);
				Validator v = new ValidatorNumeric(1, 1);
				v.setErrorMessage("Not a number.");
				n.addValidator(v);
				q = n;
			}
			else if (kind.equals("FreeTextRequiredPlugin"))
			{
				q.setFreeTextOn(true);
				q.setFreeTextRows(3);
				q.setFreeTextColumns(40);
			}
			q.setQuestionText(kind + " question");
			// SaveAndReturn attaches no plugin; it only enables saving, which the save screen
			// plugin then replaces.
			if (kind.equals("SaveAndReturn"))
				// as the survey settings screen saves "respondents may save and return"
				survey.setSaveAndBack(true);
			else if (!kind.equals("Numeric"))
			{
				// This exact text is what refusesThenPasses expects after the wrong answer and
				// must not see after the right one.
				attr.put(kind + "_errorMessage", kind + " refused the answer.");
				// The plugin class name is built as the package, then kind, a dot and kind again.
				ValidatorPlugin vp = new ValidatorPlugin(8, 1, PLUGIN_PACKAGE + kind + "." + kind, survey.getSurveyId(), 1);
				vp.setAttributes(attr);
				q.addValidator(vp);
			}
			survey.setQuestionChecked(q, 1);
			survey.getSurveyData().markModified();
			SurveyManager2.updateSurvey(user, survey);
			survey.releaseLock();
			return survey.getSurveyId();
		}

		/**
		 * Arguments are column then row, matching the field names q1matrix_<column>_<row> the
		 * tests post.
		 */
		private static void cell(SurveyProxy survey, QuestionMatrix m, int type, String label, int col, int row)
		{
			QuestionMatrixCell cell = new QuestionMatrixCell();
			cell.setMatrixCellType(type);
			cell.setLabel(label);
			cell.setFieldSize(5);
			cell.setBackgroundColor("");
			cell.setTextColor("");
			survey.setMatrixCell(m, cell, col, row);
		}
	}

	/** Runs in the web app's class loader: a SurveySaveEvent sent as RespondentHandler.sendReturnLink sends it; answers the message it carries back. */
	public static final class SendSurveySaveEvent implements Callable<String>
	{
		/**
		 * Set by reflection on the app-loader class before call, for the same reason as
		 * MakePluginSurvey.kind.
		 */
		public static String message;

		@Override
		public String call()
		{
			SurveySaveEvent event = new SurveySaveEvent(null);
			event.setSurveyId(1);
			event.setRespondentId(1);
			event.setSurveyReturnMessage(message);
			EventBusManager.instance().send(event, 0, 9, 1);
			// The message is read back from the event after the bus has run its handlers, so any
			// change a plugin made shows here.
			return event.getSurveyReturnMessage();
		}
	}

	/** Runs in the web app's class loader: the report element plugin's type on the report's first element. */
	public static final class AttachReportElementPlugin implements Callable<Object>
	{
		/**
		 * Set through setLong on the app-loader class by reportElementPlugin before call.
		 */
		public static long reportId;

		@Override
		public Object call()
		{
			Report report = ReportManager.getReport(SystemGlobals.getSystemUser(), reportId, 0);
			ReportElement element = report.getElement(0);
			StringList types = new StringList();
			types.add(PLUGIN_PACKAGE + "ReportElementPlugin.ReportElementPlugin");
			element.setPluginReportTypes(types);
			report.updateElement(element);
			return null;
		}
	}

	private static long make(Class<?> c) throws Exception
	{
		// The cast works because Callable is a JDK type that both loaders share; the class made in
		// the app is instantiated through its no-argument constructor.
		Callable<?> make = (Callable<?>)server.defineInApp(c).getDeclaredConstructor().newInstance();
		return (Long)make.call();
	}

	/** A survey made by MakePluginSurvey for the given kind. */
	private static long makeFor(String kind) throws Exception
	{
		Class<?> c = server.defineInApp(MakePluginSurvey.class);
		// The static field must be set on the class defineInApp returns, because that class, not
		// the test's own copy, is the one whose call runs.
		c.getField("kind").set(null, kind);
		return (Long)((Callable<?>)c.getDeclaredConstructor().newInstance()).call();
	}

	/** Logs in as the administrator as the login screen posts it. */
	private static void adminLogin() throws Exception
	{
		// Posts an empty loginUrl along with the name and password, and requires status 200.
		WebAppServer.Page page = server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin&loginUrl=");
		assertEquals(page.body, 200, page.status);
	}

	/** Takes the survey's first page, posts the wrong answer (refused with the plugin's message), then the right one (survey done). */
	private static void refusesThenPasses(long surveyId, String kind, String wrong, String right) throws Exception
	{
		String refused = kind + " refused the answer.";
		WebAppServer.Page page = server.get("/s?s=" + surveyId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains(kind + " question"));
		assertFalse(page.body, page.body.contains(refused));
		// Each post carries the hidden fields of the page it answers, so the second post uses the
		// refusal page's fields.
		page = server.post("/s", hiddenFields(page.body) + wrong);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains(refused));
		page = server.post("/s", hiddenFields(page.body) + right);
		assertEquals(page.body, 200, page.status);
		assertFalse(page.body, page.body.contains(refused));
		assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));
	}

	/**
	 * Runs a plugin function as the survey menu's function link opens it (PluginAction.viewPluginFunction)
	 * and posts its form back with the given fields; answers the function screen shown again (an error)
	 * or the message the confirmation screen is sent.
	 */
	private static String runFunction(String plugin, int functionNo, String query, String fields) throws Exception
	{
		// Opening the function screen first yields the hidden fields the post needs; query adds
		// extra parameters such as the survey id.
		WebAppServer.Page page = server.get("/admin/plugin.do?action=viewPluginFunction&pluginClassName=" + PLUGIN_PACKAGE + plugin + "." + plugin
			+ "&functionNo=" + functionNo + query);
		assertEquals(page.body, 200, page.status);
		java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL(server.url("/admin/plugin.do")).openConnection();
		// Redirects are not followed, because a 302 is how success is told apart from the form
		// shown again.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		c.getOutputStream().write((hiddenFields(page.body) + fields).getBytes("UTF-8"));
		// Any status other than 302 means the function screen came back, usually with its error,
		// and its body is returned.
		if (c.getResponseCode() != 302)
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		// the confirmation screen's message (its parameter confirmMessageKeyParam)
		Matcher m = Pattern.compile("confirmMessageKeyParam=([^&]*)").matcher(c.getHeaderField("Location"));
		assertTrue(c.getHeaderField("Location"), m.find());
		return java.net.URLDecoder.decode(m.group(1), "UTF-8");
	}

	/** The page's hidden fields as a browser sends them back, URL-encoded; the survey page's button action ac is left to the caller. */
	private static String hiddenFields(String body) throws Exception
	{
		StringBuilder form = new StringBuilder();
		// Matches hidden inputs whose name precedes the value, with or without quotes on type and
		// name; ac is dropped so the caller decides the button.
		Matcher m = Pattern.compile("(?i)type=\"?hidden\"?[^>]*? name=\"?([^\" >]*)\"? value=\"([^\"]*)\"").matcher(body);
		while (m.find())
			if (!m.group(1).equals("ac"))
				form.append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2).replace("&quot;", "\"").replace("&lt;", "<")
					.replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&"), "UTF-8")).append('&');
		// Every pair ends with '&', so callers append their own fields directly.
		return form.toString();
	}

	@Test
	public void freeTextValidatorPlugin() throws Exception
	{
		long surveyId = make(MakeFreeTextSurvey.class);

		WebAppServer.Page page = server.get("/s?s=" + surveyId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains(FREE_TEXT_QUESTION));
		assertTrue(page.body, page.body.contains("q1_freetext"));
		assertFalse(page.body, page.body.contains(WORD_MISSING));

		// The text has no "cake", so the plugin's message must appear and the survey must stay
		// open.
		page = server.post("/s", hiddenFields(page.body) + "q1_freetext=" + URLEncoder.encode("A small party by the sea.", "UTF-8"));
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains(WORD_MISSING));

		// The text now contains "cake", so the question must be gone and the completion marker
		// shown.
		page = server.post("/s", hiddenFields(page.body) + "q1_freetext=" + URLEncoder.encode("A small party and a big cake.", "UTF-8"));
		assertEquals(page.body, 200, page.status);
		assertFalse(page.body, page.body.contains(WORD_MISSING));
		assertFalse(page.body, page.body.contains(FREE_TEXT_QUESTION));
		assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));
	}

	@Test
	public void surveyLoginPlugin() throws Exception
	{
		long surveyId = make(MakeLoginSurvey.class);

		WebAppServer.Page page = server.get("/s?s=" + surveyId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("name=plugin_loginName"));
		assertFalse(page.body, page.body.contains(QUESTION));

		// The test expects the pair foo/baz to be refused and the login form to be shown again.
		page = server.post("/s", hiddenFields(page.body) + "plugin_loginName=foo&plugin_password=baz&plugin_loginButton=Login");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("name=plugin_loginName"));
		assertFalse(page.body, page.body.contains(QUESTION));

		// The test expects foo/bar to pass the login, after which the question replaces the form.
		page = server.post("/s", hiddenFields(page.body) + "plugin_loginName=foo&plugin_password=bar&plugin_loginButton=Login");
		assertEquals(page.body, 200, page.status);
		assertFalse(page.body, page.body.contains("name=plugin_loginName"));
		assertTrue(page.body, page.body.contains(QUESTION));
	}
	@Test
	public void pluginScreenListsAllPluginsLoaded() throws Exception
	{
		adminLogin();
		WebAppServer.Page page = server.get("/admin/plugin.do?action=viewPlugins");
		assertEquals(page.body, 200, page.status);
		// The twelve plugin names the screen must show, each in a cell of its own.
		String[] names = {"CSV Export Example Plugin", "Display Survey Save Screen Sample Plugin", "Free Text Required Plugin",
			"Free Text Validator Plugin", "Matrix Sum Validator Plugin", "Max Percentage Plugin", "Other Field Required Plugin",
			"Replace On Survey Save Plugin", "Report Element Plugin", "Report Plugin", "Survey Function Example Plugin", "Survey Login Plugin"};
		for (String name : names)
			assertTrue(name + "\n" + page.body, page.body.contains("<td>" + name + "</td>"));
		// The split with limit -1 keeps trailing empty parts, so the part count minus one is the
		// number of occurrences: "a<td>Loaded</td>" splits into 2 parts, which is one occurrence.
		assertEquals(page.body, names.length, page.body.split("<td>Loaded</td>", -1).length - 1);
		// each with its version and build
		assertEquals(page.body, names.length, page.body.split("<td>1.0 1</td>", -1).length - 1);
		assertFalse(page.body, page.body.contains("Broken"));
		// The link is HTML-escaped in the page, hence &amp; in the expected text.
		assertTrue(page.body, page.body.contains("action=viewPluginSetup&amp;pluginClassName=" + LOGIN_PLUGIN));
	}

	@Test
	public void matrixSumValidatorPlugin() throws Exception
	{
		// 30 + 30 = 60 misses the sum of 100 and must be refused; 40 + 60 = 100 must pass.
		refusesThenPasses(makeFor("MatrixSumValidatorPlugin"), "MatrixSumValidatorPlugin",
			"q1matrix_1_1=30&q1matrix_1_2=30", "q1matrix_1_1=40&q1matrix_1_2=60");
	}

	@Test
	public void maxPercentagePlugin() throws Exception
	{
		// 70 + 50 = 120 is over the 100 limit and must be refused; 70 + 30 = 100 must pass.
		refusesThenPasses(makeFor("MaxPercentagePlugin"), "MaxPercentagePlugin",
			"q1matrix_1_1=70&q1matrix_1_2=50", "q1matrix_1_1=70&q1matrix_1_2=30");
	}

	@Test
	public void otherFieldRequiredPlugin() throws Exception
	{
		// Choosing Other (index 2) with its field empty must be refused; "Garden" in the field
		// must pass.
		refusesThenPasses(makeFor("OtherFieldRequiredPlugin"), "OtherFieldRequiredPlugin",
			"q1multiple=2&q1multiple_Other=", "q1multiple=2&q1multiple_Other=Garden");
	}

	@Test
	public void freeTextRequiredPlugin() throws Exception
	{
		// "+" decodes to a single space, which the test expects to count as no text.
		refusesThenPasses(makeFor("FreeTextRequiredPlugin"), "FreeTextRequiredPlugin",
			"q1_freetext=+", "q1_freetext=By+the+lake");
	}

	@Test
	public void saveScreenPlugin() throws Exception
	{
		long surveyId = makeFor("SaveAndReturn");
		WebAppServer.Page page = server.get("/s?s=" + surveyId);
		assertTrue(page.body, page.body.contains("id=save"));
		// ac=save presses the survey's save button, which the page must show with id=save.
		page = server.post("/s", hiddenFields(page.body) + "ac=save");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("This is the save screen from the DisplaySurveySaveScreenSamplePlugin."));
		// The standard save screen's email field must be absent, since the plugin's screen
		// replaces it.
		assertFalse(page.body, page.body.contains("name=\"email\""));
	}

	@Test
	public void replaceOnSurveySavePlugin() throws Exception
	{
		adminLogin();
		String plugin = PLUGIN_PACKAGE + "ReplaceOnSurveySavePlugin.ReplaceOnSurveySavePlugin";
		WebAppServer.Page page = server.get("/admin/plugin.do?action=viewPluginSetup&pluginClassName=" + plugin);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("name=\"plugin_replaceWhat\""));
		// After URL decoding the posted settings are "[Cc]ake" to replace and "Pie" to replace it
		// with.
		page = server.post("/admin/plugin.do", hiddenFields(page.body) + "plugin_replaceWhat=%5BCc%5Dake&plugin_replaceWith=Pie");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("Plugin settings have been successfully stored."));

		// the return link email's message as RespondentHandler.sendReturnLink sends it through the event bus
		Class<?> send = server.defineInApp(SendSurveySaveEvent.class);
		// "Cake" at the start must become "Pie", and the rest of the message must come back
		// unchanged.
		send.getField("message").set(null, "Cake is waiting: <a href='s?s=1'>return</a>");
		assertEquals("Pie is waiting: <a href='s?s=1'>return</a>", ((Callable<?>)send.getDeclaredConstructor().newInstance()).call());
	}

	@Test
	public void surveyFunctionExamplePlugin() throws Exception
	{
		adminLogin();
		String plugin = "SurveyFunctionExamplePlugin";
		// An empty email must bring the function screen back with its error instead of
		// redirecting.
		String answer = runFunction(plugin, 1, "", "plugin_email=");
		assertTrue(answer, answer.contains("Email cannot be blank!"));
		// %40 decodes to @, so the confirmation message holds the plain address.
		assertEquals("Entered email is bride@example.com", runFunction(plugin, 1, "", "plugin_email=bride%40example.com"));
		answer = runFunction(plugin, 2, "", "plugin_name=");
		assertTrue(answer, answer.contains("Name cannot be blank!"));
		assertEquals("Entered name is Anna", runFunction(plugin, 2, "", "plugin_name=Anna"));
	}

	@Test
	public void csvExportExamplePlugin() throws Exception
	{
		long surveyId = makeFor("Numeric");
		WebAppServer.Page page = server.get("/s?s=" + surveyId);
		// A distinctive number, so finding it in the export shows that this response was written.
		page = server.post("/s", hiddenFields(page.body) + "q1numeric=73915");
		assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));

		adminLogin();
		String answer = runFunction("CSVExportExamplePlugin", 1, "&surveyId=" + surveyId, "");
		// The zip's path is taken from the confirmation message, which also must report exactly
		// one respondent.
		Matcher m = Pattern.compile("Exported 1 respondents of survey '[^']*' to (\\S+\\.zip)").matcher(answer);
		assertTrue(answer, m.find());
		StringBuilder csv = new StringBuilder();
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(m.group(1)))
		{
			for (java.util.Enumeration<? extends java.util.zip.ZipEntry> e = zip.entries(); e.hasMoreElements(); )
				csv.append(new String(zip.getInputStream(e.nextElement()).readAllBytes(), "UTF-8"));
		}
		// The leading comma requires the number to appear as a column value rather than inside
		// other text.
		assertTrue(csv.toString(), csv.toString().contains(",73915"));
	}

	@Test
	public void reportPlugin() throws Exception
	{
		long surveyId = makeFor("Numeric");
		adminLogin();
		WebAppServer.Page page = server.get("/admin/reportList.do?action=viewReportList&surveyId=" + surveyId);
		assertEquals(page.body, 200, page.status);
		// The report plugin's link is found by its text on the survey's report list.
		Matcher m = Pattern.compile("href=\"([^\"]*action=viewReportPlugin[^\"]*)\">My test report plugin<").matcher(page.body);
		assertTrue(page.body, m.find());
		// hrefs are HTML-escaped, so &amp; is turned back into & before the request.
		page = server.get(m.group(1).replace("&amp;", "&"));
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("Hello! this is my first report plugin"));
	}

	@Test
	public void reportElementPlugin() throws Exception
	{
		long surveyId = makeFor("Numeric");
		WebAppServer.Page page = server.get("/s?s=" + surveyId);
		// One response is posted before the report is looked up.
		page = server.post("/s", hiddenFields(page.body) + "q1numeric=12");
		adminLogin();
		page = server.get("/admin/reportList.do?action=viewReportList&surveyId=" + surveyId);
		// The optional amp; matches the link whether or not its & is HTML-escaped.
		Matcher m = Pattern.compile("action=viewReport&(?:amp;)?reportId=(\\d+)").matcher(page.body);
		assertTrue(page.body, m.find());
		String reportId = m.group(1);

		// the report structure screen needs a licensed edition: the plugin's element type goes on the
		// report's first element as ReportStructureAction.saveElement stores a ticked plugin type
		Class<?> attach = server.defineInApp(AttachReportElementPlugin.class);
		// setLong is used because the field is a primitive long on the app-loader class.
		attach.getField("reportId").setLong(null, Long.parseLong(reportId));
		((Callable<?>)attach.getDeclaredConstructor().newInstance()).call();

		// the HTML report, written in the background
		for (int i = 0; i < 30 && !page.body.contains("Hello world!"); i++)
		{
			// Polls once a second for up to 30 s; the first check runs against the report list
			// page, which does not hold the text.
			Thread.sleep(1000);
			page = server.get("/rpt.do?a=rpt&rid=" + reportId + "&rft=1");
		}
		// The element's output must appear wrapped in its plugin div, not merely as text somewhere
		// in the page.
		assertTrue(page.body, page.body.contains("<div class=\"plugin\">Hello world!</div>"));
	}
}
