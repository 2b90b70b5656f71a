/*
 * Runs the database classes against a live PostgreSQL database. Each test stores rows through a DB
 * class or plain JDBC, reads them back and checks that the fields survive, then deletes what it
 * made in a finally block. setUpPool puts the connection settings into SystemGlobals before the
 * first ConnectionPool2 call, and closePool shuts the pool after the last test. Marker strings
 * built from System.nanoTime and fresh sequence ids keep one run's rows apart from another's.
 */
package com.bridalix.survey.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridalix.survey.business.ItemDescriptor;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.Survey2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportAttributes;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.panel.PanelAttributeMapping;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.panel.Panelist;
import com.bridalix.survey.panel.SampleDefinition;
import com.bridalix.survey.panel.SampleDefinitionManager;
import com.bridalix.survey.upgrade.UpgradeManager;
import com.bridalix.survey.upgrade.UpgradeUtils;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.RespondentCount;
import com.bridalix.survey.util.StringList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the PostgreSQL database that setup-db.sh creates. Each test makes its own rows and
 * removes them again.
 */
public class DataLayerTest {

	/**
	 * The properties must be set before any ConnectionPool2 call. Getting a connection and closing
	 * it at once makes a setup failure show here rather than inside the first test.
	 */
	@BeforeClass
	public static void setUpPool() throws Exception {
		// the settings of webapp/src/main/webapp/WEB-INF/database.properties
		SystemGlobals.getProperties().setProperty("bridalix.persistence.driver", "org.postgresql.Driver");
		SystemGlobals.getProperties().setProperty("bridalix.persistence.jdbcURL", "jdbc:postgresql://localhost:5432/bridalix");
		SystemGlobals.getProperties().setProperty("bridalix.persistence.user", "bridalix");
		SystemGlobals.getProperties().setProperty("bridalix.persistence.password", "bridalix");
		SystemGlobals.getProperties().setProperty("bridalix.persistence.useEncryptedPassword", "false");
		SystemGlobals.getProperties().setProperty("bridalix.persistence.usePooling", "true");
		// the first use of ConnectionPool2 builds the pool, reads the metadata and runs the upgrade check
		ConnectionPool2.getConnection().close();
	}

	@AfterClass
	public static void closePool() throws Exception {
		// The pool is shut once, after all tests; each test only returns the connections it took.
		ConnectionPool2.closePool();
	}

