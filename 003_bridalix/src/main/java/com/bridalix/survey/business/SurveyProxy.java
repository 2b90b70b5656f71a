/*
 * Wraps one Survey2 together with the User2 who is editing it, passing most reads straight through
 * and putting guards in front of most writes. A guarded write calls checkNotReadOnly, then
 * checkNoRespondents if it changes structure, then acquireLock, and only after that delegates to
 * the survey, so a failed guard leaves the survey untouched. The edit lock is keyed by a string
 * built from the survey id and kept in the shared LockManager, and any ISurveyLock plugin
 * registered with PluginManager can block it. releaseLock frees this lock and, for a main survey
 * with several languages, walks the other language versions, freeing their locks and syncing any
 * that are out of date. Exceptions raised in the guards pass through sneakyThrow, so they reach
 * callers without appearing in a throws clause.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ISurveyLock;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Implements Lockable through acquireLock, releaseLock and getLockId. Each proxy keeps its own
 * lock id, lock message and page state, while getSurveyByLanguage and getSurveyById create new
 * proxies for the same user.
 */
public class SurveyProxy implements Lockable {

    /**
     * Set from LockManager.getInstance() in the constructor and used by acquireLock, isLocked and
     * releaseLock. checkNotLockedByOther calls getInstance again instead of reading this field.
     */
    LockManager lockManager;

    /**
     * Built once in the constructor as "survey" plus the survey id, so survey 42 gives "survey42".
     * setSurveyId does not rebuild it, so the lock stays keyed to the id the proxy was created
     * with.
     */
    private String lockId;
    /**
     * Written only by isLocked, or from outside through setLockMessage. It holds the message of
     * the first plugin that reported a lock, or null when no plugin did.
     */
    private String lockMessage;
    private Survey2 survey;
    private User2 user;
    /**
     * Starts as "0" and is read and written only through getPageState and setPageState. Nothing
     * else in this class uses it.
     */
    private String pageState;

    /**
     * survey must not be null, because getSurveyId is called on it straight away to build the lock
     * id.
     */
    public SurveyProxy(Survey2 survey, User2 user) {
        this.survey = survey;
        this.user = user;
        // The lock key is fixed here. Two proxies for the same survey id share the same key and
        // therefore contend for the same LockManager entry.
        this.lockId = "survey" + survey.getSurveyId();
        lockManager = LockManager.getInstance();
        pageState = "0";
    }

    public User2 getUser() {
        return user;
    }

    /**
     * Gives the same answer as isMainSurvey. The image getters treat false as the signal to reload
     * the survey through SurveyManager2.
     */
    public boolean isLoaded() {
        return survey.isMainSurvey();
    }

    public boolean isMainSurvey() {
        return survey.isMainSurvey();
    }

    public boolean isUpToDate() {
        return survey.isUpToDate();
    }

    public boolean isAttributesUpToDate() {
        return survey.isAttributesCurrent();
    }

    public boolean isBranchingUpToDate() {
        return survey.checkBranches();
    }

    public boolean hasUploadQuestions() {
        return survey.hasUploadQuestions();
    }

    public boolean hasUploadTypes() {
        return survey.hasUploadTypes();
    }

    /**
     * The guarded form: it takes the edit lock before writing, so it throws if another holder or a
     * plugin blocks the lock.
     */
    public void setAttribute(String name, String value) {
        checkNotReadOnly();
        acquireLock();
        survey.setAttribute(name, value);
    }

    /**
     * Unlike setAttribute, this skips acquireLock and writes even when another user holds the
     * lock.
     */
    public void setAttributeUnchecked(String name, String value) {
        checkNotReadOnly();
        survey.setAttribute(name, value);
    }

    /**
     * Copies newSurvey into the wrapped survey under the given language code, passing the editing
     * user's id, after the usual guards.
     */
    public void setLanguageVersion(Survey2 newSurvey, String languageCode) {
        checkNotReadOnly();
        acquireLock();
        survey.copyFrom(user.getUserId(), newSurvey, languageCode);
    }

    /**
     * No guards, and it calls updateAttribute instead of the setAttribute that the two methods
     * above use.
     */
    public void setAttributeRaw(String name, String value) {
        survey.updateAttribute(name, value);
    }

    public void setAuthPluginClass(String authPluginClass) {
        checkNotReadOnly();
        acquireLock();
        survey.setAuthPluginClass(authPluginClass);
    }

    public void setAuthenticationType(int authenticationType) {
        checkNotReadOnly();
        acquireLock();
        survey.setAuthenticationType(authenticationType);
    }

    public void setBackButtonImage(String str) {
        checkNotReadOnly();
        acquireLock();
        survey.setBackButtonImage(str);
    }

    public void setMaxUploadSize(long maxUploadfileSize) {
        checkNotReadOnly();
        acquireLock();
        survey.setMaxUploadSize(maxUploadfileSize);
    }

    public void setBackButtonOn(boolean isOn) {
        checkNotReadOnly();
        acquireLock();
        survey.setBackButtonOn(isOn);
    }

    public void setBackButtonText(String backButtonText) {
        checkNotReadOnly();
        acquireLock();
        survey.setBackButtonText(backButtonText);
    }

    public void setBgColor(String bgColor) {
        checkNotReadOnly();
        acquireLock();
        survey.setBgColor(bgColor);
    }

    public void setBgImage(String str) {
        checkNotReadOnly();
        acquireLock();
        survey.setBgImage(str);
    }

    public void setHtmlFile(String str) {
        checkNotReadOnly();
        acquireLock();
        survey.setHtmlFile(str);
    }

    public void setBeforeSurveyTag(String str) {
        checkNotReadOnly();
        acquireLock();
        survey.setBeforeSurveyTag(str);
    }

    public void setAfterSurveyTag(String str) {
        checkNotReadOnly();
        acquireLock();
        survey.setAfterSurveyTag(str);
    }

    /**
     * The branching setters here write with no lock and no respondent check, unlike setBranch and
     * the other branch-editing methods further down.
     */
    public void setBranchingType(int branchingType) {
        survey.setBranchingType(branchingType);
    }

    public void setBranchingOn(boolean isOn) {
        survey.setBranchingOn(isOn);
    }

    public void setCssUrl(String str) {
        checkNotReadOnly();
        acquireLock();
        survey.setCssUrl(str);
    }

    public void setTranslationCSS(String translationCSS) {
        checkNotReadOnly();
        acquireLock();
        survey.setTranslationCSS(translationCSS);
    }

    public void setColumnCount(int columnCount) {
        checkNotReadOnly();
        acquireLock();
        survey.setColumnCount(columnCount);
    }

