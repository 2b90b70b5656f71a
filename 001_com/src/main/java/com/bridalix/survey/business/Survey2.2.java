package com.bridalix.survey.business;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Survey with piping texts and validation state. When it is a parent, matrix edits are repeated on
 * each child survey in childSurveys. The child's question is found by the parent's question
 * number.
 */
public class Survey2 {
    /**
     * The bit modes are read by getBitSet. 1 builds a new set on every call. 2 builds one only
     * when none is stored and then reuses it. Any other mode returns whatever set is stored, which
     * may be null.
     */
    public static final int BIT_MODE_KEEP = 2;
    public static final int BIT_MODE_NONE = 0;
    public static final int STATE_CLOSED = 2;
    public static final int STATE_OPEN = 1;
    public static final int VALIDATE_ALL = 0;
    public static final int FLAG_PRIMARY = 0;
    public static final int SCOPE_ALL = 2;
    public static final int BIT_MODE_FIXED = 3;
    public static final int STATE_NEW = 0;
    public static final int VALIDATE_PIPING = 1;
    public static final int ORDER_RANDOM = 2;
    public static final int ORDER_FIXED = 0;
    public static final int BIT_MODE_RENEW = 1;
    protected static Logger log = Logger.getLogger(Localizer.MessageCatalog.get(92732));
    private ReferenceRemover context;
    private HashMap<String, String> texts = new HashMap<String, String>();
    private HashMap<String, Boolean> changedFlags = new HashMap<String, Boolean>();

    private SurveyInvitation dataStore = null;
    private String jsonText;
    private String category;
    private boolean autoFlag;
    private boolean closedFlag;
    private int columnCount;
    private String defaultText;
    private String description;
    private int kind;
    private int height;
    private int repeatCount;
    private int levelNo;
    private String notes;
    private String skipCondition;
    private String emptyText;
    private String labelText;
    private PipingString arrayPiping;
    private String nullOrEmptyText;
    private int order;
    private PipingString header2;
    private int sortOrder;
    private PipingString header;
    private PipingString footer;
    private boolean logic_active;
    private String alias;
    private String startText;
    private boolean skipEnabled;
    private PipingString intro;
    private PipingString skipPiping;
    private PipingString label;
    private PipingString caption2 = null;
    private int upperLimit;
    private PipingString trimPiping;
    private PipingString valuePiping;
    private PipingString warnPiping;
    private PipingString extraPiping;
    private PipingString hint;
    private PipingString introPiping;
    private String groupLabel;
    private String footnote;
    private String codeText;
    private String formula;
    private String caption;
    private int valueCount;
    private String altText;
    private String filterText;
    private String keyword = null;
    private int oldQuestionNo;
    private ArrayList sizeList;
    private boolean started;
    private PipingString filterPiping;
    private BitSet selectedBitSet;
    private boolean active;
    private ArrayList branches;
    private boolean branchesChanged;
    private boolean primaryFlag;
    private String newQuestionNo;

    protected ArrayList branches3;
    private int bitMode;
    private BitSet bitSet;
    private ArrayList questions;

    private int counter;
    private boolean deleted;

    private boolean loaded;

    private HashMap childSurveys;

    private PipingDetailsRegistry matcher;
    private QuotaList quotaList;
    private long inheritedSize;
    private long baseVersion;

    private String quotaValue;
    private boolean secondaryFlag;
    private long quotaParentId;
    private long quotaIndex;
    private long surveyId;
    private String surveyIdText;
    private long groupId;
    private long groupId2;

    private long qualifier;
    private long startTime;

    private int quotaId;
    private int questionCount;

    private String pageCaption;

    private long endTime;
    private int questionCount2;
    private long lastId;
    private String code;
    private int userId;
    private boolean enabled;
    private long matrixGroupId;

    private long matrixRevision;

    private ArrayList cells;
    private int sampleSize;

    public void setRowId(long pageId) {
        // Tracked setters record their field key in changedFlags before storing the value.
        // setVersion and setSurveyPageId store their value without recording anything.
        changedFlags.put(Localizer.MessageCatalog.get(109665), true);
        this.groupId = pageId;
    } // setRowId()

    public void setCaption(String caption) {
        changedFlags.put(Localizer.MessageCatalog.get(110132), true);
        this.caption = caption;
    } // setCaption()

    public void setCaptionPiping(String piping) {
        // The piping object is rebuilt only when isPipingChanged reports a difference. Setting the
        // same text again keeps the existing instance.
        if (isPipingChanged(label, piping, Localizer.MessageCatalog.get(110065))) {
            label = PipingString.createPipingString(piping);
        } // if
    } // setCaptionPiping()

