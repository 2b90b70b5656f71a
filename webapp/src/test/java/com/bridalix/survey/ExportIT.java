/*
 * Starts the web app once and, in startServer, builds a survey with a numeric and a one-choice
 * question plus a summary report inside the app's class loader. It then answers that survey over
 * HTTP as three separate respondents and logs the administrator in. All tests share those ids and
 * that admin session. Two tests have WriteReportFile write a zipped report file and read its
 * single entry: a CSV checked row by row against respondent ids from the database, and an SPSS
 * file parsed by Sav. The third exports the survey as XML through the admin screens, uploads it as
 * a new survey, and compares both surveys' question, option and report rows.
 */
package com.bridalix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bridalix.survey.WebAppServer.hiddenFields;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportFileManager;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.view.admin.ActionUtil;

/**
 * The export jobs on a survey with a numeric and a one-choice question, taken three times over HTTP:
 * raw data as a CSV zip, raw data as an SPSS .sav file, and the survey as XML imported back as a new
 * survey. The Lite edition (no licence) refuses raw data files at /rpt.do and the settings screen, so
 * those files are made as ReportForwardAction makes them once its checks pass
 * (ReportFileManager.prepareReportFile on the report) and read back from the report folder.
 */
public class ExportIT
{
	private static final String NUMERIC = "How many guests will come?";
	private static final String CHOICE = "Which menu?";
	/** The menus; the second holds the CSV delimiter. */
	private static final String FISH = "Fish";
	/**
	 * Fifteen characters long, which spssSav expects as the width of the choice variable; its
	 * comma makes the CSV writer quote it.
	 */
	private static final String MEAT = "Meat, well done";
	/** Guests (-1: left empty) and menu (option index) of the respondents. */
	private static final int[][] ANSWERS = { { 7, 0 }, { 12, 1 }, { -1, 1 } };

	/**
	 * Started once for the class in startServer and stopped in stopServer, so all tests share one
	 * server, one database and one cookie store.
	 */
	private static WebAppServer server;
	private static long surveyId;
	private static long reportId;
	/**
	 * The survey's group id, which the XML test passes as the folder for both the export and the
	 * import.
	 */
	private static long folderId;

	/** Runs in the web app's class loader: the survey as the admin screens make it, and a summary report. */
	public static final class MakeSurvey implements Function<Object, Object>
	{
		@Override
		public Object apply(Object arg)
		{
			User2 user = SystemGlobals.getSystemUser();
			String name = "Export test " + System.currentTimeMillis();
			SurveyProxy survey = SurveyManager2.createSurvey(user, -1, name, 0);
			survey.setSurveyHeading(name);
			ActionUtil.applyDefaultsWithSender(user, survey, "en");
			SurveyManager2.setDefaultValuesFromPlugins(survey);
			survey.setColumnCount(1);
			SurveyManager2.updateSurvey(user, survey);
			// as QuestionAction.insertQuestion and saveQuestion: a numeric, then a one-choice question
			survey.insertQuestion(1);
			QuestionNumeric n = (QuestionNumeric)survey.changeQuestionType(1, 2);
			n.setQuestionText(NUMERIC);
			n.setNumericType(1);
			Validator v = new ValidatorNumeric(1, 1);
			v.setErrorMessage("Not a number.");
			n.addValidator(v);
			survey.setQuestionChecked(n, 1);
			survey.insertQuestion(2);
			QuestionMultiple m = (QuestionMultiple)survey.changeQuestionType(2, 3);
			m.setQuestionText(CHOICE);
			for (String text : new String[] { FISH, MEAT })
			{
				QuestionMultipleOption o = new QuestionMultipleOption();
				o.setText(text);
				m.addOption(o);
			}
			survey.setQuestionChecked(m, 2);
			survey.getSurveyData().markModified();
			SurveyManager2.updateSurvey(user, survey);
			survey.releaseLock();
			// as ReportTemplates and ReportListAction make a report: the default summary for the survey
			Report report = ReportManager.createDefaultReportTemplate("en");
			report.setSurveyId(survey.getSurveyId());
			ReportManager.createReport(user, report);
			// The order here is the order startServer reads back: survey id, report id, then the
			// group id used as folder id.
			return new long[] { survey.getSurveyId(), report.getReportId(), survey.getSurveyGroupId() };
		}
	}

