/*
 * Models a question whose answers are a list of QuestionMultipleOption objects, adding a storage
 * id, a random-order flag and a layout value to what Question holds. Option list edits go through
 * index-checked methods that turn IndexOutOfBoundsException into IllegalArgumentException, and
 * clone gives the copy its own option list. Each persistence method creates a QuestionMultipleDao
 * and passes it this question or its storage id along with the caller's Connection. Any
 * SurveyException gets an extra message before it is rethrown, and the methods that take an
 * entityId then refresh the cache when enterprise features are on.
 */
package com.bridalix.survey.business;

import java.sql.Connection;
import java.util.ArrayList;

import errors.SurveyException;
import common.SurveyObjectListener;
import app.survey.store.QuestionMultipleDao;
import strings.StringTable;

/**
 *<P>A question with a number of options, each implemented by
 *{@link QuestionMultipleOption}.</P>
 *
 * @see Question
 */
public class OptionQuestion extends Question implements SurveyObjectListener {

    /**
     * Only the starting capacity for new option lists; it puts no limit on how many options a
     * question can hold.
     */
    public static final int INITIAL_CAPACITY = 5;
    /**
     * Storage id set through setStorageId and read by getStorageId; it is separate from the
     * question id kept in Question, which validate logs and delete passes alongside this one.
     */
    private long questionId;
    private boolean randomOrder;
    private int layout;
    /**
     * setOptions and clone never store null here, so the size-based methods below call it without
     * a null check.
     */
    private ArrayList options = new ArrayList(INITIAL_CAPACITY);

    public OptionQuestion() {
    }

    public OptionQuestion(long questionId) {
        super(questionId);
    }

    public OptionQuestion(Question q) {
        super(q);
    }

    /**
     *<P>Creates and returns a copy of this object, including all its options.</P>
     */
    public Object clone() {
        // super.clone copies field references, so without the steps below the copy would share
        // this list and its option objects; cloning the list and then each option keeps edits to
        // one question's options out of the other.
        OptionQuestion o = (OptionQuestion) super.clone();
        if (options != null) {
            ArrayList nop = (ArrayList) options.clone();
            for (int i = 0; i < nop.size(); i++) {
                nop.set(i, ((QuestionMultipleOption) nop.get(i)).clone());
            }
            o.options = nop;
        }
        return o;
    }

    /**
     *<P>Copy content from a given question.</P>
     */
    public void copyFrom(Question q) {
        super.compareAndKeepText(q);
        // Options are copied only when both questions have the same type, the case in which q is
        // cast to OptionQuestion; otherwise only super.compareAndKeepText has run.
        if (this.getQuestionType() == q.getQuestionType()) {
            ArrayList options1 = ((OptionQuestion) q).getOptions();
            String str = "";

            // The loop walks this question's options and uses q's only while they last, so with 4
            // options here and 3 in q, options 0 to 2 can take q's text and option 3 keeps its
            // own; a null option or a null or empty text in q also leaves the local text
            // unchanged.
            for (int i = 0; i < this.options.size(); i++) {
                if (i < options1.size()) {
                    QuestionMultipleOption qmo = (QuestionMultipleOption) options1.get(i);
                    if (qmo != null) {
                        str = qmo.getText();
                        if (str != null && str.equals("") == false) {
                            qmo = (QuestionMultipleOption) this.options.get(i);
                            qmo.setText(str);
                            options.set(i, qmo);
                        }
                    }
                }
            }
            this.setOptions(options);
        }
    }

    /**
     *<P>Copy content and override text from a given option question.</P>
     */
    public void copyFromWithText(Question q, String newText) {
        super.replaceAllLabels(q, newText);
        ArrayList options1 = ((OptionQuestion) q).getOptions();
        String str = "";

        // q must have at least as many options as this question, since options1.get(i) is not
        // range-checked; each local option whose counterpart in q has non-empty text gets newText,
        // and the others keep their text.
        for (int i = 0; i < this.options.size(); i++) {
            QuestionMultipleOption qmo = (QuestionMultipleOption) options1.get(i);
            QuestionMultipleOption qmo1 = (QuestionMultipleOption) this.options.get(i);
            str = qmo.getText();
            if (str != null && str.equals("") == false) {
                qmo1.setText(newText);
            }
        }
    }

