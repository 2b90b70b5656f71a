package com.bridalix.survey.business;

import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes a survey.
 */
public class Survey2
{
    public static final int MODE_DEFAULT = 0;

    public static final int MODE_EXTENDED = 2;

    public static final int LEVEL_HIGHEST = 4;

    public static final int LEVEL_HIGH = 3;

    public static final int MODE_BASIC = 1;

    public static final int ORDER_RANDOM = 2;

    public static final int ORDER_FIXED = 0;

    public static final int ORDER_REVERSED = 1;

    public static final int DISPLAY_SINGLE = 1;

    public static final int DISPLAY_ALL = 2;

    public static final int DISPLAY_NONE = 0;

    public static final int ACCESS_LOGIN = 1;

    public static final int ACCESS_OPEN = 0;

    public static final int LEVEL_NONE = 0;

    public static final int LEVEL_LOW = 1;

    public static final int LEVEL_MEDIUM = 2;

    public static final int FLAG_ENABLED = 1;

    /** Keys of the properties that have been changed. */
    private HashMap changedProperties = new HashMap<>();

    /** Quota status: the quota still accepts responses. */
    private int quotaOpen = 0;

    /** Quota status: the quota is full. */
    private int quotaFull = 1;

    /** Quota status: the quota has no limit that applies. */
    private int quotaUnlimited = 2;

    private static final int DEFAULT_STATUS = 2;

    private String code;

    private long surveyId;

    private int status;

    protected static Logger log =
            Logger.getLogger(StringTable.Decoder.decode(92732));

    private String name;

    private int questionCounter;

    private boolean active;

    private int levelNo;

    private String description;

    private PipingString title;

    private String keyword;

    private String language;

    private String category;

    private String preamble;

    private long userId;

    private int order;

    private PipingString header;

    private PipingString footer;

    private BitSet pageBreaks;

    private boolean deleted;

    private int markMode;

    private ArrayList questions;

    private PipingString intro;

    private ArrayList categories;

    private boolean enabled;

    private String alias;

    private long groupId;

    private PipingString outro;

    private long startTime;

    private boolean branchesChanged;

    private long endTime;

    private long createdTime;

    private PipingString label = null;

    private long modifiedTime;

    private long lastId;

    private PipingString caption;

    private String prefix = null;

    private PipingString footnote;

    private String suffix;

    private long versionId;

    protected ArrayList branches;

    private int filterState;

    private boolean anonymous;

    private BitSet mandatory;

    private Scheme scheme;

    private QuotaList quotaList;

    private boolean locked;

