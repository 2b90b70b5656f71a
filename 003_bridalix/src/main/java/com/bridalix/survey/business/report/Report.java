/*
 * Holds one survey report in memory: its ordered elements, optional filters, texts, export options
 * and runtime state such as generation progress, generation flags, cached question attributes and
 * named long values. The save, delete, move and update methods write the change through
 * ReportElementDB or ReportFilterDB. They also store a fresh lastUpdated timestamp through
 * ReportDB, rerun validate against the survey's current questions, and refresh the report through
 * CacheManager when enterprise features are on. Plain setters and the append methods change memory
 * only. validate needs surveyId to name a survey that SurveyManager2 can load, and every
 * persisting edit calls it.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.report.databean.ReportDataBean;
import com.bridalix.survey.constants.DelimitedExportConstants;
import com.bridalix.survey.database.ReportDB;
import com.bridalix.survey.database.ReportElementDB;
import com.bridalix.survey.database.ReportFilterDB;
import com.bridalix.survey.database.ReportQuestionLabelDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.LongKeyMap;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import lombok.SneakyThrows;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A Report is a collection of ReportElements.
 */

public class Report implements Cloneable {
    protected static Logger log = Logger
            .getLogger("com.bridalix.survey.business.report.Report");

    /**
     * Starting value of recalculatingPeriode for each new report; this class only stores and
     * returns it.
     */
    public static final long DEFAULT_RECALCULATING_PERIODE = 5;

    /**
     * Value of contentType that isRawContentType tests for; contentType starts at 0, so a new
     * report counts as raw until setContentType changes it.
     */
    public static final int CONTENT_TYPE_RAW = 0;

    /**
     * Value of status that a new report has, since status starts at 0; this class only stores and
     * returns status.
     */
    public static final int STATUS_DRAFT = 0;

    /**
     * Value of contentType that isHtmlContentType tests for.
     */
    public static final int CONTENT_TYPE_HTML = 1;

    public static final int STATUS_COMPLETE = 1;

    /**
     * getProgress returns this when no progress entry exists, and setProgress caps stored values
     * one below it, so a stored entry never reaches it.
     */
    public static final int MAX_PROGRESS = 100;

    private ReportDataBean dataBean;

    /**
     * Changed only through setDirty and read only through isDirty; no other method here touches
     * it.
     */
    private boolean dirty;

    /**
     * Starts true; only setCacheOn changes it.
     */
    private boolean cacheOn = true;

    private String description;

    /**
     * Ordered list of ReportElement objects; list positions are the indexes used by getElement,
     * deleteElement and the move methods.
     */
    private ArrayList elements = new ArrayList();

    /**
     * Set true by addElement, appendFilter, setFilterList, the delete and update methods other
     * than updateElementAttributes, by clone, and by validate when it rewrites an element's
     * question list; appendElement, setElementList and the move methods leave it alone.
     */
    private boolean empty;

    /**
     * Stays null until appendFilter or setFilterList supplies a list, so code reading it directly
     * must allow for null.
     */
    private ArrayList filters;

    private String footer;

    private String header;

    private String heading;

    private boolean includeIncomplete;

    private boolean showTOC = true;

    private String name;

    private long recalculatingPeriode = DEFAULT_RECALCULATING_PERIODE;

    private long reportId;

    private long surveyId;

    // Timestamp for last filter modification
    private long lastModified;

    private boolean flagged;

    private long validatedAt;

    // Timestamp for last report modification
    private long lastUpdated;

    /**
     * Set only through the protected setter and reported by toDebugString.
     */
    private boolean filtersInProcess;

    // Is true if all elements and filters are valid
    private boolean valid;

    private String language;

    private long createdDate;

    private long createdBy;

    /**
     * Built once in initLocaleAndZone from the locale at that time; setLocale later does not
     * rebuild it, so the two can disagree unless setDateFormat is also called.
     */
    private SimpleDateFormat dateFormat;

    private TimeZone timeZone;

    private Locale locale;

    /**
     * Null until setStyleSheet is called.
     */
    private ReportTexts styleSheet;

    /**
     * Maps option keys to string values; the constructor fills it with the defaults from
     * setDefaultOptions.
     */
    private CloneableStringMap options;

    private PortalTemplate formatInfo;

    private long mainReportId;
    
    private long parentReportId;
    
    /**
     * Maps a question number to the ReportAttributes cached for it; read by getCachedEntry and
     * storeQuestionLabel and deep-copied by clone.
     */
    private LongKeyMap cache;

    /**
     * Maps string keys to Long values for getValue, putValue, removeValue and findValueKey; clone
     * gives the copy an empty map.
     */
    private HashMap values;

    /**
     * Maps the int passed as element to a Double percent; an absent key means no progress is
     * tracked for it.
     */
    private LongKeyMap progress;

    /**
     * Maps the int passed as element to a Boolean; setAllGenerated fills keys 1, 2, 4 and 6.
     */
    private LongKeyMap generated;

    /**
     * Maps the int passed as element to a Boolean failure flag; an absent key reads as not failed.
     */
    private LongKeyMap generationFailures;

    private int contentType;

    private int status;

    /**
     * Identity hash code and construction time joined by an underscore, set once in the
     * constructor; toDebugString prints it so log lines can tell report objects apart.
     */
    private String instanceId;

    /**
     * Creates every map and the data bean before the option defaults are written, because
     * setDefaultOptions writes through setOption into options. The id stays 0 and the style sheet
     * null until set.
     */
    public Report() {
        dataBean = new ReportDataBean();
        cache = new LongKeyMap();
        values = new HashMap();

        progress = new LongKeyMap();
        generationFailures = new LongKeyMap();
        generated = new LongKeyMap();
        options = new CloneableStringMap();

        initLocaleAndZone();
        setDefaultOptions();

        // For example an identity hash of 12345 and a clock of 1700000000000 give
        // "12345_1700000000000".
        instanceId = System.identityHashCode(this) + "_"
                + System.currentTimeMillis();
    }

