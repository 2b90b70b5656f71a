/*
 * Carries one invitation's values between the admin invitation pages and their actions as a plain
 * bean. Each field has its own getter and setter, so nothing is checked, converted or derived
 * here, and the constructor alone adds behaviour by seeding two content type choices. The
 * invitation and each of its five reminders are spread over parallel fields (a date string, a sent
 * date string, a millisecond value, an enabled flag and a range message) that only their names
 * link, so callers must keep each set consistent. Several text fields start as empty strings,
 * while every date string starts null.
 */
package com.bridalix.survey.view.admin.invitation;

import strings.StringTable;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

import java.util.ArrayList;

public class InvitationForm extends AdminActionForm {

	/**
	 * The ids are longs that read 0 until set. The name fields start as "" so that their getters
	 * return an empty string rather than null before any set.
	 */
	private long surveyId;
	private String surveyName = "";
	private long invitationId;
	private String invitationName = "";
	private String fromName = "";
	private String fromEmail = "";
	/**
	 * The six scheduled dates are kept as plain text exactly as set; the form neither parses nor
	 * validates them.
	 */
	private String invitationDate;
	private String reminder1Date;
	private String reminder2Date;
	private String reminder3Date;
	private String reminder4Date;
	private String reminder5Date;
	/**
	 * The sent dates are separate from the scheduled ones; setting reminder1Date leaves
	 * reminder1SentDate untouched, and the reverse holds too.
	 */
	private String invitationSentDate;
	private String reminder1SentDate;
	private String reminder2SentDate;
	private String reminder3SentDate;
	private String reminder4SentDate;
	private String reminder5SentDate;
	
	/**
	 * These read 0 until set and are never computed from the date strings. A caller that changes a
	 * date string must also set the matching millisecond field if it needs one.
	 */
	private long localInvDateMillisec;
	private long localRem1DateMillisec;
	private long localRem2DateMillisec;
	private long localRem3DateMillisec;
	private long localRem4DateMillisec;
	private long localRem5DateMillisec;
	
	/**
	 * Every flag starts true, so each date counts as enabled until a caller turns it off. Their
	 * getters use the get prefix, which JavaBeans accepts for boolean properties such as
	 * invitationDateEnabled.
	 */
	private boolean invitationDateEnabled = true;
	private boolean reminder1DateEnabled = true;
	private boolean reminder2DateEnabled = true;
	private boolean reminder3DateEnabled = true;
	private boolean reminder4DateEnabled = true;
	private boolean reminder5DateEnabled = true;


	/**
	 * The invitation and reminder subjects default to "", so they are never null unless null is
	 * set.
	 */
	private String invitationSubject = "";
	private String reminderSubject = "";
	/**
	 * The range messages are null until set; each belongs to the date of the same name, and their
	 * declaration order has no effect.
	 */
	private String reminder3DateInDateRangeMsg;
	private String reminder1DateInDateRangeMsg;
	private String reminder2DateInDateRangeMsg;
	private String reminder4DateInDateRangeMsg;
	private String reminder5DateInDateRangeMsg;
	private String invitationDateInDateRangeMsg;
	private String invitationMessage = "";
	private String reminderMessage = "";
	/**
	 * The last reminder has its own subject and message, independent of reminderSubject and
	 * reminderMessage.
	 */
	private String lastReminderSubject = "";
	private String lastReminderMessage = "";
	private String contentType = "";
	private long taskId;
	/**
	 * Two independent format strings, both null until set; the form applies neither of them to its
	 * own date fields.
	 */
	private String datePattern;
	private String calendarDateFormat;
	private String status;
	private String customId;

	/**
	 * range starts at 50, from at 0 and total at 0. The setters accept any value, negatives
	 * included, and nothing here relates the three.
	 */
	private int range = 50;
	private int from = 0;
	private long total;

	//The purpose of this is to disable all input elements.
	private boolean disableAllFields;

	/**
	 * Created at construction, so getContentTypeList returns null only after
	 * setContentTypeList(null).
	 */
	private ArrayList contentTypeList = new ArrayList();

	/**
	 * Has package access, so other classes in this package can read or replace the table without
	 * the accessors; it is null until set.
	 */
	TableBean invitationTable;
	/**
	 * The warning texts are null until a caller sets them.
	 */
	private String warningInvitationText;
	private String warningReminderText;
	private String warningLastReminderText;
	private String warningContinue1;
	private String warningContinue2;

	/**
	 * The invitee counts are longs starting at 0, with nothing here tying them together.
	 */
	private long inviteesTotal;
	private long inviteesResponded;
	private long inviteesWithError;

