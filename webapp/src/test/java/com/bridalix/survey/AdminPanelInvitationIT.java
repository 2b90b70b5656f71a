package com.bridalix.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bridalix.survey.WebAppServer.encode;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.database.PanelistDB;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.panel.PanelAttributeMapping;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.panel.Panelist;
import com.bridalix.survey.panel.SampleDefinition;
import com.bridalix.survey.panel.SampleDefinitionManager;
import com.bridalix.survey.util.StringList;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The invitation and panel screens after an administrator's login, with the e-mail going to a
 * GreenMail SMTP server that the system settings name (set on the setup screen as an administrator
 * does): an invitation's invitees get the invitation and then a reminder, each with the survey link
 * carrying the invitee's id and key; the panelists of a sample definition become invitees; the panel
 * screens stay behind the licence.
 */
public class AdminPanelInvitationIT
{
	private static WebAppServer server;
	private static GreenMail smtp;
	/** The mail server setting (OPS_SystemInfo.MainMailserver) and its port before the test. */
	private static String mailServerBefore, mailPortBefore;

	@BeforeClass
	public static void start() throws Exception
	{
		server = WebAppServer.start();
		WebAppServer.Page page = server.post("/admin/login.do", "loginAction=login&loginName=admin&loginPassword=admin&loginUrl=");
		assertEquals(page.body, 200, page.status);
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try (Connection c = server.db(); ResultSet rs = c.createStatement().executeQuery("SELECT MainMailserver,"
			+ " (SELECT MAX(StringValue) FROM OPS_SystemAttribute WHERE AttributeName = 'main mail port') FROM OPS_SystemInfo"))
		{
			rs.next();
			mailServerBefore = rs.getString(1);
			mailPortBefore = rs.getString(2);
		}
		// the administrator names the mail server on the system settings screen
		Map<String, String> mail = formFields(server.get("/admin/setup.do?action=viewEditSystemSettings").body);
		mail.put("mainMailServer", "127.0.0.1");
		mail.put("mainMailServerPort", "" + port);
		mail.put("mainMailServerUserName", "");
		mail.put("mainMailServerEncryptionMethod", "");
		page = server.post("/admin/setup.do", encode(mail));
		assertEquals(page.body, 200, page.status);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (smtp != null)
			smtp.stop();
		if (server != null)
		{
			// the settings row as it was (the screen refuses an empty mail server)
			try (Connection c = server.db();
				PreparedStatement info = c.prepareStatement("UPDATE OPS_SystemInfo SET MainMailserver = ?");
				PreparedStatement port = c.prepareStatement("UPDATE OPS_SystemAttribute SET StringValue = ? WHERE AttributeName = 'main mail port'"))
			{
				info.setString(1, mailServerBefore);
				info.executeUpdate();
				port.setString(1, mailPortBefore);
				port.executeUpdate();
			}
			server.stop();
		}
	}

