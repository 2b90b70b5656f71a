/*
 * Copies display settings from a named template onto every item of a survey's poll report.
 * applyProperties looks up the user's template set 4 by name and opens the report given by the
 * survey's poll report id. It then walks the report items, applying each template property whose
 * key starts with one of two prefixes. A key with the first prefix becomes a value attribute and
 * one with the second becomes a label attribute, with the prefix removed. Other keys are ignored,
 * and failures are only logged.
 */
package com.bridalix.survey.business;

import app.report.ChartAttributes;
import app.report.ReportManager;
import app.report.SurveyDocument;

import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.Iterator;
import java.util.Properties;

public class PropertyImporter
{
	private static final Logger logger = Logger.getLogger(I.I_2.I(1698));

	public static void applyProperties(User2 user, SurveyProxy survey, String name)
	{
		// Quietly does nothing for an empty name, an unknown template or a survey with no report
		// id above 0.
		if (Utilities.isNullOrEmpty(name))
		{
			return;
		}

		TemplateManager registry = TemplateManager.getInstance();

		PortalTemplate propertySet = registry.getTemplateSet(user, 4).getByName(name);

		if (propertySet == null)
		{
			return;
		}
		
		long sessionRow = survey.getPollReportId();

		if (sessionRow <= 0)
		{
			return;
		}

		try
		{
 			SurveyDocument document = ReportManager.openReport(user, sessionRow, 0);
 			
 			Properties properties = propertySet.getProperties();
			
			// The item count is read again on every pass, so the loop follows any change in the
			// document's size.
			for (int i = 0; i < document.getItemCount(); i++)
			{
				ChartAttributes attributes = document.getItem(i);

				for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext();)
				{
					String key = (String) iterator.next();

					String value = (String) properties.get(key);

					// The prefix is cut off before the attribute is stored, so only the remainder
					// of the key becomes the attribute name.
					if (key.startsWith(I.I_2.I(360660)))
					{
						attributes.putValueAttribute(key.substring(I.I_2.I(360660).length()), value);
					}
					else if (key.startsWith(I.I_2.I(360670)))
					{
						attributes.putLabelAttribute(key.substring(I.I_2.I(360670).length()), value);
					}
				}

				document.deleteItem(attributes);
			}

		}
		catch (Exception e)
		{
			// The warning names the survey and its id and includes the stack trace; the exception
			// is not rethrown.
			logger.warn(I.I_2.I(360680) + survey.getSurveyName()
					+ I.I_2.I(360740) + survey.getSurveyId() + I.I_2.I(811) +
					Utilities.getStackTraceAsString(e));
		}
	} //applyProperties()
}
