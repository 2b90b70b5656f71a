/*
 * Builds XML text for the survey view by appending fixed StringTable fragments around values in a
 * StringBuffer. The build methods return a new string or buffer, many starting with
 * XmlTags.xmlHeader, while the append methods write into a caller's buffer so that several entries
 * can share one document. buildNumberedOption localizes its label and then delegates to
 * buildNumberedField, and both resource builders wrap entries written by appendResource. No state
 * is kept between calls, since every member is static and there are no fields.
 */
package com.bridalix.survey.view.util;

import Strings.StringTable;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

public class XmlWriter
{
	/* Build option */
	public static String buildOption(String messageKey, String optionValue, String language)
	{
		StringBuffer xmlData = new StringBuffer();
		xmlData.append(XmlTags.xmlHeader);
		xmlData.append(StringTable.get(537665));
		xmlData.append(StringTable.get(537672));
		// Only the localized message is HTML-encoded; optionValue on the next lines is appended
		// unchanged, so the caller must supply text that is already valid at that position.
		xmlData.append(Util.htmlEncode(Utilities.getLocalizedMessage(messageKey, language)));
		xmlData.append(StringTable.get(537678));
		xmlData.append(StringTable.get(537685));
		xmlData.append(optionValue);
		xmlData.append(StringTable.get(537692));
		xmlData.append(StringTable.get(537766));
		return xmlData.toString();
	}
	/* Build numbered option */
	public static String buildNumberedOption(int number, String labelMessageKey, 
			String language, String optionValue)
	{
		// labelMessageKey is resolved for language here, so buildNumberedField receives already
		// localized text, and neither the label nor optionValue is encoded on this path.
		String optionXml = buildNumberedField(number, Utilities.getLocalizedMessage(labelMessageKey, language), 
				optionValue);
		
		return optionXml;
	}
	
	/* Build numbered field */
	public static String buildNumberedField(int number, String labelValue, String optionValue)
	{
		StringBuffer xmlData = new StringBuffer();
		xmlData.append(XmlTags.xmlHeader);
		
		xmlData.append(StringTable.get(537933)).append(StringTable.get(398556));
		
		// Number
		xmlData.append(StringTable.get(537942));
		xmlData.append(number);
		xmlData.append(StringTable.get(537950)).append(StringTable.get(398556));
		
		// Label, if set
		if(!Utilities.isNullOrEmpty(labelValue))
		{
			// A null or empty label skips the whole label element instead of writing an empty one;
			// a present label is appended unencoded.
			xmlData.append(StringTable.get(537958));
			xmlData.append(labelValue);
			xmlData.append(StringTable.get(537974)).append(StringTable.get(398556));
		}
		
		// Content value
		if(!Utilities.isNullOrEmpty(optionValue))
		{
			// optionValue is inserted raw, so a caller can pass nested markup; null or empty adds
			// nothing before the closing fragment.
			xmlData.append(optionValue);
		}
		
		xmlData.append(StringTable.get(537990));
		
		return xmlData.toString();
	}	
	/* build an xml with the three survey lists */
	public static String buildListItems(ArrayList privateSurveys, ArrayList activeSurveys, 
			ArrayList allSurveys)
	{		
		// No XML header is added here, so the result has no declaration of its own; the three
		// lists are always written in the fixed order private, active, all.
		StringBuffer xmlData = new StringBuffer();
		
		xmlData.append(StringTable.get(537808)).append(StringTable.get(398556));
		    	
		xmlData.append(StringTable.get(537816)).append(StringTable.get(398556));

    	// Private
		appendListItems(privateSurveys, StringTable.get(537834),
				StringTable.get(537846), xmlData);
    	// Active
		appendListItems(activeSurveys, StringTable.get(537859),
				StringTable.get(537869), xmlData);
    	// All
		appendListItems(allSurveys, StringTable.get(537880),
				StringTable.get(537892), xmlData);
		
    	xmlData.append(StringTable.get(537905)).append(StringTable.get(398556));

		xmlData.append(StringTable.get(537924)).append(StringTable.get(398556));
		
		return xmlData.toString();
	}
	
