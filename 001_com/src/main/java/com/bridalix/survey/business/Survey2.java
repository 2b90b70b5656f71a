package com.bridalix.survey.business;

import com.bridalix.survey.util.ClockThread;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Survey2 holds a survey with its questions, pages, texts and settings.
 */
public class Survey2
{
	/**
	 * Matches "url", optional spaces, "(", optional spaces, then "template"; for example "url(
	 * template" and "url(template" both match.
	 */
	private static final String TEMPLATE_PATTERN = "url(\\s*)\\((\\s*)template";
	/**
	 * The brackets are escaped so the pattern matches the literal text [pollId], not a character
	 * class.
	 */
	private static final String POLL_ID_PATTERN = "\\[pollId\\]";
	public static final int ACCESS_INVITED = 2;
	public static final int ACCESS_OPEN = 0;
	public static final int ACCESS_REGISTERED = 1;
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
	private HashMap properties = new HashMap();
	private HashMap changedKeys = new HashMap();
	private int pageCount = 0;
	private int currentPage = 1;
	private int navigationMode = 2;
	private static final int SELECTION_NONE = 0;
	private static final int SELECTION_ALL = 1;
	private static final int SELECTION_SOME = 2;
	private String title;
	private int responseLimit;
	private String completionText;
	private boolean anonymous;
	private PipingString skipCondition;
	private String welcomeText;
	private String inactiveText;
	private String quotaFullText;
	private String redirectUrl;
	private String nextButtonText;
	private int questionNumberStart;
	private long version;
	private boolean firstFlag;
	private boolean secondFlag;
	private int kind;
	private long createdTime;
	private long parentSurveyId;
	private String publicId;
	private int accessMode;
	private ArrayList sections;
	private boolean started;
	private String notes;
	private PipingString startText;
	private String inputCharset;
	private String fontFamily;
	private int textSize;
	private PipingString openingText;
	private int pageWidth;
	private PipingString thankYouText;
	private PipingString warningText;
	private PipingString extraPiping;
	private long lastModified;
	private int questionCount;
	protected static Logger log = Logger.getLogger(Strings.StringTable.get(92732));
	private String description;
	private int levelNo;
	private boolean active;
	private int displayType;
	private String alias;
	private PipingString helpText;
	private String groupLabel;
	private String footnote;
	private String codeText;
	private String keywords;
	private long matrixRevision;
	private int repeatCount;
	private int order;
	private PipingString headerText;
	private PipingString footerText;
	private BitSet selectedBits;
	private boolean autoAdvance;
	private int counter;
	private ArrayList questions;
	private PipingString introPiping;
	private int columnCount;
	private int questionNo;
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
	private long lastId;
	private PipingString menuText;
	private String externalKey = null;
	private ArrayList cells;
	private PipingString pauseText;
	private String subject;
	private String outputCharset;
	private int fontSize;
	private int height;
	private long baseVersion;
	private int depth;
	private boolean closedFlag;
	private HashMap childSurveys;
	private SurveyOptions options = null;
	private boolean loaded;
	private boolean checked;
	private long qualifier;
	private LoginTexts context;
	protected ArrayList branches;
	private int bitMode;
	private boolean branchesChanged;
	private BitSet selectedQuestions;
	private PipingDetailsRegistry pipingDetails;
	private QuotaList quotaList;
	private boolean deleted;

	public Survey2()
	{
		// 100 is only the initial capacity; the list starts empty.
		questions = new ArrayList(100);
		// Every survey built here starts with exactly one page, so cells is never empty on a fresh
		// object.
		ValidatorConfig thisCell = new ValidatorConfig(0,-1);
		cells = new ArrayList();
		cells.add(thisCell);
		context = new LoginTexts(SystemGlobals.getDefaultDescription());
		responseLimit=0;
		questionNumberStart=1;
		version=0L;
		createdTime=ClockThread.getTime();
		parentSurveyId=Long.MIN_VALUE;
		accessMode=2;
		inputCharset=Strings.StringTable.get(98439);
		textSize=9;
		pageWidth=800;
		lastModified=0L;
		active=false;
		// The size is only a hint; bit 2 is the only bit set by default.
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
		baseVersion=1024L;
		depth=1;
		closedFlag=false;
		branches = new ArrayList();
		bitMode = 1;
		description = SystemGlobals.getDefaultDescription();
		childSurveys = new HashMap();
		// Long.MIN_VALUE is the marker isNew tests; setLastId with any other value makes the
		// survey count as stored.
		lastId = Long.MIN_VALUE;
		loaded = true;
		checked = true;
		pipingDetails = new PipingDetailsRegistry();
		quotaList = new QuotaList();
	}

