/*
 * Mutable holder for the settings of one survey CSV export into a zip file. It carries a survey
 * and report id, respondent id and date ranges, a locale, a callback, a list of respondent
 * attribute names and several include flags. Respondent id setters clamp negative input to 0; the
 * date and other setters store values unchecked.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.event.CallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A simple entity class to carry all parameters into a survey report CSV data export.
 * 
 */
public class CSVExportParameters {
	
	/**
	 * The attribute list starts empty here, so addRespondentAttributeToIncludeInExport works right
	 * after construction without a null check.
	 */
	public CSVExportParameters(long surveyId, File zipFile) {
		this.surveyId = surveyId;
		this.zipFile = zipFile;
		respondentAttributesToIncludeInExport = new ArrayList();
	}
	
	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public File getZipFile() {
		return zipFile;
	}

	public void setZipFile(File zipFile) {
		this.zipFile = zipFile;
	}

	public long getFromRespondentId() {
		return this.fromRespondentId;
	}
	
	public void setFromRespondentId(long fromId) {
		// Negative ids are clamped, so -5 is stored as 0, the same value as a field that was never
		// set.
		fromRespondentId = (fromId < 0 ? 0 : fromId);
	}
	
	public long getToRespondentId() {
		return this.toRespondentId;
	}
	
	public void setToRespondentId(long toId) {
		// Clamped like the from id: -1 becomes 0; no check is made that this is not below the from
		// id.
		this.toRespondentId = (toId < 0 ? 0 : toId);
	}
	
	public long getFromStartDate() {
		return fromStartDate;
	}

	public void setFromStartDate(long fromStartDate) {
		// Date bounds are stored as given, with no clamping or ordering check, unlike the
		// respondent id setters.
		this.fromStartDate = fromStartDate;
	}

	public long getToStartDate() {
		return toStartDate;
	}

	public void setToStartDate(long toStartDate) {
		this.toStartDate = toStartDate;
	}	

	public long getFromCompletedDate() {
		return fromCompletedDate;
	}

	public void setFromCompletedDate(long fromCompletedDate) {
		this.fromCompletedDate = fromCompletedDate;
	}

	public long getToCompletedDate() {
		return toCompletedDate;
	}

	public void setToCompletedDate(long toCompletedDate) {
		this.toCompletedDate = toCompletedDate;
	}
	
	public CallBack getCallBackObj() {
		return this.callBackObj;
	}

	public void setCallBackObj(CallBack callBackObj) {
		this.callBackObj = callBackObj;
	}
	
	public void addRespondentAttributeToIncludeInExport(String respondentAttributeName) {
	  // Appends to the current list; duplicates and null are kept as given.
	  respondentAttributesToIncludeInExport.add(respondentAttributeName);
	}
	
	public void setRespondentAttributesToIncludeInExport(String[] respondentAttributesToIncludeInExport) {
		// A new list replaces the old one on every call, so after adding "age", a call with null
		// or an empty array leaves the list empty. The array's elements are copied in, so later
		// changes to the array do not reach this list.
		this.respondentAttributesToIncludeInExport = new ArrayList();
	  if ( respondentAttributesToIncludeInExport == null || 
	      respondentAttributesToIncludeInExport.length == 0 ) {
	  	return;
	  }
	  
	  for ( int i = 0; i < respondentAttributesToIncludeInExport.length; i++) {
	  	this.respondentAttributesToIncludeInExport.add(respondentAttributesToIncludeInExport[i]);
	  }
	}
	
	public ArrayList getRespondentAttributesToIncludeInExport() {
	  // Returns the live list, not a copy; a caller's changes go straight into these parameters.
	  return this.respondentAttributesToIncludeInExport;
	}	
	
	public boolean isRespondentAttributesIncluded() {
		// This flag is independent of the attribute list; the class does not tie one to the other.
		return this.respondentAttributesIncluded;
	}
	
	public void setRespondentAttributesIncluded(boolean respondentAttributesIncluded) {
		this.respondentAttributesIncluded = respondentAttributesIncluded;
	}
	
	public boolean isInviteeIdIncluded() {
		return this.inviteeIdIncluded;
	}
	
	public void setInviteeIdIncluded(boolean inviteeIdIncluded) {
		this.inviteeIdIncluded = inviteeIdIncluded;
	}	
	
	public boolean isInviteeEmailIncluded() {
		return inviteeEmailIncluded;
	}

	public void setInviteeEmailIncluded(boolean inviteeEmailIncluded) {
		this.inviteeEmailIncluded = inviteeEmailIncluded;
	}

	public boolean isInviteeNameIncluded() {
		return inviteeNameIncluded;
	}

	public void setInviteeNameIncluded(boolean inviteeNameIncluded) {
		this.inviteeNameIncluded = inviteeNameIncluded;
	}	
	
	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public long getReportId() {
		return this.reportId;
	}

	public boolean isHeadersQuoted() {
		return headersQuoted;
	}

	public void setHeadersQuoted(boolean headersQuoted) {
		this.headersQuoted = headersQuoted;
	}

	public boolean isMissingIncluded() {
		return missingIncluded;
	}

	public void setMissingIncluded(boolean missingIncluded) {
		this.missingIncluded = missingIncluded;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	private long surveyId;
	
	private File zipFile;

	private long fromRespondentId;
	
	private long toRespondentId;
	
	private long fromStartDate;
	
	private long toStartDate;
	
	private long fromCompletedDate;
	
	private long toCompletedDate;
	
	private long reportId;
	
	/**
	 * Stays null unless setLocale is called.
	 */
	private java.util.Locale locale;
	
	private CallBack callBackObj;
	
	/**
	 * Never null after construction, since the constructor and the array setter both assign a new
	 * list.
	 */
	private ArrayList respondentAttributesToIncludeInExport;
	
	private boolean respondentAttributesIncluded;

	private boolean inviteeIdIncluded;
	
	private boolean inviteeEmailIncluded;
	
	private boolean inviteeNameIncluded;

	private boolean headersQuoted;

	private boolean missingIncluded;
	
}
