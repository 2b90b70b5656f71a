package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ValidationRule2;

import strings.StringTable;

import java.util.Comparator;

/**
 * Used to compare validation rules so that the default one is first and the rules are
 * grouped by path. 
 */
class DefaultFirstComparator implements Comparator {
	/**
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object arg0, Object arg1) {
		// Throws ClassCastException if anything other than a ValidationRule2 is passed.
		ValidationRule2 rule0 = (ValidationRule2) arg0;
		ValidationRule2 rule1 = (ValidationRule2) arg1;
		// The default rule name is looked up again on every comparison. A null result simply turns
		// off the default-first ordering.
		String defValRuleName = SystemGlobals.getProperty(StringTable.get(374520));

		// Within one path the default rule sorts first, then rules sort by name ignoring case.
		// Across paths the cluster host's path comes first.
		if (rule0.getSlotCode().equals(rule1.getSlotCode())) {
			//Same path

			if (defValRuleName != null && defValRuleName.equals(rule0.getName())) return -1;
			if (defValRuleName != null && defValRuleName.equals(rule1.getName())) return 1;

			// If either name is null, the code falls through to the path comparison. Since the
			// paths are equal there, that returns 0.
			if (rule0.getName() != null && rule1.getName() != null) {
				//Compare by name		
				return rule0.getName().compareToIgnoreCase(rule1.getName());
			}
		} else {
			if (rule0.getSlotCode().equals(SystemGlobals.getHostId())) return -1;
			if (rule1.getSlotCode().equals(SystemGlobals.getHostId())) return 1;
		}

		// For example, paths "b" and "A" sort "A" first, because case is ignored.
		return rule0.getSlotCode().compareToIgnoreCase(rule1.getSlotCode());
	}
}