    public void setSequence(long sequence) {
        changedFlags.put(Localizer.MessageCatalog.get(109676), true);
        this.startTime = sequence;
    } // setSequence()

    public void setMandatory(boolean mandatory) {
        changedFlags.put(Localizer.MessageCatalog.get(109686), true);
        this.enabled = mandatory;
    } // setMandatory()

    public void setVersion(long version) {
        this.endTime = version;
    } // setVersion()

    public void setGroupId(long groupId) {
        // A group ID of zero is logged as a warning but is still stored.
        if (groupId == 0) {
            log.warn(Localizer.MessageCatalog.get(308612) + keyword + Localizer.MessageCatalog.get(72784) + surveyId);
        } // if
        this.groupId2 = groupId;
    } // setGroupId()

    public void setCommentPiping(String piping) {
        if (isPipingChanged(caption2, piping, Localizer.MessageCatalog.get(109650))) {
            caption2 = PipingString.createPipingString(piping);
        } // if
    } // setCommentPiping()

    public void setSurveyPageId(long surveyPageId) {
        surveyId = surveyPageId;
    } // setSurveyPageId()

    public void setNoteText(String text) {
        if (isPipingChanged(intro, text, Localizer.MessageCatalog.get(109706))) {
            intro = PipingString.createPipingString(text);
        } // if
    } // setNoteText()

    public void setTitle(String title) {
        changedFlags.put(Localizer.MessageCatalog.get(174826), true);
        this.keyword = title;
    } // setTitle()

    public void setRangeList(ArrayList rangeList) {
        // A null or empty argument never leaves the survey without ranges. The current list is
        // cleared in place and given one default ValidatorConfig(0, -1), which needs cells to be
        // non-null already. A non-empty list is stored by reference, not copied.
        if (rangeList != null && rangeList.size() > 0) {
            cells = rangeList;
        } else {
            cells.clear();
            cells.add(new ValidatorConfig(0, -1));
        } // if
    } // setRangeList()

    public void setContext(ReferenceRemover context) {
        this.context = context;
    }

    public void setAllValid() {
        // Marks the survey, its piping, every range and every question valid without running any
        // check. validate() is what evaluates them.
        setValidated(true);
        setPipingValidated(true);
        for (int i = 0; i < cells.size(); i++) {
            ValidatorConfig config = (ValidatorConfig) cells.get(i);
            config.setValid(true);
        } // for
        for (int i = 0; i < questions.size(); i++) {
            Question question = (Question) questions.get(i);
            question.setValid(true);
        } // for
    } // setAllValid()

    public void setLabelPiping(String piping) {
        if (isPipingChanged(hint, piping, Localizer.MessageCatalog.get(109912))) {
            hint = PipingString.createPipingString(piping);
        } // if
    } // setLabelPiping()

    public void setLookupText(String text) {
        changedFlags.put(Localizer.MessageCatalog.get(109783), true);
        this.category = text;
    } // setLookupText()

    public void setDefaultText(String value) {
        changedFlags.put(Localizer.MessageCatalog.get(109756), true);
        this.defaultText = value;
    } // setDefaultText()

    public void setKind(int operation) {
        changedFlags.put(Localizer.MessageCatalog.get(109767), true);
        this.kind = operation;
    } // setKind()