	/**
	 * Runs in the web app's class loader: an invitation stored and its invitees imported as
	 * InvitationAction.addInvitation and InviteeAction.addInvitees store them once their checks
	 * pass; args survey id, name, subject, message, invitees (CSV). Returns the invitation id.
	 */
	public static final class MakeInvitation implements Function<Object[], Object>
	{
		@Override
		public Object apply(Object[] args)
		{
			try
			{
				User2 user = UserManager.getUserByLogin("admin");
				Invitation invitation = new Invitation();
				invitation.setInvitationName((String)args[1]);
				invitation.setFromName("Wedding planner");
				invitation.setFromEmail("planner@example.com");
				invitation.setContentType("text/plain");
				invitation.setInvitationSubject((String)args[2]);
				invitation.setInvitationMessage((String)args[3]);
				invitation.setInvitationDate(System.currentTimeMillis() + 3600000);
				InvitationManager.getInstance().addInvitation(user, SurveyManager2.getSurvey(user, (Long)args[0]), invitation);
				if (args[4] == null)
					return invitation.getInvitationId();
				File csv = File.createTempFile("invitees", ".csv");
				Files.write(csv.toPath(), ((String)args[4]).getBytes(StandardCharsets.UTF_8));
				InvitationManager.getInstance().addInvitees(user, invitation.getInvitationId(), csv, ",", true, true);
				return invitation.getInvitationId();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	public void invitationIsSentToItsInviteesWithTheirSurveyLink() throws Exception
	{
		String name = "Invitation test " + System.currentTimeMillis();
		long surveyId = createSurvey(name);

		WebAppServer.Page page = server.get("/admin/invitation.do?action=viewAddInvitation&surveyId=" + surveyId);
		assertEquals(page.body, 200, page.status);
		Map<String, String> form = formFields(page.body);
		assertTrue(form.toString(), form.containsKey("invitationMessage") && form.containsKey("invitationDate"));
		form.put("invitationName", "");
		page = server.post("/admin/invitation.do", encode(form));
		// refused: the name is required (the error names the field through Utilities.getMessage)
		assertTrue(page.body, page.body.contains("<p class=\"errors\">") && page.body.contains(" is required."));
		assertTrue(page.body, page.body.contains("name=\"invitationName\""));
		try (Connection c = server.db())
		{
			assertEquals(0, count(c, "SELECT COUNT(*) FROM OPS_Invitation WHERE SurveyId = ?", surveyId));
		}
		// stored through the program: the screens' e-mail check (Utilities.isValidEmail) refuses every address
		String link = server.url("/s?s=" + surveyId) + "&i=[ID]&k=[KEY]";
		long invitationId = (Long)inApp(MakeInvitation.class, new Object[] { surveyId, name, "Our wedding: " + name,
			"Dear [NAME], please answer: " + link, "email,name\nanna@example.com,Anna\nben@example.com,Ben\n" });

		// the import runs in a thread of its own
		Map<String, String[]> keys = new LinkedHashMap<>();
		for (int i = 0; i < 100 && keys.size() < 2; i++)
		{
			Thread.sleep(100);
			keys = invitees(invitationId);
		}
		assertEquals(keys.keySet().toString(), 2, keys.size());
		String q = "&surveyId=" + surveyId + "&invitationId=" + invitationId;
		page = server.get("/admin/invitation.do?action=viewListInvitations" + q);
		assertEquals(page.body, 200, page.status);
		assertTrue(page.body, page.body.contains(name));
		page = server.get("/admin/invitee.do?action=viewInviteeList" + q);
		assertTrue(page.body, page.body.contains("anna@example.com") && page.body.contains("ben@example.com"));

		page = server.post("/admin/invitee.do", "action=sendInvitationNewInvitees" + q);
		assertEquals(page.body, 200, page.status);
		assertTrue(smtp.waitForIncomingEmail(20000, 2));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(2, mails.length);
		for (MimeMessage mail : mails)
		{
			String to = ((InternetAddress)mail.getAllRecipients()[0]).getAddress();
			String[] invitee = keys.get(to);
			assertTrue(to, invitee != null);
			assertEquals("Our wedding: " + name, mail.getSubject());
			InternetAddress from = (InternetAddress)mail.getFrom()[0];
			assertEquals("planner@example.com", from.getAddress());
			assertEquals("Wedding planner", from.getPersonal());
			String body = GreenMailUtil.getBody(mail);
			assertTrue(body, body.contains("Dear " + invitee[2] + ", please answer: " + server.url("/s?s=" + surveyId)
				+ "&i=" + invitee[0] + "&k=" + invitee[1]));
		}
		assertEquals(2, savedCount("SELECT COUNT(*) FROM OPS_Invitee WHERE InvitationId = ? AND Status = 1 AND SentDate > 0", invitationId, 2));

		// a reminder to those who have not answered, from the send reminders screen
		smtp.purgeEmailFromAllMailboxes();
		form = formFields(server.get("/admin/invitation.do?action=viewSendReminders" + q).body);
		form.put("reminderSubject", "Reminder: " + name);
		form.put("reminderMessage", "[NAME], there is still time: " + link);
		page = server.post("/admin/invitation.do", encode(form));
		assertEquals(page.body, 200, page.status);
		assertTrue(smtp.waitForIncomingEmail(20000, 2));
		mails = smtp.getReceivedMessages();
		assertEquals(2, mails.length);
		for (int i = 0; i < 2; i++)
		{
			String[] invitee = keys.get(((InternetAddress)mails[i].getAllRecipients()[0]).getAddress());
			assertEquals("Reminder: " + name, mails[i].getSubject());
			String body = GreenMailUtil.getBody(mails[i]);
			assertTrue(body, body.contains(invitee[2] + ", there is still time: " + server.url("/s?s=" + surveyId)
				+ "&i=" + invitee[0] + "&k=" + invitee[1]));
		}
		assertEquals(2, savedCount("SELECT COUNT(*) FROM OPS_Invitee WHERE InvitationId = ? AND ReminderCount = 1", invitationId, 2));
	}

	/**
	 * The invitee screens of one survey's invitation take no invitee of another survey's invitation:
	 * the edit screen named with its id shows none of its data, and the resend and the delete of the
	 * list's ticked invitees, posted with its id among them, neither mail nor delete it.
	 */
	@Test
	public void inviteeOfAnotherSurveysInvitationIsNotShownOrDeleted() throws Exception
	{
		String name = "Invitee test " + System.currentTimeMillis();
		long surveyId = createSurvey(name), otherSurveyId = createSurvey(name + " other");
		long invitationId = (Long)inApp(MakeInvitation.class, new Object[] { surveyId, name, "Subject", "Message", "email,name\ncarla@example.com,Carla\n" });
		long otherInvitationId = (Long)inApp(MakeInvitation.class, new Object[] { otherSurveyId, name + " other", "Subject", "Message",
			"email,name\ndora@example.com,Dora\n" });
		Map<String, String[]> own = new LinkedHashMap<>(), other = new LinkedHashMap<>();
		for (int i = 0; i < 100 && (own.isEmpty() || other.isEmpty()); i++)
		{
			Thread.sleep(100);
			own = invitees(invitationId);
			other = invitees(otherInvitationId);
		}
		String carla = own.get("carla@example.com")[0], dora = other.get("dora@example.com")[0];
		String q = "&surveyId=" + surveyId + "&invitationId=" + invitationId;
		WebAppServer.Page page = server.get("/admin/invitee.do?action=viewEditInvitee&inviteeId=" + carla + q);
		assertTrue(page.body, page.body.contains("carla@example.com"));
		page = server.get("/admin/invitee.do?action=viewEditInvitee&inviteeId=" + dora + q);
		smtp.purgeEmailFromAllMailboxes();
		Map<String, String> form = formFields(server.get("/admin/invitee.do?action=viewResendInvitations" + q + "&resend_" + carla + "=true&resend_" + dora + "=true").body);
		form.put("fromName", "Planner");
		form.put("fromEmail", "planner@example.com");
		form.put("reminderSubject", "Again");
		form.put("reminderMessage", "Hello");
		server.post("/admin/invitee.do", encode(form));
		assertTrue(smtp.waitForIncomingEmail(20000, 1));
		Thread.sleep(2000);
		assertEquals(1, smtp.getReceivedMessages().length);
		assertEquals("carla@example.com", ((InternetAddress)smtp.getReceivedMessages()[0].getAllRecipients()[0]).getAddress());
		smtp.purgeEmailFromAllMailboxes();
		server.post("/admin/invitee.do", "action=deleteInvitees" + q + "&delete_" + carla + "=true&delete_" + dora + "=true");
		assertEquals(page.body, 200, page.status);
		assertFalse(page.body, page.body.contains("dora@example.com"));
		assertTrue(invitees(invitationId).isEmpty());
		assertEquals("[dora@example.com]", invitees(otherInvitationId).keySet().toString());
	}

	/** The invitees of an invitation by e-mail: id, key, name. */
	private static Map<String, String[]> invitees(long invitationId) throws Exception
	{
		Map<String, String[]> keys = new LinkedHashMap<>();
		try (Connection c = server.db();
			PreparedStatement ps = c.prepareStatement("SELECT InviteeEmail, InviteeId, IdKey, InviteeName FROM OPS_Invitee WHERE InvitationId = ?"))
		{
			ps.setLong(1, invitationId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					keys.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3), rs.getString(4) });
			}
		}
		return keys;
	}