	/**
	 * Writes one open/close tag pair per ListItem, holding its id and its encoded name. A null or
	 * empty list writes nothing, so that section is simply absent. Each element must be a
	 * ListItem, or the cast throws ClassCastException.
	 */
	private static void appendListItems(ArrayList surveys, String openTag,
			String closeTag, StringBuffer xmlData)
	{
		if(surveys != null && surveys.size() > 0)
		{
			for(int index = 0; index < surveys.size(); index++)
			{
				ListItem listItem = (ListItem)surveys.get(index);
				long listItemId = listItem.getListItemId();
				String listItemName = listItem.getListItemName();
				// Open the list tag for the given case (active, private, all)
				xmlData.append(openTag).append(StringTable.get(398556));
		    	// Item id
				xmlData.append(StringTable.get(537774));
				xmlData.append(listItemId);
		    	xmlData.append(StringTable.get(537783)).append(StringTable.get(398556));
		    	// Item name
		    	xmlData.append(StringTable.get(537789));
		    	// The encoded name sits between the same fragment pair that buildLongField and
		    	// buildAttributeText place around their text.
		    	xmlData.append(StringTable.get(537615)).append(Util.htmlEncode(listItemName)).append(StringTable.get(537625));
		    	xmlData.append(StringTable.get(537800)).append(StringTable.get(398556));
		    	// Close the list tag
				xmlData.append(closeTag).append(StringTable.get(398556));
			}
		}
	}
	
	/* Build one select */
	public static String buildSelect(String messageKey, String selectName, String language)
	{
		StringBuffer xmlData = new StringBuffer();
		xmlData.append(XmlTags.xmlHeader);
		xmlData.append(StringTable.get(537665));
		xmlData.append(StringTable.get(537672));
		// The opening sequence matches buildOption, with selectName in the value slot; a fixed run
		// of fragments follows before the same closing fragment. messageKey is localized and
		// encoded, while selectName is not.
		xmlData.append(Util.htmlEncode(Utilities.getLocalizedMessage(messageKey, language)));
		xmlData.append(StringTable.get(537678));
		xmlData.append(StringTable.get(537685));
		xmlData.append(selectName);
		xmlData.append(StringTable.get(537692));
		xmlData.append(StringTable.get(537700));
		xmlData.append(StringTable.get(537712));
		xmlData.append(StringTable.get(537726));
		xmlData.append(StringTable.get(537739));
		xmlData.append(StringTable.get(68888));
		xmlData.append(StringTable.get(537752));
		xmlData.append(StringTable.get(537766));
		return xmlData.toString();
	}
	
	/* Build a field with a name and a long value */
	public static String buildLongField(String name, long fieldValue)
	{
		// No header is added and name is appended unencoded, so the result is a fragment to insert
		// into a larger document; fieldValue is written as decimal digits, e.g. 42 becomes the
		// text 42.
		StringBuffer xmlData = new StringBuffer();
		// Label name
		xmlData.append(StringTable.get(537629));
		xmlData.append(StringTable.get(537615));
		xmlData.append(name);
		xmlData.append(StringTable.get(537625));
		
		xmlData.append(StringTable.get(537639)).append(StringTable.get(398556));
		
		// Value
		xmlData.append(StringTable.get(537649));
		xmlData.append(fieldValue);
		xmlData.append(StringTable.get(537657)).append(StringTable.get(398556));
		
		return xmlData.toString();		
	}
	
	public static String buildAttributeText(String text)
	{
		StringBuffer xmlData = new StringBuffer();
		// text is wrapped, unencoded, between the XmlTags relative URL markers and the same
		// fragment pair used around names elsewhere.
		xmlData.append(XmlTags.relativeXmlUrlOpen);
		xmlData.append(StringTable.get(537615));
		xmlData.append(text);
		xmlData.append(StringTable.get(537625));
		xmlData.append(XmlTags.relativeXmlUrlClose).append(StringTable.get(398556));
		return xmlData.toString();		
	}
	
