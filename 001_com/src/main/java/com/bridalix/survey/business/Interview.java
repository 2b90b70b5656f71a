package com.bridalix.survey.business;

import com.bridalix.survey.util.SystemClock;
import errors.SurveyException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import app.survey.store.EssayResponseDao;
import app.survey.store.RespondentDao;
import text.StringTable;

/**
 * One respondent's pass through a survey. Public methods take 1-based question numbers, while the
 * questions array and questionBits are 0-based, so question n lives at slot n - 1.
 */
public class Interview {

    public final static String INTERVIEWER = "Interviewer";
    private long interviewId; // unique identifier for this interview
    private long surveyId;
    private String title;
    private String description;
    private long startedAt;
    /**
     * Used directly as a 0-based bit index, so the search from cursor 0 starts at question 1.
     */
    private int cursor; // position from which the next unvisited question is searched
    private ArrayList history;
    private long updatedAt;
    private boolean addMode;
    private boolean appendMode = false;
    private ItemSlots questions[]; // answers to questions so far
    private HashMap flags; // flag status per question report
    private BitSet questionBits; // which questions have been visited
    private boolean finished;
    private boolean completed;
    private boolean suspended;
    private boolean ended;
    private boolean reviewing = false;
    private int pageNumber;
    private boolean modified;
    private long timerStart; // the time the current question was loaded
    private long saveTime;
    private String redirectUrl;
    private String language; // the language the respondent chose
    private ArrayList texts; // cached strings by index
    private int lastIndex;
    private long lastActive;
    /**
     * 0 means no question has been set since construction or resetRange.
     */
    private int minIndex; // The index of the lowest question in this session
    private int maxIndex; // The index of the highest question in this session
    private HashMap variables;
    private boolean variablesChanged;
    private boolean timedOut;
    private boolean flagged;
    private long elapsed;