    /**
     *<P>Overrides Question.validate() to also check the option texts.</P>
     */
    public void validate() {
        super.updateTranslationStatus();
        // Option texts are checked only while updateTranslationStatus has left the question up to
        // date; a question already marked out of date stays so.
        if (isUpToDate()) {
            String str = StringTable.get(92590);

            for (int i = 0; i < this.options.size(); i++) {
                QuestionMultipleOption qmo = (QuestionMultipleOption) this.options.get(i);
                String string = qmo.getText();
                if (string != null) {
                    // The first option whose text contains the marker string from the table marks
                    // the question out of date, logs its 1-based position (for example 3 for index
                    // 2) and ends the scan.
                    if (string.indexOf(str) != -1) {
                        upToDate = false;
                        log.debug(StringTable.get(176217) + (i + 1) + StringTable.get(172020) + super.questionId);
                        return;
                    }
                }
            }
            upToDate = true;
        }
    }

    /**
     *<P>Set the options for this question.</P>
     */
    public void setOptions(ArrayList options) {
        // A null argument becomes an empty list, so getOptionCount returns 0 rather than failing;
        // a non-null list is stored as given, so later changes by the caller show up here.
        if (options == null)
        	options = new ArrayList(INITIAL_CAPACITY);
        this.options = options;
    }

    /**
     *<P>Set question id.</p>
     */
    public void setStorageId(long questionId) {
        this.questionId = questionId;
    }

    /**
     *<P>Set randomOrder</p>
     */
    public void setRandomOrder(boolean randomOrder) {
        this.randomOrder = randomOrder;
    }

    /**
     *<P>Set layout.</P>
     */
    public void setLayout(int layout) {
        this.layout = layout;
    }

    /**
     *<P>Returns the options for this question.</P>
     */
    public ArrayList getOptions() {
        return options;
    }

    /**
     *<P>Get an option of this question.</P>
     *<P></P>
     *@throws IllegalArgumentException if no option exists with given index.
     */
    public QuestionMultipleOption getOption(int index)
            throws IllegalArgumentException {

        try {
            return (QuestionMultipleOption) options.get(index);
        } catch (IndexOutOfBoundsException exception) {
            // Any index outside 0 to size minus 1 is reported with the index appended to the
            // message.
            throw new IllegalArgumentException(StringTable.get(176171) + index);
        }
    }

    /**
     *<P>Get question id.</p>
     */
    public long getStorageId() {
        return questionId;
    }

    /**
     *<P>Reurns randomOrder</P>
     */
    public boolean isRandomOrder() {
        return randomOrder;
    }

    /**
     *<P>Get layout.</P>
     */
    public int getLayout() {
        return layout;
    }

    /**
     *<P>Returns number of options for this question.</P>
     */
    public int getOptionCount() {
        return options.size();
    }

    /**
     *<P>Add an option to this question</P>.
     */
    public void addOption(QuestionMultipleOption option) {
        options.add(option);
    }

    /**
     *<P>Insert an option at index.</P>
     *<P></P>
     *@throws IllegalArgumentException if index is invalid.
     */
    public void insertOption(int index, QuestionMultipleOption option)
            throws IllegalArgumentException {

        try {
            // Valid indexes run from 0 to the current size inclusive; an index equal to size
            // appends, and later options shift up by one.
            options.add(index, option);
        } catch (IndexOutOfBoundsException exception) {
            throw new IllegalArgumentException(StringTable.get(176125) + index);
        }
    }

    /**
     *<P>Remove an option from this question.</P>
     *<P></P>
     *@throws IllegalArgumentException if no option with given index exists.
     */
    public void removeOption(int index) throws IllegalArgumentException {

        try {
            // Later options shift down by one, so indexes that callers hold for them point one
            // place too far.
            options.remove(index);
        } catch (IndexOutOfBoundsException exception) {
            throw new IllegalArgumentException(StringTable.get(176076) + index);
        }
    }

