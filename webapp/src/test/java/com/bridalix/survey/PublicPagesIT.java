package com.bridalix.survey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.bridalix.survey.WebAppServer.hiddenFields;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.database.PanelistDB;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.panel.PanelistAccount;
import com.bridalix.survey.reportportal.ReportPortal;
import com.bridalix.survey.reportportal.ReportPortalItem;
import com.bridalix.survey.reportportal.ReportPortalManager;
import com.bridalix.survey.util.PasswordEncrypter;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

/**
 * The respondents' and public entry points over HTTP, each with one short test: the embedded poll,
 * a file uploaded as an answer, the interviewer API, the panel portal, report delivery /rpt.do, a
 * report portal and the admin responses screen.
 */
public class PublicPagesIT
{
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

	/** Runs a Callable of this class in the web app's class loader (its statics, as the started program has them). */
	private static Object inApp(Class<? extends Callable<?>> c) throws Exception
	{
		return ((Callable<?>)server.defineInApp(c).getDeclaredConstructor().newInstance()).call();
	}

	/** One field's value out of URL-encoded form data. */
	private static String field(String form, String name) throws Exception
	{
		Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(form);
		assertTrue(name + " in " + form, m.find());
		return java.net.URLDecoder.decode(m.group(1), "UTF-8");
	}

