/*
 * Turns a piping or a panel attribute into a short display string: piping source types 1 to 4 pick
 * a message or a value, attribute types pick a type label, and any other code falls to a default
 * instead of failing.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.util.Utilities;

/**
 * Short texts that describe pipings and panel attributes in the lists of TableListGenerator.
 */
public class DescriptionUtil
{
	/**
	 * The kind of source the piping takes its value from: a question, a URL parameter, invitee
	 * data or a fixed value.
	 */
	public static String describePipingSource(PipingDetails pdo, String language)
	{
		// Messages are looked up in the language passed in; an unknown source type gives an empty
		// string rather than a message.
		switch (pdo.getPipingSourceType())
		{
			case 1: return Utilities.getMessage("piping.source.question", language);
			case 2: return Utilities.getMessage("piping.url", language);
			case 3: return Utilities.getMessage("piping.invitee.attName", language);
			case 4: return Utilities.getMessage("piping.type.fixedValue", language);
			default: return "";
		}
	}

	/**
	 * What the piping reads: the question number (with the element name of the question, if
	 * any), the URL parameter, the invitee data name or the fixed value.
	 */
	public static String getPipingValue(SurveyProxy survey, PipingDetails pdo, String pipingName)
	{
		String value;
		switch (pdo.getPipingSourceType())
		{
			case 1:
				// A question found at index 3 with element name "city" gives "Q3 city"; the number
				// is whatever indexOfQuestionId returns, with no offset added here.
				value = "Q" + survey.indexOfQuestionId(pdo.getQuestionId());
				if (!Utilities.isNullOrEmpty(pdo.getIntextElementName()))
				{
					value += " " + pdo.getIntextElementName();
				}
				break;
			case 2: value = pdo.getURLParamName(); break;
			case 3: value = pdo.getInviteeDataName(); break;
			case 4: value = pdo.getFixedValue(); break;
			// Unknown source types fall back to the caller's pipingName; a null from any branch
			// becomes an empty string below.
			default: value = pipingName;
		}
		return (value == null) ? "" : value;
	}

	/**
	 * The names of the selection items of a selection attribute, comma separated; for the other
	 * attributes the name of their type.
	 */
	public static String describeAttributeValues(PanelAttribute attribute, String language)
	{
		switch (attribute.getType())
		{
			case 0: return Utilities.getMessage("panel.attributeType.textShort", language);
			case 1: return Utilities.getMessage("panel.attributeType.textLong", language);
			case 3: return Utilities.getMessage("panel.attributeType.checkbox", language);
			case 4: return Utilities.getMessage("panel.attributeType.date", language);
			case 5: return Utilities.getMessage("panel.attributeType.int", language);
			case 6: return Utilities.getMessage("panel.attributeType.dec", language);
			default:
				// Type 2 and every code outside 0 to 6 reach this branch; items "Red" and "Green"
				// give "Red, Green", and no items give an empty string.
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < attribute.getSelectionItemCount(); i++)
				{
					if (i > 0) buf.append(", ");
					buf.append(attribute.getSelectionItem(i).getName());
				}
				return buf.toString();
		}
	}
}
