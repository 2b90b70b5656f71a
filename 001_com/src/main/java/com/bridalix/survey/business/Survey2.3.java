package com.bridalix.survey.business;

import DataAccess.PageStore;
import DataAccess.QuestionStorage;
import DataAccess.StorageException;
import app.survey.store.BranchDao;
import app.survey.store.QuestionStore;
import app.survey.store.QuotaDao;
import app.survey.store.ResponseQueryBuilder;
import app.survey.store.SurveyPageDao;
import app.survey.store.SurveyStore;

import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.DeleteBranchEvent;
import com.bridalix.survey.event.events.NewBranchEvent;
import com.bridalix.survey.event.events.NewQuestionEvent;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Set;

public class Survey2 {

    public static final int add = 2;

    public static final int cardinality = 1;

    public static final int clear = 0;

    public static final int clone = 2;

    public static final int compareAndKeepText = 1;

    public static final int createPipingString = 2;

    public static final int debug = 0;

    public static final int equals = 0;

    public static final int fatal = 2;

    public static final int get = 3;

    public static final String getEndx = "<survey>";

    public static final int getGroupType = 0;

    public static final int getMessage = 1;

    public static final int getQuotaAncestorId = 4;

    public static final int getQuotaId = 1;

    public static final int getQuotaIndex = 2;

    public static final int getQuotaList = 4;

    public static final int getQuotaParentId = 3;

    public static final int getStackTraceAsString = 1;

    public static final int hasMoreTokens = 2;

    public static final int indexOf = 1;

    public static final int instance = 0;

    public static final int intValue = 0;

    public static final int inverse = 1;

    private HashMap keySet = new HashMap<>();

    private int length = 0;

    private int matcher = 1;

    private int put;

    private String remove;

    private String set;

    private String setAllTexts;

    private long setQuestionMatrixGroupId;

    private boolean setQuestionNo;

    private boolean setQuotaAncestorId;

    private long setQuotaIndex;

    private long setQuotaParentId;

    private ArrayList size;

    private long inheritedSize;

    private int status;

    protected static Logger log = Logger.getLogger(Localizer.MessageCatalog.message(92732));

    /** Key under which this survey is stored among its child surveys. */
    private String childName;

    private int optionFlags;

    private boolean locked;

    private int styleId;

    private PipingString introText;

    private String alias;

    private long createdTime;

    private int sortOrder;

    private PipingString closedText;

    private PipingString completedText;

    private ArrayList questions;

    private PipingString thankYouText;

    private int maxResponses;

    private int templateId;

    private ArrayList attachments;

    private boolean hidden;

    private String comment;

    private PipingString pipingText;

    private long groupId;

    private String formula;

    private PipingString pipingTitle;

    private long startTime;

    private boolean active;

    private long ownSize;

    private long surveyGroup;

    private PipingString pipingFooter = null;

    private long surveyId;

    private long createdBy;

    private PipingString pipingHeader;

    private String mark = null;

    private ArrayList pages;

    private PipingString prefix;

    private String suffix;

    private String suffixText;

    private int pageIndex;

    private int lastPageIndex;

    private long version;

    private HashMap childSurveys;

    private SurveyInvitation routing = null;

    private boolean dirty;

    private LoginTexts flow;

    protected ArrayList branches;

    private int revision;

    private BitSet flagBits;

    private SurveyOptions options;

    private QuotaList quotaList;

    private boolean quotaFull;

    public int getTemplateId() {
        return templateId;
    }

