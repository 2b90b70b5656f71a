/*
 * Reads three panel limits from SystemGlobals properties on each call, turning each string into an
 * int through Utilities.parseInt; nothing is cached.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Utilities;

public class PanelSettings {
	
	/**
	 * Each getter passes a literal as the second argument to parseInt: 3 here, 8 and 30 below.
	 */
	public static int getLoginMaxAttempts(){
		return Utilities.parseInt(SystemGlobals.getProperty("bridalix.panel.login.maxAttempts"), 3);
	}
	
	public static int getMinPasswordLength() {
		return Utilities.parseInt(SystemGlobals.getProperty("bridalix.panel.minpasswordlength"), 8);
	}
	
	public static int getPasswordChangeExpirationMinutes() {
		return Utilities.parseInt(SystemGlobals.getProperty("bridalix.panel.passwordChangeRequestMinutesToExpiration"), 30);
	}

}
