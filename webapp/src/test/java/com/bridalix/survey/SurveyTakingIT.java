package com.bridalix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bridalix.survey.WebAppServer.hiddenFields;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.view.admin.ActionUtil;

/**
 * A survey with one required numeric question, made through the program's business layer as the
 * admin screens do (new survey, look and feel, question editor), is taken over HTTP: the first page shows the
 * question, an empty answer is refused with the required message, a number ends the survey and
 * its respondent and answer stand in the database; the survey's maximum of one response then closes it.
 */
public class SurveyTakingIT
{
	private static final String QUESTION = "How many guests will come?";
	private static final String REQUIRED = "Please give the number of guests.";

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

	/** Runs in the web app's class loader: the survey made as the admin screens make it. */
	public static final class MakeSurvey implements Callable<Long>
	{
		@Override
		public Long call() throws Exception
		{
			// the start loads the folders into the cache on a thread; a survey is added to its folder after that
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("LoadResources"))
					t.join();
			User2 user = SystemGlobals.getSystemUser();
			// as FolderSurveyAction.createSurvey: defaults with the start/stop dates now .. a week on
			String name = "Survey taking test " + System.currentTimeMillis();
			SurveyProxy survey = SurveyManager2.createSurvey(user, -1, name, 0);
			survey.setSurveyHeading(name);
			ActionUtil.applyDefaultsWithSender(user, survey, "en");
			SurveyManager2.setDefaultValuesFromPlugins(survey);
			// the column count as the look and feel screen (SurveyLookFeelAction) stores it
			survey.setColumnCount(1);
			// a maximum of one response, as the behaviour screen (SurveyBehaviorAction) stores it
			survey.setMaxResponses(1);
			SurveyManager2.updateSurvey(user, survey);
			// as QuestionAction.insertQuestion and saveQuestion (QuestionFormProcessor) for a numeric question
			survey.insertQuestion(1);
			QuestionNumeric q = (QuestionNumeric)survey.changeQuestionType(1, 2);
			q.setQuestionText(QUESTION);
			q.setNumericType(1);
			Validator v = new ValidatorNumeric(1, 1);
			v.setErrorMessage("Not a number.");
			q.addValidator(v);
			v = new ValidatorNumeric(1, 5);
			v.setErrorMessage(REQUIRED);
			q.addValidator(v);
			survey.setQuestionChecked(q, 1);
			survey.getSurveyData().markModified();
			SurveyManager2.updateSurvey(user, survey);
			survey.releaseLock();
			return survey.getSurveyId();
		}
	}

	@Test
	public void takeSurvey() throws Exception
	{
		Callable<?> make = (Callable<?>)server.defineInApp(MakeSurvey.class).getDeclaredConstructor().newInstance();
		long surveyId = (Long)make.call();

		// the survey's default stops a second answer by the completed-surveys cookie; a record of
		// a survey whose id ends in this one's does not stop it
		HttpCookie other = new HttpCookie("completed_surveys", "1" + surveyId + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-");
		other.setPath("/");
		((CookieManager)CookieHandler.getDefault()).getCookieStore().add(new URI(server.url("/")), other);
		WebAppServer.Page page = server.get("/s?s=" + surveyId);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains(QUESTION));
		assertFalse(page.body, page.body.contains(REQUIRED));
		assertTrue(page.body, page.body.contains("name=q1numeric"));

		page = server.post("/s", hiddenFields(page.body) + "q1numeric=");
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains(REQUIRED));

		page = server.post("/s", hiddenFields(page.body) + "q1numeric=42");
		assertEquals(page.body, 200, page.status);
		assertFalse(page.body, page.body.contains(REQUIRED));
		assertFalse(page.body, page.body.contains(QUESTION));
		assertTrue(page.body, page.body.contains("<!-- RESP_COMPLETED -->"));

		try (Connection c = server.db();
			PreparedStatement ps = c.prepareStatement("SELECT r.CompletedDate, n.LongValue FROM OPS_Respondent r"
				+ " JOIN OPS_ResponseNumeric n ON n.RespondentId = r.RespondentId WHERE r.SurveyId = ?"))
		{
			ps.setLong(1, surveyId);
			try (ResultSet rs = ps.executeQuery())
			{
				assertTrue("no respondent with an answer for survey " + surveyId, rs.next());
				assertTrue(rs.getLong(1) > 0);
				assertEquals(42, rs.getLong(2));
				assertFalse(rs.next());
			}
		}

		// the maximum of one response is reached: a new respondent finds the survey closed
		((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
		page = server.get("/s?s=" + surveyId);
		assertFalse(page.body, page.body.contains(QUESTION));
		assertTrue(page.body, page.body.contains("survey.closed"));
	}
}