	public Survey2(long id)
	{
		this();
		this.surveyId = id;

	}

	/**
	 * A new survey always reports checked, whatever the field holds.
	 */
	public boolean isChecked()
	{
		if (isNew())
			return true;
		return this.checked;
	}

	/**
	 * Returns true without changes when the property is missing or differs from the expected
	 * value. In bit mode 1 with no branches, or bit mode 2 with no selected bits and no branches,
	 * it rewrites the property and returns true. Every other case, including other bit modes,
	 * returns false.
	 */
	public boolean checkBranches()
	{
		String safety = getTextByKey(Strings.StringTable.get(102993));
		if (safety==null || !safety.equals(Strings.StringTable.get(68888)))
			return true;
		
		int jI = getBitMode();
		
		switch (jI) {
			case 1:
				if (branches.size() == 0) {
					putValue(Strings.StringTable.get(102993), Strings.StringTable.get(80263));
					return true;
				}
				break;
			case 2:
				BitSet set = getBitSet();
				// A null bit set counts as nothing selected.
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
	 * Compares kind, then questions and pages by position, so the same questions in another order
	 * do not match. The first difference is logged with a 1-based index and ends the check.
	 */
	public boolean isSameStructure(Survey2 template)
	{
		if (this.kind!=template.getKind())
		{
			log.debug(Strings.StringTable.get(309372));
			return false;
		}

		ArrayList oldQuestions = template.getQuestions();
		ValidatorConfig oldcell;
		ValidatorConfig cell;
		if (this.questions.size()!=oldQuestions.size())
		{
			log.debug(Strings.StringTable.get(309415));
			return false;
		}

		for (int i=0; i<this.questions.size(); i++)
		{
			Question q = (Question)questions.get(i);
			Question oldq = (Question)oldQuestions.get(i);
			if (!isSameQuestion(q, oldq))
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
			cell = (ValidatorConfig)cells.get(i);
			oldcell = (ValidatorConfig)oldPages.get(i);
			if (!cell.sameShape(oldcell)){
				log.debug(Strings.StringTable.get(309575)+(i+1)+Strings.StringTable.get(214637));
				return false;
			}
		}
		return true;
	}

	public boolean isNew()
	{
		return (lastId== Long.MIN_VALUE);
	}

	public boolean isKindTwo()
	{
		return (kind == 2);
	}
	
	public boolean hasRepeatCount()
	{
		// The default of -1 means no repeat count; 0 already counts as set.
		return (repeatCount > -1);
	}
	
	public boolean isDeleted()
	{
		return this.deleted;
	}
	
	public boolean hasTypeOne()
	{
		for (int i=0; i<questions.size();i++)
		{
			Question q = (Question)questions.get(i);
			if (q.getFieldType()==1)
				return true;
		}
		return false;
	}
	
	public boolean isLoaded() {
	    
	    // A new survey always reports loaded, whatever the field holds.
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
		// The key is marked even when the value is unchanged.
		changedKeys.put(key, new java.lang.Boolean(true));
	}

	/**
	 * Removes a property value and marks its key as changed.
	 * @param key property key
	 */
	public void removeValue(String key)
	{
		properties.remove(key);
		// The key stays marked after removal, so the removal itself is recorded as a change.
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
		ArrayList list, newList;
		Question newQuestion, oldQuestion;
		ValidatorConfig newCell, oldCell;

        // For these texts this survey gets base where the other survey has text, and an empty text
        // otherwise. Only null and "" count as empty here, so whitespace-only text counts as text.
        String newValue = oldsurvey.getOpeningText();
        if (!Utilities.isNullOrEmpty(newValue))
            this.setOpeningText(base);
        else
            this.setOpeningText("");

        newValue = oldsurvey.getThankYouText();
        if (newValue != null && !newValue.equals(""))
            this.setThankYouText(base);
        else
            this.setThankYouText("");

        newValue = oldsurvey.getWarningText();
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

        // Here the branches are reversed: base is set where the other survey's text is null or
        // blank after trim, and an empty text where it has text.
        newValue = oldsurvey.getCaptionFormula();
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

        // The skip condition is only looked at when skipping is enabled; otherwise it is cleared.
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

        // The hidden flag decides the hint and is also passed on to copyTexts.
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

        context.copyTexts(oldsurvey.getFlow(), oldsurvey.hasTypeOne(), eI, base);

		// Pages are paired by position over this survey's page count, so the other survey needs at
		// least as many pages; fewer gives an IndexOutOfBoundsException from list.get.
		list = oldsurvey.getPages();
		if (list == null)
		    throw new NullPointerException(Strings.StringTable.get(309019) + surveyId + Strings.StringTable.get(309073));
		
    	for (int i=0; i<cells.size(); i++)
    	{
    		oldCell = (ValidatorConfig)list.get(i);
    		newCell = (ValidatorConfig)cells.get(i);
    		
    		if (oldCell == null)
    		    throw new NullPointerException(Strings.StringTable.get(309105) + (i+1) + Strings.StringTable.get(309170) + surveyId + Strings.StringTable.get(309183) + oldsurvey.getId() + Strings.StringTable.get(309218));
    		
    		if (newCell == null)
    		    throw new NullPointerException(Strings.StringTable.get(309105) + (i+1) + Strings.StringTable.get(309170) + surveyId + Strings.StringTable.get(309227));
    		
			newCell.setAllValues(oldCell, base);

			// A failure to store one page is logged and the loop goes on, so the copy can finish
			// with only some pages stored.
			try {
				replaceBlock(newCell, i+1);
			} catch (DataAccess.SurveyException oi) {
				Utilities.logError(null, oi, Strings.StringTable.get(309265)+(i+1)+Strings.StringTable.get(197162)+this.surveyId);
			}
    	}

        list = oldsurvey.getQuestions();

    	// Questions are paired by position in the same way; the other survey's list must be at
    	// least as long as this one.
    	for (int i=0; i<questions.size();i++)
    	{
    		oldQuestion = (Question)list.get(i);
    		newQuestion = (Question)questions.get(i);
    		newQuestion.copyWithLabel(oldQuestion, base);
	    	// A failure to store one question is logged and the remaining questions are still
	    	// copied.
	    	try {
	    		updateQuestion(hp, newQuestion, i+1, true);
			} catch (DataAccess.SurveyException oi) {
				Utilities.logError(null, oi, Strings.StringTable.get(309320)+(i+1)+Strings.StringTable.get(197162)+this.surveyId);
			}
    	}
	}

	/**
	 * Stores a property value and saves it, also for every child survey of a new survey.
	 * @throws DataAccess.SurveyException
	 */
	public void putAndSync(String key, String value) throws DataAccess.SurveyException
	{
		// This survey is saved first; child surveys are updated only while the survey is new. An
		// exception from any save skips the remaining children and the registration at the end.
		Storage.SurveyStore surveyStore = new Storage.SurveyStore();
		putValue(key, value);		
		surveyStore.saveAttributes(this, null, getDescription());
		
		if (this.isNew() && this.childSurveys.size()>0)
		{
			// The keys are copied first; each child is put back under its own key, so the key set
			// does not change during the loop.
			ArrayList keyset = new ArrayList(childSurveys.keySet());
			String description;
			Survey2 son;
			for (int i = 0; i < keyset.size(); i++)
			{
			    description = (String)keyset.get(i);
			    son = (Survey2)childSurveys.get(description);
			    log.debug(Strings.StringTable.get(98458)+son.getId());
			    son.putValue(key, value);
				surveyStore.saveAttributes(son, null, description);
				childSurveys.put(description, son);
			}
		}
		ReportRepository.register(this);
	}
	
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

	public void setSkipCondition(String string)
	{
	    // A new PipingString is built only when isDifferent reports a change; otherwise the
	    // existing object is kept. The other piping setters follow the same rule.
	    if (isDifferent(skipCondition, string, Strings.StringTable.get(110104)))
	    {
	        skipCondition = PipingString.createPipingString(string);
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

	public void setNextButtonText(String string)
	{
		changedKeys.put(Strings.StringTable.get(109857), new java.lang.Boolean(true));
		this.nextButtonText = string;
	}

	public void setBitMode(int modus)
	{
		changedKeys.put(Strings.StringTable.get(109730), new java.lang.Boolean(true));
		this.bitMode = modus;
	}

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
		// second. A broadcast goes out only when clustered and the value actually changes, and it
		// is sent before the local field is assigned. The field is assigned in every case.
		if (t == 0)
		{
			if (this.firstFlag!=b)
			{
				if (SystemGlobals.isClustered())
				{
					ClusterManager.getInstance().broadcastFlags(b,this.surveyId,t);
				}
			}
			this.firstFlag = b;
		}
		else
		{
			if (this.secondFlag!=b)
			{
				if (SystemGlobals.isClustered())
					ClusterManager.getInstance().broadcastFlags(b,this.surveyId,t);
			}
			this.secondFlag = b;
		}
	}

	public void setVersion(long id)
	{
		// Unlike most setters, this one does not mark a changed key; the same holds for kind,
		// createdTime, parentSurveyId, started, lastModified, lastId, codeText and
		// branchesChanged.
		version = id;
	}

	public void setKind(int kind)
	{
		this.kind = kind;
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
		// The key is marked and the previous selection is replaced even when value is null or
		// empty, which leaves nothing selected.
		changedKeys.put(Strings.StringTable.get(98445), new java.lang.Boolean(true));
		int count = countQuestions();
		// The question count only sizes the set; indexes beyond it are not rejected, and the set
		// grows.
		selectedQuestions = new BitSet(count);

		if (Utilities.isNullOrEmpty(value))
			return;

		// The first and last characters are dropped whatever they are, so "[3]" yields "3". A
		// one-character value makes substring(1, 0) throw StringIndexOutOfBoundsException.
		String str = value.substring(1, value.length()-1);
		StringTokenizer token = new StringTokenizer(str, Strings.StringTable.get(186235));
		while (token.hasMoreTokens())
		{
			String st = token.nextToken();
			// A token that is not an integer throws NumberFormatException; a negative index makes
			// BitSet.set throw IndexOutOfBoundsException.
			int i = new Integer(st).intValue();
			selectedQuestions.set(i);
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
	    if (isDifferent(startText, string, Strings.StringTable.get(110084)))
		{
			startText = PipingString.createPipingString(string);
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
	    if (isDifferent(openingText, value, Strings.StringTable.get(109905)))
	        openingText = PipingString.createPipingString(value);
	}

	public void setPageWidth(int i)
	{
		changedKeys.put(Strings.StringTable.get(109745), new java.lang.Boolean(true));
		pageWidth = i;
	}

	public void setThankYouText(String value)
	{
	    if (isDifferent(thankYouText, value, Strings.StringTable.get(109872)))
	        thankYouText = PipingString.createPipingString(value);
	}

	public void setWarningText(String warn)
	{
	    if (isDifferent(this.warningText, warn, Strings.StringTable.get(109879)))
	        this.warningText = PipingString.createPipingString(warn);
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
		// Each failed check throws IllegalArgumentException. Equal keys return with no change, but
		// only after all checks have passed.
		if (!isNew())
			throw new IllegalArgumentException(Strings.StringTable.get(308670));
		if (description != null && oldKey == null)
			throw new IllegalArgumentException(Strings.StringTable.get(308743));
		if (newKey == null)
			throw new IllegalArgumentException(Strings.StringTable.get(308848));
		if (getChild(oldKey) == null)
			throw new IllegalArgumentException(Strings.StringTable.get(308904));
		if (oldKey.equals(newKey))
			return;
		// Special case: parent.
		if (description == null && oldKey == null  || description.equals(oldKey))
		{
			changedKeys.put(Strings.StringTable.get(308980), new java.lang.Boolean(true));
			description = newKey;
		}
		else											// Update child.
		{
			// The child is removed by id and added again under the new key, marked as not loaded.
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
	    if (isDifferent(helpText, string, Strings.StringTable.get(110075)))
	        helpText = PipingString.createPipingString(string);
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

	public void setCodeText(String code)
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
	 * The given list is kept, not copied, and no changed key is marked; later changes to that list
	 * show up here.
	 */
	public void setQuestions(ArrayList questions)
	{
		this.questions = questions;
	}

	public void setQuotaList(QuotaList quotaList)
	{
		this.quotaList=quotaList;
		// A null list is replaced by an empty one, so the field is never null after the
		// constructor or this setter.
		if (this.quotaList==null)
			this.quotaList=new QuotaList();
	}

	public void setIntroPiping(String string)
	{
	    if (isDifferent(introPiping, string, Strings.StringTable.get(110031)))
	        introPiping = PipingString.createPipingString(string);
	}

	public void setColumnCount(int i)
	{
		changedKeys.put(Strings.StringTable.get(110042), new java.lang.Boolean(true));
		this.columnCount = i;
	}
	
	public void setQuestionNo(int y)
	{
		changedKeys.put(Strings.StringTable.get(110054), new java.lang.Boolean(true));
		this.questionNo = y;
	}
	
	/**
	 * The given list is kept, not copied, and no changed key is marked.
	 */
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
	    if (isDifferent(hint, string, Strings.StringTable.get(110095)))
	        hint = PipingString.createPipingString(string);
	}
}