    /**
     * Copies the values of this survey that differ into the given item; the item's
     * mark is built from this survey's mark and the given text.
     */
    private void copyMetadataTo(Survey2 item, String mark)
    {
        // The expected mark is this survey's mark, a fixed separator, the given text and a fixed
        // ending. The item's title is set only when its mark differs from that.
        String result = getMark() + StringTable.Decoder.decode(90850) + mark + StringTable.Decoder.decode(1234);

        // Each value is written to the item only when it differs, so properties that already match
        // are never set again. The text checks compare only when the item's value is not null.
        if(!item.getMark().equals(result))
            item.setTitle(result);
        if(item.getQuotaId2() != getQuotaId2())
            item.setQuotaIdValue(getQuotaId2());
        if((getAltText() == null && item.getAltText() != null) || (item.getAltText() != null && !item.getAltText().equals(getAltText())))
                item.setSetAllTexts(getAltText());
        if((getFilterText() == null && item.getFilterText() != null) || (item.getFilterText() != null && !item.getFilterText().equals(getFilterText())))
                item.setSet(getFilterText());
        if(item.getValueCount() != getValueCount())
            item.setValueOf(getValueCount());
        if((getSuffixText() == null && item.getSuffixText() != null) || (item.getSuffixText() != null && !item.getSuffixText().equals(getSuffixText())))
                item.setDefaultText(getSuffixText());
        if(item.getPageIndex() != getPageIndex())
            item.setKind(getPageIndex());
        if((getSuffix() == null && item.getSuffix() != null) || (item.getSuffix() != null && !item.getSuffix().equals(getSuffix())))
                item.setLookupText(getSuffix());
        if((getJsonText() == null && item.getJsonText() != null) || (item.getJsonText() != null && !item.getJsonText().equals(getJsonText())))
                item.setToJSONString(getJsonText());
        if(item.getUpperLimit() != getUpperLimit())
            item.setToUpperCase(getUpperLimit());
        if((getLabel() == null && item.getLabel() != null) || (item.getLabel() != null && !item.getLabel().equals(getLabel())))
                item.setToString(getLabel());
        if((getEmptyText() == null && item.getEmptyText() != null) || (item.getEmptyText() != null && !item.getEmptyText().equals(getEmptyText())))
                item.setIsEmpty(getEmptyText());
        if((getQuotaValue() == null && item.getQuotaValue() != null) || (item.getQuotaValue() != null && !item.getQuotaValue().equals(getQuotaValue())))
                item.setCurrentQuotaValue(getQuotaValue());
        if((getResultText() == null && item.getResultText() != null) || (item.getResultText() != null && !item.getResultText().equals(getResultText())))
                item.setResultText(getResultText());
        if((getNewQuestionNo() == null && item.getNewQuestionNo() != null) || (item.getNewQuestionNo() != null && !item.getNewQuestionNo().equals(getNewQuestionNo())))
                item.setNewQuestionNo(getNewQuestionNo());
        if(item.isValid() != isValid())
            item.setValid(isValid());
        if(item.getMaxCount() != getMaxCount())
            item.setMaxCount(getMaxCount());
        // The item's bit set is read once and compared with equals, not by reference.
        BitSet selectedBitSet = item.getSelectedBitSet();
        if((getSelectedBitSet() == null && selectedBitSet != null) || (selectedBitSet != null && !selectedBitSet.equals(getSelectedBitSet())))
                item.setSelectedBitSet(getSelectedBitSet());
        if(item.isAuto() != isAuto())
            item.setAuto(isAuto());
        if(item.getMode() != getMode())
            item.setMode(getMode());
        if((getIntroText() == null && item.getIntroText() != null) || (item.getIntroText() != null && !item.getIntroText().equals(getIntroText())))
                item.setIntroText(getIntroText());
        if(item.getColumnCount() != getColumnCount())
            item.setColumnCount(getColumnCount());
        if(item.getQuestionNoValue() != getQuestionNoValue())
            item.setQuestionNoValue(getQuestionNoValue());
        if(item.isActive() != isActive())
            item.setMandatory(isActive());
        if(item.getLastPageIndex() != getLastPageIndex())
            item.setLimit(getLastPageIndex());
        if(item.getUserId() != getUserId())
            item.setUserIdValue(getUserId());
        if(item.isHidden() != isHidden())
            item.setHidden(isHidden());
        if(item.isSkipEnabled() != isSkipEnabled())
            item.setReplaceAll(isSkipEnabled());
        if((getSkipCondition() == null && item.getSkipCondition() != null) || (item.getSkipCondition() != null && !item.getSkipCondition().equals(getSkipCondition())))
                item.setRemove(getSkipCondition());
        if((getFormula2() == null && item.getFormula2() != null) || (item.getFormula2() != null && !item.getFormula2().equals(getFormula2())))
                item.setCaption(getFormula2());
        if((getHelpText() == null && item.getHelpText() != null) || (item.getHelpText() != null && !item.getHelpText().equals(getHelpText())))
                item.setHelpText(getHelpText());
        if((getStartText() == null && item.getStartText() != null) || (item.getStartText() != null && !item.getStartText().equals(getStartText())))
                item.setSubstring(getStartText());
        if((getComment() == null && item.getComment() != null) || (item.getComment() != null && !item.getComment().equals(getComment())))
                item.setCode(getComment());
        if(item.getOldQuestionNo() != getOldQuestionNo())
            item.setOldQuestionNoValue(getOldQuestionNo());
        if(item.getLevelNo() != getLevelNo())
            item.setLevelNo(getLevelNo());
        if(item.getVersion() != getVersion())
            item.setVersion(getVersion());
        if(item.getSortOrder() != getSortOrder())
            item.setSortOrder(getSortOrder());
        if(item.getSampleSize() != getSampleSize())
            item.setRowId(getSampleSize());
    }