	/**
	 * Runs in the web app's class loader. "make", token: three panelists in the administrator's
	 * panel whose first text attribute holds token, the third unsubscribed (status 1), and a
	 * sample definition of the panelists with that token; returns its id and the panelists' ids.
	 * "drop", those ids: deletes them again.
	 */
	public static final class PanelSample implements Function<Object[], Object>
	{
		@Override
		public Object apply(Object[] args)
		{
			User2 user = UserManager.getUserByLogin("admin");
			PanelistDB panelists = new PanelistDB();
			if ("drop".equals(args[0]))
			{
				long[] ids = (long[])args[1];
				SampleDefinitionManager.getInstance().deleteSampleDefinition(user, ids[0]);
				for (int i = 1; i < ids.length; i++)
					panelists.deletePanelist(ids[i]);
				return null;
			}
			Panel2 panel = PanelManager.getInstance().getUserPanel(user);
			PanelAttribute text = null;
			for (int i = 0; text == null && i < panel.getGroup(0).getAttributeCount(); i++)
				if (panel.getGroup(0).getAttribute(i).getType() == 0)
					text = panel.getGroup(0).getAttribute(i);
			long[] ids = new long[4];
			for (int i = 1; i < ids.length; i++)
			{
				Panelist panelist = new Panelist();
				panelist.setPanelId(panel.getPanelId());
				panelist.setName("Panelist " + i);
				panelist.setEmail(args[1] + "-" + i + "@example.com");
				panelist.setStatus(i == 3 ? 1 : 0);
				panelists.createPanelist(panelist);
				ids[i] = panelist.getId();
				panelists.insertPanelistAttributeText(ids[i], text.getAttributeId(), (String)args[1]);
			}
			PanelAttributeMapping condition = new PanelAttributeMapping();
			condition.setAttributeId(text.getAttributeId());
			StringList values = new StringList();
			values.add((String)args[1]);
			condition.setValues(values);
			SampleDefinition sample = new SampleDefinition();
			sample.setName("Sample " + args[1]);
			sample.addCondition(condition);
			SampleDefinitionManager.getInstance().createSampleDefinition(user, sample);
			ids[0] = sample.getSampleDefinitionId();
			return ids;
		}
	}

