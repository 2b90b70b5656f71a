/*
 * Cleans display names for reports and list items using chains of token replacements taken from
 * the string table. sanitizeName runs a fixed series of Utilities.replace calls together with
 * Util.displayLineBreaks, trims the result, then swaps one placeholder token for the value of a
 * system property. normalizeName removes one token and trims, and normalizeItemNames applies it in
 * place to an array of ListItem.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

public class ReportNameSanitizer {

	private static final String listOpen = "[ ";
	
	private static final String listClose = " ]";
	
	private static final String newlineToken = "NEWLINE";


	/**
	 * Calls apply innermost first: two replacements, then displayLineBreaks, then six replacements
	 * that all map to one placeholder token, two removals, four more replacements, a final one,
	 * then trim. The placeholder is swapped only after trimming, so leading or trailing spaces in
	 * the property value survive.
	 */
	public static String sanitizeName(String name) {

		// Replace a fixed series of tokens, then substitute a system property value for one of them.
        String valueOne = Utilities.trim(Utilities.replace(Utilities.replace(Utilities.replace(Utilities.replace(Utilities.replace(Utilities.replace(Utilities.replace(Utilities.replace(Utilities.replace(Utilities.replace(Utilities.replace(Utilities.replace(Utilities.replace(Util.displayLineBreaks(Utilities.replace(Utilities.replace(name, Strings.StringTable.decode(152204), Strings.StringTable.decode(353978)), Strings.StringTable.decode(152208), Strings.StringTable.decode(353981))), Strings.StringTable.decode(94164), Strings.StringTable.decode(353984)), Strings.StringTable.decode(353992), Strings.StringTable.decode(353984)), Strings.StringTable.decode(353998), Strings.StringTable.decode(353984)), Strings.StringTable.decode(354003), Strings.StringTable.decode(353984)), Strings.StringTable.decode(354009), Strings.StringTable.decode(353984)), Strings.StringTable.decode(354013), Strings.StringTable.decode(353984)), Strings.StringTable.decode(354017), ""), Strings.StringTable.decode(354022), ""), Strings.StringTable.decode(354027), Strings.StringTable.decode(354031)), Strings.StringTable.decode(354042), Strings.StringTable.decode(354046)), Strings.StringTable.decode(354057), Strings.StringTable.decode(354061)), Strings.StringTable.decode(354067), Strings.StringTable.decode(354071)), Strings.StringTable.decode(2917), Strings.StringTable.decode(2851)));
        // The property name also comes from the string table; its value is what the placeholder
        // token becomes.
        String valueTwo = System.getProperty(Strings.StringTable.decode(2811));
        return Utilities.replace(valueOne, Strings.StringTable.decode(353984), valueTwo );
				

	}
	
	public static String normalizeName(String name) {
		return Utilities.trim(Utilities.replace(name, Strings.StringTable.decode(151478), ""));
	}
	
	/**
	 * Rewrites each element's name in place; an empty array does nothing, and a null array or null
	 * element throws NullPointerException.
	 */
	public static void normalizeItemNames ( ListItem[] listItems ) {
		for (int i = 0; i < listItems.length; i++) {
			listItems[i].setListItemName(
				normalizeName(listItems[i].getListItemName())
			);
		}	
	}
}