	private static long count(String sql, long id) throws Exception
	{
		try (Connection c = server.db(); PreparedStatement ps = c.prepareStatement(sql))
		{
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/** A poll with one single-choice question, made as the folder screen (new poll) and the question editor make it. */
	public static final class MakePoll implements Callable<Long>
	{
		@Override
		public Long call()
		{
			User2 user = SystemGlobals.getSystemUser();
			String name = "Poll test " + System.currentTimeMillis();
			SurveyProxy poll = SurveyManager2.createSurvey(user, -1, name, 7);
			poll.setSurveyHeading(name);
			ActionUtil.applyVotingDefaults(poll, "en");
			SurveyManager2.setDefaultValuesFromPlugins(poll);
			// the column count as the look and feel screen stores it
			poll.setColumnCount(1);
			SurveyManager2.updateSurvey(user, poll);
			poll.insertQuestion(1);
			QuestionMultiple q = (QuestionMultiple)poll.changeQuestionType(1, 3);
			q.setQuestionText("Which cake?");
			q.setColumnCount(1);
			ArrayList<QuestionMultipleOption> options = new ArrayList<QuestionMultipleOption>();
			for (String text : new String[] { "Chocolate", "Lemon" })
			{
				QuestionMultipleOption o = new QuestionMultipleOption();
				o.setText(text);
				options.add(o);
			}
			q.setOptions(options);
			poll.setQuestionChecked(q, 1);
			poll.getSurveyData().markModified();
			SurveyManager2.updateSurvey(user, poll);
			poll.releaseLock();
			return poll.getSurveyId();
		}
	}

	@Test
	public void interviewerApiRefusedWithoutLicence() throws Exception
	{
		// no mobile interviewer licence: every call (login, folder content, survey status and URL,
		// download, save respondents) gets result code 12 and nothing else
		for (String action : new String[] { "login&login=admin&password=admin",
			"getFolderContent&folderId=-1", "getSurveyStatus", "getSurveyUrl", "downloadSurvey", "saveRespondents" })
		{
			WebAppServer.Page page = server.post("/interviewer", "action=" + action);
			assertEquals(page.body, 200, page.status);
			assertTrue(page.body, page.body.contains("<code>12</code>"));
			assertFalse(page.body, page.body.contains("<data>"));
		}
	}

	/**
	 * A sign-up waiting for its e-mail confirmation in the administrator's panel (the panel as the panel
	 * screen opens it), stored as PanelPortalAction.newPanelist and PanelistManager.startVerificationProcess
	 * store it: "panelId accountId key email". (Over HTTP the sign-up form refuses every address: the
	 * e-mail pattern of Utilities.isValidEmail is one of the hidden strings.)
	 */
	public static final class SignUp implements Callable<String>
	{
		@Override
		public String call()
		{
			long panelId = PanelManager.getInstance().getUserPanel(UserManager.getUserByLogin("admin")).getPanelId();
			PanelistAccount account = new PanelistAccount();
			account.setPanelId(panelId);
			account.setName("Dana Bride");
			account.setEmail("panelist" + System.currentTimeMillis() + "@example.com");
			account.setPassword(PasswordEncrypter.encrypt("secret12"));
			account.setActivationCode(RandomCodeGenerator.randomCode(6));
			account.setLastLogin(TimeUtil.getLongTime());
			new PanelistDB().createUnverifiedPanelist(account);
			return panelId + " " + account.getAccountId() + " " + account.getActivationCode() + " " + account.getEmail();
		}
	}

	@Test
	public void panelistConfirmsAndLogsIn() throws Exception
	{
		String[] signUp = ((String)inApp(SignUp.class)).split(" ");
		String panelId = signUp[0], email = signUp[3];

		WebAppServer.Page page = server.get("/panelPortal.do?panelId=" + panelId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("value=\"loginPanelist\""));
		assertTrue(page.body, page.body.contains("action=viewNewPanelist"));

		// the confirmation link of the sign-up mail makes the panelist and logs it in
		page = server.get("/panelPortal.do?action=confirmPanelist&panelId=" + panelId + "&upid=" + signUp[1] + "&key=" + signUp[2]);
		assertEquals(page.body, 200, page.status);
		try (Connection c = server.db(); PreparedStatement ps = c.prepareStatement("SELECT PanelistName FROM OPS_Panelist WHERE PanelId = ? AND PanelistEmail = ?"))
		{
			ps.setLong(1, Long.parseLong(panelId));
			ps.setString(2, email);
			try (ResultSet rs = ps.executeQuery())
			{
				assertTrue("no panelist " + email, rs.next());
				assertEquals("Dana Bride", rs.getString(1));
			}
		}

		page = server.post("/panelPortal.do", "action=logoutPanelist&panelId=" + panelId);
		assertTrue(page.body, page.body.contains("value=\"loginPanelist\""));
		page = server.post("/panelPortal.do", "action=loginPanelist&panelId=" + panelId + "&login=" + email + "&password=wrong");
		assertTrue(page.body, page.body.contains("value=\"loginPanelist\""));
		assertFalse(page.body, page.body.contains("Dana Bride"));
		String before = sessionId();
		assertNotNull("the login page gives a session", before);
		page = server.post("/panelPortal.do", "action=loginPanelist&panelId=" + panelId + "&login=" + email + "&password=secret12");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("Dana Bride"));
		assertTrue(page.body, page.body.contains("action=viewConfirmUnsubscribe"));
		assertNotEquals("a new session id after the panelist login", before, sessionId());
	}

	/** The session id the browser holds (its JSESSIONID cookie). */
	private static String sessionId()
	{
		for (HttpCookie c : ((CookieManager)CookieHandler.getDefault()).getCookieStore().getCookies())
			if (c.getName().equals("JSESSIONID"))
				return c.getValue();
		return null;
	}

	/** Publishes the report named by the system property publicPagesIT.reportId, as the report options screen saves "public". */
	public static final class PublishReport implements Callable<Void>
	{
		@Override
		public Void call()
		{
			User2 user = SystemGlobals.getSystemUser();
			Report report = ReportManager.getReport(user, Long.getLong("publicPagesIT.reportId"), 0);
			report.setDirty(true);
			ReportManager.updateReport(user, report);
			return null;
		}
	}

	@Test
	public void publishedReportDelivered() throws Exception
	{
		long surveyId = (Long)inApp(MakeUploadSurvey.class);
		WebAppServer.Page page = server.get("/s?s=" + surveyId);
		page = server.post("/s", hiddenFields(page.body) + "q1numeric=42");
		assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));
		page = server.get("/rpt.do?a=rpt&rft=1");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("The report was not found."));

		// not published: nobody outside sees it (no admin logged in: another test may have logged in)
		server.get("/admin/login.do?loginAction=logout");
		long reportId;
		try (Connection c = server.db(); PreparedStatement ps = c.prepareStatement("SELECT min(ReportId) FROM OPS_Report WHERE SurveyId = ?"))
		{
			ps.setLong(1, surveyId);
			try (ResultSet rs = ps.executeQuery())
			{
				assertTrue(rs.next());
				reportId = rs.getLong(1);
			}
		}
		page = server.get("/rpt.do?a=rpt&rft=1&rid=" + reportId);
		assertTrue(page.body, page.body.contains("You have no access to this report."));

		System.setProperty("publicPagesIT.reportId", "" + reportId);
		inApp(PublishReport.class);

		// the file is made in the background: the loading page first, then the report itself
		page = server.get("/rpt.do?a=rpt&rft=1&rid=" + reportId);
		for (int i = 0; i < 50 && page.body.contains("http-equiv=\"refresh\""); i++)
		{
			Thread.sleep(200);
			page = server.get("/rpt.do?a=rpt&rft=1&rid=" + reportId);
		}
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("<p class=\"questionText\">Your guest list, please</p>"));
		assertTrue(page.body, page.body.contains("class=\"completed\">1<"));
	}

	/**
	 * A public report portal with the report named by publicPagesIT.reportId as its one item, made as the
	 * report portal screens make it (new portal, its heading, security "public", a report link added to its
	 * item list); returns the portal's id.
	 */
	public static final class MakePortal implements Callable<Long>
	{
		@Override
		public Long call()
		{
			User2 user = SystemGlobals.getSystemUser();
			long reportId = Long.getLong("publicPagesIT.reportId");
			ReportPortalManager manager = ReportPortalManager.getInstance();
			long portalId = manager.createNamedReportPortal(user, "Portal test " + System.currentTimeMillis()).getId();
			ReportPortal portal = manager.getReportPortal(user, portalId);
			portal.setHeading("Wedding reports");
			portal.setAuthenticationType(1);
			manager.updateReportPortal(user, portal);
			ReportPortalItem item = ReportPortal.createItem();
			item.setText("Guest numbers");
			item.getLink().setLocation(Util.getRelativeReportFileUrl(reportId, 1));
			item.setReportId(reportId);
			item.setType(1);
			item.setZoneNo(1);
			manager.insertPortalItem(user, portalId, item, 0);
			return portalId;
		}
	}

	@Test
	public void reportPortalLinksItsReport() throws Exception
	{
		// the report portal screens stay behind the licence (Lite edition)
		loginAsAdmin();
		WebAppServer.Page page = server.get("/admin/reportPortal.do?action=listPortals");
		assertTrue(page.body, page.body.contains("This feature is not available in this edition."));

		long surveyId = (Long)inApp(MakeUploadSurvey.class);
		page = server.get("/s?s=" + surveyId);
		page = server.post("/s", hiddenFields(page.body) + "q1numeric=42");
		assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));
		System.setProperty("publicPagesIT.reportId", "" + count("SELECT min(ReportId) FROM OPS_Report WHERE SurveyId = ?", surveyId));
		inApp(PublishReport.class);
		long portalId = (Long)inApp(MakePortal.class);

		// the portal in its default layout, its item linking the report, which opens (after its loading page)
		page = server.get("/rptp.do?p=" + portalId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("<h1>Wedding reports</h1>"));
		Matcher m = Pattern.compile("<a href=\"http://[^/]*(/rpt\\.do\\?[^\"]*)\"[^>]*>Guest numbers</a>").matcher(page.body);
		assertTrue(page.body, m.find());
		String link = m.group(1).replace("&amp;", "&");
		page = server.get(link);
		for (int i = 0; i < 50 && page.body.contains("http-equiv=\"refresh\""); i++)
		{
			Thread.sleep(200);
			page = server.get(link);
		}
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("<p class=\"questionText\">Your guest list, please</p>"));
	}

	@Test
	public void responsesScreenShowsTheAnswer() throws Exception
	{
		long surveyId = (Long)inApp(MakeUploadSurvey.class);
		WebAppServer.Page page = server.get("/s?s=" + surveyId);
		String respondentId = field(hiddenFields(page.body), "r");
		page = server.post("/s", hiddenFields(page.body) + "q1numeric=4711");
		assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));

		loginAsAdmin();
		page = server.get("/admin/responses.do?action=viewManageResponses&surveyId=" + surveyId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("respondentId=" + respondentId + "\">" + respondentId + "</a>"));
		page = server.get("/admin/responses.do?action=viewSingleResponse&surveyId=" + surveyId + "&respondentId=" + respondentId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("Your guest list, please"));
		assertTrue(page.body, page.body.contains("4711"));
	}

	@Test
	public void pollAnsweredAndCounted() throws Exception
	{
		long pollId = (Long)inApp(MakePoll.class);

		WebAppServer.Page page = server.get("/ps?s=" + pollId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.startsWith("document.write('"));
		assertTrue(page.body, page.body.contains("Which cake?"));
		assertTrue(page.body, page.body.contains("function pollVote" + pollId));

		// as pollVote sends the form for the poll's style (4: JSONP through getResponse): the poll URL,
		// the form's fields with the chosen option, the callback replacePollContent<id>
		Matcher u = Pattern.compile("var url = \"http://[^/]*(/ps[^\"]*)\" \\+ params;").matcher(page.body);
		assertTrue(page.body, u.find());
		assertTrue(page.body, page.body.contains("getResponse" + pollId + "(url, 'replacePollContent" + pollId + "')"));
		StringBuilder vote = new StringBuilder(u.group(1));
		Matcher m = Pattern.compile("<input type=hidden name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page.body);
		while (m.find())
			vote.append('&').append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2), "UTF-8"));
		page = server.get(vote + "&q1multiple=1&callback=replacePollContent" + pollId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.startsWith("try { replacePollContent" + pollId + "(\""));
		assertTrue(page.body, page.body.contains("rtp_question_text>Which cake?"));
		assertEquals(1, count("SELECT count(*) FROM OPS_Respondent r JOIN OPS_ResponseMultipleOption o"
			+ " ON o.RespondentId = r.RespondentId WHERE r.SurveyId = ? AND r.CompletedDate > 0 AND o.OptionIndex = 1", pollId));

		// the result box alone (report=true, as popupPollResult asks it)
		page = server.get("/ps?s=" + pollId + "&report=true");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("rtp_question_text>Which cake?"));
	}

	/** A survey whose one question takes a text file as its answer, made as the question editor and behaviour screen make it. */
	public static final class MakeUploadSurvey implements Callable<Long>
	{
		@Override
		public Long call()
		{
			User2 user = SystemGlobals.getSystemUser();
			String name = "Upload test " + System.currentTimeMillis();
			SurveyProxy survey = SurveyManager2.createSurvey(user, -1, name, 0);
			survey.setSurveyHeading(name);
			ActionUtil.applyDefaultsWithSender(user, survey, "en");
			SurveyManager2.setDefaultValuesFromPlugins(survey);
			survey.setColumnCount(1);
			// the behaviour screen stores the upload limit (5 in the form) in kilobytes
			survey.setMaxUploadSize(5 * 1024);
			SurveyManager2.updateSurvey(user, survey);
			survey.insertQuestion(1);
			QuestionNumeric q = (QuestionNumeric)survey.changeQuestionType(1, 2);
			q.setQuestionText("Your guest list, please");
			q.setNumericType(1);
			// the number-format check that the question editor always attaches
			Validator v = new ValidatorNumeric(1, 1);
			v.setErrorMessage("Not a number.");
			q.addValidator(v);
			ArrayList<String> types = new ArrayList<String>();
			types.add("txt");
			q.setUploadTypes(types);
			q.setUploadFileCountLimit(1, true);
			survey.setQuestionChecked(q, 1);
			survey.getSurveyData().markModified();
			SurveyManager2.updateSurvey(user, survey);
			survey.releaseLock();
			return survey.getSurveyId();
		}
	}

	/** Posts a multipart form: the text fields (name, value, ...), then one file part, as FilePond and the upload page send them. */
	private static WebAppServer.Page postFile(String path, String field, String fileName, String type, byte[] content,
		String... fields) throws Exception
	{
		String boundary = "----PublicPagesIT" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection)new URL(server.url(path)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream())
		{
			for (int i = 0; i < fields.length; i += 2)
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
		{
			return new WebAppServer.Page(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		}
	}

	private static void loginAsAdmin() throws Exception
	{
		WebAppServer.Page page = server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin");
		assertEquals(page.body, 200, page.status);
	}

	@Test
	public void fileAnswerStoredAndServedBack() throws Exception
	{
		long surveyId = (Long)inApp(MakeUploadSurvey.class);
		// the question editor offers the upload types that the shipped settings allow
		loginAsAdmin();
		WebAppServer.Page page = server.get("/admin/question.do?action=viewEditQuestion&surveyId=" + surveyId + "&questionNo=1");
		assertTrue(page.body, page.body.contains("name=\"uploadType_txt\" value=\"true\" checked"));
		assertTrue(page.body, page.body.contains("name=\"uploadType_image\""));
		server.get("/admin/login.do?loginAction=logout");
		page = server.get("/s?s=" + surveyId);
		assertEquals(page.body, 200, page.status);
		Matcher m = Pattern.compile("url: '\\./(respondent-upload/process\\?[^']*)'").matcher(page.body);
		assertTrue(page.body, m.find());
		String hidden = hiddenFields(page.body);

		byte[] content = "Anna, Ben, Clara".getBytes(StandardCharsets.UTF_8);
		WebAppServer.Page upload = postFile("/" + m.group(1), "q1_upload", "guests.txt", "text/plain", content);
		assertEquals(upload.body, 200, upload.status);
		String fileId = upload.body.trim();

		page = server.post("/s", hidden + "q1numeric=&q1_upload=" + URLEncoder.encode(fileId, "UTF-8"));
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));

		long respondentId;
		try (Connection c = server.db(); PreparedStatement ps = c.prepareStatement("SELECT f.RespondentId, f.FileName FROM OPS_ResponseFile f"
			+ " JOIN OPS_Respondent r ON r.RespondentId = f.RespondentId WHERE r.SurveyId = ?"))
		{
			ps.setLong(1, surveyId);
			try (ResultSet rs = ps.executeQuery())
			{
				assertTrue("no stored file for survey " + surveyId, rs.next());
				respondentId = rs.getLong(1);
				assertEquals("guests.txt", rs.getString(2));
			}
		}

		loginAsAdmin();
		page = server.get("/upload/surveys?s=" + surveyId + "&r=" + respondentId + "&q=1&file=guests.txt");
		assertEquals(page.body, 200, page.status);
		assertEquals("Anna, Ben, Clara", page.body);

		// the older image upload (rupload, opened by uploadFile in include/survey.js with the page's
		// r, ticket and en fields): stored in the respondent's folder and served back from /upload
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		String r = field(hidden, "r"), ticket = field(hidden, "ticket");
		upload = postFile("/rupload", "file", "cake.png", "image/png", png.toByteArray(), "action", "startUpload", "sId", "" + surveyId,
			"rId", r, "ticket", ticket, "en", field(hidden, "en"), "fn", "surveyForm", "tan", "q1text", "lang", "en",
			"newName", "cake.png");
		assertEquals(upload.body, 200, upload.status);
		// a verifier that the client works out from r and ticket alone (their character sum) is refused
		int sum = 0;
		for (char ch : ticket.toCharArray())
			sum += ch;
		upload = postFile("/rupload", "file", "cake.png", "image/png", png.toByteArray(), "action", "startUpload", "sId", "" + surveyId,
			"rId", r, "ticket", ticket, "en", "" + Long.parseLong(r) * sum / 71 * 3, "fn", "surveyForm", "tan", "q1text", "lang", "en",
			"newName", "cake2.png");
		assertEquals("", server.get("/upload/surveys/" + surveyId + "/" + r + "/cake2.png").body);
		try (InputStream in = new URL(server.url("/upload/surveys/" + surveyId + "/" + r + "/cake.png")).openStream())
		{
			assertArrayEquals(png.toByteArray(), in.readAllBytes());
		}
	}
}