	@Test
	public void panelistsOfASampleBecomeInvitees() throws Exception
	{
		// without a licence the program is its Lite edition, whose panel screens are refused
		for (String path : new String[] { "/admin/panel.do?action=viewPanel", "/admin/panelist.do?action=viewPanelistList",
			"/admin/panelCategory.do?action=viewEditPanelCategories", "/admin/panelAttribute.do?action=viewEditPanelAttributes",
			"/admin/sampleDefinition.do?action=viewSampleDefinitionList" })
		{
			WebAppServer.Page page = server.get(path);
			assertEquals(path + "\n" + page.body, 200, page.status);
			assertTrue(path + "\n" + page.body, page.body.contains("This feature is not available in this edition."));
		}
		// so the panel is made through the program; the invitation screens take panelists from its sample
		String token = "panelist" + System.currentTimeMillis();
		long[] ids = (long[])inApp(PanelSample.class, new Object[] { "make", token });
		try
		{
			long surveyId = createSurvey("Panel test " + token);
			long invitationId = (Long)inApp(MakeInvitation.class, new Object[] { surveyId, "Panel test " + token, "Panel survey",
				"Please answer: " + server.url("/s?s=" + surveyId) + "&i=[ID]&k=[KEY]", null });
			String q = "&surveyId=" + surveyId + "&invitationId=" + invitationId;
			WebAppServer.Page page = server.get("/admin/invitee.do?action=viewAddInvitees" + q);
			assertTrue(page.body, page.body.contains("Sample " + token));
			Map<String, String> form = formFields(page.body);
			form.remove("isInviteeManual");
			form.put("isSampleDefinition", "true");
			form.put("sampleDefinitionIds", "" + ids[0]);
			// (the answer, the invitation's detail screen, does not open: its count of invitees with
			// errors asks the store for a status that Invitation hides behind StringTable)
			server.post("/admin/invitee.do", encode(form));
			Map<String, String[]> invitees = new LinkedHashMap<>();
			for (int i = 0; i < 100 && invitees.size() < 2; i++)
			{
				Thread.sleep(100);
				invitees = invitees(invitationId);
			}
			Thread.sleep(500);
			invitees = invitees(invitationId);
			// the unsubscribed panelist (status 1) is left out
			assertEquals(invitees.keySet().toString(), 2, invitees.size());
			assertEquals("Panelist 1", invitees.get(token + "-1@example.com")[2]);
			assertEquals("Panelist 2", invitees.get(token + "-2@example.com")[2]);
		}
		finally
		{
			inApp(PanelSample.class, new Object[] { "drop", ids });
		}
	}