    /**
     *<P>Returns options' text as an array of strings.</P>
     */
    public String[] getOptionTexts() {

        // One slot per option, in list order; an option with null text leaves a null slot.
        String[] texts = new String[getOptionCount()];

        for (int i = 0; i < getOptionCount(); i++) {
            texts[i] = ((QuestionMultipleOption) options.get(i)).getText();
        }
        return texts;
    }

    /**
     *<P>Saves the question to the database.</P>
     */
    public void save(Survey2 survey,
            Connection connection)
            throws SurveyException {

        try {
            QuestionMultipleDao a = new QuestionMultipleDao();
            a.insertMultiple(this, connection);
        } catch (SurveyException e) {
            e.addMessage(StringTable.get(176040));
            throw e;
        }
    }

    public void insert(Connection connection)
            throws SurveyException {
        try {
            QuestionMultipleDao a = new QuestionMultipleDao();
            a.updateMultiple(this, connection);
        } catch (SurveyException e) {
            e.addMessage(StringTable.get(176003));
            throw e;
        }
    }

    public void delete(Connection connection)
            throws SurveyException {
        try {
            QuestionMultipleDao a = new QuestionMultipleDao();
            a.insertMultipleRow(getStorageId(), getQuestionId(), connection);
        } catch (SurveyException e) {
            e.addMessage(StringTable.get(175965));
            throw e;
        }
    }

    public void saveBranch(Condition branch,
            Connection connection, long entityId)
            throws SurveyException {
        try {
            QuestionMultipleDao a = new QuestionMultipleDao();
            // branch must be a BranchMultiple; any other Condition fails with
            // ClassCastException, which this method does not wrap.
            a.deleteMultipleBranch(getStorageId(), (BranchMultiple) branch, connection);

            // The cache entry for entityId is refreshed only after the DAO call returns normally,
            // because a SurveyException jumps straight to the catch block.
            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheRegistry.refreshEntity(entityId);
            }
        } catch (SurveyException e) {
            e.addMessage(StringTable.get(175925));
            throw e;
        }
    }

    public void deleteQuestion(long questionId,
            Connection connection, long entityId)
            throws SurveyException {
        try {
            QuestionMultipleDao a = new QuestionMultipleDao();
            a.removeMultipleRows(questionId, connection);

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheRegistry.refreshEntity(entityId);
            }
        } catch (SurveyException e) {
            e.addMessage(StringTable.get(175884));
            throw e;
        }
    }

    public void update(Connection connection, long entityId)
            throws SurveyException {

        try {
            QuestionMultipleDao a = new QuestionMultipleDao();
            a.resetMultiple(getStorageId(), connection);

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheRegistry.refreshEntity(entityId);
            }

        } catch (SurveyException e) {
            e.addMessage(StringTable.get(175832));
            throw e;
        }

    }

    public void insertBranch(Condition branch, Connection connection, long entityId)
            throws SurveyException {

        try {

            QuestionMultipleDao a = new QuestionMultipleDao();
            a.insertMultipleBranch(getStorageId(), (BranchMultiple) branch, connection);

            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheRegistry.refreshEntity(entityId);
            }

        } catch (SurveyException e) {
            e.addMessage(StringTable.get(172219));
            throw e;
        }

    }

    public boolean matches(OptionQuestion oq) {

        // Checks run in order: base fields, option count, layout, random order; the first mismatch
        // logs which one failed and returns false, and option texts are not compared here.
        if (!super.isEquivalent2(oq)) {
            return false;
        }

        if (options.size() != oq.getOptionCount()) {
            log.debug(StringTable.get(172052));
            return false;
        }

        if (layout != oq.getLayout()) {
            log.debug(StringTable.get(172114));
            return false;
        }

        if (randomOrder != oq.isRandomOrder()) {
            log.debug(StringTable.get(172167));
            return false;
        }

        return true;
    }

    public boolean hasOtherOption() {

        // A null or empty list has no other option, which also keeps size - 1 below from reading
        // index -1.
        if (options == null || options.size() == 0) {
            return false;
        }

        int size = options.size();

        // Only the last option is examined: the question has an other option exactly when that
        // option's hasField flag is set.
        QuestionMultipleOption opt = (QuestionMultipleOption) options.get(size - 1);
        if (opt.hasField) {
            return true;
        }
        return false;
    }

}
