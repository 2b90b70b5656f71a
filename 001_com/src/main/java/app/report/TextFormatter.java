package app.report;

import app.filter.SequenceCounter;
import app.strings.StringTable;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

public class TextFormatter {

	private static final String PREFIX = "[ ";

	private static final String SUFFIX = " ]";

	private static final String NEWLINE_TOKEN = "NEWLINE";

	/**
	 * Replacements run in order, each on the output of the previous one. Several inputs are first
	 * rewritten to one placeholder, entry 310174. That placeholder is replaced by the system
	 * property value only after trimming, so all those forms end up as the same text.
	 */
	public static String formatText(String src) {
		src = Utilities.replace(src, StringTable.get(127884), StringTable.get(310168));
		src = Utilities.replace(src, StringTable.get(127888), StringTable.get(310171));
		src = Util.displayLineBreaks(src);
		src = Utilities.replace(src, StringTable.get(89003), StringTable.get(310174));
		src = Utilities.replace(src, StringTable.get(310182), StringTable.get(310174));
		src = Utilities.replace(src, StringTable.get(310188), StringTable.get(310174));
		src = Utilities.replace(src, StringTable.get(310193), StringTable.get(310174));
		src = Utilities.replace(src, StringTable.get(310199), StringTable.get(310174));
		src = Utilities.replace(src, StringTable.get(310203), StringTable.get(310174));
		src = Utilities.replace(src, StringTable.get(310207), "");
		src = Utilities.replace(src, StringTable.get(310212), "");
		src = Utilities.replace(src, StringTable.get(310217), StringTable.get(310221));
		src = Utilities.replace(src, StringTable.get(310232), StringTable.get(310236));
		src = Utilities.replace(src, StringTable.get(310247), StringTable.get(310251));
		src = Utilities.replace(src, StringTable.get(310257), StringTable.get(310261));
		src = Utilities.replace(src, StringTable.get(1596),
				StringTable.get(1594));
		src = Utilities.trim(src);
		// the placeholder is finally replaced by a value read from the system properties
		String enter = System.getProperty(StringTable.get(1565));
		return Utilities.replace(src, StringTable.get(310174), enter);
	}

	public static String stripMarkers(String str) {
		return Utilities.trim(Utilities.replace(str, StringTable.get(131773), ""));
	}

	/**
	 * Renames the items in place. Each name becomes entry 310160, the next counter value, entry
	 * 310164, then the name with markers stripped. An empty array changes nothing.
	 */
	public static void numberListItems(ListItem[] listItems) {
		SequenceCounter sequenceCounter = new SequenceCounter(listItems.length);
		for (int i = 0; i < listItems.length; i++) {
			ListItem listItem = listItems[i];
			String text = stripMarkers(listItem.getListItemName());
			listItem.setListItemName(new StringBuffer().append(StringTable.get(310160))
					.append(sequenceCounter.next()).append(StringTable.get(310164)).append(text)
					.toString());
		}
	}
}
