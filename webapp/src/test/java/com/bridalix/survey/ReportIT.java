/*
 * Builds one survey with four completed responses once for the whole class, then checks the
 * reports the running web app makes from them. Code that must use the app's own classes is passed
 * as a Callable class to inApp, which defines it in the app, fills its public static surveyId and
 * reportId fields and calls it. Everything else goes over HTTP through the shared server and the
 * JVM-wide cookie store, which holds the admin session after setup. The static server, surveyId
 * and reportIds are written only by the @BeforeClass method and are read by every test. Report
 * files are fetched by polling rpt.do until the finished file replaces the loading page.
 */
package com.bridalix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.business.report.ReportFilterProcessor;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.view.admin.ActionUtil;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

/**
 * Reports on a survey with a choice question (Spring, Summer, Autumn) and a number question, taken
 * over HTTP by four respondents: (Spring, 10), (Summer, 20), (Summer, 30), (Autumn, 60). The survey
 * gets its default reports when it is made (ReportManager.handleNewSurvey); they are read back as
 * the program serves them after an admin login: HTML and PDF through rpt.do, charts as PNG.
 */
public class ReportIT
{
	/**
	 * Set by the setup method and stopped by stopServer; it stays null if starting fails, which is
	 * why stopServer checks it.
	 */
	private static WebAppServer server;
	/**
	 * Id returned by MakeSurvey; inApp copies it into any public field named surveyId.
	 */
	private static long surveyId;
	/** The survey's default reports: summary, summary with statistical details, ... */
	private static long[] reportIds;

	/** Runs in the web app's class loader: the survey made as the admin screens make it. */
	public static final class MakeSurvey implements Callable<Long>
	{
		@Override
		public Long call()
		{
			User2 user = SystemGlobals.getSystemUser();
			String name = "Report test " + System.currentTimeMillis();
			SurveyProxy survey = SurveyManager2.createSurvey(user, -1, name, 0);
			survey.setSurveyHeading(name);
			ActionUtil.applyDefaultsWithSender(user, survey, "en");
			SurveyManager2.setDefaultValuesFromPlugins(survey);
			survey.setColumnCount(1);
			// The survey is stored once with its settings before any question exists, then stored
			// again after each question is added.
			SurveyManager2.updateSurvey(user, survey);
			// as QuestionAction.insertQuestion and QuestionFormProcessor for a one-choice question
			survey.insertQuestion(1);
			// The question now at position 1 is cast to the class whose setters follow; a type
			// number giving another class would fail here with a ClassCastException.
			QuestionMultiple season = (QuestionMultiple)survey.changeQuestionType(1, 3);
			season.setQuestionText("Which season?");
			ArrayList<QuestionMultipleOption> options = new ArrayList<QuestionMultipleOption>();
			// The option order fixes the posted values: respondents send q1multiple=0, 1 and 2 for
			// Spring, Summer and Autumn, and the filter's position 1 means Summer.
			for (String text : new String[] {"Spring", "Summer", "Autumn"})
			{
				QuestionMultipleOption o = new QuestionMultipleOption();
				o.setText(text);
				options.add(o);
			}
			season.setOptions(options);
			survey.setQuestionChecked(season, 1);
			// Each question change is followed by markModified and then updateSurvey, in that
			// order.
			survey.getSurveyData().markModified();
			SurveyManager2.updateSurvey(user, survey);
			// ... and for a whole-number question
			survey.insertQuestion(2);
			QuestionNumeric guests = (QuestionNumeric)survey.changeQuestionType(2, 2);
			guests.setQuestionText("How many guests?");
			guests.setNumericType(1);
			Validator v = new ValidatorNumeric(1, 1);
			v.setErrorMessage("Not a number.");
			guests.addValidator(v);
			survey.setQuestionChecked(guests, 2);
			survey.getSurveyData().markModified();
			SurveyManager2.updateSurvey(user, survey);
			// The lock is released only after the last update, just before the id is handed back.
			survey.releaseLock();
			return survey.getSurveyId();
		}
	}