	@Test
	public void sequenceGivesIncreasingDistinctIdsAcrossBlocks() {
		// Draws 61 ids of one type and checks that each is larger than the one before, which also
		// makes all of them distinct.
		long previous = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4);
		for (int i = 0; i < 60; i++) {
			long id = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4);
			assertTrue(id > previous);
			previous = id;
		}
	}

	@Test
	public void limitedSelectReturnsRequestedPage() throws Exception {
		String marker = "dbtest-" + System.nanoTime();
		// Five rows share one marker, so the query below matches exactly these and the page can be
		// checked against their known order.
		long[] ids = new long[5];
		Connection con = ConnectionPool2.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement(
				"INSERT INTO OPS_SurveyAttribute (SurveyAttributeId, AttributeName, SurveyId) VALUES (?, ?, ?)");
			for (int i = 0; i < ids.length; i++) {
				ids[i] = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_12);
				ps.setLong(1, ids[i]);
				ps.setString(2, marker);
				ps.setLong(3, -1);
				ps.executeUpdate();
			}
			ps.close();

			// With both numbers 2, the page expected is the second and third rows of the ordered
			// result, ids[1] and ids[2]; ids from the sequence increase, so the array order is the
			// ORDER BY order.
			LimitedSelect select = new LimitedSelect(
				"SELECT SurveyAttributeId FROM OPS_SurveyAttribute WHERE AttributeName = ? ORDER BY SurveyAttributeId", 2, 2);
			// prepare comes before the parameter is set, and executeQuery gets the same
			// connection.
			select.prepare(con);
			select.setStringParameter(1, marker);
			LimitedResultSet rs = select.executeQuery(con);
			assertTrue(rs.next());
			assertEquals(ids[1], rs.getLong(1));
			assertTrue(rs.next());
			assertEquals(ids[2], rs.getLong(1));
			// A third next returns false, so the page stops at two rows although five match.
			assertFalse(rs.next());
			rs.close();
			select.close();
		}
		finally {
			// Removes every row carrying this run's marker, even when an assertion above failed.
			PreparedStatement del = con.prepareStatement("DELETE FROM OPS_SurveyAttribute WHERE AttributeName = ?");
			del.setString(1, marker);
			del.executeUpdate();
			del.close();
			con.close();
		}
	}

	@Test
	public void upgradeFindsNothingToDoAtLevel38() throws Exception {
		// The upgrade run against the current schema must leave the status at STATUS_UP_TO_DATE.
		UpgradeManager.upgrade();
		assertEquals(UpgradeManager.STATUS_UP_TO_DATE, UpgradeManager.getStatus());
	}

	@Test
	public void upgradeQueryRunsTheSecondStatementForEachRow() throws Exception {
		String marker = "dbtest-" + System.nanoTime();
		Connection con = ConnectionPool2.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement(
				"INSERT INTO OPS_SurveyAttribute (SurveyAttributeId, AttributeName, LongValue, SurveyId) VALUES (?, ?, 0, -1)");
			for (int i = 0; i < 2; i++) {
				ps.setLong(1, SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_12));
				ps.setString(2, marker);
				ps.executeUpdate();
			}
			ps.close();

			// queryHasRows returns true because the select finds rows. The count of 2 below shows
			// the update ran once for each row, with that row's id bound to its parameter.
			assertTrue(UpgradeUtils.queryHasRows(
				"SELECT SurveyAttributeId FROM OPS_SurveyAttribute WHERE AttributeName = '" + marker + "'",
				"UPDATE OPS_SurveyAttribute SET LongValue = 2 WHERE SurveyAttributeId = ?"));
			PreparedStatement count = con.prepareStatement(
				"SELECT COUNT(*) FROM OPS_SurveyAttribute WHERE AttributeName = ? AND LongValue = 2");
			count.setString(1, marker);
			ResultSet rs = count.executeQuery();
			rs.next();
			assertEquals(2, rs.getInt(1));
			rs.close();
			count.close();
		}
		finally {
			PreparedStatement del = con.prepareStatement("DELETE FROM OPS_SurveyAttribute WHERE AttributeName = ?");
			del.setString(1, marker);
			del.executeUpdate();
			del.close();
			con.close();
		}
	}

	@Test
	public void surveyRoundTripKeepsNameAndFolder() {
		// A fresh sequence id serves as the folder id, so the value read back can only come from
		// this survey.
		long folderId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4);
		Survey2 survey = new Survey2();
		survey.setSurveyName("dbtest survey " + folderId);
		survey.setFolderId(folderId);
		SurveyDB store = new SurveyDB();
		store.create(survey);
		try {
			Survey2 loaded = store.load(survey.getSurveyId(), survey.getSurveyId());
			assertEquals(survey.getSurveyName(), loaded.getSurveyName());
			// The folder set with setFolderId comes back through getSurveyGroup.
			assertEquals(folderId, loaded.getSurveyGroup());
		}
		finally {
			store.deleteSurveyWithQuestions(survey.getSurveyId());
		}
	}

	@Test
	public void userRoundTripKeepsLoginAndName() {
		User2 user = new User2();
		user.setLogin("dbtest" + System.nanoTime());
		user.setUserName("DB Test");
		user.setPassword("x");
		UserDB store = new UserDB();
		// createUser gives the user the id that loadUser and deleteUser then use.
		store.createUser(user);
		try {
			User2 loaded = store.loadUser(user.getUserId());
			assertEquals(user.getLogin(), loaded.getLogin());
			assertEquals("DB Test", loaded.getUserName());
		}
		finally {
			store.deleteUser(user.getUserId());
		}
	}

	@Test
	public void headerLoadKeepsItsOwner() {
		long userId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_6);
		ItemDescriptor header = new ItemDescriptor(ItemDescriptor.ITEM_TYPE_1);
		header.setName("dbtest header " + userId);
		header.setText("dbtest");
		header.setUserId(userId);
		HeaderFooterDB store = new HeaderFooterDB();
		store.create(header);
		try {
			assertEquals(userId, store.load(header.getId()).getUserId());
		}
		finally {
			// delete needs the item type as well as the id.
			store.delete(header.getId(), ItemDescriptor.ITEM_TYPE_1);
		}
	}

	@Test
	public void panelRoundTripKeepsNameForItsUser() {
		long userId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_6);
		// The empty braces make an anonymous subclass of Panel2 for the given user id.
		Panel2 panel = new Panel2(userId) {};
		panel.setName("dbtest panel " + userId);
		PanelDB store = new PanelDB();
		store.createPanel(panel);
		try {
			Panel2 loaded = new Panel2(userId) {};
			// A fresh panel of the same user is filled by loadPanel; the matching id and name show
			// the stored panel is found through its user.
			store.loadPanel(loaded);
			assertEquals(panel.getPanelId(), loaded.getPanelId());
			assertEquals(panel.getName(), loaded.getName());
		}
		finally {
			store.deletePanel(panel.getPanelId());
		}
	}

	@Test
	public void reportRoundTripKeepsNameAndSurvey() {
		long surveyId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4);
		Report report = new Report();
		report.setName("dbtest report " + surveyId);
		report.setSurveyId(surveyId);
		ReportDB store = new ReportDB();
		store.create(report);
		try {
			Report loaded = store.load(report.getReportId());
			assertEquals(report.getName(), loaded.getName());
			assertEquals(surveyId, loaded.getSurveyId());
		}
		finally {
			store.delete(report.getReportId());
		}
	}

	@Test
	public void reportElementKeepsAlternateChartBackground() throws Exception {
		long reportId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4);
		ReportElement element = new ReportElement();
		element.setName("dbtest element");
		element.setAllQuestions(true);
		// The background is stored as a bar chart attribute under its key and must come back under
		// the same key.
		element.setBarchartAttribute("alternateChartBackground", "#eeeeee");
		ReportElementDB store = new ReportElementDB();
		store.create(element, 0, reportId);
		try {
			// The only element stored for this report id is the one just created, so it is first
			// in the list.
			ReportElement loaded = (ReportElement) store.getElements(reportId).get(0);
			assertEquals("#eeeeee", loaded.getBarchartAttributes().get("alternateChartBackground"));
		}
		finally {
			store.deleteAll(reportId);
		}
	}

	@Test
	public void questionLabelsOfOneReportStayWhenAnotherReportStoresTheirs() throws Exception {
		long questionId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4);
		Report first = new Report();
		first.setReportId(SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4));
		long secondId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4);
		ReportQuestionLabelDB store = new ReportQuestionLabelDB();
		// One ReportAttributes is reused for both stores, with its title changed in between.
		ReportAttributes labels = new ReportAttributes();
		labels.setTitle("dbtest first");
		store.storeQuestionLabel(first.getReportId(), questionId, labels);
		labels.setTitle("dbtest second");
		// The second report stores a label for the same question id, with a different title.
		store.storeQuestionLabel(secondId, questionId, labels);
		try {
			// loadQuestionLabels fills the first report's cache; if the second store had
			// overwritten the first report's row, the title would read "dbtest second".
			store.loadQuestionLabels(first);
			assertEquals("dbtest first", first.getCachedEntry(questionId).getTitle());
		}
		finally {
			Connection con = ConnectionPool2.getConnection();
			// Both reports' labels are removed on one connection, which is closed afterwards.
			store.deleteByReportId(con, first.getReportId());
			store.deleteByReportId(con, secondId);
			con.close();
		}
	}

	@Test
	public void storedFilterKeepsRespondentMeetingTheIncludeConditionBesideAnEmptyExclusion() throws Exception {
		long reportId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4);
		long respondentId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_13);
		// one type 0 condition met by the respondent; one exclusion condition that found nobody (key -1)
		HashMap included = new HashMap();
		included.put(new Long(respondentId), new RespondentCount(1));
		included.put(new Long(-1L), new RespondentCount(1));
		ReportFilterDB store = new ReportFilterDB();
		// Only the respondent's id is expected in OPS_ReportRespondent afterwards, so the -1 key
		// must not be stored as a respondent.
		store.storeIncluded(included, 1, new HashMap(), reportId, -1);
		Connection con = ConnectionPool2.getConnection();
		try {
			PreparedStatement ps = con.prepareStatement("SELECT RespondentId FROM OPS_ReportRespondent WHERE ReportId = ?");
			ps.setLong(1, reportId);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(respondentId, rs.getLong(1));
			assertFalse(rs.next());
			ps.close();
		}
		finally {
			con.close();
			// The connection is closed before deleteAllFlags removes this report's rows.
			store.deleteAllFlags(reportId, null);
		}
	}

	@Test
	public void questionRoundTripKeepsTextByNumber() {
		Survey2 survey = new Survey2();
		survey.setSurveyName("dbtest question survey");
		survey.setFolderId(SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4));
		SurveyDB surveys = new SurveyDB();
		surveys.create(survey);
		try {
			Question question = new Question();
			question.setQuestionText("dbtest question " + survey.getSurveyId());
			QuestionDB store = new QuestionDB();
			// 1 is the question number that loadQuestionByNo then looks up.
			store.createWithDetails(question, 1, survey.getSurveyId());
			Question loaded = store.loadQuestionByNo(survey, 1);
			assertEquals(question.getQuestionId(), loaded.getQuestionId());
			assertEquals(question.getQuestionText(), loaded.getQuestionText());
		}
		finally {
			surveys.deleteSurveyWithQuestions(survey.getSurveyId());
		}
	}

	@Test
	public void invitationRoundTripKeepsNameAndSurvey() {
		long surveyId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4);
		Invitation invitation = new Invitation();
		invitation.setInvitationName("dbtest invitation " + surveyId);
		invitation.setInvitationSubject("dbtest subject");
		InvitationDB store = new InvitationDB();
		// The invitation is tied to the survey id here, and getSurveyId reads that link back.
		store.create(invitation, surveyId);
		try {
			Invitation loaded = store.load(invitation.getInvitationId());
			assertEquals(invitation.getInvitationName(), loaded.getInvitationName());
			assertEquals(invitation.getInvitationSubject(), loaded.getInvitationSubject());
			assertEquals(surveyId, store.getSurveyId(invitation.getInvitationId()));
		}
		finally {
			store.delete(invitation.getInvitationId(), null);
		}
	}

	@Test
	public void respondentRoundTripKeepsTicketAndAddress() {
		Survey2 survey = new Survey2();
		survey.setSurveyName("dbtest respondent survey");
		survey.setFolderId(SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4));
		SurveyDB surveys = new SurveyDB();
		surveys.create(survey);
		// The respondent's id comes from the sequence type used for respondents in the filter test
		// as well.
		Respondent respondent = new Respondent(SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_13), survey);
		respondent.setSurveyId(survey.getSurveyId());
		respondent.setTicket("dbtest-ticket");
		respondent.setIpAddress("127.0.0.2");
		RespondentDB store = new RespondentDB();
		try {
			// Storing is inside the try, so the respondent and the survey are deleted even when
			// storing fails.
			store.storeRespondent(respondent, survey);
			// The last argument is false here and true in the response test, where the answers are
			// read back.
			Respondent loaded = store.loadRespondent(survey, respondent.getRespondentId(), false);
			assertEquals("dbtest-ticket", loaded.getTicket());
			assertEquals("127.0.0.2", loaded.getIpAddress());
		}
		finally {
			store.deleteRespondent(respondent.getRespondentId());
			surveys.deleteSurveyWithQuestions(survey.getSurveyId());
		}
	}

	@Test
	public void responseRoundTripKeepsNumericAnswer() {
		Survey2 survey = new Survey2();
		survey.setSurveyName("dbtest response survey");
		survey.setFolderId(SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_4));
		SurveyDB surveys = new SurveyDB();
		surveys.create(survey);
		long respondentId = SequenceManager.nextId(SequenceManager.SEQUENCE_TYPE_13);
		RespondentDB store = new RespondentDB();
		try {
			QuestionNumeric question = new QuestionNumeric();
			question.setQuestionText("dbtest numeric");
			question.setNumericType(QuestionNumeric.INTEGER_TYPE);
			question.setQuestionType(2);
			new QuestionDB().createWithDetails(question, 1, survey.getSurveyId());
			// The question goes into the survey's list before the respondent is built from that
			// survey and stored with it.
			survey.getQuestions().add(question);
			Respondent respondent = new Respondent(respondentId, survey);
			respondent.setSurveyId(survey.getSurveyId());
			NumericResponse answer = new NumericResponse(0);
			answer.setQuestionId(question.getQuestionId());
			answer.setValue(new ResponseValue(42L));
			// Slot 1 matches question number 1, and getResponse(1) reads it back after the load.
			respondent.setResponse(1, answer);
			store.storeRespondent(respondent, survey);
			Respondent loaded = store.loadRespondent(survey, respondentId, true);
			// The integer answer 42 must come back as the long value 42 after the store and the
			// load.
			assertEquals(42L, ((NumericResponse) loaded.getResponse(1)).getValue().getLongValue());
		}
		finally {
			store.deleteRespondent(respondentId);
			surveys.deleteSurveyWithQuestions(survey.getSurveyId());
		}
	}

	@Test
	public void sampleDefinitionSelectsOnlyMatchingPanelists() throws Exception {
		User2 user = new User2();
		user.setLogin("dbtest" + System.nanoTime());
		user.setPassword("x");
		UserDB users = new UserDB();
		users.createUser(user);
		PanelistDB panelists = new PanelistDB();
		// An id stays 0 for any panelist that was not created, so the finally loop deletes only
		// those that exist.
		long[] ids = new long[3];
		SampleDefinition def = new SampleDefinition();
		// The panel stays null until getUserPanel returns, so the finally block deletes it only if
		// it was made.
		Panel2 panel = null;
		try {
			// the default panel of a new user has a text attribute (type 0) among its demographics
			panel = PanelManager.getInstance().getUserPanel(user);
			PanelAttribute text = null;
			// The loop stops at the first attribute of type 0; if there is none, text stays null
			// and the insert below throws.
			for (int i = 0; text == null && i < panel.getGroup(0).getAttributeCount(); i++) {
				if (panel.getGroup(0).getAttribute(i).getType() == 0) {
					text = panel.getGroup(0).getAttribute(i);
				}
			}
			// Two of the three panelists answer "Oslo", so a sample on that value should hold
			// ids[0] and ids[2].
			String[] answers = { "Oslo", "Bergen", "Oslo" };
			for (int i = 0; i < ids.length; i++) {
				Panelist panelist = new Panelist();
				panelist.setPanelId(panel.getPanelId());
				panelist.setEmail("dbtest" + i + "@example.invalid");
				panelists.createPanelist(panelist);
				ids[i] = panelist.getId();
				panelists.insertPanelistAttributeText(ids[i], text.getAttributeId(), answers[i]);
			}
			// a panelist saved after a load keeps the time it was last pulled into a sample
			Panelist pulled = panelists.loadPanelist(ids[1]);
			pulled.setProfileDate(1234L);
			panelists.updatePanelist(pulled);
			// Saving a copy freshly loaded from the store must not reset the profile date that the
			// previous update saved.
			panelists.updatePanelist(panelists.loadPanelist(ids[1]));
			assertEquals(1234L, panelists.loadPanelist(ids[1]).getProfileDate());
			// a first condition with no values chosen takes every value and leaves the choice to the next
			PanelAttributeMapping anyValue = new PanelAttributeMapping();
			// The first attribute of group 0 with an empty value list forms condition 0; the
			// "Oslo" condition becomes condition 1.
			anyValue.setAttributeId(panel.getGroup(0).getAttribute(0).getAttributeId());
			anyValue.setValues(new StringList());
			def.addCondition(anyValue);
			PanelAttributeMapping condition = new PanelAttributeMapping();
			condition.setAttributeId(text.getAttributeId());
			StringList values = new StringList();
			values.add("Oslo");
			condition.setValues(values);
			def.setName("dbtest sample");
			def.addCondition(condition);
			SampleDefinitionManager manager = SampleDefinitionManager.getInstance();
			// createSampleDefinition gives def the id that the load, the count and the sample
			// below use.
			manager.createSampleDefinition(user, def);
			SampleDefinition loaded = new SampleDefinitionDB().load(def.getSampleDefinitionId());
			assertEquals("Oslo", loaded.getCondition(1).getValues().get(0));
			// Two panelists match: the empty condition takes every value, and the "Oslo" condition
			// keeps ids[0] and ids[2].
			assertEquals(2, manager.calculatePanelistCount(user, def.getSampleDefinitionId()));
			LongList sample = manager.getSample(user, def.getSampleDefinitionId());
			assertEquals(2, sample.size());
			assertTrue(sample.contains(ids[0]) && sample.contains(ids[2]));
		}
		finally {
			// The id is above 0 only if the definition was created.
			if (def.getSampleDefinitionId() > 0) {
				new SampleDefinitionDB().delete(def);
			}
			for (long id : ids) {
				if (id > 0) {
					panelists.deletePanelist(id);
				}
			}
			if (panel != null) {
				new PanelDB().deletePanel(panel.getPanelId());
			}
			// The user is deleted last, after the sample, panelists and panel that hang off it.
			users.deleteUser(user.getUserId());
		}
	}
}