	/**
	 * The remaining status and navigation fields start null or 0 and are only stored.
	 */
	private int importThreadsActive;
	private String statusImage;
	private String statusImageAlt;
	private String statusText;
	private String statusLink;
	private String nextScreen;

	public String getStatusImage() {
		return statusImage;
	}
	public void setStatusImage(String statusImage) {
		this.statusImage = statusImage;
	}
	public String getStatusLink() {
		return statusLink;
	}
	public void setStatusLink(String statusLink) {
		this.statusLink = statusLink;
	}
	public String getStatusText() {
		return statusText;
	}
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	/**
	 * Each new form builds its own list of two ResourceBeans whose resource names come from the
	 * string table, so a fresh form reports a content type list of size 2.
	 */
	public InvitationForm(){
		ResourceBean resBean = new ResourceBean(); 
		resBean.setResourceName(StringTable.getString(243937));
		contentTypeList.add(resBean);
		resBean = new ResourceBean();
		resBean.setResourceName(StringTable.getString(375255));
		contentTypeList.add(resBean);	
	}

	public String getContentType() {
		return contentType;
	}

	public String getCustomId() {
		return customId;
	}

	public String getDatePattern() {
		return datePattern;
	}

	/**
	 * Returns the stored offset value, 0 by default.
	 */
	public int getFrom() {
		return from;
	}

	public String getFromEmail() {
		return fromEmail;
	}

	public String getFromName() {
		return fromName;
	}

	public String getInvitationDate() {
		return invitationDate;
	}

	public long getInvitationId() {
		return invitationId;
	}

	public String getInvitationMessage() {
		return invitationMessage;
	}

	public String getInvitationName() {
		return invitationName;
	}

	public String getInvitationSubject() {
		return invitationSubject;
	}

	/**
	 * Returns the stored value, 50 by default.
	 */
	public int getRange() {
		return range;
	}

	public String getReminderMessage() {
		return reminderMessage;
	}

	public String getReminderSubject() {
		return reminderSubject;
	}