	/** Runs in the web app's class loader: writes a report file of the given type, answers its path. */
	public static final class WriteReportFile implements Function<Object, Object>
	{
		@Override
		public Object apply(Object arg)
		{
			// The caller passes {reportId, fileType}; the type is narrowed back to an int for the
			// ReportFileManager calls.
			long[] a = (long[])arg;
			Report report = ReportManager.getReport(SystemGlobals.getSystemUser(), a[0], ReportManager.MODE_FORCE);
			int type = (int)a[1];
			ReportFileManager files = ReportFileManager.getInstance();
			// The file may still be missing when this returns, so the loop below polls the
			// report's generated and failed flags.
			files.prepareReportFile(report, type, ReportFileManager.MODE_FORCE_REGENERATE);
			try
			{
				// At most 600 waits of 100 ms, about a minute; the loop also stops on failure,
				// which then falls through to the throw below.
				for (int i = 0; i < 600 && !report.isGenerated(type) && !report.hasGenerationFailed(type); i++)
					Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
			if (!report.isGenerated(type))
				throw new IllegalStateException("report file type " + type + " not written");
			// The path is what the tests unzip, so a file that was never written has already ended
			// the test above.
			return files.getReportFilePath(report, type);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object inApp(Class<?> c, Object arg) throws Exception
	{
		// The cast works because Function is a JDK type that both class loaders share, while the
		// instance itself is of the class that defineInApp returns.
		return ((Function<Object, Object>)server.defineInApp(c).getDeclaredConstructor().newInstance()).apply(arg);
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = WebAppServer.start();
		// MakeSurvey takes no argument and answers {surveyId, reportId, folderId}.
		long[] ids = (long[])inApp(MakeSurvey.class, null);
		surveyId = ids[0];
		reportId = ids[1];
		folderId = ids[2];
		for (int[] answer : ANSWERS)
		{
			// each respondent in a browser of its own: the survey refuses a second response under one cookie
			((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
			WebAppServer.Page page = server.get("/s?s=" + surveyId);
			assertTrue(page.body, page.body.contains(CHOICE));
			// The hidden fields of the first page carry the respondent's state. For {12, 1} this
			// appends "q1numeric=12&q2multiple=1"; for -1 the numeric field is sent empty.
			page = server.post("/s", hiddenFields(page.body) + "q1numeric=" + (answer[0] < 0 ? "" : "" + answer[0]) + "&q2multiple=" + answer[1]);
			assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));
		}
		// the administrator logs in as login.jsp posts it (the start page it leads to is not looked at)
		server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin");
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		// The null check covers a start that failed before server was assigned.
		if (server != null)
			server.stop();
	}

	/** The one entry of a zip file: its name and bytes. */
	private static Object[] unzipOnly(String zip) throws Exception
	{
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(zip))))
		{
			// Only the first entry is read; readAllBytes stops at that entry's end, and the next
			// call must return null, or the assertion fails.
			ZipEntry e = in.getNextEntry();
			byte[] b = in.readAllBytes();
			assertNull("more than one entry in " + zip, in.getNextEntry());
			return new Object[] { e.getName(), b };
		}
	}