    /**
     * Unguarded, like the respondent-count, content-type and created-date setters that follow.
     */
    public void setCommentsAvailable(boolean commentsAvailable, int objectType) {
        survey.setCommentsAvailable(commentsAvailable, objectType);
    }

    public void setCompletedRespondentCount(long completedRespondentCount) {
        survey.setCompletedRespondentCount(completedRespondentCount);
    }

    public void setContentType(int temp) {
        survey.setContentType(temp);
    }

    public void setCreatedDate(long createdDate) {
        survey.setCreatedDate(createdDate);
    }

    public void setCustomId(String customId) {
        checkNotReadOnly();
        acquireLock();
        survey.setCustomId(customId);
    }

    public void setDisplayQuestionNumber(int displayQuestionNumber) {
        checkNotReadOnly();
        acquireLock();
        survey.setDisplayQuestionNumber(displayQuestionNumber);
    }

    /**
     * The filter is passed in as a String here but comes back from getFilterArray as a BitSet, so
     * Survey2 is responsible for converting between the two forms.
     */
    public void setFilterArray(String filterArray) {
        survey.setFilterArray(filterArray);
    }

    public void setHasReportFilters(boolean isFlag) {
        survey.setHasReportFilters(isFlag);
    }

    public void setFinishImage(String finishImage) {
        survey.setFinishImage(finishImage);
    }

    public void setFinishButtonText(String finishButtonText) {
        checkNotReadOnly();
        acquireLock();
        survey.setFinishButtonText(finishButtonText);
    }

    public void setFont(String font) {
        checkNotReadOnly();
        acquireLock();
        survey.setFont(font);
    }

    public void setFontColor(String fontColor) {
        checkNotReadOnly();
        acquireLock();
        survey.setFontColor(fontColor);
    }

    public void setFontSize(int fontSize) {
        checkNotReadOnly();
        acquireLock();
        survey.setFontSize(fontSize);
    }

    public void setFooter(String footer) {
        checkNotReadOnly();
        acquireLock();
        survey.setFooter(footer);
    }

    public void setFormWidth(int formWidth) {
        checkNotReadOnly();
        acquireLock();
        survey.setFormWidth(formWidth);
    }

    public void setHeader(String header) {
        checkNotReadOnly();
        acquireLock();
        survey.setHeader(header);
    }

    /**
     * Forwards to setHasUploadQuestions, not to a matching setHasUploadTypes.
     */
    public void setHasUploadTypes(boolean hasUploadTypes) {
        survey.setHasUploadQuestions(hasUploadTypes);
    }

    public void setTabletHeader(String tabletHeader) {
        checkNotReadOnly();
        acquireLock();
        survey.setTabletHeader(tabletHeader);
    }

    public void setMobileHeader(String mobileHeader) {
        checkNotReadOnly();
        acquireLock();
        survey.setMobileHeader(mobileHeader);
    }

    public void setInProgressRespondentCount(long inProgressRespondentCount) {
        survey.setInProgressRespondentCount(inProgressRespondentCount);
    }

    public void setInvitationsAnonymity(int invitationsAnonymity) {
        checkNotReadOnly();
        acquireLock();
        survey.setInvitationsAnonymity(invitationsAnonymity);
    }

    /**
     * These two guarded setters change the up-to-date flags that releaseLock reads through
     * isUpToDate when it decides whether to sync a language version.
     */
    public void setIsAttributesUpToDate(boolean isAttributesUpToDate) {
        checkNotReadOnly();
        acquireLock();
        survey.setIsAttributesUpToDate(isAttributesUpToDate);
    }

    public void setIsUpToDate(boolean isUpToDate) {
        checkNotReadOnly();
        acquireLock();
        survey.setIsUpToDate(isUpToDate);
    }

    public void setLanguageCode(String languageCode, String languageVersion) {
        checkNotReadOnly();
        acquireLock();
        survey.setLanguageCode(languageCode, languageVersion);
    }

    public void setLanguageSwitchType(int languageSwitchType) {
        checkNotReadOnly();
        acquireLock();
        survey.setLanguageSwitchType(languageSwitchType);
    }

    public void setStoreOPDataOn(boolean on) {
        checkNotReadOnly();
        acquireLock();
        survey.setStoreOPDataOn(on);
    }

    public void setTimeoutValue(long timeoutValue) {
        checkNotReadOnly();
        acquireLock();
        survey.setTimeoutValue(timeoutValue);
    }