    /**
     * Runs the no-argument constructor first, so the default options and maps exist before the id
     * is stored.
     */
    public Report(long id) {
        this();
        this.reportId = id;
    }

    /**
     * Locale is fixed to US and the zone taken from the JVM default; the date/time formatter uses
     * the SHORT style for both date and time, and the factory result is cast to SimpleDateFormat.
     */
    private void initLocaleAndZone() {
        locale = Locale.US;
        timeZone = TimeZone.getDefault();
        dateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, locale);

    }

    /**
     * Produces an unsaved copy. reportId, the parent and main ids and all three timestamps are
     * zeroed, values and dataBean start fresh, and empty is true. Elements, filters, cached
     * attributes, options and the style sheet are cloned one by one, and styleSheet must be
     * non-null for this. The progress and generated maps are copied. The failure map, dateFormat,
     * locale, timeZone, formatInfo and instanceId are copied by reference through Object.clone.
     * Changes to those objects show up in both reports.
     */
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies every field, including name, surveyId, status and the texts; the
        // lines below then replace the fields that need their own copy or a reset.
        Report clone = (Report) super.clone();
        clone.reportId = 0;
        clone.styleSheet = (ReportTexts)this.styleSheet.clone();
        clone.options = (CloneableStringMap)this.options.clone();
        clone.elements = this.cloneElements();
        clone.cache = this.cloneCache();
        clone.progress = this.progress.copy();
        clone.generated = this.generated.copy();
        clone.filters = this.cloneFilters();
        clone.values = new HashMap();
        clone.dataBean = new ReportDataBean();
        clone.empty = true;
        clone.parentReportId = 0;
        clone.mainReportId = 0;

        clone.lastModified = 0;
        clone.validatedAt = 0;
        clone.lastUpdated = 0;
        return clone;
    }

    /**
     * Activating stores 0 percent so isProgressing turns true at once; deactivating removes the
     * entry, so getProgress then returns MAX_PROGRESS.
     */
    public void setProgressActive(int element, boolean active) {
        if (active) {
            progress.put(element, new Double(0));
        } else {
            progress.remove(element);
        }
    }

    /**
     * Negative input is stored as 1 and input of 100 or more as 99, so a stored value is never
     * negative and never MAX_PROGRESS; for example setProgress(e, 150) stores 99 and
     * setProgress(e, -5) stores 1. Only deactivating the entry makes getProgress reach 100.
     */
    public void setProgress(int element, double percent) {
        if (percent < 0) {
            percent = 1;
        } else if (percent >= MAX_PROGRESS) {
            percent = MAX_PROGRESS - 1;
        }
        progress.put(element, new Double(percent));
    }

    /**
     * True only when an entry exists and is at least 0; values written by setProgress and
     * setProgressActive are never negative, so in practice any entry counts as in progress.
     */
    public boolean isProgressing(int element) {
        Double percent = (Double)progress.get(element);
        if (percent == null) {
            return false;
        }
        return percent.doubleValue() >= 0;
    }

    /**
     * Stores an explicit flag, so false is kept as an entry; clearGenerationFailures is the way to
     * drop all entries.
     */
    public void setGenerationFailed(int element, boolean failed) {
        generationFailures.put(element, new Boolean(failed));
    }

    public boolean hasGenerationFailed(int element) {
        Boolean result = (Boolean)generationFailures.get(element);
        if (result == null) {
            return false;
        }
        return result.booleanValue();
    }

    public void clearGenerationFailures() {
        generationFailures.clear();
    }

    /**
     * An absent entry yields MAX_PROGRESS (100), so an untracked element reads as finished; a
     * tracked one yields 0 to 99.
     */
    public double getProgress(int element) {
        Double percent = (Double)progress.get(element);
        if (percent == null) {
            return MAX_PROGRESS;
        }
        return percent.doubleValue();
    }

    public boolean isHtmlContentType() {
        return contentType == CONTENT_TYPE_HTML;
    }

    public boolean isRawContentType() {
        return contentType == CONTENT_TYPE_RAW;
    }

    /**
     * Returns the live map, so changes made by the caller show up in this report.
     */
    public LongKeyMap getCache() {
        return cache;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setCacheOn(boolean cacheOn) {
        this.cacheOn = cacheOn;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Adds to memory only; unlike addElement it does not set empty, and it does not touch the
     * database or run validate.
     */
    public void appendElement(ReportElement element) {
        elements.add(element);
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setIncludeIncomplete(boolean includeIncomplete) {
        this.includeIncomplete = includeIncomplete;
    }

    private void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOption(String key, String value) {
        options.put(key, value);
    }

    public void setRecalculatingPeriode(long recalculatingPeriode) {
        this.recalculatingPeriode = recalculatingPeriode;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public void setValidatedAt(long validatedAt) {
        this.validatedAt = validatedAt;
    }

    public void setValid(boolean isValid) {
        this.valid = isValid;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean getCacheOn() {
        return cacheOn;
    }

    public String getDescription() {
        return description;
    }

    /**
     * An index out of range becomes an IllegalArgumentException carrying the original message.
     */
    public ReportElement getElement(int index) {
        try {
            return (ReportElement)elements.get(index);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Report.getElement():\n"
                    + e.toString());
        }
    }

    public int getElementCount() {
        return elements.size();
    }

    /**
     * Returns the live list, so callers that change it bypass the database and validate.
     */
    public ArrayList getElementList() {
        return elements;
    }

    /**
     * Out-of-range indexes become IllegalArgumentException; the filter list must already exist,
     * because a null list is not handled here.
     */
    public ReportFilter getFilter(int index) {
        try {
            return (ReportFilter)filters.get(index);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Report.getFilter():\n"
                    + e.toString());
        }
    }

    /**
     * Returns 0 while the filter list is null, so callers can loop over filters without a null
     * check.
     */
    public int getFilterCount() {
        if (filters != null) {
            return filters.size();
        }

        return 0;
    }

    /**
     * May return null when no filter was ever added or set.
     */
    public ArrayList getFilterList() {
        return filters;
    }

    public String getFooter() {
        return footer;
    }

    public String getHeader() {
        return header;
    }

    public String getHeading() {
        return heading;
    }

    public boolean getIncludeIncomplete() {
        return includeIncomplete;
    }

    /** Should TOC be shown in the report */
    public boolean getShowTOC() {
        return showTOC;
    }

    /** Should TOC be shown in the report */
    public void setShowTOC(boolean showTOC) {
        this.showTOC = showTOC;
    }

    /**
     * Returns null when nothing is cached for that question number.
     */
    public ReportAttributes getCachedEntry(long questionNumber) {
        return (ReportAttributes)cache.get(questionNumber);
    }

    public void putCachedEntry(long questionNumber,
                               ReportAttributes attributes) {
        cache.put(questionNumber, attributes);
    }

    /**
     * Updates lastUpdated in memory only, then stores the cached attributes for that question,
     * which can be null when nothing is cached. A PersistenceException gets this method added to
     * its trace and is rethrown.
     */
    public void storeQuestionLabel(long question) throws PersistenceException {
        try {
            updateLastUpdated();
            ReportQuestionLabelDB db = new ReportQuestionLabelDB();
            db.storeQuestionLabel(reportId, question, getCachedEntry(question));
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.storeQuestionLabel()");
            throw e;
        }
    }

    protected long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    /**
     * A missing key yields an empty string rather than null, so callers such as buildExportOptions
     * can call equals on the result directly.
     */
    public String getOption(String key) {
        String result = options.get(key);
        if (result == null) {
            result = "";
        }
        return result;
    }

    public CloneableStringMap getOptions() {
        return options;
    }

    public long getRecalculatingPeriode() {
        return recalculatingPeriode;
    }

    public long getReportId() {
        return reportId;
    }

    /**
     * Returns the size of the report in bytes
     */
    public int getSize() {
        // Returns 51200 for every report; element count and content are not measured.
        return 50 * 1024;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public long getValidatedAt() {
        return validatedAt;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Adds to memory and sets empty; unlike saveNewElement it writes nothing to the database.
     */
    public void addElement(ReportElement element) {
        elements.add(element);
        this.setEmpty(true);
    }

    @SneakyThrows
    public void saveNewElement(ReportElement element) {
        try {
            // Add element to the report and insert the new element in the database.
            addElement(element);
            ReportElementDB db = new ReportElementDB();
            // Passes the list size after the add, so a report that had two elements passes 3 for
            // the new one.
            db.create(element, elements.size(), reportId);

            // Update report
            updateLastUpdatedPersisted();
            // Runs after the timestamp is stored, so the element is checked against the survey's
            // current question count before the cache refresh.
            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.addElementPersistent()");
            throw e;
        }
    }

    /**
     * Creates the list with room for 5 on first use. One timestamp is given to the filter through
     * setSurveyId and also stored as lastModified, so both carry the same value.
     */
    public void appendFilter(ReportFilter filter) {
        if (filters == null) {
            filters = new ArrayList(5);
        }
        filters.add(filter);

        // Set new timestamp for filter modification
        long filterTimestamp = TimeUtil.getLongTime();
        filter.setSurveyId(filterTimestamp);

        this.setLastModified(filterTimestamp);
        this.setEmpty(true);
    }

    /**
     * The filter is appended in memory and stamped before the insert, so a failed insert leaves it
     * in the list. After the insert, the survey loaded through the system user is marked as having
     * report filters.
     */
    @SneakyThrows
    public void saveNewFilter(ReportFilter filter) {
        try {
            // Add filter to the report and insert the new filter in the database.
            appendFilter(filter);
            ReportFilterDB db = new ReportFilterDB();
            db.create(filter, reportId);
            SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId)
                    .setHasReportFilters(true);

            // Update report
            this.updateLastUpdatedPersisted();
            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.addFilterPersistent()");
            throw e;
        }
    }

    /**
     * Recomputes the valid flag of each element and filter and of the report against the survey
     * named by surveyId. It starts from valid and clears it as soon as any element or filter
     * fails, returning the final flag. Elements that stand for all questions get a full question
     * list written back. It is called after every persisting edit in this class.
     */
    public boolean validate() {
        // Loads the survey through the system user, so the check does not depend on who triggered
        // the edit.
        SurveyProxy survey = SurveyManager2.getSurvey(SystemGlobals
                .getSystemUser(), surveyId);
        int questionCount = survey.getQuestionCount();

        // The report starts valid; only a failing element or filter below clears it, and the loops
        // never set it back to true.
        setValid(true);

        // loop report elements and check them
        for (int i = 0; i < elements.size(); i++) {
            ReportElement element = (ReportElement)elements.get(i);
            IntegerList questions = element.getQuestionNumbers();

            element.setValid(true);

            boolean allQuestions = false;
            boolean onlyMinusOneRef = false;
            if (element.getAllQuestions() == true) {
                allQuestions = true;
            }

            // A list holding exactly one negative number is treated as the all-questions marker,
            // in the same way as the all-questions flag.
            if (allQuestions == false && element.getQuestionNumbers() != null
                    && element.getQuestionNumbers().size() == 1
                    && element.getQuestionNumbers().get(0) < 0) {
                allQuestions = true;
                onlyMinusOneRef = true;
            }

            // If gather all questions then set question array with all question.
            // But only if the stored numbers differ from all questions
            if (allQuestions == true) {
                // For example a survey of 4 questions builds the list 1, 2, 3, 4.
                questions = new IntegerList();
                for (int j = 1; j <= questionCount; j++) {
                    questions.add(new Integer(j));
                }
                // The stored list is replaced only when it is null, has a different length, or is
                // the negative marker; a list of the right length is kept as it is. A replacement
                // also sets empty.
                if (element.getQuestionNumbers() == null
                        || element.getQuestionNumbers().size() != questionCount
                        || onlyMinusOneRef) {
                    element.setQuestionNumbers(questions);
                    setEmpty(true);
                }
                element.setAllQuestions(true);
            } else if (element.getQuestionNumbers().size() > questionCount) {
                // Reached when an element is not marked as all-questions; its question list must
                // then be non-null, and one longer than the survey's question count (for example 6
                // numbers for 5 questions) makes it invalid.
                log
                    .debug("Report.checkValid(): ReoportElement '"
                            + element.getName()
                            + "' in Report '"
                            + getName()
                            + "' is invalid - array with question numbers ("
                            + element.getQuestionNumbers().size()
                            + ") is bigger than "
                            + "question count ("
                            + questionCount + ")");
                element.setValid(false);
            } else {
                // Each number is compared with the question count, so with 5 questions the list 2,
                // 7 fails on 7. The loop keeps going after a failure and logs every number that is
                // too large.
                for (int j = 0; j < questions.size(); j++) {
                    if (questions.get(j) > questionCount) {
                        log.debug("Report.checkValid(): ReoportElement '"
                                + element.getName() + "' in Report '"
                                + getName() + "' is invalid - question no ("
                                + questions.get(j)
                                + ") is bigger than question count ("
                                + questionCount + ")");
                        element.setValid(false);
                    }
                }
            }

            // cross tab
            if (element.getReportType(3)) {
                // Counts the resolved list, so an all-questions element passes this check only in
                // a survey of exactly two questions.
                if (questions.size() != 2) {
                    log.debug("Report.checkValid(): ReportElemement '"
                            + element.getName() + "' in Report '" + getName()
                            + "' is invalid - element contains cross tab, but "
                            + "number of questions is " + questions.size());
                    element.setValid(false);
                } else {
                    try {
                        int questionNo1 = questions.get(0);
                        int questionNo2 = questions.get(1);

                        // Both numbers are checked against the question count again before
                        // getQuestionAt is called; if either is too large the element is invalid
                        // without any lookup.
                        if (questionNo1 <= survey.getQuestionCount()
                                && questionNo2 <= survey.getQuestionCount()) {
                            Question question1 = survey
                                    .getQuestionAt(questionNo1);
                            Question question2 = survey
                                    .getQuestionAt(questionNo2);

                            // A cross tab is invalid if one of the questions is of these types
                            if (question1.getQuestionType() == Question.QUESTION_MATRIX
                                    || question1.getQuestionType() == Question.QUESTION_NUMERIC
                                    || question1.getQuestionType() == Question.QUESTION_NO_TYPE
                                    || question2.getQuestionType() == Question.QUESTION_MATRIX
                                    || question2.getQuestionType() == Question.QUESTION_NUMERIC
                                    || question2.getQuestionType() == Question.QUESTION_NO_TYPE) {
                                element.setValid(false);
                            }
                        } else {
                            log.debug("Report.checkValid(): ReportElemement '"
                                    + element.getName() + "' in Report '"
                                    + getName() + "' is invalid - question "
                                    + questionNo1 + " or question "
                                    + questionNo2 + " does not exist in survey");
                            element.setValid(false);
                        }
                    } catch (IllegalArgumentException e) {
                        // Any IllegalArgumentException from the list reads or question lookups
                        // marks the element invalid instead of ending the whole check.
                        log.debug("Report.checkValid(): ReportElemement '"
                                + element.getName() + "' in Report '"
                                + getName()
                                + "' is invalid - IllegalArgumentException: \n"
                                + e.toString());
                        element.setValid(false);
                    }
                }
            }

            // One invalid element is enough to make the whole report invalid.
            if (element.getValid() == false) {
                setValid(false);
            }
        }

        // loop report filter and check them
        if (filters != null) {
            // The question list is fetched once and reused to find the question of every condition
            // in every filter.
            ArrayList questionList = survey.getQuestions();

            for (int i = 0; i < filters.size(); i++) {
                ReportFilter filter = (ReportFilter)filters.get(i);
                ArrayList conditions = filter.getQuestions();
                // A filter without a condition list is set valid. One with conditions is only ever
                // set invalid here, so its earlier flag stays as it was when every condition
                // passes.
                if (conditions == null) {
                    filter.setValid(true);
                } else {
                    // Each condition is looked up by question id. A missing question or a
                    // condition that does not fit its question marks the filter invalid, and the
                    // loop carries on to log the remaining conditions.
                    for (int j = 0; j < conditions.size(); j++) {
                        QuestionCondition qCondition = (QuestionCondition)conditions
                                .get(j);
                        Question question = Utilities.findQuestionById(questionList,
                                qCondition.getQuestionId());
                        if (question == null) {
                            log.debug("Report.checkValid(): ReportFilter '"
                                    + filter.getFilterName() + "' in Report '"
                                    + getName()
                                    + "' is invalid - question has been deleted"
                                    + ", filter condition '"
                                    + qCondition.getConditionName()
                                    + " will automatically be deleted");
                            filter.setValid(false);
                        } else if (QuestionCondition.isValidCondition(
                                qCondition, question) == false) {
                            log.debug("Report.checkValid(): ReportFilter '"
                                    + filter.getFilterName() + "' in Report '"
                                    + getName() + "' is invalid "
                                    + "- filter condition '"
                                    + qCondition.getConditionName()
                                    + " is invalid");
                            filter.setValid(false);
                        }
                    }
                }

                // A single invalid filter makes the report invalid, even when all elements passed.
                if (filter.getValid() == false) {
                    setValid(false);
                }
            }
        }

        return isValid();
    }

    /**
     * The stored timestamp is written first, then the database rows are removed, and only after
     * that the memory list. A PersistenceException from the delete leaves the in-memory elements
     * unchanged, and the exception is rethrown with this method added to its trace.
     */
    public void deleteAllElements() throws PersistenceException {
        try {
            updateLastUpdatedPersisted();
            ReportElementDB db = new ReportElementDB();
            db.deleteAll(reportId);
            elements.clear();
            this.setEmpty(true);
            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.deleteAllElements()");
            throw e;
        }
    }

    /**
     * lastModified is renewed even when there are no filters, so the filter timestamp changes on
     * every call; validate and the cache refresh also run in both cases.
     */
    public void deleteAllFilters() throws PersistenceException {
        try {
            updateLastUpdatedPersisted();
            setLastModified(TimeUtil.getLongTime());

            if (filters != null) { // Not all report has filters
                ReportFilterDB db = new ReportFilterDB();
                db.deleteAll(reportId);
                filters.clear();
            }

            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
            // Set after the cache refresh, so it is skipped when an exception is thrown earlier in
            // the method.
            setEmpty(true);
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.deleteAllFilters()");
            throw e;
        }
    }

    /**
     * Removes flags for this report id through ReportFilterDB, passing null as the second
     * argument; the in-memory report is not changed.
     */
    protected void deleteAllFlags() throws PersistenceException {
        try {
            ReportFilterDB db = new ReportFilterDB();
            db.deleteAllFlags(reportId, null);
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.deleteAllFlags()");
            throw e;
        }
    }

    /**
     * The stored timestamp is written before the index is checked, so a bad index still changes
     * lastUpdated and then surfaces as an IllegalArgumentException.
     */
    @SneakyThrows
    public void deleteElement(int index) {
        try {
            updateLastUpdatedPersisted();

            // delete in database
            ReportElementDB db = new ReportElementDB();
            // Fetched before the database call, so an out-of-range index fails before anything is
            // deleted.
            ReportElement e = (ReportElement)elements.get(index);
            db.delete(e, index, reportId);

            // delete from report
            elements.remove(index);
            this.setEmpty(true);
            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Report.deleteElement():\n"
                    + e.toString());
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.deleteElement()");
            throw e;
        }
    }

    /**
     * Same order as deleteElement: timestamps first, then the database delete, then removal from
     * the list. It needs an existing filter list, because a null list is not handled here.
     */
    @SneakyThrows
    public void deleteFilter(int index) {
        try {
            updateLastUpdatedPersisted();
            setLastModified(TimeUtil.getLongTime());

            // delete in database
            ReportFilterDB db = new ReportFilterDB();
            ReportFilter f = (ReportFilter)filters.get(index);
            db.delete(f);

            // delete from report
            filters.remove(index);

            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
            setEmpty(true);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Report.deleteFilter():\n"
                    + e.toString());
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.deleteFilter()");
            throw e;
        }
    }

    /**
     * Replaces the list reference without copying, marking empty, writing to the database or
     * running validate.
     */
    public void setElementList(ArrayList elements) {
        this.elements = elements;
    }

    /**
     * Stores the caller's list as it is and renews lastModified, marking the report empty; nothing
     * is written to the database.
     */
    public void setFilterList(ArrayList filters) {
        this.filters = filters;

        // Set new timestamp for filter modification
        setLastModified(TimeUtil.getLongTime());
        this.setEmpty(true);
    }

    /**
     * Moves an element down in the list
     */
    @SneakyThrows
    public void moveElementDown(int index) {
        try {
            updateLastUpdatedPersisted();
            // Swaps positions index and index + 1, for example 2 and 3; both are fetched before
            // the database move, so calling this on the last element fails with
            // IllegalArgumentException and nothing is moved.
            ReportElement moveDownElement = (ReportElement)elements.get(index);
            ReportElement moveUpElement = (ReportElement)elements
                    .get(index + 1);
            ReportElementDB db = new ReportElementDB();
            db
                    .move(moveUpElement.getReportElementId(),
                            moveDownElement.getReportElementId());
            elements.set(index, moveUpElement);
            elements.set(index + 1, moveDownElement);
            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Report.moveElementDown():\n"
                    + e.toString());
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.moveElementDown()");
            throw e;
        }
    }

    /**
     * Moves an element up in the list
     */
    @SneakyThrows
    public void moveElementUp(int index) {
        try {
            updateLastUpdatedPersisted();
            // Swaps positions index - 1 and index; index 0 fails on the lookup before the database
            // move and becomes an IllegalArgumentException.
            ReportElement moveDownElement = (ReportElement)elements.get(index
                    - 1);
            ReportElement moveUpElement = (ReportElement)elements.get(index);
            ReportElementDB db = new ReportElementDB();
            db
                    .move(moveUpElement.getReportElementId(),
                            moveDownElement.getReportElementId());
            elements.set(index - 1, moveUpElement);
            elements.set(index, moveDownElement);
            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Report.moveElementUp():\n"
                    + e.toString());
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.moveElementUp()");
            throw e;
        }
    }

    /**
     * Updates an existing element
     */
    @SneakyThrows
    public void updateElement(ReportElement element) {
        try {
            updateLastUpdatedPersisted();
            ReportElementDB db = new ReportElementDB();
            db.update(element, reportId);
            // Marks the report empty after the database update, which updateElementAttributes does
            // not do.
            this.setEmpty(true);
            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.updateElement()");
            throw e;
        }
    }

    /**
     * Updates the attributes of an existing element
     */
    @SneakyThrows
    public void updateElementAttributes(ReportElement element) {
        try {
            updateLastUpdatedPersisted();
            ReportElementDB db = new ReportElementDB();
            // Stores the element's attributes, passing null as the first argument; unlike
            // updateElement this leaves the empty flag alone.
            db.updateAttributes(null, element, reportId);
            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.updateElementAttributes()");
            throw e;
        }
    }

    /**
     * Updates an existing filter
     */
    @SneakyThrows
    public void updateFilter(ReportFilter filter) {
        try {
            updateLastUpdatedPersisted();
            // The filter is restamped through setSurveyId and lastModified renewed with the same
            // value before the database update, just as appendFilter does for new filters.
            long filterTimestamp = TimeUtil.getLongTime();
            filter.setSurveyId(filterTimestamp);
            setLastModified(filterTimestamp);

            ReportFilterDB db = new ReportFilterDB();
            db.update(filter);
            validate();

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshReport(reportId);
            }
            setEmpty(true);
        } catch (PersistenceException e) {
            e.addMethodCallTrace("Report.updateFilter()");
            throw e;
        }
    }

    /**
     * The bean is created fresh in the constructor and again for each clone, so a copy starts
     * without the data of its source.
     */
    public ReportDataBean getDataBean() {
        return dataBean;
    }

    public ReportTexts getStyleSheet() {
        return styleSheet;
    }

    public void setStyleSheet(ReportTexts styleSheet) {
        this.styleSheet = styleSheet;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public long getMainReportId() {
        return mainReportId;
    }

    public long getParentReportId() {
        return parentReportId;
    }

    public void setMainReportId(long mainReportId) {
        this.mainReportId = mainReportId;
    }

    public void setParentReportId(long parentReportId) {
        this.parentReportId = parentReportId;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Changes only the in-memory value; updateLastUpdatedPersisted also writes it through
     * ReportDB.
     */
    protected void updateLastUpdated() {
        lastUpdated = TimeUtil.getLongTime();
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * The new time is set in memory before the write, and a write failure is only logged, so
     * callers carry on with memory and database possibly out of step.
     */
    protected void updateLastUpdatedPersisted() {
        lastUpdated = TimeUtil.getLongTime();
        try {
            ReportDB db = new ReportDB();
            db.setLastModifiedTimestamp(reportId, lastUpdated);
        } catch (PersistenceException e) {
            log
                    .warn("Report.updateLastUpdatedTimestampPersisted(): Unable "
                            + "to store the timestamp\n"
                            + Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * A missing key yields 0, the same as a stored 0.
     */
    public long getValue(String key) {
        Long value = (Long)values.get(key);
        if (value == null)
            return 0;
        else
            return value;
    }

    /**
     * Values come back in HashMap iteration order, which has no fixed relation to insertion order.
     */
    public Long[] getValues() {
        Long[] longValues = new Long[values.size()];
        longValues = (Long[])values.values().toArray(longValues);
        return longValues;
    }

    public void clearValues() {
        values.clear();
    }

    public void putValue(String key, long value) {
        values.put(key, new Long(value));
    }

    /**
     * Removes the key found for that value; when no key holds it, findValueKey returns null and
     * removing a null key changes nothing unless a null key was stored.
     */
    public void removeValue(long value) {
        String key = findValueKey(value);
        values.remove(key);
    }

    /**
     * Scans every key in turn; when several keys hold the same value, which one is returned
     * depends on HashMap iteration order. Returns null when no key matches.
     */
    public String findValueKey(long value) {
        String[] keys = new String[values.size()];
        keys = (String[])values.keySet().toArray(keys);

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Long longValue = (Long)values.get(key);
            if (longValue != null && longValue.longValue() == value) {
                return key;
            }
        }

        return null;
    }

    /**
     * ArrayList.clone copies only the list, so each slot is then replaced by the filter's own
     * clone and no filter object is shared with the source. A null list stays null.
     */
    private ArrayList cloneFilters() throws CloneNotSupportedException {
        if (filters == null) {
            return null;
        }

        ArrayList clone = (ArrayList)filters.clone();

        for (int i = 0; i < clone.size(); i++) {
            ReportFilter filter = (ReportFilter)clone.get(i);
            clone.set(i, filter.clone());
        }

        return clone;
    }

    /**
     * Keys come back from keySet as Long objects, as the cast expects; each ReportAttributes value
     * is cloned so the copy can change its cache without affecting this report.
     */
    private LongKeyMap cloneCache() throws CloneNotSupportedException {
        if (cache == null) {
            return null;
        }

        LongKeyMap clone = new LongKeyMap(cache.size());
        Iterator iter = cache.keySet().iterator();
        while (iter.hasNext()) {
            long key = ((Long)iter.next()).longValue();
            ReportAttributes value = (ReportAttributes)cache.get(key);
            clone.put(key, (ReportAttributes)value.clone());
        }

        return clone;
    }

    /**
     * Same approach as cloneFilters: a shallow list copy whose entries are then replaced by
     * element clones.
     */
    private ArrayList cloneElements() throws CloneNotSupportedException {
        if (elements == null) {
            return null;
        }

        ArrayList clone = (ArrayList)elements.clone();

        for (int i = 0; i < clone.size(); i++) {
            ReportElement element = (ReportElement)clone.get(i);
            clone.set(i, element.clone());
        }

        return clone;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedBy(long creator) {
        this.createdBy = creator;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public PortalTemplate getFormatInfo() {
        return formatInfo;
    }

    public void setFormatInfo(PortalTemplate i) {
        this.formatInfo = i;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int type) {
        this.contentType = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean newFlagged) {
        this.flagged = newFlagged;
    }

    /**
     * Writes the defaults over those keys only; other keys in options are kept. buildExportOptions
     * compares against these same values written a second time, so changing a default here also
     * needs the matching check there.
     */
    public void setDefaultOptions() {
        setOption("rd_includeAtributes", "false");
        setOption("rd_includeMissing", "false");
        setOption("rd_includeInviteeId", "false");
        setOption("rd_includeInviteeEmail", "false");
        setOption("rd_includeInviteeName", "false");

        setOption("rd_encoding", DelimitedExportConstants.characterEncoding);
        setOption("rd_dataDelimiter", ",");
        setOption("rd_respondentDelimiter", "");
        setOption("rd_newLineAfterRespondent", "true");
        setOption("rd_replDataDelimiter", ".");
        setOption("rd_replRespDelimiter", "");
        setOption("rd_includeTexts", "true");
        setOption("rd_textEnclosedBy", "\"");
        setOption("rd_textEnclosedByReplace", "'");

        setOption("rd_headingRespondentId",
                DelimitedExportConstants.respondentIdHeading);
        setOption("rd_headingStartDate",
                DelimitedExportConstants.startDateHeading);
        setOption("rd_headingCompletedDate",
                DelimitedExportConstants.completedDateHeading);
        setOption("rd_headingLanguageCode",
                DelimitedExportConstants.languageCodeHeading);
        setOption("rd_headingInviteeId",
                DelimitedExportConstants.inviteeIdHeading);
        setOption("rd_headingInviteeEmail",
                DelimitedExportConstants.inviteeEmailHeading);
        setOption("rd_headingInviteeName",
                DelimitedExportConstants.inviteeNameHeading);
        setOption("rd_headingQuestion", DelimitedExportConstants.questionHeading);
        setOption("rd_headingUseQuestionText",
                DelimitedExportConstants.useQuestionTextHeading);
        setOption("rd_headingQTextOn1stColOnly",
                DelimitedExportConstants.questionTextOnFirstColumnHeading);
        setOption("rd_headingInText", DelimitedExportConstants.inTextHeading);
        setOption("rd_headingOption", DelimitedExportConstants.choiceHeading);
        setOption("rd_headingOther", DelimitedExportConstants.otherHeading);
        setOption("rd_headingRow", DelimitedExportConstants.rowHeading);
        setOption("rd_headingCol", DelimitedExportConstants.colHeading);
        setOption("rd_headingFreeText", DelimitedExportConstants.freeTextHeading);

        setOption("rd_multChoiceColType", "1");
        setOption("rd_valueHeadingMax", "25");
    }

    /**
     * Returns a list with questions that is used in this report 
     */
    public IntegerList getQuestionNumbersUsed() {
        // Joins the question numbers of every element in list order and then sorts the result;
        // each element must have a non-null question list for this to run.
        IntegerList questions = new IntegerList();

        // loop elements
        for (int i = 0; i < getElementCount(); i++) {
            ReportElement element = getElement(i);
            questions.addAll(element.getQuestionNumbers());
        }

        questions.sort();

        return questions;
    }

    public boolean isFiltersInProcess() {
        return filtersInProcess;
    }

    protected void setFiltersInProcess(boolean filtersInProcess) {
        this.filtersInProcess = filtersInProcess;
    }

    /**
     * True only when the data bean counts at least one respondent and the report has at least one
     * element.
     */
    public boolean hasData() {
        return getDataBean().getTotalRespondentCount() > 0
                && elements.size() > 0;
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Only the locale field changes; dateFormat keeps the formatter built for the earlier locale.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public CloneableStringMap buildExportOptions() {
        CloneableStringMap mapOptions = new CloneableStringMap();

        // Only options that differ from the defaults are put to mapOptions
        if (getOption("rd_includeAtributes").equals("false") == false) {
            // Each check compares the current value with its default from setDefaultOptions, so a
            // report with every default gives an empty map, and one whose data delimiter is ";"
            // gives a map with only rd_dataDelimiter set to ";".
            mapOptions.put("rd_includeAtributes",
                    getOption("rd_includeAtributes"));
        }
        if (getOption("rd_includeMissing").equals("false") == false) {
            mapOptions.put("rd_includeMissing", getOption("rd_includeMissing"));
        }
        if (getOption("rd_includeInviteeId").equals("false") == false) {
            mapOptions.put("rd_includeInviteeId",
                    getOption("rd_includeInviteeId"));
        }
        if (getOption("rd_includeInviteeEmail").equals("false") == false) {
            mapOptions.put("rd_includeInviteeEmail",
                    getOption("rd_includeInviteeEmail"));
        }
        if (getOption("rd_includeInviteeName").equals("false") == false) {
            mapOptions.put("rd_includeInviteeName",
                    getOption("rd_includeInviteeName"));
        }
        if (getOption("rd_encoding").equals(
                DelimitedExportConstants.characterEncoding) == false) {
            mapOptions.put("rd_encoding", getOption("rd_encoding"));
        }
        if (getOption("rd_dataDelimiter").equals(",") == false) {
            mapOptions.put("rd_dataDelimiter", getOption("rd_dataDelimiter"));
        }
        // getOption returns an empty string for a missing key, so a removed key counts the same as
        // this empty default and is left out.
        if (getOption("rd_respondentDelimiter").equals("") == false) {
            mapOptions.put("rd_respondentDelimiter",
                    getOption("rd_respondentDelimiter"));
        }
        if (getOption("rd_newLineAfterRespondent").equals("true") == false) {
            mapOptions.put("rd_newLineAfterRespondent",
                    getOption("rd_newLineAfterRespondent"));
        }
        if (getOption("rd_replDataDelimiter").equals(".") == false) {
            mapOptions.put("rd_replDataDelimiter",
                    getOption("rd_replDataDelimiter"));
        }
        if (getOption("rd_replRespDelimiter").equals("") == false) {
            mapOptions.put("rd_replRespDelimiter",
                    getOption("rd_replRespDelimiter"));
        }
        if (getOption("rd_includeTexts").equals("true") == false) {
            mapOptions.put("rd_includeTexts", getOption("rd_includeTexts"));
        }
        if (getOption("rd_textEnclosedBy").equals("\"") == false) {
            mapOptions.put("rd_textEnclosedBy", getOption("rd_textEnclosedBy"));
        }
        if (getOption("rd_textEnclosedByReplace").equals("'") == false) {
            mapOptions.put("rd_textEnclosedByReplace",
                    getOption("rd_textEnclosedByReplace"));
        }
        if (getOption("rd_headingRespondentId").equals(
                DelimitedExportConstants.respondentIdHeading) == false) {
            mapOptions.put("rd_headingRespondentId",
                    getOption("rd_headingRespondentId"));
        }
        if (getOption("rd_headingStartDate").equals(
                DelimitedExportConstants.startDateHeading) == false) {
            mapOptions.put("rd_headingStartDate",
                    getOption("rd_headingStartDate"));
        }
        if (getOption("rd_headingCompletedDate").equals(
                DelimitedExportConstants.completedDateHeading) == false) {
            mapOptions.put("rd_headingCompletedDate",
                    getOption("rd_headingCompletedDate"));
        }
        if (getOption("rd_headingLanguageCode").equals(
                DelimitedExportConstants.languageCodeHeading) == false) {
            mapOptions.put("rd_headingLanguageCode",
                    getOption("rd_headingLanguageCode"));
        }
        if (getOption("rd_headingInviteeId").equals(
                DelimitedExportConstants.inviteeIdHeading) == false) {
            mapOptions.put("rd_headingInviteeId",
                    getOption("rd_headingInviteeId"));
        }
        if (getOption("rd_headingInviteeEmail").equals(
                DelimitedExportConstants.inviteeEmailHeading) == false) {
            mapOptions.put("rd_headingInviteeEmail",
                    getOption("rd_headingInviteeEmail"));
        }
        if (getOption("rd_headingInviteeName").equals(
                DelimitedExportConstants.inviteeNameHeading) == false) {
            mapOptions.put("rd_headingInviteeName",
                    getOption("rd_headingInviteeName"));
        }
        if (getOption("rd_headingQuestion").equals(
                DelimitedExportConstants.questionHeading) == false) {
            mapOptions.put("rd_headingQuestion",
                    getOption("rd_headingQuestion"));
        }
        if (getOption("rd_headingUseQuestionText").equals(
                DelimitedExportConstants.useQuestionTextHeading) == false) {
            mapOptions.put("rd_headingUseQuestionText",
                    getOption("rd_headingUseQuestionText"));
        }
        if (getOption("rd_headingQTextOn1stColOnly").equals(
                DelimitedExportConstants.questionTextOnFirstColumnHeading) == false) {
            mapOptions.put("rd_headingQTextOn1stColOnly",
                    getOption("rd_headingQTextOn1stColOnly"));
        }
        if (getOption("rd_headingInText").equals(
                DelimitedExportConstants.inTextHeading) == false) {
            mapOptions.put("rd_headingInText", getOption("rd_headingInText"));
        }
        if (getOption("rd_headingOption").equals(
                DelimitedExportConstants.choiceHeading) == false) {
            mapOptions.put("rd_headingOption", getOption("rd_headingOption"));
        }
        if (getOption("rd_headingOther").equals(
                DelimitedExportConstants.otherHeading) == false) {
            mapOptions.put("rd_headingOther", getOption("rd_headingOther"));
        }
        if (getOption("rd_headingRow").equals(
                DelimitedExportConstants.rowHeading) == false) {
            mapOptions.put("rd_headingRow", getOption("rd_headingRow"));
        }
        if (getOption("rd_headingCol").equals(
                DelimitedExportConstants.colHeading) == false) {
            mapOptions.put("rd_headingCol", getOption("rd_headingCol"));
        }
        if (getOption("rd_headingFreeText").equals(
                DelimitedExportConstants.freeTextHeading) == false) {
            mapOptions.put("rd_headingFreeText",
                    getOption("rd_headingFreeText"));
        }
        if (getOption("rd_multChoiceColType").equals("1") == false) {
            mapOptions.put("rd_multChoiceColType",
                    getOption("rd_multChoiceColType"));
        }
        // Values are compared as strings, so "025" counts as different from "25" and is included.
        if (getOption("rd_valueHeadingMax").equals("25") == false) {
            mapOptions.put("rd_valueHeadingMax", getOption("rd_valueHeadingMax"));
        }

        return mapOptions;
    }

    /**
     * Stores an explicit flag, so false is kept as an entry; isGenerated treats that and a missing
     * entry alike.
     */
    public void setGenerated(int element, boolean flag) {
        generated.put(element, new Boolean(flag));
    }

    // Formats: 1 = html, 2 = pdf, 4 = raw data, 6 = spss
    public void setAllGenerated(boolean flag) {
        // Only these four keys are written; other keys already in the map keep their flags.
        generated.put(1L, new Boolean(flag));
        generated.put(2L, new Boolean(flag));
        generated.put(4L, new Boolean(flag));
        generated.put(6L, new Boolean(flag));
    }

    /**
     * A missing entry reads as false.
     */
    public boolean isGenerated(int element) {
        Boolean result = (Boolean)generated.get(element);
        if (result == null) {
            return false;
        }
        return result.booleanValue();
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Reports status for keys 1, 2, 4 and 6 of the progress, failure and generated maps; it calls
     * hasData, so the data bean must be present, which holds after the constructor and clone.
     */
    public String toDebugString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("id=");
        buffer.append(getReportId());
        buffer.append(", name=[");
        buffer.append(getName());
        buffer.append("],");
        // The survey id is appended with no label, straight after the name.
        buffer.append(getSurveyId());
        buffer.append(", isValid=");
        buffer.append(this.isValid());
        buffer.append(", hasData=");
        buffer.append(this.hasData());
        buffer.append(", isEmpty=");
        buffer.append(this.isEmpty());
        buffer.append(", isFileGenerationInProgress: html=");
        buffer.append(isProgressing(1));
        buffer.append(",pdf=");
        buffer.append(isProgressing(2));
        buffer.append(",raw=");
        buffer.append(isProgressing(4));
        buffer.append(",spss=");
        buffer.append(isProgressing(6));
        buffer.append(", isFiltersInProcess=");
        buffer.append(this.isFiltersInProcess());
        buffer.append(", hasFileGenerationError: html=");
        buffer.append(hasGenerationFailed(1));
        buffer.append(",pdf=");
        buffer.append(hasGenerationFailed(2));
        buffer.append(",raw=");
        buffer.append(hasGenerationFailed(4));
        buffer.append(",spss=");
        buffer.append(hasGenerationFailed(6));
        buffer.append(", isReportGeneratedAndIsToBePresented: html=");
        buffer.append(isGenerated(1));
        buffer.append(",pdf=");
        buffer.append(isGenerated(2));
        buffer.append(",raw data=");
        buffer.append(isGenerated(4));
        buffer.append(",spss=");
        buffer.append(isGenerated(6));
        buffer.append(", objId=");
        buffer.append(getInstanceId());
        return buffer.toString();
    }
}
