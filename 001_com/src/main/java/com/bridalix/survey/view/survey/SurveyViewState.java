package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User;

import java.util.HashMap;
import java.util.Map;

/**
 * A JavaBean holding the state of a survey being taken.
 */
public class SurveyViewState {

	/**
	 * Stores current variables collected for response set.
	 */
	private Map variables;

	/**
	 * Stores the current question index.
	 */
	private int questionIndex = -1;

	/**
	 * Stores the current answers.
	 */
	private HashMap answers = new HashMap();

	/**
	 * Stores the current pageIndex.
	 */
	private int pageIndex;

	/**
	 * Stores the current page.
	 */
	private Respondent currentPage;

	/**
     * Start time.
     */
    private long startTime = 0;

    /**
     * End time.
     */
    private long endTime;
    
    /**
     * Id of the current session.
     */
    private String sessionId;

    /**
     * Stores the current lastModified.
     */
    private long lastModified;
	
    /**
     * Indicates whether the progress bar is visible.
     */
    private boolean visible = false;

	/**
	 * Indicates whether the state is editable.
	 */
	private boolean editable = false;

	/**
	 * Stores the current header.
	 */
	private String header;

	/**
	 * Stores the current footer.
	 */
	private String footer;

	/**
	 * Stores the duration.
	 */
	private long duration;

	/**
	 * Stores the locale.
	 */
	private String locale = I.I_2.I(84128);

	/**
	 * Stores the current survey.
	 */
	private SurveyProxy survey;

    /**
     * The name of the survey.
     */
	private String surveyName;
	
    /**
     * The response set currently being filled in
     */
	private User responseSet;

	/**
     * The maximum number of pages the user is allowed to visit.
     */
	private int maxPages = -1;

    /**
     * Whether to show the progress to the user
     */
	private boolean showProgress = true;

    /**
     * Debug flag.
     */
    private boolean debug = false;

    /**
	 * Stores the options.
	 */
	private HashMap options;

    /**
     * Stores the selected language.
     */
    private String language;

    /**
     * Only stored and returned here.
     */
    private CookieStore handler;
	
	/**
	 * Changes only through setDirty; no other setter here marks the state dirty.
	 */
	private boolean dirty = false;

	/**
	 * Creates the state with the given initial values.
	 */
	public SurveyViewState(int questionIndex, HashMap answers, long startTime, boolean visible, boolean editable, String locale, int maxPages, boolean showProgress, boolean debug) {

		// Only these nine fields are set here. The others keep their initial values (null, 0 or
		// false) until their setters run.
		this.questionIndex = questionIndex;
		// The caller's map is kept, not copied, so changes through either reference are shared.
		// Null replaces the initial empty map.
		this.answers = answers;
		this.startTime = startTime;
		this.visible = visible;
		this.editable = editable;
		// Replaces the field's initial locale, even with null.
		this.locale = locale;
		this.maxPages = maxPages;
		this.showProgress = showProgress;
		this.debug = debug;
		
	}

	/**
	 * Returns the variables
	 */
	public Map getVariables() {
		// Null until setVariables is called.
		return variables;
	}

	/**
	 * Sets the variables.
	 */
	public void setVariables(Map variables) {
		this.variables = variables;
	}

	/**
	 * Returns the questionIndex
	 */
	public int getQuestionIndex() {
		return questionIndex;
	}

	/**
	 * Sets the questionIndex.
	 */
	public void setQuestionIndex(int questionIndex) {
		this.questionIndex = questionIndex;
	}


	/**
	 * Returns the answers
	 */
	public HashMap getAnswers() {
		// Returns the stored map itself, so changes made by the caller alter this state.
		return answers;
	}

	/**
	 * Sets the answers.
	 */
	public void setAnswers(HashMap answers) {
		this.answers = answers;
	}

	/**
	 * Returns the pageIndex
	 */
	public int getPageIndex() {
		// Starts at 0, unlike questionIndex, which the constructor sets.
		return pageIndex;
	}