    /**
     * Returns a clone of "thisQuestion". When "thatQuestion" is of the same kind, the clone
     * takes over one kind-specific value of "thatQuestion".
     */
    private Question cloneWithValues(Question thisQuestion, Question thatQuestion) throws IllegalArgumentException {
        Question newQuestion = null;
        try {
            int kind = thisQuestion.getGetItemName();
            // The clone always comes from thisQuestion. Only when both questions have the same
            // kind does it take over that kind's id from thatQuestion. A shared kind outside 0..5
            // matches no case, so null is returned.
            if(thatQuestion == null || kind != thatQuestion.getGetItemName()) {
                newQuestion = (Question)thisQuestion.clone();
            } else {
                switch(kind) {
                    case 0:
                        newQuestion = (Question)thisQuestion.clone();
                        break;
                    case 1:
                        RatingQuestion thisRatingQuestion = (RatingQuestion)thisQuestion;
                        RatingQuestion thatRatingQuestion = (RatingQuestion)thatQuestion;

                        RatingQuestion ratingQuestion = (RatingQuestion)thisRatingQuestion.clone();
                        ratingQuestion.setRatingId(thatRatingQuestion.getRatingId());
                        newQuestion = ratingQuestion;
                        break;
                    case 2:
                        NumericQuestion thisNumericQuestion = (NumericQuestion)thisQuestion;
                        NumericQuestion thatNumericQuestion = (NumericQuestion)thatQuestion;

                        NumericQuestion numericQuestion = (NumericQuestion)thisNumericQuestion.clone();
                        numericQuestion.setNumericId(thatNumericQuestion.getNumericId());
                        newQuestion = numericQuestion;
                        break;
                    case 3:
                        MultipleChoiceQuestion thisMultipleChoiceQuestion = (MultipleChoiceQuestion)thisQuestion;
                        MultipleChoiceQuestion thatMultipleChoiceQuestion = (MultipleChoiceQuestion)thatQuestion;

                        MultipleChoiceQuestion multipleChoiceQuestion = (MultipleChoiceQuestion)thisMultipleChoiceQuestion.clone();
                        multipleChoiceQuestion.setMultipleChoiceId(thatMultipleChoiceQuestion.getMultipleChoiceId());
                        newQuestion = multipleChoiceQuestion;
                        break;
                    case 4:
                        QuestionMatrix thisQuestionMatrix = (QuestionMatrix)thisQuestion;
                        QuestionMatrix thatQuestionMatrix = (QuestionMatrix)thatQuestion;

                        QuestionMatrix questionMatrix = (QuestionMatrix)thisQuestionMatrix.clone();
                        questionMatrix.setMatrixId(thatQuestionMatrix.getMatrixId());
                        newQuestion = questionMatrix;
                        break;
                    case 5:
                        DropdownQuestion thisDropdownQuestion = (DropdownQuestion)thisQuestion;
                        DropdownQuestion thatDropdownQuestion = (DropdownQuestion)thatQuestion;

                        DropdownQuestion dropdownQuestion = (DropdownQuestion)thisDropdownQuestion.clone();
                        dropdownQuestion.setDropdownId(thatDropdownQuestion.getDropdownId());
                        newQuestion = dropdownQuestion;
                        break;
                }
            }
        }
        catch (CloneNotSupportedException e) {
            // The checked clone failure is rethrown unchecked, with the stack trace in the
            // message.
            throw new IllegalArgumentException(StringTable.Decoder.decode(95337) +
                    Utilities.getStackTraceAsString(e));
        }
        return newQuestion;
    }

