/*
 * Rewrites the message carried by survey save events, using a regular expression and replacement
 * text kept in a properties file under the system home. start loads that file into props, copies
 * both values into replaceWhat and replaceWith through setAttributes, and registers this instance
 * for survey save events. The form from getSetupHTML posts to processSetupHTML, which checks the
 * pattern, writes the file and calls setAttributes again, so handleEvent uses the new values
 * without a restart. props and the two fields are the state shared by all these methods.
 */
package com.bridalix.plugin.survey.ReplaceOnSurveySavePlugin;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.ProcessResult;
import com.bridalix.survey.plugin.api.HtmlUtils;
import com.bridalix.survey.plugin.api.PluginUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class ReplaceOnSurveySavePlugin extends Plugin implements IEventListener {

	private final static String PARAM_REPLACE_WHAT  = "plugin_replaceWhat";
	private final static String PARAM_REPLACE_WITH  = "plugin_replaceWith";
	
	private final static String PROPERTY_EMAIL_REPLACE_WITH = "email.replaceWith";
	private final static String PROPERTY_EMAIL_REPLACE_WHAT = "email.replaceWhat";

	private final static String VALIDATION_FAILED = "validationFailed";


	Properties props = new Properties();
	/**
	 * The path is built once, when the instance is created, from whatever PluginUtil.getSystemHome
	 * returns at that moment.
	 */
	File propsFile = new File(PluginUtil.getSystemHome() + "/WEB-INF/plugins/replaceonsurveysave.properties");
	

	/**
	 * Both stay null until setAttributes runs, and handleEvent does nothing while replaceWhat is
	 * null or blank.
	 */
	String replaceWhat;
	String replaceWith;

	public String getSetupHTML(HashMap params) {
		
		HttpServletRequest req = (HttpServletRequest)params.get("HttpRequest");
		
		// When validation has failed, restore the submitted values to the form.
		Boolean bValidationFailed = (Boolean)req.getAttribute(VALIDATION_FAILED);
		// processSetupHTML sets this request attribute on each failure; when it is absent, the
		// form shows the stored values instead of the rejected input.
		boolean validationFailed = (bValidationFailed == null) ? false : bValidationFailed.booleanValue();
		String what = validationFailed ? req.getParameter(PARAM_REPLACE_WHAT) : replaceWhat;
		String with = validationFailed ? req.getParameter(PARAM_REPLACE_WITH) : replaceWith;
		
		StringBuffer html = new StringBuffer();

		html.append("<table width=\"100%\" class=sectionTable>");
		html.append("<tr><td class=form colspan=2>");
		html.append("This plugin replaces some text in the email sent to the respondent on survey save action. <br><br>");
		html.append("Applies to all surveys with \"allow save and return\" feature turned on. ");
		html.append("</td></tr>");
		html.append("<tr><td class=listitem colspan=2 height=10></td></tr>");
		html.append("<tr>");
		html.append("<td class='form label' width=\"30%\">Text to replace:&nbsp;</td>");
		html.append("\t <td class='form value' width=\"70%\">");
		html.append("\t\t<input name=\"").append(PARAM_REPLACE_WHAT).append("\" class=width200 ");
		// Values are escaped before they go into the quoted value attribute, and null becomes an
		// empty field.
		html.append("value=\"").append(getStringValue(what)).append("\">");
		html.append(" (regular expression)");
		html.append("\t </td></tr>");

		html.append("<tr>");
		html.append("<td class='form label'>Replace with:&nbsp;</td>");
		html.append("\t <td class='form value'>");
		html.append("\t\t<input name=\"").append(PARAM_REPLACE_WITH).append("\" class=width200 ");
		html.append("value=\"").append(getStringValue(with)).append("\">");
		html.append("</td></tr>");

		html.append("<tr><td></td><td class=buttons>");
		html.append("\t<INPUT TYPE=submit class=button name=submitButton value=\"Save\">");
		html.append("\t\t</td>");
		html.append("\t</tr>");
		html.append("</table>");
		return html.toString();
	}

	/**
	* Handle the setup data for this plugin.
	 * @param params the parameters.
	 * @return the result.
	 */
	public ProcessResult processSetupHTML(HashMap params) 
	{
		HttpServletRequest req = (HttpServletRequest)params.get("HttpRequest");

		String sWhat = req.getParameter(PARAM_REPLACE_WHAT);
		String sWith = req.getParameter(PARAM_REPLACE_WITH);

		// Validate parameters entered by a user.
		if (sWhat == null || sWhat.trim().equals(""))
		{
			req.setAttribute(VALIDATION_FAILED, Boolean.TRUE);
			return new ProcessResult("Please enter \"Text to replace\"", true);
		}

		// Validate
		try
		{
			// The compiled pattern is discarded and only checks the syntax; handleEvent compiles
			// it again through replaceAll. For example, "(" fails here, and the error text is
			// HTML-encoded before it is shown.
			Pattern.compile(sWhat);
		}
		catch (Exception e)
		{
			req.setAttribute(VALIDATION_FAILED, Boolean.TRUE);
			return new ProcessResult("Invalid pattern. " + HtmlUtils.htmlEncode(e.getMessage()), true);
		}

		// props changes in memory before the store is tried, so if storing fails, props holds the
		// new values while the fields keep the old ones until setAttributes next runs.
		props.setProperty(PROPERTY_EMAIL_REPLACE_WHAT, sWhat);
		props.setProperty(PROPERTY_EMAIL_REPLACE_WITH, sWith);

		// Try and save the properties back to the file.
		
		try 
		{
			PluginUtil.storeProps(props, propsFile);
		} 
		catch (Exception e) 
		{
			req.setAttribute(VALIDATION_FAILED, Boolean.TRUE);
			return new ProcessResult("Unable to store the properties:<br><br>" + e.getMessage(), true);
		}

		// Now reset our variables with the changed values.
		setAttributes();

		return new ProcessResult("Plugin settings have been successfully stored.", true);
	}
	
	public void start() 
	{
		try 
		{
			FileInputStream fis = new FileInputStream(propsFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			props.load(bis);
			fis.close();
		} 
		catch (FileNotFoundException e)
		{
			PluginUtil.warn(propsFile.getAbsolutePath() +  " file not found: " + e.toString());
			// With no file, the listener is still registered, but the fields stay null, so events
			// pass unchanged until settings are saved.
			EventBusManager.instance().addListener(this, EventBusManager.BUS_TYPE_SURVEY, EventBusManager.EVENT_TYPE_SURVEY_SAVE);
			return;
		}
		catch (IOException e) 
		{
			PluginUtil.error(propsFile.getAbsolutePath() + "/ReplaceOnSurveySave.properties file could not be loaded: " + e.getMessage());
			return;
		}

		setAttributes();
		
		// Registration happens after the file loads, or when the file is missing; if loading fails
		// otherwise, no events reach handleEvent.
		EventBusManager.instance().addListener(this, EventBusManager.BUS_TYPE_SURVEY, EventBusManager.EVENT_TYPE_SURVEY_SAVE);

		PluginUtil.info("ReplaceOnSurveySavePlugin loaded");
	}

	public void handleEvent(Event event)
	{
		if (event instanceof SurveySaveEvent)
		{
			SurveySaveEvent ev = (SurveySaveEvent)event;
			
			if (replaceWhat == null || replaceWhat.trim().equals("")) return;
			
			try
			{
				String msg = ev.getSurveyReturnMessage();
				
				// replaceWith is a regex replacement string, so "$n" inserts a group: with
				// replaceWhat "(\d+)" and replaceWith "#$1", "code 42" becomes "code #42". An
				// invalid group reference or a null value throws, and the catch below logs it.
				msg = msg.replaceAll(replaceWhat, replaceWith);

				// Reached only when the replacement succeeded; on any exception the event keeps
				// its original message.
				ev.setSurveyReturnMessage(msg);
			}
			catch (Exception e)
			{
				PluginUtil.error("ReplaceOnSurveySavePlugin: unable to replace text " + replaceWhat + " with " + replaceWith + ": " + e.getMessage());
			}
		}
	}

	private void setAttributes() 
	{
		// getProperty returns null for a missing key, which handleEvent treats as "no
		// replacement".
		replaceWhat = props.getProperty(PROPERTY_EMAIL_REPLACE_WHAT);
		replaceWith = props.getProperty(PROPERTY_EMAIL_REPLACE_WITH);
	}
	
	private String getStringValue(String s)
	{
		// Turns <, > and " into entities, so a"b is written as a&quot;b and cannot end the
		// attribute early.
		return s == null ? "" : s.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}


}