	/**
	 * Sets the pageIndex.
	 */
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	/**
	 * Returns the currentPage
	 */
	public Respondent getCurrentPage() {
		return currentPage;
	}

	/**
	 * Sets the currentPage.
	 */
	public void setCurrentPage(Respondent currentPage) {
		this.currentPage = currentPage;
	}

	/**
	 * Gets the startTime
	 * @return Returns a long
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * Sets the startTime
	 * @param startTime The startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Gets the endTime
	 * @return Returns a long
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * Sets the endTime
	 * @param endTime The endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

    /**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId the sessionId to set
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Gets the lastModified
	 * @return Returns a long
	 */
	public long getLastModified() {
		// Only setLastModified changes this; the other setters do not touch it.
		return lastModified;
	}

	/**
	 * Sets the lastModified
	 * @param lastModified The lastModified to set
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Gets whether the progress bar is visible
	 * @return Returns a boolean
	 */
	public boolean isVisible() {
		// Independent of showProgress; neither setter changes the other.
		return visible;
	}

	/**
	 * Sets whether the progress bar is visible
	 * @param visible the boolean to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Gets the editable
	 * 
	 * @return Returns a boolean
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Sets the editable
	 * 
	 * @param editable
	 *            The editable to set
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Gets the header
	 * @return Returns a String
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * Sets the header
	 * @param header The header to set
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * Gets the footer
	 * @return Returns a String
	 */
	public String getFooter() {
		return footer;
	}

	/**
	 * Sets the footer
	 * @param footer The footer to set
	 */
	public void setFooter(String footer) {
		this.footer = footer;
	}

	/**
	 * Gets the duration
	 * @return Returns a long
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Sets the duration
	 * @param duration The duration to set
	 */
	public void setDuration(long duration) {
		// Not derived from the start and end times, and nothing here keeps the three consistent.
		this.duration = duration;
	}

	/**
	 * Gets the locale.
	 * @return Returns the locale.
	 */
	public String getLocale() {
		return locale;
	}

	/**
	 * Sets the locale.
	 * @param locale The locale to set.
	 */
	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Gets the survey.
	 * @return Returns the current survey.
	 */
	public SurveyProxy getSurvey() {
		return survey;
	}

	/**
	 * Sets the survey.
	 * @param survey The current survey.
	 */
	public void setSurvey(SurveyProxy survey) {
		this.survey = survey;
	}

    /**
     * @return Name of the survey
     */
	public String getSurveyName() {
		return surveyName;
	}
	
	/**
	 * @param surveyName the name of the survey
	 */
	public void setSurveyName(String surveyName) {
		this.surveyName = surveyName;
	}

	/**
     * @return the response set currently being used to answer the survey
     */
	public User getResponseSet() {
		return responseSet;
	}

	/**
	 * @param responseSet the response set currently being used
	 */
	public void setResponseSet(User responseSet) {
		this.responseSet = responseSet;
	}

	/**
     * @return the maximum number of pages the user is allowed to visit
     */
	public int getMaxPages() {
		return maxPages;
	}
	
	/**
	 * @param maxPages the maximum number of pages this user is allowed to visit
	 */
	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

    /**
     * @return whether to show the progress to the user
     */
    public boolean isShowProgress() {
        return showProgress;
    }

    /**
     * @param showProgress whether to show the progress to the user
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /**
     * Return whether the debug flag is set
     * @return Returns the debug.
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * @param debug The debug to set.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

	/**
     * @param options The options to set.
     */
    public void setOptions(HashMap options) {
		this.options = options;
	}

    /**
     * Returns the options
     */
	public HashMap getOptions() {
		// Returns the stored map itself, which is null until setOptions is called.
		return this.options;
	}

    /**
     * @return Returns the language.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @param language The language to set.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public CookieStore getHandler() {
		return handler;
    }

    public void setHandler(CookieStore handler) {
		this.handler = handler;
    }

    public void setDirty(boolean value) {
		this.dirty = value;
	}
	
	public boolean isDirty() {
		return this.dirty;
	}

}
