package com.bridalix.survey.business;

import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.KeyGenerator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.business.Errors.StorageException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class Survey2 {

	public static final String SURVEY_TAG = "<survey>";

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

	private String label;

	private String extraText;

	private long linkedId;

	private boolean flagged;

	private int state;

	private long relatedId;

	private String name;

	private ArrayList issues;

	private long inheritedSize;

	private int questionCount;

	// VARIABLES
	/** The logger for this class. */
	protected static Logger log = Logger.getLogger(Strings.StringTable.get(92732));

	private String description;

	private int levelNo;

	private int questionCount2;

	private PipingString header;

	private String groupLabel;

	private String footnote;

	private String codeText;

	private long matrixRevision;

	private int order;

	private boolean autoFlag;

	private int counter;

	private ArrayList questions;

	private PipingString introPiping;

	private ArrayList branches2;

	private boolean active2;

	private long startTime;

	private boolean enabled;

	private long endTime;

	private long surveyId;

	private long lastId;

	private PipingString intro;

	private String keyword = null;

	private ArrayList cells;

	private String defaultText;

	private HashMap childSurveys;

	private SurveyInvitation dataStore = null;

	private boolean loaded;

	protected ArrayList branches;

	private int bitMode;

	private boolean branchesChanged;

	private BitSet bitSet;

	private PipingDetailsRegistry matcher;

	private QuotaList quotaList;

	/**
	 * Replaces a group in this matrix by removing it and adding the new one under the same id,
	 * then repeats the change in every child survey. The group's old position is what links it to
	 * the matching group in each child.
	 */
	public void applyMatrixGroup(QuestionMatrix matrix, QuestionMatrixGroup group)
			throws MatrixException, StorageException {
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
				.getQuestionMatrixGroupId());
		// Captured before removeGroup, because child matrices are searched by the position the
		// group had before this change.
		int oldStartx = oldGroup.getStartx();
		int oldStarty = oldGroup.getStarty();

		matrix.removeGroup(group.getQuestionMatrixGroupId());
		matrix.addGroup(group);

		if (isSyncEnabled()) {
			refreshChildSurveys();
		}

		if (isSyncEnabled() && childSurveys.size() > 0) {
			int questionIndex = indexOfQuestion(matrix.getSyncKey());
			// Loops over a copy of the keys, so the loop never walks the live key set of
			// childSurveys while children are being changed.
			ArrayList keys = new ArrayList(childSurveys.keySet());
			for (Iterator i = keys.iterator(); i.hasNext();) {
				String key = (String) i.next();
				Survey2 survey2 = (Survey2) childSurveys.get(key);
				// The child question is taken at the index the sync key has in this survey, so the
				// child is expected to hold it at the same index.
				QuestionMatrix matrix2 = (QuestionMatrix) survey2
						.getQuestion(questionIndex);

				QuestionMatrixGroup group2 = null;
				try {
					// Each child gets its own clone, so no two matrices share one group object.
					group2 = (QuestionMatrixGroup) group.clone();
				} catch (CloneNotSupportedException e) {
					throw new IllegalArgumentException(Strings.StringTable.get(302783)
							+ Utilities.getStackTraceAsString(e));
				}

				// the child's group is found by the position the group had before the change
				QuestionMatrixGroup oldGroup2 = matrix2.findGroup(oldStartx, oldStarty);
				group2.setAllTexts(group, Strings.StringTable.get(95443));
				group2.compareAndKeepText(oldGroup2);
				// Uses the child's existing group id, so the recursive removeGroup/addGroup
				// replaces that group instead of adding a second one.
				group2.setQuestionMatrixGroupId(oldGroup2
						.getQuestionMatrixGroupId());

				survey2.applyMatrixGroup(matrix2, group2);
			}
		}
	}

	/**
	 * Saves first and only then updates the in-memory list, so a StorageException leaves the list
	 * as it was. A parent id of 0 marks a top-level quota. Otherwise the quota sits in its
	 * parent's sub-list at getQuotaIndex().
	 */
	public void updateQuota(Quota newClone) throws StorageException {
		Persistence.QuotaDao quotaDao = new Persistence.QuotaDao();
		try {
			quotaDao.update(newClone, surveyId, null);
			if (newClone.getQuotaParentId() == 0) {
				quotaList.set(newClone.getQuotaIndex(), newClone);
			} else {
				Quota quota = findQuota(newClone.getQuotaParentId());
				quota.getQuotaList().set(newClone.getQuotaIndex(),
						newClone);
			}
			if (isSyncEnabled()) {
				refreshChildSurveys();
			}

			if (SystemGlobals.numericSectionOn()) {
				CharacterField.invalidate(surveyId);
			}

			if (isSyncEnabled() && childSurveys.size() > 0) {
				ArrayList keys = new ArrayList(childSurveys.keySet());
				for (Iterator i = keys.iterator(); i.hasNext();) {
					String key = (String) i.next();
					Survey2 survey2 = (Survey2) childSurveys.get(key);
					// The child quota is found through the id path of the master quota. The clone
					// then takes over the child's own id, parent id and ancestor id before the
					// recursive update.
					IntList ids = tokenizeQuotaIds(newClone
							.getQuotaId());
					Quota subClone = (Quota) newClone.clone();
					Quota subQuota = survey2.findQuotaByIds(ids);
					subClone.setQuotaId(subQuota.getQuotaId());
					subClone.setQuotaParentId(subQuota
							.getQuotaParentId());
					subClone.setQuotaAncestorId(subQuota
							.getQuotaAncestorId());
					survey2.updateQuota(subClone);
				}
			}
		} catch (StorageException oi) {
			oi.addMessage(Strings.StringTable.get(302481));
			throw oi;
		} catch (CloneNotSupportedException e) {
			log.fatal(Strings.StringTable.get(302481) + e.getMessage());
		}
	}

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
	 * Brings one child survey in line with this one, question by question and then page by page.
	 * Failures are logged and the sync continues, and the child is saved once at the end if
	 * anything changed.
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
		syncAttributes(survey2);
		syncResources(survey2, key);

		// A non-empty header map or flow in the child always forces a save, even when nothing else
		// differs.
		if (survey2.getHeaderMap().size() > 0
				|| survey2.getFlow().getEntries().size() > 0) {
			log
					.debug(Strings.StringTable.get(104654) + key + Strings.StringTable.get(104667));
			saveRequired = true;
		}

		log.debug(Strings.StringTable.get(104712));
		int count1 = countQuestions();
		int count2 = survey2.countQuestions();
		ArrayList list2 = survey2.getQuestions();
		// Questions are paired by position only up to the smaller count. Positions given to the
		// child calls are 1-based (i + 1).
		for (int i = 0; i < count1 && i < count2; ++i) {
			boolean minorChange = false;
			boolean majorChange = false;
			Question master = (Question) questions.get(i);
			Question slave = (Question) list2.get(i);

			String masterOrder = master.getSyncKey();
			String slaveOrder = slave.getSyncKey();
			if (masterOrder == null) {
				log.debug(Strings.StringTable.get(104767));
				// A master question without a sync key gets a generated 10-character key, stored
				// right away on the master.
				master.setSyncKey(KeyGenerator.generate(10));
				try {
					log.debug(Strings.StringTable.get(104831) + (i + 1) + Strings.StringTable.get(104893));
					updateQuestion(id, master, i + 1, true);
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(104948));
				} catch (StorageException oi) {
					log.error(Strings.StringTable.get(104969) + (i + 1)
							+ Strings.StringTable.get(105067) + oi.getMessage());
				}
			} else if (!masterOrder.equals(slaveOrder)) {
				log.debug(Strings.StringTable.get(105089) + (i + 1) + Strings.StringTable.get(105144)
						+ master.getSyncKey() + Strings.StringTable.get(105178) + slave.getSyncKey());
				// The child has the master's key at another index, so that question is moved into
				// this position.
				int index = survey2.indexOfQuestion(masterOrder);
				if (index != -1) {
					log.debug(Strings.StringTable.get(105187));
					try {
						survey2.moveQuestion(id, i + 1, index);
					} catch (StorageException oi) {
						log.error(Strings.StringTable.get(105274) + (i + 1) + Strings.StringTable.get(105370)
								+ oi.getMessage());
					} catch (SurveyException ez) {
						log.error(Strings.StringTable.get(105398) + (i + 1) + Strings.StringTable.get(105370)
								+ ez.getMessage());
					}
					minorChange = true;
					saveRequired = true;
					orderChanged = true;
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(105496) + index);
					// check this position again after the move
					--i;
				} else {
					log.debug(Strings.StringTable.get(105520));
					// The child has no question with this key. It is replaced by an invalid clone
					// of the master that keeps the child's question id.
					Question copy = cloneQuestion(master, null);
					copy.setQuestionId(slave.getQuestionId());
					copy.copyWithLabel(master, Strings.StringTable.get(95443));
					copy.setValid(false);
					slave = copy;
					majorChange = true;
					orderChanged = true;
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(105612));
				}
			}

			// Questions that were already moved or replaced skip the content and error-message
			// comparison.
			if (!majorChange && !minorChange) {
				boolean questionChange = matchesQuestion(master, slave);
				boolean messageChange = master.hasSameTagSequence(slave.getErrorMessage2());
				if (!questionChange) {
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(105632));
					Question copy = cloneQuestion(master, null);
					copy.setQuestionId(slave.getQuestionId());
					copy.copyWithLabel(master, Strings.StringTable.get(95443));
					copy.setValid(false);
					slave = copy;
					majorChange = true;
					orderChanged = true;
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(105612));
				} else if (!messageChange) {
					slave.setErrorMessage(Strings.StringTable.get(95443));
					majorChange = true;
					orderChanged = true;
				}
			}

			if (majorChange) {
				try {
					log.debug(Strings.StringTable.get(104831) + (i + 1) + Strings.StringTable.get(105690));
					survey2.updateQuestion(id, slave, i + 1, false);
					saveRequired = true;
					log.debug(Strings.StringTable.get(104902) + (i + 1) + Strings.StringTable.get(105700));
				} catch (StorageException oi) {
					log.error(Strings.StringTable.get(104969) + (i + 1)
							+ Strings.StringTable.get(105370) + oi.getMessage());
				}
			}

			// Runs for every paired question, changed or not.
			ArrayList rules = slave.getValidators();
			for (int j = 0; j < rules.size(); j++) {
				ValidationRule rule = (ValidationRule) rules.get(j);
				if (rule instanceof ValidatorPlugin) {
					((ValidatorPlugin) rule).setSurveyId(surveyId);
				}
			}
		}

		if (count1 != count2) {
			log.debug(Strings.StringTable.get(105722) + count1 + Strings.StringTable.get(105802)
					+ count2);
			if (count1 < count2) {
				for (int i = count1; i < count2; ++i) {
					try {
						log.debug(Strings.StringTable.get(105810) + (i + 1) + Strings.StringTable.get(105690));
						survey2.deleteQuestion(SystemGlobals.getSystemUser().getUserId(), i + 1);
						orderChanged = true;
						saveRequired = true;
						log.debug(Strings.StringTable.get(105875) + (i + 1) + Strings.StringTable.get(105924));
					} catch (StorageException oi) {
						Utilities.logException(null, oi, Strings.StringTable.get(105954) + (i + 1)
								+ Strings.StringTable.get(106037));
					} catch (SurveyException ez) {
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
						newQuestion.copyWithLabel(question, Strings.StringTable.get(95443));
						newQuestion.setValid(false);
						survey2.insertQuestion(SystemGlobals.getSystemUser().getUserId(), newQuestion);
						saveRequired = true;
						orderChanged = true;
						log.debug(Strings.StringTable.get(105875) + (i + 1) + Strings.StringTable.get(106252));
					} catch (StorageException oi) {
						log.error(Strings.StringTable.get(106291) + (i + 1)
								+ Strings.StringTable.get(105370) + oi.getMessage());
					}
				}
			}
		}

		// One issue is recorded per child when question order or content changed.
		if (orderChanged) {
			issues.add(new SurveyIssue(
					5, key,
					Strings.StringTable.get(106386), true));
		}

		log.debug(Strings.StringTable.get(106422));
		ArrayList list5 = survey2.getPages();
		int size1 = cells.size();
		int size2 = list5.size();
		// Built from this survey's pages, one slot per master page. A child page is kept only if
		// it has the same shape; otherwise, or when it is missing, an invalid clone of the master
		// page takes its place. A failed clone leaves the slot null.
		Section[] sections = new Section[size1];
		for (int z = 0; z < size1; z++) {
			Section template = (Section) cells.get(z);
			Section child = null;
			try {
				if (z < size2) {
					child = (Section) list5.get(z);
					if (!template.sameShape(child)) {
						log.debug(Strings.StringTable.get(106480) + (z + 1)
								+ Strings.StringTable.get(106532));
						child = (Section) template.clone();
						child.setAllValues(template, Strings.StringTable.get(95443));
						child.setValid(false);
						skipChanged = true;
						missChanged = true;
						log.debug(Strings.StringTable.get(106480) + (z + 1)
								+ Strings.StringTable.get(105612));
					}
				} else {
					log.debug(Strings.StringTable.get(106480) + (z + 1) + Strings.StringTable.get(106596));
					child = (Section) template.clone();
					child.setAllValues(template, Strings.StringTable.get(95443));
					child.setValid(false);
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

		// A different page count alone forces the child's pages to be rebuilt.
		if (size1 != size2) {
			log.debug(Strings.StringTable.get(106706) + size1 + Strings.StringTable.get(105802)
					+ size2);
			skipChanged = true;
		}

		if (skipChanged) {
			log.debug(Strings.StringTable.get(106789));
			try {
				survey2.clearQuestions();
				for (int i = 0; i < sections.length; ++i) {
					// Null slots from failed clones are left out, so the child can end up with
					// fewer pages than the master.
					if (sections[i] != null) {
						survey2.addPage(sections[i]);
					}
				}
				survey2.validateLayout();
				saveRequired = true;
				missChanged = true;
				log.debug(Strings.StringTable.get(106869));
			} catch (SurveyException ez) {
				log.error(Strings.StringTable.get(106950) + ez.getMessage());
			} catch (StorageException oi) {
				log.error(Strings.StringTable.get(107090) + oi.getMessage());
			}
		}

		if (missChanged) {
			issues.add(new SurveyIssue(
					5, key,
					Strings.StringTable.get(107228), true));
		}

		if (saveRequired) {
			try {
				log.debug(Strings.StringTable.get(104654) + key + Strings.StringTable.get(107266));
				// The child is marked as not loaded before it is stored.
				survey2.setLoaded(false);
				(new Persistence.SurveyStore()).updateSurvey(survey2, key);
				setOwner(description, survey2);
			} catch (StorageException oi) {
				log.error(Strings.StringTable.get(107281) + oi.getMessage());
			}
		}
	}

	/**
	 * Settings are prepared before content.
	 */
	public void prepare() throws StorageException {
		log.debug(Strings.StringTable.get(104286) + surveyId + Strings.StringTable.get(1234));
		prepareSettings();
		prepareContent();
	}

	public void addPipingDetails(PipingDetails details)
			throws StorageException {
		// Added to the registry before the save. If the save fails, resetPipingDetails runs and
		// the exception is rethrown with an extra message.
		matcher.addDetails(details);
		Persistence.SurveyPipingStore dataStore = new Persistence.SurveyPipingStore();
		try {
			dataStore.save(surveyId, details);
		} catch (StorageException oi) {
			resetPipingDetails();
			oi.addMessage(Strings.StringTable.get(104248));
			throw oi;
		}
		if (isSyncEnabled()) {
			refreshChildSurveys();
		}

		if (SystemGlobals.numericSectionOn()) {
			CharacterField.invalidate(surveyId);
		}
	}

	public void setPipingStore(PipingDetailsRegistry matcher) {
		this.matcher = matcher;
	}

	public PipingDetails getPipingDetails(String key) {
		return matcher.getDetails(key);
	}

	public void removePipingDetails(String key) throws StorageException {
		PipingDetails details = matcher.getDetails(key);
		// An unknown key is a no-op.
		if (details == null) {
			return;
		}
		Persistence.SurveyPipingStore dataStore = new Persistence.SurveyPipingStore();
		// Deleted from storage before the registry, so a failed delete leaves the registry entry
		// in place.
		dataStore.deleteById(details.getId());
		matcher.removeDetails(key);
		if (isSyncEnabled()) {
			refreshChildSurveys();
		}

		if (SystemGlobals.numericSectionOn()) {
			CharacterField.invalidate(surveyId);
		}
	}

	public void removePipingDetailsById(long id) throws StorageException {
		Persistence.SurveyPipingStore dataStore = new Persistence.SurveyPipingStore();
		dataStore.deleteById(id);
		matcher.removeDetailsById(id);
		if (isSyncEnabled()) {
			refreshChildSurveys();
		}

		if (SystemGlobals.numericSectionOn()) {
			CharacterField.invalidate(surveyId);
		}
	}

	public PipingDetailsRegistry getPipingStore() {
		return matcher;
	}

	/**
	 * Checks every branch and records the result as a status value under one key. The value is set
	 * at the start and overwritten whenever a problem is found. Branches without conditions only
	 * produce a warning.
	 */
	private void validateBranches() throws StorageException {
		log.debug(Strings.StringTable.get(102923) + surveyId + Strings.StringTable.get(1234));
		branchesChanged = false;
		putValue(Strings.StringTable.get(102993), Strings.StringTable.get(80263));
		// Works on a copy, so the survey's own bit set is not changed.
		BitSet validBits = (BitSet) getBitSet().clone();
		for (int i = 0; i < branches.size(); ++i) {
			Branch branch = (Branch) branches.get(i);
			if (branch.getConditions().size() == 0) {
				log.warn(Strings.StringTable.get(103009) + branch.getBranchId() + Strings.StringTable.get(103074)
						+ surveyId + Strings.StringTable.get(1234));
			} else {
				BitSet valueBits = branch.getFlags();
				BitSet selectBits = getSelectedBits();
				int branchMode = branch.getMode();
				String targetString = branch.getPipingText();
				// Mode 0 needs at least one flag bit, and modes 1 and 2 need non-empty piping
				// text. Otherwise the branch is negated.
				if ((branchMode == 0 && valueBits.length() == 0)
						|| ((branchMode == 1 || branchMode == 2) && Utilities
								.isNullOrEmpty(targetString))) {
					branch.setNegated(true);
					putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
					if (log.isDebugEnabled()) {
						log.debug(Strings.StringTable.get(103087)
								+ branch.getDescription()
								+ Strings.StringTable.get(103156) + surveyId
								+ Strings.StringTable.get(1234));
					}
				} else {
					int minSize = branch.getMinSize();
					if (minSize <= 0) {
						putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
						log.error(Strings.StringTable.get(103191) + minSize
								+ Strings.StringTable.get(103255) + surveyId + Strings.StringTable.get(103268)
								+ branch.getBranchId());
					} else {
						// min is the 1-based position of the first selected bit at or after
						// minSize - 1, or 1 if there is none. Example: minSize 3 with bits 4 and 6
						// set gives min 5.
						int min = 1;
						for (int k = minSize - 1; k < selectBits.length(); ++k) {
							if (selectBits.get(k)) {
								min = k + 1;
								break;
							}
						}
						// BitSet.toString gives "{3, 7}". Removing the braces leaves "3, 7" to
						// split into target indices.
						String branchList = valueBits.toString().substring(1,
								valueBits.toString().length() - 1);
						StringTokenizer tok = new StringTokenizer(
								branchList, Strings.StringTable.get(94799));
						ArrayList conditions = branch.getConditions();
						// Conditions are cleared and applied again before targets are checked, so
						// invalid flags reflect the current questions.
						for (int k = 0; k < conditions.size(); k++) {
							BranchCondition condition = (BranchCondition) conditions.get(k);
							condition.setInvalid(false);
							Question q = getQuestion(condition.getQuestionNo());
							applyCondition(q, condition);
						}
						while (tok.hasMoreTokens()) {
							String valueToken = tok.nextToken();
							int value = new Integer(valueToken).intValue();
							// A target must lie in [minSize - 1, questions.size()). Inside that
							// range, a target at or before min - 1 negates the branch, and any
							// other target clears its bit in validBits. Example: with minSize 3
							// and min 5, target 4 negates, target 6 clears bit 6, and target 1 is
							// out of range.
							if (value >= minSize - 1
									&& value < questions.size()) {
								if (value <= min - 1) {
									branch.setNegated(true);
									putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
									if (log.isDebugEnabled()) {
										log.debug(Strings.StringTable.get(103281)
												+ branch.getDescription()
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
								branch.setNegated(true);
								putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
								if (log.isDebugEnabled()) {
									log.debug(Strings.StringTable.get(103281)
											+ branch.getDescription()
											+ Strings.StringTable.get(103319)
											+ value + Strings.StringTable.get(103343) + surveyId
											+ Strings.StringTable.get(1234));
								}
							}
						}
						// Invalid conditions only change the status value here; they do not call
						// setNegated on the branch.
						boolean branchNegated = branch.isNegated();
						for (int k = 0; k < conditions.size(); k++) {
							BranchCondition condition = (BranchCondition) conditions
									.get(k);

							if (condition.isInvalid()) {
								branchNegated = true;
							}
						}
						if (branchNegated) {
							putValue(Strings.StringTable.get(102993), Strings.StringTable.get(68888));
							if (log.isDebugEnabled()) {
								log.debug(Strings.StringTable.get(103281)
										+ branch.getDescription()
										+ Strings.StringTable.get(103439) + surveyId
										+ Strings.StringTable.get(1234));
							}
						}
					}
				}
			}
		}
		// In bitMode 2, any bit still set after all branches marks the survey as having a problem.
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

}