	/** Runs in the web app's class loader: the ids of the survey's reports, comma-separated. */
	public static final class ReportIds implements Callable<String>
	{
		public static long surveyId;

		@Override
		public String call()
		{
			ArrayList ids = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId).getRedirectList();
			// The list's toString, for example [101, 102], loses its brackets and spaces to give
			// 101,102, which the setup splits on commas.
			return ids.toString().replaceAll("[\\[\\] ]", "");
		}
	}

	/**
	 * Runs in the web app's class loader: a filter keeping the respondents who chose Summer, added
	 * to a report as ReportFilterAction.saveReportFilter adds the one its screens post (the filter
	 * screens need a licensed edition).
	 */
	public static final class AddSummerFilter implements Callable<Object>
	{
		public static long surveyId;
		public static long reportId;

		@Override
		public Object call()
		{
			User2 user = SystemGlobals.getSystemUser();
			SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
			Report report = ReportManager.getReport(user, reportId, 0);
			ReportFilter filter = new ReportFilter();
			filter.setFilterName("Summer only");
			filter.setFilterType(0);
			// as readMultiChoiceCondition reads the option positions posted for question 1
			QuestionCondition condition = new QuestionCondition();
			QuestionConditionOption option = new QuestionConditionOption(1);
			// Position 1 is the second option, Summer, the same 0-based index the Summer
			// respondents posted as q1multiple=1.
			option.setPosition1(1);
			condition.addOption(option);
			condition.setQuestionId(survey.getQuestionAt(1).getQuestionId());
			ArrayList conditions = new ArrayList();
			conditions.add(condition);
			// a condition on question 2 left without options excludes nobody
			QuestionCondition open = new QuestionCondition();
			open.setQuestionId(survey.getQuestionAt(2).getQuestionId());
			conditions.add(open);
			filter.setQuestions(conditions);
			// The filter is saved and the survey's filters-exist state refreshed before it is
			// marked valid and applied; after this the report counts only the two Summer
			// respondents, with 20 and 30 guests.
			report.saveNewFilter(filter);
			ReportManager.updateFiltersExist(surveyId);
			filter.setValid(true);
			ReportFilterProcessor.getInstance().applyReportFilters(report, survey);
			return null;
		}
	}

	/**
	 * Runs in the web app's class loader: a copy of the report, made as ReportListAction.copyReport
	 * makes it (its screen needs a licensed edition); answers the copy's id.
	 */
	public static final class CopyReport implements Callable<Long>
	{
		public static long surveyId;
		public static long reportId;

		@Override
		public Long call()
		{
			User2 user = SystemGlobals.getSystemUser();
			Report report = ReportManager.getReport(user, reportId, 0);
			// The copy is named "Copy of " plus the original name, and its new id is returned so
			// the test can fetch the copy's own file.
			return ReportManager.copyReport(user, report, "Copy of " + report.getName()).getReportId();
		}
	}

	/** Runs c in the web app, after setting its static fields surveyId and reportId where it has them. */
	private static Object inApp(Class<?> c, long reportId) throws Exception
	{
		// The class is defined again inside the app, so the static fields set next belong to the
		// defined class d, not to c.
		Class<?> d = server.defineInApp(c);
		for (java.lang.reflect.Field f : d.getFields())
			f.setLong(null, f.getName().equals("surveyId") ? surveyId : reportId);
		// A new instance is made through the no-argument constructor and called on this thread;
		// the result comes back as Object for the caller to cast.
		return ((Callable<?>)d.getDeclaredConstructor().newInstance()).call();
	}

	private static String hiddenFields(String body) throws Exception
	{
		StringBuilder form = new StringBuilder();
		// Collects each hidden input whose type comes before name and value, with the name's
		// quotes optional and the value double-quoted. For example <input type=hidden name=s
		// value="7"> gives s=7&. The trailing & lets callers append their own fields directly, and
		// a page with no such input gives an empty string.
		Matcher m = Pattern.compile("(?i)type=\"?hidden\"?[^>]*? name=\"?([^\" >]*)\"? value=\"([^\"]*)\"").matcher(body);
		while (m.find())
			form.append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2), "UTF-8")).append('&');
		return form.toString();
	}

	@BeforeClass
	public static void makeSurveyTakenAndLogIn() throws Exception
	{
		server = WebAppServer.start();
		surveyId = (Long)inApp(MakeSurvey.class, 0);
		// Each pair is an option index and a guest count: Spring 10, Summer 20 and 30, Autumn 60.
		// This gives an average of (10+20+30+60)/4 = 30, a minimum of 10 and a maximum of 60.
		String[][] answers = {{"0", "10"}, {"1", "20"}, {"1", "30"}, {"2", "60"}};
		for (String[] a : answers)
		{
			// each respondent in a browser of their own
			((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
			// The survey page is fetched first because its hidden fields must be posted back with
			// the answers.
			WebAppServer.Page page = server.get("/s?s=" + surveyId);
			page = server.post("/s", hiddenFields(page.body) + "q1multiple=" + a[0] + "&q2numeric=" + a[1]);
			// The completion marker shows that the response was stored; the page body becomes the
			// failure message.
			assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));
		}
		((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
		// The login cookie stays in the shared store, so later requests are made as admin until a
		// test logs out.
		WebAppServer.Page page = server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin");
		assertEquals(page.body, 200, page.status);
		String[] ids = ((String)inApp(ReportIds.class, 0)).split(",");
		reportIds = new long[ids.length];
		for (int i = 0; i < ids.length; i++)
			reportIds[i] = Long.parseLong(ids[i]);
		// At least two reports are needed because the tests use both reportIds[0] and
		// reportIds[1].
		assertTrue("default reports: " + ids.length, ids.length >= 2);
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		if (server != null)
			server.stop();
	}

	/**
	 * The bytes rpt.do answers once the report file is written (its writer thread runs in the
	 * background; until then rpt.do answers with a loading page).
	 */
	private static byte[] reportFile(long reportId, int fileType, String contentType) throws Exception
	{
		// Up to 60 tries, 500 ms apart, which is about 30 seconds before the test fails.
		for (int i = 0; i < 60; i++)
		{
			// In these tests, file type 1 is requested as text/html and file type 2 as
			// application/pdf.
			HttpURLConnection c = (HttpURLConnection)new URL(server.url("/rpt.do?a=rpt&rid=" + reportId + "&rft=" + fileType)).openConnection();
			// String.valueOf turns a missing content type into the text null, so the prefix check
			// fails instead of throwing.
			if (c.getResponseCode() == 200 && String.valueOf(c.getContentType()).startsWith(contentType))
			{
				try (InputStream in = c.getInputStream())
				{
					byte[] file = in.readAllBytes();
					// not the loading page that refreshes itself
					if (!new String(file, "ISO-8859-1").contains("http-equiv=\"refresh\""))
						return file;
				}
			}
			// Any unusable answer, whether the wrong status, the wrong type or the loading page,
			// waits before the next try.
			Thread.sleep(500);
		}
		throw new AssertionError("report " + reportId + " file type " + fileType + " was not served");
	}

	private static byte[] bytes(String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL(server.url(path)).openConnection();
		// Unlike reportFile, there is only one try: any status other than 200 fails the test at
		// once.
		assertEquals(path, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream())
		{
			return in.readAllBytes();
		}
	}

	/** A frequency table row of the HTML report: label, count and percentage. */
	private static String row(String label, int count, String percent)
	{
		// The three cells must appear in exactly this markup with no whitespace between them; for
		// example row("Summer", 2, "50%") must match the report character for character.
		return "<td class=\"label\">" + label + "</td><td class=\"count\">" + count + "</td><td class=\"percent\">" + percent + "</td>";
	}

	@Test
	public void htmlReportShowsCountsPercentagesAndStatisticsWithAndWithoutFilter() throws Exception
	{
		// With four completed responses, Spring is 1/4 = 25%, Summer 2/4 = 50% and Autumn 1/4 =
		// 25%.
		String html = new String(reportFile(reportIds[0], 1, "text/html"), "ISO-8859-1");
		assertTrue(html, html.contains("Which season?"));
		assertTrue(html, html.contains(row("Spring", 1, "25%")));
		assertTrue(html, html.contains(row("Summer", 2, "50%")));
		assertTrue(html, html.contains(row("Autumn", 1, "25%")));
		assertTrue(html, html.contains("<td class=\"completed\">4</td>"));
		assertTrue(html, html.contains("<td class=\"average\">30</td>"));
		assertTrue(html, html.contains("<td class=\"minimum\">10</td>"));
		assertTrue(html, html.contains("<td class=\"maximum\">60</td>"));

		// the report with statistical details, filtered to the respondents who chose Summer
		inApp(AddSummerFilter.class, reportIds[1]);
		// Only the two Summer respondents remain, so Summer is 2/2 = 100% and the guest figures
		// come from 20 and 30: an average of 25, a minimum of 20 and a maximum of 30.
		html = new String(reportFile(reportIds[1], 1, "text/html"), "ISO-8859-1");
		assertTrue(html, html.contains(row("Summer", 2, "100%")));
		assertFalse(html, html.contains(row("Spring", 1, "")));
		assertTrue(html, html.contains("<td class=\"average\">25</td>"));
		assertTrue(html, html.contains("<td class=\"minimum\">20</td>"));
		assertTrue(html, html.contains("<td class=\"maximum\">30</td>"));

		// a copy of the filtered report is filtered the same
		long copyId = (Long)inApp(CopyReport.class, reportIds[1]);
		// The copy is read through its own id, so matching figures show that the filter was copied
		// with the report.
		html = new String(reportFile(copyId, 1, "text/html"), "ISO-8859-1");
		assertTrue(html, html.contains(row("Summer", 2, "100%")));
		assertFalse(html, html.contains(row("Spring", 1, "")));
		assertTrue(html, html.contains("<td class=\"average\">25</td>"));
	}

	/**
	 * A rating question made 1-5 on the question editor; a respondent opens the survey, the scale is
	 * narrowed to 1-3 (no response is stored yet, so the editor allows it), then the respondent
	 * answers the 5 of the open page: the survey's report still opens, with the answer counted.
	 */
	@Test
	public void reportOpensAfterARatingScaleIsNarrowed() throws Exception
	{
		// The nanoTime suffix keeps the name unique, so the link regex below finds only this
		// survey.
		String name = "Rating scale " + System.nanoTime();
		WebAppServer.Page page = server.post("/admin/folderSurvey.do", "action=addSurvey&folderId=-1&surveyName=" + URLEncoder.encode(name, "UTF-8"));
		// The new survey's id is taken from the folder page's link whose text is the name;
		// Pattern.quote keeps the name's characters literal.
		Matcher m = Pattern.compile("surveyId=(\\d+)\">" + Pattern.quote(name) + "<").matcher(page.body);
		assertTrue(page.body, m.find());
		String id = m.group(1);
		// The level is appended last, so the same form text first posts a 1-5 scale and later a
		// 1-3 scale.
		String rating = "isRating=true&questionText=Rate+the+venue&ratingStartLevel=1&action=finish&ratingLevel=";
		page = server.get("/admin/question.do?action=insertQuestion&surveyId=" + id + "&questionNo=1");
		server.post("/admin/question.do", hiddenFields(page.body) + rating + 5);
		// the logout releases the editor's lock on the survey
		server.get("/admin/login.do?loginAction=logout");
		String survey = server.get("/s?s=" + id).body;
		// This page, with its option 5, is kept exactly as fetched and is posted back later.
		assertTrue(survey, survey.contains("name=q1rating") && survey.contains("value=5>"));
		server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin");
		page = server.get("/admin/question.do?action=viewEditQuestion&surveyId=" + id + "&questionNo=1");
		page = server.post("/admin/question.do", hiddenFields(page.body) + rating + 3);
		// The edit answer must list option 3 and no option 4, which shows the narrowed scale was
		// stored.
		assertTrue(page.body, page.body.contains("value=3>") && !page.body.contains("value=4>"));
		server.get("/admin/login.do?loginAction=logout");
		// The answer 5 comes from the page shown before narrowing, so it lies outside the stored
		// 1-3 scale.
		page = server.post("/s", hiddenFields(survey) + "q1rating=5");
		assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));
		server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin");

		page = server.get("/admin/reportList.do?action=viewReportList&surveyId=" + id);
		// The first viewReport link in the survey's report list is taken as the report to fetch.
		m = Pattern.compile("action=viewReport&reportId=(\\d+)\"").matcher(page.body);
		assertTrue(page.body, m.find());
		String html = new String(reportFile(Long.parseLong(m.group(1)), 1, "text/html"), "ISO-8859-1");
		assertTrue(html, html.contains("<p class=\"questionText\">Rate the venue</p>"));
		// The single respondent is counted as answered even with the out-of-range 5.
		assertTrue(html, html.contains("<td class=\"answered\">1</td>"));
	}

	/** The text of a PDF: the literal strings of its pages and of the page forms they draw. */
	private static String pdfText(byte[] pdf) throws Exception
	{
		PdfReader reader = new PdfReader(pdf);
		StringBuilder content = new StringBuilder();
		// PdfReader numbers pages from 1 to getNumberOfPages inclusive.
		for (int i = 1; i <= reader.getNumberOfPages(); i++)
		{
			content.append(new String(reader.getPageContent(i), "ISO-8859-1"));
			// Text drawn inside form XObjects is not in the page content, so each form named
			// directly in the page's resources is added too. Nested forms are not followed, and a
			// page with no resources or forms adds nothing more.
			PdfDictionary resources = reader.getPageN(i).getAsDict(PdfName.RESOURCES);
			PdfDictionary forms = resources == null ? null : resources.getAsDict(PdfName.XOBJECT);
			for (Object key : forms == null ? new java.util.HashSet<Object>() : forms.getKeys())
			{
				PdfObject form = PdfReader.getPdfObject(forms.get((PdfName)key));
				if (form instanceof PRStream)
					content.append(new String(PdfReader.getStreamBytes((PRStream)form), "ISO-8859-1"));
			}
		}
		StringBuilder text = new StringBuilder();
		// Each literal string in parentheses is taken, allowing backslash escapes inside, and
		// followed by |. For example (Spring) Tj (1) Tj (25%) Tj gives Spring|1|25%|. Escapes stay
		// undecoded, and hex strings in <...> are not collected.
		Matcher m = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)").matcher(content);
		while (m.find())
			text.append(m.group(1)).append('|');
		return text.toString();
	}

	@Test
	public void pdfReportHoldsTheFigures() throws Exception
	{
		// File type 2 is polled until rpt.do serves application/pdf.
		byte[] pdf = reportFile(reportIds[0], 2, "application/pdf");
		String text = pdfText(pdf);
		assertTrue(text, text.contains("|Which season?|"));
		assertTrue(text, text.contains("|Spring|1|25%|"));
		assertTrue(text, text.contains("|Summer|2|50%|"));
		assertTrue(text, text.contains("|Autumn|1|25%|"));
		assertTrue(text, text.contains("|How many guests?|"));
		// Accepts a string containing average, then 30 as the next string, or one string ending in
		// a colon between them, as in |Average|30| or |Average|Mean:|30|.
		assertTrue(text, Pattern.compile("(?i)average[^|]*\\|(?:[^|]*:\\|)?30\\|").matcher(text).find());
	}

	@Test
	public void chartsArePngImages() throws Exception
	{
		// the chart servlet draws the first question's chart of the summary's element
		BufferedImage chart = ImageIO.read(new ByteArrayInputStream(bytes("/chart?rId=" + reportIds[0] + "&ep=0&qn=1")));
		// ImageIO.read returns null for bytes it cannot decode, so the null check shows a readable
		// image was served.
		assertNotNull(chart);
		assertTrue(chart.getWidth() > 0 && chart.getHeight() > 0);
		// the HTML report's images are PNG files beside it
		String html = new String(reportFile(reportIds[0], 1, "text/html"), "ISO-8859-1");
		// Only the first img whose src ends in .png is checked.
		Matcher img = Pattern.compile("<img src=\"([^\"]*\\.png)\"").matcher(html);
		assertTrue(html, img.find());
		// The src is fetched as a path from the server root by adding a leading slash.
		assertNotNull(img.group(1), ImageIO.read(new ByteArrayInputStream(bytes("/" + img.group(1)))));
	}

	@Test
	public void reportScreensShowAndStore() throws Exception
	{
		// The last of the default reports is the one listed, renamed and opened here.
		long reportId = reportIds[reportIds.length - 1];
		WebAppServer.Page page = server.get("/admin/reportList.do?action=viewReportList&surveyId=" + surveyId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("action=viewReport&reportId=" + reportId + "\""));

		// renaming stores the name, and the list shows it
		page = server.post("/admin/reportList.do", "action=renameReport&surveyId=" + surveyId + "&reportId=" + reportId
			+ "&newReportName=" + URLEncoder.encode("Guests by season", "UTF-8"));
		// The rename answers with the list page itself, so the new name is checked in that
		// response.
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains(">Guests by season</a>"));

		page = server.get("/admin/report.do?action=viewReport&reportId=" + reportId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("Guests by season"));
		// The report page must link to file type 2, the same rpt.do URL that reportFile polls for
		// the PDF.
		assertTrue(page.body, page.body.contains("rpt.do?a=rpt&rid=" + reportId + "&rft=2\""));

		page = server.get("/admin/responses.do?action=viewManageResponses&surveyId=" + surveyId);
		assertEquals(page.body, 200, page.status);
		// The count of 4 comes from the four respondents posted in setup.
		assertTrue(page.body, page.body.contains("<td class=\"completed\">4</td>"));
		// The first respondent link gives the id for the single-response screen.
		Matcher respondent = Pattern.compile("action=viewSingleResponse&surveyId=\\d+&respondentId=(\\d+)").matcher(page.body);
		assertTrue(page.body, respondent.find());
		page = server.get("/admin/responses.do?action=viewSingleResponse&surveyId=" + surveyId + "&respondentId=" + respondent.group(1));
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("Which season?"));

		// the number question's data variable is stored
		page = server.get("/admin/dataVariables.do?action=viewEditDataVariables&surveyId=" + surveyId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("name=\"q2_dataVar\""));
		// The screen's hidden fields are posted back with the new variable name; reading the
		// screen again shows whether GUESTS was stored.
		page = server.post("/admin/dataVariables.do", hiddenFields(page.body) + "q2_dataVar=GUESTS");
		assertEquals(page.body, 200, page.status);
		page = server.get("/admin/dataVariables.do?action=viewEditDataVariables&surveyId=" + surveyId);
		assertTrue(page.body, page.body.contains("name=\"q2_dataVar\" value=\"GUESTS\""));

		// without a licence the structure, filter and option screens answer with the limited-edition page
		for (String screen : new String[] {"reportStructure.do?action=viewEditStructure", "reportFilter.do?action=viewReportFilterList",
			"reportOptions.do?action=viewEditOptions"})
		{
			// Each screen string already carries a query, so reportId is appended with &.
			page = server.get("/admin/" + screen + "&reportId=" + reportId);
			assertEquals(page.body, 200, page.status);
			assertTrue(page.body, page.body.contains("This feature is not available in this edition."));
		}
	}
}
