/*
 * Survey login hook that returns a login screen and checks a login, both per survey id.
 */
package com.bridalix.survey.plugin.interfaces;

import java.util.HashMap;

public interface ISurveyLogin {
	public String getLoginScreen(long appId, HashMap resultObject);

	public boolean checkLogin(long appId, HashMap resultObject);
}
