package com.bridalix.survey.business;

import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.QuestionUpdatedEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Survey2 {
	final public static int add = 2;
	final public static int clone = 2;
	final public static int compareAndKeepText = 1;
	final public static int concat = 1;
	final public static int createPipingString = 2;
	final public static int debug = 0;
	final public static int end = 1;
	final public static int equals = 0;
	final public static int error = 1;
	final public static int fatal = 2;
	final public static int find = 2;
	final public static int get = 3;
	final public static int getCurrentQuotaValue = 1;
	final public static String getEndx = "<survey>";
	final public static int getEndy = 1;
	final public static int getMessage = 1;
	final public static int getQuestionMatrixGroupId = 2;
	final public static int getQuotaIndex = 2;
	final public static int getQuotaParentId = 3;
	final public static int getStackTraceAsString = 1;
	final public static int getStartx = 2;
	final public static int getStarty = 0;
	final public static int group = 1;
	final public static int instance = 0;
	final public static int isDebugEnabled = 1;

	private HashMap keySet = new HashMap();
	private String remove;
	private PipingString send;
	private String set;
	private boolean setQuestionNo;
	private String setSurveyId;
	private int setUserId;
	private ArrayList size;
	private long createdTime;
	private int status;

	protected static Logger log = Logger.getLogger(Localizer.MessageCatalog.get(92732));

	private String title;
	private int surveyType;
	private boolean active;
	private int responseLimit;
	private String description;
	private PipingString titlePiping;
	private String header;
	private String footnote;
	private String codeText;
	private String language;
	private int displayMode;
	private PipingString headerPiping;
	private BitSet flags;
	private ArrayList questions;
	private PipingString footerPiping;
	private int templateType;
	private ArrayList attributes;
	private boolean anonymous;
	private String introText;
	private PipingString endPiping;
	private long startTime;
	private long endTime;
	private long parentSurveyId;
	private long groupId2;
	private long surveyId;
	private long ownerId;
	private String code = null;
	private ArrayList cells;
	private String endText;
	private HashMap childSurveys;
	private boolean loaded;
	protected ArrayList branches;
	private BitSet optionFlags;

	// renumbers the question references of branches when a question moves from position to cpos2
	private JSONArray concat(int position, int cpos2, int length, JSONArray json) {
		// Entries without the question-number key are dropped from the result. Kept entries are
		// changed in place, so the objects in the input array get the new numbers too. Moving up
		// from 5 to 2 with length below 2: 5 becomes 2, and 2, 3, 4 become 3, 4, 5. When position
		// equals cpos2, nothing is renumbered.
		JSONArray a2 = new JSONArray();
		for (int i = 0; i < json.size(); i++) {
			JSONObject object = (JSONObject)json.get(i);
			long questionNo = JsonUtil.Responses.getLong(object, Localizer.MessageCatalog.get(304187), -1L);
			if (questionNo == -1) {
				
				continue;
			}
			
			boolean append = true;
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
	
	/**
	 * Opens a gap for an insert at position: every entry numbered position or higher moves up one.
	 * With position 3, 3 becomes 4 and 7 becomes 8, while 2 stays. Entries without the key are
	 * dropped, and kept entries are changed in place.
	 */
	private JSONArray createPipingString(int position, JSONArray json) {
		JSONArray a2 = new JSONArray();
		for (int i = 0; i < json.size(); i++) {
			JSONObject object = (JSONObject)json.get(i);
			long questionNo = JsonUtil.Responses.getLong(object, Localizer.MessageCatalog.get(304187), -1L);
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

	/**
	 * Closes the gap left by question position: its entry is dropped and higher numbers move down
	 * one. With position 3, 4 becomes 3. Entries without the key are also dropped.
	 */
	private JSONArray debug(int position, JSONArray json) {
		JSONArray a2 = new JSONArray();
		for (int i = 0; i < json.size(); i++) {
			JSONObject object = (JSONObject)json.get(i);
			long questionNo = JsonUtil.Responses.getLong(object, Localizer.MessageCatalog.get(304187), -1L);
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

	/**
	 * position is 1-based. Nothing happens for the first page or for a position past the last
	 * page. Pages are saved and children updated only when this page's min value is above 0.
	 */
	public void moveQuestionUp(int position) throws SurveyException, DataAccess.StorageException {
		int cellNo = position - 1;
		final int upFirst = 0;
		
		if ((cellNo <= 0) || (cellNo >= cells.size())) {
			return; 
		}
		
		ValidatorConfig cell = (ValidatorConfig)cells.get(cellNo);
		ValidatorConfig cell2 = (ValidatorConfig)cells.get(cellNo - 1);

		
		String max = getQuotaIndex(cell, cell2);
		cell.removeAt(upFirst);
		cell.removeAt(upFirst);
		String max2 = cell.getValueAt(upFirst);
		cell.removeAt(upFirst);

		if (cell2.isSingle()) {
			
			cell2.setValueAt(cell2.getValueCount(), max);
			cell2.setValueAt(cell2.getValueCount(), max2);
		} else {
			cell2.setValueAt(cell2.getValueCount() - 1, max);
			cell2.setValueAt(cell2.getValueCount() - 1, max2);
		}

		
		cell.setValueAt(upFirst, null);
		cell.setValueAt(upFirst, null);
		
		if ( !cell2.isSingle()) {
			cell2.removeAt(cell2.getValueCount() - 1);
		}
		
		int start = cell.getMinValue();
		int end = cell.getMaxValue();

		if (start > 0) {
			Dao.SurveyPageDao dao = new Dao.SurveyPageDao();
			int cell2Start = cell2.getMaxValue();
			if (cell2.isSingle()) {
				cell2.setMinValue(1);
				cell2.setMaxValue(1);
			} else {
				cell2.setMaxValue(cell2Start + 1);
			}
			
			try {					
				// A page holding a single question is deleted instead of shrunk, and later
				// question numbers are decremented.
				if (start == end) {
					// delete current page
					dao.deletePage(cell.getCounter());
					cells.remove(cell);
					// This is computed after the page has left cells, so the lookup sees the
					// shortened list.
					int startIndex = indexOfPage(start) - 1;
					dao.decrementQuestionNos(startIndex, surveyId);
				} else {
					cell.setMinValue(start + 1);
					dao.savePage(cell2, cellNo - 1, surveyId); // previous page first
					dao.savePage(cell, cellNo, surveyId);
				}
			} catch (DataAccess.StorageException e) {
				this.compareAndKeepText();
				e.addTrace(Localizer.MessageCatalog.get(304154));
				throw e;
			}
			
			if ((this.isMaster()) && (childSurveys.size() > 0)) {
				// Iterating a copy of the keys keeps the loop independent of any change addChild
				// makes to childSurveys.
				ArrayList surveyIds = new ArrayList(this.childSurveys.keySet());
				
				for (int i = 0; i < surveyIds.size(); i++) {
					String childSurveyId = (String)surveyIds.get(i);
					Survey2 s = (Survey2)this.childSurveys.get(childSurveyId);
					// Each child gets the same position and runs its own isMaster checks for its
					// children and timestamp.
					s.moveQuestionUp(position);
					this.addChild(childSurveyId, s);
				}
			}

			if (this.isMaster()) {
			    this.fatal();
			}
			
			if (SystemGlobals.isValidationOn()) {
				ReportRepository.refresh(surveyId);
			}
		}
	}

	public void moveQuestionDown(int position) throws SurveyException, DataAccess.StorageException {
		
		int cellNo = position - 1;
		final int upFirst = 0;
		
		
		if ((cellNo <= 0) || (cellNo >= cells.size())) {
			return; 
		}
		
		ValidatorConfig currentCell = (ValidatorConfig)cells.get(cellNo);
		// nextCell is the page before currentCell, the same page moveQuestionUp calls cell2.
		ValidatorConfig nextCell = (ValidatorConfig)cells.get(cellNo - 1);

		
		// redistribute values
		String currentCellMin = getQuotaIndex(currentCell, nextCell);
		currentCell.removeAt(upFirst);
		currentCell.removeAt(upFirst);
		
		int nextCellMax = nextCell.getValueCount() - 1;
		nextCell.removeAt(nextCellMax);
		
		currentCell.setValueAt(upFirst, currentCellMin);
		currentCell.setValueAt(upFirst, null);
		currentCell.setValueAt(upFirst, null);
		
		int startCellMin = currentCell.getMinValue();
		int endCellMin = nextCell.getMinValue();
		int endCellMax = nextCell.getMaxValue();
		

		Dao.SurveyPageDao dao = new Dao.SurveyPageDao();
		// This is taken before any page is removed, unlike in moveQuestionUp.
		int startIndex = indexOfPage(startCellMin) - 1;
		try {					
			
			// Other cases save no page, yet the value edits above stay in memory. Unlike
			// moveQuestionUp, children are still updated and validation refreshed.
			if (startCellMin > 1) {
				
				currentCell.setMinValue(startCellMin - 1);

				if (endCellMin == endCellMax) {
					
					// A previous page ending at question 1 is kept as the empty range 0..-1 rather
					// than deleted.
					if (endCellMin == 1) {
						nextCell.setMinValue(0);
						nextCell.setMaxValue(-1);
						dao.savePage(nextCell, cellNo - 1, surveyId);
						dao.savePage(currentCell, cellNo, surveyId);
					} else {
						dao.deletePage(nextCell.getCounter());
						cells.remove(nextCell);
						dao.decrementQuestionNos(startIndex, surveyId);
					}
					
				} else {
					
					
					nextCell.setMaxValue(endCellMax - 1);
					dao.savePage(nextCell, cellNo - 1, surveyId); // save previous page first
					dao.savePage(currentCell, cellNo, surveyId);
				}
			} else if ((startCellMin == 1) && (nextCell.isSingle())) {
		
				dao.deletePage(nextCell.getCounter());
				cells.remove(nextCell);
				currentCell.setMinValue(1);
				dao.decrementQuestionNos(startIndex, surveyId);
			}
		} catch (DataAccess.StorageException e) {
			this.compareAndKeepText();
			e.addTrace(Localizer.MessageCatalog.get(304123));
			throw e;
		} 
		
		if ((this.isMaster()) && (childSurveys.size() > 0)) { // at least one child
			ArrayList keys = new ArrayList(childSurveys.keySet());
			
			for (int i = 0; i < keys.size(); i++) {
				String key = (String)keys.get(i);
				Survey2 s = (Survey2)childSurveys.get(key);
				s.moveQuestionDown(position);
				this.addChild(key, s);
			}
		}

		if (this.isMaster()) {
		    this.fatal();
		}
		
		if (SystemGlobals.isValidationOn()) {
			ReportRepository.refresh(surveyId);
		}
	}


	protected void validateAll() throws multipleVerticalLayout.BaseException {
		try {
			int no = countQuestions();
			// Walks from the last question down to question 2, so question 1 never gets a page of
			// its own. With fewer than two questions, no page is inserted. Each question no whose
			// page starts earlier gets a new strict page covering only no.
			while ( 1 < no) {
				ValidatorConfig cover = getPageAt(getEndx(no) + 1);
				if (cover.getMinValue() < no) {
					cover = new ValidatorConfig(no, no);
					cover.setStrictMatch(true);
					this.insertPage(cover);
				}
				
				no--;
			}
			
			if ((isMaster()) && (childSurveys.size() > 0)) { // at least one child
				ArrayList keys = new ArrayList(childSurveys.keySet());
				
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					Survey2 s = (Survey2)childSurveys.get(key);
					s.validateAll();
					this.addChild(key, s);
				}
			}

			if (this.isMaster()) {
			    this.fatal();
			    
			    if (SystemGlobals.isValidationOn()) {
					ReportRepository.refresh(surveyId);
				}
			}
		
		} catch (DataAccess.StorageException e) {
			e.addTrace(Localizer.MessageCatalog.get(304088));
			throw e;
		} catch (SurveyException e) {
			e.addTrace(Localizer.MessageCatalog.get(304088));
			throw e;
		}
	}
	
	protected void normalize() throws multipleVerticalLayout.BaseException {
		try {
			
			// The loop ends only if each mergePage(2) call lowers getPageCount.
			while ( 1 < getPageCount()) {
				
				this.mergePage(2);
			}
			
			if ((isMaster()) && (childSurveys.size() > 0)) { // at least one child
				ArrayList keys = new ArrayList(childSurveys.keySet());
				
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					Survey2 s = (Survey2)childSurveys.get(key);
					s.normalize();
					this.addChild(key, s);
				}
			}

			if (this.isMaster()) {
			    this.fatal();
			    
			    if (SystemGlobals.isValidationOn()) {
					ReportRepository.refresh(surveyId);
				}
			}
		
		} catch (DataAccess.StorageException e) {
			e.addTrace(Localizer.MessageCatalog.get(304047));
			throw e;
		} catch (SurveyException e) {
			e.addTrace(Localizer.MessageCatalog.get(304047));
			throw e;
		} catch (IllegalArgumentException e) {
			multipleVerticalLayout.BaseException doe = new multipleVerticalLayout.BaseException(e.getMessage());
			doe.addTrace(Localizer.MessageCatalog.get(304047));
			throw doe;
		}
	}
		
	public void prepare2() throws DataAccess.StorageException {
		getEndy();
		prepare();
		getCurrentQuotaValue();
		
		find();
		
		this.renderDescription();
	}

	protected void renderDescription() {
		// Only surveys whose getQuotaId2 equals getStartx get codeText; others return here and
		// keep the current value.
		if (this.getQuotaId2() != Survey2.getStartx) {
			return;
		}
		String codeText = null;
		// Without a language, the footnote is used; with one, the template text for that language.
		// A missing template or a read failure only logs a warning and leaves codeText unchanged.
		if (Utilities.isNullOrEmpty(this.language)) {
			codeText = this.footnote;
		} else {
			com.bridalix.survey.util.TemplateInfo info = TemplateLoader.getInstance().createEntry(SystemGlobals.getStore(), 4).getTemplate(this.language);
			if (info != null) {
				FileLocation key = new FileLocation(Localizer.MessageCatalog.get(174987), info.getUrl(), true);
				try {
					StringBuffer text = FileManager.readFileText(key);
					codeText = text == null ? null : text.toString();
				} catch (IOException e) {
					log.warn(Localizer.MessageCatalog.get(303915) + language + Localizer.MessageCatalog.get(303967) + code + Localizer.MessageCatalog.get(72784) + surveyId + Localizer.MessageCatalog.get(2018) + e.getMessage());
				}
			} else {
				log.warn(Localizer.MessageCatalog.get(303995) + language + Localizer.MessageCatalog.get(304020) + code + Localizer.MessageCatalog.get(72784) + surveyId);
			}
		}
		if (codeText != null) {
			this.codeText = end(codeText);
		}
	}
	
	private String end(String value) {
		// Both patterns are regular expressions. The first is replaced with the survey id, the
		// second with a path under the base path.
		String codeText = value.replaceAll(Localizer.MessageCatalog.get(303875), "" + surveyId);
		String remove = SystemGlobals.getBasePath() + Localizer.MessageCatalog.get(3199) + Localizer.MessageCatalog.get(174997);
		codeText = codeText.replaceAll(Localizer.MessageCatalog.get(303886), Localizer.MessageCatalog.get(303910)	+ remove);
		return codeText;
	}
	
	public void clearCache() {
		this.keySet.clear();
		getCache().clear();
	}

	

	/**
	 * Copies into the dependant every master tag field whose id it lacks, adding a note per copy
	 * to its error message. The existing message is discarded first when it holds the marker text.
	 * Tag fields, message and validators are replaced only when at least one field was missing.
	 * The validators then become clones of the master's, dropping the dependant's own.
	 */
	private void equals(Question masterQuestion, Question dependantQuestion) throws DetailedException, CloneNotSupportedException {
		dependantQuestion.extractErrorLinks();
		
		ArrayList masterTagFields = masterQuestion.getTagFields();
		ArrayList dependantTagFields = dependantQuestion.getTagFields();
		
		
		String errorMessage2 = dependantQuestion.getErrorMessage2();
		if (errorMessage2.indexOf(Localizer.MessageCatalog.get(95443)) != -1) {
			errorMessage2 = "";
		}
		
		boolean matched = false;
		for (int i = 0; i < masterTagFields.size(); i++) {
			QuestionTagField mq = (QuestionTagField)masterTagFields.get(i);
			if (dependantQuestion.getTagFieldById(mq.getTagId()) == null) {
				dependantTagFields.add((QuestionTagField)mq.clone());
				String missingTypeName = Localizer.MessageCatalog.get(152204) + mq.getTagId() + Localizer.MessageCatalog.get(152208);
				errorMessage2 += Localizer.MessageCatalog.get(2851) + missingTypeName;
				matched = true;
			}
		}
		
		if (matched) {
			dependantQuestion.setRemoveAll(dependantTagFields);
		
			dependantQuestion.setErrorMessage(errorMessage2);
			dependantQuestion.setValidators(masterQuestion.cloneValidators());
		}
	}
	
		

	/**
	 * cells must hold at least one page, since get(0) throws on an empty list. All pages are
	 * replaced in storage together once the checks pass.
	 */
	public void validateLayout() throws DataAccess.StorageException, SurveyException {
		// the first page must start at 0 or 1 and the last page must end at the question count
		ValidatorConfig first = (ValidatorConfig)cells.get(0);
		ValidatorConfig last = (ValidatorConfig)cells.get(cells.size() - 1);
		
		int start = first.getMinValue();
		int end = last.getMaxValue();
	
		// A single page with max -1 is the empty layout, as moveQuestionDown writes it, and skips
		// both range checks.
		if ((cells.size() != 1) || (end != -1)) {
		
			if ((start != 0) && (start != 1)) {
				throw new SurveyException(Localizer.MessageCatalog.get(303696) + start);
			}
			
			if (end != getQuestionCount()) {
				throw new SurveyException(Localizer.MessageCatalog.get(303770) + end);
			}
		}
		
		try { 
  		    new Dao.SurveyPageDao().replacePages(cells, surveyId);
			if (isMaster()) {
				this.fatal();
			}
			
			if (SystemGlobals.isValidationOn()) {
				ReportRepository.refresh(surveyId);
			}

			
		} catch (DataAccess.StorageException e) {
			this.compareAndKeepText();
			e.addTrace(Localizer.MessageCatalog.get(303846));
			throw e;
		}
		
		
	}

	public void replaceQuestion(long userId, Question question, int position, boolean isParent) throws DataAccess.StorageException {
		try {
			log.debug(Localizer.MessageCatalog.get(303232) + surveyId + Localizer.MessageCatalog.get(259421) + position + Localizer.MessageCatalog.get(303269) + question.getGetItemName() + Localizer.MessageCatalog.get(303278) + question.getHasNext() + Localizer.MessageCatalog.get(303293) + isMaster());
			ArrayList branchClones = new ArrayList();

			// remove all branches depending on this question, keeping clones to add back later
			if (log.isDebugEnabled()) {
				error(Localizer.MessageCatalog.get(303309));
			}
			// i is stepped back after each removal so the entry that moved into this index is
			// checked. If removeBranch left d in branches, this loop would not end. Clones are
			// negated before they are kept.
			for (int i = 0; i < branches.size(); i++) {
				Branch d = (Branch) branches.get(i);
				if (d.hasConditionOfSize(position)) {
					Branch clone = (Branch) d.clone();
					clone.setNegated(true);
					branchClones.add(clone);
					
					removeBranch(userId, d.getBranchId());
					
					i--;
				}
			}
			
			if (log.isDebugEnabled()) {
				error(Localizer.MessageCatalog.get(303357));
			}
		
			getStarty(question, position);
			// old must be read before the list slot is overwritten; position is 1-based in
			// questions.
			Question old = getQuestion(position);
			questions.remove(position - 1);
			questions.add(position - 1, question);
			
			new Dao.QuestionDao().updateQuestion(old, question);
		
			// add back the removed branches unless the question's item name changed
			for (int i = 0; i < branchClones.size(); i++) {
				Branch clone = (Branch) branchClones.get(i);
				if ((question.getGetItemName() != old.getGetItemName()) && clone.hasConditionOfSize(position)) {
				
					if (log.isDebugEnabled()) {
						log.debug(Localizer.MessageCatalog.get(303426) + clone.getDescription() + Localizer.MessageCatalog.get(303472) + position + Localizer.MessageCatalog.get(303496));
					}
	
				} else {
					addBranch(userId, clone);
				}
			}
			
			// remove entries referring to this question
			for (int i = 0; i < size.size(); i++) {
				SurveyIssue link = (SurveyIssue) size.get(i);
				boolean matches = (position + "").equals(link.getTarget());
				
				if (link.getType() == 1) {
					if (matches) {
						removeEntry(link);
					}
				}
			}
		
			if (isMaster()) {
				this.fatal();
			}
			if (isMaster() && (childSurveys.size() > 0)) { // at least one child
				
				// A structural change forces children to take the full replacement even when the
				// caller passed false. Recursive calls pass false, so each child decides for its
				// own children.
				if (!isParent) {
					if (!question.isSameStructure(old)) {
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
						if ((old instanceof stringValidator) && (question instanceof stringValidator)) {
							
							dop.setNext(question.isNext());
							dop.setCreatePipingString(question.getCreatePipingString());
							dop.setDebug(question.getDebug());
							dop.setGet(question.isGet());
							dop.setEnd(question.getEnd());
							dop.setFind(question.getFind());
							dop.setGetDropdown(question.getGetDropdown());
							
							dop.setGetTagFieldType(question.getGetTagFieldType());
							dop.setDropdownLabelText(question.getDropdownLabel());
							
							ArrayList tagFields = cQuestion.getTagFields();
							dop.setRemoveAll(question.cloneTagFields());
							dop.mergeDropdowns(tagFields);
							
							ArrayList cValidators = cQuestion.getValidators();
							ArrayList qValidators = question.cloneValidators();
							
							if ((qValidators != null) && (qValidators.size() > 0)) {
								for (int v = 0; v < qValidators.size(); v++) {
									
									ValidationRule bc = (ValidationRule)qValidators.get(v);
									
									if ((bc.getType() == 5) && (bc instanceof MatrixGroupValidator)) {
										// point the validator at the child's matrix group covering the same cell
										long qId = bc.getGroupId();
										QuestionMatrixGroup qGroup = ((stringValidator)question).getGroup(qId);
										int startx = qGroup.getStartx();
										int sy = qGroup.getStarty();
										
										
										long getQuestionMatrixGroupId = ((stringValidator)dop).findGroup(startx, sy).getQuestionMatrixGroupId();
										((MatrixGroupValidator)bc).setGroupId(getQuestionMatrixGroupId);
									}
								}
							}
							
							dop.setValidators(qValidators);
							dop.mergeValidators(cValidators);
							
						} else {
			
							// Questions that are not both stringValidator are rebuilt from the
							// child's copy. They keep the child's question id and merge the
							// child's data back.
							dop = getQuotaParentId(question, cQuestion);
							
							dop.setQuestionId(s.getQuestion(position).getQuestionId());
							dop.copyWithLabel(question, Localizer.MessageCatalog.get(95443));
							dop.mergeFrom(cQuestion);
							
							equals(question, dop); // add tag fields the child question is missing
						}
						
						dop.setValid(false);
						
						s.replaceQuestion(userId, dop, position, false);
						
					}
					
					// Every child is marked unloaded, stored and prepared again, whether or not
					// its question was replaced.
					s.setLoaded(false);
					new Dao.SurveyStore().updateSurvey(s, key);
					s.prepare();
					this.addChild(key, s);
					
				}
			}

			
			if (SystemGlobals.isValidationOn()) {
				ReportRepository.refresh(surveyId);
			}
			
			// No QuestionUpdatedEvent is sent when groupId2 is -3 or -5.
			if ((groupId2 != -3) && (groupId2 != -5)) {
				QuestionUpdatedEvent evc = new QuestionUpdatedEvent(null);
				evc.setUserId(userId);
				evc.setSurveyId(surveyId);
				evc.setQuestionNo(position);
				EventBusManager.instance().send(evc, 4, 23, surveyId);
			}
			
		} catch (DataAccess.StorageException e) {
			compareAndKeepText();
			e.addTrace(Localizer.MessageCatalog.get(303554));
			throw e;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(Localizer.MessageCatalog.get(303578) + Utilities.getStackTraceAsString(e));	
		} catch (Exception e) {
			throw new IllegalArgumentException(Localizer.MessageCatalog.get(303670) + Utilities.getStackTraceAsString(e));
		} 
	}

	/**
	 * Debug dump of every branch, prefixed by the message and survey id; callers guard it with
	 * isDebugEnabled.
	 */
	private void error(String string) {
		log.debug(string + surveyId);
		
		for (int i = 0; i < branches.size(); i++) {
			Branch b = (Branch)branches.get(i);
			log.debug(b.toString());
		}
	}

	/**
	 * Stamps the last-modified time and stores through addDefaultAttributes; callers run it only
	 * on the master survey.
	 */
	private void fatal() throws DataAccess.StorageException {
		this.setLastModified(com.bridalix.survey.util.ClockThread.getTime());
		new Dao.SurveyStore().addDefaultAttributes(this);
	}
	
	public void setQuestionText(int no, String text) throws DataAccess.StorageException {
		try {
			Question question = this.getQuestion(no);
			
			Dao.QuestionDao dao = new Dao.QuestionDao();
			dao.saveAttribute(question, text);
			
			if (isMaster()) {
				this.fatal();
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
			
			if (SystemGlobals.isValidationOn()) {
				ReportRepository.refresh(surveyId);
			}
		} catch (DataAccess.StorageException e) {
			e.addTrace(Localizer.MessageCatalog.get(303199));
			throw e;
		}
	}
		
	public void setQuestionLabel(Question question, String label) throws DataAccess.StorageException {
		// The in-memory text changes before storage is touched, so a storage failure leaves it
		// changed.
		question.removeAllText(label);
		
		try {
			Dao.QuestionDao dao = new Dao.QuestionDao();
			dao.deleteAttribute(question, label);
		} catch (DataAccess.StorageException e) {
			e.addTrace(Localizer.MessageCatalog.get(303166));
			throw e;
		}
	}

	/**
	 * cellId is 1-based. The page is inserted when storage has none for its counter, otherwise
	 * saved. Each child gets a clone that keeps the child's own counter and merges the child's
	 * page data back. The clone is then marked invalid, replaced recursively and stored.
	 */
	public void replaceBlock(ValidatorConfig cover, int cellId) throws DataAccess.StorageException, IllegalArgumentException {
		try {
			this.cells.remove(cellId - 1);
			this.cells.add(cellId - 1, cover);
			
			Dao.SurveyPageDao dao = new Dao.SurveyPageDao();
			if (!dao.hasPages(cover.getCounter())) {
				log.debug(Localizer.MessageCatalog.get(302856) + cellId + Localizer.MessageCatalog.get(302902));
				dao.insertPage(cover, cellId - 1, surveyId);
				log.debug(Localizer.MessageCatalog.get(302856) + cellId + Localizer.MessageCatalog.get(302958));
			} else {
				log.debug(Localizer.MessageCatalog.get(302856) + cellId + Localizer.MessageCatalog.get(302984));
				dao.savePage(cover, cellId - 1, surveyId);
				log.debug(Localizer.MessageCatalog.get(302856) + cellId + Localizer.MessageCatalog.get(303037));
			}
			
			if (isMaster()) {
				this.fatal();
			}
			
			if ((this.isMaster()) && (childSurveys.size() > 0)) { // at least one child
				ArrayList keys = new ArrayList(childSurveys.keySet());
				
				for (int i = 0; i < keys.size(); i++) {
					
					String key = (String)keys.get(i);
					Survey2 s = (Survey2)childSurveys.get(key);
					
					ArrayList cells = s.getPages();
					ValidatorConfig dCover = (ValidatorConfig)cells.get(cellId - 1);
					ValidatorConfig toCover = (ValidatorConfig)cover.clone();
					
					toCover.setCounter(dCover.getCounter());
					toCover.setAllValues(cover, Localizer.MessageCatalog.get(95443));
					toCover.copyFrom(dCover);
					toCover.setValid(false);
					
					cells.set(cellId - 1, toCover);
					s.setRangeList(cells);
					
					s.replaceBlock(toCover, cellId);
					

					s.setLoaded(false);
					new Dao.SurveyStore().updateSurvey(s, key);
					
					this.addChild(key, s);
				}
			}
			
			if (SystemGlobals.isValidationOn()) {
				ReportRepository.refresh(surveyId);
			}
		} catch (DataAccess.StorageException e) {
			compareAndKeepText();
			e.addTrace(Localizer.MessageCatalog.get(303063));
			throw e;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(Localizer.MessageCatalog.get(303092) + Utilities.getStackTraceAsString(e));	
		}
	}

	/**
	 * no is 1-based. Children are updated, marked invalid and unloaded here, but not stored
	 * through updateSurvey as replaceBlock does.
	 */
	public void setOptionText(int no, String value) throws DataAccess.StorageException {
		try {
			new Dao.SurveyPageDao().saveAttribute((ValidatorConfig)this.cells.get(no - 1), value, surveyId);
			
			if (isMaster()) {
				this.fatal();
			}
			
			if ((isMaster()) && (childSurveys.size() > 0)) { // at least one child
				ArrayList keys = new ArrayList(childSurveys.keySet());
				
				for (int i = 0; i < keys.size(); i++) {
					String key = (String)keys.get(i);
					Survey2 s = (Survey2)childSurveys.get(key);
					
					s.setOptionText(no, value);
					
					((ValidatorConfig)s.getPages().get(no - 1)).setValid(false);
					
					s.setLoaded(false);
					
					this.addChild(key, s);
				}
			}
			
			
			if (SystemGlobals.isValidationOn()) {
				ReportRepository.refresh(surveyId);
			}
		} catch (DataAccess.StorageException e) {
			e.addTrace(Localizer.MessageCatalog.get(302818));
			throw e;
		}
	}
}