	/** Defines the test's class c in the web app (WebAppServer.defineInApp) and applies it to args. */
	@SuppressWarnings("unchecked")
	private static Object inApp(Class<?> c, Object[] args) throws Exception
	{
		return ((Function<Object[], Object>)server.defineInApp(c).getDeclaredConstructor().newInstance()).apply(args);
	}

	/** Makes a survey as the folder screen's "new survey" form posts it; returns its id. */
	private static long createSurvey(String name) throws Exception
	{
		WebAppServer.Page page = server.get("/admin/index.do");
		Matcher m = Pattern.compile("viewAddSurvey&(?:amp;)?folderId=(-?\\d+)").matcher(page.body);
		assertTrue(page.body, m.find());
		page = server.post("/admin/folderSurvey.do", "action=addSurvey&folderId=" + m.group(1) + "&surveyName=" + URLEncoder.encode(name, "UTF-8"));
		assertEquals(page.body, 200, page.status);
		try (Connection c = server.db();
			PreparedStatement ps = c.prepareStatement("SELECT SurveyId FROM OPS_Survey WHERE SurveyName = ?"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				assertTrue(rs.next());
				return rs.getLong(1);
			}
		}
	}

	/** The fields that a browser posts back from the page's (last) form, as it shows them. */
	private static Map<String, String> formFields(String body)
	{
		Map<String, String> fields = new LinkedHashMap<>();
		Matcher m = Pattern.compile("<input ([^>]*)>|<textarea ([^>]*)>(.*?)</textarea>|<select ([^>]*)>(.*?)</select>", Pattern.DOTALL).matcher(body);
		while (m.find())
		{
			if (m.group(1) != null)
			{
				String a = m.group(1);
				String type = attribute(a, "type");
				if (attribute(a, "name") == null || attribute(a, "disabled") != null || "submit".equals(type) || "file".equals(type)
					|| (("checkbox".equals(type) || "radio".equals(type)) && attribute(a, "checked") == null))
					continue;
				fields.put(attribute(a, "name"), attribute(a, "value") == null ? "" : attribute(a, "value"));
			}
			else if (m.group(2) != null)
				fields.put(attribute(m.group(2), "name"), unescape(m.group(3)));
			else
			{
				Matcher o = Pattern.compile("<option ([^>]*)>").matcher(m.group(5));
				String value = null;
				while (o.find())
					if (value == null || attribute(o.group(1), "selected") != null)
						value = attribute(o.group(1), "value");
				fields.put(attribute(m.group(4), "name"), value == null ? "" : value);
			}
		}
		return fields;
	}

	private static String attribute(String attributes, String name)
	{
		Matcher m = Pattern.compile("(?:^|\\s)" + name + "(?:=\"([^\"]*)\")?(?=\\s|/|$)").matcher(attributes);
		return m.find() ? (m.group(1) == null ? "" : unescape(m.group(1))) : null;
	}

	private static String unescape(String s)
	{
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/** The count once the sender thread has saved the invitees it mailed (it saves each one after its mail goes). */
	private static long savedCount(String sql, long id, long expected) throws Exception
	{
		long n = -1;
		for (int i = 0; i < 100 && n != expected; i++)
		{
			if (i > 0)
				Thread.sleep(100);
			try (Connection c = server.db())
			{
				n = count(c, sql, id);
			}
		}
		return n;
	}

	private static long count(Connection c, String sql, long id) throws Exception
	{
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			ps.setLong(1, id);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		}
	}

}