    /**
     * Indicates whether "thisQuestion" has the same content as "thatQuestion".
     */
    private boolean isSameContentAs(Question thisQuestion, Question thatQuestion) {
        boolean isSame = true;

        int kind = thisQuestion.getGetItemName();
        // Comparing the kinds first ensures the casts in the switch below only run on matching
        // types. A shared kind outside 0..5 is reported as the same content.
        if(kind != thatQuestion.getGetItemName()) {
            log.debug(StringTable.Decoder.decode(94802));
            isSame = false;
        }
        if(isSame) {
            switch(kind) {
                case 0:
                    if(!thisQuestion.isSameStructure(thatQuestion)) {
                        log.debug(StringTable.Decoder.decode(95261));
                        isSame = false;
                    }
                    break;
                case 1:
                    RatingQuestion thisRatingQuestion = (RatingQuestion)thisQuestion;
                    RatingQuestion thatRatingQuestion = (RatingQuestion)thatQuestion;
                    if(!thisRatingQuestion.isEquivalent(thatRatingQuestion)) {
                        log.debug(StringTable.Decoder.decode(94876));
                        isSame = false;
                    }
                    break;
                case 2:
                    NumericQuestion thisNumericQuestion = (NumericQuestion)thisQuestion;
                    NumericQuestion thatNumericQuestion = (NumericQuestion)thatQuestion;
                    if(!thisNumericQuestion.isEquivalent(thatNumericQuestion)) {
                        log.debug(StringTable.Decoder.decode(94952));
                        isSame = false;
                    }
                    break;
                case 3:
                    MultipleChoiceQuestion thisMultipleChoiceQuestion = (MultipleChoiceQuestion)thisQuestion;
                    MultipleChoiceQuestion thatMultipleChoiceQuestion = (MultipleChoiceQuestion)thatQuestion;
                    if(!thisMultipleChoiceQuestion.isEquivalent(thatMultipleChoiceQuestion)) {
                        log.debug(StringTable.Decoder.decode(95029));
                        isSame = false;
                    }
                    break;
                case 4:
                    QuestionMatrix thisQuestionMatrix = (QuestionMatrix)thisQuestion;
                    QuestionMatrix thatQuestionMatrix = (QuestionMatrix)thatQuestion;
                    if(!thisQuestionMatrix.isEquivalent2(thatQuestionMatrix)) {
                        log.debug(StringTable.Decoder.decode(95185));
                        isSame = false;
                    }
                    break;
                case 5:
                    DropdownQuestion thisDropdownQuestion = (DropdownQuestion)thisQuestion;
                    DropdownQuestion thatDropdownQuestion = (DropdownQuestion)thatQuestion;
                    if(!thisDropdownQuestion.isEquivalent(thatDropdownQuestion)) {
                        log.debug(StringTable.Decoder.decode(95107));
                        isSame = false;
                    }
                    break;
            }
        }
        return isSame;
    }

    public int getSchemeSize() {
        // scheme must already be set before this is called.
        return scheme.getSize();
    }
    public String getPreamble() {
        return preamble;
    }

    public void setPreamble(String preamble) {
        changedProperties.put(StringTable.Decoder.decode(68995),
                   new Boolean(true));
        this.preamble = preamble;
    }

    /**
     * The property itself is not assigned here. The caller must store the value when this returns
     * true.
     */
    private boolean setIfChanged(PipingString property, String value, String key) {
        boolean changed = (!Utilities.isEqual(PipingString.toString(property), value));

        if(changed) {
            // Only the presence of a key matters; the value stored is always true.
            changedProperties.put(key, new Boolean(true));
            return true;
        } else {
            return false;
        }
    }

    public boolean isStarted2() {
        // The survey counts as started only when the stored text equals the string form of true.
        if (Utilities.isEqual(getTextByKey(StringTable.Decoder.decode(94787)),
            Boolean.toString(true))) return true;
        return false;
    }

    private void setValidatorQuestionNos(Question question, int questionIndex) {
        ArrayList validators = question.getValidators();

        // Only ValidatorPlugin rules get the question number; other validators are left unchanged.
        for (int i=0; i<validators.size(); i++) {
            ValidationRule validator = (ValidationRule)validators.get(i);
            if (validator instanceof ValidatorPlugin) {
                ValidatorPlugin sortOrderValidator = (ValidatorPlugin)validator;
                sortOrderValidator.setQuestionNo(questionIndex);
            }
        }
    }

    private void removeQuota(Quota thisQuota) {
        // A top-level quota is taken out of the list, so later siblings move down one index. A
        // nested quota's slot is set to null instead, so the indexes of its siblings, which paths
        // and getQuotaIndex refer to, stay the same. Code walking sub-lists must therefore skip
        // null entries.
        if(thisQuota.getQuotaId() == thisQuota.getQuotaAncestorId()) {
            quotaList.remove(thisQuota.getQuotaIndex());
        } else {
            Quota parentQuota = findQuota(thisQuota.getQuotaParentId());
            parentQuota.getQuotaList().set(thisQuota.getQuotaIndex(), null);
        }
    }

