/*
 * Struts form bean that carries the parameters of an admin Ajax request: login name, user
 * language, requested action, the password in plain and encrypted form, and a flag for replacing
 * an existing session. It holds values only, with no validation or reset logic, and each getter
 * returns exactly what its setter stored.
 */
package com.bridalix.survey.view.admin;

import org.apache.struts.action.ActionForm;

public class AdminAjaxActionForm extends ActionForm {

	private static final long serialVersionUID = -1811496089215440857L;

	private String loginName;

	private String userLanguage;

	private String action;
	
	private String password;
	
	private String encryptedPassword;
	
	/**
	 * Primitive, so it reads false until a setter call sets it.
	 */
	private boolean confirmReplaceSession;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getUserLanguage() {
		return userLanguage;
	}

	public void setUserLanguage(String userLanguage) {
		this.userLanguage = userLanguage;
	}

	public void setConfirmReplaceSession(boolean s) {
		this.confirmReplaceSession = s;
	}

	public boolean getConfirmReplaceSession() {
		return this.confirmReplaceSession;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}
	
	public void setEncryptedPassword(String password) {
		this.encryptedPassword = password;
	}

	public String getEncryptedPassword() {
		return this.encryptedPassword;
	}
	
}