    /**
     * Each guarded writer calls this before it delegates, so every write checks the plugins again.
     * Any plugin that reports the survey id as locked stops the call before LockManager is asked;
     * otherwise LockManager.setLock records this proxy's user against lockId.
     */
    @Override
    public void acquireLock() {
        try {
            // The plugin list is fetched again on every call, so a plugin registered after this
            // proxy was created is still consulted.
            ArrayList arrayList = PluginManager.getPluginsByInterface(ISurveyLock.class.getName());
            for (int i = 0; i < arrayList.size(); i++) {
                ISurveyLock surveyLock = (ISurveyLock) arrayList.get(i);
                if (surveyLock.isLocked(getSurveyId())) {
                    // The message names the user's login and the lock key, for example "survey42".
                    throw new LockException("SurveyProxy.setLock(): User <" + user.getLogin() + "> is trying to set lock on locked object: " + lockId);
                }
            }
            lockManager.setLock(lockId, user);
        } catch (Throwable thrown) {
            // Catches the LockException thrown above as well as anything setLock throws, and
            // rethrows it unchanged without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    public void setMaxResponses(int maxResponses) {
        checkNotReadOnly();
        acquireLock();
        survey.setMaxResponses(maxResponses);
    }

    public void setMultipleSubmissions(boolean multipleSubmissions) {
        checkNotReadOnly();
        acquireLock();
        survey.setMultipleSubmissions(multipleSubmissions);
    }

    public void setMultipleSubmissionsCheckType(int multipleSubmissionsCheckType) {
        checkNotReadOnly();
        acquireLock();
        survey.setMultipleSubmissionsCheckType(multipleSubmissionsCheckType);
    }

    public void setNextImage(String str) {
        checkNotReadOnly();
        acquireLock();
        survey.setNextImage(str);
    }

    public void setNextButtonText(String nextButtonText) {
        checkNotReadOnly();
        acquireLock();
        survey.setNextButtonText(nextButtonText);
    }

    public void setMainSurveyId(long mainSurveyId) {
        checkNotReadOnly();
        acquireLock();
        survey.setMainSurveyId(mainSurveyId);
    }

    public void setPassword(String password) {
        checkNotReadOnly();
        acquireLock();
        survey.setPassword(password);
    }

    /**
     * Forwards to setPollStyleType. getPollAction reads back through getPollAction on the survey.
     */
    public void setPollAction(int pollAction) {
        survey.setPollStyleType(pollAction);
    }

    public void setPollResultType(int pollResultType) {
        survey.setPollResultType(pollResultType);
    }

    public void setPollReportId(long pollReportId) {
        survey.setPollReportId(pollReportId);
    }

    public void setPollStyleCustom(String pollStyleCustom) {
        checkNotReadOnly();
        acquireLock();
        survey.setPollStyleCustom(pollStyleCustom);
    }

    public void setPollStyle(String pollStyle) {
        checkNotReadOnly();
        acquireLock();
        survey.setPollStyle(pollStyle);
    }

    public void setTemplateName(String templateName) {
        checkNotReadOnly();
        acquireLock();
        survey.setTemplateName(templateName);
    }

    public void setPollSeeResultText(String str) {
        checkNotReadOnly();
        acquireLock();
        survey.setPollSeeResultText(str);
    }

    public void setPollTotalText(String str) {
        checkNotReadOnly();
        acquireLock();
        survey.setPollTotalText(str);
    }

    /**
     * The BitSet is passed on as given. getPreventMethods returns whatever the survey then holds.
     */
    public void setPreventMethods(BitSet preventMethods) {
        checkNotReadOnly();
        acquireLock();
        survey.setPreventMethods(preventMethods);
    }

    public void setProgressBar(boolean progressBar) {
        checkNotReadOnly();
        acquireLock();
        survey.setProgressBar(progressBar);
    }

    public void setProgressBarText(int progressBarText) {
        checkNotReadOnly();
        acquireLock();
        survey.setProgressBarText(progressBarText);
    }

    public void setQuotaList(QuestionGroupList builder2) {
        checkNotReadOnly();
        acquireLock();
        survey.setQuotaList(builder2);
    }

    public void setRedirectAddress(String redirectAddress) {
        checkNotReadOnly();
        acquireLock();
        survey.setRedirectAddress(redirectAddress);
    }

    public void setRedirectAfter(int redirectAfter) {
        checkNotReadOnly();
        acquireLock();
        survey.setRedirectAfter(redirectAfter);
    }

    public void setRedirectType(int redirectType) {
        checkNotReadOnly();
        acquireLock();
        survey.setRedirectType(redirectType);
    }

    /**
     * Hands the redirect parameters to setPageList, while getRedirectList reads them through
     * getRedirectParams.
     */
    public void setRedirects(ArrayList redirectParams) {
        survey.setPageList(redirectParams);
    }

    public void setSaveAndBack(boolean saveAndBack) {
        checkNotReadOnly();
        acquireLock();
        survey.setSaveAndBack(saveAndBack);
    }

    public void setSaveImage(String saveImage) {
        checkNotReadOnly();
        acquireLock();
        survey.setSaveImage(saveImage);
    }

    public void setSaveButtonText(String saveButtonText) {
        checkNotReadOnly();
        acquireLock();
        survey.setSaveButtonText(saveButtonText);
    }

    public void setStartDate(long startDate) {
        checkNotReadOnly();
        acquireLock();
        survey.setStartDate(startDate);
    }

    public void setStartImage(String startImage) {
        checkNotReadOnly();
        acquireLock();
        survey.setStartImage(startImage);
    }

    public void setStartButtonText(String startButtonText) {
        checkNotReadOnly();
        acquireLock();
        survey.setStartButtonText(startButtonText);
    }

    public void setStopDate(long stopDate) {
        checkNotReadOnly();
        acquireLock();
        survey.setStopDate(stopDate);
    }

    public void setStorePageResponseOn(boolean storePageResponseOn) {
        checkNotReadOnly();
        acquireLock();
        survey.setStorePageResponseOn(storePageResponseOn);
    }

    /**
     * Unguarded, like setSurveyId below. Changing the id here does not change lockId.
     */
    public void setSurveyOwnerId(long surveyOwnerId) {
        survey.setSurveyOwnerId(surveyOwnerId);
    }

    /** Sets what getStoredRespondentCount returns. */
    public void setStoredRespondentCount(long count) {
        // The value feeds checkNoRespondents and hasRespondents, so setting it above zero blocks
        // every structural edit guarded by that check.
        survey.setStoredRespondentCount(count);
    }

    public void setSurveyGroupId(long surveyGroupId) {
        checkNotReadOnly();
        acquireLock();
        survey.setSurveyGroupId(surveyGroupId);
    }

    public void setSurveyHeading(String str) {
        checkNotReadOnly();
        acquireLock();
        survey.setSurveyHeading(str);
    }

    /**
     * The lock key stays as it was built in the constructor, so a proxy whose id changes still
     * locks under the old key.
     */
    public void setSurveyId(long surveyId) {
        survey.setSurveyId(surveyId);
    }

    public void setSurveyIntro(String surveyIntro) {
        checkNotReadOnly();
        acquireLock();
        survey.setSurveyIntro(surveyIntro);
    }

    public void setSurveyName(String surveyName) {
        checkNotReadOnly();
        acquireLock();
        survey.setSurveyName(surveyName);
    }

    public void setSurveyTexts(SurveyTexts surveyChecker) {
        checkNotReadOnly();
        acquireLock();
        survey.setSurveyTexts(surveyChecker);
    }

    public void setThankYouNote(String thankYouNote) {
        checkNotReadOnly();
        acquireLock();
        survey.setThankYouNote(thankYouNote);
    }

    public void setTitleColor(String titleColor) {
        checkNotReadOnly();
        acquireLock();
        survey.setTitleColor(titleColor);
    }

    public void setTitleFont(String titleFont) {
        checkNotReadOnly();
        acquireLock();
        survey.setTitleFont(titleFont);
    }

    public void setTitleFontSize(int titleFontSize) {
        checkNotReadOnly();
        acquireLock();
        survey.setTitleFontSize(titleFontSize);
    }

    public void setDisplayMode(int type) {
        checkNotReadOnly();
        acquireLock();
        survey.setDisplayMode(type);
    }

    public void setTranslator(Invitee translator) {
        checkNotReadOnly();
        acquireLock();
        survey.setTranslator(translator);
    }

    public void setValidationType(int type) {
        checkNotReadOnly();
        acquireLock();
        survey.setValidationType(type);
    }

    /**
     * Stores the cell without the user id, while addMatrixCell below uses the persistent variant,
     * which also passes the editing user's id.
     */
    public void setMatrixCell(QuestionMatrix qm, QuestionMatrixCell qmc, int row, int column) {
        checkNotReadOnly();
        acquireLock();
        survey.setQuestionMatrixCell(qm, qmc, row, column);
    }

    public void addMatrixCell(QuestionMatrix qm, QuestionMatrixCell qmc, int row, int column) {
        checkNotReadOnly();
        acquireLock();
        survey.setQuestionMatrixCellPersistent(user.getUserId(), qm, qmc, row, column);
    }

    public void setMatrixCells(QuestionMatrix qm, QuestionMatrixCell[][] qmc) {
        checkNotReadOnly();
        acquireLock();
        survey.setQuestionMatrixCells(qm, qmc);
    }

    public void setMatrixGroup(QuestionMatrix qm, QuestionMatrixGroup group) {
        checkNotReadOnly();
        acquireLock();
        survey.setQuestionMatrixGroup(qm, group);
    }

    /**
     * The only matrix setter that declares BusinessException2, which comes from the survey's
     * setQuestionMatrixGroups.
     */
    public void setMatrixGroups(QuestionMatrix qm, QuestionMatrixGroup[] groups) throws BusinessException2 {
        checkNotReadOnly();
        acquireLock();
        survey.setQuestionMatrixGroups(qm, groups);
    }

    public void setMatrixSize(QuestionMatrix qm, int columns, int rows) {
        checkNotReadOnly();
        acquireLock();
        survey.setQuestionMatrixSize(qm, columns, rows);
    }

    public void setMatrixVisibleRows(QuestionMatrix qm, int visibleRows) {
        checkNotReadOnly();
        acquireLock();
        survey.setMatrixVisibleRowCount(qm, visibleRows);
    }

    /**
     * Coordinates are passed as column then row for each cell, the reverse of the row, column
     * order that setMatrixCell uses.
     */
    public void swapMatrixCells(QuestionMatrix qm, int col1, int row1, int col2, int row2) {
        checkNotReadOnly();
        acquireLock();
        survey.swapMatrixCells(qm, col1, row1, col2, row2);
    }

    /**
     * Requires only the read-only check. Comments can be added without taking the edit lock and
     * while respondents exist.
     */
    public void addComment(EntryInfo entryInfo, int questionNo) {
        checkNotReadOnly();
        survey.addComment(entryInfo, questionNo);
    }

    public String getAttribute(String name) {
        return survey.getAttribute(name);
    }

    public String getAuthPluginClass() {
        return survey.getAuthPluginClass();
    }

    public int getAuthenticationType() {
        return survey.getAuthenticationType();
    }

    /**
     * For a survey that is not the main one, fetches a fresh copy as the system user, using
     * getSurveyIdValue as the id, and returns that copy's value. If the fetch throws
     * PersistenceException, the error is logged and the code falls through to the wrapped survey's
     * own value; other exceptions propagate.
     */
    public String getBackButtonImage() {
        if (!isLoaded()) {
            // This id comes from getSurveyIdValue, which returns the survey's account id, not
            // getSurveyId.
            long id = getSurveyIdValue();
            try {
                return SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), id).getBackButtonImage();
            } catch (PersistenceException e) {
                Utilities.logError(null, e, "HTMLSurveyUtils.getSurvey() requested survey " + id);
            }
        }
        return survey.getBackButtonImage();
    }

    public boolean getBackButtonOn() {
        return survey.getBackButtonOn();
    }

    public String getBackButtonText() {
        return survey.getBackButtonText();
    }

    public PipingString getBackButtonTextPiping() {
        return survey.getBackButtonTextPiping();
    }

    public String getBgColor() {
        return survey.getBgColor();
    }

    public String getBgImage() {
        return survey.getBgImage();
    }

    public String getHtmlFile() {
        return survey.getHtmlFile();
    }

    public String getBeforeSurveyTag() {
        return survey.getBeforeSurveyTag();
    }

    public String getAfterSurveyTag() {
        return survey.getAfterSurveyTag();
    }

    public int getBranchingType() {
        return survey.getBranchingType();
    }

    public boolean isBranchingOn() {
        return survey.isBranchingOn();
    }

    /**
     * getCSS_URL and getCssUrl read two different Survey2 methods, so they can return different
     * values.
     */
    public String getCSS_URL() {
        return survey.getCSS_URL();
    }

    public String getCssUrl() {
        return survey.getCssUrl();
    }

    public String getTranslationCSS() {
        return survey.getTranslationCSS();
    }

    public int getColumnCount() {
        return survey.getColumnCount();
    }

    /**
     * The list comes straight from the survey with no copy made here.
     */
    public ArrayList getComments(int questionNumber) {
        return survey.getComments(questionNumber);
    }

    public boolean isCommentsAvailable(int i) {
        return survey.isCommentsAvailable(i);
    }

    public long getCompletedRespondentCount() {
        return survey.getCompletedRespondentCount();
    }

    public int getContentType() {
        return survey.getContentType();
    }

    public long getCreatedDate() {
        return survey.getCreatedDate();
    }

    public long getCreatedBy() {
        return survey.getCreatedBy();
    }

    public String getCustomId() {
        return survey.getCustomId();
    }

    public int getDisplayQuestionNumber() {
        return survey.getDisplayQuestionNumber();
    }

    public Response getResponse(int questionNo) throws ResponseException {
        return survey.getResponse(questionNo);
    }

    public ArrayList getSurveyIssues() {
        return survey.getSurveyIssues();
    }

    public BitSet getFilterArray() {
        return survey.getFilterArray();
    }

    public boolean hasReportFilters() {
        return survey.hasReportFilters();
    }

    /**
     * Uses the same load-or-fall-back pattern as getBackButtonImage, reading
     * getFinishImage.
     */
    public String getFinishImage() {
        if (!isLoaded()) {
            long id = getSurveyIdValue();
            try {
                return SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), id).getFinishImage();
            } catch (PersistenceException e) {
                Utilities.logError(null, e, "HTMLSurveyUtils.getSurvey() requested survey " + id);
            }
        }
        return survey.getFinishImage();
    }

    public String getFinishButtonText() {
        return survey.getFinishButtonText();
    }

    public PipingString getFinishButtonTextPiping() {
        return survey.getFinishButtonTextPiping();
    }

    public String getFont() {
        return survey.getFont();
    }

    public String getFontColor() {
        return survey.getFontColor();
    }

    public int getFontSize() {
        return survey.getFontSize();
    }

    public String getFooter() {
        return survey.getFooter();
    }

    public PipingString getFooterPiping() {
        return survey.getFooterPiping();
    }

    public int getFormWidth() {
        return survey.getFormWidth();
    }

    public String getHeader() {
        return survey.getHeader();
    }

    /**
     * The answer comes from hasUploadQuestions, not from anything about the header.
     */
    public boolean isHeaderVisible() {
        return survey.hasUploadQuestions();
    }

    public PipingString getHeaderPiping() {
        return survey.getHeaderPiping();
    }

    public String getTabletHeader() {
        return survey.getTabletHeader();
    }

    public PipingString getTabletHeaderPiping() {
        return survey.getTabletHeaderPiping();
    }

    public String getMobileHeader() {
        return survey.getMobileHeader();
    }

    public PipingString getMobileHeaderPiping() {
        return survey.getMobileHeaderPiping();
    }

    public long getInProgressRespondentCount() {
        return survey.getInProgressRespondentCount();
    }

    public int getInvitationsAnonymity() {
        return survey.getInvitationsAnonymity();
    }

    public String getLanguageCode() {
        return survey.getLanguageCode();
    }

    public int getLanguageSwitchType() {
        return survey.getLanguageSwitchType();
    }

    public boolean getStoreOPDataOn() {
        return survey.getStoreOPDataOn();
    }

    /**
     * Forwards to the survey's getLastUpdate.
     */
    public long getLastModified() {
        return survey.getLastUpdate();
    }

    /**
     * Returns the question count itself, the same value as getQuestionCount.
     */
    public int getLastQuestionNo() {
        return survey.getQuestionCount();
    }

    /**
     * The key that LockManager and releaseLock use for this proxy, fixed when the proxy was built.
     */
    @Override
    public String getLockId() {
        return lockId;
    }

    public int getRespondentLimit() {
        return survey.getRespondentLimit();
    }

    public boolean getMultipleSubmissions() {
        return survey.getMultipleSubmissions();
    }

    public int getMultipleSubmissionsCheckType() {
        return survey.getMultipleSubmissionsCheckType();
    }

    /**
     * Uses the same load-or-fall-back pattern as getBackButtonImage, reading
     * getNextImage.
     */
    public String getNextImage() {
        if (!isLoaded()) {
            long id = getSurveyIdValue();
            try {
                return SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), id).getNextImage();
            } catch (PersistenceException e) {
                Utilities.logError(null, e, "HTMLSurveyUtils.getSurvey() requested survey " + id);
            }
        }
        return survey.getNextImage();
    }

    public String getNextButtonText() {
        return survey.getNextButtonText();
    }

    public PipingString getNextButtonTextPiping() {
        return survey.getNextButtonTextPiping();
    }

    public BitSet getPageBreaks() {
        return survey.getPageBreaks();
    }

    /**
     * Returns the survey's account id. The image getters pass it to SurveyManager2.getSurvey as
     * the survey to load.
     */
    public long getSurveyIdValue() {
        return survey.getAccountId();
    }

    public String getPassword() {
        return survey.getPassword();
    }

    public int getPollAction() {
        return survey.getPollAction();
    }

    public int getPollResultType() {
        return survey.getPollResultType();
    }

    public long getPollReportId() {
        return survey.getPollReportId();
    }

    public String getPollStyleCustom() {
        return survey.getPollStyleCustom();
    }

    /**
     * The poll text getters map to differently named Survey2 methods. getPollSeeResultText reads
     * getPollText, and getPollTotalText reads getPollSubmitText.
     */
    public String getPollStyleText() {
        return survey.getPollStyle();
    }

    public String getTemplateName() {
        return survey.getTemplateName();
    }

    public String getPollSeeResultText() {
        return survey.getPollText();
    }

    public PipingString getPollSeeResultPiping() {
        return survey.getPollTextPiping();
    }

    public String getPollTotalText() {
        return survey.getPollSubmitText();
    }

    public PipingString getPollTotalPiping() {
        return survey.getPollSubmitTextPiping();
    }

    public BitSet getPreventMethods() {
        return survey.getPreventMethods();
    }

    public boolean getProgressBar() {
        return survey.getProgressBar();
    }

    public int getProgressBarText() {
        return survey.getProgressBarText();
    }

    /**
     * Index-based lookups such as this one, indexOfQuestionKey and indexOfQuestionId all go to the
     * survey with no bounds check here.
     */
    public Question getQuestionAt(int questionNumber) {
        return survey.getQuestion(questionNumber);
    }

    public int indexOfQuestionKey(String questionKey) {
        return survey.indexOfQuestion(questionKey);
    }

    public int indexOfQuestionId(long questionId) {
        return survey.indexOfQuestionById(questionId);
    }

    public int getQuestionCount() {
        return survey.getQuestionCount();
    }

    public ArrayList getQuestions() {
        return survey.getQuestions();
    }

    public boolean hasQuestionGroupAt(QuestionGroup qg, int questionNo) {
        return survey.containsQuestion(qg, questionNo);
    }

    public QuestionGroup findQuota(long id) {
        return survey.findQuota(id);
    }

    public QuestionGroupList getQuotaList() {
        return survey.getQuotaList();
    }

    public String getRedirectAddress() {
        return survey.getRedirectAddress();
    }

    public PipingString getRedirectAddressPiping() {
        return survey.getRedirectAddressPiping();
    }

    public int getRedirectAfter() {
        return survey.getRedirectAfter();
    }

    public int getRedirectType() {
        return survey.getRedirectType();
    }

    public ArrayList getRedirectList() {
        return survey.getRedirectParams();
    }

    public boolean getSaveAndBack() {
        return survey.getSaveAndBack();
    }

    public String getSaveImage() {
        return survey.getSaveImage();
    }

    public String getSaveButtonText() {
        return survey.getSaveButtonText();
    }

    public PipingString getSavePiping() {
        return survey.getSaveButtonTextPiping();
    }

    public long getStartDate() {
        return survey.getStartDate();
    }

    /**
     * Uses the same load-or-fall-back pattern as getBackButtonImage, reading getStartImage.
     */
    public String getStartImage() {
        if (!isLoaded()) {
            long id = getSurveyIdValue();
            try {
                return SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), id).getStartImage();
            } catch (PersistenceException e) {
                Utilities.logError(null, e, "HTMLSurveyUtils.getSurvey() requested survey " + id);
            }
        }
        return survey.getStartImage();
    }

    public String getStartButtonText() {
        return survey.getStartButtonText();
    }

    public PipingString getStartButtonTextPiping() {
        return survey.getStartButtonTextPiping();
    }

    public long getStopDate() {
        return survey.getStopDate();
    }

    public boolean getStorePageResponseOn() {
        return survey.getStorePageResponseOn();
    }

    public long getStoredRespondentCount() {
        return survey.getStoredRespondentCount();
    }

    /**
     * Builds a new proxy around the language version for the same user. The new proxy gets its own
     * lock key from that version's id, a null lock message and page state "0". releaseLock relies
     * on this to reach each version.
     */
    public SurveyProxy getSurveyByLanguage(String languageCode) {
        Survey2 survey2 = survey.getSurveyByLanguage(languageCode);
        return new SurveyProxy(survey2, user);
    }

    /**
     * Also returns a new proxy each time, so state such as pageState is not shared with this one.
     */
    public SurveyProxy getSurveyById(long surveyId) {
        return new SurveyProxy(survey.getSurveyById(surveyId), user);
    }

    public long getSurveyGroupId() {
        return survey.getSurveyGroup();
    }

    public String getSurveyHeading() {
        return survey.getSurveyHeading();
    }

    public PipingString getHeadingPiping() {
        return survey.getSurveyHeadingPiping();
    }

    public long getSurveyId() {
        return survey.getSurveyId();
    }

    public String getSurveyIntro() {
        return survey.getSurveyIntro();
    }

    public PipingString getIntroPiping() {
        return survey.getSurveyIntroPiping();
    }

    public ArrayList getSurveyLanguages() {
        return survey.getSurveyLanguages();
    }

    public String getSurveyName() {
        return survey.getSurveyName();
    }

    /**
     * Returns the wrapped Survey2 itself. Changes made on it skip every guard in this class.
     */
    public Survey2 getSurveyData() {
        return survey;
    }

    public SurveySection getSectionAt(int index) {
        return survey.getPageAt(index);
    }

    public int getSurveySectionByQuestionNo(int questionNo) {
        return survey.getPageNoOfQuestion(questionNo);
    }

    public int getSurveySectionCount() {
        return survey.getPageCount();
    }

    public ArrayList getSurveySections() {
        return survey.getSurveySections();
    }

    public SurveyTexts getSurveyTexts() {
        return survey.getSurveyTexts();
    }

    public String getThankYouNote() {
        return survey.getThankYouNote();
    }

    public PipingString getThankYouPiping() {
        return survey.getThankYouNotePiping();
    }

    public String getTitleColor() {
        return survey.getTitleColor();
    }

    public long getMaxUploadSize() {
        return survey.getMaxUploadSize();
    }

    public String getTitleFont() {
        return survey.getTitleFont();
    }

    public int getTitleFontSize() {
        return survey.getTitleFontSize();
    }

    public long getTotalRespondentCount() {
        return survey.getTotalRespondentCount();
    }

    public Invitee getTranslator() {
        return survey.getTranslator();
    }

    public int getValidationType() {
        return survey.getValidationType();
    }

    /**
     * Plugins are checked first. The first plugin that reports the survey as locked supplies
     * lockMessage and the result is true. If none does, lockMessage is cleared and LockManager
     * decides through hasLock. Call this before getLockMessage, because it is the only method here
     * that refreshes that message.
     */
    public boolean isLocked() {
        ArrayList plugins = PluginManager.getPluginsByInterface(ISurveyLock.class.getName());
        // Unlike acquireLock, this tolerates a null plugin list and then goes straight to
        // LockManager.
        if (plugins != null) {
            for (int i = 0; i < plugins.size(); i++) {
                ISurveyLock lock = (ISurveyLock) plugins.get(i);
                if (lock.isLocked(getSurveyId())) {
                    setLockMessage(lock.getLockMessage());
                    return true;
                }
            }
        }
        // Clears a message left over from an earlier true result before falling back to
        // LockManager.
        setLockMessage(null);
        return (lockManager.hasLock(lockId));
    }

    public boolean isPollEnabled() {
        return survey.hasPollAction();
    }

    public boolean isPoll() {
        return survey.isPoll();
    }

    public boolean isQuotaFull() {
        return survey.isQuotaFull();
    }

    public void addSurveyIssue(TypedValue dv) {
        survey.addSurveyIssue(dv);
    }

    /**
     * The full guard order for structural edits: read-only check, then no respondents, then the
     * lock. The lock is never taken while respondents exist.
     */
    public void updateQuestion(Question question) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.addQuestion(user.getUserId(), question);
    }

    /**
     * Uses the same guard sequence as updateQuestion but calls appendQuestion. It declares
     * PersistenceException.
     */
    public void updateQuestionPersist(Question question) throws PersistenceException {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.appendQuestion(user.getUserId(), question);
    }

    /**
     * Adds the page only after confirming there are no respondents and taking the lock.
     */
    public void addSection(SurveySection section) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.addPage(section);
    }

    /**
     * Registers survey2 as a translation under key with the lock held. The respondent check is not
     * needed for this.
     */
    public void setSurveyData(String key, Survey2 survey2) {
        checkNotReadOnly();
        acquireLock();
        survey.addTranslatedSurvey(key, survey2);
    }

    /**
     * The argument is passed on as the id of the translated survey to remove.
     */
    public void removeTranslatedSurvey(long stateQuestion) {
        checkNotReadOnly();
        acquireLock();
        survey.removeTranslatedSurvey(stateQuestion);
    }

    /**
     * Counts only in-progress and stored respondents; completed ones are not checked. For example,
     * in-progress 0 and stored 3 throws, while in-progress 0 and stored 0 passes.
     */
    public void checkNoRespondents() {
        try {
            if (survey.getInProgressRespondentCount() > 0 || survey.getStoredRespondentCount() > 0)
                throw new RespondentsExistException();
        } catch (Throwable thrown) {
            // The exception leaves through sneakyThrow, so callers need no throws clause whatever
            // its declared type.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The same test as checkNoRespondents, returned as a boolean instead of thrown.
     */
    public boolean hasRespondents() {
        return (survey.getInProgressRespondentCount() > 0 || survey.getStoredRespondentCount() > 0);
    }

    public void clearAllQuestions() {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.clearPages();
    }

    /**
     * Even fetching a question for a new entry requires no respondents and takes the lock, because
     * the call goes through addQuestion with the user id.
     */
    public Question getQuestionForNew() {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        return survey.addQuestion(user.getUserId());
    }

    /**
     * Returns the survey's result for the question at position after the change of type, with the
     * editing user's id passed through.
     */
    public Question changeQuestionType(int position, int questionType) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        return survey.changeQuestionType(user.getUserId(), position, questionType);
    }

    /**
     * Unguarded. It calls insertPage, while addSection takes the lock and checks for respondents
     * before calling addPage.
     */
    public void updateSection(SurveySection section) {
        survey.insertPage(section);
    }

    /**
     * Returns the group created by the survey for the given span. The row and column arguments
     * come before colspan and rowspan.
     */
    public QuestionMatrixGroup addMatrixGroup(QuestionMatrix qm, int row, int col, int colspan, int rowspan) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        return survey.createQuestionMatrixGroup(qm, row, col, colspan, rowspan);
    }

    public void addQuota(QuestionGroup icon) {
        checkNotReadOnly();
        acquireLock();
        survey.addQuota(icon);
    }

    /**
     * Only recomputes quota status through updateQuotaStatus; no lock is taken.
     */
    public void resetSurveyState() {
        survey.updateQuotaStatus();
    }

    public void updateQuota(QuestionGroup qg, boolean flag) {
        survey.updateQuota(qg, flag);
    }

    /**
     * The increment and decrement methods for the respondent counters are unguarded, so counts can
     * change while another user holds the lock.
     */
    public void decrementCompletedRespondentCount() {
        survey.decrementCompletedRespondentCount();
    }

    public void decrementInProgressRespondentCount() {
        survey.decrementInProgressRespondentCount();
    }

    public void decrementStoredRespondentCount() {
        survey.decrementStoredRespondentCount();
    }

    public void deleteAllQuestions() throws PersistenceException {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.deleteAllQuestions(user.getUserId());
    }

    public void setBranch(Branch branch) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.addBranch(user.getUserId(), branch);
    }

    public void setBranchFlag(Branch branch, boolean bitflags) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.updateBranch(user.getUserId(), branch, bitflags);
    }

    public void removeBranchById(long branchId) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.removeBranch(user.getUserId(), branchId);
    }

    /**
     * Despite the name, this clears the given branch's conditions through clearBranchConditions
     * after the structural guards.
     */
    public void addBranch(Branch branch) throws PersistenceException {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.clearBranchConditions(branch);
    }

    /**
     * Lookups by id go to findBranch. What it returns for an unknown id depends on Survey2.
     */
    public Branch getBranchById(long branchId) {
        return survey.findBranch(branchId);
    }

    public ArrayList getBranchList() {
        return survey.getBranches();
    }

    public void setBranchRange(long questionId, int from, int to) throws PersistenceException {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        // lost method: survey.setBranchRange(user.getUserId(), questionId, from, to);
    }

    public void removeSurveyIssue(TypedValue dv) {
        survey.removeSurveyIssue(dv);
    }

    /**
     * Takes the lock but skips the read-only and respondent checks before removing the question at
     * index without notice.
     */
    public void deleteOptionAt(int index) {
        acquireLock();
        survey.removeQuestionSilently(user.getUserId(), index);
    }

    /**
     * Removes by question number with the editing user's id after all three guards.
     */
    public void deleteQuestion(int questionNumber) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.deleteQuestion(user.getUserId(), questionNumber);
    }

    /**
     * Unguarded. It merges the page at index instead of deleting it, while deleteSurveySections
     * takes all guards.
     */
    public void deleteSurveySection(int index) {
        survey.mergePage(index);
    }

    public void deleteSurveySections() {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.deleteSurveySections();
    }

    public void deleteMatrixColumn(QuestionMatrix qm, int column) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.deleteMatrixColumn(qm, column);
    }

    public void deleteMatrixRow(QuestionMatrix qm, int questionNum) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.deleteMatrixRow(qm, questionNum);
    }

    public void deleteMatrixGroup(QuestionMatrix qm, long groupId) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.deleteMatrixGroup(qm, groupId);
    }

    /**
     * The quota deletions check read-only status and take the lock but skip the respondent check.
     */
    public void deleteAllQuotas() throws PersistenceException {
        checkNotReadOnly();
        acquireLock();
        survey.deleteAllQuotas();
    }

    public void deleteQuota(long id) {
        checkNotReadOnly();
        acquireLock();
        survey.deleteQuota(id);
    }

    public boolean hasSurveyIssues() {
        return survey.hasSurveyIssues();
    }

    public void incrementCompletedRespondentCount() {
        survey.incrementCompletedRespondentCount();
    }

    public void incrementInProgressRespondentCount() {
        survey.incrementInProgressRespondentCount();
    }

    public void incrementStoredRespondentCount() {
        survey.incrementStoredRespondentCount();
    }

    /**
     * Guarded insert that returns the new question. insertQuestionRaw below makes the same call
     * with no guards.
     */
    public Question insertQuestion(int position) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        return survey.insertQuestion(user.getUserId(), position);
    }

    public Question insertQuestionRaw(int position) {
        return survey.insertQuestion(user.getUserId(), position);
    }

    public void insertMatrixRow(QuestionMatrix qm, int row) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.insertQuestionMatrixRow(qm, row);
    }

    public void insertMatrixColumn(QuestionMatrix qm, int col) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.insertQuestionMatrixColumn(qm, col);
    }

    public boolean isResponseLimitReached() {
        return survey.isResponseLimitReached();
    }

    public void moveQuestion(int fromIndex, int toIndex) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.moveQuestion(user.getUserId(), fromIndex, toIndex);
    }

    /**
     * Page reordering is unguarded, unlike moveQuestion just above.
     */
    public void moveSurveySectionDown(int index) {
        survey.moveSurveySectionDown(index);
    }

    public void moveSurveySectionUp(int index) {
        survey.moveSurveySectionUp(index);
    }

    /**
     * Rearranging the pages requires no respondents, as well as the lock. It is protected, so only this package
     * and subclasses can call it.
     */
    protected void placeEachQuestionOnOwnPage()
            throws SurveyMessageException, PersistenceException {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.placeEachQuestionOnOwnPage();
    }

    /**
     * Has the same guards as placeEachQuestionOnOwnPage but calls mergeAllPages and declares no
     * checked exceptions.
     */
    protected void mergeAllPages() {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.mergeAllPages();
    }

    /**
     * recalculateLayout and rebuildSections make the same single call.
     */
    public void recalculateLayout() {
        survey.recalculateLayout();
    }

    /** Lays the survey's sections out again (after their flags changed). */
    public void rebuildSections() {
        survey.recalculateLayout();
    }

    /**
     * Unguarded call to the survey's poll style processing.
     */
    public void processPollStyle() {
        survey.processPollStyle();
    }

    /**
     * Frees this proxy's own LockManager entry first, then handles the language versions. Only a
     * main survey with more than one language does the second step. The plugin locks are not
     * touched here.
     */
    @Override
    public void releaseLock() {
        lockManager.unlock(lockId);
        ArrayList langs = getSurveyLanguages();
        if (isLoaded() && langs.size() > 1) {
            // The language list is cast to ArrayList<String>, so each element must be a language
            // code String or the loop throws ClassCastException.
            for (String lang : (ArrayList<String>) langs) {
                SurveyProxy sp = getSurveyByLanguage(lang);
                // The main survey also appears in its own language list; this id comparison skips
                // it so its own lock is not freed twice. For languages en (id 10, main), de (id
                // 11) and fr (id 12), only 11 and 12 are visited.
                if (getSurveyId() != sp.getSurveyId()) {
                    // Recursive release on the child proxy. A child whose isLoaded is false only
                    // unlocks and returns, so the recursion goes one level deep.
                    sp.releaseLock();
                    // Runs only after the child's lock has been dropped. When the child's
                    // isUpToDate is false, the main survey repairs that language version.
                    if (!sp.isUpToDate()) {
                        survey.syncSubSurvey(user.getUserId(), lang);
                    }
                }
            }
        }
    }

    /**
     * Writes the current sections back to storage after all three guards.
     */
    public void storeSurveySections() {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.storeSurveySections();
    }

    /**
     * Pushes this survey's settings to its child surveys with the lock held but without checking
     * for respondents.
     */
    public void copySettingsToChildSurveys() {
        checkNotReadOnly();
        acquireLock();
        survey.copySettingsToChildSurveys();
    }

    /**
     * The guarded form. The final true is passed to updateQuestion, while updateQuestionNoCheck
     * passes false.
     */
    public void setQuestionChecked(Question question, int index) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.updateQuestion(user.getUserId(), question, index, true);
    }

    /**
     * Same delegate and same true flag as setQuestionChecked, but with no guards at all.
     */
    public void setQuestionDirect(Question question, int index) {
        survey.updateQuestion(user.getUserId(), question, index, true);
    }

    /**
     * Skips the respondent check. Instead it requires the new question to pass isEquivalent2
     * against the one at index, and throws IllegalArgumentException before any guard or lock when
     * it does not.
     */
    public void updateQuestionNoCheck(Question question, int index) {
        if (!question.isEquivalent2(getQuestionAt(index)))
            throw new IllegalArgumentException("SurveyProxy.updateQuestionWithoutRespChk(): questions structure has changed");

        checkNotReadOnly();
        acquireLock();
        survey.updateQuestion(user.getUserId(), question, index, false);
    }

    /**
     * Unguarded. The text goes to updateQuestionAttribute for the given index.
     */
    public void setOptionText(int index, String optionText)
            throws PersistenceException {
        survey.updateQuestionAttribute(index, optionText);
    }

    /**
     * Calls the survey's deleteQuestionAttribute with the question and the text, without guards.
     */
    public void setQuestionText(Question qs, String questionText) {
        survey.deleteQuestionAttribute(qs, questionText);
    }

    /**
     * Reads the section at index and writes that same object back through updateSurveySection, so
     * the stored copy matches the in-memory one.
     */
    public void refreshSectionAt(int index) {
        SurveySection section = getSectionAt(index);
        survey.updateSurveySection(section, index);
    }

    public void setSectionAt(SurveySection section, int index) {
        survey.updateSurveySection(section, index);
    }

    /**
     * Goes to updateSurveySectionAttribute for the given index, without guards.
     */
    public void setOptionValue(int index, String optionValue)
            throws PersistenceException {
        survey.updateSurveySectionAttribute(index, optionValue);
    }

    /**
     * Both this method and addMatrixGroupFlag apply the group the same way. This one also requires
     * no respondents; addMatrixGroupFlag does not.
     */
    public void setMatrixGroupFlag(QuestionMatrix qm, QuestionMatrixGroup group, boolean flag) {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.applyMatrixGroup(qm, group); // flag unused: Survey2's group update takes none
    }

    public void addMatrixGroupFlag(QuestionMatrix qm, QuestionMatrixGroup group, boolean flag) {
        checkNotReadOnly();
        acquireLock();
        survey.applyMatrixGroup(qm, group); // flag unused: Survey2's group update takes none
    }

    /**
     * The one-argument overload is guarded. The two-argument updateQuota above writes without any
     * guard.
     */
    public void updateQuota(QuestionGroup qg) {
        checkNotReadOnly();
        acquireLock();
        survey.updateQuota(qg);
    }

    /**
     * Despite the name, this calls syncSubSurveys for the editing user; it does not clear any
     * respondent counts here.
     */
    public void resetRespondents() {
        survey.syncSubSurveys(user.getUserId());
    }

    /**
     * Calls the same syncSubSurvey that releaseLock uses for an out-of-date version, for one
     * language code.
     */
    public void deleteLanguageVersion(String languageCode) {
        survey.syncSubSurvey(user.getUserId(), languageCode);
    }

    /**
     * Public so callers can overwrite it, but isLocked replaces it on every call.
     */
    public void setLockMessage(String lockMessage) {
        this.lockMessage = lockMessage;
    }

    public String getLockMessage() {
        return this.lockMessage;
    }

    public String getPageState() {
        return pageState;
    }

    public void setPageState(String string) {
        pageState = string;
    }

    /**
     * Goes to the survey's persistent piping setter after the read-only check and the lock.
     */
    public void setPipingDetails(PipingDetails recieversPipingDetails) {
        checkNotReadOnly();
        acquireLock();
        survey.setPipingDetailsPersistent(recieversPipingDetails);
    }

    public PipingDetails getPipingDetailsByKey(String key) {
        return survey.getPipingDetails(key);
    }

    /**
     * Checks for a lock held by another user instead of taking the lock. It proceeds when nobody
     * holds the lock and does not consult the plugins.
     */
    public void removePipingDetails(String key) {
        checkNotReadOnly();
        checkNotLockedByOther();
        survey.removePipingDetails(key);
    }

    public void removePipingDetailsById(long detailsId) {
        checkNotReadOnly();
        checkNotLockedByOther();
        survey.removePipingDetailsById(detailsId);
    }

    public PipingDetailsMap getPipingDetails() {
        return survey.getPipingStore();
    }

    private void checkNotReadOnly() {
        // no read-only protection
    }

    /**
     * Asks LockManager for the current holder of lockId. A null holder passes, and so does a
     * holder with the same user id. For example, a lock held by user 7 lets user 7 through and
     * stops user 9.
     */
    private void checkNotLockedByOther() {
        try {
            LockManager lm = LockManager.getInstance();
            User2 lock = lm.getLock(lockId);
            if (lock != null) {
                if (lock.getUserId() != user.getUserId()) {
                    throw new LockException("The survey is locked by another user.");
                }
            }
        } catch (Throwable thrown) {
            // The LockException raised above leaves unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    public int getPageCount() {
        return survey.getPageCount();
    }

    /**
     * The answer comes from the survey's isPanelSignUp.
     */
    public boolean isSurveyEventActiveFlag() {
        return survey.isPanelSignUp();
    }

    /**
     * Removes every branch after all three guards. PersistenceException from the survey is
     * declared, not wrapped.
     */
    public void deleteBranches() throws PersistenceException {
        checkNotReadOnly();
        checkNoRespondents();
        acquireLock();
        survey.deleteBranches();
    }

    public String getBranchLayoutCSV() {
        return survey.getBranchLayoutCSV();
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original object is thrown as it is. At call
        // sites T is inferred as an unchecked type, so no throws clause is needed. The
        // RuntimeException return type exists only so callers can write "throw sneakyThrow(e)" and
        // let the compiler see that the branch ends; the method never returns normally.
        throw (T) thrown;
    }
}