    /**
     * A quota matches if it or any quota below it has the question number. The recursion accepts
     * the null slots left by removeQuota.
     */
    public boolean containsQuestion(Quota quota, int questionNo) {
        if (quota == null) return false;
        if (quota.getQuestionNumber() == questionNo) return true;
        QuotaList quotaList = quota.getQuotaList();
        if (quotaList != null) {
            for (int i=0; i<quotaList.size(); i++) {
                if (containsQuestion(quotaList.get(i), questionNo)) return true;
            }
        }
        return false;
    }

    /**
     * A depth-first search through every top-level quota and its sub-quotas. Returns null when no
     * quota has the id.
     */
    public Quota findQuota(long quotaId) {
        for(int i=0; i<quotaList.size(); i++) {
            Quota foundQuota = findQuotaIn(quotaList.get(i), quotaId);
            if(foundQuota != null) return foundQuota;
        }
        return null;
    }

    private Quota findQuotaIn(Quota quota, long quotaId) {
        if(quota == null)
            return null;
        if(quota.getQuotaId() == quotaId)
            return quota;
        QuotaList qList = quota.getQuotaList();
        if(qList == null)
            return null;
        for(int j=0; j<qList.size(); j++) {
            Quota foundQuota = findQuotaIn(qList.get(j), quotaId);
            if(foundQuota != null) return foundQuota;
        }
        return null;
    }

    /**
     * buildPath adds indexes as the recursion unwinds, innermost first, and the top-level index
     * comes last. For a quota at top index 2, child 0 and grandchild 3, the list is [3, 0, 2],
     * which becomes [2, 0, 3] after inverse. An id that is not found gives an empty path.
     */
    private IntList quotaPath(long quotaId) {
        IntList path = new IntList();
        for(int i=0; i<quotaList.size(); i++) {
            if(buildPath(quotaList.get(i), quotaId, path)) {
                path.add(i);
                break;
            }
        }
        path.inverse();
        return path;
    }

    private boolean buildPath(Quota quota, long quotaId, IntList path) {
        if(quotaId == quota.getQuotaId()) return true;
        QuotaList qList = quota.getQuotaList();
        if(qList == null) return false;
        for(int j=0; j<qList.size(); j++) {
            Quota thisQuota = qList.get(j);
            if(thisQuota == null) continue;
            if(buildPath(thisQuota, quotaId, path)) {
                path.add(j);
                return true;
            }
        }
        return false;
    }

    /**
     * Each index in the path after the first is looked up in the previous quota's sub-list, so the
     * path must come from quotaPath on the current tree.
     */
    private Quota quotaAt(IntList path) {
        if(path == null || path.size() == 0) return null;
        Quota thisQuota = quotaList.get(path.get(0));
        for(int i=1; i<path.size(); i++)
            thisQuota = thisQuota.getQuotaList().get(path.get(i));
        return thisQuota;
    }

    /**
     * A quota with sub-quotas is open if any sub-quota is open, full if any is full,
     * and unlimited otherwise.
     */
    private int quotaStatus(Quota quota) {
        // A leaf counts only if it has a positive limit and is either ungrouped (-1) or the quota
        // whose index names its group. Such a leaf is full once its current value reaches the
        // limit: with limit 100, a value of 100 is full and 99 is open. Any other leaf is
        // unlimited.
        int result = quotaUnlimited;
        QuotaList qList = quota.getQuotaList();
        if(qList == null) {
            if(quota.getQuotaLimit() > 0 &&
                (quota.getGroupIndex() == -1 || quota.getGroupIndex() == quota.getQuotaIndex())) {
                if(quota.getQuotaLimit() <= quota.getCurrentQuotaValue())
                    return quotaFull;
                else
                    return quotaOpen;
            }
            else result = quotaUnlimited;
        } else {
            boolean answerable = true;
            for(int wk=0; wk<qList.size(); wk++) {
                Quota quota2 = qList.get(wk);
                if(quota2 == null) continue;
                int status = quotaStatus(quota2);
                // One open sub-quota makes the whole parent open, so the scan stops there. A
                // parent whose sub-list is empty or holds only null slots stays unlimited.
                if(status == quotaOpen)
                    return quotaOpen;
                if(status == quotaFull) answerable = false;
            }
            if(!answerable) result = quotaFull;
        }
        return result;
    }