    public void validate(int level) {
        // A parent only forwards validation to its children and never sets its own flags. The keys
        // are copied first, so the loop walks a snapshot rather than the live key set.
        if (isParent()) {
            // a parent survey validates each of its child surveys
            ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                Survey2 survey2 = (Survey2) childSurveys.get(key);
                survey2.validate(level);
            } // while
            // Cached report data for this survey is dropped after the children are revalidated,
            // but only when caching is on.
            if (SystemGlobals.isCacheEnabled()) {
                ReportRepository.clearSurvey(surveyId);
            }
        } else {
            // Level 0 also validates every range and every question. Level 1 checks only the
            // piping texts and the conditions.
            if (level == 0) {
                log.debug(Localizer.MessageCatalog.get(307172) + surveyId);
            } else if (level == 1) {
                log.debug(Localizer.MessageCatalog.get(307267) + surveyId);
            } // if
            boolean pageValid = true;
            boolean surveyValid = true;
            boolean valid1 = true;
            boolean valid2 = true;
            // Any piping text that still contains this marker makes the page piping invalid. The
            // same marker is passed to setAllTexts when matrix content is copied to children.
            String reference = Localizer.MessageCatalog.get(95443);
            if (trimPiping != null && trimPiping.indexOf(reference) != -1) {
                log.debug(Localizer.MessageCatalog.get(307361) + surveyId);
                pageValid = false;
            } // if
            if (valuePiping != null && valuePiping.indexOf(reference) != -1) {
                log.debug(Localizer.MessageCatalog.get(307428) + surveyId);
                pageValid = false;
            } // if
            if (caption2 != null && caption2.indexOf(reference) != -1) {
                log.debug(Localizer.MessageCatalog.get(307495) + surveyId);
                pageValid = false;
            } // if
            if (intro != null && intro.indexOf(reference) != -1) {
                log.debug(Localizer.MessageCatalog.get(307570) + surveyId);
                pageValid = false;
            } // if
            if (hint != null && hint.indexOf(reference) != -1) {
                log.debug(Localizer.MessageCatalog.get(307643) + surveyId);
                pageValid = false;
            } // if
            // The skip piping is checked only when skipping is enabled and no plain skip condition
            // is set. The checks below likewise test a piping only when its plain-text counterpart
            // is blank.
            if (skipEnabled) {
                if (skipCondition == null || skipCondition.trim().equals("")) {
                    if (skipPiping != null && skipPiping.indexOf(reference) != -1) {
                        log.debug(Localizer.MessageCatalog.get(307718) + surveyId);
                        pageValid = false;
                    } // if
                } // if
            } // if
            if (startText == null || startText.trim().equals("")) {
                if (arrayPiping != null && arrayPiping.indexOf(reference) != -1) {
                    log.debug(Localizer.MessageCatalog.get(307795) + surveyId);
                    pageValid = false;
                } // if
            } // if
            if (alias == null || alias.trim().equals("")) {
                if (header != null && header.indexOf(reference) != -1) {
                    log.debug(Localizer.MessageCatalog.get(307874) + surveyId);
                    pageValid = false;
                } // if
            } // if
            if (caption == null || caption.trim().equals("")) {
                if (label != null && label.indexOf(reference) != -1) {
                    log.debug(Localizer.MessageCatalog.get(307951) + surveyId);
                    pageValid = false;
                } // if
            } // if
            if (logic_active) {
                if (code == null || code.trim().equals("")) {
                    if (filterPiping != null && filterPiping.indexOf(reference) != -1) {
                        log.debug(Localizer.MessageCatalog.get(308029) + surveyId);
                        pageValid = false;
                    } // if
                } // if
            } // if
            // context must be set through setContext before validate is called. This check runs
            // even when a piping check has already failed. A failure here makes both the piping
            // and the survey invalid.
            valid2 = context.checkReferences(getConditions(), logic_active);
            if (pageValid && valid2) {
                log.debug(Localizer.MessageCatalog.get(308106) + surveyId + Localizer.MessageCatalog.get(308170));
            } else {
                pageValid = false;
                surveyValid = false;
            } // if
            if (level == 0) {
                for (int i = 0; i < cells.size(); i++) {
                    log.debug(Localizer.MessageCatalog.get(308186) + (i + 1) + Localizer.MessageCatalog.get(197162) + surveyId);
                    ValidatorConfig config = (ValidatorConfig) cells.get(i);
                    config.validate();
                    if (!config.isValid()) {
                        log.debug(Localizer.MessageCatalog.get(308264) + (i + 1) + Localizer.MessageCatalog.get(197162) + surveyId + Localizer.MessageCatalog.get(308311));
                        valid1 = false;
                    } // if
                } // for
                if (valid1) {
                    log.debug(Localizer.MessageCatalog.get(308330) + surveyId + Localizer.MessageCatalog.get(308170));
                } else {
                    surveyValid = false;
                } // if
                // Reset so that question failures are judged apart from range failures. Either
                // kind of failure sets surveyValid to false.
                valid1 = true;
                for (int i = 0; i < questions.size(); i++) {
                    log.debug(Localizer.MessageCatalog.get(308389) + (i + 1) + Localizer.MessageCatalog.get(197162) + surveyId);
                    Question question = (Question) questions.get(i);
                    question.validate();
                    if (!question.isValid()) {
                        log.debug(Localizer.MessageCatalog.get(308461) + (i + 1) + Localizer.MessageCatalog.get(197162) + surveyId + Localizer.MessageCatalog.get(308311));
                        valid1 = false;
                    } // if
                } // for
                if (valid1) {
                    log.debug(Localizer.MessageCatalog.get(308502) + surveyId + Localizer.MessageCatalog.get(308170));
                } else {
                    surveyValid = false;
                } // if
            } // if
            if (surveyValid) {
                log.debug(Localizer.MessageCatalog.get(308558) + surveyId + Localizer.MessageCatalog.get(308597));
            } else {
                log.debug(Localizer.MessageCatalog.get(308558) + surveyId + Localizer.MessageCatalog.get(308311));
            } // if
            // pageValid goes to the piping flag and surveyValid to the general flag. At level 1,
            // surveyValid reflects only the piping and reference checks.
            setPipingValidated(pageValid);
            setValidated(surveyValid);
        } // if
    } // validate()

    public void setHandler(SurveyInvitation dataStore) {
        changedFlags.put(Localizer.MessageCatalog.get(110838), true);
        this.dataStore = dataStore;
    } // setHandler()

    public void setMatrixCell(QuestionMatrix question, QuestionMatrixCell quotaCell, int startx, int starty)
            throws IllegalArgumentException, Errors.SurveyException {
        // The change is applied to this question first, then repeated on each child. Children are
        // looked up by this survey's question number, so every child must hold a QuestionMatrix at
        // the same position.
        question.setCell(quotaCell, startx, starty);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getAlias());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    QuestionMatrixCell targetCell = null;
                    // Each child gets its own clone of the cell. setAllTexts and
                    // compareAndKeepText keep texts from the child's current cell at the same
                    // position. A null cell is passed on to the child as null.
                    if (quotaCell != null) {
                        try {
                            // CloneNotSupportedException is turned into an unchecked
                            // IllegalArgumentException that carries the stack trace.
                            targetCell = (QuestionMatrixCell) quotaCell.clone();
                        } catch (CloneNotSupportedException exception) {
                            throw new IllegalArgumentException(
                                    Localizer.MessageCatalog.get(307138) + Utilities.getStackTraceAsString(exception));
                        } // try
                        QuestionMatrixCell targetCellOld = question2.getCell(startx, starty);
                        targetCell.setAllTexts(quotaCell, Localizer.MessageCatalog.get(95443));
                        targetCell.compareAndKeepText(targetCellOld);
                    } // if
                    // The recursive call also reaches the child's own children. Afterwards the
                    // child question and the child survey are both marked not validated.
                    survey2.setMatrixCell(question2, targetCell, startx, starty);
                    question2.setValid(false);
                    survey2.setValidated(false);
                } // while
            } // if
        } // if
    } // setMatrixCell()

    public void setMatrixCellAt(long selectionId, QuestionMatrix question, QuestionMatrixCell quotaCell, int startx,
            int starty) throws IllegalArgumentException, Errors.SurveyException {
        // Unlike setMatrixCell, this variant passes the survey ID and the selection ID and marks
        // the children changed. It also writes each child back through updateQuestion and
        // SurveyStore.updateSurvey, under that child's map key.
        question.setCell(quotaCell, startx, starty, surveyId);
        if (isParent()) {
            markChildrenChanged();
        } // if
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getAlias());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    QuestionMatrixCell targetCell = null;
                    if (quotaCell != null) {
                        try {
                            targetCell = (QuestionMatrixCell) quotaCell.clone();
                        } catch (CloneNotSupportedException exception) {
                            throw new IllegalArgumentException(
                                    Localizer.MessageCatalog.get(307094) + Utilities.getStackTraceAsString(exception));
                        } // try
                        QuestionMatrixCell targetCellOld = question2.getCell(startx, starty);
                        targetCell.setAllTexts(quotaCell, Localizer.MessageCatalog.get(95443));
                        targetCell.compareAndKeepText(targetCellOld);
                    } // if
                    survey2.setMatrixCellAt(selectionId, question2, targetCell, startx, starty);
                    question2.setValid(false);
                    survey2.updateQuestion(selectionId, question2, index, false);
                    survey2.setValidated(false);
                    // A store failure here throws out of the loop, so children later in the key
                    // order are left unchanged.
                    new Storage.SurveyStore().updateSurvey(survey2, key);
                } // while
            } // if
        } // if
    } // setMatrixCellAt()

    public void setMatrixCells(QuestionMatrix question, QuestionMatrixCell[][] quotaCells) throws Errors.SurveyException {
        log.debug(Localizer.MessageCatalog.get(307016) + surveyId);
        question.setCells(quotaCells);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getAlias());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    QuestionMatrixCell targetCells[][] = null;
                    try {
                        // cloneCells is called once per child, so no two surveys share the same
                        // cell arrays.
                        targetCells = question.cloneCells();
                        survey2.setMatrixCells(question2, targetCells);
                    } catch (CloneNotSupportedException exception) {
                        throw new IllegalArgumentException(
                                Localizer.MessageCatalog.get(307059) + Utilities.getStackTraceAsString(exception));
                    } // try
                } // while
            } // if
        } // if
    } // setMatrixCells()

    public void setMatrixGroup(QuestionMatrix question, QuestionMatrixGroup group)
            throws MatrixException, Errors.SurveyException {
        log.debug(Localizer.MessageCatalog.get(306973) + surveyId + Localizer.MessageCatalog.get(302550)
                + group.getGroupType());
        question.addGroup(group);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getAlias());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    QuestionMatrixGroup targetGroup = null;
                    try {
                        targetGroup = (QuestionMatrixGroup) group.clone();
                    } catch (CloneNotSupportedException exception) {
                        throw new IllegalArgumentException(
                                Localizer.MessageCatalog.get(302783) + Utilities.getStackTraceAsString(exception));
                    } // try
                    // The child's existing group at the same start position supplies the texts to
                    // keep. The clone then replaces it through the recursive call.
                    QuestionMatrixGroup oldGroup = question2.findGroup(group.getStartx(), group.getStarty());
                    targetGroup.setAllTexts(group, Localizer.MessageCatalog.get(95443));
                    targetGroup.compareAndKeepText(oldGroup);
                    survey2.setMatrixGroup(question2, targetGroup);

                } // while
            } // if
        } // if
    } // setMatrixGroup()

    public void setMatrixGroups(QuestionMatrix question, QuestionMatrixGroup[] groups)
            throws MatrixException, Errors.SurveyException {
        log.debug(Localizer.MessageCatalog.get(306893) + surveyId);
        question.setGroups(groups);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getAlias());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    QuestionMatrixGroup[] targetGroups = null;
                    try {
                        // cloneGroups builds the clones against the child's question. The array is
                        // sized to the map, so toArray fills it instead of allocating a new one.
                        // Hashtable.values() has no defined order, so the child's groups need not
                        // follow the parent's order.
                        Hashtable<QuestionMatrixGroup, QuestionMatrixGroup> tex = question.cloneGroups(question2);
                        QuestionMatrixGroup[] trimmedAarray = new QuestionMatrixGroup[tex.size()];
                        targetGroups = (QuestionMatrixGroup[]) (QuestionMatrixGroup[]) tex.values()
                                .toArray(trimmedAarray);
                        question2.setGroups(targetGroups);
                        survey2.setMatrixGroups(question2, targetGroups);
                    } catch (CloneNotSupportedException exception) {
                        throw new IllegalArgumentException(
                                Localizer.MessageCatalog.get(306937) + Utilities.getStackTraceAsString(exception));
                    } // try
                } // while
            } // if
        } // if
    } // setMatrixGroups()

    public void setMatrixRange(QuestionMatrix question, int columns, int rows) throws Errors.SurveyException {
        log.debug(Localizer.MessageCatalog.get(306840) + surveyId + Localizer.MessageCatalog.get(306882) + columns
                + Localizer.MessageCatalog.get(306832) + rows);
        // Range and column changes carry no per-child text, so each child receives the same
        // arguments unchanged.
        question.resize(columns, rows);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getAlias());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    survey2.setMatrixRange(question2, columns, rows);
                } // while
            } // if
        } // if
    } // setMatrixRange()

    public void setMatrixColumn(QuestionMatrix question, int groupIndex) throws Errors.SurveyException {
        log.debug(Localizer.MessageCatalog.get(306783) + surveyId + Localizer.MessageCatalog.get(306832) + groupIndex);
        question.setGroupIndex(groupIndex);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getAlias());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    survey2.setMatrixColumn(question2, groupIndex);
                } // while
            } // if
        } // if
    } // setMatrixColumn()

    public void setMatrixArea(QuestionMatrix question, int globalGroupId, int groupIndex, int startx, int starty)
            throws IllegalArgumentException, Errors.SurveyException {
        log.debug(Localizer.MessageCatalog.get(306740) + surveyId + Localizer.MessageCatalog.get(305543) + globalGroupId
                + Localizer.MessageCatalog.get(305549) + groupIndex + Localizer.MessageCatalog.get(305555) + startx
                + Localizer.MessageCatalog.get(305561) + starty);
        // As in setMatrixCellAt, children are marked changed before the area is repeated on each
        // of them with identical arguments.
        question.setArea(globalGroupId, groupIndex, startx, starty, surveyId);
        if (isParent()) {
            markChildrenChanged();
        } // if
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getAlias());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    survey2.setMatrixArea(question2, globalGroupId, groupIndex, startx, starty);
                } // while
            } // if
        } // if
    } // setMatrixArea()

    public void setLimit(int point) {
        changedFlags.put(Localizer.MessageCatalog.get(110178), true);
        this.height = point;
    } // setLimit()

    public String getTextByKey(String key) {
        String text = (String) texts.get(key);
        return text;
    } // getTextByKey()

    /**
     * The live map is returned, so changes made by a caller alter this survey's state directly.
     */
    public HashMap getTexts() {
        return texts;
    } // getTexts()

    /**
     * Returns the live change map. Clearing it from outside also resets what this survey reports
     * as changed.
     */
    public HashMap getChangedFlags() {
        return changedFlags;
    } // getChangedFlags()

    public String getNotes() {
        return notes;
    } // getNotes()

    public int getSortOrder() {
        return sortOrder;
    } // getSortOrder()

    public String getSkipCondition() {
        return skipCondition;
    } // getSkipCondition()

    public boolean isSkipEnabled() {
        return skipEnabled;
    } // isSkipEnabled()

    public String getSkipCode() {
        return PipingString.toString(skipPiping);
    } // getSkipCode()

    public PipingString getSkipPiping() {
        return skipPiping;
    } // getSkipPiping()

    public String getFilterText() {
        return filterText;
    } // getFilterText()

    public String getAltText() {
        return altText;
    } // getAltText()

    public String getQuotaValue() {
        return quotaValue;
    } // getQuotaValue()

    public String getFormula() {
        return formula;
    } // getFormula()

    public String getNewQuestionNo() {
        return newQuestionNo;
    } // getNewQuestionNo()

    public int getBitMode() {
        return bitMode;
    } // getBitMode()

    public boolean isSorted() {
        return branchesChanged;
    } // isSorted()

    public String getEmptyText() {
        return emptyText;
    } // getEmptyText()

    public String getNullOrEmptyText() {
        return nullOrEmptyText;
    } // getNullOrEmptyText()

    public String getDisplayText() {
        // A parent always shows emptyText. A child shows its own text and falls back to emptyText
        // when that text is null or "".
        if (isParent()) {
            return emptyText;
        } else if (nullOrEmptyText == null || nullOrEmptyText.equals("")) {
            return emptyText;
        } else {
            return nullOrEmptyText;
        } // if
    } // getDisplayText()

    public boolean getFlag(int direction) {
        // Only 0 (FLAG_PRIMARY) selects the primary flag. Any other value, including negative
        // ones, returns the secondary flag.
        if (direction == 0) {
            return primaryFlag;
        } else {
            return secondaryFlag;
        } // if
    } // getFlag()

    public int getOldQuestionNo() {
        return oldQuestionNo;
    } // getOldQuestionNo()

    public ArrayList loadList(int questionNo) throws Errors.SurveyException {
        try {
            ArrayList list;
            // Question number 0 loads the survey-level comment list. Any other number loads the
            // choices of that question, loading the question first if needed. Store failures get
            // context added and are rethrown.
            if (questionNo == 0) {
                Storage.SurveyStore surveyStore = new Storage.SurveyStore();
                list = surveyStore.loadComments(surveyId);
            } else {
                Question question = getQuestion(questionNo);
                Storage.QuestionStore questionStore = new Storage.QuestionStore();
                list = questionStore.loadChoices(question.getQuestionId());
            } // if
            return list;
        } catch (Errors.SurveyException exception) {
            exception.addContext(Localizer.MessageCatalog.get(306719));
            throw exception;
        } // try
    } // loadList()

    public long getMatrixGroupId() {
        return matrixGroupId;
    } // getMatrixGroupId()

    public int getQuotaId2() {
        return quotaId;
    } // getQuotaId2()

    public long getQuotaIndex3() {
        return quotaIndex;
    } // getQuotaIndex3()

    public long getQuotaParentId2() {
        return quotaParentId;
    } // getQuotaParentId2()

    public String getSurveyId() {
        return surveyIdText;
    } // getSurveyId()

    public int getUserId() {
        return userId;
    } // getUserId()

    public ItemContainer createResultItem(int questionNo) throws ReportException {
        try {
            Question question = getQuestion(questionNo);
            ItemContainer answer;
            // Types 3 and 4 are cast, so those questions must be a MultipleChoiceQuestion and a
            // QuestionMatrix. A failed cast, like any other exception, comes back as a
            // ReportException.
            switch (question.getType()) {
                case 1:
                    answer = new RatingAnswer(question.getLabel());
                    break;

                case 3:
                    MultipleChoiceQuestion questionChoice = (MultipleChoiceQuestion) question;
                    answer = new ChoiceAnswer(question.getLabel(), questionChoice.getChoiceCount());
                    break;

                case 2:
                    answer = new ChoiceAnswer2(question.getLabel());
                    break;

                case 5:
                    answer = new DropdownAnswer(question.getLabel());
                    break;

                case 4:
                    QuestionMatrix matrixQuestion = (QuestionMatrix) question;
                    answer = new MatrixAnswer(question.getLabel(), matrixQuestion.getColumnCount(), matrixQuestion.getRowCount());
                    break;

                default:
                    answer = new ItemContainer(question.getLabel());
                    break;
            } // switch
            answer.setOwnerId(question.getQuestionId());
            return answer;
        } catch (Errors.SurveyException exception) {
            throw new ReportException(Localizer.MessageCatalog.get(306696) + exception.toString());
        } catch (Exception exception) {
            throw new ReportException(Localizer.MessageCatalog.get(306696) + exception.toString());
        } // try
    } // createResultItem()

    public ArrayList getSizeList() {
        return sizeList;
    } // getSizeList()

    public BitSet getBitSet() {
        if (bitMode == 1 || (bitMode == 2 && bitSet == null)) {
            // The constructor size is only an initial capacity, set to the current question count.
            // BitSet still grows if higher bits are set.
            bitSet = new BitSet(countQuestions());
        } // if
        return bitSet;
    } // getBitSet()

    public boolean isStarted() {
        return started;
    } // isStarted()

    public String getStartText() {
        return startText;
    } // getStartText()

    public String getArrayText() {
        return PipingString.toString(arrayPiping);
    } // getArrayText()

    public PipingString getArrayPiping() {
        return arrayPiping;
    } // getArrayPiping()

    public String getJsonText() {
        return jsonText;
    } // getJsonText()

    public String getLabel() {
        return labelText;
    } // getLabel()

    public int getUpperLimit() {
        return upperLimit;
    } // getUpperLimit()

    public String getTrimText() {
        return PipingString.toString(trimPiping);
    } // getTrimText()

    public PipingString getTrimPiping() {
        return trimPiping;
    } // getTrimPiping()

    public int getValueCount() {
        return valueCount;
    } // getValueCount()

    public String getValueText() {
        return PipingString.toString(valuePiping);
    } // getValueText()

    public PipingString getValuePiping() {
        return valuePiping;
    } // getValuePiping()

    public String getWarnText() {
        return PipingString.toString(warnPiping);
    } // getWarnText()

    public PipingString getWarnPiping() {
        return warnPiping;
    } // getWarnPiping()

    public String getExtraText() {
        return PipingString.toString(extraPiping);
    } // getExtraText()

    public PipingString getExtraPiping() {
        return extraPiping;
    } // getExtraPiping()

    public long getSourceId() {
        return inheritedSize;
    } // getSourceId()

    /**
     * Returns a stored field, not the size of the question list. getQuestionCount and
     * countQuestions give the list size.
     */
    public int getCount() {
        return questionCount;
    } // getCount()

    public int getQuestionCount() {
        return questions.size();
    } // getQuestionCount()

    public String getPageCaption() {
        return pageCaption;
    } // getPageCaption()

    public int getSampleSize() {
        return sampleSize;
    } // getSampleSize()

    public boolean isClosed() {
        return closedFlag;
    } // isClosed()

    public long getTimeStamp() {
        return qualifier;
    } // getTimeStamp()

    public int getLevelNo() {
        return levelNo;
    } // getLevelNo()

    public boolean isValid() {
        return active;
    } // isValid()

    public int getMaxCount() {
        return questionCount2;
    } // getMaxCount()

    public String getHelpText() {
        return alias;
    } // getHelpText()

    public long getNextId() {
        return lastId;
    } // getNextId()

    public String getHelpPipingText() {
        return PipingString.toString(header);
    } // getHelpPipingText()

    public PipingString getHelpPiping() {
        return header;
    } // getHelpPiping()

    public BitSet getSelectedBits() {
        // Bits are 0-based while question numbers are 1-based, so an active page pointing at
        // question 3 sets bit 2. Inactive pages and pages with question number -1 set nothing.
        // Pages are fetched by 1-based number.
        BitSet selectedBits = new BitSet(countQuestions());
        for (int i = 0; i < getPageCount(); i++) {
            ValidatorConfig config = getPageAt(i + 1);
            if (config.isActive() && config.getQuestionNo() != -1) {
                selectedBits.set(config.getQuestionNo() - 1, true);
            } // if
        } // for
        return selectedBits;
    } // getSelectedBits()

    public String getHeadText() {
        return groupLabel;
    } // getHeadText()

    public String getTailText() {
        return footnote;
    } // getTailText()

    public String getCodeText() {
        return codeText;
    } // getCodeText()

    public long getWeightValue() {
        return matrixRevision;
    } // getWeightValue()

    public int getRepeatCount() {
        return repeatCount;
    } // getRepeatCount()

    public int getOrder() {
        return order;
    } // getOrder()

    public String getTitlePipingText() {
        return PipingString.toString(header2);
    } // getTitlePipingText()

    public PipingString getTitlePiping() {
        return header2;
    } // getTitlePiping()

    public String getSubtitleText() {
        return PipingString.toString(footer);
    } // getSubtitleText()

    public PipingString getSubtitlePiping() {
        return footer;
    } // getSubtitlePiping()

    public BitSet getSelectedBitSet() {
        return selectedBitSet;
    } // getSelectedBitSet()

    public boolean isAuto() {
        return autoFlag;
    } // isAuto()

    public int getMode() {
        return counter;
    } // getMode()

    /**
     * Returns the question with the specified question number (questionNo) from this survey.
     *
     * @param questionNo the question number of the question to get (1-based).
     * @return the question with the specified question number.
     * @throws Errors.SurveyException
     */
    public Question getQuestion(int questionNo) throws Errors.SurveyException {
        try {
            // Question numbers are 1-based. 0, a negative number, or a number past the end throws
            // IndexOutOfBoundsException, not SurveyException. Only a null slot inside the list
            // triggers a load from the store.
            Question question = (Question) questions.get(questionNo - 1);
            if (question == null) {
                Storage.QuestionStore store = new Storage.QuestionStore();
                question = store.loadQuestionByNo(this, questionNo);
                questions.add(questionNo - 1, question);
            } // if
            return question;
        } catch (Errors.SurveyException exception) {
            exception.addContext(Localizer.MessageCatalog.get(306658) + questionNo);
            throw exception;
        } // try
    } // getQuestion()

    /**
     * Returns the question number (1-based) of a question with the specified alias.
     *
     * @param alias the alias to search for.
     * @return the question number for the matching questions; -1 if no question found with the alias.
     */
    public int indexOfQuestion(String alias) {
        for (int i = 0; i < questions.size(); i++) {
            String q = ((Question) questions.get(i)).getAlias();
            // A null alias never matches, whether it is the argument or the question's own.
            if (q != null && alias != null) {
                if (q.equals(alias)) {
                    return i + 1;
                } // if
            } // if
        } // for
        return (-1);

    } // indexOfQuestion()

    /**
     * Returns the question number (1-based) of a question having the specified question ID.
     *
     * @param questionId the question ID to search for.
     * @return the question number of the matching question; -1 if no question found with the question ID.
     */
    public int indexOfQuestionById(long questionId) {
        for (int i = 0; i < questions.size(); i++) {
            // The first question with a matching ID wins. The result is 1-based, so list position
            // 0 returns 1.
            if (((Question) questions.get(i)).getQuestionId() == questionId) {
                return i + 1;
            } // if
        } // for
        return (-1);

    } // indexOfQuestionById()

    /**
     * Returns the question ID of question having the specified question number (questionNo).
     *
     * @param questionNo the question number to search for (1-based).
     * @return the question ID of the matching question; -1 if the question number is past the last question.
     */
    public long getQuestionIdAt(int questionNo) {
        // Only the upper bound is checked, so the question number must be at least 1.
        if (questionNo <= questions.size()) {
            return ((Question) questions.get(questionNo - 1)).getQuestionId();
        } // if
        return (-1);
    } // getQuestionIdAt()

    public int countQuestions() {
        return questions.size();
    } // countQuestions()

    /**
     * Returns the list of all the questions in this survey.
     *
     * @return the list of the questions in this survey.
     */
    public ArrayList getQuestions() {
        // The live list is returned. Callers that add or remove entries change the numbering that
        // getQuestion and indexOfQuestion rely on.
        return questions;
    } // getQuestions()

    public QuotaList getQuotaList2() {
        return quotaList;
    } // getQuotaList2()

    public String getIntroText() {
        return PipingString.toString(introPiping);
    } // getIntroText()

    public PipingString getIntroPiping() {
        return introPiping;
    } // getIntroPiping()

    public int getColumnCount() {
        return columnCount;
    } // getColumnCount()

}