    public Interview(long n, Survey2 survey) {
        surveyId = survey.getSurveyId();
        interviewId = n;
        // One slot per survey question. Slots stay null until setQuestion fills them.
        questions = new ItemSlots[survey.getQuestionCount()];
        lastIndex = 0;
        updatedAt = SystemClock.getCurrentTime();
        resetTimer();
        modified = false;
        // Cloned so that marking visits here leaves the survey's own bit set untouched.
        questionBits = (BitSet) survey.getBitSet().clone();
        completed = false;
        pageNumber = 1;
        ended = false;
        addMode = false;
        flags = new HashMap();
        history = new ArrayList();
        variables = new HashMap();
        variablesChanged = false;
    }
    /**
     * Sets a variable and records whether its value changed.
     */
    public void setVariable(String name, String value) {
        if (name != null) {
            // put returns the previous value. A new name, or a change to or from null, sets
            // variablesChanged. Storing an equal value does not.
            String oldValue = (String) variables.put(name, value);
            if (oldValue == null || !oldValue.equals(value)) {
                variablesChanged = true;
            }
        }
    }
    /**
     * @see com.bridalix.survey.business.Interview#addMode
     */
    public void setAddMode(boolean mode) {
        addMode = mode;
    }
    /**
     * @see com.bridalix.survey.business.Interview#appendMode
     */
    public void setAppendMode(boolean mode) {
        appendMode = mode;
    }
    /**
     * @see com.bridalix.survey.business.Interview#startedAt
     */
    public void setStartedAt(long time) {
        startedAt = time;
    }
    /**
     * @see com.bridalix.survey.business.Interview#cursor
     */
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }
    /**
     * @see com.bridalix.survey.business.Interview#updatedAt
     */
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
    /**
     * @see com.bridalix.survey.business.Interview#flags
     */
    public void setFlags(HashMap x) {
        flags = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#questionBits
     */
    public void setQuestionBits(BitSet x) {
        questionBits = x;
    }
    /**
     * Set the value of the questionBit at index
     */
    public void setQuestionBit(int n, boolean bit) throws IllegalArgumentException {
        // n is 1-based. An n of 0 gives bit index -1, which BitSet rejects; that error is rethrown
        // as IllegalArgumentException with n appended.
        try {
            if (bit) {
                questionBits.set(n - 1);
            } else {
                questionBits.clear(n - 1);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException(StringTable.get(161175) + n);
        }
    }
    /**
     * @see com.bridalix.survey.business.Interview#finished
     */
    public void setFinished(boolean x) {
        finished = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#suspended
     */
    public void setSuspended(boolean x) {
        suspended = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#saveTime
     */
    public void setSaveTime(long x) {
        saveTime = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#redirectUrl
     */
    public void setRedirectUrl(String x) {
        redirectUrl = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#modified
     */
    public void setModified(boolean x) {
        modified = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#language
     */
    public void setLanguage(String x) {
        language = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#timerStart
     */
    public void setTimerStart(long x) {
        timerStart = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#lastIndex
     */
    public void setLastIndex(int x) {
        lastIndex = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#lastActive
     */
    public void setLastActive(long x) {
        lastActive = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#ended
     */
    public void setEnded(boolean x) {
        ended = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#reviewing
     */
    public void setReviewing(boolean x) {
        reviewing = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#completed
     */
    public void setCompleted(boolean x) {
        completed = x;
    }
    /**
     * @see com.bridalix.survey.business.Interview#minIndex
     */
    public void setMinIndex(int n) {
        minIndex = n;
    }
    /**
     * @see com.bridalix.survey.business.Interview#maxIndex
     */
    public void setMaxIndex(int n) {
        maxIndex = n;
    }
    /**
     * @see com.bridalix.survey.business.Interview#surveyId
     */
    public void setSurveyId(long x) {
    	surveyId = x;
    }

    public void setTitle(String x) {
        title = x;
    }
    public void setDescription(String x) {
        description = x;
    }
    /**
     * Stores a cached string at the given index, appending it when the index is the next free one.
     */
    public void setText(int n, String x) {
        if (texts == null) {
            texts = new ArrayList();
        }
        // Strings must be filled in index order. With 3 cached, n = 3 appends, n = 1 replaces, and
        // n = 5 throws IndexOutOfBoundsException.
        if (n == texts.size()) {
            texts.add(x);
        } else {
            texts.set(n, x);
        }
    }

    // =============================================================

    /**
     * @see com.bridalix.survey.business.Interview#variables
     */
    public String getVariable(String name) {
        String value = null;
        if (name != null) {
            value = (String) variables.get(name);
        }
        return value;
    }

    public HashMap getVariables() {
        return variables;
    }

    public boolean hasVariables() {
        return (variables.size() > 0);
    }

    public boolean getVariablesChanged() {
        return variablesChanged;
    }
    /**
     * @see com.bridalix.survey.business.Interview#addMode
     */
    public boolean getAddMode() {
        return addMode;
    }
    /**
     * @see com.bridalix.survey.business.Interview#appendMode
     */
    public boolean getAppendMode() {
        return appendMode;
    }
    /**
     * @see com.bridalix.survey.business.Interview#questions
     */
    public ItemSlots getQuestion(int n) {
        // Returns null both for an empty slot and for n past the end. An n of 0 or less still
        // throws.
        if (questions.length >= n) {
            return questions[n - 1];
        } else {
            return null;
        }
    }
    /**
     * @see com.bridalix.survey.business.Interview#startedAt
     */
    public long getStartedAt() {
        return startedAt;
    }
    /**
     * @see com.bridalix.survey.business.Interview#cursor
     */
    public int getCursor() {
        return cursor;
    }
    /**
     * @see com.bridalix.survey.business.Interview#updatedAt
     */
    public long getUpdatedAt() {
        return updatedAt;
    }
    /**
     * @see com.bridalix.survey.business.Interview#flags
     */
    public HashMap getFlags() {
        return flags;
    }
    /**
     * @see com.bridalix.survey.business.Interview#questionBits
     */
    public BitSet getQuestionBits() {
        return questionBits;
    }
    /**
     * @see com.bridalix.survey.business.Interview#questionBits
     */
    public boolean getQuestionBit(int n) throws IllegalArgumentException {
        try {
            return questionBits.get(n - 1);
        } catch (Exception ex) {
            throw new IllegalArgumentException(StringTable.get(161121) + n);
        }
    }
    /**
     * @see com.bridalix.survey.business.Interview#finished
     */
    public boolean getFinished() {
        return finished;
    }
    /**
     * @see com.bridalix.survey.business.Interview#suspended
     */
    public boolean getSuspended() {
        return suspended;
    }
    /**
     * @see com.bridalix.survey.business.Interview#saveTime
     */
    public long getSaveTime() {
        return saveTime;
    }
    /**
     * @see com.bridalix.survey.business.Interview#redirectUrl
     */
    public String getRedirectUrl() {
        return redirectUrl;
    }
    /**
     * @see com.bridalix.survey.business.Interview#timerStart
     */
    public long getTimerStart() {
        return timerStart;
    }
    /**
     * @see com.bridalix.survey.business.Interview#language
     */
    public String getLanguage() {
        return language;
    }
    /**
     * @see com.bridalix.survey.business.Interview#lastIndex
     */
    public int getLastIndex() {
        return lastIndex;
    }
    /**
     * @see com.bridalix.survey.business.Interview#lastActive
     */
    public long getLastActive() {
        return lastActive;
    }
    /**
     * @see com.bridalix.survey.business.Interview#ended
     */
    public boolean getEnded() {
        return ended;
    }

    /**
     * Finds the first unvisited question starting at question n (1-based).
     * Returns n itself when n is below 2, or -1 when none is left.
     */
    public int findUnsetNear(int n) {
        // Numbers below 2 are returned unchanged, without checking their bit.
        if (n < 2) {
            return n;
        }
        // Converts to the 0-based bit index. The loop always ends because BitSet.get is false past
        // the highest set bit.
        n--;
        while (questionBits.get(n)) {
            n++;
        }
        // Example: with 5 questions and bits 0 to 2 set, n = 2 scans index 1, 2, 3 and returns 4.
        // A scan that reaches 5 or more returns -1.
        if (n >= questions.length) {
            return -1;
        } else {
            return n + 1;
        }
    }
    /**
     * Finds the first unvisited question after the cursor, or -1 when none is left.
     */
    public int findUnsetFromCursor() {
        // Question cursor + 1 is the first one examined.
        int n = cursor;
        while (questionBits.get(n)) {
            n++;
        }
        // -1 only when the scan stops exactly at the question count.
        if (n == questions.length) {
            return -1;
        } else {
            return n + 1;
        }
    }
    /**
     * Finds the first unvisited question after question n, or -1 when none is left.
     */
    public int findUnsetFrom(int n) {
        // n is used as a 0-based index, so the scan starts at question n + 1, after question n.
        while (questionBits.get(n)) {
            n++;
        }
        if (n == questions.length) {
            return -1;
        } else {
            return n + 1;
        }
    }
    /**
     * @see com.bridalix.survey.business.Interview#interviewId
     */
    public long getInterviewId() {
        return interviewId;
    }
    /**
     * <p>
     * If the question already has an interpreted answer slot, return it. Otherwise attempt to load an interpreted answer
     * from the survey.
     * </p>
     * 
     * @param i
     *            index of the question
     * @param s
     *            The survey to load the interpreted question from
     */
    public ItemSlots loadQuestion(int i, Survey s) throws PipingException {
        ItemSlots l = questions[i - 1];
        // The timer restarts even when a cached slot is returned, because it marks when the
        // question was loaded.
        resetTimer();
        if (l != null) {
            return l;
        }
        try {
            // The loaded slot is not stored here. The caller must pass it to setQuestion to keep
            // it.
            return s.getOptionAt(i);
        } catch (PipingException x) {
            // Rethrown with a prefix added to the original message.
            throw new PipingException(StringTable.get(161094) + x.getMessage());
        }
    }
    /**
     * @see com.bridalix.survey.business.Interview#questions
     */
    public ItemSlots[] getQuestions() {
        return questions;
    }
    /**
     * @see com.bridalix.survey.business.Interview#completed
     */
    public boolean getCompleted() {
        return completed;
    }
    /**
     * @see com.bridalix.survey.business.Interview#pageNumber
     */
    public int getPageNumber() {
        return pageNumber;
    }
    /**
     * @see com.bridalix.survey.business.Interview#minIndex
     */
    public int getMinIndex() {
        return minIndex;
    }
    /**
     * @see com.bridalix.survey.business.Interview#maxIndex
     */
    public int getMaxIndex() {
        return maxIndex;
    }
    
    /**
     * @see com.bridalix.survey.business.Interview#surveyId
     */
    public long getSurveyId() {
        return surveyId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Retrieves a cached string by index.
     */
    public String getText(int n) {
        if (texts == null || n >= texts.size()) {
            return null;
        } else {
            return (String) texts.get(n);
        }
    }
    /**
     * @see com.bridalix.survey.business.Interview#history
     */
    public ArrayList getHistory() {
        return history;
    }

    /**
     * @see com.bridalix.survey.business.Interview#modified
     */
    public boolean getModified() {
        return modified;
    }

    /**
     * Mark or unmark a question report
     * 
     * @param questionReportId
     *            identifier of the question report
     * @param x
     *            flag status
     */
    public void setFlag(Long questionReportId, boolean x) throws SurveyException {
        try {
            RespondentDao rd = new RespondentDao();
            rd.removeRespondentFromReport(interviewId, questionReportId.longValue());
            // The flag map is updated only after the store call succeeds, so a failed call leaves
            // it unchanged.
            flags.put(questionReportId, (x) ? Boolean.TRUE : Boolean.FALSE);
        } catch (SurveyException dx) {
            dx.appendDetail(StringTable.get(161058));
            throw dx;
        }
    }

    public void setQuestion(int n, ItemSlots i) {
        // A value of 0 counts as unset, so the first question sets both bounds. Example: setting
        // 5, then 3, then 8 gives a minimum of 3 and a maximum of 8.
        if (minIndex > n || minIndex == 0) {
            minIndex = n;
        }
        if (maxIndex < n || maxIndex == 0) {
            maxIndex = n;
        }
        // i must not be null. Its sort order is set to this interview's id.
        i.setSortOrder(interviewId);
        questions[n - 1] = i;
    }

    /**
     * Adds a question index to the history
     */
    public void recordVisit(int i) {
        // Duplicates are kept. The history checks below read only the last three entries.
        history.add(new Integer(i));
    }

    /**
     * Resets all of the bits, to unanswered
     */
    public void clearAllQuestionBits() {
        // length() is the highest set bit + 1. It shrinks only when that highest bit is cleared,
        // and by then every lower bit is already clear, so the loop stops correctly.
        for (int i = 0; i < questionBits.length(); i++) {
            questionBits.clear(i);
        }
    }

    /**
     * Clears a question answer
     */
    public void clearQuestion(int n) {
        questions[n - 1] = null;
    }

    /**
     * Clears any references from the interview to the question
     * 
     * @param q
     *            the question being removed
     * @param n
     *            index of the question being removed
     * @throws SurveyException
     */
    public void removeQuestion(Question q, int n) throws SurveyException {
        try {
            EssayResponseDao ras = new EssayResponseDao();
            
            // Make sure open ended responses are removed!
            ras.clearOpen(null, q, questions[n-1]);
            clearQuestion(n);
            // Only the last index steps down by one. Lower empty slots are not skipped over.
            if (n == lastIndex) {
                lastIndex -= 1;
            }            
        } catch (SurveyException dx) {
            dx.appendDetail(StringTable.get(161020));
            throw dx;
        }
    }

    /**
     * Checks that two interviews are the same
     * 
     * @param i2
     *            An interview that should have the exact same interviewId if it's the same interview
     * @return True if these represent the same interview
     */
    public boolean isSameInterview(Interview i2) {
        // Only the ids are compared. A null i2 throws NullPointerException.
        if (interviewId == i2.getInterviewId()) {
            return true;
        } else {
            return false;
        }
    }

    public void nextPage() {
        pageNumber += 1;
    }

    /**
     * Saves the interview's responses
     * 
     * @param s
     *            the survey we're in
     */
    public void process(Survey s) throws SurveyException, PipingException {
        try {
            RespondentDao rd = new RespondentDao();
            rd.saveResponses(this,s);
        } catch (SurveyException dx) {
            // The same detail is appended to either failure before it is rethrown.
            dx.appendDetail(StringTable.get(160990));
            throw dx;
        } catch (PipingException px) {
            px.appendDetail(StringTable.get(160990));
            throw px;
        }
    }

    /**
     * Unmark a question report
     * @param flag identifier of the question report
     */
    public void removeFlag(Long flag) throws SurveyException {
        try {
            RespondentDao rd = new RespondentDao();
            // The map entry is removed only after the store call succeeds.
            rd.addRespondentToReport(flag.longValue(), interviewId);

            flags.remove(flag);
        } catch (SurveyException dx) {
            dx.appendDetail(StringTable.get(79497));
            throw dx;
        }
    }

    public void resetRange() {
        // Back to the 0 state that setQuestion treats as an empty range.
        minIndex = 0;
        maxIndex = 0;
    }

    public boolean hasQuestion(int i) {
        // 1-based. Numbers outside 1 to the question count throw.
        return questions[i - 1] != null;
    }

    public boolean getReviewing() {
        return reviewing;
    }

    public void resetTimer() {
        setTimerStart(SystemClock.getCurrentTime());
    }

    /**
     * True when the last three visited question indexes are strictly decreasing.
     */
    public boolean isHistoryDescending() {
        if (history.size() < 3) {
            return false;
        }
        // The three most recent visits, newest first. Example: 7, 5, 2 is descending.
        int n3 = ((Integer) history.get(history.size() - 1)).intValue();
        int n2 = ((Integer) history.get(history.size() - 2)).intValue();
        int n1 = ((Integer) history.get(history.size() - 3)).intValue();
        if (n3 < n2 && n2 < n1) {
            return true;
        }
        return false;
    }

    /**
     * True when the history went down and the last visit went up again.
     */
    public boolean isHistoryTurningUp() {
        if (history.size() < 3) {
            return false;
        }
        int n3 = ((Integer) history.get(history.size() - 1)).intValue();
        int n2 = ((Integer) history.get(history.size() - 2)).intValue();
        int n1 = ((Integer) history.get(history.size() - 3)).intValue();
        // Example: visits 6, 3, 4 went down and then up again, giving true.
        if (n3 > n2 && n2 < n1) {
            return true;
        }
        return false;
    }

    public boolean getTimedOut() {
        return timedOut;
    }

    public void setTimedOut(boolean x) {
        timedOut = x;
    }

    public boolean getFlagged() {
        return flagged;
    }

    public void setFlagged(boolean x) {
        flagged = x;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long x) {
        elapsed = x;
    }
}