    /**
     * Walks both trees in step, so thatQuota must have the same shape as thisQuota. Only the
     * current values of leaves are copied; limits and inner nodes are left alone.
     */
    private void copyValues(Quota thisQuota, Quota thatQuota) {
        if(thisQuota == null) return;
        QuotaList thisQuotaList = thisQuota.getQuotaList();
        QuotaList thatQuotaList = thatQuota.getQuotaList();
        if(thisQuotaList != null) {
            for(int i=0; i<thisQuotaList.size(); i++)
                copyValues(thisQuotaList.get(i), thatQuotaList.get(i));
        } else
            thatQuota.setCurrentQuotaValue(thisQuota.getCurrentQuotaValue());
    }

    /**
     * Rewrites the cell references in the formulas of all matrix questions. With a matrix given,
     * references into that matrix are shifted by the row or column delta; without one, the
     * question numbers in references follow a question moved from one number to another,
     * removed (target 0) or inserted (source 0).
     */
    private void shiftReferences(QuestionMatrix qm, int rowNo, int colNo, int rowDelta, int colDelta, int fromQuestionNo, int toQuestionNo) {
        // i is the 1-based question number. It is used as the prefix for references in this
        // question's own formulas that lack a question number.
        for(int i=1; i<=questions.size(); i++) {
            Question iQuestion = (Question)questions.get(i-1);
            if(iQuestion.getGetItemName() != 4) continue;
            QuestionMatrix iQuestionMatrix = (QuestionMatrix)iQuestion;
            for(int wk=0; wk<iQuestionMatrix.getRowCount(); wk++) {
                for(int wk1=0; wk1<iQuestionMatrix.getColumnCount(); wk1++) {
                    QuestionMatrixCell iCell = iQuestionMatrix.getCell(wk, wk1);
                    if(iCell == null || !iCell.isNumeric() || Utilities.isNullOrEmpty(iCell.getFormula())) continue;
                    String prefixedFormula = prefixFormula(iCell.getFormula(), i);
                    // The matcher keeps scanning the formula as it was before any rewrite, while
                    // prefixedFormula is replaced after each change. useMod holds the total length
                    // change so far, so start and end point into the current text. For example, if
                    // a 5-character reference becomes 6 characters, every later match moves right
                    // by 1.
                    Matcher matcher = Pattern.compile(StringTable.Decoder.decode(93916)).matcher(prefixedFormula);

                    int useMod = 0;
                    for(boolean occurs=matcher.find(); occurs; occurs=matcher.find()) {
                        String text = matcher.group();
                        int start =  matcher.start() + useMod;
                        // end is the index of the last character of the match, not one past it,
                        // and is passed that way to replaceRange.
                        int end = matcher.end() - 1 + useMod;
                        String text1 = text.substring(0, text.indexOf(StringTable.Decoder.decode(93534)) + 1);
                        String text1_ = text.substring(text.indexOf(StringTable.Decoder.decode(93534)) + 1);
                        int coordSheetRef = Integer.parseInt(text1.substring(1, text1.length() - 1));  // question number between prefix and separator
                        String coord0 = "";
                        // In matrix mode, only references into the given matrix's question are
                        // touched. A row shift is checked before a column shift, so a single call
                        // changes at most one coordinate of a reference.
                        if(qm != null) {
                            if(coordSheetRef != indexOfQuestionById(qm.getQuestionId()))
                                continue;
                            int row = Utilities.fromLetters(text1_
                                .replaceAll(StringTable.Decoder.decode(93944), ""));
                            // Columns are 1-based in the formula text and 0-based here. They are
                            // written back as col + colDelta + 1, so column 3 shifted by -1
                            // becomes 2.
                            int col = Integer.parseInt(text1_
                                .replaceAll(StringTable.Decoder.decode(93951), "")) - 1;

                            if(0 < Math.abs(rowDelta) && rowNo <= row) {
                                // When rows are deleted, a reference to the first deleted row gets
                                // the marker in place of its row. A row shifted below 0 gets the
                                // same marker.
                                if(rowDelta < 0 && rowNo == row) {
                                    coord0 = StringTable.Decoder.decode(93961) + text1_
                                        .replaceAll(StringTable.Decoder.decode(93951), "");
                                } else {
                                    String desc = (row + rowDelta >= 0) ? Utilities.toLetters(row + rowDelta, true) : StringTable.Decoder.decode(93961);
                                    coord0 = desc + text1_
                                        .replaceAll(StringTable.Decoder.decode(93951), "");
                                }
                            } else if(0 < Math.abs(colDelta) && colNo <= col) {
                                if(colDelta < 0 && colNo == col) {
                                    coord0 = Utilities.toLetters(row, true) +
                                        StringTable.Decoder.decode(93961);
                                } else {
                                    String desc = (col + colDelta + 1 >= 1) ? String.valueOf(col + colDelta + 1) : StringTable.Decoder.decode(93961);
                                    coord0 = Utilities.toLetters(row, true) +
                                        desc;
                                }
                            }
                            if(!coord0.equals("")) {
                                String newReference = text1 + coord0;
                                prefixedFormula = Utilities.replaceRange(prefixedFormula, newReference, start, end);
                                useMod += newReference.length() - text.length();
                            }
                        } else {
                            // This branch handles a question moved from fromQuestionNo to
                            // toQuestionNo. References to the moved question follow it, and the
                            // questions passed over shift by one. Moving 2 to 5 turns 2 into 5 and
                            // 3..5 into 2..4. Moving 5 to 2 turns 5 into 2 and 2..4 into 3..5.
                            if(fromQuestionNo > 0 && toQuestionNo > 0) {
                                if(coordSheetRef == fromQuestionNo) {
                                    coord0 = StringTable.Decoder.decode(3080) +
                                        toQuestionNo + StringTable.Decoder.decode(93534) +
                                        text1_;
                                } else if(fromQuestionNo < coordSheetRef &&
                                            coordSheetRef <= toQuestionNo) {
                                    coord0 = StringTable.Decoder.decode(3080) +
                                        (coordSheetRef-1) + StringTable.Decoder.decode(93534) +
                                        text1_;
                                } else if(toQuestionNo <= coordSheetRef &&
                                    coordSheetRef < fromQuestionNo) {
                                    coord0 = StringTable.Decoder.decode(3080) +
                                        (coordSheetRef+1) + StringTable.Decoder.decode(93534) +
                                        text1_;
                                }
                            } else if(fromQuestionNo > 0 &&
                                toQuestionNo == 0) {
                                if(coordSheetRef == fromQuestionNo) {
                                    coord0 = StringTable.Decoder.decode(93961);
                                } else if(coordSheetRef > fromQuestionNo) {
                                    coord0 = StringTable.Decoder.decode(3080) +
                                        (coordSheetRef-1) + StringTable.Decoder.decode(93534) +
                                        text1_;
                                }
                            } else if(fromQuestionNo == 0 &&
                                toQuestionNo > 0) {
                                if(coordSheetRef >= toQuestionNo) {
                                    coord0 = StringTable.Decoder.decode(3080) +
                                        (coordSheetRef+1) + StringTable.Decoder.decode(93534) +
                                        text1_;
                                }
                            }
                            if(!coord0.equals("")) {
                                prefixedFormula = Utilities.replaceRange(prefixedFormula, coord0, start, end);
                                useMod += coord0.length() - text.length();
                            }
                        }
                    }
                    // The formula is always stored in its prefixed, upper-cased form, even when no
                    // reference was rewritten.
                    iCell.setFormula(prefixedFormula);
                }
            }
        }
    }

