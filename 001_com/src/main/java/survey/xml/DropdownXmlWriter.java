/*
 * Builds indented text fragments by placing StringTable strings around values taken from a
 * Dropdown or from an object's header or footer descriptor. Each method fills a new StringBuffer
 * and returns it, empty when there is nothing to write, so callers can append the result without
 * checking. appendObjectXml fetches its descriptor through ResourceManager and logs failures
 * instead of throwing them.
 */
package survey.xml;

import app.strings.StringTable;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.ItemDescriptor;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

public class DropdownXmlWriter
{
	private static final Logger logger = Logger.getLogger(StringTable.get(1698));

	/**
	 * Prefixes every written line with indent_p and returns an empty buffer for a null dropdown.
	 * Fields go out in a fixed order: name, multiple flag, sort flag, size, the optional label,
	 * then one block per item.
	 */
	protected static StringBuffer appendDropdown(Dropdown dropdown_p, String indent_p)
	{
		StringBuffer buf = new StringBuffer();
		if (dropdown_p != null)
		{
			buf.append(indent_p + StringTable.get(294643));

			buf.append(indent_p + StringTable.get(294660));
			buf.append(dropdown_p.getDropdownName());
			buf.append(StringTable.get(294685));

			buf.append(indent_p + StringTable.get(294706));
			buf.append(dropdown_p.getMultipleOn());
			buf.append(StringTable.get(294728));

			buf.append(indent_p + StringTable.get(294752));
			buf.append(dropdown_p.getSortOn());
			buf.append(StringTable.get(294762));

			buf.append(indent_p + StringTable.get(294774));
			buf.append(dropdown_p.getDropdownSize());
			buf.append(StringTable.get(294790));

			String dropdownLabel = dropdown_p.getDropdownLabel();
			// A null or empty label leaves the label block out entirely rather than writing it
			// with no text.
			if (dropdownLabel != null && ! dropdownLabel.equals(""))
			{
				buf.append(indent_p + StringTable.get(294808));
				buf.append(dropdownLabel);
				buf.append(StringTable.get(294834));
			}
			
			// getDropdownItems must not return null, since size() is called on it directly.
			ArrayList items = dropdown_p.getDropdownItems();
			for (int i = 0; i < items.size(); i++)
			{
				DropdownItem item = (DropdownItem) items.get(i);
				buf.append(indent_p + StringTable.get(294856));
				buf.append(indent_p + StringTable.get(294866));
				// The loop index is written as the item's position, so three items get 0, 1 and 2
				// in list order.
				buf.append(i);
				buf.append(StringTable.get(294883));

				buf.append(indent_p + StringTable.get(294901));
				buf.append(item.getItemName());
				buf.append(StringTable.get(294923));

				// the value is only written when it differs from the name
				String itemValue = item.getItemValue();
				// A null or empty value is also skipped, so name "Red" with value "Red" or ""
				// writes only the name.
				if (itemValue != null && ! itemValue.equals("") && ! itemValue.equals(item.getItemName()))
				{
					buf.append(indent_p + StringTable.get(294940));
					buf.append(item.getItemValue());
					buf.append(StringTable.get(294963));
				}

				buf.append(indent_p + StringTable.get(294981));
			}
			
			buf.append(indent_p + StringTable.get(294992));
		}
		return buf;
	}

	/**
	 *  type_p 1 writes a header, type_p 2 a footer.
	 */
	protected static StringBuffer appendObjectXml(long objectId_p, String indent_p, int type_p)
	{
		// Any type_p other than 1 or 2 matches neither branch and returns an empty buffer.
		StringBuffer buf = new StringBuffer();
		// Both lookups are made as the system user.
		User2 guestUser = SystemGlobals.getSystemUser();
		try
		{
			if (type_p == 1)
			{
				ItemDescriptor ref = ResourceManager.getInstance().getHeader(guestUser, objectId_p);
				if (ref != null)
				{
					buf.append(indent_p).append(StringTable.get(278970));
					buf.append(indent_p).append(StringTable.get(278981)).append(ref.getId()).append(StringTable.get(278993));
					buf.append(indent_p).append(StringTable.get(279007)).append(ref.getName()).append(StringTable.get(279030));
					
					String note = ref.getText();
					// As with the dropdown label, a null or empty note drops the whole note line.
					if (note != null && ! note.equals(""))
					{
						buf.append(indent_p).append(StringTable.get(279049)).append(note).append(StringTable.get(279072));
					}
					
					buf.append(indent_p).append(StringTable.get(279091));
				}
			}	
		
			if (type_p == 2)
			{
				ItemDescriptor ref = ResourceManager.getInstance().getFooter(guestUser, objectId_p);
				if (ref != null)
				{
					buf.append(indent_p).append(StringTable.get(279103));
					buf.append(indent_p).append(StringTable.get(279114)).append(ref.getId()).append(StringTable.get(279126));
					buf.append(indent_p).append(StringTable.get(279140)).append(ref.getName()).append(StringTable.get(279163));
					
					String note = ref.getText();
					if (note != null && ! note.equals(""))
					{
						buf.append(indent_p).append(StringTable.get(279182)).append(note).append(StringTable.get(279205));
					}
					
					buf.append(indent_p).append(StringTable.get(279224));
				}
			}
		}
		catch (Exception ex)
		{
			// Any exception here, including one from getInstance, is logged, and the lines
			// appended before it stay in the buffer, so a partial fragment can be returned.
			Utilities.logError(guestUser, ex, StringTable.get(279236));
		}
		
		return buf;
	}
}
