package com.bridalix.survey.business;

import app.survey.store.ResponseQueryBuilder;
import com.bridalix.survey.database.BranchDB;
import com.bridalix.survey.database.QuestionDB;
import com.bridalix.survey.database.QuestionDeleteDB;
import com.bridalix.survey.database.QuotaStore;
import com.bridalix.survey.database.SurveyDB;
import com.bridalix.survey.database.SurveyPipingDB;
import com.bridalix.survey.database.SurveySectionDB;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.BranchDeletedEvent;
import com.bridalix.survey.event.events.NewBranchEvent;
import com.bridalix.survey.event.events.NewQuestionEvent;
import com.bridalix.survey.event.events.QuestionDeletedEvent;
import com.bridalix.survey.event.events.QuestionMovedEvent;
import com.bridalix.survey.event.events.QuestionUpdatedEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.QuestionPersistence;
import com.bridalix.survey.persistence.SurveyPersistence;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.json.JsonUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Survey2 holds a survey with its questions, pages, texts and settings.
 */
public class Survey2
{
	/**
	 * Regular expression for the text "url", optional whitespace, an opening parenthesis, optional
	 * whitespace and then "template"; the doubled backslashes in the Java literal leave a single
	 * \s in the pattern, and the parenthesis is escaped so it is matched literally rather than
	 * opening a group.
	 */
	private static final String TEMPLATE_PATTERN = "url(\\s*)\\((\\s*)template";
	/**
	 * Regular expression for the literal text "[pollId]"; the square brackets are escaped so that
	 * the regex engine does not read them as a character class.
	 */
	private static final String POLL_ID_PATTERN = "\\[pollId\\]";
	/**
	 * Access modes; the constructor sets accessMode to 2, the same value as ACCESS_INVITED, so a
	 * new survey starts in that mode.
	 */
	public static final int ACCESS_INVITED = 2;
	public static final int ACCESS_OPEN = 0;
	public static final int ACCESS_REGISTERED = 1;
	/**
	 * Status codes run inactive 0, active 1, closed 2 and archived 3, although the fields are
	 * declared out of numeric order.
	 */
	public static final int STATUS_INACTIVE = 0;
	public static final int STATUS_CLOSED = 2;
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_ARCHIVED = 3;
	public static final int NAVIGATION_FORWARD = 1;
	public static final int NAVIGATION_BOTH = 2;
	public static final int NAVIGATION_NONE = 0;
	public static final int PROGRESS_TOP = 1;
	public static final int PROGRESS_NONE = 0;
	public static final int NUMBERING_PER_PAGE = 1;
	public static final int PROGRESS_BOTTOM = 2;
	public static final int NUMBERING_CONTINUOUS = 2;
	public static final int PROGRESS_BOTH = 3;
	public static final int RESULTS_PUBLIC = 1;
	public static final String SURVEY_TAG = "<survey>";
	public static final int LAYOUT_VERTICAL = 1;
	public static final int LAYOUT_HORIZONTAL = 2;
	public static final int SCORING_ON = 1;
	public static final int SCORING_OFF = 0;
	/**
	 * -1 stands for a value that has not been set.
	 */
	public static final int NOT_SET = -1;
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_JUSTIFY = 3;
	public static final int ALIGN_DEFAULT = 4;
	public static final int FILTER_AND = 1;
	public static final int FILTER_OR = 2;
	public static final int RESPONSE_LIMIT_SURVEY = 2;
	public static final int RESPONSE_LIMIT_QUOTA = 4;
	public static final int RESPONSE_LIMIT_COOKIE = 3;
	public static final int RESPONSE_LIMIT_USER = 1;
	public static final int PAGE_BREAK_AUTO = 2;
	public static final int PAGE_BREAK_NONE = 0;
	public static final int PAGE_BREAK_MANUAL = 1;
	public static final int BACK_BUTTON_SHOWN = 1;
	public static final int BACK_BUTTON_DISABLED = 2;
	public static final int BACK_BUTTON_HIDDEN = 0;
	public static final int RESUME_ENABLED = 1;
	public static final int RESUME_DISABLED = 0;
	public static final int COOKIE_NONE = 0;
	public static final int COOKIE_SESSION = 1;
	public static final int COOKIE_PERSISTENT = 2;
	public static final int NOTIFY_ON_RESPONSE = 1;
	private String styleName;
	private String templateName;
	private static final int DEFAULT_LIMIT = 100;
	public static final int DEFAULT_COLUMNS = 6;
	/**
	 * Attribute map from key to text. putValue and removeValue write it, and getTextByKey,
	 * getTexts, getAttribute and getAttributes read it; checkBranches, validateBranches and
	 * isStarted2 keep their own status entries in it.
	 */
	private HashMap properties = new HashMap();
	/**
	 * Map from attribute key to Boolean TRUE for every setting changed since the last clearCache.
	 * Setters put their key here before assigning, a store can use it to write only changed
	 * attributes, and syncSubSurvey treats a non-empty map on a child as a reason to save that
	 * child.
	 */
	private HashMap changedKeys = new HashMap();
	private int pageCount = 0;
	private int currentPage = 1;
	/**
	 * Starts at 2, the same value as NAVIGATION_BOTH.
	 */
	private int navigationMode = 2;
	private static final int SELECTION_NONE = 0;
	private static final int SELECTION_ALL = 1;
	private static final int SELECTION_SOME = 2;
	private String title;
	/**
	 * 0 means no limit: isResponseLimitReached returns false at once for 0.
	 */
	private int responseLimit;
	private String completionText;
	private boolean anonymous;
	private String welcomeText;
	private String inactiveText;
	private String quotaFullText;
	private String redirectUrl;
	private String nextButtonText;
	private int questionNumberStart;
	private long version;
	private boolean firstFlag;
	private boolean secondFlag;
	/**
	 * The content type: getContentType returns it, and processPollStyle, isKindTwo and isPoll
	 * compare it with 2, the value of CONTENT_TYPE_POLL.
	 */
	private int kind;
	private long createdTime;
	private long parentSurveyId;
	private String publicId;
	private int accessMode;
	private ArrayList sections;
	private boolean started;
	private String notes;
	private String inputCharset;
	private String fontFamily;
	private int textSize;
	private int pageWidth;
	private PipingString extraPiping;
	private long lastModified;
	private int questionCount;
	/** The logger for this class. */
	protected static Logger log = Logger.getLogger(Strings.StringTable.get(92732));
	/** Key under which this survey is stored among its child surveys. */
	private String description;
	private int levelNo;
	private boolean active;
	private int displayType;
	private String alias;
	private String groupLabel;
	private String footnote;
	private String codeText;
	private String keywords;
	private long matrixRevision;
	/**
	 * -1 (the constructor's value) means no repeat count; hasRepeatCount tests for anything above
	 * -1.
	 */
	private int repeatCount;
	private int order;
	private PipingString headerText;
	private PipingString footerText;
	/**
	 * The stored set that getSelectedBitSet and getPreventMethods return and setSelectedBits
	 * replaces; getSelectedBits instead builds a separate set from the page breaks on each call.
	 */
	private BitSet selectedBits;
	private boolean autoAdvance;
	private int counter;
	private ArrayList questions;
	private PipingString introPiping;
	private int columnCount;
	private int questionNo;
	/**
	 * Returned by getRedirectParams and replaced by setJumps, setPageList and setReports alike,
	 * always by reference.
	 */
	private ArrayList jumps;
	private boolean restricted;
	private String code;
	private PipingString hint;
	private long startTime;
	private String category;
	private PipingString endText;
	private long endTime;
	private boolean enabled;
	private long responseCount;
	private long folderId;
	private PipingString descriptionText = null;
	private long surveyId;
	/**
	 * Long.MIN_VALUE marks a master survey (isNew). A child holds its master's id here, which
	 * getNextId and getAccountId return and compareAndKeepText uses to drop the master's cache
	 * entry.
	 */
	private long lastId;
	private PipingString menuText;
	private String externalKey = null;
	/**
	 * The page list: page number p sits at index p - 1, and each SurveySection covers a range of
	 * question numbers; a range from 0 to -1 is an empty page, the shape the constructor and
	 * setRangeList use as default.
	 */
	private ArrayList cells;
	private PipingString pauseText;
	private String subject;
	private String outputCharset;
	private int fontSize;
	private int height;
	private long baseVersion;
	private int depth;
	private boolean closedFlag;
	/**
	 * Maps a key to a child survey; the key matches the child's description field, which
	 * renameChild sets and getLanguageCode returns. Only a master fills it, and the edits loop
	 * over a copy of its key set and put each child back with addChild.
	 */
	private HashMap childSurveys;
	// lost type: private SurveyOptions options = null;
	private boolean loaded;
	private boolean checked;
	private long qualifier;
	/**
	 * Further survey texts held in a SurveyTexts created in the system language; getFlow returns
	 * it, validate checks it and retagChild builds the child's copy from it.
	 */
	private SurveyTexts context;
	/**
	 * Branch list. Several loops remove entries through removeBranch while walking it by index and
	 * step the index back after each removal so that no branch is skipped.
	 */
	protected ArrayList branches;
	/**
	 * 1 by default. getBitSet rebuilds an empty set on every call in mode 1 and keeps the set in
	 * mode 2, and validateBranches only reports leftover bits in mode 2.
	 */
	private int bitMode;
	private boolean branchesChanged;
	/**
	 * Top-level quotas; each QuestionGroup may hold a sub-list, forming the tree that findQuota,
	 * quotaPath, quotaAt and quotaStatus walk.
	 */
	private QuestionGroupList quotaList;
	/**
	 * Returned by isDeleted; clearQuotas sets it to false.
	 */
	private boolean deleted;

	/**
	 * Builds a master survey with one empty page SurveySection(0, -1), empty question, branch,
	 * section, jump and child lists, texts in the system language, an empty piping map and an
	 * empty quota list. It stays a master until setLastId or setMainSurveyId stores a value other
	 * than Long.MIN_VALUE.
	 */
	public Survey2()
	{
		// The capacity of 100 only avoids early resizing; the list itself starts empty.
		questions = new ArrayList(100);
		SurveySection thisCell = new SurveySection(0,-1);
		cells = new ArrayList();
		cells.add(thisCell);
		context = new SurveyTexts(SystemGlobals.getLanguage());
		responseLimit=0;
		questionNumberStart=1;
		version=0L;
		createdTime=TimeUtil.getLongTime();
		// Long.MIN_VALUE here means no parent survey id has been set.
		parentSurveyId=Long.MIN_VALUE;
		// 2 is ACCESS_INVITED.
		accessMode=2;
		// Input and output charsets both start from the same string table entry.
		inputCharset=Strings.StringTable.get(98439);
		textSize=9;
		pageWidth=800;
		lastModified=0L;
		active=false;
		// Capacity hint of 4 bits, with bit 2 set by default.
		selectedBits = new BitSet(4);
		selectedBits.set(2);
		levelNo=0;
		autoAdvance=false;
		columnCount=0;
		restricted=false;
		enabled=true;
		responseCount=0L;
		folderId=-1L;
		outputCharset=Strings.StringTable.get(98439);
		fontSize=12;
		height=1;
		sections = new ArrayList();
		jumps=new ArrayList();
		questionCount=0;
		repeatCount=-1;
		order=1;
		// getMaxUploadSize and setMaxUploadSize use this same field, so the upload size starts at
		// 1024.
		baseVersion=1024L;
		depth=1;
		closedFlag=false;
		branches = new ArrayList();
		bitMode = 1;
		// The master's own key is the system language, so getChild with that key, or with null,
		// returns this survey itself.
		description = SystemGlobals.getLanguage();
		childSurveys = new HashMap();
		// Long.MIN_VALUE makes isNew, and so every master test, answer true.
		lastId = Long.MIN_VALUE;
		// Both start true; validate may clear them on a child survey when placeholder texts
		// remain.
		loaded = true;
		checked = true;
		// Holds the piping details; addPipingDetails and the remove methods keep it in step with
		// SurveyPipingDB.
		matcher = new PipingDetailsMap();
		quotaList = new QuestionGroupList();
	}

	/**
	 * Same defaults as the no-argument constructor, then the survey id; lastId is not touched, so
	 * the new object is still a master.
	 */
	public Survey2(long id)
	{
		this();
		this.surveyId = id;

	}

	/**
	 * A master always counts as checked; for a child the flag that validate and setChecked store
	 * is returned.
	 */
	public boolean isChecked()
	{
		if (isNew())
			return true;
		return this.checked;
	}