	public String getStatus() {
		return status;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public String getSurveyName() {
		return surveyName;
	}

	public long getTaskId() {
		return taskId;
	}

	/**
	 * total is a long while from and range are ints, so a total above the int range is still
	 * stored exactly.
	 */
	public long getTotal() {
		return total;
	}

	public void setContentType(String s) {
		contentType = s;
	}

	public void setCustomId(String s) {
		customId = s;
	}

	public void setDatePattern(String s) {
		datePattern = s;
	}

	public void setFrom(int i) {
		from = i;
	}

	public void setFromEmail(String s) {
		fromEmail = s;
	}

	public void setFromName(String s) {
		fromName = s;
	}

	public void setInvitationDate(String s) {
		invitationDate = s;
	}

	public void setInvitationId(long l) {
		invitationId = l;
	}

	public void setInvitationMessage(String s) {
		invitationMessage = s;
	}

	public void setInvitationName(String s) {
		invitationName = s;
	}

	public void setInvitationSubject(String s) {
		invitationSubject = s;
	}

	public void setRange(int i) {
		range = i;
	}

	public String getLastReminderMessage() {
		return lastReminderMessage;
	}

	public String getLastReminderSubject() {
		return lastReminderSubject;
	}

	public void setLastReminderMessage(String string) {
		lastReminderMessage = string;
	}

	public void setLastReminderSubject(String string) {
		lastReminderSubject = string;
	}

	public void setReminderMessage(String s) {
		reminderMessage = s;
	}

	public void setReminderSubject(String s) {
		reminderSubject = s;
	}

	public void setStatus(String s) {
		status = s;
	}

	public void setSurveyId(long l) {
		surveyId = l;
	}

	public void setSurveyName(String s) {
		surveyName = s;
	}

	public void setTaskId(long l) {
		taskId = l;
	}

	public void setTotal(long l) {
		total = l;
	}

	/**
	 * Returns the table reference itself, or null before setInvitationTable is called.
	 */
	public TableBean getInvitationTable() {
		return invitationTable;
	}

	public void setInvitationTable(TableBean table) {
		invitationTable = table;
	}

	public String getReminder1Date() {
		return reminder1Date;
	}

	public String getReminder2Date() {
		return reminder2Date;
	}

	public String getReminder3Date() {
		return reminder3Date;
	}

	public String getReminder4Date() {
		return reminder4Date;
	}

	public void setReminder1Date(String string) {
		reminder1Date = string;
	}

	public void setReminder2Date(String string) {
		reminder2Date = string;
	}

	public void setReminder3Date(String string) {
		reminder3Date = string;
	}

	public void setReminder4Date(String string) {
		reminder4Date = string;
	}

	/**
	 * Returns the form's own list, not a copy; adding to it changes the choices every later reader
	 * sees.
	 */
	public ArrayList getContentTypeList() {
		return contentTypeList;
	}

	/**
	 * Uses the is prefix, so the bean property is disableAllFields; it is false on a new form.
	 */
	public boolean isDisableAllFields() {
		return disableAllFields;
	}

	/**
	 * Stores the caller's list reference as given, which replaces the two seeded entries.
	 */
	public void setContentTypeList(ArrayList list) {
		contentTypeList = list;
	}

	public void setDisableAllFields(boolean disabled) {
		disableAllFields = disabled;
	}

	public String getCalendarDateFormat() {
		return calendarDateFormat;
	}

	public void setCalendarDateFormat(String s) {
		calendarDateFormat = s;
	}

	/**
	 * Reminder 5 follows the same pattern as reminders 1 to 4: the string is stored as set and
	 * nothing else changes.
	 */
	public String getReminder5Date() {
		return reminder5Date;
	}

	public void setReminder5Date(String string) {
		reminder5Date = string;
	}

	public String getWarningContinue1() {
		return warningContinue1;
	}

	public String getWarningContinue2() {
		return warningContinue2;
	}

	public String getWarningInvitationText() {
		return warningInvitationText;
	}

	public String getWarningReminderText() {
		return warningReminderText;
	}

	public void setWarningContinue1(String string) {
		warningContinue1 = string;
	}

	public void setWarningContinue2(String string) {
		warningContinue2 = string;
	}

	public void setWarningInvitationText(String string) {
		warningInvitationText = string;
	}

	public void setWarningReminderText(String string) {
		warningReminderText = string;
	}

	public String getWarningLastReminderText() {
		return warningLastReminderText;
	}

	public void setWarningLastReminderText(String string) {
		warningLastReminderText = string;
	}

	/**
	 * An int holding whatever count the caller stores; the form itself starts no thread and counts
	 * none.
	 */
	public int getImportThreadsActive() {
		return importThreadsActive;
	}

	public long getInviteesResponded() {
		return inviteesResponded;
	}

	public long getInviteesTotal() {
		return inviteesTotal;
	}

	public long getInviteesWithError() {
		return inviteesWithError;
	}

	public void setImportThreadsActive(int i) {
		importThreadsActive = i;
	}

	public void setInviteesResponded(long l) {
		inviteesResponded = l;
	}

	public void setInviteesTotal(long l) {
		inviteesTotal = l;
	}

	public void setInviteesWithError(long l) {
		inviteesWithError = l;
	}

	public String getReminder1DateInDateRangeMsg() {
		return reminder1DateInDateRangeMsg;
	}
	public String getReminder2DateInDateRangeMsg() {
		return reminder2DateInDateRangeMsg;
	}
	public String getReminder3DateInDateRangeMsg() {
		return reminder3DateInDateRangeMsg;
	}
	public String getReminder4DateInDateRangeMsg() {
		return reminder4DateInDateRangeMsg;
	}
	public String getReminder5DateInDateRangeMsg() {
		return reminder5DateInDateRangeMsg;
	}
	public void setReminder1DateInDateRangeMsg(String reminder1DateInDateRangeMsg) {
		this.reminder1DateInDateRangeMsg = reminder1DateInDateRangeMsg;
	}
	public void setReminder2DateInDateRangeMsg(String reminder2DateInDateRangeMsg) {
		this.reminder2DateInDateRangeMsg = reminder2DateInDateRangeMsg;
	}
	public void setReminder3DateInDateRangeMsg(String reminder3DateInDateRangeMsg) {
		this.reminder3DateInDateRangeMsg = reminder3DateInDateRangeMsg;
	}
	public void setReminder4DateInDateRangeMsg(String reminder4DateInDateRangeMsg) {
		this.reminder4DateInDateRangeMsg = reminder4DateInDateRangeMsg;
	}
	public void setReminder5DateInDateRangeMsg(String reminder5DateInDateRangeMsg) {
		this.reminder5DateInDateRangeMsg = reminder5DateInDateRangeMsg;
	}
	public String getInvitationDateInDateRangeMsg() {
		return invitationDateInDateRangeMsg;
	}
	public void setInvitationDateInDateRangeMsg(String invitationDateInDateRangeMsg) {
		this.invitationDateInDateRangeMsg = invitationDateInDateRangeMsg;
	}
	/**
	 * Reads the flag as stored; it starts true.
	 */
	public boolean getInvitationDateEnabled() {
		return invitationDateEnabled;
	}
	public void setInvitationDateEnabled(boolean invitationDateEnabled) {
		this.invitationDateEnabled = invitationDateEnabled;
	}
	public boolean getReminder1DateEnabled() {
		return reminder1DateEnabled;
	}
	public void setReminder1DateEnabled(boolean reminder1DateEnabled) {
		this.reminder1DateEnabled = reminder1DateEnabled;
	}
	public boolean getReminder2DateEnabled() {
		return reminder2DateEnabled;
	}

	public void setReminder2DateEnabled(boolean reminder2DateEnabled) {
		this.reminder2DateEnabled = reminder2DateEnabled;
	}

	public boolean getReminder3DateEnabled() {
		return reminder3DateEnabled;
	}
	public void setReminder3DateEnabled(boolean reminder3DateEnabled) {
		this.reminder3DateEnabled = reminder3DateEnabled;
	}
	public boolean getReminder4DateEnabled() {
		return reminder4DateEnabled;
	}
	public void setReminder4DateEnabled(boolean reminder4DateEnabled) {
		this.reminder4DateEnabled = reminder4DateEnabled;
	}
	public boolean getReminder5DateEnabled() {
		return reminder5DateEnabled;
	}
	public void setReminder5DateEnabled(boolean reminder5DateEnabled) {
		this.reminder5DateEnabled = reminder5DateEnabled;
	}
	public String getStatusImageAlt() {
		return statusImageAlt;
	}
	public void setStatusImageAlt(String statusImageAlt) {
		this.statusImageAlt = statusImageAlt;
	}
	/**
	 * Read back exactly as set; it starts null and has no link to invitationDate.
	 */
	public String getInvitationSentDate() {
		return invitationSentDate;
	}
	public void setInvitationSentDate(String invitationSentDate) {
		this.invitationSentDate = invitationSentDate;
	}
	public String getReminder1SentDate() {
		return reminder1SentDate;
	}
	public void setReminder1SentDate(String reminder1SentDate) {
		this.reminder1SentDate = reminder1SentDate;
	}
	public String getReminder2SentDate() {
		return reminder2SentDate;
	}
	public void setReminder2SentDate(String reminder2SentDate) {
		this.reminder2SentDate = reminder2SentDate;
	}
	public String getReminder3SentDate() {
		return reminder3SentDate;
	}
	public void setReminder3SentDate(String reminder3SentDate) {
		this.reminder3SentDate = reminder3SentDate;
	}
	public String getReminder4SentDate() {
		return reminder4SentDate;
	}
	public void setReminder4SentDate(String reminder4SentDate) {
		this.reminder4SentDate = reminder4SentDate;
	}
	public String getReminder5SentDate() {
		return reminder5SentDate;
	}
	public void setReminder5SentDate(String reminder5SentDate) {
		this.reminder5SentDate = reminder5SentDate;
	}
	/**
	 * A plain stored string, null until set.
	 */
	public String getNextScreen() {
		return nextScreen;
	}
	public void setNextScreen(String nextScreen) {
		this.nextScreen = nextScreen;
	}
	/**
	 * Returns the stored value, which is 0 until set and never derived from invitationDate.
	 */
	public long getLocalInvDateMillisec() {
		return localInvDateMillisec;
	}
	public void setLocalInvDateMillisec(long localInvDateMillisec) {
		this.localInvDateMillisec = localInvDateMillisec;
	}
	public long getLocalRem1DateMillisec() {
		return localRem1DateMillisec;
	}
	public void setLocalRem1DateMillisec(long localRem1DateMillisec) {
		this.localRem1DateMillisec = localRem1DateMillisec;
	}
	public long getLocalRem2DateMillisec() {
		return localRem2DateMillisec;
	}
	public void setLocalRem2DateMillisec(long localRem2DateMillisec) {
		this.localRem2DateMillisec = localRem2DateMillisec;
	}
	public long getLocalRem3DateMillisec() {
		return localRem3DateMillisec;
	}
	public void setLocalRem3DateMillisec(long localRem3DateMillisec) {
		this.localRem3DateMillisec = localRem3DateMillisec;
	}
	public long getLocalRem4DateMillisec() {
		return localRem4DateMillisec;
	}
	public void setLocalRem4DateMillisec(long localRem4DateMillisec) {
		this.localRem4DateMillisec = localRem4DateMillisec;
	}
	/**
	 * The last of the six millisecond values; like the others, it is only stored and read back.
	 */
	public long getLocalRem5DateMillisec() {
		return localRem5DateMillisec;
	}
	public void setLocalRem5DateMillisec(long localRem5DateMillisec) {
		this.localRem5DateMillisec = localRem5DateMillisec;
	}
	
}
