/*
 * Holds the state of one confirmation screen as plain bean properties with no logic of their own.
 * ConfirmAction fills it from request attributes or HTML-encodes the posted values. It then
 * chooses the behavior through confirmType, builds confirmMessage from the key when no message is
 * given, and forwards to the OK, NO or CANCEL URL held here.
 */
package com.bridalix.survey.view.admin;

/**
 * Contains data for the confirmation screen.
 */
public class ConfirmForm extends AdminActionForm
{
	private String confirmType; // User attribute key that holds the confirmation behavior
	/**
	 * Ready text to display; when it is null, ConfirmAction builds it from confirmMessageKey and
	 * the optional parameter in the user's language.
	 */
	private String confirmMessage;
	private String confirmMessageKey;
	/**
	 * Optional value inserted into the keyed message; ConfirmAction HTML-encodes it before use.
	 */
	private String confirmMessageKeyParam;
	
	private String confirmAction;
	/**
	 * Targets for the three buttons; each must pass isForwardUrlAllowed before ConfirmAction
	 * forwards, and a null one resolves to the index path.
	 */
	private String confirmCancelUrl;
	private String confirmOkUrl;
	private String confirmNoUrl;

	/**
	 * Extra values that ConfirmAction copies from request attributes and the form carries
	 * unchanged.
	 */
	private String confirmHiddenField1;
	private String confirmHiddenField2;
	private String confirmHiddenField3;
	/**
	 * When true and the behavior is not confirmPage, ConfirmAction appends autoClose to the onload
	 * script, with a 2000 ms delay for confirmBoxEmbedded and 0 otherwise.
	 */
	private boolean confirmCloseButtonOn;
	
	private String confirmOnloadJavaScript; // Onload JavaScript for the confirm page

	public boolean getConfirmCloseButtonOn()
	{
		return confirmCloseButtonOn;
	}
	
	public void setConfirmCloseButtonOn(boolean confirmCloseButtonOn)
	{
		this.confirmCloseButtonOn = confirmCloseButtonOn;
	}
	
	public String getConfirmMessageKey()
	{
		return confirmMessageKey;
	}

	public void setConfirmMessageKey(String confirmMessageKey)
	{
		this.confirmMessageKey = confirmMessageKey;
	}

	public String getConfirmMessage()
	{
		return confirmMessage;
	}

	public void setConfirmMessage(String confirmMessage)
	{
		this.confirmMessage = confirmMessage;
	}

	public String getConfirmCancelUrl()
	{
		return confirmCancelUrl;
	}

	public String getConfirmHiddenField1()
	{
		return confirmHiddenField1;
	}

	public String getConfirmHiddenField2()
	{
		return confirmHiddenField2;
	}

	public String getConfirmHiddenField3()
	{
		return confirmHiddenField3;
	}

	public String getConfirmNoUrl()
	{
		return confirmNoUrl;
	}

	public String getConfirmOkUrl()
	{
		return confirmOkUrl;
	}

	public void setConfirmCancelUrl(String confirmCancelUrl)
	{
		this.confirmCancelUrl = confirmCancelUrl;
	}

	public void setConfirmHiddenField1(String confirmHiddenField1)
	{
		this.confirmHiddenField1 = confirmHiddenField1;
	}

	public void setConfirmHiddenField2(String confirmHiddenField2)
	{
		this.confirmHiddenField2 = confirmHiddenField2;
	}

	public void setConfirmHiddenField3(String confirmHiddenField3)
	{
		this.confirmHiddenField3 = confirmHiddenField3;
	}

	public void setConfirmNoUrl(String confirmNoUrl)
	{
		this.confirmNoUrl = confirmNoUrl;
	}

	public void setConfirmOkUrl(String confirmOkUrl)
	{
		this.confirmOkUrl = confirmOkUrl;
	}

	public String getConfirmAction()
	{
		return confirmAction;
	}

	public void setConfirmAction(String confirmAction)
	{
		this.confirmAction = confirmAction;
	}

	public String getConfirmType()
	{
		return confirmType;
	}

	public void setConfirmType(String confirmType)
	{
		this.confirmType = confirmType;
	}

	public String getConfirmOnloadJavaScript()
	{
		return confirmOnloadJavaScript;
	}

	public void setConfirmOnloadJavaScript(String confirmOnloadJavaScript)
	{
		this.confirmOnloadJavaScript = confirmOnloadJavaScript;
	}

	public String getConfirmMessageKeyParam()
	{
		return confirmMessageKeyParam;
	}

	public void setConfirmMessageKeyParam(String confirmMessageKeyParam)
	{
		this.confirmMessageKeyParam = confirmMessageKeyParam;
	}
}