	/**
	 * Returns true when the stored branch status is absent or differs from the value
	 * validateBranches writes for a flagged branch. When it is flagged but the survey has nothing
	 * to branch on, the status is reset to the unflagged value and true is returned; every other
	 * flagged case returns false.
	 */
	public boolean checkBranches()
	{
		String safety = getTextByKey(Strings.StringTable.get(102993));
		if (safety==null || !safety.equals(Strings.StringTable.get(68888)))
			return true;
		
		// Only modes 1 and 2 can clear the flag here: mode 1 when there are no branches, mode 2
		// when there are no branches and the survey's bit set is missing or empty (getBitSet
		// creates an empty one when it is missing). Any other mode falls through to false.
		int jI = getBitMode();
		
		switch (jI) {
			case 1:
				if (branches.size() == 0) {
					// The reset goes through putValue, so the status key is also marked as changed
					// and reaches the store.
					putValue(Strings.StringTable.get(102993), Strings.StringTable.get(80263));
					return true;
				}
				break;
			case 2:
				BitSet set = getBitSet();
				boolean found = set != null && (set.cardinality() > 0);
				if (!found && branches.size()==0) {
					putValue(Strings.StringTable.get(102993), Strings.StringTable.get(80263));
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Compares this survey with another in a fixed order: content type, question count, each
	 * question pair through isSameContentAs, page count, then each page pair through isEquivalent.
	 * The first difference is logged with its 1-based number and returns false; for example, a
	 * template with 5 questions against this survey's 4 fails at the count step before any
	 * question is compared.
	 */
	public boolean isSameStructure(Survey2 template)
	{
		if (this.kind!=template.kind)
		{
			log.debug(Strings.StringTable.get(309372));
			return false;
		}

		ArrayList oldQuestions = template.getQuestions();
		SurveySection oldcell;
		SurveySection cell;
		if (this.questions.size()!=oldQuestions.size())
		{
			log.debug(Strings.StringTable.get(309415));
			return false;
		}

		for (int i=0; i<this.questions.size(); i++)
		{
			Question q = (Question)questions.get(i);
			Question oldq = (Question)oldQuestions.get(i);
			if (!isSameContentAs(q, oldq))
			{
				log.debug(Strings.StringTable.get(309461)+(i+1)+Strings.StringTable.get(214637));
				return false;
			}
		}

		ArrayList oldPages = template.getPages();
		if (this.cells.size()!=oldPages.size())
		{
			log.debug(Strings.StringTable.get(309524));
			return false;
		}
		for (int i=0; i<this.cells.size(); i++)
		{
			cell = (SurveySection)cells.get(i);
			oldcell = (SurveySection)oldPages.get(i);
			if (!cell.isEquivalent(oldcell)){
				log.debug(Strings.StringTable.get(309575)+(i+1)+Strings.StringTable.get(214637));
				return false;
			}
		}
		return true;
	}

	/**
	 * lastId keeps the constructor's Long.MIN_VALUE until setLastId or setMainSurveyId stores a
	 * master's id, which turns this survey into a child.
	 */
	public boolean isNew()
	{
		return (lastId== Long.MIN_VALUE);
	}

	/**
	 * The parts of this class ask under these names whether this is the parent survey, the one
	 * whose changes are repeated on its child surveys; each answers as isNew does.
	 */
	public boolean isParent()
	{
		return isNew();
	}

	public boolean isParentSurvey()
	{
		return isNew();
	}

	public boolean isMaster()
	{
		return isNew();
	}

	public boolean isSyncEnabled()
	{
		return isNew();
	}

	/** Number of question positions, as countQuestions. */
	private int getPositionCount()
	{
		return countQuestions();
	}

	/**
	 * Content type 2 is CONTENT_TYPE_POLL; isPoll forwards here.
	 */
	public boolean isKindTwo()
	{
		return (kind == 2);
	}
	
	/**
	 * 0 and every positive count are treated as set; only -1 or below count as none.
	 */
	public boolean hasRepeatCount()
	{
		return (repeatCount > -1);
	}
	
	public boolean isDeleted()
	{
		return this.deleted;
	}
	
	/**
	 * Stops at the first question whose upload type is 1; an empty survey has none. The result
	 * feeds copyFrom's SurveyTexts copy and the translation check in validate.
	 */
	public boolean hasUploadQuestions()
	{
		for (int i=0; i<questions.size();i++)
		{
			Question q = (Question)questions.get(i);
			if (q.getUploadType()==1)
				return true;
		}
		return false;
	}
	
	/**
	 * A master is always loaded; a child reports the flag that validate sets from its survey-level
	 * texts and that the sync code clears with setLoaded(false).
	 */
	public boolean isLoaded() {
	    
	    if (this.isNew())
	        return true;
	        	    
	    return this.loaded;
	}
	
	/**
	 * Stores a property value and marks its key as changed.
	 * @param key property key
	 * @param value property value
	 */
	public void putValue(String key, String value)
	{
		properties.put(key, value);
		// The changed mark is Boolean TRUE and stays until clearCache; putting the same value
		// again still marks the key.
		changedKeys.put(key, new java.lang.Boolean(true));
	}

	/**
	 * Removes a property value and marks its key as changed.
	 * @param key property key
	 */
	public void removeValue(String key)
	{
		// Removing also marks the key, so a store that writes changed keys sees the removal too.
		properties.remove(key);
		changedKeys.put(key, new java.lang.Boolean(true));
	}

	/**
	 * Copies the texts of another survey, using the given text wherever the other survey has one.
	 * @param hp id passed on when the questions are updated
	 * @param oldsurvey survey to copy from
	 * @param base text to set
	 */
	public void copyFrom(long hp, Survey2 oldsurvey, String base)
	{
		// Works position by position: page i and question i of this survey receive the texts of
		// page i and question i of oldsurvey, so oldsurvey must have at least as many pages and
		// questions as this survey, or list.get throws IndexOutOfBoundsException. Each page and
		// question is saved as it is copied; a failed save is logged and the loop goes on with the
		// next one.
		ArrayList list, newList;
		Question newQuestion, oldQuestion;
		SurveySection newCell, oldCell;

        // For the opening, thank-you, warning, extra, comment, note and label texts, base is set
        // when oldsurvey has a non-empty text and the text is cleared otherwise; from the
        // thank-you text on, the test is equals("") without trim, so a text made only of spaces
        // counts as present.
        String newValue = oldsurvey.getTrimText();
        if (!Utilities.isNullOrEmpty(newValue))
            this.setOpeningText(base);
        else
            this.setOpeningText("");

        newValue = oldsurvey.getThankYouNote();
        if (newValue != null && !newValue.equals(""))
            this.setThankYouText(base);
        else
            this.setThankYouText("");

        newValue = oldsurvey.getWarnText();
        if (newValue != null && !newValue.equals(""))
            this.setWarningText(base);
        else
            this.setWarningText("");

        newValue = oldsurvey.getExtraText();
        if (newValue != null && !newValue.equals(""))
            this.setExtraPiping(base);
        else
            this.setExtraPiping("");

        newValue = oldsurvey.getPipingFooterString();
        if (newValue != null && !newValue.equals(""))
            this.setCommentPiping(base);
        else
            this.setCommentPiping("");

        newValue = oldsurvey.getPipingHeaderString();
        if (newValue != null && !newValue.equals(""))
            this.setNoteText(base);
        else
            this.setNoteText("");

        newValue = oldsurvey.getPrefixString();
        if (newValue != null && !newValue.equals(""))
            this.setLabelPiping(base);
        else
            this.setLabelPiping("");

        // From the caption on, the choice runs the other way: a non-blank text in oldsurvey clears
        // this survey's text, and a blank or missing one sets base. The same holds for the help,
        // start, skip and hint texts, and these tests trim first.
        newValue = oldsurvey.caption;
        if (newValue != null && !newValue.trim().equals(""))
            this.setCaptionPiping("");
        else
            this.setCaptionPiping(base);

		newValue = oldsurvey.getHelpText();
        if (newValue != null && !newValue.trim().equals(""))
            this.setHelpText("");
        else
            this.setHelpText(base);

        newValue = oldsurvey.getStartText();
        if (newValue != null && !newValue.trim().equals(""))
            this.setStartText("");
        else
            this.setStartText(base);

        // The skip condition is only considered when oldsurvey has skipping enabled, otherwise it
        // is cleared; the hint below depends on oldsurvey's hidden flag in the same way, and that
        // flag is also handed to the SurveyTexts copy.
        if (oldsurvey.isSkipEnabled())
        {
            newValue = oldsurvey.getSkipCondition();
            if (newValue != null && !newValue.trim().equals(""))
                this.setSkipCondition("");
            else
                this.setSkipCondition(base);
        }
        else
            this.setSkipCondition("");

        boolean eI = oldsurvey.isHidden();

        if (eI)
        {
            newValue = oldsurvey.getComment();
            if (newValue != null && !newValue.trim().equals(""))
                this.setHint("");
            else
                this.setHint(base);
        }
        else
            this.setHint("");

        // The texts held in SurveyTexts are copied by context.copyFrom, which is given oldsurvey's
        // SurveyTexts, its upload flag, its hidden flag and base.
        context.copyFrom(oldsurvey.getFlow(), oldsurvey.hasUploadQuestions(), eI, base);

		// getPages adds a default page to an empty list, so an oldsurvey without pages still
		// yields one page here.
		list = oldsurvey.getPages();
		if (list == null)
		    throw new NullPointerException(Strings.StringTable.get(309019) + surveyId + Strings.StringTable.get(309073));
		
    	for (int i=0; i<cells.size(); i++)
    	{
    		oldCell = (SurveySection)list.get(i);
    		newCell = (SurveySection)cells.get(i);
    		
    		if (oldCell == null)
    		    throw new NullPointerException(Strings.StringTable.get(309105) + (i+1) + Strings.StringTable.get(309170) + surveyId + Strings.StringTable.get(309183) + oldsurvey.getId() + Strings.StringTable.get(309218));
    		
    		if (newCell == null)
    		    throw new NullPointerException(Strings.StringTable.get(309105) + (i+1) + Strings.StringTable.get(309170) + surveyId + Strings.StringTable.get(309227));
    		
			// copyFromSection takes the old page and base; the page is then saved through
			// updateSurveySection, which on a master also pushes it to every child.
			newCell.copyFromSection(oldCell, base);

			try {
				updateSurveySection(newCell, i+1);
			} catch (PersistenceException oi) {
				Utilities.logError(null, oi, Strings.StringTable.get(309265)+(i+1)+Strings.StringTable.get(197162)+this.surveyId);
			}
    	}

        list = oldsurvey.getQuestions();

    	for (int i=0; i<questions.size();i++)
    	{
    		oldQuestion = (Question)list.get(i);
    		newQuestion = (Question)questions.get(i);
    		// replaceAllLabels takes the old question's labels with base; updateQuestion with true
    		// saves it in place and, on a master, pushes it to the children.
    		newQuestion.replaceAllLabels(oldQuestion, base);
	    	try {
	    		updateQuestion(hp, newQuestion, i+1, true);
			} catch (PersistenceException oi) {
				Utilities.logError(null, oi, Strings.StringTable.get(309320)+(i+1)+Strings.StringTable.get(197162)+this.surveyId);
			}
    	}
	}

	/**
	 * Stores a property value and saves it, also for every child survey of a new survey.
	 * @throws PersistenceException
	 */
	public void putAndSync(String key, String value) throws PersistenceException
	{
		// Sets the attribute, stores this survey's attributes under its own key, and on a master
		// with children does the same for each child under that child's key, so every child gets
		// the identical value; the survey cache is updated once at the end.
		SurveyDB surveyStore = new SurveyDB();
		putValue(key, value);		
		surveyStore.storeSurveyAttributes(this, null, description);
		
		if (this.isNew() && this.childSurveys.size()>0)
		{
			// The loop walks a copy of the key set; the local description shadows the field and
			// holds each child's key in turn.
			ArrayList keyset = new ArrayList(childSurveys.keySet());
			String description;
			Survey2 son;
			for (int i = 0; i < keyset.size(); i++)
			{
			    description = (String)keyset.get(i);
			    son = (Survey2)childSurveys.get(description);
			    log.debug(Strings.StringTable.get(98458)+son.getId());
			    son.putValue(key, value);
				surveyStore.storeSurveyAttributes(son, null, description);
				// Putting the child back under the same key keeps the entry pointing at the same
				// object.
				childSurveys.put(description, son);
			}
		}
		CacheManager.updateSurvey(this);
	}
	
	/**
	 * Each plain setter from here on puts its attribute key into changedKeys before assigning the
	 * field, so a later store knows to write it; setting the same value again still marks the key.
	 */
	public void setTitle(String string)
	{
		changedKeys.put(Strings.StringTable.get(109976), new java.lang.Boolean(true));
		this.title = string;
	}

	public void setResponseLimit(int i)
	{
		changedKeys.put(Strings.StringTable.get(92403), new java.lang.Boolean(true));
		this.responseLimit = i;
	}

	public void setBaseVersion(long i)
	{
		changedKeys.put(Strings.StringTable.get(109964), new java.lang.Boolean(true));

		this.baseVersion = i;
	}

	public void setCompletionText(String string)
	{
		changedKeys.put(Strings.StringTable.get(110164), new java.lang.Boolean(true));
		this.completionText = string;
	}

	public void setAnonymous(boolean b)
	{
		changedKeys.put(Strings.StringTable.get(110323), new java.lang.Boolean(true));
		this.anonymous = b;
	}

	/**
	 * Piping-text setters rebuild their PipingString only when isDifferent finds that the new text
	 * differs from the current one; an unchanged text keeps its object and marks nothing, and a
	 * changed one marks the key given here.
	 */
	public void setSkipCondition(String string)
	{
	    if (isDifferent(skipPiping, string, Strings.StringTable.get(110104)))
	    {
	        skipPiping = PipingString.createPipingString(string);
	    }
	}

	public void setWelcomeText(String string)
	{
		changedKeys.put(Strings.StringTable.get(109721), new java.lang.Boolean(true));
		this.welcomeText = string;
	}

	public void setInactiveText(String string)
	{
		changedKeys.put(Strings.StringTable.get(109712), new java.lang.Boolean(true));
		this.inactiveText = string;
	}

	public void setQuotaFullText(String string) 
	{
		changedKeys.put(Strings.StringTable.get(174997), new java.lang.Boolean(true));
		this.quotaFullText = string;
	}

	public void setRedirectUrl(String string)
	{
		changedKeys.put(Strings.StringTable.get(109841), new java.lang.Boolean(true));
		this.redirectUrl = string;
	}

	/**
	 * Two keys are marked, the table key and the literal "next txt"; setTemplateName and
	 * setColumnCount likewise mark a second literal key.
	 */
	public void setNextButtonText(String string)
	{
		changedKeys.put(Strings.StringTable.get(109857), new java.lang.Boolean(true));
		changedKeys.put("next txt", Boolean.TRUE);
		this.nextButtonText = string;
	}

	/**
	 * Mode 1 makes getBitSet hand out a new empty set on each call, while mode 2 keeps the set
	 * once it exists.
	 */
	public void setBitMode(int modus)
	{
		changedKeys.put(Strings.StringTable.get(109730), new java.lang.Boolean(true));
		this.bitMode = modus;
	}

	/**
	 * Not marked as changed; isSorted returns this flag and validateBranches clears it.
	 */
	public void setBranchesChanged(boolean b)
	{
		this.branchesChanged = b;
	}

	public void setStyleName(String styleName)
	{
		changedKeys.put(Strings.StringTable.get(69068), new java.lang.Boolean(true));
		this.styleName = styleName;
	}

	public void setTemplateName(String val)
	{
		changedKeys.put(Strings.StringTable.get(109821), new java.lang.Boolean(true));
		changedKeys.put("survey template name", Boolean.TRUE);
		this.templateName = val;
	}

	public void setQuestionNumberStart(int number)
	{
		changedKeys.put(Strings.StringTable.get(110122), new java.lang.Boolean(true));
		this.questionNumberStart = number;
	}

	/**
	 * Sets the first flag (index 0) or the second flag (any other index) and,
	 * when clustering is on, sends a changed value to the other cluster members.
	 */
	public void setFlagAt(boolean b,int t)
	{
		// Index 0 selects the first flag, and any other index, including negatives, selects the
		// second. A broadcast goes out only with enterprise features (cluster) and when the value
		// actually changes, and it is sent before the local field is assigned. The field is
		// assigned in every case.
		if (t == 0)
		{
			if (this.firstFlag!=b)
			{
				if (SystemGlobals.hasEnterpriseFeatures())
				{
					ClusterMember.getInstance().sendCommentsAvailable(b,this.surveyId,t);
				}
			}
			this.firstFlag = b;
		}
		else
		{
			if (this.secondFlag!=b)
			{
				if (SystemGlobals.hasEnterpriseFeatures())
					ClusterMember.getInstance().sendCommentsAvailable(b,this.surveyId,t);
			}
			this.secondFlag = b;
		}
	}

	public void setVersion(long id)
	{
		// Unlike most setters, this one does not mark a changed key; the same holds for
		// createdTime, parentSurveyId, started, lastModified, lastId, codeText and
		// branchesChanged.
		version = id;
	}
	public void setCreatedTime(long createdTime)
	{
		this.createdTime = createdTime;
	}

	public void setParentSurveyId(long parentSurveyId)
	{
		this.parentSurveyId = parentSurveyId;
	}

	public void setPublicId(String publicId)
	{
		changedKeys.put(Strings.StringTable.get(296227), new java.lang.Boolean(true));
		this.publicId = publicId;
	}

	public void setAccessMode(int accessMode)
	{
		changedKeys.put(Strings.StringTable.get(110172), new java.lang.Boolean(true));
		this.accessMode = accessMode;
	}

	/**
	 * Reads the selected question indexes from a bracketed, separated list.
	 */
	public void setSelectedIndexes(String value)
	{
		changedKeys.put(Strings.StringTable.get(98445), new java.lang.Boolean(true));
		int count = countQuestions();
		// The set is replaced before the empty check, so a null or empty value leaves an empty set
		// sized to the question count. This fills bitSet, the set that getBitSet and
		// getFilterArray return, not selectedBits.
		bitSet = new BitSet(count);

		if (Utilities.isNullOrEmpty(value))
			return;

		// The first and last characters are dropped as brackets; each token between the separators
		// is parsed as an int and its bit set, so once the brackets are gone, tokens 2 and 7 set
		// bits 2 and 7. A token that does not parse throws NumberFormatException and leaves the
		// bits set before it.
		String str = value.substring(1, value.length()-1);
		StringTokenizer token = new StringTokenizer(str, Strings.StringTable.get(186235));
		while (token.hasMoreTokens())
		{
			String st = token.nextToken();
			int i = new Integer(st).intValue();
			bitSet.set(i);
		}
	}

	public void setStarted(boolean x)
	{
		this.started = x;
	}

	public void setNotes(String value)
	{
		changedKeys.put(Strings.StringTable.get(110148), new java.lang.Boolean(true));
		this.notes = value;
	}

	public void setStartText(String string)
	{
	    if (isDifferent(arrayPiping, string, Strings.StringTable.get(110084)))
		{
			arrayPiping = PipingString.createPipingString(string);
		}
	}

	public void setInputCharset(String inputCharset)
	{
		changedKeys.put(Strings.StringTable.get(109795), new java.lang.Boolean(true));
		this.inputCharset = inputCharset;
	}

	public void setFontFamily(String fontFamily)
	{
		changedKeys.put(Strings.StringTable.get(109810), new java.lang.Boolean(true));
		this.fontFamily = fontFamily;
	}

	public void setTextSize(int textSize)
	{
		changedKeys.put(Strings.StringTable.get(109800), new java.lang.Boolean(true));
		this.textSize = textSize;
	}

	public void setOpeningText(String value)
	{
	    if (isDifferent(trimPiping, value, Strings.StringTable.get(109905)))
	        trimPiping = PipingString.createPipingString(value);
	}

	public void setPageWidth(int i)
	{
		changedKeys.put(Strings.StringTable.get(109745), new java.lang.Boolean(true));
		pageWidth = i;
	}

	public void setThankYouText(String value)
	{
	    if (isDifferent(valuePiping, value, Strings.StringTable.get(109872)))
	        valuePiping = PipingString.createPipingString(value);
	}

	public void setWarningText(String warn)
	{
	    if (isDifferent(this.warnPiping, warn, Strings.StringTable.get(109879)))
	        this.warnPiping = PipingString.createPipingString(warn);
	}

	public void setExtraPiping(String value)
	{
	    if (isDifferent(extraPiping, value, Strings.StringTable.get(109892)))
	        extraPiping = PipingString.createPipingString(value);
	}

	public void setLastModified(long l)
	{
		lastModified = l;
	}
	
	public void setQuestionCount(int i)
	{
		changedKeys.put(Strings.StringTable.get(109953), new java.lang.Boolean(true));
		questionCount = i;
	}
	
	public void setChecked(boolean b)
	{
		changedKeys.put(Strings.StringTable.get(110417), new java.lang.Boolean(true));
		checked = b;
	}
	
	public void setLoaded(boolean b)
	{
	    log.debug(Strings.StringTable.get(308994)+b);
        changedKeys.put(Strings.StringTable.get(110406), new java.lang.Boolean(true));
        loaded = b;
    }
	
	/**
	 * Moves the survey stored under one key to another key; only allowed on a new survey.
	 */
	public void changeKey(String oldKey, String newKey)
	throws IllegalArgumentException
	{
		// Only a master may change keys. The checks then require an old key when the master has a
		// key of its own, a new key, and a survey for the old key.
		if (!isNew())
			throw new IllegalArgumentException(Strings.StringTable.get(308670));
		if (description != null && oldKey == null)
			throw new IllegalArgumentException(Strings.StringTable.get(308743));
		if (newKey == null)
			throw new IllegalArgumentException(Strings.StringTable.get(308848));
		if (getChild(oldKey) == null)
			throw new IllegalArgumentException(Strings.StringTable.get(308904));
		// Same key: nothing to do, and nothing is marked.
		if (oldKey.equals(newKey))
			return;
		// Special case: parent.
		if (description == null && oldKey == null  || description.equals(oldKey))
		{
			// Reached when both the master's key and oldKey are null, or when oldKey equals the
			// master's own key (&& binds tighter than ||); only the master's key changes. For
			// example, with own key "de", changeKey("de", "fr") leaves the master under "fr".
			changedKeys.put(Strings.StringTable.get(308980), new java.lang.Boolean(true));
			description = newKey;
		}
		else											// Update child.
		{
			// A child is moved by removing it by id and adding it under the new key, after being
			// marked unloaded; addChild ignores a new key equal to the master's own.
			Survey2 survey2 = (Survey2)childSurveys.get(oldKey);
			removeChildById(survey2.getId());
			survey2.setLoaded(false);
			addChild(newKey, survey2);
		}
	}

	public void setDepth(int w)
	{
		changedKeys.put(Strings.StringTable.get(110431), new java.lang.Boolean(true));
		this.depth = w;
	}

	public void setClosedFlag(boolean b)
	{
		changedKeys.put(Strings.StringTable.get(110452), new java.lang.Boolean(true));
		closedFlag = b;
	}

	public void setQualifier(long l)
	{
		changedKeys.put(Strings.StringTable.get(110479), new java.lang.Boolean(true));
		qualifier = l;
	}

	public void setLevelNo(int i)
	{
		changedKeys.put(Strings.StringTable.get(110113), new java.lang.Boolean(true));
		levelNo = i;
	}

	public void setActive(boolean alive)
	{
		changedKeys.put(Strings.StringTable.get(109922), new java.lang.Boolean(true));
		active = alive;
	}

	public void setDisplayType(int type)
	{
		changedKeys.put(Strings.StringTable.get(109932), new java.lang.Boolean(true));
		displayType = type;
	}

	/**
	 * @param string
	 */
	public void setAlias(String string)
	{
		changedKeys.put(Strings.StringTable.get(110141), new java.lang.Boolean(true));
		alias = string;
	}

	public void setHelpText(String string)
	{
	    if (isDifferent(header, string, Strings.StringTable.get(110075)))
	        header = PipingString.createPipingString(string);
	}

	public void setLastId(long lastId)
	{
		this.lastId = lastId;
	}

	/**
	 * @param string
	 */
	public void setGroupLabel(String string)
	{
		changedKeys.put(Strings.StringTable.get(3026), new java.lang.Boolean(true));
		groupLabel = string;
	}

	/**
	 * @param string
	 */
	public void setFootnote(String string)
	{
		changedKeys.put(Strings.StringTable.get(110263), new java.lang.Boolean(true));
		footnote = string;
	}

	public void setPollStyle(String code)
	{
		this.codeText = code;
	}

	public void setMatrixRevision(long i)
	{
		changedKeys.put(Strings.StringTable.get(110230), new java.lang.Boolean(true));
		this.matrixRevision = i;
	}

	public void setRepeatCount(int repeatCount)
	{
		changedKeys.put(Strings.StringTable.get(110187), new java.lang.Boolean(true));
		this.repeatCount = repeatCount;
	}

	public void setOrder(int order)
	{
		changedKeys.put(Strings.StringTable.get(110199), new java.lang.Boolean(true));
		this.order = order;
	}

	public void setHeaderText(String string)
	{
	    if (isDifferent(headerText, string, Strings.StringTable.get(110281)))
	    {
	        headerText = PipingString.createPipingString(string);
	    }
	}

	public void setFooterText(String string)
	{
	    if (isDifferent(footerText, string, Strings.StringTable.get(110297)))
	    {
	        footerText = PipingString.createPipingString(string);
	    }
	}

	/**
	 * Stores the reference; later changes by the caller show here.
	 */
	public void setSelectedBits(BitSet s2)
	{
		changedKeys.put(Strings.StringTable.get(109994), new java.lang.Boolean(true));
		this.selectedBits = s2;
	}

	public void setAutoAdvance(boolean b)
	{
		changedKeys.put(Strings.StringTable.get(110007), new java.lang.Boolean(true));
		this.autoAdvance = b;
	}

	public void setCounter(int i)
	{
		changedKeys.put(Strings.StringTable.get(110017), new java.lang.Boolean(true));
		this.counter = i;
	}

	/**
	 * The list is stored by reference, so later changes by the caller show here; no key is marked.
	 */
	public void setQuestions(ArrayList questions)
	{
		this.questions = questions;
	}

	/**
	 * A null list becomes an empty one, so quotaList is never null after this call and the quota
	 * methods can loop over it.
	 */
	public void setQuotaList(QuestionGroupList quotaList)
	{
		this.quotaList=quotaList;
		if (this.quotaList==null)
			this.quotaList=new QuestionGroupList();
	}

	public void setIntroPiping(String string)
	{
	    if (isDifferent(introPiping, string, Strings.StringTable.get(110031)))
	        introPiping = PipingString.createPipingString(string);
	}

	public void setColumnCount(int i)
	{
		changedKeys.put(Strings.StringTable.get(110042), new java.lang.Boolean(true));
		changedKeys.put("col count", Boolean.TRUE);
		this.columnCount = i;
	}
	
	public void setQuestionNo(int y)
	{
		changedKeys.put(Strings.StringTable.get(110054), new java.lang.Boolean(true));
		this.questionNo = y;
	}
	
	public void setJumps(ArrayList alJump) 
	{
		this.jumps=alJump;
	}
	
	public void setRestricted(boolean b)
	{
		changedKeys.put(Strings.StringTable.get(110313), new java.lang.Boolean(true));
		this.restricted=b;
	}
	
	public void setCode(String string)
	{
		changedKeys.put(Strings.StringTable.get(110156), new java.lang.Boolean(true));
		this.code=string;
	}
	
	public void setHint(String string)
	{
	    if (isDifferent(pipingText, string, Strings.StringTable.get(110095)))
	        pipingText = PipingString.createPipingString(string);
	}
    /**
     * Plain skip text, copied to children through setRemove; validate checks the skip piping only
     * while this is blank.
     */
    private String skipCondition;
    /**
     * Plain start text, copied to children through setSubstring; validate checks the start piping
     * only while this is blank.
     */
    private String startText;

    /**
     * Marks the content-type key and sets kind, the value processPollStyle and isPoll test.
     */
    public void setKind(int operation) {
        changedFlags.put(Localizer.MessageCatalog.get(109767), true);
        this.kind = operation;
    } // setKind()
    /**
     * Bit-mode codes: 0 none, 1 renew (the default bitMode), 2 keep and 3 fixed; getBitSet and the
     * updateBitSetOn helpers treat 1 and 2 specially.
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
    /**
     * Field initializers run in declaration order, so properties already holds its map when this
     * line runs; declaring this field above properties would leave texts null.
     */
    private HashMap<String, String> texts = properties; // the same map as properties: the pieces of this class named it differently
    /**
     * Same ordering rule: changedKeys is declared and set above, so this field gets the live map.
     */
    private HashMap<String, Boolean> changedFlags = changedKeys; // the same map as changedKeys: the pieces of this class named it differently

    /**
     * Set by setHandler, which marks a key, and returned by getRouting.
     */
    private SurveyInvitation dataStore = null;
    private String jsonText;
    private String defaultText;
    private String emptyText;
    private String labelText;
    /**
     * Each PipingString below backs one text, as the setters and getters pair them: arrayPiping
     * the start text, header the help text, intro the note text, label the caption, caption2 the
     * comment text, trimPiping the opening text, valuePiping the thank-you text, warnPiping the
     * warning text, hint the label text and skipPiping the skip condition.
     */
    private PipingString arrayPiping;
    private String nullOrEmptyText;
    private PipingString titlePiping;
    private int sortOrder;
    private PipingString header;
    private PipingString footer;
    /**
     * When true, validate checks the hint piping (pipingText) for the placeholder while code is
     * blank.
     */
    private boolean logic_active;
    /**
     * validate and retagChild only look at the skip piping while this is true.
     */
    private boolean skipEnabled;
    private PipingString intro;
    private PipingString skipPiping;
    private PipingString label;
    private PipingString caption2 = null;
    private int upperLimit;
    private PipingString trimPiping;
    private PipingString valuePiping;
    private PipingString warnPiping;
    private String formula;
    private String caption;
    private int valueCount;
    private String altText;
    private String filterText;
    private String keyword = null;
    private int oldQuestionNo;
    private ArrayList sizeList;
    private String newQuestionNo;

    protected ArrayList branches3;
    /**
     * The survey's own filter set, one bit per question and 0-based; getBitSet,
     * setSelectedIndexes, trimBitSet and the updateBitSetOn helpers manage it.
     */
    private BitSet bitSet;

    private PipingDetailsMap matcher;
    private long inProgressRespondentCount;

    private String quotaValue;
    private long quotaParentId;
    private long quotaIndex;
    private long groupId;
    private long groupId2;

    private int quotaId;

    private String pageCaption;
    private int maxCount;
    private int userId;
    private long matrixGroupId;
    private int sampleSize;

    /**
     * Marks a key and stores groupId, which getGroupId returns; copyMetadataTo writes a child's
     * value through here.
     */
    public void setRowId(long pageId) {
        changedFlags.put(Localizer.MessageCatalog.get(109665), true);
        this.groupId = pageId;
    } // setRowId()

    public void setCaption(String caption) {
        changedFlags.put(Localizer.MessageCatalog.get(110132), true);
        this.caption = caption;
    } // setCaption()

    public void setCaptionPiping(String piping) {
        if (isDifferent(label, piping, Localizer.MessageCatalog.get(110065))) {
            label = PipingString.createPipingString(piping);
        } // if
    } // setCaptionPiping()

    /**
     * Stores startTime, which getStartTime returns.
     */
    public void setSequence(long sequence) {
        changedFlags.put(Localizer.MessageCatalog.get(109676), true);
        this.startTime = sequence;
    } // setSequence()

    /**
     * Marks a key and stores the enabled field.
     */
    public void setMandatory(boolean mandatory) {
        changedFlags.put(Localizer.MessageCatalog.get(109686), true);
        this.enabled = mandatory;
    } // setMandatory()

    /**
     * A group id of 0 is logged as a warning but still stored. groupId2 is what getSurveyGroup
     * returns, what isPanelSignUp compares with -5, and what the question edits compare with -3
     * and -5 before they send events.
     */
    public void setGroupId(long groupId) {
        if (groupId == 0) {
            log.warn(Localizer.MessageCatalog.get(308612) + keyword + Localizer.MessageCatalog.get(72784) + surveyId);
        } // if
        this.groupId2 = groupId;
    } // setGroupId()

    public void setCommentPiping(String piping) {
        if (isDifferent(caption2, piping, Localizer.MessageCatalog.get(109650))) {
            caption2 = PipingString.createPipingString(piping);
        } // if
    } // setCommentPiping()

    /**
     * Sets surveyId directly; setSurveyId forwards here.
     */
    public void setSurveyPageId(long surveyPageId) {
        surveyId = surveyPageId;
    } // setSurveyPageId()

    public void setNoteText(String text) {
        if (isDifferent(intro, text, Localizer.MessageCatalog.get(109706))) {
            intro = PipingString.createPipingString(text);
        } // if
    } // setNoteText()

    public void setRangeList(ArrayList rangeList) {
        // A null or empty argument never leaves the survey without ranges. The current list is
        // cleared in place and given one default SurveySection(0, -1), which needs cells to be
        // non-null already. A non-empty list is stored by reference, not copied.
        if (rangeList != null && rangeList.size() > 0) {
            cells = rangeList;
        } else {
            cells.clear();
            cells.add(new SurveySection(0, -1));
        } // if
    } // setRangeList()

    /**
     * Replaces the SurveyTexts without marking a key; retagChild hands the child its new copy
     * through this setter.
     */
    public void setContext(SurveyTexts context) {
        this.context = context;
    }

    /**
     * Declares the survey and every page and question up to date without checking anything, unlike
     * validate; setChecked and setLoaded also mark their keys.
     */
    public void setAllValid() {
        setChecked(true);
        setLoaded(true);
        for (int i = 0; i < cells.size(); i++) {
            SurveySection config = (SurveySection) cells.get(i);
            config.setIsUpToDate(true);
        } // for
        for (int i = 0; i < questions.size(); i++) {
            Question question = (Question) questions.get(i);
            question.setIsUpToDate(true);
        } // for
    } // setAllValid()

    public void setLabelPiping(String piping) {
        if (isDifferent(hint, piping, Localizer.MessageCatalog.get(109912))) {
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

    /**
     * Recomputes the translation flags. A master checks nothing of its own; it validates each
     * child at the given level. A child looks for the placeholder text that the sync code writes
     * in place of master texts: level 1 checks only the survey-level texts, level 0 also every
     * page and question, and the results land in loaded (survey texts) and checked (whole survey).
     */
    public void validate(int level) {
        if (isParent()) {
            // a parent survey validates each of its child surveys
            ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                Survey2 survey2 = (Survey2) childSurveys.get(key);
                survey2.validate(level);
            } // while
            // The cached survey is refreshed after the children are revalidated, but only with
            // enterprise features (cluster).
            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshSurvey(surveyId);
            }
        } else {
            if (level == 0) {
                log.debug(Localizer.MessageCatalog.get(307172) + surveyId);
            } else if (level == 1) {
                log.debug(Localizer.MessageCatalog.get(307267) + surveyId);
            } // if
            boolean pageValid = true;
            boolean surveyValid = true;
            boolean valid1 = true;
            boolean valid2 = true;
            // The same table text that copyFromSection, replaceAllLabels and retagChild give to
            // child copies, so finding it means the text still holds the copied placeholder.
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
            // The skip, start, help, caption and hint pipings count only when the plain text
            // beside them is blank, and skip and hint only when skipEnabled or logic_active is on;
            // a child whose plain text is set passes even if the piping still holds the
            // placeholder.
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
                    if (pipingText != null && pipingText.indexOf(reference) != -1) {
                        log.debug(Localizer.MessageCatalog.get(308029) + surveyId);
                        pageValid = false;
                    } // if
                } // if
            } // if
            // SurveyTexts checks its own texts, given the upload flag, logic_active and the
            // save-and-back setting.
            valid2 = context.isTranslationUpToDate(hasUploadQuestions(), logic_active, getSaveAndBack());
            // A failure in either check clears both flags; pageValid stays false from here on.
            if (pageValid && valid2) {
                log.debug(Localizer.MessageCatalog.get(308106) + surveyId + Localizer.MessageCatalog.get(308170));
            } else {
                pageValid = false;
                surveyValid = false;
            } // if
            // Only level 0 walks pages and questions; each refreshes its own status through
            // updateTranslationStatus before it is read.
            if (level == 0) {
                for (int i = 0; i < cells.size(); i++) {
                    log.debug(Localizer.MessageCatalog.get(308186) + (i + 1) + Localizer.MessageCatalog.get(197162) + surveyId);
                    SurveySection config = (SurveySection) cells.get(i);
                    config.updateTranslationStatus();
                    if (!config.isUpToDate()) {
                        log.debug(Localizer.MessageCatalog.get(308264) + (i + 1) + Localizer.MessageCatalog.get(197162) + surveyId + Localizer.MessageCatalog.get(308311));
                        valid1 = false;
                    } // if
                } // for
                if (valid1) {
                    log.debug(Localizer.MessageCatalog.get(308330) + surveyId + Localizer.MessageCatalog.get(308170));
                } else {
                    surveyValid = false;
                } // if
                // Reset so that the question pass is judged apart from the page pass.
                valid1 = true;
                for (int i = 0; i < questions.size(); i++) {
                    log.debug(Localizer.MessageCatalog.get(308389) + (i + 1) + Localizer.MessageCatalog.get(197162) + surveyId);
                    Question question = (Question) questions.get(i);
                    question.updateTranslationStatus();
                    if (!question.isUpToDate()) {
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
            // Example: a child whose intro piping still holds the placeholder ends with loaded
            // false and checked false, while at level 0 one whose only stale text is in question 3
            // ends with loaded true and checked false.
            setLoaded(pageValid);
            setChecked(surveyValid);
        } // if
    } // validate()

    public void setHandler(SurveyInvitation dataStore) {
        changedFlags.put(Localizer.MessageCatalog.get(110838), true);
        this.dataStore = dataStore;
    } // setHandler()

    /**
     * Sets one cell of a matrix question. On a master, the same cell of the matching question in
     * each child gets a clone of the new cell whose texts are the placeholder, after which
     * compareAndKeepText is given the child's old cell; a null cell is passed on as null. The
     * child question is marked invalid and the child unchecked; this method itself calls no store.
     */
    public void setMatrixCell(QuestionMatrix question, QuestionMatrixCell quotaCell, int startx, int starty)
            throws IllegalArgumentException, PersistenceException {
        question.setCell(quotaCell, startx, starty);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                // The number is taken from this survey and used unchanged in each child, so
                // children must hold their questions in the master's order.
                int index = indexOfQuestion(question.getRandomId());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    QuestionMatrixCell targetCell = null;
                    if (quotaCell != null) {
                        targetCell = (QuestionMatrixCell) quotaCell.clone();
                        QuestionMatrixCell targetCellOld = question2.getCell(startx, starty);
                        targetCell.setAllTexts(quotaCell, Localizer.MessageCatalog.get(95443));
                        targetCell.compareAndKeepText(targetCellOld);
                    } // if
                    survey2.setMatrixCell(question2, targetCell, startx, starty);
                    question2.setValid(false);
                    survey2.setChecked(false);
                } // while
            } // if
        } // if
    } // setMatrixCell()

    public void setMatrixCellAt(long selectionId, QuestionMatrix question, QuestionMatrixCell quotaCell, int startx,
            int starty) throws IllegalArgumentException, PersistenceException {
        // Unlike setMatrixCell, this variant passes the survey ID and the selection ID and marks
        // the children changed. It also writes each child back through updateQuestion and
        // SurveyDB.updateSurvey, under that child's map key.
        question.setCellPersistent(quotaCell, startx, starty, surveyId);
        if (isParent()) {
            // The stamp is stored before the children are touched, so it is written even when a
            // child fails later.
            storeLastModified();
        } // if
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getRandomId());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    QuestionMatrixCell targetCell = null;
                    if (quotaCell != null) {
                        targetCell = (QuestionMatrixCell) quotaCell.clone();
                        QuestionMatrixCell targetCellOld = question2.getCell(startx, starty);
                        targetCell.setAllTexts(quotaCell, Localizer.MessageCatalog.get(95443));
                        targetCell.compareAndKeepText(targetCellOld);
                    } // if
                    survey2.setMatrixCellAt(selectionId, question2, targetCell, startx, starty);
                    question2.setValid(false);
                    // Each child question is saved through updateQuestion with false, so the push
                    // stops at the child, and the child row is then stored under its key.
                    survey2.updateQuestion(selectionId, question2, index, false);
                    survey2.setChecked(false);
                    new SurveyDB().update(survey2, key);
                } // while
            } // if
        } // if
    } // setMatrixCellAt()

    /**
     * Replaces all cells at once; each child gets cloneCells of the master question's new cells,
     * with no text kept from the child's old cells.
     */
    public void setMatrixCells(QuestionMatrix question, QuestionMatrixCell[][] quotaCells) throws PersistenceException {
        log.debug(Localizer.MessageCatalog.get(307016) + surveyId);
        question.setCells(quotaCells);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getRandomId());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    QuestionMatrixCell targetCells[][] = null;
                    targetCells = question.cloneCells();
                    survey2.setMatrixCells(question2, targetCells);
                } // while
            } // if
        } // if
    } // setMatrixCells()

    /**
     * The child's group is the one at the same start cell; it is replaced by a clone of the
     * master's group with placeholder texts, and keepTextFrom is given the child's old group.
     */
    public void setMatrixGroup(QuestionMatrix question, QuestionMatrixGroup group)
            throws BusinessException2, PersistenceException {
        log.debug(Localizer.MessageCatalog.get(306973) + surveyId + Localizer.MessageCatalog.get(302550)
                + group.getGroupType());
        question.setGroup(group);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getRandomId());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    QuestionMatrixGroup targetGroup = (QuestionMatrixGroup) group.clone();
                    QuestionMatrixGroup oldGroup = question2.findGroup(group.getStartx(), group.getStarty());
                    targetGroup.setAllTexts(group, Localizer.MessageCatalog.get(95443));
                    targetGroup.keepTextFrom(oldGroup);
                    survey2.setMatrixGroup(question2, targetGroup);

                } // while
            } // if
        } // if
    } // setMatrixGroup()

    /**
     * Replaces a matrix's groups; for each child, cloneGroups is given the child's question, and
     * the values of the returned table become the child's group array.
     */
    public void setMatrixGroups(QuestionMatrix question, QuestionMatrixGroup[] groups)
            throws BusinessException2, PersistenceException {
        log.debug(Localizer.MessageCatalog.get(306893) + surveyId);
        question.setGroups(groups);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getRandomId());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    QuestionMatrixGroup[] targetGroups = null;
                    Hashtable<QuestionMatrixGroup, QuestionMatrixGroup> tex = question.cloneGroups(question2);
                    QuestionMatrixGroup[] trimmedAarray = new QuestionMatrixGroup[tex.size()];
                    // The values come in Hashtable iteration order, which need not match the order
                    // of the groups passed in.
                    targetGroups = tex.values()
                            .toArray(trimmedAarray);
                    question2.setGroups(targetGroups);
                    survey2.setMatrixGroups(question2, targetGroups);
                } // while
            } // if
        } // if
    } // setMatrixGroups()

    /**
     * Resizes the matrix and repeats the resize on each child's matching question; unlike
     * insertMatrixRow and removeMatrixRow, inverse is not called, so formula references are left
     * as they are.
     */
    public void setMatrixRange(QuestionMatrix question, int columns, int rows) throws PersistenceException {
        log.debug(Localizer.MessageCatalog.get(306840) + surveyId + Localizer.MessageCatalog.get(306882) + columns
                + Localizer.MessageCatalog.get(306832) + rows);
        question.setSize(columns, rows);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getRandomId());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    survey2.setMatrixRange(question2, columns, rows);
                } // while
            } // if
        } // if
    } // setMatrixRange()

    /**
     * The visible row count is repeated unchanged on each child's matching question.
     */
    public void setMatrixVisibleRowCount(QuestionMatrix question, int visibleRows) throws PersistenceException {
        log.debug(Localizer.MessageCatalog.get(306783) + surveyId + Localizer.MessageCatalog.get(306832) + visibleRows);
        question.setVisibleRowCount(visibleRows);
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getRandomId());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    survey2.setMatrixVisibleRowCount(question2, visibleRows);
                } // while
            } // if
        } // if
    } // setMatrixVisibleRowCount()

    public void swapMatrixCells(QuestionMatrix question, int col1, int row1, int col2, int row2)
            throws IllegalArgumentException, PersistenceException {
        log.debug(Localizer.MessageCatalog.get(306740) + surveyId + Localizer.MessageCatalog.get(305543) + col1
                + Localizer.MessageCatalog.get(305549) + row1 + Localizer.MessageCatalog.get(305555) + col2
                + Localizer.MessageCatalog.get(305561) + row2);
        // As in setMatrixCellAt, children are marked changed before the swap is repeated on each
        // of them with identical arguments.
        question.swapCell(col1, row1, col2, row2, surveyId);
        if (isParent()) {
            storeLastModified();
        } // if
        if (isParent()) {
            if (childSurveys.size() > 0) {
                int index = indexOfQuestion(question.getRandomId());
                ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
                Iterator<String> it = keys.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Survey2 survey2 = (Survey2) childSurveys.get(key);
                    QuestionMatrix question2 = (QuestionMatrix) survey2.getQuestion(index);
                    survey2.swapMatrixCells(question2, col1, row1, col2, row2);
                } // while
            } // if
        } // if
    } // swapMatrixCells()

    /**
     * Stores height, which getLastPageIndex returns; copyMetadataTo copies the value between
     * surveys through this pair.
     */
    public void setLimit(int point) {
        changedFlags.put(Localizer.MessageCatalog.get(110178), true);
        this.height = point;
    } // setLimit()

    /**
     * Returns null for an unknown key.
     */
    public String getTextByKey(String key) {
        return texts.get(key);
    } // getTextByKey()

    /**
     * Returns the live map; changes by the caller affect this survey.
     */
    public HashMap getTexts() {
        return texts;
    } // getTexts()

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

    /**
     * A master always shows emptyText; a child shows nullOrEmptyText unless it is null or empty,
     * and falls back to emptyText then.
     */
    public String getDisplayText() {
        if (isParent()) {
            return emptyText;
        } else if (nullOrEmptyText == null || nullOrEmptyText.equals("")) {
            return emptyText;
        } else {
            return nullOrEmptyText;
        } // if
    } // getDisplayText()

    /**
     * 0 reads the first flag and any other value the second, the same split setFlagAt uses.
     */
    public boolean isCommentsAvailable(int direction) {
        if (direction == 0) {
            return firstFlag;
        } else {
            return secondFlag;
        } // if
    } // isCommentsAvailable()

    public int getOldQuestionNo() {
        return oldQuestionNo;
    } // getOldQuestionNo()

    /**
     * 0 loads the survey's own comments; any other value is a 1-based question number whose
     * comments are loaded by question id, the question itself being loaded first if its slot is
     * empty. A failure gets this method added to the exception's call trace before it is rethrown.
     */
    public ArrayList loadList(int questionNo) throws PersistenceException {
        try {
            ArrayList list;
            if (questionNo == 0) {
                SurveyDB surveyStore = new SurveyDB();
                list = surveyStore.getSurveyComments(surveyId);
            } else {
                Question question = getQuestion(questionNo);
                QuestionDB questionStore = new QuestionDB();
                list = questionStore.loadQuestionComments(question.getQuestionId());
            } // if
            return list;
        } catch (PersistenceException exception) {
            exception.addMethodCallTrace(Localizer.MessageCatalog.get(306719));
            throw exception;
        } // try
    } // loadList()

    public long getMatrixGroupId() {
        return matrixGroupId;
    } // getMatrixGroupId()

    public int getQuotaId() {
        return quotaId;
    } // getQuotaId()

    public long getQuotaIndex() {
        return quotaIndex;
    } // getQuotaIndex()

    public long getQuotaParentId() {
        return quotaParentId;
    } // getQuotaParentId()

    public long getSurveyId() {
        return surveyId;
    } // getSurveyId()

    public int getUserId() {
        return userId;
    } // getUserId()

    /**
     * Builds an empty answer sized by the question's tag field count, of a class picked by
     * question type (1 rating, 2 numeric, 3 multiple choice with its option count, 4 matrix with
     * its columns and rows, 5 dropdown, anything else plain), and stamps it with the question id.
     * Every failure, a bad question number included, comes back as ResponseException.
     */
    public Response getResponse(int questionNo) throws ResponseException {
        try {
            Question question = getQuestion(questionNo);
            Response answer;
            // Types 3 and 4 are cast, so those questions must be a QuestionMultiple and a
            // QuestionMatrix. A failed cast, like any other exception, comes back as a
            // ResponseException.
            switch (question.getQuestionType()) {
                case 1:
                    answer = new RatingResponse(question.getTagFieldCount());
                    break;

                case 3:
                    QuestionMultiple questionChoice = (QuestionMultiple) question;
                    answer = new MultipleResponse(question.getTagFieldCount(), questionChoice.getOptionCount());
                    break;

                case 2:
                    answer = new NumericResponse(question.getTagFieldCount());
                    break;

                case 5:
                    answer = new DropdownResponse(question.getTagFieldCount());
                    break;

                case 4:
                    QuestionMatrix matrixQuestion = (QuestionMatrix) question;
                    answer = new MatrixResponse(question.getTagFieldCount(), matrixQuestion.getColumnCount(), matrixQuestion.getRowCount());
                    break;

                default:
                    answer = new Response(question.getTagFieldCount());
                    break;
            } // switch
            answer.setQuestionId(question.getQuestionId());
            return answer;
        } catch (PersistenceException exception) {
            throw new ResponseException(Localizer.MessageCatalog.get(306696) + exception.toString());
        } catch (Exception exception) {
            throw new ResponseException(Localizer.MessageCatalog.get(306696) + exception.toString());
        } // try
    } // getResponse()

    public ArrayList getSizeList() {
        return sizeList;
    } // getSizeList()

    /**
     * Mode 1 hands out a new empty set on every call, so bits set on an earlier result are lost;
     * mode 2 creates one only when none exists; any other mode returns bitSet as it is, which may
     * be null. The size hint is the current question count.
     */
    public BitSet getBitSet() {
        if (bitMode == 1 || (bitMode == 2 && bitSet == null)) {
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

    public String getThankYouNote() {
        return PipingString.toString(valuePiping);
    } // getThankYouNote()

    public PipingString getThankYouNotePiping() {
        return valuePiping;
    } // getThankYouNotePiping()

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

    /**
     * Returns the in-progress respondent count, the same value getInProgressRespondentCount
     * returns.
     */
    public long getSourceId() {
        return inProgressRespondentCount;
    } // getSourceId()

    /**
     * Returns the stored questionCount setting, whereas getQuestionCount counts the questions
     * actually in the list.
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

    /**
     * Returns active, the same flag setActive writes.
     */
    public boolean isValid() {
        return active;
    } // isValid()

    public int getMaxCount() {
        return maxCount;
    } // getMaxCount()

    /**
     * Returns alias, the value setAlias stores; the help piping that setHelpText writes is read
     * through getHelpPipingText and getHelpPiping.
     */
    public String getHelpText() {
        return alias;
    } // getHelpText()

    /**
     * Returns lastId: Long.MIN_VALUE on a master, the master's id on a child.
     */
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
        // Bits are 0-based while question numbers are 1-based, so a page with a page break that
        // ends at question 3 sets bit 2. Pages without a break and the empty page (end -1) set
        // nothing. Pages are fetched by 1-based number.
        BitSet selectedBits = new BitSet(countQuestions());
        for (int i = 0; i < getPageCount(); i++) {
            SurveySection config = getPageAt(i + 1);
            if (config.getPageBreak() && config.getToQuestion() != -1) {
                selectedBits.set(config.getToQuestion() - 1, true);
            } // if
        } // for
        return selectedBits;
    } // getSelectedBits()

    public String getHeadText() {
        return groupLabel;
    } // getHeadText()

    public String getPollStyleCustom() {
        return footnote;
    } // getPollStyleCustom()

    public String getPollStyle() {
        return codeText;
    } // getPollStyle()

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
        return PipingString.toString(titlePiping);
    } // getTitlePipingText()

    public PipingString getTitlePiping() {
        return titlePiping;
    } // getTitlePiping()

    public String getSubtitleText() {
        return PipingString.toString(footer);
    } // getSubtitleText()

    public PipingString getSubtitlePiping() {
        return footer;
    } // getSubtitlePiping()

    /**
     * The stored set, unlike getSelectedBits, which derives a new set from the page breaks.
     */
    public BitSet getSelectedBitSet() {
        return selectedBits;
    } // getSelectedBitSet()

    public boolean isAuto() {
        return autoAdvance;
    } // isAuto()

    public int getMode() {
        return counter;
    } // getMode()

    /**
     * Returns the question with the specified question number (questionNo) from this survey.
     *
     * @param questionNo the question number of the question to get (1-based).
     * @return the question with the specified question number.
     * @throws PersistenceException
     */
    public Question getQuestion(int questionNo) throws PersistenceException {
        try {
            // Question numbers are 1-based. 0, a negative number, or a number past the end throws
            // IndexOutOfBoundsException, not PersistenceException. Only a null slot inside the list
            // triggers a load from the store.
            Question question = (Question) questions.get(questionNo - 1);
            if (question == null) {
                QuestionDB store = new QuestionDB();
                question = store.loadQuestionByNo(this, questionNo);
                questions.set(questionNo - 1, question);
            } // if
            return question;
        } catch (PersistenceException exception) {
            exception.addMethodCallTrace(Localizer.MessageCatalog.get(306658) + questionNo);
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
        // Matches on the random id, the id the sync code uses to pair master and child questions;
        // a null alias or a question without a random id never matches, and the first match wins.
        for (int i = 0; i < questions.size(); i++) {
            String q = ((Question) questions.get(i)).getRandomId();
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
        // Linear search by stored question id; the first match wins.
        for (int i = 0; i < questions.size(); i++) {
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
        // Numbers of 0 or less fail with IndexOutOfBoundsException rather than returning -1.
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
        return questions;
    } // getQuestions()

    public QuestionGroupList getQuotaList() {
        return quotaList;
    } // getQuotaList()

    public String getIntroText() {
        return PipingString.toString(introPiping);
    } // getIntroText()

    public PipingString getIntroPiping() {
        return introPiping;
    } // getIntroPiping()

    public int getColumnCount() {
        return columnCount;
    } // getColumnCount()

    /**
     * These constants carry method-like names but hold plain values; getEndx holds the same text
     * as SURVEY_TAG.
     */
    public static final int add = 2;

    public static final int cardinality = 1;

    public static final int clear = 0;

    public static final int clone = 2;

    public static final int compareAndKeepText = 1;

    public static final int debug = 0;

    public static final int equals = 0;

    public static final int fatal = 2;

    public static final int get = 3;

    public static final String getEndx = "<survey>";

    public static final int getMessage = 1;

    public static final int getQuotaAncestorId = 4;

    public static final int getQuotaId = 1;

    public static final int getQuotaIndex = 2;

    public static final int getQuotaList = 4;

    public static final int getQuotaParentId = 3;

    public static final int getStackTraceAsString = 1;

    public static final int hasMoreTokens = 2;

    public static final int indexOf = 1;

    public static final int RENUMBER_ON_MOVE = 0;

    public static final int intValue = 0;

    public static final int inverse = 1;

    private HashMap keySet = new HashMap<>();

    /**
     * Stays 0 in this class, the same value as quotaOpen; updateQuotaFull compares quota statuses
     * with it.
     */
    private int length = 0;

    private int put;

    private String remove;

    private String set;

    private String setAllTexts;

    private long completedRespondentCount;

    private boolean setQuestionNo;

    private boolean setQuotaAncestorId;

    private long setQuotaIndex;

    private long setQuotaParentId;

    /**
     * Survey issues as TypedValue entries: type 1 entries carry a 1-based question number as
     * description, and types 4 and 5 are added by validateCells and syncSubSurvey.
     */
    private ArrayList surveyIssues = new ArrayList();

    private int status;


    private int optionFlags;

    private boolean locked;

    private int styleId;

    private PipingString introText;

    private PipingString closedText;

    private PipingString completedText;

    private int maxResponses;

    private int templateId;

    private ArrayList attachments;

    private boolean hidden;


    private PipingString pipingText;


    private long storedRespondentCount;



    /**
     * Starts at Long.MIN_VALUE until setCreatedBy assigns it.
     */
    private long createdBy = Long.MIN_VALUE;







    private int pageIndex;



    private boolean dirty;


    private int revision;

    private BitSet flagBits;

    /**
     * Set by updateQuotaFull and returned by isQuotaFull.
     */
    private boolean responseLimitReached;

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
        return code;
    }

    public String getPipingTextString() {
        return PipingString.toString(pipingText);
    }

    public PipingString getPipingText() {
        return pipingText;
    }

    /**
     * Returns the fixed value 131072 whatever the state.
     */
    public int cardinality() {
        return 131072;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getPipingTitleString() {
        return PipingString.toString(label);
    }

    public PipingString getPipingTitle() {
        return label;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isActive() {
        // With enterprise features (cluster), every survey stores its page responses, whatever
        // the stored flag says.
        if (SystemGlobals.hasEnterpriseFeatures()) {
            return true;
        }
        return active;
    }

    public long getStoredRespondentCount() {
        return storedRespondentCount;
    }

    /**
     * A null name, this survey's own key and a key with no child all return this survey after
     * logging, so callers never get null. Example: on a master keyed "en" with one child "de",
     * getChild("fr") returns the master.
     */
    protected Survey2 getChild(String name) {
        if (name == null) {
            log.debug(Localizer.MessageCatalog.message(306539) + this.surveyId + Localizer.MessageCatalog.message(306596));
            return this;
        }
        if (this.description.equals(name)) {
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
     * Same fallback: an id matching neither this survey nor a child logs and returns this survey.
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

    /**
     * A new list of the child keys with this survey's own key added last, so a caller such as
     * refreshQuotaValues also visits the master itself.
     */
    public ArrayList getChildNames() {
        final ArrayList list = new ArrayList(this.childSurveys.keySet());
        list.add(this.description);
        return list;
    }

    public long getSurveyGroup() {
        return this.groupId2;
    }

    public String getPipingFooterString() {
        return PipingString.toString(this.caption2);
    }

    public PipingString getPipingFooter() {
        return this.caption2;
    }

    public long getId() {
        return this.surveyId;
    }

    public String getPipingHeaderString() {
        return PipingString.toString(this.intro);
    }

    public PipingString getPipingHeader() {
        return this.intro;
    }

    public String getMark() {
        return this.title;
    }

    /**
     * pageNo is 1-based; any failure, including 0 or a number past the last page, is rethrown as
     * IllegalArgumentException carrying the cause's message.
     */
    public SurveySection getPageAt(final int pageNo) throws IllegalArgumentException {
        try {
            return (SurveySection) this.cells.get(pageNo - 1);
        }
        catch (Exception x) {
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(306415) + x.getMessage());
        }
    }

    /**
     * Returns the 1-based number of the first page whose range holds the question, or -1; the
     * insert, move and delete code pass that result on to getPageAt, which throws for -1.
     */
    public int getPageNoOfQuestion(final int questionNo) throws IllegalArgumentException {
        for (int i = 0; i < this.cells.size(); ++i) {
            if (((SurveySection) this.cells.get(i)).containsQuestion(questionNo)) {
                return i + 1;
            }
        }
        return -1;
    }

    public int getPageCount() {
        return this.cells.size();
    }

    public SurveyTexts getFlow() {
        return this.context;
    }

    public long getVersion() {
        return this.version;
    }

    /**
     * An empty page list gets the default empty page first, so the result is never empty; the live
     * list is returned.
     */
    public ArrayList getPages() {
        if (this.cells.size() == 0) {
            log.debug(Localizer.MessageCatalog.message(306337));
            this.cells.add(new SurveySection(0, -1));
        }
        return this.cells;
    }

    public String getPrefixString() {
        return PipingString.toString(this.hint);
    }

    public PipingString getPrefix() {
        return this.hint;
    }

    public String getSuffix() {
        return this.category;
    }

    public String getSuffixText() {
        return this.defaultText;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    public long getTotalRespondentCount() {
        // An active survey counts only its stored respondents, and an inactive one adds the
        // in-progress ones. With 5 in progress and 3 stored, the total is 8, or 3 when active.
        return (this.active ? 0L : this.inProgressRespondentCount) + this.storedRespondentCount;
    }

    public SurveyInvitation getRouting() {
        return this.dataStore;
    }

    public int getLastPageIndex() {
        return this.height;
    }

    /** Stores a comment on the survey itself (n == 0) or on question n. */
    public void addComment(final EntryInfo comment, final int n) throws PersistenceException {
        try {
            if (n == 0) {
                new SurveyDB().addSurveyComment(this.surveyId, comment);
                // The comments-available flag is raised through setFlagAt, which may broadcast to
                // the cluster, unless the field setQuestionNo (survey comments) or
                // setQuotaAncestorId (question comments) is true.
                if (!this.setQuestionNo) {
                    this.setFlagAt(true, 0);
                }
            }
            else {
                new QuestionDB().addQuestionComment(this.getQuestion(n).getQuestionId(), comment);
                if (!this.setQuotaAncestorId) {
                    this.setFlagAt(true, 1);
                }
            }
        }
        catch (PersistenceException x) {
            x.addMethodCallTrace(Localizer.MessageCatalog.message(306307));
            throw x;
        }
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addSurveyIssue(final TypedValue se) {
        this.surveyIssues.add(se);
    }

    /**
     * Reserves a blank question at the end through insertQuestion, which stores it and widens the
     * pages and children, then gives item that question's id and saves item in its place through
     * updateQuestion. A BusinessException2 is printed and swallowed, so the method returns
     * normally.
     */
    public void addQuestion(final long userID, final Question item) throws IllegalArgumentException, PersistenceException {
        try {
            final int n = this.questions.size() + 1;
            item.setQuestionId(this.insertQuestion(userID, n).getQuestionId());
            this.updateQuestion(userID, item, n, true);
        }
        catch (PersistenceException x) {
            x.addMethodCallTrace(Localizer.MessageCatalog.message(306286));
            throw x;
        }
        catch (IllegalArgumentException e) {
            throw e;
        }
        catch (BusinessException2 ez) {
            ez.printStackTrace();
        }
    }

    /**
     * Stores item as a new last question. Formula references are shifted as for an insert at n,
     * but no page range, branch, bit set or child survey changes, unlike insertQuestion.
     */
    public void appendQuestion(final long userID, final Question item) throws IllegalArgumentException, PersistenceException {
        final int n = this.questions.size() + 1;
        log.debug(Localizer.MessageCatalog.message(306224) + this.surveyId + Localizer.MessageCatalog.message(259421) + n);
        try {
            this.inverse(null, 0, 0, 0, 0, 0, n);
            new QuestionDB().createWithDetails(item, n, this.surveyId);
            this.questions.add(item);
            // No NewQuestionEvent is sent for surveys in group -3, group -5 or in the trash.
            if (this.groupId2 != -3L && this.groupId2 != -5L && !SurveyManager2.isInTrash(this.groupId2)) {
                final NewQuestionEvent event = new NewQuestionEvent(null);
                event.setUserId(userID);
                event.setSurveyId(this.surveyId);
                event.setQuestionNo(n);
                EventBusManager.instance().send(event, 4, 11, this.surveyId);
            }
        }
        catch (PersistenceException x) {
            x.addMethodCallTrace(Localizer.MessageCatalog.message(306262));
            throw x;
        }
    }

    /**
     * Widens the page layout for a question just inserted at firstQuestionNo: the page holding
     * that number, or the last page if none does, gains one question, later pages move up, and the
     * changed page and the page numbers are stored.
     */
    public void clear(final int firstQuestionNo) throws PersistenceException {
        int n = this.findEntryIndex(firstQuestionNo);
        // With a single page, that page always starts at question 1 and receives the question.
        if (this.cells.size() == 1) {
            ((SurveySection) this.cells.get(0)).setFromQuestion(1);
            n = 0;
        }
        if (n < 0) {
            // With no pages at all, one page covering 1 to firstQuestionNo is added and nothing is
            // stored.
            if (this.cells.size() == 0) {
                this.cells.add(new SurveySection(1, firstQuestionNo));
                return;
            }
            n = this.cells.size() - 1;
        }
        final SurveySection valuesHolder = (SurveySection) this.cells.get(n);
        // An empty page (end -1) now ends at the new question; any other page's end moves up by
        // one. Example: with pages 1-3 and 4-6, an insert at 7 finds no page, so the last becomes
        // 4-7; an insert at 2 makes page 1 cover 1-4 and moves page 2 through
        // incrementQuestionRange.
        if (valuesHolder.getToQuestion() == -1) {
            valuesHolder.setToQuestion(firstQuestionNo);
        }
        else {
            valuesHolder.setToQuestion(valuesHolder.getToQuestion() + 1);
        }
        for (int i = n + 1; i < this.cells.size(); ++i) {
            ((SurveySection) this.cells.get(i)).incrementQuestionRange();
        }
        final SurveyPersistence store = new SurveySectionDB();
        try {
            store.updateRow(valuesHolder, n, this.surveyId);
            // The page number is looked up after the ranges have changed.
            final int pageNo = this.getPageNoOfQuestion(firstQuestionNo);
            if (pageNo != -1) {
                store.shiftPageNumbersForward(pageNo, this.surveyId);
            }
        }
        catch (PersistenceException x) {
            x.addMethodCallTrace(Localizer.MessageCatalog.message(305341));
            throw x;
        }
    }

    /**
     * Appends a page whose range must follow on: a first page may start at 0 or 1, after a page
     * ending above 0 the new page must start right after it, and after an empty page it must start
     * at 1. Example: after a page 1-4, a page starting at 6 is rejected. On a master each child
     * gets a clone with placeholder texts, marked not up to date, and its pages are stored.
     */
    public void addPage(final SurveySection values) throws BusinessException2, IllegalArgumentException {
        try {
            if (this.cells.size() == 0) {
                if (values.getFromQuestion() != 1 && values.getFromQuestion() != 0) {
                    throw new BusinessException2(Localizer.MessageCatalog.message(306006) + values.getFromQuestion());
                }
                this.cells.add(values);
            }
            else {
                final SurveySection last = (SurveySection) this.cells.get(this.cells.size() - 1);
                if (last.getToQuestion() > 0) {
                    if (values.getFromQuestion() - 1 == last.getToQuestion()) {
                        this.cells.add(values);
                    }
                    else {
                        throw new BusinessException2(Localizer.MessageCatalog.message(306067));
                    }
                }
                else {
                    if (values.getFromQuestion() != 1) {
                        throw new BusinessException2(Localizer.MessageCatalog.message(306120) + values.getFromQuestion() + Localizer.MessageCatalog.message(306175));
                    }
                    this.cells.add(values);
                }
            }
            if (this.isParentSurvey() && this.childSurveys.size() > 0) {
                for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                    final Survey2 child = (Survey2) this.childSurveys.get(name);
                    final SurveySection valuesHolder = (SurveySection) values.clone();
                    valuesHolder.copyFromSection(values, Localizer.MessageCatalog.message(95443));
                    valuesHolder.setIsUpToDate(false);
                    child.addPage(valuesHolder);
                    child.setLoaded(false);
                    child.storeSurveySections();
                    this.addChild(name, child);
                }
            }
        }
        catch (Exception x) {
            // Every failure, the range rules' BusinessException2 included, reaches the caller as
            // IllegalArgumentException with the stack trace as text.
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(306196) + Utilities.getStackTraceAsString(x));
        }
    }

    /**
     * Only a master holds children. A key equal to the master's own is ignored; any other key is
     * put, replacing any child already under it.
     */
    public void addChild(final String name, final Survey2 child) throws IllegalArgumentException {
        if (!this.isParentSurvey()) {
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(305968) + this.surveyId + Localizer.MessageCatalog.message(305902));
        }
        if (!this.description.equals(name)) {
            this.childSurveys.put(name, child);
            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshSurvey(this.surveyId);
            }
        }
    }

    /**
     * Like addChild, but also sets the child's key field to name and skips the cache refresh.
     */
    public void renameChild(final String name, final Survey2 child) throws IllegalArgumentException {
        if (!this.isParentSurvey()) {
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(305924) + this.surveyId + Localizer.MessageCatalog.message(305902));
        }
        if (!this.description.equals(name)) {
            child.description = name;
            this.childSurveys.put(name, child);
        }
    }

    /**
     * Removes the first child with the given id; an id with no match changes nothing.
     */
    public void removeChildById(final long id) throws IllegalArgumentException {
        if (!this.isParentSurvey()) {
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(305861) + this.surveyId + Localizer.MessageCatalog.message(305902));
        }
        if (this.childSurveys.size() > 0) {
            for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                if (((Survey2) this.childSurveys.get(name)).getId() == id) {
                    this.childSurveys.remove(name);
                    if (SystemGlobals.hasEnterpriseFeatures()) {
                        CacheManager.refreshSurvey(this.surveyId);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Empties the page list in memory only, here and on each child of a master; getPages adds a
     * default page afterwards, and storeSurveySections needs at least one page to read.
     */
    public void clearPages() {
        this.cells.clear();
        if (this.isParentSurvey() && this.childSurveys.size() > 0) {
            for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                ((Survey2) this.childSurveys.get(name)).clearPages();
            }
        }
    }

    /**
     * Appends a blank question through insertQuestion at number size + 1.
     */
    public Question addQuestion(final long userID) throws PersistenceException, IllegalArgumentException, BusinessException2 {
        return this.insertQuestion(userID, this.questions.size() + 1);
    }

    /**
     * Returns the question unchanged when it already has the requested type.
     */
    public Question changeQuestionType(final long userID, final int n, final int n2) throws PersistenceException, IllegalArgumentException {
        final Question question = this.getQuestion(n);
        if (question.getQuestionType() == n2) {
            return question;
        }
        // Branches with a condition on the question are deleted first, and the index steps back
        // because removeBranch takes the branch out of the list; a type outside 0 to 5 is rejected
        // only after this step.
        for (int i = 0; i < this.branches.size(); ++i) {
            final Branch branch = (Branch) this.branches.get(i);
            if (branch.containsQuestion(n)) {
                this.removeBranch(userID, branch.getBranchId());
                --i;
            }
        }
        Question newQuestion = null;
        switch (n2) {
            case 0: {
                // Each target class is built from the old question through its copy constructor;
                // codes 0 to 5 map to plain, rating, numeric, multiple choice, matrix and
                // dropdown.
                newQuestion = new Question(question);
                break;
            }
            case 1: {
                newQuestion = new QuestionRating(question);
                break;
            }
            case 2: {
                newQuestion = new QuestionNumeric(question);
                break;
            }
            case 3: {
                newQuestion = new QuestionMultiple(question);
                break;
            }
            case 4: {
                newQuestion = new QuestionMatrix(question);
                break;
            }
            case 5: {
                newQuestion = new QuestionDropdown(question);
                break;
            }
            default: {
                throw new IllegalArgumentException(Localizer.MessageCatalog.message(305837) + n2);
            }
        }
        newQuestion.setQuestionType(n2);
        // updateQuestion stores the new object in place and, on a master, pushes it to the
        // children.
        this.updateQuestion(userID, newQuestion, n, true);
        return newQuestion;
    }

    /** Splits the page holding the new page's first question and inserts the new page after it. */
    public void insertPage(final SurveySection valuesHolder) throws BusinessException2, PersistenceException {
        final int minValue = valuesHolder.getFromQuestion();
        final int maxValue = valuesHolder.getToQuestion();
        // getPageNoOfQuestion returns -1 when no page holds minValue, and getPageAt then throws
        // IllegalArgumentException.
        final int indexOfPage = this.getPageNoOfQuestion(minValue);
        final SurveySection pageAt = this.getPageAt(indexOfPage);
        final int minValue2 = pageAt.getFromQuestion();
        final int maxValue2 = pageAt.getToQuestion();
        // The new page's texts: slot 0 empty, slot 1 empty when the split is not at question 1,
        // then every text of the old page from the split position on, which leaves the old page.
        int n = 0;
        final PipingStringList itemList = new PipingStringList();
        itemList.insert(n, null);
        ++n;
        int start = 1;
        if (minValue > 1) {
            start = pageAt.indexOfQuestion(minValue) + 1;
            itemList.insert(n, null);
            ++n;
        }
        final int valueCount = pageAt.getTextListSize();
        for (int i = start; i < valueCount; ++i) {
            itemList.insert(n, PipingString.createPipingString(pageAt.getSectionText(i)));
            ++n;
        }
        for (int j = start; j < valueCount; ++j) {
            pageAt.removeSectionText(start);
        }
        valuesHolder.setSectionTexts(itemList);
        // Splitting at the old page's first question is allowed only at question 1 and leaves the
        // old page empty (0, -1); otherwise the new page must end where the old one ends, and the
        // old one is cut to end at minValue - 1. Example: old page 3-8 and new page 6-8 leave the
        // old page at 3-5.
        if (minValue2 == minValue) {
            if (minValue2 != 1) {
                throw new BusinessException2(Localizer.MessageCatalog.message(305594));
            }
            pageAt.setQuestionRange(0, -1);
        }
        else {
            if (maxValue2 != maxValue) {
                throw new BusinessException2(Localizer.MessageCatalog.message(305695));
            }
            pageAt.setToQuestion(minValue - 1);
        }
        // indexOfPage is 1-based, so adding at that list index puts the new page right after the
        // old one.
        this.cells.add(indexOfPage, valuesHolder);
        final SurveyPersistence store = new SurveySectionDB();
        try {
            // Stores the shortened page, shifts the later pages, then creates the new one.
            store.update(pageAt, indexOfPage - 1, this.surveyId);
            store.shiftQuestionsForward(indexOfPage, this.surveyId);
            store.create(valuesHolder, indexOfPage, this.surveyId);
        }
        catch (PersistenceException x) {
            this.compareAndKeepText();
            throw x;
        }
        if (this.isParentSurvey()) {
            this.storeLastModified();
        }
        try {
            if (this.isParentSurvey() && this.childSurveys.size() > 0) {
                for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                    final Survey2 child = (Survey2) this.childSurveys.get(name);
                    final SurveySection valuesHolder2 = (SurveySection) valuesHolder.clone();
                    valuesHolder2.copyFromSection(valuesHolder, Localizer.MessageCatalog.message(95443));
                    valuesHolder2.setIsUpToDate(false);
                    child.insertPage(valuesHolder2);
                    this.addChild(name, child);
                }
            }
        }
        catch (Exception x2) {
            // A failure while updating the children reaches the caller as
            // IllegalArgumentException.
            throw new IllegalArgumentException(Localizer.MessageCatalog.message(305806) + Utilities.getStackTraceAsString(x2));
        }
        if (SystemGlobals.hasEnterpriseFeatures() && this.isParentSurvey()) {
            CacheManager.refreshSurvey(this.surveyId);
        }
    }

    /**
     * Creates the group on the master's matrix, then on each child at the same cells, gives it the
     * master's texts with the placeholder through setAllTexts, and applies it with
     * applyMatrixGroup.
     */
    public QuestionMatrixGroup addMatrixGroup(final QuestionMatrix q, final int startRow, final int startCol, final int endRow, final int endCol) throws BusinessException2, PersistenceException {
        log.debug(Localizer.MessageCatalog.message(305497) + this.surveyId + Localizer.MessageCatalog.message(305543) + startRow + Localizer.MessageCatalog.message(305549) + startCol + Localizer.MessageCatalog.message(305555) + endRow + Localizer.MessageCatalog.message(305561) + endCol);
        final QuestionMatrixGroup group = q.createGroup(startRow, startCol, endRow, endCol);
        if (this.isParentSurvey()) {
            this.storeLastModified();
        }
        if (this.isParentSurvey() && this.childSurveys.size() > 0) {
            final int questionNo = this.indexOfQuestion(q.getRandomId());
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

    public void addQuota(final QuestionGroup data) throws PersistenceException {
        final QuotaStore dao = new QuotaStore();
        try {
            // Stored before the tree changes, so a storage failure leaves the tree as it was and
            // drops the cache entry.
            dao.insert(data, this.surveyId, null);
            // A min id of 0 marks a top-level quota, which takes the current list size as its
            // level and is appended; any other quota is placed in its parent's sub-list at its own
            // level.
            if (data.getMinId() == 0L) {
                data.setLevel(this.quotaList.size());
                this.quotaList.addGroup(data);
            }
            else {
                this.findQuota(data.getMinId()).getSubGroups().setGroup(data.getLevel(), data);
            }
            if (this.isParentSurvey()) {
                this.storeLastModified();
            }
            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshSurvey(this.surveyId);
            }
            if (this.isParentSurvey() && this.childSurveys.size() > 0) {
                for (final String name : new ArrayList<String>(this.childSurveys.keySet())) {
                    final Survey2 child = (Survey2) this.childSurveys.get(name);
                    if (data.getMinId() == 0L) {
                        child.addQuota((QuestionGroup) data.clone());
                    }
                    else {
                        // For a sub-quota, the parent is found in the child by its path in the
                        // master tree, and the clone takes that child parent's quota id and max
                        // id. Example: a parent at path [1, 0] in the master is the child's quota
                        // at top index 1, sub index 0.
                        final IntList list = this.quotaPath(data.getMinId());
                        final QuestionGroup theNewQuota = (QuestionGroup) data.clone();
                        final QuestionGroup parent = child.quotaAt(list);
                        theNewQuota.setMinId(parent.getQuotaId());
                        theNewQuota.setMaxId(parent.getMaxId());
                        child.addQuota(theNewQuota);
                    }
                }
            }
        }
        catch (PersistenceException x) {
            this.compareAndKeepText();
            x.addMethodCallTrace(Localizer.MessageCatalog.message(305453));
            throw x;
        }
        catch (CloneNotSupportedException e) {
            // A failed clone is logged as fatal and swallowed.
            log.fatal(Localizer.MessageCatalog.message(305474) + e.getMessage());
        }
    }

    /**
     * Copies the current counts of this master's top-level quotas into the same positions in every
     * survey getChildNames lists, walking the sub-quotas by position.
     */
    public void refreshQuotaValues() {
        if (!this.isParentSurvey()) {
            return;
        }
        final ArrayList names = this.getChildNames();
        if (names != null && 0 < names.size()) {
            for (int k = 0; k < names.size(); ++k) {
                final QuestionGroupList set = this.getChild((String) names.get(k)).getQuotaList();
                for (int j = 0; j < set.size(); ++j) {
                    this.copyValues(this.quotaList.getGroup(j), set.getGroup(j));
                }
            }
        }
    }

    /**
     * A survey counts as quota-full only when no top-level quota is open and at least one is full.
     * Example: statuses full and unlimited give true, full and open give false, and an empty list
     * gives false.
     */
    public void updateQuotaFull() {
        if (this.quotaList == null || this.quotaList.size() == 0) {
            this.responseLimitReached = false;
            return;
        }
        boolean noneFull = true;
        for (int i = 0; i < this.quotaList.size(); ++i) {
            final int instance = this.quotaStatus(this.quotaList.getGroup(i));
            // length is 0, the open status, so the first open quota ends the check at once.
            if (instance == this.length) {
                this.responseLimitReached = false;
                return;
            }
            if (instance == this.quotaFull) {
                noneFull = false;
            }
        }
        if (noneFull) {
            this.responseLimitReached = false;
        }
        else {
            this.responseLimitReached = true;
        }
    }

    /**
     * Recomputes the current values of the quota tree q belongs to, looked up by q's max id; with
     * useCondition the store gets q's own id, otherwise 0.
     */
    public void updateQuota(final QuestionGroup q, final boolean useCondition) throws PersistenceException {
        final QuotaStore dao = new QuotaStore();
        final QuestionGroup parent = this.findQuota(q.getMaxId());
        try {
            if (useCondition) {
                dao.updateCurrentValues(parent, new ResponseQueryBuilder(), this, null, q.getQuotaId());
            }
            else {
                dao.updateCurrentValues(parent, new ResponseQueryBuilder(), this, null, 0L);
            }
        }
        catch (PersistenceException x) {
            x.addMethodCallTrace(Localizer.MessageCatalog.message(305416));
            throw x;
        }
    }

    /**
     * The counters never drop below 0; synchronized together with the increment methods.
     */
    public synchronized void decrementCompletedRespondentCount() {
        if (this.completedRespondentCount > 0L) {
            --this.completedRespondentCount;
        }
    }

    public synchronized void decrementInProgressRespondentCount() {
        if (this.inProgressRespondentCount > 0L) {
            --this.inProgressRespondentCount;
        }
    }

    public synchronized void decrementStoredRespondentCount() {
        if (this.storedRespondentCount > 0L) {
            --this.storedRespondentCount;
        }
    }

    /**
     * Deletes questions from the last to the first; each entry leaves the list only after its
     * store call returns, so a failure keeps the rest. Pages, branches and child surveys are left
     * as they are.
     */
    public void clearQuestion(final long userID) throws PersistenceException, BusinessException2 {
        try {
            while (this.questions.size() > 0) {
                final int n = this.questions.size();
                final Question id = (Question) this.questions.get(n - 1);
                final QuestionPersistence store = new QuestionDB();
                if (n == this.getQuestionCount()) {
                    store.delete(id);
                }
                else {
                    store.removeQuestion(id, n, this.surveyId);
                }
                this.questions.remove(n - 1);
            }
            return;
        }
        catch (PersistenceException x) {
            this.compareAndKeepText();
            x.addMethodCallTrace(Localizer.MessageCatalog.message(305388));
            throw x;
        }
    }

    /**
     * Stores the list by reference.
     */
    public void setBranches(final ArrayList l) {
        this.branches = l;
    }

    /**
     * The branch is stored first and added to the list only on success; then the cache is
     * refreshed and a new-branch event sent.
     */
    public void addBranch(final long userId, final Branch branch) throws PersistenceException {
        final BranchDB dao = new BranchDB();
        try {
            dao.store(this, branch, null);
        }
        catch (PersistenceException x) {
            this.compareAndKeepText();
            x.addMethodCallTrace(Localizer.MessageCatalog.message(305367));
            throw x;
        }
        this.branches.add(branch);
        if (SystemGlobals.hasEnterpriseFeatures()) {
            CacheManager.refreshSurvey(this.surveyId);
        }
        final NewBranchEvent event = new NewBranchEvent(null);
        event.setUserId(userId);
        event.setSurveyId(this.surveyId);
        event.setBranchId(branch.getBranchId());
        event.setBranchName(branch.getBranchTitle());
        EventBusManager.instance().send(event, 4, 17, this.surveyId);
    }

    /**
     * Replaces every list entry with the same branch id and stores the branch; a null branch or
     * one not in the list is neither stored nor refreshed.
     */
    public void updateBranch(final long n, final Branch branch, final boolean updateConditions) throws PersistenceException {
        if (branch == null) {
            return;
        }
        boolean matched = false;
        for (int i = 0; i < this.branches.size(); ++i) {
            if (((Branch) this.branches.get(i)).getBranchId() == branch.getBranchId()) {
                this.branches.set(i, branch);
                matched = true;
            }
        }
        if (!matched) {
            return;
        }
        final BranchDB dao = new BranchDB();
        dao.update(this, branch, null, updateConditions);
        if (SystemGlobals.hasEnterpriseFeatures()) {
            CacheManager.refreshSurvey(this.surveyId);
        }
    }

    /**
     * Deletes all branches in the store, then clears the list.
     */
    public void deleteBranches() throws PersistenceException {
        final BranchDB dao = new BranchDB();
        try {
            dao.deleteBranches(this.surveyId, null);
            if (SystemGlobals.hasEnterpriseFeatures()) {
                CacheManager.refreshSurvey(this.surveyId);
            }
        }
        catch (PersistenceException x) {
            x.addMethodCallTrace(Localizer.MessageCatalog.message(305341));
            throw x;
        }
        this.branches.clear();
    }

    /**
     * The branch must be in the list. Its store row is deleted first; then its conditions are
     * cleared, it leaves the list and a deleted-branch event carries its title.
     */
    public void removeBranch(final long userId, final long n) throws PersistenceException {
        final Branch branch = this.findBranch(n);
        final BranchDB dao = new BranchDB();
        try {
            dao.delete(n, null);
        }
        catch (PersistenceException x) {
            this.compareAndKeepText();
            x.addMethodCallTrace(Localizer.MessageCatalog.message(305341));
            throw x;
        }
        branch.clearConditions();
        this.branches.remove(branch);
        if (SystemGlobals.hasEnterpriseFeatures()) {
            CacheManager.refreshSurvey(this.surveyId);
        }
        final BranchDeletedEvent event = new BranchDeletedEvent(null);
        event.setUserId(userId);
        event.setSurveyId(this.surveyId);
        event.setBranchId(n);
        event.setBranchName(branch.getBranchTitle());
        EventBusManager.instance().send(event, 4, 18, this.surveyId);
    }

    /**
     * Clears in memory before the store call, so a store failure leaves the memory already
     * cleared.
     */
    public void clearBranchConditions(final Branch branch) throws PersistenceException {
        branch.clearConditions();
        final BranchDB dao = new BranchDB();
        dao.deleteBranchConditions(branch.getBranchId(), null);
        if (SystemGlobals.hasEnterpriseFeatures()) {
            CacheManager.refreshSurvey(this.surveyId);
        }
    }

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
  public static final int RENUMBER_ON_DELETE = 2;
  
  /**
   * These three are the command codes that compile switches on. Callers pass RENUMBER_ON_MOVE,
   * RENUMBER_ON_INSERT and RENUMBER_ON_DELETE, which hold the same values 0, 1 and 2, so changing
   * any of these six values changes how variable references are rewritten.
   */
  public static final int getGroupType = 0;
  private PipingString send;
  private String setNewQuestionNo;
  private int setOldQuestionNo;
  private String setSurveyId;
  private int setUserId;
  // lost type: private SurveyState state = null;
  private boolean modified;
  public static final int getQuestionMatrixGroupId = 2;
  public static final int getQuestionNumber = 3;
  public static final int getStarty = 0;
  public static final int CONTENT_TYPE_POLL = 2;
  public static final int compile = 3;
  public static final int RENUMBER_ON_INSERT = 1;
  
  public static final int getLogger = 0;
  public static final int getTagId = 1;

  /**
   * Removes a condition from a branch.
   *
   * @param targetUserId the current user id
   * @param branchId the id of the branch from which the condition is removed
   * @param conditionId the id of the condition
   * @param conditionType the type of the condition
   * @throws PersistenceException if an error occurs during DB access
   */
  public void removeFromBranch(long targetUserId, long branchId, long conditionId, int conditionType) throws PersistenceException {
    // The store delete is chosen by the condition's class; a condition of any other class deletes
    // nothing in the store but is still removed from the branch in memory. The branch must exist.
    Branch branch = findBranch(branchId);
    Condition branchCondition = branch.findCondition(conditionId, conditionType);
    BranchDB branchDao = new BranchDB();
    try {
      if (branchCondition instanceof BranchRating) {
        branchDao.deleteRatingCondition(conditionId, null);
      }
      else if (branchCondition instanceof BranchMultiple) {
        branchDao.deleteMultipleCondition(conditionId, null);
      }
      else if (branchCondition instanceof BranchNumeric) {
        branchDao.deleteNumericCondition(conditionId, null);
      }
      else if (branchCondition instanceof BranchDropdown) {
        branchDao.deleteDropdownCondition(conditionId, null);
      }
      else if (branchCondition instanceof BranchMatrix) {
        branchDao.deleteMatrixCondition(conditionId, null);
      }
    } catch (PersistenceException storageException) {
      compareAndKeepText();
      storageException.addMethodCallTrace(Localizer.MessageCatalog.get(305307));
      throw storageException;
    }
    branch.removeCondition(conditionId, conditionType);
    if (SystemGlobals.hasEnterpriseFeatures()) {
      CacheManager.refreshSurvey(this.surveyId);
    }
    
    if (isSyncEnabled()) {
      storeLastModified();
    }
  }

  /**
   * Removes an issue from the list of survey issues.
   *
   * @param entry the survey issue
   */
  public void removeSurveyIssue(TypedValue entry) {
    // Removes the first entry equal to the given one.
    surveyIssues.remove(entry);
  }
  

  /**
   * Removes a question from the survey without renumbering the remaining questions.
   *
   * @param userId the user id
   * @param position the current question number
   * @throws IllegalArgumentException if an unexpected error occurs
   * @throws PersistenceException if an error occurs while removing the question from the DB
   */
  public void removeQuestionSilently(long userId, int position) throws PersistenceException, IllegalArgumentException {
    // Merges the question's text slot on its page before the page ranges change.
    try {

      int pageIndex = getPageNoOfQuestion(position);
      SurveySection page = getPageAt(pageIndex);
      int positionIndex = page.indexOfQuestion(position);

      page.mergeSectionTexts(positionIndex);

      Question q = (Question) questions.get(position - 1);
      QuestionDeleteDB questionStore = new QuestionDeleteDB();
      // The last question is deleted alone; any other goes through the delete that also renumbers
      // the stored questions after it.
      if (position == countQuestions()) {
        questionStore.deleteQuestion(q.getQuestionId());
      }
      else {
        questionStore.deleteQuestionAndRenumber(q, position, this.surveyId);
      }
      questions.remove(position - 1);

      if (questions.size() == 0) { // get rid of pages if no questions present
        deleteSurveySections();
      }
      else {
        // getGroupType shrinks the page that held the question, then the whole layout is stored.
        getGroupType(position);
        storeSurveySections();
      }

      // Branches and the bit set shift here on every survey, not only on a master as in
      // deleteQuestion, and formula and piping references are not rewritten.
      updateBranchesOnDelete(userId, position);
      updateBitSetOnDelete(position);

      for (int i = 0; i < surveyIssues.size(); i++) {
        TypedValue surveyIssue = (TypedValue) surveyIssues.get(i);

        boolean eq = ("" + position).equals(surveyIssue.getDescription());
        if (surveyIssue.getType() == 1 && eq) {
          removeSurveyIssue(surveyIssue);
          // removeSurveyIssue shifts the later issues left by one, so the index steps back to check the
          // issue that moved into this slot.
          i--;
        }
      }

      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            // Children receive the full deleteQuestion, not this method.
            survey.deleteQuestion(userId, position);
            addChild(siteId, survey);
          }
        }
      }
      
      if (isSyncEnabled()) {
        storeLastModified();
      }
      
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheManager.refreshSurvey(this.surveyId);
      }
    }
    catch (PersistenceException ds) {
      throw ds;
    }
    catch (Exception e) {
      // Any failure other than PersistenceException reaches the caller as
      // IllegalArgumentException.
      throw new IllegalArgumentException(Localizer.MessageCatalog.get(305274) + Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * Deletes a question and renumbers the questions after it.
   *
   * @param userId the current user id
   * @param position the question number (1-based)
   */
  public void deleteQuestion(long userId, int position) throws PersistenceException, BusinessException2 {
    try {
      // Formula references are rewritten first: those to the deleted number are replaced and later
      // numbers drop by one.
      inverse(null, 0, 0, 0, 0, position, 0);      
      int pageIndex = getPageNoOfQuestion(position);
      SurveySection page = getPageAt(pageIndex);
      int positionIndex = page.indexOfQuestion(position);

      page.mergeSectionTexts(positionIndex);
      // Branches with a condition on the question are deleted; the index steps back because
      // removeBranch shrinks the list.
      for (int row = 0; row < this.branches.size(); row++) {
        Branch branch = (Branch) this.branches.get(row);
        if (branch.containsQuestion(position)) {
          removeBranch(userId, branch.getBranchId());
          row--;
        }
      }
      Question question = (Question) questions.get(position - 1);
      QuestionPersistence questionDao = new QuestionDB();
      
      if (position == countQuestions()) {
        questionDao.delete(question);
      }
      else {
        questionDao.removeQuestion(question, position, this.surveyId);
      }
      questions.remove(position - 1);

      // Validators of every question from the deleted number on get their new numbers. Example:
      // deleting 3 of 5 renumbers the old 4 and 5 as 3 and 4.
      for (int k = position; k <= countQuestions(); k++) {
        Question question2 = getQuestion(k);
        question2.numberValidators(k);
      }

      // Piping variable numbers above the deleted one drop by one and references to it are
      // removed.
      this.compile(Survey2.RENUMBER_ON_DELETE, position, position, questionDao);

      if (isSyncEnabled()) {
        storeLastModified();
      }
      
      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            survey.deleteQuestion(userId, position);
            addChild(siteId, survey);
          }
        }

        // Only a master shifts the remaining branch conditions and its bit set here.
        updateBranchesOnDelete(userId, position);
        updateBitSetOnDelete(position);
      }
      
      // The page that held the question shrinks or is deleted.
      getGroupType(position);
      
      // The question-comments flag is recomputed from the store, since the deleted question may
      // have held the comments.
      if (questionDao.hasQuestionComments(this.surveyId)) {
        setFlagAt(true, 1);
      }
      else {
        setFlagAt(false, 1);
      }
      

      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheManager.refreshSurvey(this.surveyId);
      }
      if (this.groupId2 != -3 && this.groupId2 != -5) {
        QuestionDeletedEvent questionDeleteEvent = new QuestionDeletedEvent(null);
        questionDeleteEvent.setUserId(userId);
        questionDeleteEvent.setSurveyId(this.surveyId);
        questionDeleteEvent.setQuestionNo(position);
        EventBusManager.instance().send(questionDeleteEvent, 4, 12, this.surveyId);
      }
    }
    catch (PersistenceException storageException) {
      compareAndKeepText();
      storageException.addMethodCallTrace(Localizer.MessageCatalog.get(305233) + position);
      throw storageException;
    }

  }
  
  
  /**
   * Merges the questions of this page with the previous page. Questions from this page 
   * will be added after existing questions of the previous page.  This page will be deleted.
   *
   * @param page the page number
   * @throws BusinessException2 if an error occurs
   */
  public void mergePage(int page) throws BusinessException2, IllegalArgumentException, PersistenceException {
    log.debug(Localizer.MessageCatalog.get(304952) + page + Localizer.MessageCatalog.get(305014) + this.cells.size());

    int pageInd = page - 1;
    if ((pageInd == 0) || (pageInd >= this.cells.size())) { // not allowed to merge intro to other pages
      throw new IllegalArgumentException(Localizer.MessageCatalog.get(305030));
    }
    SurveySection pageToDelete = (SurveySection) cells.get(pageInd);
    SurveySection page2 = (SurveySection) cells.get(pageInd - 1);

    PipingStringList pageItemList2 = page2.getSectionTexts();
    PipingStringList pageItemList = pageToDelete.getSectionTexts();

    // The break text between the pages is the previous page's last text joined with the first two
    // texts of the removed page; those two are then dropped.
    final String pageBreakDescription = mergeEntryText(pageToDelete, page2);
    
    if (pageToDelete.getTextListSize() > 0) {
      pageToDelete.removeSectionText(0);
    }
    if (pageToDelete.getTextListSize() > 0) {
      pageToDelete.removeSectionText(0);
    }

    log.debug(Localizer.MessageCatalog.get(305048) + page2.isIntroSection());
    // A normal previous page takes the joined text in its last slot, or null when there is none;
    // an intro page takes it in slot 1 only when there is one.
    if (!page2.isIntroSection()) {
      int pageItemCount2 = pageItemList2.size();
      if (pageItemCount2 > 0) {
        if (pageBreakDescription != null) {
          pageItemList2.set(pageItemCount2 - 1, PipingString.createPipingString(pageBreakDescription));
        }
        else {
          pageItemList2.set(pageItemCount2 - 1, null);
        }
      }
    }
    else {
      if (pageBreakDescription != null) {
        pageItemList2.set(1, PipingString.createPipingString(pageBreakDescription));
      }
    }

    // The remaining texts of the removed page follow those of the previous page.
    pageItemList2.addAll(pageItemList);
    page2.setSectionTexts(pageItemList2);

    int startQuestion = pageToDelete.getFromQuestion();
    int endQuestion = pageToDelete.getToQuestion();

    // The 1-based page number minus one is the removed page's list index, taken before the page
    // leaves the list.
    int questionNo = getPageNoOfQuestion(startQuestion) - 1;

    SurveySectionDB surveyDao = new SurveySectionDB();
    try {
      // Example: pages 1-3 and 4-6 with mergePage(2) leave one page 1-6. A removed page starting
      // at 1 is merged only into an intro page, which then starts at 1; in other cases only the
      // texts merge and nothing is stored.
      if (startQuestion > 1) {
        page2.setToQuestion(endQuestion);
        surveyDao.update(page2, questionNo - 1, this.surveyId);
        surveyDao.delete(pageToDelete.getSectionId());
        this.cells.remove(pageToDelete);
        log.debug(Localizer.MessageCatalog.get(305115) + page + Localizer.MessageCatalog.get(305161) + this.cells.size());
        surveyDao.shiftQuestionsBack(questionNo, this.surveyId);
      }
      else if ((startQuestion == 1) && page2.isIntroSection()) {
        page2.setFromQuestion(1);
        page2.setToQuestion(endQuestion);
        surveyDao.update(page2, 0, this.surveyId);
        surveyDao.delete(pageToDelete.getSectionId());
        this.cells.remove(pageToDelete);
        log.debug(Localizer.MessageCatalog.get(305115) + page + Localizer.MessageCatalog.get(305161) + this.cells.size());
        surveyDao.shiftQuestionsBack(questionNo, this.surveyId);
      }
    } catch (PersistenceException storageException) {
      compareAndKeepText();
      storageException.addMethodCallTrace(Localizer.MessageCatalog.get(305202));
      throw storageException;
    }

    if (isSyncEnabled()) {
      storeLastModified();
    }

    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          survey.mergePage(page);
          addChild(siteId, survey);
        }
      }
    }
    
    if (SystemGlobals.hasEnterpriseFeatures()) {
      CacheManager.refreshSurvey(this.surveyId);
    }
  }
  
  /**
   * Removes all pages.
   */
  public void deleteSurveySections() throws PersistenceException {
    // Leaves the page list empty, here and on every child of a master; getPages adds a default
    // page afterwards.
    try {
      SurveySectionDB surveyPageDao = new SurveySectionDB();
      surveyPageDao.deleteAll(this.surveyId);

      this.cells.clear();
      
      if (isSyncEnabled()) {
        storeLastModified();
      }
      
      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            survey.deleteSurveySections();
            addChild(siteId, survey);
          }
        }
      }
      
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheManager.refreshSurvey(this.surveyId);
      }
    } catch (PersistenceException storageException) {
      compareAndKeepText();
      storageException.addMethodCallTrace(Localizer.MessageCatalog.get(304922));
      throw storageException;
    }
  }

  /**
   * Removes a matrix row from a question.
   *
   * @param question the matrix question
   * @param row the row number (1-based)
   * @throws IllegalArgumentException if the row is bad
   * @throws PersistenceException if an error occurs
   */
  public void removeMatrixRow(QuestionMatrix question, int row) throws IllegalArgumentException, PersistenceException {
    log.debug(Localizer.MessageCatalog.get(304875) + surveyId + Localizer.MessageCatalog.get(304491) + row);

    // Formula references to rows after the removed one move up and references to it are replaced
    // before the row goes; each child's matching question loses the same row.
    inverse(question, row, 0, -1, 0, 0, 0);
    question.deleteRow(row);

    if (isSyncEnabled()) {
      storeLastModified();
    }
    // remove the row on the other sites of synchronized surveys
    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        int qno = indexOfQuestion(question.getRandomId());
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          QuestionMatrix matrix = (QuestionMatrix) survey.getQuestion(qno);
          survey.removeMatrixRow(matrix, row);
        }
      }
    }
  }

  /**
   * Removes a matrix column from a question.
   *
   * @param question the matrix question
   * @param column the column number (1-based)
   * @throws IllegalArgumentException if the column is bad
   * @throws PersistenceException if an error occurs during DB access
   */
  public void removeMatrixColumn(QuestionMatrix question, int column) throws IllegalArgumentException, PersistenceException {
    log.debug(Localizer.MessageCatalog.get(304831) + surveyId + Localizer.MessageCatalog.get(304491) + column);
    // Same as removeMatrixRow, for a column: references are rewritten first and each child removes
    // the same column.
    inverse(question, 0, column, 0, -1, 0, 0);
    question.deleteColumn(column);

    if (isSyncEnabled()) {
      storeLastModified();
    }
    // remove the column on the other sites of synchronized surveys
    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        int qno = indexOfQuestion(question.getRandomId());
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          QuestionMatrix matrix = (QuestionMatrix) survey.getQuestion(qno);
          survey.removeMatrixColumn(matrix, column);
        }
      }
    }
  }

  /**
   * Removes a matrix group from a question.
   *
   * @param question the matrix question
   * @param id the group id
   * @throws IllegalArgumentException if the group id is bad
   * @throws PersistenceException if an error occurs during DB access
   */
  public void removeMatrixGroup(QuestionMatrix question, long id) throws IllegalArgumentException, PersistenceException {
    log.debug(Localizer.MessageCatalog.get(304774) + this.surveyId + Localizer.MessageCatalog.get(304820) + id);
    QuestionMatrixGroup group = question.getGroup(id);
    // The group's start cell is remembered before the delete, because each child's group has its
    // own id and is found by that cell.
    int startx = group.getStartx();
    int starty = group.getStarty();
    question.deleteGroup(id);

    if (isSyncEnabled()) {
      storeLastModified();
    }
    // remove the group on the other sites of synchronized surveys
    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        int qno = indexOfQuestion(question.getRandomId());
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          QuestionMatrix matrix = (QuestionMatrix) survey.getQuestion(qno);
          group = matrix.getGroupAt(startx, starty);
          id = group.getGroupId();
          survey.removeMatrixGroup(matrix, id);
        }
      }
    }
  }

  /**
   * Removes all quotas of the survey.
   */
  public void clearQuotas() throws PersistenceException {
    log.debug(Localizer.MessageCatalog.get(304712) + surveyId);

    QuotaStore quotaDao = new QuotaStore();
    try {
      // Deletes the stored quotas first, then the tree; the children of a master repeat it.
      quotaDao.deleteQuotas(surveyId, null);
      quotaList.clear();
      if (isSyncEnabled()) {
        storeLastModified();
      }
      
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheManager.refreshSurvey(this.surveyId);
      }
      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            survey.clearQuotas();
          }
        }
      }
      deleted = false;
    }
    catch (PersistenceException storageException) {
      compareAndKeepText();
      storageException.addMethodCallTrace(Localizer.MessageCatalog.get(304749));
      throw storageException;
    }
  }

  /**
   * Removes a quota.
   *
   * @param quotaId the id of the quota
   * @throws PersistenceException if an error occurs during DB access
   */
  public void removeQuota(long quotaId) throws PersistenceException {
    log.debug(Localizer.MessageCatalog.get(304658) + this.surveyId);

    QuotaStore quotaDao = new QuotaStore();
    try {
      // Children go first, while this survey's tree still holds the quota, since quotaPath walks
      // this tree to find each child's matching quota; the id must be in the tree, or the path is
      // empty and quotaAt returns null. Then the stored sub-quotas go, the quota leaves the tree
      // and the full state is recomputed.
      if (isSyncEnabled()) {
        storeLastModified();
      }
  
      
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheManager.refreshSurvey(this.surveyId);
      }
      
      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            QuestionGroup quota = survey.quotaAt(quotaPath(quotaId));
            long quotaId2 = quota.getQuotaId();
            survey.removeQuota(quotaId2);
          }
        }
      }
      
      QuestionGroup quota = findQuota(quotaId);
      quotaDao.deleteSubQuotas(quotaId, null);
      removeQuota(quota);
      updateQuotaFull();
    }
    catch (PersistenceException storageException) {
      compareAndKeepText();
      storageException.addMethodCallTrace(Localizer.MessageCatalog.get(304691));
      throw storageException;
    }
  }

  /**
   * Indicates whether there are survey issues.
   *
   * @return true if the list of survey issues is not empty
   */
  public boolean hasSurveyIssues() {
    // True as soon as one issue is listed, of any type.
    return surveyIssues.size() > 0;
  }
  
  /**
   * Synchronized, so concurrent increments are not lost.
   */
  public synchronized void incrementCompletedRespondentCount() {
    completedRespondentCount++;
  }

  public synchronized void incrementInProgressRespondentCount() {
    inProgressRespondentCount++;
  }

  public synchronized void incrementStoredRespondentCount() {
    storedRespondentCount++;
  }

  /**
   * Inserts a question.
   *
   * @param userId the current user id
   * @param position the number of the inserted question (1-based)
   * @return the inserted question
   * @throws PersistenceException if the question cannot be stored in the DB
   * @throws IllegalArgumentException if the position argument is bad
   */
  public Question insertQuestion(long userId, int position) throws PersistenceException, BusinessException2 {
    // Valid numbers run from 1 to the current count plus one. Example: with 4 questions, 1 to 5
    // are accepted and 6 is rejected with IllegalArgumentException.
    if ((position - questions.size() <= 1) && (position >= 1)) {
      log.debug(Localizer.MessageCatalog.get(304588) + this.surveyId + Localizer.MessageCatalog.get(259421) + position);

      try {
        // Formula references to the inserted number and above move up by one.
        inverse(null, 0, 0, 0, 0, 0, position);
        QuestionPersistence questionStore = new QuestionDB();
        Question question = new Question();
        question.setQuestionText("");
        question.setQuestionLayout(Localizer.MessageCatalog.get(304625));

        // A number past the end appends; any other inserts, shifting later questions back by one.
        if (position > countQuestions()) { // append to end only
          questionStore.insertQuestion(question, questions.size() + 1, this.surveyId);
          questions.add(question);
        }
        else {
          questionStore.insertQuestion(question, position, this.surveyId);
          questions.add(position - 1, question);
        }

        for (int k = position; k <= countQuestions(); k++) {
          Question question2 = getQuestion(k);
          question2.numberValidators(k);
        }

        // clear widens the page that receives the question.
        clear(position);

        int pageIndex = getPageNoOfQuestion(position);

        // an empty first page gets two empty items
        if (pageIndex != -1) {
          SurveySection page = getPageAt(pageIndex);
          if (pageIndex == 1 && page.getTextListSize() == 0) {
            page.getSectionTexts().insert(0, null);
            page.getSectionTexts().insert(0, null);
          }
        }

        // Piping variable numbers at the inserted one and above move up by one.
        this.compile(Survey2.RENUMBER_ON_INSERT, position, position, questionStore);

        if (isSyncEnabled()) {
          if (childSurveys.size() > 0) {
            ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
            for (String siteId : keys) {
              Survey2 survey = (Survey2) childSurveys.get(siteId);
              // Each child inserts at the same number and takes the master question's random id,
              // so the sync code can pair them.
              Question q2 = survey.insertQuestion(userId, position);
              q2.setRandomId(question.getRandomId());
              survey.updateQuestion(userId, q2, position, true);
              addChild(siteId, survey);
            }
          }

          // Branch conditions and the bit set shift only on a master.
          updateBranchesOnInsert(userId, position);
          updateBitSetOnInsert(position);
        }

        if (isSyncEnabled()) {
          storeLastModified();
        }
        
        if (SystemGlobals.hasEnterpriseFeatures()) {
          CacheManager.refreshSurvey(this.surveyId);
        }

        if (this.groupId2 != -3 && this.groupId2 != -5) {
          NewQuestionEvent newQuestionEvent = new NewQuestionEvent(null);
          newQuestionEvent.setUserId(userId);
          newQuestionEvent.setSurveyId(this.surveyId);
          newQuestionEvent.setQuestionNo(position);
          EventBusManager.instance().send(newQuestionEvent, 4, 11, this.surveyId);
        }

        return question;
      }
      catch (PersistenceException storageException) {
        storageException.addMethodCallTrace(Localizer.MessageCatalog.get(304634));
        throw storageException;
      }
      catch (BusinessException2 surveyException) {
        surveyException.addMethodCallTrace(Localizer.MessageCatalog.get(304634));
        throw surveyException;
      }
    }
    else {
      throw new IllegalArgumentException(Localizer.MessageCatalog.get(304542) + position);
    }
  }
  
  /**
   * Drops the master survey from the survey cache after a failed storage operation.
   */
  private void compareAndKeepText() {
    // A master survey drops its own id; a child drops its master's id.
    long versionId = 0L;
    if (isSyncEnabled()) {
      versionId = getId();
    }
    else {
      versionId = getNextId();
    }
    CacheManager.removeSurvey(versionId);
  }

  /**
   * Inserts a column into a matrix question.
   *
   * @param question the matrix question
   * @param column the column position (1-based)
   * @throws IllegalArgumentException if the column is bad
   */
  public void insertMatrixColumn(QuestionMatrix question, int column) throws IllegalArgumentException, PersistenceException {
    log.debug(Localizer.MessageCatalog.get(304498) + surveyId + Localizer.MessageCatalog.get(304491) + column);

    // Formula references at or after the column shift by one before the column is inserted; each
    // child repeats the insert on its matching question.
    inverse(question, 0, column, 0, 1, 0, 0);
    question.insertColumn(column);

    if (isSyncEnabled()) {
      storeLastModified();
    }
    
    // push update to other sites
    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        int qno = indexOfQuestion(question.getRandomId());
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          QuestionMatrix q = (QuestionMatrix) survey.getQuestion(qno);
          survey.insertMatrixColumn(q, column);
        }
      }
    }
  }

  /**
   * Inserts a row into a matrix question.
   *
   * @param question the matrix question
   * @param row the row position (1-based)
   * @throws IllegalArgumentException if the row is bad
   */
  public void insertMatrixRow(QuestionMatrix question, int row) throws IllegalArgumentException, PersistenceException {
    log.debug(Localizer.MessageCatalog.get(304444) + surveyId + Localizer.MessageCatalog.get(304491) + row);

    // Same as insertMatrixColumn, for a row.
    inverse(question, row, 0, 1, 0, 0, 0);
    question.insertRow(row);

    if (isSyncEnabled()) {
      storeLastModified();
    }
    
    // push update to other sites
    if (isSyncEnabled()) {
      if (childSurveys.size() > 0) {
        int qno = indexOfQuestion(question.getRandomId());
        ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
        for (String siteId : keys) {
          Survey2 survey = (Survey2) childSurveys.get(siteId);
          QuestionMatrix q = (QuestionMatrix) survey.getQuestion(qno);
          survey.insertMatrixRow(q, row);
        }
      }
    }
  }

  /**
   * Indicates whether the survey has a maximum number of responses and has reached it.
   *
   * @return true if the survey has a response limit, and the limit is reached
   */
  public boolean isResponseLimitReached() {
    // A responseLimit of 0 means no limit, so it is never reached. With responseLimit 100, a total
    // size of 100 or more counts as reached.
    if (this.responseLimit == 0) {
	    return false;
	  }
    if (getTotalRespondentCount() >= responseLimit) {
	    return true;
    }
	  return false;
  }

  /**
   * Moves a question to a new position.
   *
   * @param userId the current user id
   * @param fromPosition the current number (1-based)
   * @param toPosition the new number (1-based)
   * @throws PersistenceException if an error occurs during DB access
   */
  public void moveQuestion(long userId, int fromPosition, int toPosition) throws PersistenceException, BusinessException2 {
    // Both numbers must be at least 1 and at most the count plus one; an equal pair returns at
    // once.
    if ((fromPosition < 1) || (toPosition < 1) || ((fromPosition - questions.size()) > 1) || ((toPosition - questions.size()) > 1)) {
      throw new IllegalArgumentException(Localizer.MessageCatalog.get(304256) + fromPosition + Localizer.MessageCatalog.get(304310) + toPosition);
    }
    log.debug(Localizer.MessageCatalog.get(304318) + toPosition + Localizer.MessageCatalog.get(304353) + fromPosition);
    if (fromPosition == toPosition) {
      return;
    }
    try {
      // Formula references follow the move: the moved number becomes toPosition and those in
      // between close up.
      inverse(null, 0, 0, 0, 0, fromPosition, toPosition);
      int oldPageInd = getPageNoOfQuestion(fromPosition);
      int newPageInd = getPageNoOfQuestion(toPosition);

      // Across pages, the question's text slot is merged on its old page and an empty slot is
      // added after the target position on the new page.
      if (oldPageInd != newPageInd) {
        SurveySection newPage = getPageAt(newPageInd);
        SurveySection oldPage = getPageAt(oldPageInd);
        int positionIndex = oldPage.indexOfQuestion(fromPosition);
        oldPage.mergeSectionTexts(positionIndex);

        positionIndex = newPage.indexOfQuestion(toPosition);
        if (-1 < positionIndex) {
          newPage.getSectionTexts().insert(positionIndex + 1, null);
        }
      }

      QuestionPersistence questionDao = new QuestionDB();
      questionDao.moveQuestion(fromPosition, toPosition, this.surveyId);
      Question question = (Question) questions.get(fromPosition - 1);
      questions.remove(fromPosition - 1);
      questions.add(toPosition - 1, question);

      // Only the numbers between the two positions change, so only their validators are
      // renumbered. Example: moving 2 to 5 renumbers questions 2 to 5.
      int pos1 = Math.min(fromPosition, toPosition);
      int pos2 = Math.max(fromPosition, toPosition);

      for (int k = pos1; k <= pos2; k++) {
        Question question2 = getQuestion(k);
        question2.numberValidators(k);
      }

      // Across pages, the old page shrinks and the new page widens.
      if (oldPageInd != newPageInd) {
        getGroupType(fromPosition);
        clear(toPosition);
      }

      this.compile(Survey2.RENUMBER_ON_MOVE, fromPosition, toPosition, questionDao);

      if (isSyncEnabled()) {
        storeLastModified();
      }
      
      if (isSyncEnabled()) {
        if (childSurveys.size() > 0) {
          ArrayList<String> keys = new ArrayList<String>(childSurveys.keySet());
          for (String siteId : keys) {
            Survey2 survey = (Survey2) childSurveys.get(siteId);
            log.debug(Localizer.MessageCatalog.get(304369));
            survey.moveQuestion(userId, fromPosition, toPosition);
            addChild(siteId, survey);
          }
        }
        updateBranchesOnMove(userId, fromPosition, toPosition);
        updateBitSetOnMove(fromPosition, toPosition);
      }
      
      if (SystemGlobals.hasEnterpriseFeatures()) {
        CacheManager.refreshSurvey(this.surveyId);
      }
      
      if (this.groupId2 != -3 && this.groupId2 != -5) {
        QuestionMovedEvent questionMovedEvent = new QuestionMovedEvent(null);
        questionMovedEvent.setUserId(userId);
        questionMovedEvent.setSurveyId(surveyId);
        questionMovedEvent.setOldQuestionNo(fromPosition);
        questionMovedEvent.setNewQuestionNo(toPosition);
        EventBusManager.instance().send(questionMovedEvent, 4, 24, this.surveyId);
      }
    }
    catch (PersistenceException storageException) {
      compareAndKeepText();
      storageException.addMethodCallTrace(Localizer.MessageCatalog.get(304422));
      throw storageException;
    }
    catch (BusinessException2 surveyException) {
      surveyException.addMethodCallTrace(Localizer.MessageCatalog.get(304422));
      throw surveyException;
    }
  }

  /**
   * Updates the variable references stored in the questions after a question
   * was moved, inserted or deleted.
   *
   * @param command 0 if a question was moved, 1 if inserted, 2 if deleted
   * @param oldNo the question number before the change
   * @param newNo the question number after the change
   * @param questionDao the question store
   * @throws PersistenceException if database access fails
   */
  private void compile(int command, int oldNo, int newNo, QuestionPersistence questionDao) throws PersistenceException {
    JSONParser parser = new JSONParser();
    JSONObject complexObject = null;
    for (int j = 1; j <= this.questions.size(); j++) {
      Question question = (Question) this.questions.get(j - 1);
      String pipingStringValue = question.getAttribute(Localizer.MessageCatalog.get(296253));
      String pipingString = null;
      // A question without the attribute, or whose text does not parse, is skipped.
      if (!Utilities.isNullOrEmpty(pipingStringValue)) {
        try {
          complexObject = (JSONObject) parser.parse(pipingStringValue);
        } catch (ParseException pe) {
          // values that cannot be parsed are left unchanged
          continue;
        }
        if (complexObject != null) {
          // Each entry of the variable array carries a question number; the helper picked by
          // command returns the rewritten entries.
          JSONArray variables = (JSONArray) complexObject.get(Localizer.MessageCatalog.get(304251));
          JSONArray newArray = new JSONArray();
          String pipingStringVariableName = null;

          switch (command) {
            case Survey2.getGroupType:
              newArray = concat(oldNo, newNo, j, variables);
              break;
            case Survey2.RENUMBER_ON_INSERT:
              newArray = createPipingString(newNo, variables);
              break;
            case Survey2.RENUMBER_ON_DELETE:
              newArray = closeQuestionNumberGap(newNo, variables);
              break;
          }

          // An empty result removes the attribute in memory and in the store instead of saving an
          // empty array.
          if (newArray.size() > 0) {
            JSONObject top = new JSONObject();
            top.put(Localizer.MessageCatalog.get(304251), newArray);
            pipingStringValue = top.toJSONString();
            question.setAttribute(Localizer.MessageCatalog.get(296253), pipingStringValue);
            questionDao.updateAttribute(question, Localizer.MessageCatalog.get(296253));
          }
          else {
            question.removeAttribute(Localizer.MessageCatalog.get(296253));
            questionDao.deleteAttribute(question, Localizer.MessageCatalog.get(296253));
          }
        }
      }
    }
  }
	final public static int end = 1;
	final public static int error = 1;
	final public static int find = 2;
	final public static int getCurrentQuotaValue = 1;
	final public static int getEndy = 1;
	final public static int group = 1;
	final public static int isDebugEnabled = 1;
	private int surveyType;
	private int displayMode;
	private BitSet flags;
	private int templateType;
	private ArrayList attributes;
	private PipingString endPiping;
	private long ownerId;

	// renumbers the question references of branches when a question moves from position to cpos2
	private JSONArray concat(int position, int cpos2, int length, JSONArray json) {
		// The third parameter is the number of the question holding the references, and the result
		// depends on where it sits relative to the move. Entries without a number are left out.
		JSONArray a2 = new JSONArray();
		for (int i = 0; i < json.size(); i++) {
			JSONObject object = (JSONObject)json.get(i);
			long questionNo = JsonUtil.getLong(object, Localizer.MessageCatalog.get(304187), -1L);
			if (questionNo == -1) {
				
				continue;
			}
			
			boolean append = true;
			// Moving up, e.g. 5 to 2: a holder before 2 maps 5 to 2 and 2, 3, 4 to 3, 4, 5; a
			// holder from 3 to 5 drops its reference to 5 and maps 2, 3, 4 up; the moved question
			// (holder 2) maps 5 to 2; later holders keep their numbers.
			if (position > cpos2) {
				// moving up
				
				if (length < cpos2) {
					if (questionNo == position) {
						object.remove(Localizer.MessageCatalog.get(304187));
						object.put(Localizer.MessageCatalog.get(304187), cpos2);
					} else {
						if ((questionNo >= cpos2) && (questionNo < position)) {
							object.remove(Localizer.MessageCatalog.get(304187));
							object.put(Localizer.MessageCatalog.get(304187), questionNo + 1);
						}
					}
				} else if ((length > cpos2) && (length <= position)) {
					if (questionNo == position) {
						append = false;
					} else if ((questionNo >= cpos2) && (questionNo < position)) {
						object.remove(Localizer.MessageCatalog.get(304187));
						object.put(Localizer.MessageCatalog.get(304187), questionNo + 1);
					}
				} else if ((length == cpos2) && (questionNo == position)) {
					object.remove(Localizer.MessageCatalog.get(304187));
					object.put(Localizer.MessageCatalog.get(304187), cpos2);
				}
			} else if (cpos2 > position) {
				// moving down
				if (length < position) {
					// Moving down, e.g. 2 to 5: a holder before 2 maps 2 to 5 and 3, 4, 5 to 2, 3,
					// 4; a holder from 2 to 4 maps 3, 4, 5 down; the moved question (holder 5)
					// maps 2 to 5 and drops references to 3, 4 and 5.
					if (questionNo == position) {
						object.remove(Localizer.MessageCatalog.get(304187));
						object.put(Localizer.MessageCatalog.get(304187), cpos2);
					} else if ((questionNo > position ) && (questionNo <= cpos2)) {
						object.remove(Localizer.MessageCatalog.get(304187));
						object.put(Localizer.MessageCatalog.get(304187), questionNo  - 1);
					}
				} else if ((length >= position) && (length < cpos2)) {
					if ((questionNo > position ) && (questionNo <= cpos2)) {
						object.remove(Localizer.MessageCatalog.get(304187));
						object.put(Localizer.MessageCatalog.get(304187), questionNo  - 1);
					}
				} else if (length == cpos2) {
					if (questionNo == position) {
						object.remove(Localizer.MessageCatalog.get(304187));
						object.put(Localizer.MessageCatalog.get(304187), cpos2);
					} else if ((questionNo > position ) && (questionNo <= cpos2)) {
						append = false;
					}
				}
			}
			
			if (append) {
				a2.add(object);
			}
			
		}
		return a2;
	}
	
	private JSONArray createPipingString(int position, JSONArray json) {
		// Insert at position: numbers at or above it move up by one. Example: an insert at 3 turns
		// 3 into 4 and leaves 2. Entries without a number are left out.
		JSONArray a2 = new JSONArray();
		for (int i = 0; i < json.size(); i++) {
			JSONObject object = (JSONObject)json.get(i);
			long questionNo = JsonUtil.getLong(object, Localizer.MessageCatalog.get(304187), -1L);
			if (questionNo == -1) {
				
				continue;
			}
			
			if (questionNo >= position) {
				object.remove(Localizer.MessageCatalog.get(304187));
				object.put(Localizer.MessageCatalog.get(304187), questionNo + 1);
			}
			a2.add(object);
		}
		return a2;
	}

	private JSONArray closeQuestionNumberGap(int position, JSONArray json) {
		// Delete at position: higher numbers drop by one and references to the deleted number are
		// left out. Example: deleting 3 turns 5 into 4 and removes 3.
		JSONArray a2 = new JSONArray();
		for (int i = 0; i < json.size(); i++) {
			JSONObject object = (JSONObject)json.get(i);
			long questionNo = JsonUtil.getLong(object, Localizer.MessageCatalog.get(304187), -1L);
			if (questionNo == -1) {
				continue;
			}
			
			boolean append = true;
			if (questionNo > position) {
				object.remove(Localizer.MessageCatalog.get(304187));
				object.put(Localizer.MessageCatalog.get(304187), questionNo - 1);
			} else if (questionNo == position) {
				append = false;
			}
			
			if (append) {
				a2.add(object);
			}
			
		}
		return a2;
	}

	public void moveSurveySectionUp(int position) throws BusinessException2, PersistenceException {
		int cellNo = position - 1;
		final int upFirst = 0;
		
		// Page 1 and numbers past the last page are ignored.
		if ((cellNo <= 0) || (cellNo >= cells.size())) {
			return; 
		}
		
		SurveySection cell = (SurveySection)cells.get(cellNo);
		SurveySection cell2 = (SurveySection)cells.get(cellNo - 1);

		
		// The break text and the page's leading texts move to the end of the previous page, and
		// the page gets two empty leading slots.
		String max = mergeEntryText(cell, cell2);
		cell.removeSectionText(upFirst);
		cell.removeSectionText(upFirst);
		String max2 = cell.getSectionText(upFirst);
		cell.removeSectionText(upFirst);

		if (cell2.isIntroSection()) {
			
			cell2.setSectionTextAndRefresh(cell2.getTextListSize(), max);
			cell2.setSectionTextAndRefresh(cell2.getTextListSize(), max2);
		} else {
			cell2.setSectionTextAndRefresh(cell2.getTextListSize() - 1, max);
			cell2.setSectionTextAndRefresh(cell2.getTextListSize() - 1, max2);
		}

		
		cell.setSectionTextAndRefresh(upFirst, null);
		cell.setSectionTextAndRefresh(upFirst, null);
		
		if ( !cell2.isIntroSection()) {
			cell2.removeSectionText(cell2.getTextListSize() - 1);
		}
		
		int start = cell.getFromQuestion();
		int end = cell.getToQuestion();

		// Ranges change only for a page with questions: the previous page gains this page's first
		// question, and an intro page becomes 1-1. Example: pages 1-3 and 4-6, moving page 2 up
		// gives 1-4 and 5-6; a page holding only question 4 would be deleted instead.
		if (start > 0) {
			SurveySectionDB dao = new SurveySectionDB();
			int cell2Start = cell2.getToQuestion();
			if (cell2.isIntroSection()) {
				cell2.setFromQuestion(1);
				cell2.setToQuestion(1);
			} else {
				cell2.setToQuestion(cell2Start + 1);
			}
			
			try {					
				if (start == end) {
					// delete current page
					dao.delete(cell.getSectionId());
					cells.remove(cell);
					int startIndex = getPageNoOfQuestion(start) - 1;
					dao.shiftQuestionsBack(startIndex, surveyId);
				} else {
					cell.setFromQuestion(start + 1);
					dao.update(cell2, cellNo - 1, surveyId); // previous page first
					dao.update(cell, cellNo, surveyId);
				}
			} catch (PersistenceException e) {
				this.compareAndKeepText();
				e.addMethodCallTrace(Localizer.MessageCatalog.get(304154));
				throw e;
			}
			
			if ((this.isMaster()) && (childSurveys.size() > 0)) {
				ArrayList surveyIds = new ArrayList(this.childSurveys.keySet());
				
				for (int i = 0; i < surveyIds.size(); i++) {
					String childSurveyId = (String)surveyIds.get(i);
					Survey2 s = (Survey2)this.childSurveys.get(childSurveyId);
					s.moveSurveySectionUp(position);
					this.addChild(childSurveyId, s);
				}
			}

			if (this.isMaster()) {
			    this.storeLastModified();
			}
			
			if (SystemGlobals.hasEnterpriseFeatures()) {
				CacheManager.refreshSurvey(surveyId);
			}
		}
	}

	public void moveSurveySectionDown(int position) throws BusinessException2, PersistenceException {
		
		int cellNo = position - 1;
		final int upFirst = 0;
		
		
		// Page 1 and numbers past the last page are ignored.
		if ((cellNo <= 0) || (cellNo >= cells.size())) {
			return; 
		}
		
		SurveySection currentCell = (SurveySection)cells.get(cellNo);
		// nextCell is the page before currentCell, the same page moveSurveySectionUp calls cell2.
		SurveySection nextCell = (SurveySection)cells.get(cellNo - 1);

		
		// redistribute values
		String currentCellMin = mergeEntryText(currentCell, nextCell);
		// The page's two leading texts are replaced by the merged break text and two empty slots,
		// written at index 0, and the previous page loses its last slot.
		currentCell.removeSectionText(upFirst);
		currentCell.removeSectionText(upFirst);
		
		int nextCellMax = nextCell.getTextListSize() - 1;
		nextCell.removeSectionText(nextCellMax);
		
		currentCell.setSectionTextAndRefresh(upFirst, currentCellMin);
		currentCell.setSectionTextAndRefresh(upFirst, null);
		currentCell.setSectionTextAndRefresh(upFirst, null);
		
		int startCellMin = currentCell.getFromQuestion();
		int endCellMin = nextCell.getFromQuestion();
		int endCellMax = nextCell.getToQuestion();
		

		SurveySectionDB dao = new SurveySectionDB();
		// This is taken before any page is removed, unlike in moveSurveySectionUp.
		int startIndex = getPageNoOfQuestion(startCellMin) - 1;
		try {					
			
			// Other cases save no page, yet the value edits above stay in memory. Unlike
			// moveSurveySectionUp, children are still updated and validation refreshed.
			if (startCellMin > 1) {
				
				// The page gains the previous page's last question. Example: pages 1-3 and 4-6,
				// moving page 2 down gives 1-2 and 3-6. A previous page with one question is
				// emptied if that is question 1 and deleted otherwise.
				currentCell.setFromQuestion(startCellMin - 1);

				if (endCellMin == endCellMax) {
					
					if (endCellMin == 1) {
						nextCell.setFromQuestion(0);
						nextCell.setToQuestion(-1);
						dao.update(nextCell, cellNo - 1, surveyId);
						dao.update(currentCell, cellNo, surveyId);
					} else {
						dao.delete(nextCell.getSectionId());
						cells.remove(nextCell);
						dao.shiftQuestionsBack(startIndex, surveyId);
					}
					
				} else {
					
					
					nextCell.setToQuestion(endCellMax - 1);
					dao.update(nextCell, cellNo - 1, surveyId); // save previous page first
					dao.update(currentCell, cellNo, surveyId);
				}
			} else if ((startCellMin == 1) && (nextCell.isIntroSection())) {
		
				dao.delete(nextCell.getSectionId());
				cells.remove(nextCell);
				currentCell.setFromQuestion(1);
				dao.shiftQuestionsBack(startIndex, surveyId);
			}
		} catch (PersistenceException e) {
			this.compareAndKeepText();
			e.addMethodCallTrace(Localizer.MessageCatalog.get(304123));
			throw e;
		} 
		
		if ((this.isMaster()) && (childSurveys.size() > 0)) { // at least one child
			ArrayList keys = new ArrayList(childSurveys.keySet());
			
			for (int i = 0; i < keys.size(); i++) {
				String key = (String)keys.get(i);
				Survey2 s = (Survey2)childSurveys.get(key);
				s.moveSurveySectionDown(position);
				this.addChild(key, s);
			}
		}

		if (this.isMaster()) {
		    this.storeLastModified();
		}
		
		if (SystemGlobals.hasEnterpriseFeatures()) {
			CacheManager.refreshSurvey(surveyId);
		}
	}


	protected void placeEachQuestionOnOwnPage() throws com.bridalix.survey.exception.SurveyException {
		try {
			int no = countQuestions();
			// Walking from the last question down to 2 makes each question the last of its page
			// when it is split off, as insertPage requires for a split inside a page. Example: one
			// page 1-3 becomes 1-2 and 3-3, then 1-1, 2-2 and 3-3.
			while ( 1 < no) {
				SurveySection cover = getPageAt(findEntryIndex(no) + 1);
				if (cover.getFromQuestion() < no) {
					cover = new SurveySection(no, no);
					cover.setPageBreak(true);
					// insertPage also passes each split to the children of a master.
					this.insertPage(cover);
				}
				
				no--;
			}
			
			if ((isMaster()) && (childSurveys.size() > 0)) { // at least one child
				ArrayList keys = new ArrayList(childSurveys.keySet());
				
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					Survey2 s = (Survey2)childSurveys.get(key);
					s.placeEachQuestionOnOwnPage();
					this.addChild(key, s);
				}
			}

			if (this.isMaster()) {
			    this.storeLastModified();
			    
			    if (SystemGlobals.hasEnterpriseFeatures()) {
					CacheManager.refreshSurvey(surveyId);
				}
			}
		
		} catch (PersistenceException e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(304088));
			throw e;
		} catch (BusinessException2 e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(304088));
			throw e;
		}
	}
	
	/**
	 * Merges page 2 into page 1 until one page remains; an IllegalArgumentException from a merge
	 * becomes SurveyException.
	 */
	protected void mergeAllPages() throws com.bridalix.survey.exception.SurveyException {
		try {
			
			while ( 1 < getPageCount()) {
				
				this.mergePage(2);
			}
			
			if ((isMaster()) && (childSurveys.size() > 0)) { // at least one child
				ArrayList keys = new ArrayList(childSurveys.keySet());
				
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					Survey2 s = (Survey2)childSurveys.get(key);
					s.mergeAllPages();
					this.addChild(key, s);
				}
			}

			if (this.isMaster()) {
			    this.storeLastModified();
			    
			    if (SystemGlobals.hasEnterpriseFeatures()) {
					CacheManager.refreshSurvey(surveyId);
				}
			}
		
		} catch (PersistenceException e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(304047));
			throw e;
		} catch (BusinessException2 e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(304047));
			throw e;
		} catch (IllegalArgumentException e) {
			com.bridalix.survey.exception.SurveyException doe = new com.bridalix.survey.exception.SurveyException(e.getMessage());
			doe.addMethodCallTrace(Localizer.MessageCatalog.get(304047));
			throw doe;
		}
	}
		
	/**
	 * Branches are checked against the current bit set first; prepare then trims that set and
	 * repairs the page ranges, invalid matrix rules are dropped, and the poll style is rebuilt
	 * last.
	 */
	public void recalculateLayout() throws PersistenceException {
		validateBranches();
		prepare();
		removeInvalidMatrixRules();
		
		refreshValidity();
		
		this.processPollStyle();
	}

	protected void processPollStyle() {
		// Only polls (content type 2) get codeText; others return here and keep the current value.
		if (this.getContentType() != Survey2.CONTENT_TYPE_POLL) {
			return;
		}
		String codeText = null;
		// Without a template name, the footnote (the custom style) is used; with one, the style of
		// that poll template. A missing template or a read failure only logs a warning and leaves
		// codeText unchanged.
		if (Utilities.isNullOrEmpty(this.templateName)) {
			codeText = this.footnote;
		} else {
			com.bridalix.survey.util.PortalTemplate info = TemplateManager.getInstance().getTemplateSet(SystemGlobals.getSystemUser(), 4).getTemplate(this.templateName);
			if (info != null) {
				UploadedFile2 key = new UploadedFile2(Localizer.MessageCatalog.get(174987), info.getUrl(), true);
				try {
					StringBuffer text = FileManager.readFileToStringBuffer(key);
					codeText = text == null ? null : text.toString();
				} catch (Exception e) { // the IOException of readFileToStringBuffer, thrown undeclared
					log.warn(Localizer.MessageCatalog.get(303915) + templateName + Localizer.MessageCatalog.get(303967) + code + Localizer.MessageCatalog.get(72784) + surveyId + Localizer.MessageCatalog.get(2018) + e.getMessage());
				}
			} else {
				log.warn(Localizer.MessageCatalog.get(303995) + templateName + Localizer.MessageCatalog.get(304020) + code + Localizer.MessageCatalog.get(72784) + surveyId);
			}
		}
		if (codeText != null) {
			this.codeText = end(codeText);
		}
	}
	
	/**
	 * Replaces each match of one table pattern with the survey id and each match of another with a
	 * path under the system home; replaceAll reads both patterns as regular expressions, and a $
	 * or \ in a replacement is read as a group reference or escape.
	 */
	private String end(String value) {
		String codeText = value.replaceAll(Localizer.MessageCatalog.get(303875), "" + surveyId);
		String remove = SystemGlobals.getSystemHome() + Localizer.MessageCatalog.get(3199) + Localizer.MessageCatalog.get(174997);
		codeText = codeText.replaceAll(Localizer.MessageCatalog.get(303886), Localizer.MessageCatalog.get(303910)	+ remove);
		return codeText;
	}
	
	/**
	 * Clears the changed marks, seen under every alias of the map, and the changes held in the
	 * SurveyTexts; afterwards nothing counts as changed.
	 */
	public void clearCache() {
		this.changedKeys.clear();
		getFlow().clear();
	}

	

	private void addMissingTagFields(Question masterQuestion, Question dependantQuestion) throws DetailedException, CloneNotSupportedException {
		// The child's tag fields are first rebuilt from its own text.
		dependantQuestion.syncTagFieldsFromText();
		
		ArrayList masterTagFields = masterQuestion.getTagFields();
		ArrayList dependantTagFields = dependantQuestion.getTagFields();
		
		
		String errorMessage2 = dependantQuestion.getQuestionText();
		// A child text still holding the placeholder is dropped, so only the markers for missing
		// fields remain.
		if (errorMessage2.indexOf(Localizer.MessageCatalog.get(95443)) != -1) {
			errorMessage2 = "";
		}
		
		boolean matched = false;
		// Every master tag field the child lacks, matched by tag string, is cloned into the child
		// and a marker appended to its text. Example: master fields A and B with child field A add
		// B; if any field was added, the child also gets copies of the master's validators.
		for (int i = 0; i < masterTagFields.size(); i++) {
			QuestionTagField mq = (QuestionTagField)masterTagFields.get(i);
			if (dependantQuestion.getTagFieldById(mq.getTagString()) == null) {
				dependantTagFields.add((QuestionTagField)mq.clone());
				String missingTypeName = Localizer.MessageCatalog.get(152204) + mq.getTagString() + Localizer.MessageCatalog.get(152208);
				errorMessage2 += Localizer.MessageCatalog.get(2851) + missingTypeName;
				matched = true;
			}
		}
		
		if (matched) {
			dependantQuestion.setTagFields(dependantTagFields);
		
			dependantQuestion.setQuestionText(errorMessage2);
			dependantQuestion.setValidators(masterQuestion.cloneValidators());
		}
	}
	
		

	public void storeSurveySections() throws PersistenceException, BusinessException2 {
		// the first page must start at 0 or 1 and the last page must end at the question count
		SurveySection first = (SurveySection)cells.get(0);
		SurveySection last = (SurveySection)cells.get(cells.size() - 1);
		
		int start = first.getFromQuestion();
		int end = last.getToQuestion();
	
		// A single page with max -1 is the empty layout, as moveSurveySectionDown writes it, and skips
		// both range checks.
		if ((cells.size() != 1) || (end != -1)) {
		
			// Example: with 5 questions, pages 1-3 and 4-4 fail because the last page ends at 4.
			if ((start != 0) && (start != 1)) {
				throw new BusinessException2(Localizer.MessageCatalog.get(303696) + start);
			}
			
			if (end != getQuestionCount()) {
				throw new BusinessException2(Localizer.MessageCatalog.get(303770) + end);
			}
		}
		
		try { 
  		    // saveAll writes the full list; a master then stamps its last-modified time.
  		    new SurveySectionDB().saveAll(cells, surveyId);
			if (isMaster()) {
				this.storeLastModified();
			}
			
			if (SystemGlobals.hasEnterpriseFeatures()) {
				CacheManager.refreshSurvey(surveyId);
			}

			
		} catch (PersistenceException e) {
			this.compareAndKeepText();
			e.addMethodCallTrace(Localizer.MessageCatalog.get(303846));
			throw e;
		}
		
		
	}

	public void updateQuestion(long userId, Question question, int position, boolean isParent) throws PersistenceException {
		try {
			log.debug(Localizer.MessageCatalog.get(303232) + surveyId + Localizer.MessageCatalog.get(259421) + position + Localizer.MessageCatalog.get(303269) + question.getQuestionType() + Localizer.MessageCatalog.get(303293) + isMaster());
			// Branches with a condition on this number are taken out first and put back afterwards
			// unless the type changed; type 1 issues for the number are dropped. On a master with
			// children, the isParent argument decides the push and is forced true when the
			// question changed; every child is then marked unloaded, stored, prepared and put
			// back.
			ArrayList branchClones = new ArrayList();

			// remove all branches depending on this question, keeping clones to add back later
			if (log.isDebugEnabled()) {
				logBranches(Localizer.MessageCatalog.get(303309));
			}
			for (int i = 0; i < branches.size(); i++) {
				Branch d = (Branch) branches.get(i);
				if (d.containsQuestion(position)) {
					// The clones are marked for verification, so the branches added back are
					// checked again.
					Branch clone = (Branch) d.clone();
					clone.setVerifyConditions(true);
					branchClones.add(clone);
					
					// Removing a branch takes it out of the list, so the index steps back.
					removeBranch(userId, d.getBranchId());
					
					i--;
				}
			}
			
			if (log.isDebugEnabled()) {
				logBranches(Localizer.MessageCatalog.get(303357));
			}
		
			// ValidatorPlugin validators learn their question number before the question is
			// stored.
			setValidatorQuestionNos(question, position);
			Question old = getQuestion(position);
			questions.remove(position - 1);
			questions.add(position - 1, question);
			
			// The store gets both the old and the new question.
			new QuestionDB().update(old, question);
		
			// add back the removed branches unless the question's item name changed
			for (int i = 0; i < branchClones.size(); i++) {
				Branch clone = (Branch) branchClones.get(i);
				// A clone whose condition is on this number is dropped when the type changed.
				if ((question.getQuestionType() != old.getQuestionType()) && clone.containsQuestion(position)) {
				
					if (log.isDebugEnabled()) {
						log.debug(Localizer.MessageCatalog.get(303426) + clone.getBranchTitle() + Localizer.MessageCatalog.get(303472) + position + Localizer.MessageCatalog.get(303496));
					}
	
				} else {
					addBranch(userId, clone);
				}
			}
			
			// remove entries referring to this question
			for (int i = 0; i < surveyIssues.size(); i++) {
				TypedValue link = (TypedValue) surveyIssues.get(i);
				boolean matches = (position + "").equals(link.getDescription());
				
				if (link.getType() == 1) {
					if (matches) {
						removeSurveyIssue(link);
					}
				}
			}
		
			if (isMaster()) {
				this.storeLastModified();
			}
			if (isMaster() && (childSurveys.size() > 0)) { // at least one child
				
				if (!isParent) {
					if (!question.isEquivalent2(old)) {
						isParent = true;
					}
				}
				ArrayList keys = new ArrayList(childSurveys.keySet());
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					Survey2 s = (Survey2)childSurveys.get(key);
					
					if (isParent) {
						
						Question cQuestion = s.getQuestion(position);
						
						Question dop = cQuestion;
						// Between matrix questions, the child's own question object is updated
						// with the master's display settings, tag fields and validators.
						if ((old instanceof QuestionMatrix) && (question instanceof QuestionMatrix)) {
							
							// lost property: dop.setNext(question.isNext());
							// lost property: dop.setCreatePipingString(question.getCreatePipingString());
							// getDebug/isGet/getGetDropdown are 003's display no/free text on/rows (001's report and PDF code vs 003's ReportDataProvider/SurveyPdfPrinter)
							dop.setDisplayNo(question.getDisplayNo());
							dop.setFreeTextOn(question.isFreeTextOn());
							// lost property: dop.setEnd(question.getEnd());
							// lost property: dop.setFind(question.getFind());
							dop.setFreeTextRows(question.getFreeTextRows());
							
							// lost property: dop.setGetTagFieldType(question.getGetTagFieldType());
							// lost property: dop.setDropdownLabelText(question.getDropdownLabel());
							
							ArrayList tagFields = cQuestion.getTagFields();
							// The child takes clones of the master's tag fields, and
							// mergeTagFieldValues is given the child's previous fields.
							dop.setTagFields(question.cloneTagFields());
							dop.mergeTagFieldValues(tagFields); // merges the child's dropdown tag fields back
							
							ArrayList cValidators = cQuestion.getValidators();
							ArrayList qValidators = question.cloneValidators();
							
							if ((qValidators != null) && (qValidators.size() > 0)) {
								for (int v = 0; v < qValidators.size(); v++) {
									
									Validator bc = (Validator)qValidators.get(v);
									
									// A matrix validator (target type 5) names a group id, which
									// differs between master and child; it is pointed at the
									// child's group at the same start cell. Example: a validator
									// on master group 17 starting at (2, 1) is pointed at the
									// child's group starting at (2, 1).
									if ((bc.getTargetType() == 5) && (bc instanceof ValidatorMatrix)) {
										// point the validator at the child's matrix group covering the same cell
										long qId = bc.getLongTargetIndex();
										QuestionMatrixGroup qGroup = ((QuestionMatrix)question).getGroup(qId);
										int startx = qGroup.getStartx();
										int sy = qGroup.getStarty();
										
										
										long childGroupId = ((QuestionMatrix)dop).findGroup(startx, sy).getGroupId();
										((ValidatorMatrix)bc).setLongTargetIndex(childGroupId);
									}
								}
							}
							
							dop.setValidators(qValidators);
							dop.mergeValidatorErrorMessages(cValidators); // keeps the child's validator messages, as compareAndKeepText does
							
						} else {
			
							// For other questions the child gets a clone of the master question
							// with the child's type-specific id and question id, placeholder
							// labels, compareAndKeepText given the child's question, and any tag
							// fields it lacks.
							dop = cloneQuestion(question, cQuestion);
							
							dop.setQuestionId(s.getQuestion(position).getQuestionId());
							dop.replaceAllLabels(question, Localizer.MessageCatalog.get(95443));
							dop.compareAndKeepText(cQuestion);
							
							addMissingTagFields(question, dop); // add tag fields the child question is missing
						}
						
						dop.setValid(false);
						
						// false keeps the child from pushing further.
						s.updateQuestion(userId, dop, position, false);
						
					}
					
					// Every child is stored and prepared even when no question was pushed to it.
					s.setLoaded(false);
					new SurveyDB().update(s, key);
					s.prepare();
					this.addChild(key, s);
					
				}
			}

			
			if (SystemGlobals.hasEnterpriseFeatures()) {
				CacheManager.refreshSurvey(surveyId);
			}
			
			if ((groupId2 != -3) && (groupId2 != -5)) {
				QuestionUpdatedEvent evc = new QuestionUpdatedEvent(null);
				evc.setUserId(userId);
				evc.setSurveyId(surveyId);
				evc.setQuestionNo(position);
				EventBusManager.instance().send(evc, 4, 23, surveyId);
			}
			
		} catch (PersistenceException e) {
			compareAndKeepText();
			e.addMethodCallTrace(Localizer.MessageCatalog.get(303554));
			throw e;
		} catch (CloneNotSupportedException e) {
			// A failed clone becomes IllegalStateException and any other failure
			// IllegalArgumentException; only PersistenceException drops the cache entry.
			throw new IllegalStateException(Localizer.MessageCatalog.get(303578) + Utilities.getStackTraceAsString(e));	
		} catch (Exception e) {
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(303670) + Utilities.getStackTraceAsString(e));
		} 
	}

	private void logBranches(String string) {
		log.debug(string + surveyId);
		
		for (int i = 0; i < branches.size(); i++) {
			Branch b = (Branch)branches.get(i);
			log.debug(b.toString());
		}
	}

	/**
	 * Stamps the last-modified time and stores it through updateLastUpdated; callers run it only
	 * on the master survey.
	 */
	private void storeLastModified() throws PersistenceException {
		this.setLastModified(TimeUtil.getLongTime());
		new SurveyDB().updateLastUpdated(this);
	}
	
	/**
	 * text is handed to QuestionDB.updateAttribute in the place where compile passes an attribute
	 * name; the children of a master repeat the call for the same number.
	 */
	public void setQuestionText(int no, String text) throws PersistenceException {
		try {
			Question question = this.getQuestion(no);
			
			QuestionDB dao = new QuestionDB();
			dao.updateAttribute(question, text);
			
			if (isMaster()) {
				this.storeLastModified();
			}

			if ((this.isMaster()) && (childSurveys.size() > 0)) { // at least one child
				ArrayList keys = new ArrayList(childSurveys.keySet());
				
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					Survey2 s = (Survey2)childSurveys.get(key);
					s.setQuestionText(no, text);
					this.addChild(key, s);
				}
			}
			
			if (SystemGlobals.hasEnterpriseFeatures()) {
				CacheManager.refreshSurvey(surveyId);
			}
		} catch (PersistenceException e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(303199));
			throw e;
		}
	}
		
	/**
	 * Removes the attribute named label from the question in memory, then in the store; children
	 * are not touched.
	 */
	public void setQuestionLabel(Question question, String label) throws PersistenceException {
		question.removeAttribute(label);
		
		try {
			QuestionDB dao = new QuestionDB();
			dao.deleteAttribute(question, label);
		} catch (PersistenceException e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(303166));
			throw e;
		}
	}

	public void updateSurveySection(SurveySection cover, int cellId) throws PersistenceException, IllegalArgumentException {
		try {
			// cellId is 1-based; a number outside the list throws IndexOutOfBoundsException.
			this.cells.remove(cellId - 1);
			this.cells.add(cellId - 1, cover);
			
			SurveySectionDB dao = new SurveySectionDB();
			// A page not yet in the store is created, otherwise updated.
			if (!dao.exists(cover.getSectionId())) {
				log.debug(Localizer.MessageCatalog.get(302856) + cellId + Localizer.MessageCatalog.get(302902));
				dao.create(cover, cellId - 1, surveyId);
				log.debug(Localizer.MessageCatalog.get(302856) + cellId + Localizer.MessageCatalog.get(302958));
			} else {
				log.debug(Localizer.MessageCatalog.get(302856) + cellId + Localizer.MessageCatalog.get(302984));
				dao.update(cover, cellId - 1, surveyId);
				log.debug(Localizer.MessageCatalog.get(302856) + cellId + Localizer.MessageCatalog.get(303037));
			}
			
			if (isMaster()) {
				this.storeLastModified();
			}
			
			if ((this.isMaster()) && (childSurveys.size() > 0)) { // at least one child
				ArrayList keys = new ArrayList(childSurveys.keySet());
				
				for (int i = 0; i < keys.size(); i++) {
					
					String key = (String)keys.get(i);
					Survey2 s = (Survey2)childSurveys.get(key);
					
					// Each child's page at the same number becomes a clone of the new page with
					// the child's section id and placeholder texts, compareAndKeepText given the
					// child's old page, marked not up to date.
					ArrayList cells = s.getPages();
					SurveySection dCover = (SurveySection)cells.get(cellId - 1);
					SurveySection toCover = (SurveySection)cover.clone();
					
					toCover.setSectionId(dCover.getSectionId());
					toCover.copyFromSection(cover, Localizer.MessageCatalog.get(95443));
					toCover.compareAndKeepText(dCover);
					toCover.setIsUpToDate(false);
					
					cells.set(cellId - 1, toCover);
					// setRangeList gets the child's own non-empty list, so it keeps that list by
					// reference.
					s.setRangeList(cells);
					
					s.updateSurveySection(toCover, cellId);
					

					s.setLoaded(false);
					new SurveyDB().update(s, key);
					
					this.addChild(key, s);
				}
			}
			
			if (SystemGlobals.hasEnterpriseFeatures()) {
				CacheManager.refreshSurvey(surveyId);
			}
		} catch (PersistenceException e) {
			compareAndKeepText();
			e.addMethodCallTrace(Localizer.MessageCatalog.get(303063));
			throw e;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(Localizer.MessageCatalog.get(303092) + Utilities.getStackTraceAsString(e));	
		}
	}

	/**
	 * no is 1-based. Children are updated, marked invalid and unloaded here, but not stored
	 * through updateSurvey as updateSurveySection does.
	 */
	public void updateSurveySectionAttribute(int no, String value) throws PersistenceException {
		try {
			new SurveySectionDB().updateAttribute((SurveySection)this.cells.get(no - 1), value, surveyId);
			
			if (isMaster()) {
				this.storeLastModified();
			}
			
			if ((isMaster()) && (childSurveys.size() > 0)) { // at least one child
				ArrayList keys = new ArrayList(childSurveys.keySet());
				
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					Survey2 s = (Survey2)childSurveys.get(key);
					
					s.updateSurveySectionAttribute(no, value);
					
					((SurveySection)s.getPages().get(no - 1)).setIsUpToDate(false);
					
					s.setLoaded(false);
					
					this.addChild(key, s);
				}
			}
			
			
			if (SystemGlobals.hasEnterpriseFeatures()) {
				CacheManager.refreshSurvey(surveyId);
			}
		} catch (PersistenceException e) {
			e.addMethodCallTrace(Localizer.MessageCatalog.get(302818));
			throw e;
		}
	}

	public static final int ACTION_ANCESTOR = 4;

	public static final int ACTION_CLONE = 2;

	public static final int ACTION_EQUALS = 0;

	public static final int ACTION_FIND = 2;

	public static final int ACTION_GET = 3;

	public static final int ACTION_START_Y = 0;

	public static final int ACTION_END_Y = 1;

	public static final int ACTION_START_X = 2;

	public static final int ACTION_MESSAGE = 1;

	public static final int ACTION_STACK_TRACE = 1;

	public static final int ACTION_FATAL = 2;

	public static final int ACTION_ERROR = 1;

	public static final int ACTION_DEBUG = 0;

	public static final int ACTION_FORMULA = 2;

	public static final int ACTION_INT_VALUE = 0;

	public static final int ACTION_GROUP_INDEX = 1;

	public static final int ACTION_GROUP_TYPE = 0;

	public static final int ACTION_MATRIX_GROUP = 2;

	public static final int ACTION_TOKENS = 2;

	public static final int ACTION_INDEX_OF = 1;

	public static final int ACTION_DEBUG_ENABLED = 1;

	public static final int ACTION_QUOTA_INDEX = 2;

	public static final int ACTION_QUOTA_LIST = 4;

	public static final int ACTION_QUOTA_ID = 1;

	public static final int ACTION_QUOTA_LIMIT = 2;

	public static final int ACTION_COMPARE = 1;

	public static final int ACTION_ADD = 2;

	public static final int ACTION_QUOTA_PARENT = 3;

	private HashMap valueMap = new HashMap();

	private HashMap entryMap = new HashMap();

	private int entryCount;

	private String extraText;

	private long linkedId;

	private boolean flagged;

	private long relatedId;

	private String name;

	private ArrayList issues = surveyIssues; // the same list as surveyIssues: the pieces of this class named it differently

	private ArrayList branches2;

	private boolean active2;

	public void applyMatrixGroup(QuestionMatrix matrix, QuestionMatrixGroup group)
			throws BusinessException2, PersistenceException {
		if (log.isDebugEnabled()) {
			log.debug(Strings.StringTable.get(302504) + surveyId
					+ Strings.StringTable.get(302550)
					+ group.getGroupType());
			log.debug(Strings.StringTable.get(302563) + group.getStartx());
			log.debug(Strings.StringTable.get(302619) + group.getStarty());
			log.debug(Strings.StringTable.get(302675) + group.getEndx());
			log.debug(Strings.StringTable.get(302729) + group.getEndy());
		}

		QuestionMatrixGroup oldGroup = matrix.getGroup(group
				.getGroupId());
		// The old group's start cell is remembered, since each child's copy is found by that cell,
		// not by id. Example: a master group moved from (1, 1) to (2, 2) is found in each child at
		// (1, 1).
		int oldStartx = oldGroup.getStartx();
		int oldStarty = oldGroup.getStarty();

		// The group is removed and set again under the same id.
		matrix.deleteGroup(group.getGroupId());
		matrix.setGroup(group);

		if (isSyncEnabled()) {
			storeLastModified();
		}

		if (isSyncEnabled() && childSurveys.size() > 0) {
			int questionIndex = indexOfQuestion(matrix.getRandomId());
			ArrayList keys = new ArrayList(childSurveys.keySet());
			for (Iterator i = keys.iterator(); i.hasNext();) {
				String key = (String) i.next();
				Survey2 survey2 = (Survey2) childSurveys.get(key);
				QuestionMatrix matrix2 = (QuestionMatrix) survey2
						.getQuestion(questionIndex);

				QuestionMatrixGroup group2 = (QuestionMatrixGroup) group.clone();

				// the child's group is found by the position the group had before the change
				QuestionMatrixGroup oldGroup2 = matrix2.findGroup(oldStartx, oldStarty);
				group2.setAllTexts(group, Strings.StringTable.get(95443));
				group2.keepTextFrom(oldGroup2);
				// The child's copy keeps the child's own group id.
				group2.setGroupId(oldGroup2
						.getGroupId());

				survey2.applyMatrixGroup(matrix2, group2);
			}
		}
	}

	/**
	 * Saves first and only then updates the in-memory list, so a PersistenceException leaves the list
	 * as it was. A parent id of 0 marks a top-level quota. Otherwise the quota sits in its
	 * parent's sub-list at getQuotaIndex().
	 */
	public void updateQuota(QuestionGroup newClone) throws PersistenceException {
		QuotaStore quotaDao = new QuotaStore();
		try {
			quotaDao.update(newClone, surveyId, null);
			if (newClone.getMinId() == 0) {
				quotaList.setGroup(newClone.getLevel(), newClone);
			} else {
				QuestionGroup quota = findQuota(newClone.getMinId());
				quota.getSubGroups().setGroup(newClone.getLevel(),
						newClone);
			}
			if (isSyncEnabled()) {
				storeLastModified();
			}

			if (SystemGlobals.hasEnterpriseFeatures()) {
				CacheManager.refreshSurvey(surveyId);
			}

			if (isSyncEnabled() && childSurveys.size() > 0) {
				ArrayList keys = new ArrayList(childSurveys.keySet());
				for (Iterator i = keys.iterator(); i.hasNext();) {
					String key = (String) i.next();
					Survey2 survey2 = (Survey2) childSurveys.get(key);
					// The child's quota is found at the master quota's path, and the clone takes
					// the child quota's own ids.
					IntList ids = quotaPath(newClone
							.getQuotaId());
					QuestionGroup subClone = (QuestionGroup) newClone.clone();
					QuestionGroup subQuota = survey2.quotaAt(ids);
					subClone.setQuotaId(subQuota.getQuotaId());
					subClone.setMinId(subQuota
							.getMinId());
					subClone.setMaxId(subQuota
							.getMaxId());
					survey2.updateQuota(subClone);
				}
			}
		} catch (PersistenceException oi) {
			oi.addMethodCallTrace(Strings.StringTable.get(302481));
			throw oi;
		} catch (CloneNotSupportedException e) {
			// A failed clone is logged as fatal and swallowed.
			log.fatal(Strings.StringTable.get(302481) + e.getMessage());
		}
	}

	/**
	 * Runs syncSubSurvey for each child of a master; a child does nothing.
	 */
	public void syncSubSurveys(long id) {
		if (isSyncEnabled() && childSurveys.size() > 0) {
			log.debug(Strings.StringTable.get(302405) + surveyId);
			ArrayList keys = new ArrayList(childSurveys.keySet());
			for (Iterator i = keys.iterator(); i.hasNext();) {
				String key = (String) i.next();
				syncSubSurvey(id, key);
			}
		}
	}

	/**
	 * Brings the child under key into line with this master in passes: texts and settings,
	 * questions by position, question count, then pages, storing the child if anything changed.
	 * Problems are logged, not thrown, and changes to order or pages add a type 5 issue under the
	 * key.
	 */
	public void syncSubSurvey(long id, String key) {
		if (!isSyncEnabled()) {
			log.debug(Strings.StringTable.get(104367));
			return;
		}

		Survey2 survey2 = (Survey2) childSurveys.get(key);
		if (survey2 == null) {
			log.debug(Strings.StringTable.get(104421));
			return;
		}

		boolean saveRequired = false;

		boolean skipChanged = false;

		boolean orderChanged = false;

		boolean missChanged = false;

		log.debug(Strings.StringTable.get(104491) + survey2.getId() + Strings.StringTable.get(104556)
				+ key + Strings.StringTable.get(104578) + surveyId);
		log.debug(Strings.StringTable.get(104591));
		// retagChild fills blank child texts with the placeholder and copyMetadataTo copies
		// differing settings; both mark keys on the child.
		retagChild(survey2);
		copyMetadataTo(survey2, key);

		// Any changed key or text key on the child means it must be saved.
		if (survey2.getChangedFlags().size() > 0
				|| survey2.getFlow().getTextKeys().size() > 0) {
			log
					.debug(Strings.StringTable.get(104654) + key + Strings.StringTable.get(104667));
			saveRequired = true;
		}

		log.debug(Strings.StringTable.get(104712));
		int count1 = countQuestions();
		int count2 = survey2.countQuestions();
		ArrayList list2 = survey2.getQuestions();
		// Only the common prefix of the two question lists is compared here; surplus or missing
		// questions follow after the loop.
		for (int i = 0; i < count1 && i < count2; ++i) {
			boolean minorChange = false;
			boolean majorChange = false;
			Question master = (Question) questions.get(i);
			Question slave = (Question) list2.get(i);

			String masterOrder = master.getRandomId();
			String slaveOrder = slave.getRandomId();
			// A master question without a random id gets a new 10-character one, saved through
			// updateQuestion, which pushes it to the children.
			if (masterOrder == null) {
				log.debug(Strings.StringTable.get(104767));
				master.setRandomId(RandomCodeGenerator.randomCode(10));
				try {
					log.debug(Strings.StringTable.get(104831) + (i + 1) + Strings.StringTable.get(104893));
					updateQuestion(id, master, i + 1, true);
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(104948));
				} catch (PersistenceException oi) {
					log.error(Strings.StringTable.get(104969) + (i + 1)
							+ Strings.StringTable.get(105067) + oi.getMessage());
				}
			} else if (!masterOrder.equals(slaveOrder)) {
				log.debug(Strings.StringTable.get(105089) + (i + 1) + Strings.StringTable.get(105144)
						+ master.getRandomId() + Strings.StringTable.get(105178) + slave.getRandomId());
				// When the child holds the master's id at another number, the child question at
				// this number is moved there and the position is checked again.
				int index = survey2.indexOfQuestion(masterOrder);
				if (index != -1) {
					log.debug(Strings.StringTable.get(105187));
					try {
						survey2.moveQuestion(id, i + 1, index);
					} catch (PersistenceException oi) {
						log.error(Strings.StringTable.get(105274) + (i + 1) + Strings.StringTable.get(105370)
								+ oi.getMessage());
						continue;
					} catch (BusinessException2 ez) {
						log.error(Strings.StringTable.get(105398) + (i + 1) + Strings.StringTable.get(105370)
								+ ez.getMessage());
						continue;
					}
					minorChange = true;
					saveRequired = true;
					orderChanged = true;
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(105496) + index);
					// check this position again after the move
					--i;
				} else {
					// When the child has no question with that id, it gets a clone of the master
					// question with its own question id, placeholder labels and the invalid mark.
					log.debug(Strings.StringTable.get(105520));
					Question copy = cloneQuestion(master, null);
					copy.setQuestionId(slave.getQuestionId());
					copy.replaceAllLabels(master, Strings.StringTable.get(95443));
					copy.setValid(false);
					slave = copy;
					majorChange = true;
					orderChanged = true;
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(105612));
				}
			}

			// Same ids: different content replaces the child question the same way, while equal
			// content with tag fields that do not match the child's text sets that text to the
			// placeholder.
			if (!majorChange && !minorChange) {
				boolean questionChange = isSameContentAs(master, slave);
				boolean messageChange = master.checkTagFieldEquivalent(slave.getQuestionText());
				if (!questionChange) {
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(105632));
					Question copy = cloneQuestion(master, null);
					copy.setQuestionId(slave.getQuestionId());
					copy.replaceAllLabels(master, Strings.StringTable.get(95443));
					copy.setValid(false);
					slave = copy;
					majorChange = true;
					orderChanged = true;
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(105612));
				} else if (!messageChange) {
					slave.setQuestionText(Strings.StringTable.get(95443));
					majorChange = true;
					orderChanged = true;
				}
			}

			if (majorChange) {
				try {
					log.debug(Strings.StringTable.get(104831) + (i + 1) + Strings.StringTable.get(105690));
					// false keeps updateQuestion on the child from pushing further.
					survey2.updateQuestion(id, slave, i + 1, false);
					saveRequired = true;
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(105700));
				} catch (PersistenceException oi) {
					log.error(Strings.StringTable.get(104969) + (i + 1)
							+ Strings.StringTable.get(105370) + oi.getMessage());
				}
			}

			ArrayList rules = slave.getValidators();
			// The child question's ValidatorPlugin validators are given the master's survey id.
			for (int j = 0; j < rules.size(); j++) {
				Validator rule = (Validator) rules.get(j);
				if (rule instanceof ValidatorPlugin) {
					((ValidatorPlugin) rule).setSurveyId(surveyId);
				}
			}
		}

		if (count1 != count2) {
			log.debug(Strings.StringTable.get(105722) + count1 + Strings.StringTable.get(105802)
					+ count2);
			if (count1 < count2) {
				// Surplus child questions are deleted from the end backwards as the system user,
				// leaving lower numbers in place; missing ones are appended as master clones with
				// placeholder labels. Example: master 5 and child 7 delete child questions 7, then
				// 6.
				for (int i = count2 - 1; i >= count1; --i) {
					try {
						log.debug(Strings.StringTable.get(105810) + (i + 1) + Strings.StringTable.get(105690));
						survey2.deleteQuestion(SystemGlobals.getSystemUser().getUserId(), i + 1);
						orderChanged = true;
						saveRequired = true;
						log.debug(Strings.StringTable.get(105875) + (i + 1) + Strings.StringTable.get(105924));
					} catch (PersistenceException oi) {
						Utilities.logException(null, oi, Strings.StringTable.get(105954) + (i + 1)
								+ Strings.StringTable.get(106037));
					} catch (BusinessException2 ez) {
						Utilities.logException(null, ez, Strings.StringTable.get(106064) + (i + 1)
								+ Strings.StringTable.get(106164));
					}
				}
			}
			if (count1 > count2) {
				for (int i = count2; i < count1; ++i) {
					try {
						log.debug(Strings.StringTable.get(106190) + (i + 1) + Strings.StringTable.get(105690));
						Question question = (Question) questions.get(i);
						Question newQuestion = cloneQuestion(question, null);
						newQuestion.replaceAllLabels(question, Strings.StringTable.get(95443));
						newQuestion.setValid(false);
						survey2.addQuestion(SystemGlobals.getSystemUser().getUserId(), newQuestion);
						saveRequired = true;
						orderChanged = true;
						log.debug(Strings.StringTable.get(105875) + (i + 1) + Strings.StringTable.get(106252));
					} catch (PersistenceException oi) {
						log.error(Strings.StringTable.get(106291) + (i + 1)
								+ Strings.StringTable.get(105370) + oi.getMessage());
					}
				}
			}
		}

		if (orderChanged) {
			issues.add(new TypedValue(
					5, key,
					Strings.StringTable.get(106386), true));
		}

		log.debug(Strings.StringTable.get(106422));
		ArrayList list5 = survey2.getPages();
		int size1 = cells.size();
		int size2 = list5.size();
		// One slot per master page: an equivalent child page is kept, any other or missing one
		// becomes a placeholder clone of the master page; child pages beyond the master's count
		// are not kept.
		SurveySection[] sections = new SurveySection[size1];
		for (int z = 0; z < size1; z++) {
			SurveySection template = (SurveySection) cells.get(z);
			SurveySection child = null;
			try {
				if (z < size2) {
					child = (SurveySection) list5.get(z);
					if (!template.isEquivalent(child)) {
						log.debug(Strings.StringTable.get(106480) + (z + 1)
								+ Strings.StringTable.get(106532));
						child = (SurveySection) template.clone();
						child.copyFromSection(template, Strings.StringTable.get(95443));
						child.setIsUpToDate(false);
						skipChanged = true;
						missChanged = true;
						log.debug(Strings.StringTable.get(106480) + (z + 1)
								+ Strings.StringTable.get(105612));
					}
				} else {
					log.debug(Strings.StringTable.get(106480) + (z + 1) + Strings.StringTable.get(106596));
					child = (SurveySection) template.clone();
					child.copyFromSection(template, Strings.StringTable.get(95443));
					child.setIsUpToDate(false);
					skipChanged = true;
					missChanged = true;
					log.debug(Strings.StringTable.get(106480) + (z + 1)
							+ Strings.StringTable.get(105612));
				}
			} catch (CloneNotSupportedException e) {
				log.debug(Strings.StringTable.get(106620) + (z + 1) + Strings.StringTable.get(105067)
						+ e.getMessage());
			}
			sections[z] = child;
		}

		// A different page count alone forces a rewrite.
		if (size1 != size2) {
			log.debug(Strings.StringTable.get(106706) + size1 + Strings.StringTable.get(105802)
					+ size2);
			skipChanged = true;
		}

		if (skipChanged) {
			log.debug(Strings.StringTable.get(106789));
			try {
				// The child's pages are rebuilt: all deleted, the slots added in order through
				// addPage, and the layout stored.
				survey2.deleteSurveySections();
				for (int i = 0; i < sections.length; ++i) {
					if (sections[i] != null) {
						survey2.addPage(sections[i]);
					}
				}
				survey2.storeSurveySections();
				saveRequired = true;
				missChanged = true;
				log.debug(Strings.StringTable.get(106869));
			} catch (BusinessException2 ez) {
				log.error(Strings.StringTable.get(106950) + ez.getMessage());
			} catch (PersistenceException oi) {
				log.error(Strings.StringTable.get(107090) + oi.getMessage());
			}
		}

		if (missChanged) {
			issues.add(new TypedValue(
					5, key,
					Strings.StringTable.get(107228), true));
		}

		// The child is marked unloaded and stored under its key.
		if (saveRequired) {
			try {
				log.debug(Strings.StringTable.get(104654) + key + Strings.StringTable.get(107266));
				survey2.setLoaded(false);
				(new SurveyDB()).update(survey2, key);
				addChild(description, survey2);
			} catch (PersistenceException oi) {
				log.error(Strings.StringTable.get(107281) + oi.getMessage());
			}
		}
	}

	/**
	 * Trims the bit set to the question count, then checks the page layout and rebuilds it when
	 * broken.
	 */
	public void prepare() throws PersistenceException {
		log.debug(Strings.StringTable.get(104286) + surveyId + Strings.StringTable.get(1234));
		trimBitSet();
		validateCells();
	}

	/**
	 * Adds to the in-memory map before the store call, so after a storage failure the map keeps
	 * the details while the cache entry is dropped.
	 */
	public void addPipingDetails(PipingDetails details)
			throws PersistenceException {
		matcher.addDetails(details);
		SurveyPipingDB dataStore = new SurveyPipingDB();
		try {
			dataStore.storePipingDetails(surveyId, details);
		} catch (PersistenceException oi) {
			compareAndKeepText();
			oi.addMethodCallTrace(Strings.StringTable.get(104248));
			throw oi;
		}
		if (isSyncEnabled()) {
			storeLastModified();
		}

		if (SystemGlobals.hasEnterpriseFeatures()) {
			CacheManager.refreshSurvey(surveyId);
		}
	}

	public void setPipingStore(PipingDetailsMap matcher) {
		this.matcher = matcher;
	}

	public PipingDetails getPipingDetails(String key) {
		return matcher.getDetails(key);
	}

	/**
	 * An unknown key does nothing; otherwise the store row goes first, then the map entry.
	 */
	public void removePipingDetails(String key) throws PersistenceException {
		PipingDetails details = matcher.getDetails(key);
		if (details == null) {
			return;
		}
		SurveyPipingDB dataStore = new SurveyPipingDB();
		dataStore.deletePipingDetails(details.getSourceId());
		matcher.removeDetails(key);
		if (isSyncEnabled()) {
			storeLastModified();
		}

		if (SystemGlobals.hasEnterpriseFeatures()) {
			CacheManager.refreshSurvey(surveyId);
		}
	}

	/**
	 * Deletes by id in the store and the map without checking the map first.
	 */
	public void removePipingDetailsById(long id) throws PersistenceException {
		SurveyPipingDB dataStore = new SurveyPipingDB();
		dataStore.deletePipingDetails(id);
		matcher.removeDetailsById(id);
		if (isSyncEnabled()) {
			storeLastModified();
		}

		if (SystemGlobals.hasEnterpriseFeatures()) {
			CacheManager.refreshSurvey(surveyId);
		}
	}

	public PipingDetailsMap getPipingStore() {
		return matcher;
	}

	private void validateBranches() throws PersistenceException {
		log.debug(Strings.StringTable.get(102923) + surveyId + Strings.StringTable.get(1234));
		// The status starts at the unflagged value and each problem below writes the flagged value
		// that checkBranches tests; branches with problems are also marked for verification.
		branchesChanged = false;
		putValue(Strings.StringTable.get(102993), Strings.StringTable.get(80263));
		// Starts as a copy of the survey's own set; bits some branch covers are cleared, and in
		// mode 2 any bit left over flags the survey.
		BitSet validBits = (BitSet) getBitSet().clone();
		for (int i = 0; i < branches.size(); ++i) {
			Branch branch = (Branch) branches.get(i);
			// A branch without conditions is only logged.
			if (branch.getConditions().size() == 0) {
				log.warn(Strings.StringTable.get(103009) + branch.getBranchId() + Strings.StringTable.get(103074)
						+ surveyId + Strings.StringTable.get(1234));
			} else {
				BitSet valueBits = branch.getFilterArray();
				BitSet selectBits = getSelectedBits();
				int branchMode = branch.getActionType();
				String targetString = branch.getRedirectAddress();
				// Action 0 needs filter bits and actions 1 and 2 need a redirect address; a branch
				// without the one it needs is flagged.
				if ((branchMode == 0 && valueBits.length() == 0)
						|| ((branchMode == 1 || branchMode == 2) && Utilities
								.isNullOrEmpty(targetString))) {
					branch.setVerifyConditions(true);
					putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
					if (log.isDebugEnabled()) {
						log.debug(Strings.StringTable.get(103087)
								+ branch.getBranchTitle()
								+ Strings.StringTable.get(103156) + surveyId
								+ Strings.StringTable.get(1234));
					}
				} else {
					// The last question of the branch's conditions must be at least 1.
					int minSize = branch.getLastQuestionNo();
					if (minSize <= 0) {
						putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
						log.error(Strings.StringTable.get(103191) + minSize
								+ Strings.StringTable.get(103255) + surveyId + Strings.StringTable.get(103268)
								+ branch.getBranchId());
					} else {
						// min is the 1-based question ending the page that holds the branch's last
						// condition question: the first page break bit at or after it. Example:
						// last condition question 3 and page breaks at bits 1 and 4 give min 5;
						// with no break there min stays 1.
						int min = 1;
						for (int k = minSize - 1; k < selectBits.length(); ++k) {
							if (selectBits.get(k)) {
								min = k + 1;
								break;
							}
						}
						// The filter bits are read back from BitSet.toString, whose text has
						// braces, by dropping the first and last characters and splitting on the
						// table separator.
						String branchList = valueBits.toString().substring(1,
								valueBits.toString().length() - 1);
						StringTokenizer tok = new StringTokenizer(
								branchList, Strings.StringTable.get(94799));
						ArrayList conditions = branch.getConditions();
						// Each condition is cleared, then checked against its question by
						// validateCondition.
						for (int k = 0; k < conditions.size(); k++) {
							Condition condition = (Condition) conditions.get(k);
							condition.setVerify(false);
							Question q = getQuestion(condition.getQuestionNo());
							validateCondition(q, condition);
						}
						while (tok.hasMoreTokens()) {
							String valueToken = tok.nextToken();
							int value = new Integer(valueToken).intValue();
							// A bit must lie from the last condition question to the last
							// question; one on or before min - 1 is flagged, a later one cleared
							// from validBits. Example: last condition question 3 and min 5 flag
							// bit 4 and clear bit 5.
							if (value >= minSize - 1
									&& value < questions.size()) {
								if (value <= min - 1) {
									branch.setVerifyConditions(true);
									putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
									if (log.isDebugEnabled()) {
										log.debug(Strings.StringTable.get(103281)
												+ branch.getBranchTitle()
												+ Strings.StringTable.get(103319)
												+ value
												+ Strings.StringTable.get(103387)
												+ surveyId
												+ Strings.StringTable.get(1234));
									}
								} else {
									validBits.set(value, false);
								}
							} else {
								branch.setVerifyConditions(true);
								putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
								if (log.isDebugEnabled()) {
									log.debug(Strings.StringTable.get(103281)
											+ branch.getBranchTitle()
											+ Strings.StringTable.get(103319)
											+ value + Strings.StringTable.get(103343) + surveyId
											+ Strings.StringTable.get(1234));
								}
							}
						}
						// The branch is flagged when it, or any of its conditions, is marked for
						// verification.
						boolean branchNegated = branch.isVerifyConditions();
						for (int k = 0; k < conditions.size(); k++) {
							Condition condition = (Condition) conditions
									.get(k);

							if (condition.isVerify()) {
								branchNegated = true;
							}
						}
						if (branchNegated) {
							putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
							if (log.isDebugEnabled()) {
								log.debug(Strings.StringTable.get(103281)
										+ branch.getBranchTitle()
										+ Strings.StringTable.get(103439) + surveyId
										+ Strings.StringTable.get(1234));
							}
						}
					}
				}
			}
		}
		// In mode 2 a survey bit that no branch covers flags the survey.
		if (bitMode == 2 && !validBits.isEmpty()) {
			putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
			if (log.isDebugEnabled()) {
				log.debug(Strings.StringTable.get(103477) + validBits.toString()
						+ Strings.StringTable.get(103528) + surveyId
						+ Strings.StringTable.get(1234));
			}
		}
		log.debug(Strings.StringTable.get(103567) + getTextByKey(Strings.StringTable.get(102993)));
	}
	public static final int getFormula = 2;
	public static final int getGroupIndex = 1;
	public static final int getItemValuesAsStringArray = -1;
	public static final int getQuotaLimit = 2;

	private HashMap changedFields = changedKeys; // the same map as changedKeys



	private String creationDate;

	private boolean closed;


	private PipingString notePiping;

	private PipingString captionPiping;

	private BitSet modeFlags;

	private int questionNumber;

	private ArrayList branchLabels;

	private boolean pipingTextEnabled;



	private int pageNumber;


	private boolean restoring;

	/**
	 * Marks the condition as invalid when it does not fit the question it refers to.
	 */
	private void validateCondition(Question question, Condition condition) {
		// The condition's class must match the question type, since both are cast; a mismatch
		// throws ClassCastException. Types outside 1 to 5, 0 included, are never marked.
		switch (question.getQuestionType()) {
			case 1: {
				BranchRating rating = (BranchRating) condition;
				QuestionRating ratingQuestion = (QuestionRating) question;
				// A rating condition needs one option per level plus one, so level 5 needs 6
				// options; a none-selected condition on a question without N/A is also invalid.
				if (rating.getOptions() != null && rating.getOptions().length != ratingQuestion.getRatingLevel() + 1) {
					condition.setVerify(true);
					if (log.isDebugEnabled()) {
						log.debug(I.I_2.I(101972));
					}
				}
				boolean otherSelected = rating.isNoneSelected();
				boolean noOtherOption = !ratingQuestion.getShowNA();
				if (otherSelected && noOtherOption) {
					condition.setVerify(true);
					if (log.isDebugEnabled()) {
						log.debug(I.I_2.I(102044));
					}
				}
				if (log.isDebugEnabled() && rating.getOptions() != null) {
					log.debug(I.I_2.I(102112) + rating.getOptions().length + I.I_2.I(102194) + ratingQuestion.getRatingLevel());
				}
				return;
			}
			case 2: {
				BranchNumeric numeric = (BranchNumeric) condition;
				QuestionNumeric numericQuestion = (QuestionNumeric) question;
				// A bound counts as set only when it is not zero, so a bound of exactly 0 looks
				// unset.
				boolean hasMinimum = numeric.getIntegerMin() != 0L;
				boolean hasMaximum = numeric.getIntegerMax() != 0L;
				boolean hasMinimumDecimal = numeric.getDecimalMin() != 0.0;
				boolean hasMaximumDecimal = numeric.getDecimalMax() != 0.0;
				// a value set only in the form the question's number type does not use makes the condition invalid
				if (numericQuestion.getNumericType() == 1) {
					// Branch types 0, 1 and 2 test the maximum, the minimum or both. Example: on
					// an integer question (type 1), a both-bounds condition whose minimum is given
					// only as 2.5 is invalid; other branch types are not checked.
					switch (numeric.getBranchType()) {
						case 0:
							if (hasMaximumDecimal && !hasMaximum) {
								condition.setVerify(true);
							}
							return;
						case 1:
							if (hasMinimumDecimal && !hasMinimum) {
								condition.setVerify(true);
							}
							return;
						case 2:
							if (hasMinimumDecimal && !hasMinimum || hasMaximumDecimal && !hasMaximum) {
								condition.setVerify(true);
							}
							return;
						default:
							break;
					}
				}
				else {
					switch (numeric.getBranchType()) {
						case 0:
							if (hasMaximum && !hasMaximumDecimal) {
								condition.setVerify(true);
							}
							return;
						case 1:
							if (hasMinimum && !hasMinimumDecimal) {
								condition.setVerify(true);
							}
							return;
						case 2:
							if (hasMinimum && !hasMinimumDecimal || hasMaximum && !hasMaximumDecimal) {
								condition.setVerify(true);
							}
							return;
						default:
							break;
					}
				}
				return;
			}
			case 3: {
				BranchMultiple multiple = (BranchMultiple) condition;
				QuestionMultiple multipleQuestion = (QuestionMultiple) question;
				// The option count must match exactly.
				if (multiple.getOptions() != null && multiple.getOptions().length != multipleQuestion.getOptionCount()) {
					condition.setVerify(true);
				}
				return;
			}
			case 4: {
				BranchMatrix matrixCondition = (BranchMatrix) condition;
				QuestionMatrix matrix = (QuestionMatrix) question;
				boolean[][] selected = matrixCondition.getMatrix();
				// A matrix condition must have the matrix's rows and columns, and every selected
				// cell must be a checkbox or radio button cell; an empty selection is not checked.
				if (selected != null && selected.length != 0) {
					boolean rowsMatch = selected.length == matrix.getRowCount();
					boolean columnsMatch = selected[0].length == matrix.getColumnCount();
					if (rowsMatch && columnsMatch) {
						for (int row = 0; row < matrix.getRowCount(); row++) {
							for (int column = 0; column < matrix.getColumnCount(); column++) {
								QuestionMatrixCell cell = matrix.getCell(row, column);
								if (selected[row][column] && (cell == null || !cell.isCheckbox() && !cell.isRadioButton())) {
									condition.setVerify(true);
									return;
								}
							}
						}
						return;
					}
					condition.setVerify(true);
					return;
				}
				return;
			}
			case 5: {
				BranchDropdown dropdown = (BranchDropdown) condition;
				QuestionDropdown dropdownQuestion = (QuestionDropdown) question;
				// Every selected dropdown value must be among the question's item values.
				if (dropdownQuestion.getDropdown() != null && dropdown.getSelectedValues() != null) {
					ArrayList list = dropdown.getSelectedValues();
					String[] itemValues = dropdownQuestion.getDropdown().getItemValuesAsStringArray();
					for (int i = 0; i < list.size(); i++) {
						if (!Utilities.contains(itemValues, (String) list.get(i))) {
							condition.setVerify(true);
							return;
						}
					}
					return;
				}
				return;
			}
			default:
				return;
		}
	}

    /**
     * Makes sure th bit set for tracking positions isn't larger
     * than the number of questions. This assumes that the bit
     * set is no smaller than the number of questions.
     */
    private void trimBitSet() {
        if (bitSet == null)
            return;

        int size = getPositionCount();
        if (bitSet.length() > size)
            bitSet = bitSet.get(0, size);
    }

	/**
	 * Returns the 0-based index of the first page containing pos, or -1.
	 */
	private int findEntryIndex(int pos) {
		for (int i = 0; i < cells.size(); i++) {
			SurveySection entry = (SurveySection) cells.get(i);
			if (entry.containsQuestion(pos)) {
				return i;
			}
		}

		// this shouldn't ever happen
		return -1;
	}

	/**
	 * Checks that the entries cover all question positions in order; if not,
	 * they are replaced by a single entry holding all questions.
	 */
	private void validateCells() throws PersistenceException {

		// Checks the page layout against the question count and replaces a broken layout with a
		// single page.
		log.debug(I.I_2.I(101732) + surveyId + I.I_2.I(1234));
		
		boolean updateDB = false;
		
		try {
			
			// A survey without questions is left alone.
			if (getQuestionCount() == 0)
				return;
				
			int start = 1;
			SurveySection lastEntry = null;
			// The first page may be an empty intro starting at 0 only if it ends at -1; every
			// other page must start right after the previous end, and the last must end at the
			// count. Example: with 6 questions, pages 1-3 and 5-6 fail at page 2.
			for (int i = 0; i < cells.size(); i++) {
				SurveySection entry = (SurveySection) cells.get(i);
				int validValue = entry.getFromQuestion();
				if (i == 0 && validValue == 0) {
					if (entry.getToQuestion() != -1) {
						updateDB = true;
					}
				}
				else {
					if (validValue != start) {
						updateDB = true;
					}
					start = entry.getToQuestion() + 1;
				}
				lastEntry = entry;
			}
			
			if (lastEntry == null || lastEntry.getToQuestion() != getQuestionCount())
				updateDB = true;

			// A broken layout is logged, a type 4 issue added, and the layout becomes one page
			// with all questions, which is stored.
			if (updateDB) {
				log.warn(I.I_2.I(101813) + surveyId + I.I_2.I(101887));
				issues.add(new TypedValue(4, I.I_2.I(101949)));
				cells.clear();
				cells.add(new SurveySection(1, getQuestionCount()));
				storeSurveySections();
			}
		
		} catch (Exception e) {
			// On any exception the same rebuild runs unless one was already under way; a
			// BusinessException2 from that store is ignored.
			Utilities.logError(null, e, I.I_2.I(101813) + surveyId + I.I_2.I(101887));
			if (!updateDB) {
				issues.add(new TypedValue(4, I.I_2.I(101949)));
				cells.clear();
				cells.add(new SurveySection(1, getQuestionCount()));
				try {
					storeSurveySections();
				} catch (BusinessException2 e1) {
					// ignored
				}
			}
		}
	
	}

	/**
	 * Drops each matrix validator (target type 5) naming a group id above 0 that the matrix no
	 * longer has, records a type 1 issue with the question number, and stores the question's
	 * validators once.
	 */
	private void removeInvalidMatrixRules() throws PersistenceException {
		
		for (int i = 0; i < questions.size(); i++) {
			Question question = (Question) questions.get(i);
			boolean generateIssues = false;
			
			//fix for matrix question who have non-matching offset rows/columns
			if (question.getQuestionType() == Question.QUESTION_MATRIX) {
				QuestionMatrix matrix = (QuestionMatrix) question;
				ArrayList rules = question.getValidators();
				if (rules != null && rules.size() > 0) {
					for (int j = 0; j < rules.size(); j++) {
						Validator rule = (Validator) rules.get(j);
						if (rule.getTargetType() == 5) {
							long questId = rule.getLongTargetIndex();
							if (questId > 0 && !matrix.hasGroup(questId)) {
								//remove the rule
								log.warn(I.I_2.I(101534) + (i + 1) + I.I_2.I(101619) + surveyId + I.I_2.I(101629));
								question.removeValidator(rule);
								generateIssues = true;
								issues.add(new TypedValue(1, "" + (i + 1), I.I_2.I(101691), true));
							}
						}
					}
				}
			}
			
			if (generateIssues)
				question.updateValidatorsPersistent(surveyId);
						
		}
		
	}

	/**
	 * Has an empty body.
	 */
	private void refreshValidity() {
	}

	/**
	 * Shrinks the layout after question pos was removed: a page holding only pos, other than the
	 * first, is deleted after its texts move; a first page holding only question 1 becomes empty
	 * (0, -1); any other page ends one earlier, and later pages shift down. Example: pages 1-3,
	 * 4-4, 5-6 lose page 2, and page 3 becomes 4-5.
	 */
	private void getGroupType(int pos) throws PersistenceException {
		int index = findEntryIndex(pos);
		SurveySection entry = (SurveySection) cells.get(index);
		boolean delete = false;
		log.debug(I.I_2.I(98538) + surveyId + I.I_2.I(98584) + pos + I.I_2.I(98612) + (index + 1));
		if (entry.getFromQuestion() == entry.getToQuestion() && entry.getFromQuestion() == pos && index != 0)
			delete = true;
		else if (index == 0 && entry.getToQuestion() - 1 == 0) {
			entry.setFromQuestion(0);
			entry.setToQuestion(-1);
		}
		else 
			entry.setToQuestion(entry.getToQuestion() - 1);
		
		for (int i = index+1; i < cells.size(); i++) {
			SurveySection config = (SurveySection) cells.get(i);
			config.decrementQuestionRange();
		}

		try {
			SurveyPersistence pdao = new SurveySectionDB();
			if (delete) {
				moveEntryText(entry, index);
				cells.remove(index);
				pdao.delete(entry.getSectionId());
				pdao.shiftQuestionsBack(index, surveyId);
				pdao.shiftPageNumbersBack(index, surveyId);
			}
			else {
				pdao.update(entry, index, surveyId);
				pdao.shiftQuestionsBack(index+1, surveyId);
			}
		}
		catch (PersistenceException e) {
			// On a storage failure compareAndKeepText drops the survey from the survey cache before
			// the error is rethrown, so memory and storage do not drift apart.
			compareAndKeepText();
			e.addMethodCallTrace(I.I_2.I(98634));
			throw e;
		}

	}

	private void moveEntryText(SurveySection entryToRemove, int index) {
		// only needs to handle up to 2 values, and will tack them onto an adjacent row
		if (entryToRemove.getTextListSize() > 0) {
							
			SurveySection previousEntry = null;
			if (index != 0)
				previousEntry = (SurveySection) cells.get(index-1);
				
			// The merged text goes into the last slot of a normal previous page; when the removed
			// page is first or follows an intro page, it goes before the first text of the next
			// page, joined by the separator when that text is not blank.
			String text = mergeEntryText(entryToRemove, previousEntry);
			int pos = 0;
			if (index != 0 && !previousEntry.isIntroSection()) {
				previousEntry.setSectionText(previousEntry.getTextListSize() > 0 ? previousEntry.getTextListSize() - 1 : 0, text);
			}
			else if (index + 1 != cells.size()) {
				SurveySection nextEntry = (SurveySection) cells.get(index+1);
				String nextText = nextEntry.getSectionText(pos);
				if (nextText != null && !nextText.trim().equals("")) {
					text = text + I.I_2.I(97610) + nextText;
				}
				nextEntry.setSectionText(pos, text);
			}
		}
	}
	
	/**
	 * Re-tags the piping text of the child surveys and copies this survey's settings into them.
	 */
	protected void copySettingsToChildSurveys() {
	    
	    // Only a master with children re-tags and copies.
	    if (!isNew() || childSurveys.size() == 0)
	        return;
	    
	    ArrayList keys = new ArrayList(childSurveys.keySet());
	    for (Iterator itr = keys.iterator(); itr.hasNext();) {
	    	String codeText0 = (String) itr.next();
	    	Survey2 child = (Survey2) childSurveys.get(codeText0);
	        log.debug(I.I_2.I(98458) + child.getId());
	        retagChild(child);
			copyMetadataTo(child, codeText0);
	        childSurveys.put(codeText0, child);
	    }
	}
	
	/**
	 * After question pos is deleted, condition numbers above pos drop by one and each branch's
	 * filter bits close the gap at bit pos - 1. Example: deleting 3 turns bits {1, 2, 4} into {1,
	 * 3}. Every branch is marked for verification and stored.
	 */
	private void updateBranchesOnDelete(long questionId, int pos) throws PersistenceException {
		String questionStr = null;
		Question question = null;
		int size = branches.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				
				Branch branch = (Branch) branches.get(i);
				boolean updated = false;
				
				ArrayList conditions = branch.getConditions();
				for (int j = 0; j < conditions.size(); j++) {
					Condition condition = (Condition) conditions.get(j);
					int labelValue = condition.getQuestionNo();
					if (labelValue > pos) {
						condition.setQuestionNo(labelValue-1);
						updated = true;
					}
				}
				
				branch.updateLastQuestionNo();
				
				//fix flags
				BitSet bitValue = new BitSet(getQuestionCount());
				BitSet flags = branch.getFilterArray();
				for (int k = 0; k < flags.size(); k++) {
					if (k < pos-1) {
						bitValue.set(k, flags.get(k));
					}
					
					else if (k > pos-1) {
						bitValue.set(k-1, flags.get(k));
					}
				}
				branch.setFilterArray(bitValue);
				branch.setVerifyConditions(true);
				
				updateBranch(questionId, branch, updated);
			}
		}
	}
	
	/**
	 * Condition numbers at pos and above move up by one, and bit pos - 1 opens empty. Example:
	 * inserting at 2 turns bits {0, 1, 3} into {0, 2, 4}. Every branch is marked for verification
	 * and stored.
	 */
	private void updateBranchesOnInsert(long questionId, int pos) throws PersistenceException {
		String questionStr = null;
		Question question = null;
		int size = branches.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				
				Branch branch = (Branch) branches.get(i);
				boolean updated = false;
				
				ArrayList conditions = branch.getConditions();
				for (int j = 0; j < conditions.size(); j++) {
					Condition condition = (Condition) conditions.get(j);
					int labelValue = condition.getQuestionNo();
					if (labelValue >= pos) {
						condition.setQuestionNo(labelValue+1);
						updated = true;
					}
				}
				
				branch.updateLastQuestionNo();
				
				//fix flags
				BitSet bitValue = new BitSet(getQuestionCount()+1);
				BitSet flags = branch.getFilterArray();
				for (int k = 0; k < bitValue.size(); k++) {
					if (k < pos-1) {
						bitValue.set(k, flags.get(k));
					}
					else if (k == pos-1) {
						bitValue.set(k, false);
					}
					else if (k > pos-1) {
						bitValue.set(k, flags.get(k-1));
					}
				}
				branch.setFilterArray(bitValue);
				branch.setVerifyConditions(true);
				
				updateBranch(questionId, branch, updated);
			}
		}
		
	}

	/**
	 * Numbers are made 0-based. Moving down, e.g. 2 to 4, maps conditions on 2 to 4 and those on 3
	 * and 4 to 2 and 3, and bits 1 to 3 rotate so old bit 1 lands on bit 3; moving up is the
	 * mirror image.
	 */
	private void updateBranchesOnMove(long questionId, int fromPos, int toPos) throws PersistenceException {
		String questionStr = null;
		Question question = null;
		fromPos--;
		toPos--;
		
		int size = branches.size();
		if (size > 0) {
			
			if (fromPos == toPos)
				return;
				
			if (fromPos < toPos) {
				for (int i = 0; i < size; i++) {
					
					Branch branch = (Branch) branches.get(i);
					boolean updated = false;
					
					ArrayList conditions = branch.getConditions();
					for (int j = 0; j < conditions.size(); j++) {
						Condition condition = (Condition) conditions.get(j);
						int labelValue = condition.getQuestionNo();
						if (labelValue == fromPos+1) {
							condition.setQuestionNo(toPos+1);
							updated = true;
						}
						//fill in the gap from the fromPos location, in the direction of question movement. 
						else if (fromPos+1 < labelValue && labelValue <= toPos+1) {
							condition.setQuestionNo(labelValue-1);
							updated = true;
						}
					}
					
					branch.updateLastQuestionNo();
					
					//fix flags
					BitSet bitValue = new BitSet(getQuestionCount());
					BitSet values = branch.getFilterArray();
					for (int k = 0; k < values.size(); k++) {
						if (k >= fromPos && k < toPos) {
							bitValue.set(k, values.get(k+1));
						}
						else if (k == toPos) {
							bitValue.set(k, values.get(fromPos));
						}
						else if (k < fromPos || k > toPos) {
							bitValue.set(k, values.get(k));
						}
					}
					branch.setFilterArray(bitValue);
					branch.setVerifyConditions(true);
					
					updateBranch(questionId, branch, updated);
				}   
			}
			else {
				for (int i = 0; i < size; i++) {
					
					Branch branch = (Branch) branches.get(i);
					boolean updated = false;
					
					ArrayList conditions = branch.getConditions();
					for (int j = 0; j < conditions.size(); j++) {
						Condition condition = (Condition) conditions.get(j);
						int labelValue = condition.getQuestionNo();
						if (labelValue == fromPos+1) {
							condition.setQuestionNo(toPos+1);
							updated = true;
						}
						//fill in the gap from the fromPos location, in the direction of question movement. 
						else if (toPos+1 <= labelValue && labelValue < fromPos+1) {
							condition.setQuestionNo(labelValue+1);
							updated = true;
						}
					}
					
					branch.updateLastQuestionNo();
					
					//fix flags
					BitSet bitValue = new BitSet(getQuestionCount());
					BitSet values = branch.getFilterArray();
					for (int k = 0; k < values.size(); k++) {
						if (k > toPos && k <= fromPos) {
							bitValue.set(k, values.get(k-1));
						}
						else if (k == toPos) {
							bitValue.set(k, values.get(fromPos));
						}
						else if (k < toPos || k > fromPos) {
							bitValue.set(k, values.get(k));
						}
					}
					branch.setFilterArray(bitValue);
					branch.setVerifyConditions(true);
					
					updateBranch(questionId, branch, updated);
				} 
			}
		}
	}
	
	/**
	 * Mode 1, or mode 2 without a set, only starts an empty set sized to the new count and marks
	 * nothing. Otherwise bit pos - 1 is dropped and later bits shift down; the loop runs to the
	 * count inclusive because the question has already left the list.
	 */
	private void updateBitSetOnDelete(int pos) throws PersistenceException {
		if (bitMode == 1 || (bitMode == 2 && bitSet == null)) {
			bitSet = new BitSet(getPositionCount());
			return;
		}
		
		BitSet bitValue = new BitSet(getPositionCount());
		for (int i = 0; i <= getPositionCount(); i++) {
			if (i < pos-1) {
				bitValue.set(i, bitSet.get(i));
			}
			else if (i > pos-1) {
				bitValue.set(i-1, bitSet.get(i));
			}
		}
		
		bitSet = bitValue;
		// The key is marked as changed and a master stamps its last-modified time.
		changedFields.put(I.I_2.I(98445), new Boolean(true));
		
		if (isNew()) {
			storeLastModified();
		}
	}
	
	/**
	 * The count already includes the new question. Example: inserting at 2 turns {0, 1} into {0,
	 * 2}.
	 */
	private void updateBitSetOnInsert(int pos) throws PersistenceException {
		if (bitMode == 1 || (bitMode == 2 && bitSet == null)) {
			bitSet = new BitSet(getPositionCount());
			return;
		}
		
		BitSet bitValue = new BitSet(getPositionCount());
		for (int i = 0; i < getPositionCount(); i++) {
			if (i < pos-1) {
				bitValue.set(i, bitSet.get(i));
			}
			else if (i == pos-1) {
				bitValue.set(i, false);
			}
			else if (i > pos-1) {
				bitValue.set(i, bitSet.get(i-1));
			}
		}
		
		bitSet = bitValue;
		changedFields.put(I.I_2.I(98445), new Boolean(true));
		
		if (isNew()) {
			storeLastModified();
		}
	}
	
	/**
	 * Same rotation as updateBranchesOnMove, applied to the survey's own set; an equal pair does
	 * nothing.
	 */
	private void updateBitSetOnMove(int fromPos, int toPos) throws PersistenceException {

		if (fromPos == toPos)
			return;
			
		if (bitMode == 1 || (bitMode == 2 && bitSet == null)) {
			bitSet = new BitSet(getPositionCount());
			return;
		}
		
		BitSet bitValue = new BitSet(getPositionCount());
		fromPos--;
		toPos--;
		if (fromPos < toPos) {
			for (int i = 0; i < getPositionCount(); i++) {
				if (i >= fromPos && i < toPos) {
					bitValue.set(i, bitSet.get(i+1));
				}
				else if (i == toPos) {
					bitValue.set(i, bitSet.get(fromPos));
				}
				else if (i < fromPos || i > toPos) {
					bitValue.set(i, bitSet.get(i));
				}
			}
			
			bitSet = bitValue;
			changedFields.put(I.I_2.I(98445), new Boolean(true));
			
			if (isNew()) {
				storeLastModified();
			}
		}
		else if (fromPos > toPos) {
			for (int i = 0; i < getPositionCount(); i++) {
				if (i > toPos && i <= fromPos) {
					bitValue.set(i, bitSet.get(i-1));
				}
				else if (i == toPos) {
					bitValue.set(i, bitSet.get(fromPos));
				}
				else if (i < toPos || i > fromPos) {
					bitValue.set(i, bitSet.get(i));
				}
			}
			
			bitSet = bitValue;
			changedFields.put(I.I_2.I(98445), new Boolean(true));
			
			if (isNew()) {
				storeLastModified();
			}
		}
	}
	
	/**
	 * Joins the last text of the previous entry with the texts of the entry
	 * being removed; returns null when there is no text at all.
	 */
	private String mergeEntryText(SurveySection entryToRemove, SurveySection previousEntry) {
		String maxRowText = ""; 
		String currentRowText1 = "";
		String currentRowText2 = "";
		String newText = I.I_2.I(97610);

		// The previous page's last text is used only when the removed page does not start at
		// question 1 and the previous page is a normal page with texts; previousEntry is not read
		// otherwise.
		if ((entryToRemove.getFromQuestion() != 1) && (previousEntry.getTextListSize() > 0) && (previousEntry.isIntroSection() == false)) {
			int pos=previousEntry.getTextListSize()-1;
			maxRowText = previousEntry.getSectionText(pos);
			if (maxRowText == null) maxRowText = "";
		}

		if (entryToRemove.getTextListSize() > 0) {

			currentRowText1 = entryToRemove.getSectionText(0);
			currentRowText2 = entryToRemove.getSectionText(1);
			if (currentRowText1 == null) currentRowText1 = "";
			if (currentRowText2 == null) currentRowText2 = "";
		}		

		String text = null;
		// Blank parts are joined without the separator. Example: previous text "A" and removed
		// texts "" and "C" give "A", the separator and "C"; three empty texts give null.
		if (maxRowText.equals("") && currentRowText1.equals("") && currentRowText2.equals("")) {
			//nothing
		}
		else {
			if (!maxRowText.trim().equals("") && !currentRowText1.trim().equals(""))
				maxRowText = maxRowText.concat(newText);
			String temp = maxRowText.concat(currentRowText1);
			if (!temp.trim().equals("") && !currentRowText2.trim().equals(""))
				temp = temp.concat(newText);
			text =  temp.concat(currentRowText2);
		}
		return text;

	}
	
	/**
     * Re-tags the piping text of a child survey.
     *
     * @param child the child survey
	 */
	private void retagChild(Survey2 child) {
		log.debug(I.I_2.I(95362) + child.getId());
		
		// don't need to retag if there was no corresponding piping text
		String newId = I.I_2.I(95443);
		// For each text: if this master has none, the child's is cleared; otherwise a blank child
		// text is set to the placeholder and a filled one is kept. The skip text also needs
		// skipEnabled, the hint text pipingTextEnabled.
		if (skipPiping == null || skipPiping.equals("") || !skipEnabled)
			child.setSkipCondition((String)null);
		else {
			String child_string = child.getSkipCode();
			if (child_string == null || child_string.trim().equals("")) {
				child.setSkipCondition(newId);
			}
		}
		
		if (arrayPiping == null || arrayPiping.equals(""))
			child.setStartText(null);
		else {
			String child_string = child.getArrayText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setStartText(newId);
			}
		}
		
		if (intro == null || intro.equals(""))
			child.setNoteText(null);
		else {
			String child_string = child.getPipingHeaderString();
			if (child_string == null || child_string.trim().equals("")) {
				child.setNoteText(newId);
			}
		}
		
		if (trimPiping == null || trimPiping.equals(""))
			child.setOpeningText(null);
		else {
			String child_string = child.getTrimText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setOpeningText(newId);
			}
		}
		
		if (valuePiping == null || valuePiping.equals("")) 
			child.setThankYouText(null);
		else {
			String child_string = child.getThankYouNote();
			if (child_string == null || child_string.trim().equals("")) {
				child.setThankYouText(newId);
			}
		}

		if (warnPiping == null || warnPiping.equals("")) 
			child.setWarningText(null);
		else {
			String child_string = child.getWarnText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setWarningText(newId);
			}
		}
				
		if (extraPiping == null || extraPiping.equals("")) 
			child.setExtraPiping(null);
		else {
			String child_string = child.getExtraText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setExtraPiping(newId);
			}
		}

		if (header == null || header.equals("")) 
			child.setHelpText(null);
		else {
			String child_string = child.getHelpPipingText();
			if (child_string == null || child_string.trim().equals("")) {
				child.setHelpText(newId);
			}
		}

		if (pipingText == null || pipingText.equals("") || !pipingTextEnabled) 
			child.setHint(null);
		else {
			String child_string = child.getPipingTextString();
			if (child_string == null || child_string.trim().equals("")) {
				child.setHint(newId);
			}
		}

		if (label == null || label.equals(""))
			child.setCaptionPiping(null);
		else {
			String child_string = child.getPipingTitleString();
			if (child_string == null || child_string.trim().equals("")) {
				child.setCaptionPiping(newId);
			}
		}

		if (caption2 == null || caption2.equals(""))
			child.setCommentPiping(null);
		else {
			String child_string = child.getPipingFooterString();
			if (child_string == null || child_string.trim().equals("")) {
				child.setCommentPiping(newId);
			}
		}

		if (hint == null || hint.equals(""))
			child.setLabelPiping(null);
		else {
			String child_string = child.getPrefixString();
			if (child_string == null || child_string.trim().equals("")) {
				child.setLabelPiping(newId);
			}
		}

		// Child texts that are empty where the parent's are set get the empty marker; the parent's
		// active state, piping-text setting and save-and-return setting are passed as the
		// upload-files, upload-images and comeback flags.
		SurveyTexts childContext = child.getFlow();
		boolean thisActive = isActive();
		child.setContext(context.compareAndKeepText(childContext, thisActive, pipingTextEnabled, getSaveAndBack()));		
        
    }
    public static final int MODE_DEFAULT = 0;

    public static final int MODE_EXTENDED = 2;

    public static final int LEVEL_HIGHEST = 4;

    public static final int LEVEL_HIGH = 3;

    public static final int MODE_BASIC = 1;

    public static final int ORDER_REVERSED = 1;

    public static final int DISPLAY_SINGLE = 1;

    public static final int DISPLAY_ALL = 2;

    public static final int DISPLAY_NONE = 0;

    public static final int ACCESS_LOGIN = 1;

    public static final int LEVEL_NONE = 0;

    public static final int LEVEL_LOW = 1;

    public static final int LEVEL_MEDIUM = 2;

    public static final int FLAG_ENABLED = 1;

    /** Keys of the properties that have been changed. */
    private HashMap changedProperties = changedKeys; // the same map as changedKeys

    /** Quota status: the quota still accepts responses. */
    private int quotaOpen = 0;

    /** Quota status: the quota is full. */
    private int quotaFull = 1;

    /** Quota status: the quota has no limit that applies. */
    private int quotaUnlimited = 2;

    private static final int DEFAULT_STATUS = 2;

    private int questionCounter;

    private String preamble;

    private BitSet pageBreaks;

    private int markMode;

    private ArrayList categories;

    private PipingString outro;

    private long modifiedTime;

    private long versionId;

    private int filterState;

    private BitSet mandatory;

    // lost type: private Scheme scheme;

    /**
     * Copies the values of this survey that differ into the given item; the item's
     * mark is built from this survey's mark and the given text.
     */
    private void copyMetadataTo(Survey2 item, String mark)
    {
        // The child's title becomes this survey's title with the key between two table texts. Each
        // value is written only when it differs, so keys are marked only for real differences and
        // syncSubSurvey saves a child only when something changed.
        String result = getMark() + StringTable.Decoder.decode(90850) + mark + StringTable.Decoder.decode(1234);

        if(!item.getMark().equals(result))
            item.setTitle(result);
        if(item.getQuotaId() != getQuotaId())
            item.setQuotaId(getQuotaId());
        // The string tests copy where the child holds a value that differs, or where this survey's
        // value is null; a child whose value is null keeps it.
        if((getAltText() == null && item.getAltText() != null) || (item.getAltText() != null && !item.getAltText().equals(getAltText())))
                item.setAltText(getAltText());
        if((getFilterText() == null && item.getFilterText() != null) || (item.getFilterText() != null && !item.getFilterText().equals(getFilterText())))
                item.setFilterText(getFilterText());
        if(item.getValueCount() != getValueCount())
            item.setValueCount(getValueCount());
        if((getSuffixText() == null && item.getSuffixText() != null) || (item.getSuffixText() != null && !item.getSuffixText().equals(getSuffixText())))
                item.setDefaultText(getSuffixText());
        if(item.getPageIndex() != getPageIndex())
            item.setKind(getPageIndex());
        if((getSuffix() == null && item.getSuffix() != null) || (item.getSuffix() != null && !item.getSuffix().equals(getSuffix())))
                item.setLookupText(getSuffix());
        if((getJsonText() == null && item.getJsonText() != null) || (item.getJsonText() != null && !item.getJsonText().equals(getJsonText())))
                item.setJsonText(getJsonText());
        if(item.getUpperLimit() != getUpperLimit())
            item.setUpperLimit(getUpperLimit());
        if((getLabel() == null && item.getLabel() != null) || (item.getLabel() != null && !item.getLabel().equals(getLabel())))
                item.setLabel(getLabel());
        if((getEmptyText() == null && item.getEmptyText() != null) || (item.getEmptyText() != null && !item.getEmptyText().equals(getEmptyText())))
                item.setEmptyText(getEmptyText());
        if((getQuotaValue() == null && item.getQuotaValue() != null) || (item.getQuotaValue() != null && !item.getQuotaValue().equals(getQuotaValue())))
                item.setQuotaValue(getQuotaValue());
        if((getResultText() == null && item.getResultText() != null) || (item.getResultText() != null && !item.getResultText().equals(getResultText())))
                item.setResultText(getResultText());
        if((getNewQuestionNo() == null && item.getNewQuestionNo() != null) || (item.getNewQuestionNo() != null && !item.getNewQuestionNo().equals(getNewQuestionNo())))
                item.setNewQuestionNo(getNewQuestionNo());
        if(item.isValid() != isValid())
            item.setActive(isValid());
        if(item.getMaxCount() != getMaxCount())
            item.setMaxCount(getMaxCount());
        BitSet selectedBitSet = item.getSelectedBitSet();
        if((getSelectedBitSet() == null && selectedBitSet != null) || (selectedBitSet != null && !selectedBitSet.equals(getSelectedBitSet())))
                item.setSelectedBits(getSelectedBitSet());
        if(item.isAuto() != isAuto())
            item.setAutoAdvance(isAuto());
        if(item.getMode() != getMode())
            item.setCounter(getMode());
        if((getIntroText() == null && item.getIntroText() != null) || (item.getIntroText() != null && !item.getIntroText().equals(getIntroText())))
                item.setIntroPiping(getIntroText());
        if(item.getColumnCount() != getColumnCount())
            item.setColumnCount(getColumnCount());
        if(item.getQuestionNoValue() != getQuestionNoValue())
            item.setQuestionNoValue(getQuestionNoValue());
        if(item.isActive() != isActive())
            item.setMandatory(isActive());
        if(item.getLastPageIndex() != getLastPageIndex())
            item.setLimit(getLastPageIndex());
        if(item.getUserId() != getUserId())
            item.setUserId(getUserId());
        if(item.isHidden() != isHidden())
            item.setHidden(isHidden());
        if(item.isSkipEnabled() != isSkipEnabled())
            item.setSkipEnabled(isSkipEnabled());
        if((getSkipCondition() == null && item.getSkipCondition() != null) || (item.getSkipCondition() != null && !item.getSkipCondition().equals(getSkipCondition())))
                item.setRemove(getSkipCondition());
        if((caption == null && item.caption != null) || (item.caption != null && !item.caption.equals(caption)))
                item.setCaption(caption);
        if((getHelpText() == null && item.getHelpText() != null) || (item.getHelpText() != null && !item.getHelpText().equals(getHelpText())))
                item.setAlias(getHelpText());
        if((getStartText() == null && item.getStartText() != null) || (item.getStartText() != null && !item.getStartText().equals(getStartText())))
                item.setSubstring(getStartText());
        if((getComment() == null && item.getComment() != null) || (item.getComment() != null && !item.getComment().equals(getComment())))
                item.setCode(getComment());
        if(item.getOldQuestionNo() != getOldQuestionNo())
            item.setOldQuestionNo(getOldQuestionNo());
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
    private Question cloneQuestion(Question thisQuestion, Question thatQuestion) throws IllegalArgumentException {
        Question newQuestion = null;
        int kind = thisQuestion.getQuestionType();
        // With no other question or a different type, a plain clone is returned. With the same
        // type, the clone takes the other question's type id (rating, numeric), storage id
        // (multiple choice), matrix id or dropdown id; a shared type outside 0 to 5 returns null.
        if(thatQuestion == null || kind != thatQuestion.getQuestionType()) {
            newQuestion = (Question)thisQuestion.clone();
        } else {
            switch(kind) {
                case 0:
                    newQuestion = (Question)thisQuestion.clone();
                    break;
                case 1:
                    QuestionRating thisRatingQuestion = (QuestionRating)thisQuestion;
                    QuestionRating thatRatingQuestion = (QuestionRating)thatQuestion;

                    QuestionRating ratingQuestion = (QuestionRating)thisRatingQuestion.clone();
                    ratingQuestion.setTypeId(thatRatingQuestion.getTypeId());
                    newQuestion = ratingQuestion;
                    break;
                case 2:
                    QuestionNumeric thisNumericQuestion = (QuestionNumeric)thisQuestion;
                    QuestionNumeric thatNumericQuestion = (QuestionNumeric)thatQuestion;

                    QuestionNumeric numericQuestion = (QuestionNumeric)thisNumericQuestion.clone();
                    numericQuestion.setTypeId(thatNumericQuestion.getTypeId());
                    newQuestion = numericQuestion;
                    break;
                case 3:
                    QuestionMultiple thisMultipleChoiceQuestion = (QuestionMultiple)thisQuestion;
                    QuestionMultiple thatMultipleChoiceQuestion = (QuestionMultiple)thatQuestion;

                    QuestionMultiple multipleChoiceQuestion = (QuestionMultiple)thisMultipleChoiceQuestion.clone();
                    multipleChoiceQuestion.setStorageId(thatMultipleChoiceQuestion.getStorageId());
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
                    QuestionDropdown thisDropdownQuestion = (QuestionDropdown)thisQuestion;
                    QuestionDropdown thatDropdownQuestion = (QuestionDropdown)thatQuestion;

                    QuestionDropdown dropdownQuestion = (QuestionDropdown)thisDropdownQuestion.clone();
                    dropdownQuestion.setDropdownId(thatDropdownQuestion.getDropdownId());
                    newQuestion = dropdownQuestion;
                    break;
            }
        }
        return newQuestion;
    }

    /**
     * Indicates whether "thisQuestion" has the same content as "thatQuestion".
     */
    private boolean isSameContentAs(Question thisQuestion, Question thatQuestion) {
        boolean isSame = true;

        int kind = thisQuestion.getQuestionType();
        // Different types are never the same; equal types are compared with the equivalence method
        // of their class, and a shared type outside 0 to 5 counts as the same.
        if(kind != thatQuestion.getQuestionType()) {
            log.debug(StringTable.Decoder.decode(94802));
            isSame = false;
        }
        if(isSame) {
            switch(kind) {
                case 0:
                    if(!thisQuestion.isEquivalent2(thatQuestion)) {
                        log.debug(StringTable.Decoder.decode(95261));
                        isSame = false;
                    }
                    break;
                case 1:
                    QuestionRating thisRatingQuestion = (QuestionRating)thisQuestion;
                    QuestionRating thatRatingQuestion = (QuestionRating)thatQuestion;
                    if(!thisRatingQuestion.isEquivalentTo(thatRatingQuestion)) {
                        log.debug(StringTable.Decoder.decode(94876));
                        isSame = false;
                    }
                    break;
                case 2:
                    QuestionNumeric thisNumericQuestion = (QuestionNumeric)thisQuestion;
                    QuestionNumeric thatNumericQuestion = (QuestionNumeric)thatQuestion;
                    if(!thisNumericQuestion.isEquivalentTo(thatNumericQuestion)) {
                        log.debug(StringTable.Decoder.decode(94952));
                        isSame = false;
                    }
                    break;
                case 3:
                    QuestionMultiple thisMultipleChoiceQuestion = (QuestionMultiple)thisQuestion;
                    QuestionMultiple thatMultipleChoiceQuestion = (QuestionMultiple)thatQuestion;
                    if(!thisMultipleChoiceQuestion.isEquivalent5(thatMultipleChoiceQuestion)) {
                        log.debug(StringTable.Decoder.decode(95029));
                        isSame = false;
                    }
                    break;
                case 4:
                    QuestionMatrix thisQuestionMatrix = (QuestionMatrix)thisQuestion;
                    QuestionMatrix thatQuestionMatrix = (QuestionMatrix)thatQuestion;
                    if(!thisQuestionMatrix.isEquivalent4(thatQuestionMatrix)) {
                        log.debug(StringTable.Decoder.decode(95185));
                        isSame = false;
                    }
                    break;
                case 5:
                    QuestionDropdown thisDropdownQuestion = (QuestionDropdown)thisQuestion;
                    QuestionDropdown thatDropdownQuestion = (QuestionDropdown)thatQuestion;
                    if(!thisDropdownQuestion.isEquivalent3(thatDropdownQuestion)) {
                        log.debug(StringTable.Decoder.decode(95107));
                        isSame = false;
                    }
                    break;
            }
        }
        return isSame;
    }

    // lost type: public int getSchemeSize() {
    // lost type:     // scheme must already be set before this is called.
    // lost type:     return scheme.getSize();
    // lost type: }
    public String getPreamble() {
        return preamble;
    }

    public void setPreamble(String preamble) {
        changedProperties.put(StringTable.Decoder.decode(68995),
                   new Boolean(true));
        this.preamble = preamble;
    }

    /**
     * Compares the current text with the new one through Utilities.isEqual and marks the key only
     * on a difference.
     */
    private boolean isDifferent(PipingString property, String value, String key) {
        boolean changed = (!Utilities.isEqual(PipingString.toString(property), value));

        if(changed) {
            changedProperties.put(key, new Boolean(true));
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the attribute under the table key is exactly "true", the text
     * Boolean.toString(true) gives.
     */
    public boolean isStarted2() {
        if (Utilities.isEqual(getTextByKey(StringTable.Decoder.decode(94787)),
            Boolean.toString(true))) return true;
        return false;
    }

    /**
     * Each ValidatorPlugin learns the question's number; other validators are left alone.
     */
    private void setValidatorQuestionNos(Question question, int questionIndex) {
        ArrayList validators = question.getValidators();

        for (int i=0; i<validators.size(); i++) {
            Validator validator = (Validator)validators.get(i);
            if (validator instanceof ValidatorPlugin) {
                ValidatorPlugin sortOrderValidator = (ValidatorPlugin)validator;
                sortOrderValidator.setQuestionNo(questionIndex);
            }
        }
    }

    /**
     * A quota whose id equals its max id is top-level and leaves the list at its level; a
     * sub-quota's slot is set to null, so its siblings keep their positions for quotaPath and
     * quotaAt.
     */
    private void removeQuota(QuestionGroup thisQuota) {
        if(thisQuota.getQuotaId() == thisQuota.getMaxId()) {
            quotaList.remove(thisQuota.getLevel());
        } else {
            QuestionGroup parentQuota = findQuota(thisQuota.getMinId());
            parentQuota.getSubGroups().setGroup(thisQuota.getLevel(), null);
        }
    }

    /**
     * True when this quota or any sub-quota has a group size equal to questionNo; null gives
     * false.
     */
    public boolean containsQuestion(QuestionGroup quota, int questionNo) {
        if (quota == null) return false;
        if (quota.getGroupSize() == questionNo) return true;
        QuestionGroupList quotaList = quota.getSubGroups();
        if (quotaList != null) {
            for (int i=0; i<quotaList.size(); i++) {
                if (containsQuestion(quotaList.getGroup(i), questionNo)) return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search from the top-level quotas; null when absent.
     */
    public QuestionGroup findQuota(long quotaId) {
        for(int i=0; i<quotaList.size(); i++) {
            QuestionGroup foundQuota = findQuotaIn(quotaList.getGroup(i), quotaId);
            if(foundQuota != null) return foundQuota;
        }
        return null;
    }

    private QuestionGroup findQuotaIn(QuestionGroup quota, long quotaId) {
        if(quota == null)
            return null;
        if(quota.getQuotaId() == quotaId)
            return quota;
        QuestionGroupList qList = quota.getSubGroups();
        if(qList == null)
            return null;
        for(int j=0; j<qList.size(); j++) {
            QuestionGroup foundQuota = findQuotaIn(qList.getGroup(j), quotaId);
            if(foundQuota != null) return foundQuota;
        }
        return null;
    }

    /**
     * buildPath adds indexes on the way back from the match, deepest first, and the top index
     * comes last, so reversing gives root-first order. Example: top index 1, sub index 2, sub
     * index 0 give [1, 2, 0]; an unknown id gives an empty path.
     */
    private IntList quotaPath(long quotaId) {
        IntList path = new IntList();
        for(int i=0; i<quotaList.size(); i++) {
            if(buildPath(quotaList.getGroup(i), quotaId, path)) {
                path.add(i);
                break;
            }
        }
        path.reverse();
        return path;
    }

    private boolean buildPath(QuestionGroup quota, long quotaId, IntList path) {
        if(quotaId == quota.getQuotaId()) return true;
        QuestionGroupList qList = quota.getSubGroups();
        if(qList == null) return false;
        for(int j=0; j<qList.size(); j++) {
            QuestionGroup thisQuota = qList.getGroup(j);
            if(thisQuota == null) continue;
            if(buildPath(thisQuota, quotaId, path)) {
                path.add(j);
                return true;
            }
        }
        return false;
    }

    /**
     * Follows a root-first path through the sub-lists; a null or empty path gives null.
     */
    private QuestionGroup quotaAt(IntList path) {
        if(path == null || path.size() == 0) return null;
        QuestionGroup thisQuota = quotaList.getGroup(path.get(0));
        for(int i=1; i<path.size(); i++)
            thisQuota = thisQuota.getSubGroups().getGroup(path.get(i));
        return thisQuota;
    }

    /**
     * A quota with sub-quotas is open if any sub-quota is open, full if any is full,
     * and unlimited otherwise.
     */
    private int quotaStatus(QuestionGroup quota) {
        int result = quotaUnlimited;
        QuestionGroupList qList = quota.getSubGroups();
        if(qList == null) {
            if(quota.getDisplayOrder() > 0 &&
                (quota.getParentId() == -1 || quota.getParentId() == quota.getLevel())) {
                if(quota.getDisplayOrder() <= quota.getRowNumber())
                    return quotaFull;
                else
                    return quotaOpen;
            }
            else result = quotaUnlimited;
        } else {
            boolean answerable = true;
            for(int wk=0; wk<qList.size(); wk++) {
                QuestionGroup quota2 = qList.getGroup(wk);
                if(quota2 == null) continue;
                int status = quotaStatus(quota2);
                if(status == quotaOpen)
                    return quotaOpen;
                if(status == quotaFull) answerable = false;
            }
            if(!answerable) result = quotaFull;
        }
        return result;
    }

    private void copyValues(QuestionGroup thisQuota, QuestionGroup thatQuota) {
        if(thisQuota == null) return;
        QuestionGroupList thisQuotaList = thisQuota.getSubGroups();
        QuestionGroupList thatQuotaList = thatQuota.getSubGroups();
        if(thisQuotaList != null) {
            for(int i=0; i<thisQuotaList.size(); i++)
                copyValues(thisQuotaList.getGroup(i), thatQuotaList.getGroup(i));
        } else
            thatQuota.setRowNumber(thisQuota.getRowNumber());
    }

    /**
     * Rewrites the cell references in the formulas of all matrix questions. With a matrix given,
     * references into that matrix are shifted by the row or column delta; without one, the
     * question numbers in references follow a question moved from one number to another,
     * removed (target 0) or inserted (source 0).
     */
    private void inverse(QuestionMatrix qm, int rowNo, int colNo, int rowDelta, int colDelta, int fromQuestionNo, int toQuestionNo) {
        for(int i=1; i<=questions.size(); i++) {
            Question iQuestion = (Question)questions.get(i-1);
            if(iQuestion.getQuestionType() != Question.QUESTION_MATRIX) continue;
            QuestionMatrix iQuestionMatrix = (QuestionMatrix)iQuestion;
            for(int wk=0; wk<iQuestionMatrix.getRowCount(); wk++) {
                for(int wk1=0; wk1<iQuestionMatrix.getColumnCount(); wk1++) {
                    QuestionMatrixCell iCell = iQuestionMatrix.getCell(wk, wk1);
                    if(iCell == null || !iCell.isNumeric() || Utilities.isNullOrEmpty(iCell.getFormula())) continue;
                    String prefixedFormula = prefixFormula(iCell.getFormula(), i);
                    Matcher matcher = Pattern.compile(StringTable.Decoder.decode(93916)).matcher(prefixedFormula);

                    int useMod = 0;
                    for(boolean occurs=matcher.find(); occurs; occurs=matcher.find()) {
                        String text = matcher.group();
                        int start =  matcher.start() + useMod;
                        int end = matcher.end() - 1 + useMod;
                        String text1 = text.substring(0, text.indexOf(StringTable.Decoder.decode(93534)) + 1);
                        String text1_ = text.substring(text.indexOf(StringTable.Decoder.decode(93534)) + 1);
                        int coordSheetRef = Integer.parseInt(text1.substring(1, text1.length() - 1));  // question number between prefix and separator
                        String coord0 = "";
                        if(qm != null) {
                            if(coordSheetRef != indexOfQuestionById(qm.getQuestionId()))
                                continue;
                            int row = Utilities.columnLettersToIndex(text1_
                                .replaceAll(StringTable.Decoder.decode(93944), ""));
                            int col = Integer.parseInt(text1_
                                .replaceAll(StringTable.Decoder.decode(93951), "")) - 1;

                            if(0 < Math.abs(rowDelta) && rowNo <= row) {
                                if(rowDelta < 0 && rowNo == row) {
                                    coord0 = StringTable.Decoder.decode(93961) + text1_
                                        .replaceAll(StringTable.Decoder.decode(93951), "");
                                } else {
                                    String desc = (row + rowDelta >= 0) ? Utilities.indexToColumnLetters(row + rowDelta, true) : StringTable.Decoder.decode(93961);
                                    coord0 = desc + text1_
                                        .replaceAll(StringTable.Decoder.decode(93951), "");
                                }
                            } else if(0 < Math.abs(colDelta) && colNo <= col) {
                                if(colDelta < 0 && colNo == col) {
                                    coord0 = Utilities.indexToColumnLetters(row, true) +
                                        StringTable.Decoder.decode(93961);
                                } else {
                                    String desc = (col + colDelta + 1 >= 1) ? String.valueOf(col + colDelta + 1) : StringTable.Decoder.decode(93961);
                                    coord0 = Utilities.indexToColumnLetters(row, true) +
                                        desc;
                                }
                            }
                            if(!coord0.equals("")) {
                                String newReference = text1 + coord0;
                                prefixedFormula = Utilities.replaceRange(prefixedFormula, newReference, start, end);
                                useMod += newReference.length() - text.length();
                            }
                        } else {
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

    public String getBranchLayoutCSV() {
        StringBuffer textBuf = new StringBuffer();
        try {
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
                for(int z=0; z<branches.size(); z++) { // find branches which have conditions on i
                    if(((Branch)branches.get(z)).containsQuestion(i)){
                        includesConditions = true;
                    }
                }
                if(!includesConditions) continue;
                appendBranchRows(textBuf, i, i, StringTable.Decoder.decode(-8466));
                for(int k=2; k<=getQuestionCount(); k++)
                    textBuf.append(StringTable.Decoder.decode(-8466));
                textBuf.append(StringTable.Decoder.decode(77960));
                for(int j=0; j<branches.size(); j++) {
                    if(((Branch)branches.get(j)).containsQuestion(i)){
                        Branch branch = (Branch)branches.get(j);
                        textBuf.append(StringTable.Decoder.decode(92840))
                            .append(branch.getBranchTitle())
                            .append(StringTable.Decoder.decode(-8466));
                        BitSet flags = branch.getFilterArray();
                        for(int k=1; k<=getQuestionCount(); k++) {
                            if((branch.getActionType() == 1 || branch.getActionType() == 2) && k > i) {
                                textBuf.append(StringTable.Decoder.decode(3082));
                            } else {
                                if(flags.get(k-1)) {
                                    textBuf.append(markMode == 1 ? StringTable.Decoder.decode(3094) :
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
        } catch(PersistenceException e) {
            log.error(Utilities.getStackTraceAsString(e));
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
     * @throws PersistenceException when a question cannot be read
     */
    private void appendBranchRows(StringBuffer buf, int from, int to, String delimiter)
        throws PersistenceException
    {
        for(int i=from; i<=to; i++) {
            String question = getQuestion(i).getQuestionText();
            if(question == null)
                question = "";
            question = Utilities.truncate(question.replaceAll(StringTable.Decoder.decode(92772), "").replaceAll(StringTable.Decoder.decode(2987), StringTable.Decoder.decode(2851)).replaceAll(delimiter, StringTable.Decoder.decode(92835)), 100);
            buf.append(i).append(StringTable.Decoder.decode(92837)).append(question);
            buf.append(i < to ? delimiter : "");
        }
    }

	/*
	 * The names below are those the callers in 003_bridalix use (SurveyDB, SurveyProxy,
	 * QuestionMatrixDB, SurveyManager2); each hands over to the member of this class that does the
	 * same.
	 */
	public boolean isMainSurvey()
	{
		return isNew();
	}

	public void setMainSurveyId(long mainSurveyId)
	{
		setLastId(mainSurveyId);
	}

	public void setSurveyId(long surveyId)
	{
		setSurveyPageId(surveyId);
	}

	public Survey2 getSurveyByLanguage(String languageCode)
	{
		return getChild(languageCode);
	}

	public Survey2 getSurveyById(long surveyId)
	{
		return findChildById(surveyId);
	}

	public ArrayList getSurveyLanguages()
	{
		return getChildNames();
	}

	public void addTranslatedSurvey(String languageCode, Survey2 survey)
	{
		addChild(languageCode, survey);
	}

	public void addLoadedTranslatedSurvey(String languageCode, Survey2 survey)
	{
		renameChild(languageCode, survey);
	}

	public void removeTranslatedSurvey(long surveyId)
	{
		removeChildById(surveyId);
	}

	public String getLanguageCode()
	{
		return description;
	}

	public void setLanguageCode(String oldCode, String newCode)
	{
		changeKey(oldCode, newCode);
	}

	public String getSurveyName()
	{
		return title;
	}

	public void setSurveyName(String name)
	{
		setTitle(name);
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public String getNextButtonText()
	{
		return nextButtonText;
	}

	public long getCreatedDate()
	{
		return createdTime;
	}

	public void setCreatedDate(long createdDate)
	{
		setCreatedTime(createdDate);
	}

	public long getLastUpdate()
	{
		return lastModified;
	}

	public int getRespondentLimit()
	{
		return responseLimit;
	}

	public void setMaxResponses(int maxResponses)
	{
		setResponseLimit(maxResponses);
		changedKeys.put("max resp", Boolean.TRUE);
	}

	public void setFolderId(long folderId)
	{
		setGroupId(folderId); // the folder is the survey group that SurveyDB stores
	}

	public ArrayList getSurveySections()
	{
		return getPages();
	}

	public void setSections(ArrayList sections)
	{
		setRangeList(sections);
	}

	public SurveyTexts getSurveyTexts()
	{
		return getFlow();
	}

	public void setSurveyTexts(SurveyTexts texts)
	{
		setContext(texts);
	}

	public String getAttribute(String name)
	{
		return getTextByKey(name);
	}

	public void setAttribute(String name, String value)
	{
		putValue(name, value);
	}

	public void updateAttribute(String name, String value) throws PersistenceException
	{
		putAndSync(name, value);
	}

	public HashMap getAttributes()
	{
		return getTexts();
	}

	public HashMap getChangedAttributes()
	{
		return getChangedFlags();
	}

	public void setCommentsAvailable(boolean available, int index)
	{
		setFlagAt(available, index);
	}

	public ArrayList getComments(int questionNo) throws PersistenceException
	{
		return loadList(questionNo);
	}

	public void setPipingDetails(PipingDetailsMap details)
	{
		setPipingStore(details);
	}

	public void setPipingDetailsPersistent(PipingDetails details) throws PersistenceException
	{
		addPipingDetails(details);
	}

	public void updateQuotaStatus()
	{
		updateQuotaFull();
	}

	/** The quota state that updateQuotaFull keeps: true when a quota of the survey is full. */
	public boolean isQuotaFull()
	{
		return responseLimitReached;
	}

	public void deleteQuota(long quotaId) throws PersistenceException
	{
		removeQuota(quotaId);
	}

	public void deleteAllQuotas() throws PersistenceException
	{
		clearQuotas();
	}

	public void deleteAllQuestions(long userId) throws PersistenceException, BusinessException2
	{
		clearQuestion(userId);
	}

	public void updateQuestionAttribute(int questionNo, String text) throws PersistenceException
	{
		setQuestionText(questionNo, text);
	}

	public void deleteQuestionAttribute(Question question, String text) throws PersistenceException
	{
		setQuestionLabel(question, text);
	}

	public void insertQuestionMatrixRow(QuestionMatrix question, int row) throws PersistenceException
	{
		insertMatrixRow(question, row);
	}

	public void insertQuestionMatrixColumn(QuestionMatrix question, int column) throws PersistenceException
	{
		insertMatrixColumn(question, column);
	}

	public void deleteMatrixRow(QuestionMatrix question, int row) throws PersistenceException
	{
		removeMatrixRow(question, row);
	}

	public void deleteMatrixColumn(QuestionMatrix question, int column) throws PersistenceException
	{
		removeMatrixColumn(question, column);
	}

	public void deleteMatrixGroup(QuestionMatrix question, long groupId) throws PersistenceException
	{
		removeMatrixGroup(question, groupId);
	}

	public QuestionMatrixGroup createQuestionMatrixGroup(QuestionMatrix question, int startRow, int startCol, int endRow, int endCol) throws BusinessException2, PersistenceException
	{
		return addMatrixGroup(question, startRow, startCol, endRow, endCol);
	}

	public void setQuestionMatrixCell(QuestionMatrix question, QuestionMatrixCell cell, int startx, int starty) throws PersistenceException
	{
		setMatrixCell(question, cell, startx, starty);
	}

	public void setQuestionMatrixCellPersistent(long userId, QuestionMatrix question, QuestionMatrixCell cell, int startx, int starty) throws PersistenceException
	{
		setMatrixCellAt(userId, question, cell, startx, starty);
	}

	public void setQuestionMatrixCells(QuestionMatrix question, QuestionMatrixCell[][] cells) throws PersistenceException
	{
		setMatrixCells(question, cells);
	}

	public void setQuestionMatrixGroup(QuestionMatrix question, QuestionMatrixGroup group) throws BusinessException2, PersistenceException
	{
		setMatrixGroup(question, group);
	}

	public void setQuestionMatrixGroups(QuestionMatrix question, QuestionMatrixGroup[] groups) throws BusinessException2, PersistenceException
	{
		setMatrixGroups(question, groups);
	}

	public void setQuestionMatrixSize(QuestionMatrix question, int columns, int rows) throws PersistenceException
	{
		setMatrixRange(question, columns, rows);
	}

	/*
	 * Survey settings under the names 003's SurveyDB and SurveyProxy use. The key each setter
	 * marks is the attribute name SurveyDB.storeSurveyAttributes stores the value under; where
	 * SurveyDB loads a value through a setter of another name, getter and setter share the field.
	 */
	private String bgImage;
	private String bgColor;
	private String titleFont;
	private String titleColor;
	private String fontColor;
	private String startImage;
	private String nextImage;
	private String finishImage;
	private String saveImage;
	private String backButtonImage;
	private String customId;
	private String cssUrl;
	private String translationCSS;
	private String htmlFile;
	private String beforeSurveyTag;
	private String afterSurveyTag;
	private String password;
	private String authPluginClass;
	private Invitee translator;
	private boolean backButtonOn;
	private boolean saveAndBack;
	private boolean multipleSubmissions;
	private boolean progressBar;
	private boolean storeOPDataOn;
	private boolean upToDate;
	private boolean attributesUpToDate;
	private long startDate;
	private long stopDate;
	private long pollReportId;
	private int authenticationType;
	private int invitationsAnonymity;
	private int titleFontSize;
	private int progressBarText;
	private int multipleSubmissionsCheckType;
	private int redirectAfter;
	private int redirectType;
	private int displayQuestionNumber;
	private int validationType;
	private int pollAction;
	private int pollResultType;
	private int languageSwitchType;
	private PipingString surveyHeading;
	private PipingString tabletHeader;
	private PipingString mobileHeader;
	private PipingString startButtonText;
	private PipingString saveButtonText;
	private PipingString backButtonText;
	private PipingString finishButtonText;
	private PipingString pollText;
	private PipingString pollSubmitText;
	private boolean branchingOn;
	private boolean filtersExist;
	private boolean uploadTypes;

	public String getBgImage() { return bgImage; }
	public void setBgImage(String bgImage) { changedKeys.put("bg image", Boolean.TRUE); this.bgImage = bgImage; }
	public String getBgColor() { return bgColor; }
	public void setBgColor(String bgColor) { changedKeys.put("bg color", Boolean.TRUE); this.bgColor = bgColor; }
	public String getTitleFont() { return titleFont; }
	public void setTitleFont(String titleFont) { changedKeys.put("title font", Boolean.TRUE); this.titleFont = titleFont; }
	public String getTitleColor() { return titleColor; }
	public void setTitleColor(String titleColor) { changedKeys.put("title color", Boolean.TRUE); this.titleColor = titleColor; }
	public String getFontColor() { return fontColor; }
	public void setFontColor(String fontColor) { changedKeys.put("font color", Boolean.TRUE); this.fontColor = fontColor; }
	public String getStartImage() { return startImage; }
	public void setStartImage(String startImage) { changedKeys.put("start im", Boolean.TRUE); this.startImage = startImage; }
	public String getNextImage() { return nextImage; }
	public void setNextImage(String nextImage) { changedKeys.put("nxt im", Boolean.TRUE); this.nextImage = nextImage; }
	public String getFinishImage() { return finishImage; }
	public void setFinishImage(String finishImage) { changedKeys.put("fnsh im", Boolean.TRUE); this.finishImage = finishImage; }
	public String getSaveImage() { return saveImage; }
	public void setSaveImage(String saveImage) { changedKeys.put("save im", Boolean.TRUE); this.saveImage = saveImage; }
	public String getBackButtonImage() { return backButtonImage; }
	public void setBackButtonImage(String backButtonImage) { changedKeys.put("back im", Boolean.TRUE); this.backButtonImage = backButtonImage; }
	public String getCustomId() { return customId; }
	public void setCustomId(String customId) { changedKeys.put("customId", Boolean.TRUE); this.customId = customId; }
	public String getCssUrl() { return cssUrl; }
	public String getCSS_URL() { return cssUrl; }
	public void setCssUrl(String cssUrl) { changedKeys.put("CSS URL", Boolean.TRUE); this.cssUrl = cssUrl; }
	public String getTranslationCSS() { return translationCSS; }
	public void setTranslationCSS(String translationCSS) { changedKeys.put("translation CSS URL", Boolean.TRUE); this.translationCSS = translationCSS; }
	public String getHtmlFile() { return htmlFile; }
	public void setHtmlFile(String htmlFile) { changedKeys.put("template", Boolean.TRUE); this.htmlFile = htmlFile; }
	public String getBeforeSurveyTag() { return beforeSurveyTag; }
	public void setBeforeSurveyTag(String beforeSurveyTag) { changedKeys.put("beforeSurveytag", Boolean.TRUE); this.beforeSurveyTag = beforeSurveyTag; }
	public String getAfterSurveyTag() { return afterSurveyTag; }
	public void setAfterSurveyTag(String afterSurveyTag) { changedKeys.put("afterSurveytag", Boolean.TRUE); this.afterSurveyTag = afterSurveyTag; }
	public String getPassword() { return password; }
	public void setPassword(String password) { changedKeys.put("p", Boolean.TRUE); this.password = password; }
	public String getAuthPluginClass() { return authPluginClass; }
	public void setAuthPluginClass(String authPluginClass) { changedKeys.put("auth plugin class", Boolean.TRUE); this.authPluginClass = authPluginClass; }
	public Invitee getTranslator() { return translator; }
	public void setTranslator(Invitee translator) { changedKeys.put("translator", Boolean.TRUE); this.translator = translator; }
	public boolean getBackButtonOn() { return backButtonOn; }
	public void setBackButtonOn(boolean backButtonOn) { changedKeys.put("back button", Boolean.TRUE); this.backButtonOn = backButtonOn; }
	public boolean getSaveAndBack() { return saveAndBack; }
	public void setSaveAndBack(boolean saveAndBack) { changedKeys.put("save_back", Boolean.TRUE); this.saveAndBack = saveAndBack; }
	public boolean getMultipleSubmissions() { return multipleSubmissions; }
	public void setMultipleSubmissions(boolean multipleSubmissions) { changedKeys.put("mult subm", Boolean.TRUE); this.multipleSubmissions = multipleSubmissions; }
	public boolean getProgressBar() { return progressBar; }
	public void setProgressBar(boolean progressBar) { changedKeys.put("progr bar", Boolean.TRUE); this.progressBar = progressBar; }
	public boolean getStoreOPDataOn() { return storeOPDataOn; }
	public void setStoreOPDataOn(boolean storeOPDataOn) { changedKeys.put("store opdata", Boolean.TRUE); this.storeOPDataOn = storeOPDataOn; }
	public boolean isUpToDate() { return upToDate; }
	public void setIsUpToDate(boolean upToDate) { changedKeys.put("up to date", Boolean.TRUE); this.upToDate = upToDate; }
	public boolean isAttributesCurrent() { return attributesUpToDate; }
	public void setIsAttributesUpToDate(boolean attributesUpToDate) { changedKeys.put("attr uptodate", Boolean.TRUE); this.attributesUpToDate = attributesUpToDate; }
	public long getStartDate() { return startDate; }
	public void setStartDate(long startDate) { changedKeys.put("start date", Boolean.TRUE); this.startDate = startDate; }
	public long getStopDate() { return stopDate; }
	public void setStopDate(long stopDate) { changedKeys.put("stop date", Boolean.TRUE); this.stopDate = stopDate; }
	public long getMaxUploadSize() { return baseVersion; }
	public void setMaxUploadSize(long maxUploadSize) { changedKeys.put("upload size", Boolean.TRUE); this.baseVersion = maxUploadSize; }
	public long getPollReportId() { return pollReportId; }
	public void setPollReportId(long pollReportId) { changedKeys.put("poll reportId", Boolean.TRUE); this.pollReportId = pollReportId; }
	public int getAuthenticationType() { return authenticationType; }
	public void setAuthenticationType(int authenticationType) { changedKeys.put("auth type", Boolean.TRUE); this.authenticationType = authenticationType; }
	public int getInvitationsAnonymity() { return invitationsAnonymity; }
	public void setInvitationsAnonymity(int invitationsAnonymity) { changedKeys.put("inv anonym", Boolean.TRUE); this.invitationsAnonymity = invitationsAnonymity; }
	public int getTitleFontSize() { return titleFontSize; }
	public void setTitleFontSize(int titleFontSize) { changedKeys.put("title font size", Boolean.TRUE); this.titleFontSize = titleFontSize; }
	public int getProgressBarText() { return progressBarText; }
	public void setProgressBarText(int progressBarText) { changedKeys.put("progr bar txt", Boolean.TRUE); this.progressBarText = progressBarText; }
	public int getFontSize() { return fontSize; }
	public void setFontSize(int fontSize) { changedKeys.put("font size", Boolean.TRUE); this.fontSize = fontSize; }
	public int getMultipleSubmissionsCheckType() { return multipleSubmissionsCheckType; }
	public void setMultipleSubmissionsCheckType(int multipleSubmissionsCheckType) { changedKeys.put("mult subm check type", Boolean.TRUE); this.multipleSubmissionsCheckType = multipleSubmissionsCheckType; }
	public int getRedirectAfter() { return redirectAfter; }
	public void setRedirectAfter(int redirectAfter) { changedKeys.put("redir after", Boolean.TRUE); this.redirectAfter = redirectAfter; }
	public int getRedirectType() { return redirectType; }
	public void setRedirectType(int redirectType) { changedKeys.put("redir type", Boolean.TRUE); this.redirectType = redirectType; }
	public int getDisplayQuestionNumber() { return displayQuestionNumber; }
	public void setDisplayQuestionNumber(int displayQuestionNumber) { changedKeys.put("d qNo", Boolean.TRUE); this.displayQuestionNumber = displayQuestionNumber; }
	public int getValidationType() { return validationType; }
	public void setValidationType(int validationType) { changedKeys.put("val type", Boolean.TRUE); this.validationType = validationType; }
	public int getPollAction() { return pollAction; }
	public void setPollAction(int pollAction) { changedKeys.put("poll action", Boolean.TRUE); this.pollAction = pollAction; }
	public int getPollResultType() { return pollResultType; }
	public void setPollResultType(int pollResultType) { changedKeys.put("poll result type", Boolean.TRUE); this.pollResultType = pollResultType; }
	public int getLanguageSwitchType() { return languageSwitchType; }
	public void setLanguageSwitchType(int languageSwitchType) { changedKeys.put("language switch type", Boolean.TRUE); this.languageSwitchType = languageSwitchType; }
	public void setPollReportId(int pollReportId) { setPollReportId((long)pollReportId); }
	public void setPollStyleType(int pollAction) { setPollAction(pollAction); }
	public boolean hasPollAction() { return pollAction > 0; }
	public String getSurveyHeading() { return PipingString.toString(surveyHeading); }
	public PipingString getSurveyHeadingPiping() { return surveyHeading; }
	public void setSurveyHeading(String value) { if (isDifferent(surveyHeading, value, "survey heading")) surveyHeading = PipingString.createPipingString(value); }
	public String getTabletHeader() { return PipingString.toString(tabletHeader); }
	public PipingString getTabletHeaderPiping() { return tabletHeader; }
	public void setTabletHeader(String value) { if (isDifferent(tabletHeader, value, "tabletHeader")) tabletHeader = PipingString.createPipingString(value); }
	public String getMobileHeader() { return PipingString.toString(mobileHeader); }
	public PipingString getMobileHeaderPiping() { return mobileHeader; }
	public void setMobileHeader(String value) { if (isDifferent(mobileHeader, value, "mobileHeader")) mobileHeader = PipingString.createPipingString(value); }
	public String getStartButtonText() { return PipingString.toString(startButtonText); }
	public PipingString getStartButtonTextPiping() { return startButtonText; }
	public void setStartButtonText(String value) { if (isDifferent(startButtonText, value, "start txt")) startButtonText = PipingString.createPipingString(value); }
	public String getSaveButtonText() { return PipingString.toString(saveButtonText); }
	public PipingString getSaveButtonTextPiping() { return saveButtonText; }
	public void setSaveButtonText(String value) { if (isDifferent(saveButtonText, value, "save txt")) saveButtonText = PipingString.createPipingString(value); }
	public String getBackButtonText() { return PipingString.toString(backButtonText); }
	public PipingString getBackButtonTextPiping() { return backButtonText; }
	public void setBackButtonText(String value) { if (isDifferent(backButtonText, value, "back txt")) backButtonText = PipingString.createPipingString(value); }
	public String getFinishButtonText() { return PipingString.toString(finishButtonText); }
	public PipingString getFinishButtonTextPiping() { return finishButtonText; }
	public void setFinishButtonText(String value) { if (isDifferent(finishButtonText, value, "finish txt")) finishButtonText = PipingString.createPipingString(value); }
	public String getPollText() { return PipingString.toString(pollText); }
	public PipingString getPollTextPiping() { return pollText; }
	public void setPollSeeResultText(String value) { if (isDifferent(pollText, value, "poll see result")) pollText = PipingString.createPipingString(value); }
	public String getPollSubmitText() { return PipingString.toString(pollSubmitText); }
	public PipingString getPollSubmitTextPiping() { return pollSubmitText; }
	public void setPollTotalText(String value) { if (isDifferent(pollSubmitText, value, "poll total text")) pollSubmitText = PipingString.createPipingString(value); }
	public ArrayList getRedirectParams() { return jumps; }
	public void setPageList(ArrayList pageList) { setJumps(pageList); }
	public void setReports(ArrayList reports) { setPageList(reports); }
	public boolean isBranchingOn() { return branchingOn; }
	public void setBranchingOn(boolean branchingOn) { this.branchingOn = branchingOn; }
	public boolean hasReportFilters() { return filtersExist; }
	public void setHasReportFilters(boolean filtersExist) { this.filtersExist = filtersExist; }
	public boolean hasUploadTypes() { return uploadTypes; }
	public void setHasUploadQuestions(boolean uploadTypes) { this.uploadTypes = uploadTypes; }


	/*
	 * Setters copyMetadataTo writes through; each sets the field the getter it is paired with there
	 * reads.
	 */
	private String resultText;
	public String getResultText() { return resultText; }
	public void setResultText(String resultText) { this.resultText = resultText; }
	public int getQuestionNoValue() { return questionNo; }
	public void setQuestionNoValue(int questionNo) { this.questionNo = questionNo; }
	public void setQuotaId(int quotaId) { this.quotaId = quotaId; }
	public void setAltText(String altText) { this.altText = altText; }
	public void setFilterText(String filterText) { this.filterText = filterText; }
	public void setValueCount(int valueCount) { this.valueCount = valueCount; }
	public void setJsonText(String jsonText) { this.jsonText = jsonText; }
	public void setUpperLimit(int upperLimit) { this.upperLimit = upperLimit; }
	public void setLabel(String labelText) { this.labelText = labelText; }
	public void setEmptyText(String emptyText) { this.emptyText = emptyText; }
	public void setQuotaValue(String quotaValue) { this.quotaValue = quotaValue; }
	public void setNewQuestionNo(String newQuestionNo) { this.newQuestionNo = newQuestionNo; }
	public void setMaxCount(int maxCount) { this.maxCount = maxCount; }
	public void setUserId(int userId) { this.userId = userId; }
	public void setHidden(boolean hidden) { this.hidden = hidden; }
	public void setSkipEnabled(boolean skipEnabled) { this.skipEnabled = skipEnabled; }
	public void setRemove(String skipCondition) { this.skipCondition = skipCondition; }
	public void setSubstring(String startText) { this.startText = startText; }
	public void setOldQuestionNo(int oldQuestionNo) { this.oldQuestionNo = oldQuestionNo; }
	public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }

	/*
	 * Members 003 calls under other names than this class gives them; each hands over to the
	 * member that holds the value or does the work.
	 */
	public long getAccountId() { return lastId; }
	public void setSurveyGroupId(long surveyGroupId) { setGroupId(surveyGroupId); }
	public long getCreatedBy() { return createdBy; }
	public void setCreatedBy(long createdBy) { this.createdBy = createdBy; }
	public int getContentType() { return kind; }
	public void setContentType(int contentType) { setKind(contentType); }
	public boolean isPoll() { return isKindTwo(); }
	public boolean isPanelSignUp() { return groupId2 == -5; }
	public void setDisplayMode(int displayMode) { this.displayMode = displayMode; }
	public BitSet getPageBreaks() { return getSelectedBits(); }
	public boolean getStorePageResponseOn() { return isActive(); }
	public void setStorePageResponseOn(boolean on) { setActive(on); changedKeys.put("store page response", Boolean.TRUE); }
	public int getBranchingType() { return getBitMode(); }
	public void setBranchingType(int branchingType) { setBitMode(branchingType); changedKeys.put("branching type", Boolean.TRUE); }
	public BitSet getFilterArray() { return getBitSet(); }
	public void setFilterArray(String filterArray) { setSelectedIndexes(filterArray); changedKeys.put("filter array", Boolean.TRUE); }
	public BitSet getPreventMethods() { return getSelectedBitSet(); }
	public void setPreventMethods(BitSet preventMethods) { setSelectedBits(preventMethods); changedKeys.put("prevent meth", Boolean.TRUE); }
	public String getFont() { return fontFamily; }
	public void setFont(String font) { setFontFamily(font); changedKeys.put("font", Boolean.TRUE); }
	public int getFormWidth() { return pageWidth; }
	public void setFormWidth(int formWidth) { setPageWidth(formWidth); changedKeys.put("form width", Boolean.TRUE); }
	public String getRedirectAddress() { return redirectUrl; }
	public PipingString getRedirectAddressPiping() { return PipingString.createPipingString(redirectUrl); }
	public void setRedirectAddress(String redirectAddress) { setRedirectUrl(redirectAddress); changedKeys.put("redir addr", Boolean.TRUE); }
	public PipingString getNextButtonTextPiping() { return PipingString.createPipingString(nextButtonText); }
	public String getHeader() { return PipingString.toString(headerText); }
	public PipingString getHeaderPiping() { return headerText; }
	public void setHeader(String header) { setHeaderText(header); changedKeys.put("header", Boolean.TRUE); }
	public String getFooter() { return PipingString.toString(footerText); }
	public PipingString getFooterPiping() { return footerText; }
	public void setFooter(String footer) { setFooterText(footer); changedKeys.put("footer", Boolean.TRUE); }
	public String getSurveyIntro() { return getIntroText(); }
	public PipingString getSurveyIntroPiping() { return getIntroPiping(); }
	public void setSurveyIntro(String surveyIntro) { setIntroPiping(surveyIntro); changedKeys.put("intro", Boolean.TRUE); }
	public void setThankYouNote(String thankYouNote) { setThankYouText(thankYouNote); changedKeys.put("thank you", Boolean.TRUE); }
	public void setPollStyleCustom(String pollStyleCustom) { setFootnote(pollStyleCustom); changedKeys.put("poll style custom", Boolean.TRUE); }
	public void setTimeoutValue(long lastUpdate) { setLastModified(lastUpdate); changedKeys.put("last updated", Boolean.TRUE); }
	public void markModified() throws PersistenceException { storeLastModified(); }
	public ArrayList getSurveyIssues() { return issues; }
	public void setSurveyOwnerId(long surveyOwnerId) { ownerId = surveyOwnerId; }

	/* Respondent counts: completed, in progress (not yet stored when pages are not stored) and stored. */
	public long getCompletedRespondentCount() { return completedRespondentCount; }
	public void setCompletedRespondentCount(long count) { completedRespondentCount = count; }
	public long getInProgressRespondentCount() { return inProgressRespondentCount; }
	public void setInProgressRespondentCount(long count) { inProgressRespondentCount = count; }
	public void setStoredRespondentCount(long count) { storedRespondentCount = count; }

	/* Questions, pages, branches and quotas. */
}