	public static void appendField(StringBuffer xmlData, String fieldName, String fieldValue)
	{
		// Label name
		xmlData.append(StringTable.get(538000));
		xmlData.append(StringTable.get(538009));
		xmlData.append(Util.htmlEncode(fieldName));
		xmlData.append(StringTable.get(538019));
		
		// Value
		xmlData.append(StringTable.get(538063));
		xmlData.append(Util.htmlEncode(fieldValue));
		xmlData.append(StringTable.get(538073));
		xmlData.append(StringTable.get(538053));
	}		

	public static void appendListField(StringBuffer xmlData, String fieldName, StringList valueList)
	{
		// Label name
		xmlData.append(StringTable.get(538000));
		xmlData.append(StringTable.get(538009));
		xmlData.append(Util.htmlEncode(fieldName));
		xmlData.append(StringTable.get(538019));

		// Each value is tagged with its index
		String valueTag = StringTable.get(538029);
		String closeValueTag = StringTable.get(538042);
		// replaceAll treats indexPlaceholder as a regular expression, so any regex metacharacters
		// in it keep their special meaning.
		String indexPlaceholder = StringTable.get(538040);
		// A null valueList behaves like an empty one: the loop stops before any value, leaving
		// only the name and the closing fragment. For the third value, i is 2, and 2 goes into
		// both its open and close tags.
		for (int i = 0; (valueList != null) && (i < valueList.size()); i++)
		{
			xmlData.append(valueTag.replaceAll(indexPlaceholder, (new Integer(i)).toString()));
			xmlData.append(Util.htmlEncode(valueList.get(i)));
			xmlData.append(closeValueTag.replaceAll(indexPlaceholder, (new Integer(i)).toString()));
		}

		xmlData.append(StringTable.get(538053));
	}

	public static StringBuffer buildResourceList(ArrayList resourceList, String defaultResourceName)
	{
		// The buffer itself is returned, so callers can keep appending to it.
		StringBuffer xmlData = new StringBuffer();
		xmlData.append(XmlTags.xmlHeader);
		xmlData.append(StringTable.get(537477));

		// With a null or empty list, one fallback entry is produced from a localized message
		// looked up with defaultResourceName.
		if (resourceList != null && 0 < resourceList.size())
		{
			for (int index = 0; index < resourceList.size(); index++)
			{
				appendResource(xmlData, (ResourceBean) resourceList.get(index));
			}
		}
		else
		{
			String resourceName = Util.htmlEncode(Utilities.getLocalizedMessage(StringTable.get(304230), defaultResourceName));
			xmlData.append(buildSingleResource(resourceName));
		}
		xmlData.append(StringTable.get(537517));
		return xmlData;
	}	

	public static StringBuffer buildSingleResource(String resourceName)
	{
		StringBuffer xmlData = new StringBuffer();
		xmlData.append(XmlTags.xmlHeader);
		xmlData.append(StringTable.get(537477));

			// The new bean has only its name set, so its id is whatever ResourceBean holds by
			// default.
			ResourceBean resourceBean = new ResourceBean();
			resourceBean.setResourceName(resourceName);
			appendResource(xmlData, resourceBean);
		xmlData.append(StringTable.get(537517));
		return xmlData;
	}	

	/**
	 * Uses the same layout as appendField, but the value slot holds the numeric resource id and
	 * the name is encoded here.
	 */
	public static void appendResource(StringBuffer xmlData, ResourceBean resourceBean)
	{
		xmlData.append(StringTable.get(538000));
		xmlData.append(StringTable.get(538009));
		xmlData.append(Util.htmlEncode(resourceBean.getResourceName()));
		xmlData.append(StringTable.get(538019));

		//Resource id
		xmlData.append(StringTable.get(538063));
		xmlData.append(resourceBean.getResourceId());
		xmlData.append(StringTable.get(538073));

		xmlData.append(StringTable.get(538053));
		return;
	}

}