	/** The rows of a query with one parameter, as text. */
	private static List<List<String>> query(String sql, Object param) throws Exception
	{
		// Each query opens its own connection and closes it on return, along with the statement
		// and the result set.
		try (Connection c = server.db();
			PreparedStatement ps = c.prepareStatement(sql))
		{
			ps.setObject(1, param);
			List<List<String>> rows = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					List<String> row = new ArrayList<>();
					// Every column is read as a string, so rows from two surveys compare with
					// equals, and SQL NULL stays null.
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						row.add(rs.getString(i));
					rows.add(row);
				}
			}
			return rows;
		}
	}

	/** The ids of the survey's respondents, in the order they answered. */
	private static List<String> respondentIds() throws Exception
	{
		List<String> ids = new ArrayList<>();
		// Sorted by id, which the tests pair index by index with ANSWERS, so ids must grow in
		// answer order.
		for (List<String> row : query("SELECT RespondentId FROM OPS_Respondent WHERE SurveyId = ? ORDER BY RespondentId", surveyId))
			ids.add(row.get(0));
		return ids;
	}

	@Test
	public void rawDataCsv() throws Exception
	{
		// File type 4 is the one this test expects to yield a zip holding one .csv entry.
		Object[] entry = unzipOnly((String)inApp(WriteReportFile.class, new long[] { reportId, 4 }));
		assertTrue((String)entry[0], ((String)entry[0]).endsWith(".csv"));
		String csv = new String((byte[])entry[1], StandardCharsets.UTF_8);
		List<String> ids = respondentIds();
		assertEquals(ANSWERS.length, ids.size());
		// a respondent's row: id, start and completed date, language, then one column per question; an empty
		// answer leaves its column empty, a label holding the delimiter is quoted
		for (int i = 0; i < ids.size(); i++)
		{
			// For the second respondent this builds id,[^,]*,[^,]*,en,12, followed by the quoted
			// "Meat, well done"; for the third the guests column is empty, giving ,en,,.
			String row = ids.get(i) + ",[^,]*,[^,]*,en," + (ANSWERS[i][0] < 0 ? "" : "" + ANSWERS[i][0]) + ","
				+ Pattern.quote(ANSWERS[i][1] == 0 ? FISH : "\"" + MEAT + "\"");
			// The lookbehind keeps id 12 from matching inside 112, and the lookahead keeps a label
			// from matching the start of a longer word.
			assertTrue(row + " in\n" + csv, Pattern.compile("(?<![0-9])" + row + "(?![A-Za-z])").matcher(csv).find());
		}
	}

	/** An SPSS system file read by its format: the variables (record type 2) and the cases. */
	private static final class Sav
	{
		/**
		 * Names, labels and widths hold only real variables, never continuation slots, so all
		 * three share one index.
		 */
		final List<String> names = new ArrayList<>();
		final List<String> labels = new ArrayList<>();
		/** Per variable its width: 0 a number, else the string width (its continuation slots are skipped). */
		final List<Integer> widths = new ArrayList<>();
		final List<Object[]> cases = new ArrayList<>();
		/**
		 * Read from the header; the case loop reads exactly this many cases.
		 */
		int caseCount;

		Sav(byte[] file)
		{
			// The reader takes the file as little-endian and requires the first four bytes to read
			// $FL2.
			ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("$FL2", text(b, 4));
			// The four ints from here are read as the slot count per case, the compression flag
			// (which must be 0), one int that is ignored, and the case count.
			b.position(68);
			int slots = b.getInt();
			assertEquals("compression", 0, b.getInt());
			b.getInt();
			caseCount = b.getInt();
			// Dictionary records start here, each opening with a type int; type 999 ends the
			// dictionary.
			b.position(176);
			for (int type = b.getInt(); type != 999; type = b.getInt())
			{
				if (type == 2)
				{
					int width = b.getInt();
					boolean hasLabel = b.getInt() == 1;
					// The count may be negative, so its absolute value is used; each missing value
					// takes 8 bytes, which are skipped below.
					int missing = Math.abs(b.getInt());
					b.getInt();
					b.getInt();
					String name = text(b, 8).trim();
					String label = null;
					if (hasLabel)
					{
						int n = b.getInt();
						label = text(b, n);
						// The label is padded to a multiple of 4: n = 5 skips 3 bytes, and n = 8
						// skips none.
						b.position(b.position() + (4 - n % 4) % 4);
					}
					b.position(b.position() + 8 * missing);
					// A negative width marks a continuation slot of a long string; it is skipped,
					// so its slot is counted only through the owning variable's width.
					if (width >= 0)
					{
						names.add(name);
						labels.add(label);
						widths.add(width);
					}
				}
				else if (type == 3)
				{
					// Each value label is an 8-byte value, a length byte and text, padded so that
					// the length byte and text fill whole 8-byte units; len = 4 skips 4 + 3 bytes.
					for (int n = b.getInt(); n > 0; n--)
					{
						b.getDouble();
						int len = b.get() & 0xff;
						b.position(b.position() + len + (8 - (len + 1) % 8) % 8);
					}
					// A record of type 4 must follow the labels; its int count is followed by
					// 4-byte variable indices, which are skipped.
					assertEquals(4, b.getInt());
					skip(b, 4 * b.getInt());
				}
				else if (type == 6)
					skip(b, 80 * b.getInt());
				else if (type == 7)
				{
					b.getInt();
					// Skips size × count bytes, the two ints read in that order after the subtype.
					skip(b, b.getInt() * b.getInt());
				}
				else
					throw new AssertionError("record type " + type + " at " + (b.position() - 4));
			}
			// One int follows the 999 marker and is skipped before the cases begin.
			b.getInt();
			for (int c = 0; c < caseCount; c++)
			{
				Object[] values = new Object[names.size()];
				int used = 0;
				for (int v = 0; v < values.length; v++)
				{
					int width = widths.get(v);
					if (width == 0)
					{
						values[v] = b.getDouble();
						used++;
					}
					else
					{
						// A string takes its width rounded up to 8-byte slots: Meat's width 15
						// gives 2 slots, so 16 bytes are read and trailing blanks are trimmed.
						int n = (width + 7) / 8;
						values[v] = text(b, 8 * n).trim();
						used += n;
					}
				}
				// The slots consumed must equal the header's slot count, which catches a width
				// misread in the dictionary.
				assertEquals("slots per case", slots, used);
				cases.add(values);
			}
			// No bytes may remain, so any misparse before this point shows as leftover or missing
			// data.
			assertEquals("bytes after the cases", 0, b.remaining());
		}

		static void skip(ByteBuffer b, int n)
		{
			b.position(b.position() + n);
		}

		static String text(ByteBuffer b, int n)
		{
			byte[] t = new byte[n];
			b.get(t);
			// ISO-8859-1 maps each byte to one char, so the length read always equals n.
			return new String(t, StandardCharsets.ISO_8859_1);
		}

		Object value(int c, String name)
		{
			// An unknown name gives index -1, and so an exception rather than a null value.
			return cases.get(c)[names.indexOf(name)];
		}
	}

	@Test
	public void spssSav() throws Exception
	{
		// File type 6 is the one this test expects to yield a zip holding one .sav entry.
		Object[] entry = unzipOnly((String)inApp(WriteReportFile.class, new long[] { reportId, 6 }));
		assertTrue((String)entry[0], ((String)entry[0]).endsWith(".sav"));
		Sav sav = new Sav((byte[])entry[1]);
		// The fixed columns come first, then one variable per question, in question order.
		assertEquals(Arrays.asList("Rid", "Sdate", "Cdate", "Lcode", "Q001", "Q002"), sav.names);
		assertEquals(NUMERIC, sav.labels.get(4));
		assertEquals(CHOICE, sav.labels.get(5));
		assertEquals(MEAT.length(), (int)sav.widths.get(5));
		assertEquals(ANSWERS.length, sav.caseCount);
		List<String> ids = respondentIds();
		for (int i = 0; i < ids.size(); i++)
		{
			assertEquals(ids.get(i), "" + sav.value(i, "Rid"));
			// dates count seconds from 14 Oct 1582 (12219379200 s before 1970)
			assertEquals(System.currentTimeMillis() / 1000 + 12219379200L, (Double)sav.value(i, "Sdate"), 86400);
			// an empty answer is the system-missing value
			assertEquals(ANSWERS[i][0] < 0 ? -Double.MAX_VALUE : ANSWERS[i][0], (Double)sav.value(i, "Q001"), 0.0);
			// the string variable is as wide as its longest value
			assertEquals(ANSWERS[i][1] == 0 ? FISH : MEAT, sav.value(i, "Q002"));
		}
	}

	@Test
	public void surveyXmlExportImport() throws Exception
	{
		// the screens that start both, as the folder's survey menu opens them
		WebAppServer.Page screen = server.get("/admin/folderSurvey.do?action=viewExportSurvey&surveyId=" + surveyId);
		// Both screens must open with status 200 and show their forms before the real export and
		// import run.
		assertTrue(screen.body, screen.status == 200 && screen.body.contains("name=\"exportIncludeReports\""));
		// the screen posts the survey's name, which names the downloaded file
		assertTrue(screen.body, screen.body.contains("name=\"surveyName\" value=\"Export test "));
		screen = server.get("/admin/folderSurvey.do?action=viewImportSurvey&folderId=" + folderId);
		assertTrue(screen.body, screen.status == 200 && screen.body.contains("name=\"importFile\""));
		// The response body is the XML itself, reports included, which is then uploaded unchanged.
		WebAppServer.Page xml = server.get("/admin/folderSurvey.do?action=exportSurvey&surveyId=" + surveyId
			+ "&folderId=" + folderId + "&exportIncludeReports=true&encoding=UTF-8");
		assertEquals(xml.body, 200, xml.status);
		assertTrue(xml.body, xml.body.startsWith("<?xml") && xml.body.contains(NUMERIC) && xml.body.contains(CHOICE));
		// The time stamp keeps the name unique, so the database poll below can find only this
		// import.
		String name = "Imported " + System.currentTimeMillis();
		// The form fields go as plain parts, and the exported bytes go as the file part named
		// importFile.
		WebAppServer.Page page = postMultipart("/admin/folderSurvey.do", new String[][] { { "action", "importSurvey" },
			{ "folderId", "" + folderId }, { "importType", "0" }, { "importNewSurveyNameSelected", "true" }, { "newSurveyName", name } },
			"importFile", "survey.xml", xml.body.getBytes(StandardCharsets.UTF_8));
		assertEquals(page.body, 200, page.status);
		// the import runs in a thread of its own and stores the new name last: wait for it
		long newId = 0;
		// Up to 300 polls of 100 ms, about 30 s; the loop stops as soon as the row with the new
		// name appears.
		for (int i = 0; i < 300 && newId == 0; i++)
		{
			List<List<String>> rows = query("SELECT SurveyId FROM OPS_Survey WHERE SurveyName = ?", name);
			if (rows.isEmpty())
				Thread.sleep(100);
			else
				newId = Long.parseLong(rows.get(0).get(0));
		}
		assertTrue("no survey named " + name, newId != 0 && newId != surveyId);
		// The left joins keep a question with no options as one row with null option columns.
		String questions = "SELECT q.QuestionNo, q.QuestionType, q.QuestionText, o.OptionIndex, o.OptionText FROM OPS_Question q"
			+ " LEFT JOIN OPS_QuestionMultiple m ON m.QuestionId = q.QuestionId"
			+ " LEFT JOIN OPS_QuestionMultipleOption o ON o.QuestionMultipleId = m.QuestionMultipleId"
			+ " WHERE q.SurveyId = ? ORDER BY q.QuestionNo, o.OptionIndex";
		List<List<String>> original = query(questions, surveyId);
		// One row for the numeric question and one per menu option: 1 + 2 = 3.
		assertEquals(3, original.size());
		// No ids are selected, so rows from the original and the imported survey compare equal
		// when text, types and options match.
		assertEquals(original, query(questions, newId));
		String reports = "SELECT ReportName FROM OPS_Report WHERE SurveyId = ? ORDER BY ReportName";
		assertEquals(query(reports, surveyId), query(reports, newId));
	}

	/** Posts a multipart form as a browser sends a file upload. */
	private static WebAppServer.Page postMultipart(String path, String[][] fields, String fileField, String fileName, byte[] file) throws Exception
	{
		// The nanoTime suffix makes the boundary unlikely to occur inside the uploaded XML.
		String boundary = "----ExportIT" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String[] f : fields)
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
			+ "\"\r\nContent-Type: text/xml\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		// The closing boundary ends with "--" and is preceded by CRLF, which ends the file part's
		// bytes.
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
		// Status 400 and above is read from the error stream, which can be null; an empty body is
		// then returned.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream())
		{
			return new WebAppServer.Page(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