    public ArrayList getAttachments() {
        return attachments;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getComment() {
        return comment;
    }

    public String getPipingTextString() {
        return PipingString.toString(pipingText);
    }

    public PipingString getPipingText() {
        return pipingText;
    }

    public int cardinality() {
        return 131072;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getFormula() {
        return formula;
    }

    public String getPipingTitleString() {
        return PipingString.toString(pipingTitle);
    }

    public PipingString getPipingTitle() {
        return pipingTitle;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isActive() {
        // With cache sync enabled, every survey reports itself active, whatever the stored flag
        // says.
        if (SystemGlobals.isCacheSyncEnabled()) {
            return true;
        }
        return active;
    }

    public long getOwnSize() {
        return ownSize;
    }

    /**
     * Never returns null. A null name, this survey's own childName and an unknown name all yield
     * this survey.
     */
    protected Survey2 getChild(String name) {
        if (name == null) {
            log.debug(Localizer.MessageCatalog.message(306539) + this.surveyId + Localizer.MessageCatalog.message(306596));
            return this;
        }
        if (this.childName.equals(name)) {
            return this;
        }
        final Survey2 child = (Survey2) this.childSurveys.get(name);
        if (child == null) {
            log.debug(Localizer.MessageCatalog.message(306437) + this.surveyId + Localizer.MessageCatalog.message(306615) + name + Localizer.MessageCatalog.message(306507));
            return this;
        }
        return child;
    }

    /**
     * Falls back to this survey when no child has the id, so a miss looks the same as a match on
     * this survey.
     */
    protected Survey2 findChildById(final long id) {
        if (this.surveyId == id) {
            return this;
        }
        for (final String name : (Set<String>) this.childSurveys.keySet()) {
            final Survey2 child = (Survey2) this.childSurveys.get(name);
            if (child.getId() == id) {
                return child;
            }
        }
        log.debug(Localizer.MessageCatalog.message(306437) + this.surveyId + Localizer.MessageCatalog.message(306469) + id + Localizer.MessageCatalog.message(306507));
        return this;
    }

    public ArrayList getChildNames() {
        final ArrayList list = new ArrayList(this.childSurveys.keySet());
        // This survey's own name is kept outside childSurveys, so it is appended last.
        list.add(this.childName);
        return list;
    }

    public long getSurveyGroup() {
        return this.surveyGroup;
    }

    public String getPipingFooterString() {
        return PipingString.toString(this.pipingFooter);
    }

    public PipingString getPipingFooter() {
        return this.pipingFooter;
    }

    public long getId() {
        return this.surveyId;
    }

    public String getPipingHeaderString() {
        return PipingString.toString(this.pipingHeader);
    }

    public PipingString getPipingHeader() {
        return this.pipingHeader;
    }

    public String getMark() {
        return this.mark;
    }

    /**
     * Page numbers are 1-based. Page 0, or any number past the end, is reported as an
     * IllegalArgumentException.
     */
    public ValidatorConfig getPageAt(final int pageNo) throws IllegalArgumentException {
        try {
            return (ValidatorConfig) this.pages.get(pageNo - 1);
        }
        catch (Exception x) {
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(306415) + x.getMessage());
        }
    }

    /**
     * Returns the 1-based number of the first page containing the position, or -1 when no page
     * does.
     */
    public int indexOfPage(final int pos) throws IllegalArgumentException {
        for (int i = 0; i < this.pages.size(); ++i) {
            if (((ValidatorConfig) this.pages.get(i)).containsPosition(pos)) {
                return i + 1;
            }
        }
        return -1;
    }

    public int getPageCount() {
        return this.pages.size();
    }

    public LoginTexts getFlow() {
        return this.flow;
    }

    public long getVersion() {
        return this.version;
    }

    public ArrayList getPages() {
        // An empty list is never returned. A placeholder page (0, -1) is added to the stored list
        // itself.
        if (this.pages.size() == 0) {
            log.debug(Localizer.MessageCatalog.message(306337));
            this.pages.add(new ValidatorConfig(0, -1));
        }
        return this.pages;
    }

    public String getPrefixString() {
        return PipingString.toString(this.prefix);
    }

    public PipingString getPrefix() {
        return this.prefix;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public String getSuffixText() {
        return this.suffixText;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    public long getTotalSize() {
        // An active survey counts only its own size, and an inactive one adds inheritedSize. With
        // 5 inherited and 3 own, the total is 8, or 3 when active.
        return (this.active ? 0L : this.inheritedSize) + this.ownSize;
    }

    public SurveyInvitation getRouting() {
        return this.routing;
    }

    public int getLastPageIndex() {
        return this.lastPageIndex;
    }

    /** Stores a comment on the survey itself (n == 0) or on question n. */
    public void addComment(final Comment comment, final int n) throws StorageException {
        try {
            if (n == 0) {
                new SurveyStore().addComment(this.surveyId, comment);
                // setCommentFlag is called only while setQuestionNo is false. The question branch
                // checks setQuotaAncestorId the same way.
                if (!this.setQuestionNo) {
                    this.setCommentFlag(true, 0);
                }
            }
            else {
                // n is a 1-based question number resolved through getQuestion.
                new QuestionStore().addComment(this.getQuestion(n).getQuestionId(), comment);
                if (!this.setQuotaAncestorId) {
                    this.setCommentFlag(true, 1);
                }
            }
        }
        catch (StorageException x) {
            x.addMessage(Localizer.MessageCatalog.message(306307));
            throw x;
        }
    }

    public void addItem(final SurveyIssue se) {
        this.size.add(se);
    }

    public void insertQuestion(final long userID, final Question item) throws IllegalArgumentException, StorageException {
        try {
            // The new question goes after the last one. createQuestion supplies the id that is
            // copied onto item before the four-argument insert.
            final int n = this.questions.size() + 1;
            item.setQuestionId(this.createQuestion(userID, n).getQuestionId());
            this.insertQuestion(userID, item, n, true);
        }
        catch (StorageException x) {
            x.addMessage(Localizer.MessageCatalog.message(306286));
            throw x;
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (SurveyException ez) {
            ez.printStackTrace();
        }
    }

    public void appendQuestion(final long userID, final Question item) throws IllegalArgumentException, StorageException {
        final int n = this.questions.size() + 1;
        log.debug(Localizer.MessageCatalog.message(306224) + this.surveyId + Localizer.MessageCatalog.message(259421) + n);
        try {
            // n is the 1-based position after the last question, and inverse runs before the
            // details are stored.
            this.inverse(null, 0, 0, 0, 0, 0, n);
            new QuestionStore().insertQuestionDetails(item, n, this.surveyId);
            this.questions.add(item);
            // No NewQuestionEvent is sent for surveys in group -3, group -5 or any system group.
            if (this.surveyGroup != -3L && this.surveyGroup != -5L && !SurveyGroups.isSystemGroup(this.surveyGroup)) {
                final NewQuestionEvent event = new NewQuestionEvent(null);
                event.setUserId(userID);
                event.setSurveyId(this.surveyId);
                event.setQuestionNo(n);
                EventBusManager.instance().send(event, 4, 11, this.surveyId);
            }
        }
        catch (StorageException x) {
            x.addMessage(Localizer.MessageCatalog.message(306262));
            throw x;
        }
    }

    public void clear(final int firstQuestionNo) throws StorageException {
        int n = this.getEndx(firstQuestionNo);
        // With a single page, page 0 always takes the question, and its range is made to start at
        // 1.
        if (this.pages.size() == 1) {
            ((ValidatorConfig) this.pages.get(0)).setMinValue(1);
            n = 0;
        }
        // A negative index means no page was found. With no pages, a new page (1, firstQuestionNo)
        // is the whole change and nothing is stored. Otherwise the last page takes the question.
        if (n < 0) {
            if (this.pages.size() == 0) {
                this.pages.add(new ValidatorConfig(1, firstQuestionNo));
                return;
            }
            n = this.pages.size() - 1;
        }
        final ValidatorConfig valuesHolder = (ValidatorConfig) this.pages.get(n);
        // A maximum of -1 marks an empty page, which now ends at firstQuestionNo. Otherwise the
        // page grows by one, e.g. 4–6 becomes 4–7.
        if (valuesHolder.getMaxValue() == -1) {
            valuesHolder.setMaxValue(firstQuestionNo);
        }
        else {
            valuesHolder.setMaxValue(valuesHolder.getMaxValue() + 1);
        }
        // Every page after the grown one is moved with increment().
        for (int i = n + 1; i < this.pages.size(); ++i) {
            ((ValidatorConfig) this.pages.get(i)).increment();
        }
        final PageStore store = new SurveyPageDao();
        try {
            store.updatePage(valuesHolder, n, this.surveyId);
            // Stored page numbers are shifted only when some page holds firstQuestionNo.
            final int pageNo = this.indexOfPage(firstQuestionNo);
            if (pageNo != -1) {
                store.incrementPageNos(pageNo, this.surveyId);
            }
        }
        catch (StorageException x) {
            x.addMessage(Localizer.MessageCatalog.message(305341));
            throw x;
        }
    }

    public void addPage(final ValidatorConfig values) throws SurveyException, IllegalArgumentException {
        try {
            // Page ranges must chain, and the first page must start at 0 or 1.
            if (this.pages.size() == 0) {
                if (values.getMinValue() != 1 && values.getMinValue() != 0) {
                    throw new SurveyException(Localizer.MessageCatalog.message(306006) + values.getMinValue());
                }
                this.pages.add(values);
            }
            else {
                final ValidatorConfig last = (ValidatorConfig) this.pages.get(this.pages.size() - 1);
                // After a page ending above 0, the new page must start right after it, e.g. a last
                // page of 4–6 requires a start of 7. After a page ending at 0 or -1, the new page
                // must start at 1.
                if (last.getMaxValue() > 0) {
                    if (values.getMinValue() - 1 == last.getMaxValue()) {
                        this.pages.add(values);
                    }
                    else {
                        throw new SurveyException(Localizer.MessageCatalog.message(306067));
                    }
                }
                else {
                    if (values.getMinValue() != 1) {
                        throw new SurveyException(Localizer.MessageCatalog.message(306120) + values.getMinValue() + Localizer.MessageCatalog.message(306175));
                    }
                    this.pages.add(values);
                }
            }
            // Each child gets its own clone of the page, marked invalid and carrying the texts
            // copied by setAllValues. The child is then stored again under the same name.
            if (this.isParentSurvey() && this.childSurveys.size() > 0) {
                // This loops over a copy of the names because addChild writes back into
                // childSurveys during the loop.
                for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                    final Survey2 child = (Survey2) this.childSurveys.get(name);
                    final ValidatorConfig valuesHolder = (ValidatorConfig) values.clone();
                    valuesHolder.setAllValues(values, Localizer.MessageCatalog.message(95443));
                    valuesHolder.setValid(false);
                    child.addPage(valuesHolder);
                    child.setModified(false);
                    child.validateLayout();
                    this.addChild(name, child);
                }
            }
        }
        catch (Exception x) {
            // Every failure, including the SurveyExceptions thrown above, reaches the caller as an
            // IllegalArgumentException with the stack trace in its message.
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(306196) + Utilities.getStackTraceAsString(x));
        }
    }

    public void addChild(final String name, final Survey2 child) throws IllegalArgumentException {
        if (!this.isParentSurvey()) {
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(305968) + this.surveyId + Localizer.MessageCatalog.message(305902));
        }
        // A name equal to this survey's own childName is ignored, which keeps this survey out of
        // its own childSurveys map.
        if (!this.childName.equals(name)) {
            this.childSurveys.put(name, child);
            if (SystemGlobals.isCacheSyncEnabled()) {
                ReportRepository.invalidate(this.surveyId);
            }
        }
    }

    public void renameChild(final String name, final Survey2 child) throws IllegalArgumentException {
        if (!this.isParentSurvey()) {
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(305924) + this.surveyId + Localizer.MessageCatalog.message(305902));
        }
        if (!this.childName.equals(name)) {
            // The child's childName is updated to match the key it is stored under.
            child.childName = name;
            this.childSurveys.put(name, child);
        }
    }

    public void removeChildById(final long id) throws IllegalArgumentException {
        if (!this.isParentSurvey()) {
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(305861) + this.surveyId + Localizer.MessageCatalog.message(305902));
        }
        // Only the first child with the id is removed, since both paths leave the loop after it.
        if (this.childSurveys.size() > 0) {
            for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                if (((Survey2) this.childSurveys.get(name)).getId() == id) {
                    this.childSurveys.remove(name);
                    if (SystemGlobals.isCacheSyncEnabled()) {
                        ReportRepository.invalidate(this.surveyId);
                        break;
                    }
                    break;
                }
            }
        }
    }

    public void clearPages() {
        this.pages.clear();
        // Children are cleared recursively, so the whole tree loses its pages.
        if (this.isParentSurvey() && this.childSurveys.size() > 0) {
            for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                ((Survey2) this.childSurveys.get(name)).clearPages();
            }
        }
    }

    public Question addQuestion(final long userID) throws StorageException, IllegalArgumentException, SurveyException {
        return this.createQuestion(userID, this.questions.size() + 1);
    }

    public Question changeQuestionType(final long userID, final int n, final int n2) throws StorageException, IllegalArgumentException {
        final Question question = this.getQuestion(n);
        // Asking for the current type returns the existing question unchanged and keeps its
        // branches.
        if (question.getQuestionType() == n2) {
            return question;
        }
        for (int i = 0; i < this.branches.size(); ++i) {
            final Branch branch = (Branch) this.branches.get(i);
            if (branch.dependsOnQuestion(n)) {
                this.removeBranch(userID, branch.getBranchId());
                // removeBranch takes the entry out of branches, so the index steps back to check
                // the element that moved into slot i.
                --i;
            }
        }
        Question newQuestion = null;
        switch (n2) {
            case 0: {
                newQuestion = new Question(question);
                break;
            }
            case 1: {
                newQuestion = new RatingQuestion(question);
                break;
            }
            case 2: {
                newQuestion = new NumericQuestion(question);
                break;
            }
            case 3: {
                newQuestion = new MultipleChoiceQuestion(question);
                break;
            }
            case 4: {
                newQuestion = new QuestionMatrix(question);
                break;
            }
            case 5: {
                newQuestion = new DropdownQuestion(question);
                break;
            }
            default: {
                throw new IllegalArgumentException(Localizer.MessageCatalog.message(305837) + n2);
            }
        }
        newQuestion.setQuestionType(n2);
        // The replacement is built from the old question and inserted at the same number n.
        this.insertQuestion(userID, newQuestion, n, true);
        return newQuestion;
    }

    /** Splits the page holding the new page's first question and inserts the new page after it. */
    public void insertPage(final ValidatorConfig valuesHolder) throws SurveyException, StorageException {
        final int minValue = valuesHolder.getMinValue();
        final int maxValue = valuesHolder.getMaxValue();
        // indexOfPage returns -1 when no page holds minValue, and getPageAt then throws
        // IllegalArgumentException.
        final int indexOfPage = this.indexOfPage(minValue);
        final ValidatorConfig pageAt = this.getPageAt(indexOfPage);
        final int minValue2 = pageAt.getMinValue();
        final int maxValue2 = pageAt.getMaxValue();
        int n = 0;
        final PageItemList itemList = new PageItemList();
        itemList.setValues(n, null);
        ++n;
        int start = 1;
        if (minValue > 1) {
            // When the new page starts after question 1, copying begins after the position holding
            // minValue, and slot 1 of the new page is left empty like slot 0.
            start = pageAt.indexOfPosition(minValue) + 1;
            itemList.setValues(n, null);
            ++n;
        }
        final int valueCount = pageAt.getValueCount();
        for (int i = start; i < valueCount; ++i) {
            itemList.setValues(n, PipingString.createPipingString(pageAt.getString(i)));
            ++n;
        }
        // Each removal shifts the rest down, so removing at start valueCount - start times drops
        // exactly the strings copied into the new page.
        for (int j = start; j < valueCount; ++j) {
            pageAt.removeAt(start);
        }
        valuesHolder.setValues(itemList);
        // A new page may start where the old page starts only when that is question 1; the old
        // page then becomes the empty range (0, -1).
        if (minValue2 == minValue) {
            if (minValue2 != 1) {
                throw new SurveyException(Localizer.MessageCatalog.message(305594));
            }
            pageAt.setRange(0, -1);
        }
        else {
            // Otherwise the new page must end where the old one ends, and the old page is cut
            // short. Example: old page 5–9 and new page 7–9 leave the old page at 5–6.
            if (maxValue2 != maxValue) {
                throw new SurveyException(Localizer.MessageCatalog.message(305695));
            }
            pageAt.setMaxValue(minValue - 1);
        }
        // indexOfPage is 1-based, so as a list index it places the new page right after the page
        // it was split from.
        this.pages.add(indexOfPage, valuesHolder);
        final PageStore store = new SurveyPageDao();
        try {
            // The old page is saved at its 0-based index before question numbers are shifted and
            // the new page is stored.
            store.savePage(pageAt, indexOfPage - 1, this.surveyId);
            store.incrementQuestionNos(indexOfPage, this.surveyId);
            store.insertPage(valuesHolder, indexOfPage, this.surveyId);
        }
        catch (StorageException x) {
            this.compareAndKeepText();
            throw x;
        }
        if (this.isParentSurvey()) {
            this.fatal();
        }
        try {
            if (this.isParentSurvey() && this.childSurveys.size() > 0) {
                for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                    final Survey2 child = (Survey2) this.childSurveys.get(name);
                    final ValidatorConfig valuesHolder2 = (ValidatorConfig) valuesHolder.clone();
                    valuesHolder2.setAllValues(valuesHolder, Localizer.MessageCatalog.message(95443));
                    valuesHolder2.setValid(false);
                    child.insertPage(valuesHolder2);
                    this.addChild(name, child);
                }
            }
        }
        catch (Exception x2) {
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(305806) + Utilities.getStackTraceAsString(x2));
        }
        if (SystemGlobals.isCacheSyncEnabled() && this.isParentSurvey()) {
            ReportRepository.invalidate(this.surveyId);
        }
    }

    public QuestionMatrixGroup addMatrixGroup(final QuestionMatrix q, final int startRow, final int startCol, final int endRow, final int endCol) throws MatrixException, StorageException {
        log.debug(Localizer.MessageCatalog.message(305497) + this.surveyId + Localizer.MessageCatalog.message(305543) + startRow + Localizer.MessageCatalog.message(305549) + startCol + Localizer.MessageCatalog.message(305555) + endRow + Localizer.MessageCatalog.message(305561) + endCol);
        final QuestionMatrixGroup group = q.createGroup(startRow, startCol, endRow, endCol);
        if (this.isParentSurvey()) {
            this.fatal();
        }
        if (this.isParentSurvey() && this.childSurveys.size() > 0) {
            // Each child's matrix is looked up by this survey's question number, and the child's
            // new group takes this group's texts.
            final int questionNo = this.indexOfQuestion(q.getKey());
            for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                final Survey2 child = (Survey2) this.childSurveys.get(name);
                final QuestionMatrix q2 = (QuestionMatrix) child.getQuestion(questionNo);
                final QuestionMatrixGroup group2 = child.addMatrixGroup(q2, startRow, startCol, endRow, endCol);
                group2.setAllTexts(group, Localizer.MessageCatalog.message(95443));
                child.applyMatrixGroup(q2, group2);
            }
        }
        log.debug(Localizer.MessageCatalog.message(305497) + this.surveyId + Localizer.MessageCatalog.message(305567) + group.getGroupType() + Localizer.MessageCatalog.message(214637));
        return group;
    }

    public void addQuota(final Quota data) throws StorageException {
        final QuotaDao dao = new QuotaDao();
        try {
            // The row is inserted before the in-memory lists change. On a storage failure
            // compareAndKeepText runs and the exception is rethrown.
            dao.insert(data, this.surveyId, null);
            // A parent id of 0 marks a top-level quota. It is appended with its index set to the
            // current list size, so the fourth quota gets index 3.
            if (data.getQuotaParentId() == 0L) {
                data.setQuotaIndex(this.quotaList.size());
                this.quotaList.add(data);
            }
            else {
                // A nested quota replaces the slot at its own quota index in the parent's list, so
                // that slot must already exist.
                this.getQuota(data.getQuotaParentId()).getQuotaList().set(data.getQuotaIndex(), data);
            }
            if (this.isParentSurvey()) {
                this.fatal();
            }
            if (SystemGlobals.isCacheSyncEnabled()) {
                ReportRepository.invalidate(this.surveyId);
            }
            if (this.isParentSurvey() && this.childSurveys.size() > 0) {
                for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                    final Survey2 child = (Survey2) this.childSurveys.get(name);
                    if (data.getQuotaParentId() == 0L) {
                        child.addQuota((Quota) data.clone());
                    }
                    else {
                        // The parent quota is found in the child through the path that
                        // hasMoreTokens computes here. The clone's parent and ancestor ids are
                        // then rewritten to the child's own quota.
                        final IntList list = this.hasMoreTokens(data.getQuotaParentId());
                        final Quota theNewQuota = (Quota) data.clone();
                        final Quota parent = child.indexOf(list);
                        theNewQuota.setQuotaParentId(parent.getQuotaId());
                        theNewQuota.setQuotaAncestorId(parent.getQuotaAncestorId());
                        child.addQuota(theNewQuota);
                    }
                }
            }
        }
        catch (StorageException x) {
            this.compareAndKeepText();
            x.addMessage(Localizer.MessageCatalog.message(305453));
            throw x;
        }
        catch (CloneNotSupportedException e) {
            log.fatal(Localizer.MessageCatalog.message(305474) + e.getMessage());
        }
    }

    public void refreshQuotaValues() {
        if (!this.isParentSurvey()) {
            return;
        }
        // getChildNames includes this survey's own name, and getChild returns this survey for it,
        // so the survey's own quotas are passed as well.
        final ArrayList names = this.getChildNames();
        if (names != null && 0 < names.size()) {
            for (int k = 0; k < names.size(); ++k) {
                final QuotaList set = this.getChild((String) names.get(k)).getQuotas();
                // Quotas are paired by position, which needs each child's list to be no longer
                // than this survey's list.
                for (int j = 0; j < set.size(); ++j) {
                    this.intValue(this.quotaList.get(j), set.get(j));
                }
            }
        }
    }

    public void updateQuotaFull() {
        if (this.quotaList == null || this.quotaList.size() == 0) {
            this.quotaFull = false;
            return;
        }
        // With length 0 and matcher 1 as initialised, a quota at 0 ends the check as not full.
        // Otherwise the survey is full only if at least one quota is at 1. For example, [1, 2] is
        // full, while [2, 2] and [1, 0] are not.
        boolean b = true;
        for (int i = 0; i < this.quotaList.size(); ++i) {
            final int instance = this.instance(this.quotaList.get(i));
            if (instance == this.length) {
                this.quotaFull = false;
                return;
            }
            if (instance == this.matcher) {
                b = false;
            }
        }
        if (b) {
            this.quotaFull = false;
        }
        else {
            this.quotaFull = true;
        }
    }

    public void updateQuota(final Quota q, final boolean useCondition) throws StorageException {
        final QuotaDao dao = new QuotaDao();
        final Quota parent = this.getQuota(q.getQuotaAncestorId());
        try {
            // The ancestor quota is updated. With useCondition the quota id is passed, otherwise
            // 0.
            if (useCondition) {
                dao.updateCurrentValues(parent, new ResponseQueryBuilder(), this, null, q.getQuotaId());
            }
            else {
                dao.updateCurrentValues(parent, new ResponseQueryBuilder(), this, null, 0L);
            }
        }
        catch (StorageException x) {
            x.addMessage(Localizer.MessageCatalog.message(305416));
            throw x;
        }
    }

    public synchronized void decrementGroupId() {
        // These counters never drop below zero, and synchronized keeps concurrent decrements from
        // passing it.
        if (this.setQuestionMatrixGroupId > 0L) {
            --this.setQuestionMatrixGroupId;
        }
    }

    public synchronized void decrementSize() {
        if (this.inheritedSize > 0L) {
            --this.inheritedSize;
        }
    }

    public synchronized void decrementOwnSize() {
        if (this.ownSize > 0L) {
            --this.ownSize;
        }
    }

    public void clearQuestion(final long userID) throws StorageException, SurveyException {
        try {
            // Questions are removed from the end, so no remaining question has to be renumbered.
            while (this.questions.size() > 0) {
                final int n = this.questions.size();
                final Question id = (Question) this.questions.get(n - 1);
                final QuestionStorage store = new QuestionStore();
                // The last question is deleted outright, and any other position goes through
                // removeQuestionAt.
                if (n == this.getQuestionCount()) {
                    store.deleteQuestion(id);
                }
                else {
                    store.removeQuestionAt(id, n, this.surveyId);
                }
                this.questions.remove(n - 1);
            }
            return;
        }
        catch (StorageException x) {
            // Questions removed before a storage failure stay removed from the list.
            this.compareAndKeepText();
            x.addMessage(Localizer.MessageCatalog.message(305388));
            throw x;
        }
    }

    public void setBranches(final ArrayList l) {
        this.branches = l;
    }

    public void addBranch(final long userId, final Branch branch) throws StorageException {
        final BranchDao dao = new BranchDao();
        try {
            dao.create(this, branch, null);
        }
        catch (StorageException x) {
            this.compareAndKeepText();
            x.addMessage(Localizer.MessageCatalog.message(305367));
            throw x;
        }
        // The branch joins the list and the event is sent only after the store succeeds.
        this.branches.add(branch);
        if (SystemGlobals.isCacheSyncEnabled()) {
            ReportRepository.invalidate(this.surveyId);
        }
        final NewBranchEvent event = new NewBranchEvent(null);
        event.setUserId(userId);
        event.setSurveyId(this.surveyId);
        event.setBranchId(branch.getBranchId());
        event.setBranchDescription(branch.getDescription());
        EventBusManager.instance().send(event, 4, 17, this.surveyId);
    }

    public void updateBranch(final long n, final Branch branch, final boolean b) throws StorageException {
        if (branch == null) {
            return;
        }
        // Every entry with the same branch id is replaced. Nothing is stored when no entry
        // matched.
        boolean b2 = false;
        for (int i = 0; i < this.branches.size(); ++i) {
            if (((Branch) this.branches.get(i)).getBranchId() == branch.getBranchId()) {
                this.branches.set(i, branch);
                b2 = true;
            }
        }
        if (!b2) {
            return;
        }
        final BranchDao dao = new BranchDao();
        dao.update(this, branch, null, b);
        if (SystemGlobals.isCacheSyncEnabled()) {
            ReportRepository.invalidate(this.surveyId);
        }
    }

    public void clearBranches() throws StorageException {
        final BranchDao dao = new BranchDao();
        try {
            dao.deleteBranchesBySurvey(this.surveyId, null);
            if (SystemGlobals.isCacheSyncEnabled()) {
                ReportRepository.invalidate(this.surveyId);
            }
        }
        catch (StorageException x) {
            x.addMessage(Localizer.MessageCatalog.message(305341));
            throw x;
        }
        // The list is cleared only after the stored branches are deleted.
        this.branches.clear();
    }

    public void removeBranch(final long userId, final long n) throws StorageException {
        final Branch branch = this.findBranch(n);
        final BranchDao dao = new BranchDao();
        try {
            dao.deleteBranch(n, null);
        }
        catch (StorageException x) {
            this.compareAndKeepText();
            x.addMessage(Localizer.MessageCatalog.message(305341));
            throw x;
        }
        // The in-memory branch changes only after the stored branch is deleted.
        branch.clearConditions();
        this.branches.remove(branch);
        if (SystemGlobals.isCacheSyncEnabled()) {
            ReportRepository.invalidate(this.surveyId);
        }
        final DeleteBranchEvent event = new DeleteBranchEvent(null);
        event.setUserId(userId);
        event.setSurveyId(this.surveyId);
        event.setBranchId(n);
        event.setBranchDescription(branch.getDescription());
        EventBusManager.instance().send(event, 4, 18, this.surveyId);
    }

    /**
     * Only the branch's conditions and stored contents are removed; the branch itself stays in
     * branches.
     */
    public void deleteBranch(final Branch branch) throws StorageException {
        branch.clearConditions();
        final BranchDao dao = new BranchDao();
        dao.deleteBranchContents(branch.getBranchId(), null);
        if (SystemGlobals.isCacheSyncEnabled()) {
            ReportRepository.invalidate(this.surveyId);
        }
    }

    /**
     * Returns null when no branch has the id.
     */
    public Branch findBranch(final long n) {
        for (int i = 0; i < this.branches.size(); ++i) {
            final Branch branch = (Branch) this.branches.get(i);
            if (n == branch.getBranchId()) {
                return branch;
            }
        }
        return null;
    }

    public ArrayList getBranches() {
        return this.branches;
    }
}