    /**
     * Returns the upper-cased formula in which every reference without a question number
     * gets the number of the given question.
     */
    private String prefixFormula(String formula, int questionIndex) {
        // The matcher below runs over this upper-cased text. Each unprefixed reference it finds is
        // replaced everywhere in result at once, through replaceAll.
        String result = formula.toUpperCase().replaceAll(StringTable.Decoder.decode(93859), "");
        String prefix = StringTable.Decoder.decode(3080) + questionIndex + StringTable.Decoder.decode(93534);

        Matcher matcher = Pattern.compile(StringTable.Decoder.decode(93862)).matcher(result);
        for(boolean occurs=matcher.find(); occurs; occurs=matcher.find()) {
            String text = matcher.group();
            if(text.indexOf(StringTable.Decoder.decode(93534)) == -1)
                result = result.replaceAll(StringTable.Decoder.decode(93898) + text + StringTable.Decoder.decode(93905), prefix + text);
        }
        return result;
    }

    public String buildMatrixText() {
        StringBuffer textBuf = new StringBuffer();
        try {
            // The leading delimiter leaves the first cell of the header row empty. Question i
            // (0-based) then gets a mark when its bit is set. No delimiter follows the last
            // column.
            textBuf.append(StringTable.Decoder.decode(-8466));
            for(int i=0; i<getQuestionCount(); i++) {
                textBuf.append(getBitSet().get(i) ? StringTable.Decoder.decode(3094) : "");
                textBuf.append(i < getQuestionCount()-1 ? StringTable.Decoder.decode(-8466) : "");
            }
            textBuf.append(StringTable.Decoder.decode(77960));
            textBuf.append(StringTable.Decoder.decode(-8466));
            appendBranchRows(textBuf, 1, getQuestionCount(), StringTable.Decoder.decode(-8466));
            textBuf.append(StringTable.Decoder.decode(77960));
            for(int i = 1; i <= getQuestionCount(); i++) {
                boolean includesConditions = false;
                // A question gets its own block only when at least one branch has a condition of
                // that size.
                for(int z=0; z<branches.size(); z++) { // find branches which have conditions on i
                    if(((Branch)branches.get(z)).hasConditionOfSize(i)){
                        includesConditions = true;
                    }
                }
                if(!includesConditions) continue;
                appendBranchRows(textBuf, i, i, StringTable.Decoder.decode(-8466));
                // Pads the label row with count - 1 empty cells so it has as many columns as the
                // header.
                for(int k=2; k<=getQuestionCount(); k++)
                    textBuf.append(StringTable.Decoder.decode(-8466));
                textBuf.append(StringTable.Decoder.decode(77960));
                for(int j=0; j<branches.size(); j++) {
                    if(((Branch)branches.get(j)).hasConditionOfSize(i)){
                        Branch branch = (Branch)branches.get(j);
                        textBuf.append(StringTable.Decoder.decode(92840))
                            .append(branch.getDescription())
                            .append(StringTable.Decoder.decode(-8466));
                        BitSet flags = branch.getFlags();
                        for(int k=1; k<=getQuestionCount(); k++) {
                            // For branch modes 1 and 2, columns after question i are filled with a
                            // fixed filler, not the branch flags. Flag bit k - 1 belongs to
                            // question k.
                            if((branch.getMode() == 1 || branch.getMode() == 2) && k > i) {
                                textBuf.append(StringTable.Decoder.decode(3082));
                            } else {
                                if(flags.get(k-1)) {
                                    // Mark mode 1 selects one symbol for a set flag; every other
                                    // mode uses the second symbol.
                                    textBuf.append(getMarkMode() == 1 ? StringTable.Decoder.decode(3094) :
                                                StringTable.Decoder.decode(3076));
                                }
                            }
                            if(k<getQuestionCount())
                                textBuf.append(StringTable.Decoder.decode(-8466));
                        }
                        textBuf.append(StringTable.Decoder.decode(77960));
                    }
                }
            }
        } catch(DataAccess.StorageException e) {
            log.error(Utilities.getStackTraceAsString(e));
            // A storage failure does not abort. The text built so far is returned, followed by the
            // error message.
            textBuf.append(StringTable.Decoder.decode(92844) + e.getMessage());
        }
        return textBuf.toString();
    }

    /**
     * Appends the numbered, shortened texts of the given questions.
     * @param buf the StringBuffer to append to
     * @param from the first question to write
     * @param to the last question to write
     * @param delimiter the column separator
     * @throws StorageException when a question cannot be read
     */
    private void appendBranchRows(StringBuffer buf, int from, int to, String delimiter)
        throws DataAccess.StorageException
    {
        // from and to are 1-based and both included.
        for(int i=from; i<=to; i++) {
            String question = getQuestion(i).getErrorMessage2();
            // A question without text gives an empty cell, not the word null.
            if(question == null)
                question = "";
            // Any delimiter inside the question text is replaced so it cannot split a column. The
            // text is cut to 100 characters.
            question = Utilities.truncate(question.replaceAll(StringTable.Decoder.decode(92772), "").replaceAll(StringTable.Decoder.decode(2987), StringTable.Decoder.decode(2851)).replaceAll(delimiter, StringTable.Decoder.decode(92835)), 100);
            buf.append(i).append(StringTable.Decoder.decode(92837)).append(question);
            buf.append(i < to ? delimiter : "");
        }
    }

}
